// Stand-in for the lifecycle observer; lifecycle-livedata-core, which holds it, is served only as an AAR.
package androidx.lifecycle

interface Observer<T> {
    fun onChanged(value: T)
}
