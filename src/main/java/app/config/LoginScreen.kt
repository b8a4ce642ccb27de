/*
 * Serializable record of an app's login screen colors and optional logo image file id.
 */
package app.config

import kotlinx.serialization.Serializable

@Serializable
data class LoginScreen(
    val app_id: Int,
    val button_color: String,
    val created_at: String?,
    val id: Int,
    val logo_image_file_id: Int?,
    val text_color: String,
    val updated_at: String?
)
