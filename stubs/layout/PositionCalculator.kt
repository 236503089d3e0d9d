// Stand-in for Compose's screen-to-local position converter.
package layout

fun interface PositionCalculator {
    fun screenToLocal(positionOnScreen: Long): Long
}
