// Stand-in for Compose Material 3's theme: MaterialTheme runs its content with the given colour scheme,
// typography and shapes, which the content reads from MaterialTheme.
package androidx.compose.material3

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

class ColorScheme(val primary: Color, val secondary: Color, val tertiary: Color, val background: Color)

class Typography(val bodyMedium: TextStyle)

class Shapes(val small: RoundedCornerShape, val medium: RoundedCornerShape, val large: RoundedCornerShape)

fun darkColorScheme(primary: Color, secondary: Color, tertiary: Color, background: Color) =
    ColorScheme(primary, secondary, tertiary, background)

fun lightColorScheme(primary: Color, secondary: Color, tertiary: Color, background: Color) =
    ColorScheme(primary, secondary, tertiary, background)

object MaterialTheme {
    var colorScheme: ColorScheme? = null
    var typography: Typography? = null
    var shapes: Shapes? = null
}

fun MaterialTheme(colorScheme: ColorScheme, typography: Typography, shapes: Shapes, content: @Composable () -> Unit) {
    // These values stay set after content returns, unlike Material 3, which provides them only
    // inside content through composition locals.
    MaterialTheme.colorScheme = colorScheme
    MaterialTheme.typography = typography
    MaterialTheme.shapes = shapes
    content()
}
