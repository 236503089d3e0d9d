// Stand-in for Compose foundation's RoundedCornerShape.
package androidx.compose.foundation.shape

import androidx.compose.ui.unit.Dp

class RoundedCornerShape(val size: Dp)
