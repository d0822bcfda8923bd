/*
 * Fingerprints a list of tool descriptors. The list is encoded to JSON through BridgeJson, object
 * keys are sorted at every depth, and the compact JSON text is hashed with SHA-256. The result is
 * lowercase hex with a "sha256:" prefix.
 */
package com.syronia.agentdock.bridge

import java.security.MessageDigest
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object ToolContractHasher {

    fun hash(descriptors: List<ToolDescriptor>): String {
        // Array order is kept, so reordering the descriptors changes the hash. Whatever BridgeJson
        // includes or omits also changes the canonical text.
        val canonical = canonicalize(
            BridgeJson.encodeToJsonElement(ListSerializer(ToolDescriptor.serializer()), descriptors),
        ).toString()
        val digest = MessageDigest.getInstance("SHA-256").digest(canonical.encodeToByteArray())
        // Masking with 0xFF maps signed bytes to 0..255, and padding keeps two digits per byte.
        // For example, -1 becomes "ff" and 10 becomes "0a", giving 64 hex characters.
        return "sha256:" + digest.joinToString(separator = "") { byte ->
            byte.toInt().and(0xFF).toString(radix = 16).padStart(2, '0')
        }
    }

    // Sorts object keys recursively so the hash does not depend on key order.
    private fun canonicalize(value: JsonElement): JsonElement =
        when (value) {
            is JsonObject -> JsonObject(
                value.keys.sorted().associateWith { key -> canonicalize(requireNotNull(value[key])) },
            )

            is JsonArray -> JsonArray(value.map(::canonicalize))
            else -> value
        }
}
