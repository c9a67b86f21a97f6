/*
 * Converts a lock pattern on a 3x3 grid to and from a compact string. Each cell becomes one byte,
 * row*3+column, and the byte sequence is either Base64-encoded so it can be decoded later, or
 * SHA-1 hashed and then Base64-encoded.
 */
package app.pattern

import android.util.Base64
import com.android.library.patternlockview.view.PatternView
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object PatternEncoder {

    private fun encodeBase64(input: ByteArray): String {
        return Base64.encodeToString(input, Base64.NO_WRAP)
    }

    private fun patternToBytes(pattern: List<PatternView.Cell>): ByteArray {
        val ret = ByteArray(pattern.size)
        for (i in pattern.indices) {
            val cell = pattern[i]
            // Cells map to 0..8 in row-major order; for example, row 2, column 1 gives 2*3+1 = 7.
            ret[i] = (cell.row * 3 + cell.column).toByte()
        }

        return ret
    }

    private fun bytesToPattern(bytes: ByteArray): List<PatternView.Cell> {
        val pattern: MutableList<PatternView.Cell> =
            ArrayList<PatternView.Cell>(bytes.size)
        // Reverses patternToBytes: the byte 7 gives row 7/3 = 2 and column 7%3 = 1. Any other byte
        // value is passed straight to Cell.of.
        for (b in bytes) {
            pattern.add(
                PatternView.Cell.of(
                    b / 3,
                    b % 3
                )
            )
        }

        return pattern
    }

    private fun patternToSha1(pattern: List<PatternView.Cell>): ByteArray {
        return sha1(patternToBytes(pattern))
    }

    /**
     * Only the digest is returned, so the pattern cannot be rebuilt from this string. To compare,
     * hash the entered pattern again and compare the strings.
     */
    fun hashPattern(pattern: List<PatternView.Cell>): String {
        return encodeBase64(patternToSha1(pattern))
    }

    @JvmStatic
    fun encodePattern(pattern: List<PatternView.Cell>): String {
        return encodeBase64(patternToBytes(pattern))
    }


    private fun sha1(toHash: ByteArray?): ByteArray {
        val sha1: MessageDigest
        try {
            sha1 = MessageDigest.getInstance("SHA-1")
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        }

        return sha1.digest(toHash)
    }

    private fun base64Decode(encoded: String): ByteArray {
        // DEFAULT decoding also accepts the NO_WRAP output that encodePattern produces.
        return Base64.decode(encoded, Base64.DEFAULT)
    }

    @JvmStatic
    fun decodePattern(encoded: String): List<PatternView.Cell> {
        return bytesToPattern(base64Decode(encoded))
    }
}
