/*
 * Serializable sign-up result: only user_id is required, and both codes default to null.
 */
package data.model.auth

import kotlinx.serialization.Serializable

@Serializable
data class SignUpData(
    val user_id: String,
    val access_token: String? = null,
    val verification_code: String? = null,
)
