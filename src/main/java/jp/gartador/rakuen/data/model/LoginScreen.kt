/*
 * Describes one app's login screen colors and logo image file.
 */
package jp.gartador.rakuen.data.model

data class LoginScreen(
    val app_id: Int,
    val button_color: String,
    val created_at: Any,
    val id: Int,
    val logo_image_file_id: Int,
    val text_color: String,
    val updated_at: Any
)
