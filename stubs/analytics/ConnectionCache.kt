// Stand-in for the HTTP client's connection pool: pooled connections and their cleanup queue.
package analytics

import connection.Connection
import taskrunner.TaskScheduler
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit

class ConnectionCache(scheduler: TaskScheduler, val keepAliveUnit: TimeUnit) {
    val connections = ConcurrentLinkedQueue<Connection>()
    val cleanupQueue = scheduler.newQueue()

    // Adding a connection schedules a cleanup that drops the ones taking no new exchanges.
    fun put(connection: Connection) {
        connections.add(connection)
        cleanupQueue.schedule { connections.removeIf { it.noNewExchanges } }
    }
}
