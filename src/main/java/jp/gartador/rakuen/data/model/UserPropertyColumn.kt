package jp.gartador.rakuen.data.model

/**
 * Each is_required flag is an Int rather than a Boolean.
 */
data class UserPropertyColumn(
    val app_id: Int,
    val created_at: Any,
    val id: Int,
    val is_required_address: Int,
    val is_required_birthday: Int,
    val is_required_gender: Int,
    val is_required_tel: Int,
    val updated_at: Any
)
