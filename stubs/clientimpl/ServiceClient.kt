// Stand-in for Play services' connected client and its service's binder proxy.
package clientimpl

import android.os.IBinder
import com.google.android.gms.internal.measurement.x_2

class ServiceStub(binder: IBinder, descriptor: String) : x_2(binder, descriptor)

class ServiceClient(private val binder: IBinder, private val descriptor: String) {
    fun getService(): Any = ServiceStub(binder, descriptor)
}
