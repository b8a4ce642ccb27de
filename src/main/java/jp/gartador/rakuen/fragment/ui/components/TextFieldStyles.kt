/*
 * Builds preconfigured InputField views and applies theme colours to buttons, labels and progress
 * indicators. Every factory creates a new InputField and gives it 15dp black text, the placeholder
 * hint colour, a 20dp cursor, a three-drawable background and 10dp side padding. It then calls
 * applyBaseStyle and sets single-line layout, an input type and a length filter for that kind of
 * field. The colour helpers read rootActivity.omiseViewModel.appConfig on every call. When its
 * loginScreen is present, its button_color and text_color win; otherwise fixed resources are used.
 */
package jp.gartador.rakuen.fragment.ui.components

import android.content.Context
import android.graphics.Color
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.progressindicator.CircularProgressIndicator
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import app.storage.ButtonTint
import app.storage.DensityUtil

/**
 * TextField スタイルファクトリー
 *
 * 各画面で使われる TextField の共通設定を集約したクラス
 * テキストサイズ、カーソル色、セパレーター、maxLines など
 */
abstract class TextFieldStyles {

    /**
     * The abstract class has no members outside this companion, so callers reach everything as
     * TextFieldStyles.name. The only shared state is the katakana filter instance.
     */
    companion object {

        /**
         * カタカナのみを許可するフィルター
         */
        private val katakanaOnlyFilter = InputFilter { source, _, _, _, _, _ ->
            if (source.matches(Regex("^[ァ-ヶー・]+$"))) source else ""
        }

        /**
         * Only this factory lets the caller choose the default background. The length limit stays
         * at 12 whatever hint is given.
         */
        fun createInputField(
            rootActivity: RootActivityImpl,
            hintString: String,
            showUnderline: Boolean = true,
            showDrawableRight: Boolean = false
        ): InputField {
            // Each factory keeps this order: colours and hint, cursor, background, padding,
            // applyBaseStyle, line and input settings, and filters last.
            return InputField(rootActivity).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                setTextColor(rootActivity.resources.getColor(R.color.colorBlack, null))
                setHintTextColor(rootActivity.resources.getColor(R.color.colorTextPlaceHolder, null))

                this.hint = hintString
                setCursorColor(rootActivity.resources.getColor(R.color.colorBlack, null))
                setCursorSize(DensityUtil.dpToPxCeil(20f))
                setCursorWidth(1f)

                // The three drawables are default, error and focused. When showUnderline is true,
                // the default is the rounded-corner stroke shape, and the !! throws if that
                // resource cannot be loaded. Otherwise the default is ButtonTint's line drawable.
                // The error and focused drawables never change.
                setBackgroundStyle(if (showUnderline) ContextCompat.getDrawable(rootActivity, R.drawable.shape_rounded_corners_1dp_stroke)!! else ButtonTint.defaultLineDrawable(rootActivity, false), ButtonTint.errorLineDrawable(rootActivity, false), ButtonTint.focusedLineDrawable(rootActivity, true))
                // The 15dp top padding only accompanies the rounded-corner background. Every other
                // field, and this one without it, starts at 0.
                val paddingTop = if (!showUnderline) 0 else DensityUtil.dpToPxCeil(15f)
                setPaddingPx(
                    DensityUtil.dpToPxCeil(10f),
                    paddingTop,
                    DensityUtil.dpToPxCeil(10f),
                    DensityUtil.dpToPxCeil(15f)
                )

                // maxLines, lines, input type, focusability and filters are all set after
                // applyBaseStyle, so these values hold even if it touches the same properties.
                applyBaseStyle()
                maxLines = 1
                setLines(1)
                // 16 is passed as a raw value, while the other factories pass named InputType
                // constants.
                setValidationInputType(16)
                // Turning focus off keeps the field from becoming the focused view that receives
                // keyboard input. The optional dropdown icon below is the only visual cue of this.
                isFocusable = false
                if(showDrawableRight){
                    this.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null,
                        rootActivity.resources.getDrawable(R.drawable.ic_dropdown, null),
                        null
                    )
                }
                // Assigning filters replaces the whole array, so any filter installed earlier on
                // this field is dropped and only the 12-character limit remains.
                filters = arrayOf(InputFilter.LengthFilter(12))
            }
        }

        /**
         * Same as createInputField except that it takes any Context, always uses the line
         * background with zero top padding, and takes its length limit from the caller.
         */
        fun createLimitedInputField(
            context: Context,
            hintString: String,
            maxLength: Int,
            showDrawableRight: Boolean = false
        ): InputField {
            return InputField(context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                setTextColor(context.resources.getColor(R.color.colorBlack, null))
                setHintTextColor(context.resources.getColor(R.color.colorTextPlaceHolder, null))

                this.hint = hintString
                setCursorColor(context.resources.getColor(R.color.colorBlack, null))
                setCursorSize(DensityUtil.dpToPxCeil(20f))
                setCursorWidth(1f)

                setBackgroundStyle(
                    ButtonTint.defaultLineDrawable(context, false),
                    ButtonTint.errorLineDrawable(context, false),
                    ButtonTint.focusedLineDrawable(context, true))
                setPaddingPx(
                    DensityUtil.dpToPxCeil(10f),
                    0,
                    DensityUtil.dpToPxCeil(10f),
                    DensityUtil.dpToPxCeil(15f)
                )

                applyBaseStyle()
                maxLines = 1
                setLines(1)
                setValidationInputType(16)
                isFocusable = false
                if(showDrawableRight){
                    this.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null,
                        context.resources.getDrawable(R.drawable.ic_dropdown, null),
                        null
                    )
                }
                // A maxLength of 0 makes LengthFilter reject every insertion, so the field stays
                // empty.
                filters = arrayOf(InputFilter.LengthFilter(maxLength))
            }
        }

        /**
         * This field stays focusable, so it takes typed input. Its hint comes from a string
         * resource, and it caps input at 50 characters.
         */
        fun createEmailField(rootActivity: RootActivityImpl): InputField {
            return InputField(rootActivity).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                setTextColor(rootActivity.resources.getColor(R.color.colorBlack, null))
                setHintTextColor(rootActivity.resources.getColor(R.color.colorTextPlaceHolder, null))

                this.hint = rootActivity.resources.getString(R.string.login_enter_email_text)
                setCursorColor(rootActivity.resources.getColor(R.color.colorBlack, null))
                setCursorSize(DensityUtil.dpToPxCeil(20f))
                setCursorWidth(1f)

                setBackgroundStyle(ButtonTint.defaultLineDrawable(rootActivity, false), ButtonTint.errorLineDrawable(rootActivity, false), ButtonTint.focusedLineDrawable(rootActivity, true))
                setPaddingPx(
                    DensityUtil.dpToPxCeil(10f),
                    0,
                    DensityUtil.dpToPxCeil(10f),
                    DensityUtil.dpToPxCeil(15f)
                )

                applyBaseStyle()
                maxLines = 1
                setLines(1)
                // Long addresses are cut with an ellipsis at the end instead of scrolling the
                // single line.
                ellipsize = TextUtils.TruncateAt.END
                setValidationInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                filters = arrayOf(InputFilter.LengthFilter(50))
            }
        }

        /**
         * No hint is set here, so the caller must supply one if needed. maxLength behaves as in
         * createLimitedInputField.
         */
        fun createNumberField(rootActivity: RootActivityImpl, maxLength: Int): InputField {
            return InputField(rootActivity).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                setTextColor(rootActivity.resources.getColor(R.color.colorBlack, null))
                setHintTextColor(rootActivity.resources.getColor(R.color.colorTextPlaceHolder, null))

                setCursorColor(rootActivity.resources.getColor(R.color.colorBlack, null))
                setCursorSize(DensityUtil.dpToPxCeil(20f))
                setCursorWidth(1f)

                setBackgroundStyle(ButtonTint.defaultLineDrawable(rootActivity, false), ButtonTint.errorLineDrawable(rootActivity, false), ButtonTint.focusedLineDrawable(rootActivity, true))
                setPaddingPx(
                    DensityUtil.dpToPxCeil(10f),
                    0,
                    DensityUtil.dpToPxCeil(10f),
                    DensityUtil.dpToPxCeil(15f)
                )

                applyBaseStyle()
                maxLines = 1
                setLines(1)
                ellipsize = TextUtils.TruncateAt.END
                setValidationInputType(InputType.TYPE_CLASS_NUMBER)
                filters = arrayOf(InputFilter.LengthFilter(maxLength))
            }
        }

        /**
         * The hint comes from a string resource and input is capped at 20 characters. No ellipsize
         * is set, unlike the email field.
         */
        fun createPasswordField(rootActivity: RootActivityImpl): InputField {
            return InputField(rootActivity).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                setTextColor(rootActivity.resources.getColor(R.color.colorBlack, null))
                setHintTextColor(rootActivity.resources.getColor(R.color.colorTextPlaceHolder, null))

                this.hint = rootActivity.resources.getString(R.string.login_enter_password_text)
                setCursorColor(rootActivity.resources.getColor(R.color.colorBlack, null))
                setCursorSize(DensityUtil.dpToPxCeil(20f))
                setCursorWidth(1f)

                setBackgroundStyle(ButtonTint.defaultLineDrawable(rootActivity, false), ButtonTint.errorLineDrawable(rootActivity, false), ButtonTint.focusedLineDrawable(rootActivity, true))
                setPaddingPx(
                    DensityUtil.dpToPxCeil(10f),
                    0,
                    DensityUtil.dpToPxCeil(10f),
                    DensityUtil.dpToPxCeil(15f)
                )

                applyBaseStyle()
                maxLines = 1
                setLines(1)
                setValidationInputType(
                    InputType.TYPE_TEXT_VARIATION_PASSWORD
                )
                filters = arrayOf(InputFilter.LengthFilter(20))
            }
        }

        /**
         * showDrawableRight defaults to true here, unlike the other factories. The field is
         * unfocusable and limited to 12 characters.
         */
        fun createSelectField(rootActivity: RootActivityImpl, showDrawableRight: Boolean =true): InputField {
            return InputField(rootActivity).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                setTextColor(rootActivity.resources.getColor(R.color.colorBlack, null))
                setHintTextColor(rootActivity.resources.getColor(R.color.colorTextPlaceHolder, null))
                setCursorColor(rootActivity.resources.getColor(R.color.colorBlack, null))
                setCursorSize(DensityUtil.dpToPxCeil(20f))
                setCursorWidth(1f)

                setBackgroundStyle(ButtonTint.defaultLineDrawable(rootActivity, false), ButtonTint.errorLineDrawable(rootActivity, false), ButtonTint.focusedLineDrawable(rootActivity, true))
                setPaddingPx(
                    DensityUtil.dpToPxCeil(10f),
                    0,
                    DensityUtil.dpToPxCeil(10f),
                    DensityUtil.dpToPxCeil(15f)
                )

                applyBaseStyle()
                maxLines = 1
                setLines(1)
                setValidationInputType(InputType.TYPE_CLASS_TEXT)
                isFocusable = false
                if(showDrawableRight){
                    this.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null,
                        rootActivity.resources.getDrawable(R.drawable.ic_dropdown, null),
                        null
                    )
                }
                filters = arrayOf(InputFilter.LengthFilter(12))
            }
        }

        /**
         * katakanaOnly adds a second filter after the length limit. With false, only the length
         * limit applies.
         */
        fun createKanaField(rootActivity: RootActivityImpl, maxLength: Int, katakanaOnly: Boolean): InputField {
            return InputField(rootActivity).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                setTextColor(rootActivity.resources.getColor(R.color.colorBlack, null))
                setHintTextColor(rootActivity.resources.getColor(R.color.colorTextPlaceHolder, null))

                setCursorColor(rootActivity.resources.getColor(R.color.colorBlack, null))
                setCursorSize(DensityUtil.dpToPxCeil(20f))
                setCursorWidth(1f)

                setBackgroundStyle(ButtonTint.defaultLineDrawable(rootActivity, false), ButtonTint.errorLineDrawable(rootActivity, false), ButtonTint.focusedLineDrawable(rootActivity, true))
                setPaddingPx(
                    DensityUtil.dpToPxCeil(10f),
                    0,
                    DensityUtil.dpToPxCeil(10f),
                    DensityUtil.dpToPxCeil(15f)
                )

                applyBaseStyle()
                maxLines = 1
                setLines(1)
                ellipsize = TextUtils.TruncateAt.END
                setValidationInputType(InputType.TYPE_CLASS_TEXT)

                // TextView runs filters in array order and passes each one's output to the next,
                // so length is trimmed before the katakana check. Example: with maxLength 5, 4
                // characters already present and "アイa" pasted, LengthFilter keeps "ア", which the
                // katakana filter then accepts.
                filters = buildList {
                    add(InputFilter.LengthFilter(maxLength))
                    // The katakana filter checks the whole inserted chunk against the regex. On a
                    // match it returns the chunk unchanged. Otherwise it returns "", which drops
                    // the entire insertion, so pasting "アb" inserts nothing. A deletion's empty
                    // source also fails the match, but replacing it with "" leaves the deletion
                    // intact.
                    if (katakanaOnly) add(katakanaOnlyFilter)
                }.toTypedArray()
            }
        }

        /**
         * Accepts up to 7 characters with a numeric input type.
         */
        fun createZipCodeField(rootActivity: RootActivityImpl): InputField {
            return InputField(rootActivity).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                setTextColor(rootActivity.resources.getColor(R.color.colorBlack, null))
                setHintTextColor(rootActivity.resources.getColor(R.color.colorTextPlaceHolder, null))

                hint = rootActivity.resources.getString(R.string.register_zip_code_place_holder_text)
                setCursorColor(rootActivity.resources.getColor(R.color.colorBlack, null))
                setCursorSize(DensityUtil.dpToPxCeil(20f))
                setCursorWidth(1f)

                setBackgroundStyle(ButtonTint.defaultLineDrawable(rootActivity, false), ButtonTint.errorLineDrawable(rootActivity, false), ButtonTint.focusedLineDrawable(rootActivity, true))
                setPaddingPx(
                    DensityUtil.dpToPxCeil(10f),
                    0,
                    DensityUtil.dpToPxCeil(10f),
                    DensityUtil.dpToPxCeil(15f)
                )

                applyBaseStyle()
                maxLines = 1
                setLines(1)
                setValidationInputType(InputType.TYPE_CLASS_NUMBER)
                filters = arrayOf(InputFilter.LengthFilter(7))
            }
        }

        fun getActiveColorHex(rootActivity: RootActivityImpl): String {
            val config = rootActivity.omiseViewModel.appConfig
            // The config's button_color string is returned as is. The fallback masks off the alpha
            // byte so %06X prints exactly six digits: 0xFFFF5722 becomes 0xFF5722 and formats as
            // "#FF5722". Without the mask, a negative Int would format as eight digits.
            return config?.loginScreen?.button_color
                ?: String.format("#%06X", 0xFFFFFF and rootActivity.getColor(R.color.colorDeleteButtonActive))
        }

        /**
         * Same masking as above, always from the placeholder colour resource and never from the
         * config.
         */
        fun getPlaceholderColorHex(rootActivity: RootActivityImpl): String {
            return String.format("#%06X", 0xFFFFFF and rootActivity.getColor(R.color.colorTextPlaceHolder))
        }

        /**
         * When loginScreen exists, the button is tinted with button_color and given text_color,
         * and the early return skips the resource fallback. Otherwise it gets the active delete
         * drawable and white text.
         */
        fun applyDeleteButtonStyle(rootActivity: RootActivityImpl, button: Button) {
            val config = rootActivity.omiseViewModel.appConfig

            if(config?.loginScreen != null){
                ButtonTint.tintBackground(button, config.loginScreen!!.button_color)
                // Color.parseColor throws if text_color is not a colour string it can parse.
                button.setTextColor(Color.parseColor(config.loginScreen?.text_color))
                return
            }
            button.background = ContextCompat.getDrawable(rootActivity, R.drawable.round_delete_button_active)
            button.setTextColor(Color.parseColor("#FFFFFF"))
        }

        @JvmStatic
        fun applyDeleteTextStyle(rootActivity: RootActivityImpl, textview: TextView) {
            val config = rootActivity.omiseViewModel.appConfig

            if(config?.loginScreen != null){
                ButtonTint.tintBackground(textview, config.loginScreen!!.button_color)
                textview.setTextColor(Color.parseColor(config.loginScreen?.text_color))
                return
            }
            textview.background = ContextCompat.getDrawable(rootActivity, R.drawable.round_delete_button_active)
            textview.setTextColor(Color.parseColor("#FFFFFF"))
        }

        /**
         * Same config check as the delete styles. Only the fallback background differs:
         * bg_success_keyword.
         */
        fun applySuccessKeywordStyle(rootActivity: RootActivityImpl, textview: TextView) {
            val config = rootActivity.omiseViewModel.appConfig

            if(config?.loginScreen != null){
                ButtonTint.tintBackground(textview, config.loginScreen!!.button_color)
                textview.setTextColor(Color.parseColor(config.loginScreen?.text_color))
                return
            }
            textview.background = ContextCompat.getDrawable(rootActivity, R.drawable.bg_success_keyword)
            textview.setTextColor(Color.parseColor("#FFFFFF"))
        }

        /**
         * Only the indicator colour is set. It uses button_color when loginScreen exists and the
         * colorDeleteButtonActive resource otherwise.
         */
        fun applyProgressIndicatorColor(rootActivity: RootActivityImpl, circularProgressIndicator: CircularProgressIndicator) {
            val config = rootActivity.omiseViewModel.appConfig
            if (config?.loginScreen != null) {
                circularProgressIndicator.setIndicatorColor(Color.parseColor(config.loginScreen!!.button_color))
            } else {
                circularProgressIndicator.setIndicatorColor(rootActivity.getColor(R.color.colorDeleteButtonActive))
            }
        }
    }
}
