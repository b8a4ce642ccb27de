/*
 * Shows card details as a bottom-aligned vertical stack of five text views built in code: card
 * number label and number, shop membership label and number, and card name. Callers fill the texts
 * through the setters. When a layout pass changes the view's bounds, onLayout reads how many lines
 * the membership number and card name took. It hands that to updateTwoLineLayout, which fixes each
 * of the two at one or two lines and picks the membership label's top margin from one of four
 * dimension resources.
 */
package jp.gartador.rakuen.fragment.orico

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import app.storage.DensityUtil
import jp.gartador.rakuen.R

/**
 * Both colors are parsed with Color.parseColor in init, so they must be #RRGGBB or #AARRGGBB
 * strings or construction throws; the label default #7FFFFFFF is white with alpha 0x7F, about half
 * opaque.
 */
class OricoCardView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    cardTextLabelColor: String = "#7FFFFFFF",
    cardTextColor: String = "#FFFFFF"
) :
    LinearLayout(context, attrs, defStyle) {

    private val borderPaint: Paint = Paint().apply {
        color = Color.RED
        strokeWidth = 1.0f
    }
    private val screenWidth = DensityUtil.getScreenSize().x

    private val cardNumberLabelView: TextView
    private val cardNumberView: TextView
    private val shopMembershipNumberLabelView: TextView
    private val shopMembershipNumberView: TextView
    private val cardNameView: TextView

    init {
        orientation = VERTICAL
        // Bottom gravity stacks the children against the bottom edge, so any extra height of the
        // view stays empty above the card number label.
        setVerticalGravity(Gravity.BOTTOM)

        cardNumberLabelView = TextView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                // Every child gets the same 40 dp side margins, converted to pixels through
                // DensityUtil, so all rows share one text column.
                leftMargin = DensityUtil.dpToPx(context, 40.0f)
                rightMargin = DensityUtil.dpToPx(context, 40.0f)
            }
            setTextColor(Color.parseColor(cardTextLabelColor))
            // getDimension already returns pixels scaled for the display, so the size is applied
            // as COMPLEX_UNIT_PX to avoid scaling it a second time.
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.orico_card_number_label_text_size),
            )
            setTypeface(null, Typeface.BOLD)
            // Turning off font padding drops the extra space above and below the glyphs, leaving
            // the margins alone to set the gaps between rows.
            includeFontPadding = false
        }
        addView(cardNumberLabelView)

        cardNumberView =
            TextView(context).apply {
                layoutParams = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin =
                        DensityUtil.dpToPx(context, 2.0f)
                    leftMargin = DensityUtil.dpToPx(context, 40.0f)
                    rightMargin = DensityUtil.dpToPx(context, 40.0f)
                }
                setTextColor(Color.parseColor(cardTextColor))
                setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.orico_card_number_text_size),
                )
                gravity = Gravity.CENTER_HORIZONTAL
                includeFontPadding = false
            }
        addView(cardNumberView)

        shopMembershipNumberLabelView = TextView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                // This resource is also the margin updateTwoLineLayout restores when neither text
                // wraps, so both places must keep using the same dimension.
                topMargin = resources
                    .getDimension(
                        R.dimen.orico_shop_membership_number_label_top_margin
                    ).toInt()
                leftMargin = DensityUtil.dpToPx(context, 40.0f)
                rightMargin = DensityUtil.dpToPx(context, 40.0f)
            }
            setTextColor(Color.parseColor(cardTextLabelColor))
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.orico_shop_membership_number_label_text_size),
            )
            setTypeface(null, Typeface.BOLD)
            includeFontPadding = false
        }
        addView(shopMembershipNumberLabelView)

        shopMembershipNumberView =
            TextView(context).apply {
                layoutParams = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = DensityUtil.dpToPx(context, 5.0f)
                    leftMargin = DensityUtil.dpToPx(context, 40.0f)
                    rightMargin = DensityUtil.dpToPx(context, 40.0f)
                }
                setTextColor(Color.parseColor(cardTextColor))
                setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.orico_shop_membership_number_text_size),
                )
                includeFontPadding = false
                // Starts at one line; updateTwoLineLayout sets it to two only after a layout pass
                // reports the text wrapping.
                setLines(1)
            }
        addView(shopMembershipNumberView)

        cardNameView = TextView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = resources
                    .getDimension(R.dimen.orico_card_name_top_margin).toInt()
                leftMargin = DensityUtil.dpToPx(context, 40.0f)
                rightMargin = DensityUtil.dpToPx(context, 40.0f)
                bottomMargin = DensityUtil.dpToPx(context, 30.0f)
            }
            setTextColor(Color.parseColor(cardTextColor))
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.orico_card_name_text_size),
            )
            includeFontPadding = false
            setLines(1)
        }
        addView(cardNameView)
    }

    // Adjusts the shop membership label's top margin and the line counts
    // depending on which texts wrap to two lines
    private fun updateTwoLineLayout(moreThan2LinesOfShopNumber: Boolean, moreThan2LinesOfCardName: Boolean) {
        var scaledBottomMargin = resources
            .getDimension(R.dimen.orico_shop_membership_number_label_top_margin)
        // For example, a wrapped membership number with a one-line card name takes the 2_1 margin
        // and two lines for the number, and the check below sets the card name to one line; with
        // neither wrapped, the default margin and one line each apply.
        if (moreThan2LinesOfShopNumber && moreThan2LinesOfCardName) {
            scaledBottomMargin = resources
                .getDimension(R.dimen.orico_two_lines_top_margin_2_2)
            shopMembershipNumberView.setLines(2)
            cardNameView.setLines(2)
        } else if (moreThan2LinesOfShopNumber) {
            scaledBottomMargin = resources
                .getDimension(R.dimen.orico_two_lines_top_margin_2_1)
            shopMembershipNumberView.setLines(2)
        } else if (moreThan2LinesOfCardName) {
            scaledBottomMargin = resources
                .getDimension(R.dimen.orico_two_lines_top_margin_1_2)
            cardNameView.setLines(2)
        }
        val layoutParams =
            shopMembershipNumberLabelView.layoutParams as LayoutParams
        layoutParams.topMargin = scaledBottomMargin.toInt()
        // Assigning the params back, rather than only changing the field, is what requests a new
        // layout so the margin takes effect.
        shopMembershipNumberLabelView.layoutParams = layoutParams;

        // Resetting to one line here undoes an earlier two-line setting once the text no longer
        // wraps.
        if (!moreThan2LinesOfShopNumber) {
            shopMembershipNumberView.setLines(1)
        }
        if (!moreThan2LinesOfCardName) {
            cardNameView.setLines(1)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // The check runs only when this view's own bounds change, so changing a text through a
        // setter does not re-evaluate the line counts unless that also changes the bounds.
        if (changed) {
            val moreThan2LinesOfShopNumber = shopMembershipNumberView.lineCount >= 2
            val moreThan2LinesOfCardName = cardNameView.lineCount >= 2
            updateTwoLineLayout(moreThan2LinesOfShopNumber, moreThan2LinesOfCardName)
        }
    }

    fun setCardName(content: String) {
        cardNameView.text = content
    }

    fun setCardNumber(content: String) {
        cardNumberView.text = content
    }

    fun setCardNumberLabel(title: String) {
        cardNumberLabelView.text = title
    }

    /**
     * Unlike init, which sets sizes in pixels, this property setter takes the value in scaled
     * pixels (sp), so callers must pass sp rather than a pixel value from getDimension.
     */
    fun setCardNumberTextSize(size: Float) {
        cardNumberView.textSize = size
    }

    fun setShopMembershipNumber(content: String) {
        shopMembershipNumberView.text = content
    }

    fun setShopMembershipNumberLabel(content: String) {
        shopMembershipNumberLabelView.text = content
    }
}
