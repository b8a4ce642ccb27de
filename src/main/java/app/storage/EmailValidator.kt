package app.storage

import android.util.Patterns

/**
 * 入力値のチェック（メールアドレス、パスワード、郵便番号）。
 * Every check is null-safe and returns false for null, except isEmpty.
 */
object EmailValidator {

    /** A Codabar start/stop character: one letter from A to D, in either case. */
    @JvmStatic
    fun isValid(text: String?): Boolean = text != null && text.matches(Regex("^[A-Da-d]$"))

    /** メールアドレス形式チェック */
    @JvmStatic
    fun isValidEmail(text: String?): Boolean =
        !text.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(text).matches()

    /** 未入力チェック */
    @JvmStatic
    fun isEmpty(text: String?): Boolean = text.isNullOrEmpty()

    /** 全角スペースを含まなければtrue */
    @JvmStatic
    fun hasNoFullSpace(text: String?): Boolean = text != null && !text.contains('\u3000')

    /** 空白（半角・全角スペース）だけでなければtrue */
    @JvmStatic
    fun isNotBlank(text: String?): Boolean = !text.isNullOrBlank()

    /** 文字数が min 以上 max 以下ならtrue */
    @JvmStatic
    fun isLengthInRange(text: String?, min: Int, max: Int): Boolean =
        text != null && text.length in min..max

    /** 郵便番号：length 桁の数字ならtrue */
    @JvmStatic
    fun isZipCodeLength(text: String?, length: Int): Boolean =
        text != null && text.length == length && text.all { it in '0'..'9' }
}
