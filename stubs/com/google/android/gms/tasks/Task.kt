// Stand-in for Play services' Task: completes once, then runs its listeners.
package com.google.android.gms.tasks

class Task<T> {
    private val listeners = ArrayList<() -> Unit>()
    var isComplete = false
        private set
    var result: T? = null
        private set

    fun complete(value: T) {
        val toRun = synchronized(this) {
            check(!isComplete) { "Task is already complete" }
            result = value
            isComplete = true
            listeners.toList()
        }
        toRun.forEach { it() }
    }

    /**
     * Runs the listener on the completing or calling thread; Play services uses the main thread.
     */
    fun addOnCompleteListener(listener: () -> Unit): Task<T> {
        if (synchronized(this) { isComplete || !listeners.add(listener) }) listener()
        return this
    }
}
