package com.welviren.player.sync

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Signs LAN sync messages with the location's lanSyncKey (HMAC-SHA256 over the message's fields,
 * sorted by name). Without a key, messages go unsigned and every message is accepted.
 */
object LanSyncAuth {
    private const val SIG = "sig"

    fun sign(key: String?, obj: JSONObject): JSONObject {
        if (key.isNullOrEmpty()) return obj
        return JSONObject(obj.toString()).put(SIG, mac(key, obj))
    }

    fun verify(key: String?, obj: JSONObject): Boolean {
        if (key.isNullOrEmpty()) return true
        val sig = obj.optString(SIG).ifEmpty { return false }
        return MessageDigest.isEqual(sig.toByteArray(), mac(key, obj).toByteArray())
    }

    private fun mac(key: String, obj: JSONObject): String {
        val fields = obj.keys().asSequence().filter { it != SIG }.sorted()
            .joinToString("\n") { "$it=${obj.get(it)}" }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        return mac.doFinal(fields.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
