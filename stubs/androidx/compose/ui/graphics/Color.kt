// Stand-in for Compose UI's Color: an ARGB value.
package androidx.compose.ui.graphics

class Color(val value: Long)
