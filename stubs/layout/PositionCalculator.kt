// Stand-in for Compose's converter from screen to local positions.
package layout

fun interface PositionCalculator {
    fun screenToLocal(positionOnScreen: Long): Long
}
