// Stand-in for Play services' connected client and its service's binder proxy.
package clientimpl

import android.os.IBinder
import com.google.android.gms.internal.measurement.BaseProxy

class ServiceStub(binder: IBinder, descriptor: String) : BaseProxy(binder, descriptor)

class ServiceClient(private val binder: IBinder, private val descriptor: String) {
    fun getService(): Any = ServiceStub(binder, descriptor)
}
