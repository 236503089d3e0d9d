// Stand-in for the collection library's binary search helper.
package containers

import java.util.Arrays

object SortedArrays {
    @JvmStatic
    fun binarySearch(array: LongArray, size: Int, value: Long) = Arrays.binarySearch(array, 0, size, value)
}
