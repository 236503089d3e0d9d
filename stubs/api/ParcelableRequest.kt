// Stand-in for a Play services request sent in a parcel.
package api

import android.os.Parcel
import android.os.Parcelable

class ParcelableRequest(val name: String) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(name)
    override fun describeContents() = 0
}
