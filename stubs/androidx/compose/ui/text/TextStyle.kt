// Stand-in for Compose UI's TextStyle.
package androidx.compose.ui.text

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

/**
 * All three are required here; Compose gives every TextStyle parameter a default.
 */
class TextStyle(val fontFamily: FontFamily, val fontWeight: FontWeight, val fontSize: TextUnit)
