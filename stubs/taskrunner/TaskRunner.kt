// Stand-in for the HTTP client's task runner and a queue of its scheduled tasks.
package taskrunner

class TaskScheduler {
    fun newQueue() = CleanupQueue()

    companion object {
        val DEFAULT = TaskScheduler()
    }
}

class CleanupQueue {
    val scheduled = ArrayList<Runnable>()
    fun schedule(task: Runnable) = synchronized(this) { scheduled.add(task) }
    fun cancelAll() = synchronized(this) { scheduled.clear() }
}
