// Stand-in for the lifecycle observer (E_2) and lifecycle owner (u_2).
package androidx.lifecycle

interface E_2<T> {
    fun e(owner: T)
}

interface u_2
