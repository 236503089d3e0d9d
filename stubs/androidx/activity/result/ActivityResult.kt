// Stand-in for androidx.activity's result types: a launcher starts its contract's platform call.
package androidx.activity.result

import android.app.Activity
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

class ActivityResult(val resultCode: Int, val data: Intent?)

class ActivityResultLauncher<I>(private val activity: Activity, private val contract: ActivityResultContract<I, *>,
                                private val requestCode: Int) {
    fun launch(input: I) = contract.start(activity, input, requestCode)
}
