// Stand-in for the measurement consent statuses and their codes.
package analytics

enum class ConsentStatus(val code: Char) { UNINITIALIZED('-'), POLICY('+'), DENIED('0'), GRANTED('1') }

object ConsentCodes {
    @JvmStatic
    fun fromCode(code: Char) = ConsentStatus.entries.firstOrNull { it.code == code } ?: ConsentStatus.UNINITIALIZED
}
