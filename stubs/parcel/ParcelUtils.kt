// Stand-in for Play services' parcel helpers.
package parcel

object ParcelUtils {
    val flags = 0
}
