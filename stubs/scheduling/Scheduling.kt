// Stand-in for the transport runtime's work scheduler and its module.
package scheduling

fun interface WorkScheduler {
    fun schedule(work: Runnable)
}

class SchedulerModule(val scheduler: WorkScheduler)
