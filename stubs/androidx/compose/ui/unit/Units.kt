// Stand-in for Compose UI's units: density-independent pixels and scaled pixels.
package androidx.compose.ui.unit

class Dp(val value: Float)

class TextUnit(val value: Float)

val Int.dp: Dp
    get() = Dp(toFloat())

val Int.sp: TextUnit
    get() = TextUnit(toFloat())
