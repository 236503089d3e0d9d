// Stand-in for the activity result callback and the task helpers.
package results

import com.google.android.gms.tasks.Task
import java.util.concurrent.atomic.AtomicInteger

interface ResultCallback<T> {
    fun onPermissionsResult(permissions: T)
}

object TaskUtils {
    @JvmStatic
    fun <T> completed(result: T) = Task<T>().also { it.complete(result) }

    // Completes once every task in the list has completed.
    @JvmStatic
    fun whenAll(tasks: List<Task<*>>): Task<Void?> {
        val all = Task<Void?>()
        val left = AtomicInteger(tasks.size)
        if (tasks.isEmpty()) all.complete(null)
        // Any completion counts down, whatever its outcome; the library's whenAll fails if an
        // input fails.
        tasks.forEach { task -> task.addOnCompleteListener { if (left.decrementAndGet() == 0) all.complete(null) } }
        return all
    }
}
