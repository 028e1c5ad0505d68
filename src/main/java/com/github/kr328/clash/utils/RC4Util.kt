/*
 * Implements RC4 in one pass over the data. The key first scrambles a 256-entry state, and each
 * output byte is then the input byte XORed with the next keystream byte. Nothing carries over
 * between calls.
 */
package com.github.kr328.clash.utils

object RC4Util {
    /**
     * RC4 over the whole input with the given key. The cipher is symmetric, so the same call
     * encrypts and decrypts.
     */
    @JvmStatic
    fun RC4Base(data: ByteArray, key: String): ByteArray {
        val keyBytes = key.toByteArray(Charsets.UTF_8)
        val state = IntArray(256) { it }
        var j = 0
        for (i in 0 until 256) {
            // Masking with 0xff keeps Kotlin's signed bytes in 0..255, and the key repeats
            // cyclically: a 3-byte key supplies its bytes at positions 0, 1, 2, 0, 1, and so on.
            j = (j + state[i] + (keyBytes[i % keyBytes.size].toInt() and 0xff)) and 0xff
            // The also idiom swaps state[i] and state[j] without a temporary variable.
            state[i] = state[j].also { state[j] = state[i] }
        }
        var x = 0
        var y = 0
        return ByteArray(data.size) { k ->
            x = (x + 1) and 0xff
            y = (y + state[x]) and 0xff
            state[x] = state[y].also { state[y] = state[x] }
            (data[k].toInt() xor state[(state[x] + state[y]) and 0xff]).toByte()
        }
    }
}
