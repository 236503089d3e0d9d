// Stand-in for Play services' remote call on a connected client.
package remote

interface RemoteCall<A, B> {
    fun transactWithParcel(client: A, completion: B)
}
