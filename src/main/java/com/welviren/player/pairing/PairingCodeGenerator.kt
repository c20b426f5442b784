/*
 * Builds six-character pairing codes, each character drawn independently with SecureRandom from a
 * fixed 32-symbol alphabet.
 */
package com.welviren.player.pairing

import java.security.SecureRandom

object PairingCodeGenerator {
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    fun generate(): String {
        val random = SecureRandom()
        return buildString(6) {
            repeat(6) { append(ALPHABET[random.nextInt(ALPHABET.length)]) }
        }
    }
}
