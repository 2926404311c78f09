/*
 * Holds a serializable claim; id, name and time zone are required, and the other four fields
 * default to null.
 */
package app.lorsaza.memo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MemoClaim(@SerialName("") val id: String, val name: String, val timeZone: String, val expiresAt: String? = null, val displayId: String? = null, val kind: String? = null, val role: String? = null)
