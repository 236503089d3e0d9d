// Stand-in for the crash reporter's analytics event logger.
package events

import android.os.Bundle

interface AnalyticsEventLogger {
    fun logAppEvent(bundle: Bundle?)
}
