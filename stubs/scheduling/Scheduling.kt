// Stand-in for the transport runtime's work scheduler and the module that provides it.
package scheduling

fun interface WorkScheduler {
    fun schedule(work: Runnable)
}

class SchedulerModule(val scheduler: WorkScheduler)
