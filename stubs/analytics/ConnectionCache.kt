// Stand-in for the HTTP client's connection pool.
package analytics

import connection.Connection
import taskrunner.TaskScheduler
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit

class ConnectionCache(scheduler: TaskScheduler, val keepAliveUnit: TimeUnit) {
    val connections = ConcurrentLinkedQueue<Connection>()
    val cleanupQueue = scheduler.newQueue()

    // Schedules a cleanup of connections that take no new exchanges.
    fun put(connection: Connection) {
        connections.add(connection)
        cleanupQueue.schedule { connections.removeIf { it.noNewExchanges } }
    }
}
