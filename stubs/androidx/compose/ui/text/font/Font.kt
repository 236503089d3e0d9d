// Stand-in for Compose UI's font family and weight.
package androidx.compose.ui.text.font

class FontFamily private constructor(val name: String) {
    companion object {
        val Default = FontFamily("default")
    }
}

class FontWeight(val weight: Int) {
    companion object {
        val Normal = FontWeight(400)
    }
}
