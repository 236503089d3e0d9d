// Stand-in for the HTTP client's task runner and its task queue.
package taskrunner

class TaskScheduler {
    fun newQueue() = CleanupQueue()

    companion object {
        val DEFAULT = TaskScheduler()
    }
}

class CleanupQueue {
    val scheduled = ArrayList<Runnable>()
    /**
     * Only stores the task and never runs it, unlike the real task queue.
     */
    fun schedule(task: Runnable) = synchronized(this) { scheduled.add(task) }
    fun cancelAll() = synchronized(this) { scheduled.clear() }
}
