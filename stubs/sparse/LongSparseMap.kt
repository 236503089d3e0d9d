// Stand-in for the collection library's LongSparseArray; removed slots hold DELETED until compacted.
package sparse

import containers.SortedArrays

object SparseMarkers {
    val DELETED = Any()
}

/**
 * Offers only get and put, unlike LongSparseArray, which also removes entries and reads them by
 * index.
 */
class LongSparseMap(capacity: Int) {
    var keys = LongArray(capacity)
    var values = arrayOfNulls<Any?>(capacity)
    var count = 0
    var hasGarbage = false

    operator fun get(key: Long): Any? {
        val i = SortedArrays.binarySearch(keys, count, key)
        return if (i < 0 || values[i] === SparseMarkers.DELETED) null else values[i]
    }

    fun put(key: Long, value: Any?) {
        var i = SortedArrays.binarySearch(keys, count, key)
        if (i >= 0) {
            values[i] = value
            return
        }
        i = i.inv()
        if (i < count && values[i] === SparseMarkers.DELETED) {
            keys[i] = key
            values[i] = value
            return
        }
        if (hasGarbage && count >= keys.size) {
            compact()
            i = SortedArrays.binarySearch(keys, count, key).inv()
        }
        if (count >= keys.size) {
            val size = maxOf(4, count * 2)
            keys = keys.copyOf(size)
            values = values.copyOf(size)
        }
        keys.copyInto(keys, i + 1, i, count)
        values.copyInto(values, i + 1, i, count)
        keys[i] = key
        values[i] = value
        count++
    }

    private fun compact() {
        var kept = 0
        for (i in 0 until count) {
            if (values[i] !== SparseMarkers.DELETED) {
                keys[kept] = keys[i]
                values[kept++] = values[i]
            }
        }
        values.fill(null, kept, count)
        count = kept
        hasGarbage = false
    }
}
