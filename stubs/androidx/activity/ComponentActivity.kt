// Stand-in for androidx.activity's ComponentActivity: launchers registered for activity results go through
// the platform (startActivityForResult, requestPermissions), whose answers reach the registered callbacks.
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract

open class ComponentActivity : Activity() {
    /** The enabled BackHandler's callback, which a back press calls instead of finishing. */
    var onBack: (() -> Unit)? = null
    private val callbacks = ArrayList<(Any?) -> Unit>()

    @Suppress("UNCHECKED_CAST")
    fun <I, O> registerForActivityResult(contract: ActivityResultContract<I, O>, callback: (O) -> Unit): ActivityResultLauncher<I> {
        callbacks.add { callback(it as O) }
        return ActivityResultLauncher(this, contract, callbacks.size - 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbacks.getOrNull(requestCode)?.invoke(ActivityResult(resultCode, data))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        callbacks.getOrNull(requestCode)
            ?.invoke(permissions.indices.associate { permissions[it] to (grantResults[it] == PackageManager.PERMISSION_GRANTED) })
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        onBack?.invoke() ?: super.onBackPressed()
    }
}
