// Stand-in for the task library's success continuation and completion source.
package taskapi

import com.google.android.gms.tasks.Task

interface SuccessHandler<T, R> {
    fun sendCrashReports(settings: T): Task<R>
}

class TaskCompletion {
    val task = Task<Any?>()
    fun setResult(result: Any?) = task.complete(result)
}
