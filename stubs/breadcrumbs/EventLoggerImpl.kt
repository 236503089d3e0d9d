// Stand-in for the crash reporter's logger of analytics events as breadcrumbs.
package breadcrumbs

import android.os.Bundle
import android.util.Log

class EventLoggerImpl {
    fun logEvent(origin: String, name: String, params: Bundle?) {
        Log.d("FirebaseCrashlytics", "Logging event $name from $origin with params $params")
    }
}
