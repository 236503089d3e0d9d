// Stand-in for the crash reporter's handler, controller, report sender and executors.
package crash

import com.google.android.gms.tasks.Task
import java.util.Collections
import java.util.concurrent.Executor

class CrashHandler(val controller: ReportController)

class CrashExecutors(val background: Executor)

// Sent reports end up in sent; nothing leaves the process.
class ReportSender {
    val queued: MutableList<String> = Collections.synchronizedList(ArrayList())
    val sent: MutableList<String> = Collections.synchronizedList(ArrayList())
    fun sendReports(executor: Executor, transportState: Any?) = send(executor, queued, sent)
}

class ReportController(val reportSender: ReportSender, val executors: CrashExecutors) {
    val pending: MutableList<String> = Collections.synchronizedList(ArrayList())

    companion object {
        @JvmStatic
        fun sendPendingReports(controller: ReportController) = send(controller.executors.background, controller.pending, controller.reportSender.sent)
    }
}

private fun send(executor: Executor, reports: MutableList<String>, sent: MutableList<String>): Task<Void?> {
    val task = Task<Void?>()
    executor.execute {
        synchronized(reports) {
            sent.addAll(reports)
            reports.clear()
        }
        task.complete(null)
    }
    return task
}
