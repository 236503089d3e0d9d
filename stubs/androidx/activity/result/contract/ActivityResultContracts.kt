// Stand-in for androidx.activity's result contracts: each says which platform call a launch makes.
package androidx.activity.result.contract

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult

/**
 * Contracts here call the platform directly; androidx contracts only create Intents and parse
 * results.
 */
abstract class ActivityResultContract<I, O> {
    abstract fun start(activity: Activity, input: I, requestCode: Int)
}

class ActivityResultContracts {
    class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {
        override fun start(activity: Activity, input: Intent, requestCode: Int) =
            activity.startActivityForResult(input, requestCode)
    }

    class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
        override fun start(activity: Activity, input: Array<String>, requestCode: Int) =
            activity.requestPermissions(input, requestCode)
    }
}
