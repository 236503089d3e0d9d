// Stand-in for the measurement service's event logging task.
package tasks

import analytics.AnalyticsService
import android.os.Bundle
import app.wrapper.TaskDispatcher

class LogEventTask(private val dispatcher: TaskDispatcher, private val origin: String?, private val name: String?, private val params: Bundle?) : Runnable {
    override fun run() {
        (dispatcher.delegate as AnalyticsService).runtime?.log?.info?.logWithArgs("Logging event", origin, name, params)
    }
}
