/*
 * Turns a touch on a TextView into a character offset and, at that offset, selects or activates a
 * clickable span. onTouchEvent calls getOffsetAt on each ACTION_DOWN and ACTION_UP. A press over a
 * link selects the link's text, and a release either hands a URLSpan's parsed Uri to the
 * registered OnLinkClickListener or calls the span's own onClick. getInstance hands out one shared
 * instance, so a listener set on it applies to every TextView that uses it.
 */
package jp.gartador.rakuen.common.method;

import android.graphics.Rect;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 画面に表示したHTMLのリンクをクリック可能にするクラス
 */
public class CustomLinkMovementMethod extends LinkMovementMethod {
    private static CustomLinkMovementMethod instance = null;
    /**
     * Scratch rectangle shared by every instance; getOffsetAt fills it only while holding its
     * lock.
     */
    private static Rect tempRect = new Rect();
    /**
     * When set, it receives URLSpan clicks in place of URLSpan.onClick; when null, every span
     * handles its own click.
     */
    OnLinkClickListener listener = null;


    /**
     * タッチ位置の文字オフセットを取得
     *
     * @param widget  TextView
     * @param e        MotionEvent
     * @return オフセット（該当なしは-1）
     */
    private int getOffsetAt(TextView widget, MotionEvent e) {
        int x = ((int) e.getX());
        int y = ((int) e.getY());

        // Moves the touch point from view coordinates into layout coordinates: padding is taken
        // off and the current scroll is added back.
        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = -1;
        synchronized (tempRect) {
            layout.getLineBounds(line, tempRect);
            // A point outside the bounds of the line chosen by y, such as in blank space past the
            // line's end, counts as no character.
            if (!tempRect.contains(x, y)) return -1;
        }

        Spanned buffer = (Spanned) widget.getText();
        int lineStart = layout.getLineStart(line);
        int lineEnd = layout.getLineEnd(line);
        int len = lineEnd - lineStart;
        // An empty line has no character to hit, so it returns -1 before the width arrays are
        // sized.
        if (len == 0) return -1;

        // After subSequence, span offsets are relative to the line start, so index 0..len-1 lines
        // up with the widths array.
        buffer = (Spanned) buffer.subSequence(lineStart, lineEnd);
        int totalMargin = 0;
        LeadingMarginSpan[] spans = buffer.getSpans(0, len, LeadingMarginSpan.class);
        if (spans != null) {
            for (LeadingMarginSpan span : spans) {
                totalMargin += span.getLeadingMargin(true);
            }
        }
        // Indents from LeadingMarginSpan (first-line margin) are removed so x is measured from
        // where the glyphs begin.
        x -= totalMargin;

        float dist = 0;
        float[] widths = new float[len];
        // Widths are measured with the widget's base paint, so text inside an AbsoluteSizeSpan is
        // corrected below by size divided by the TextView's text size.
        widget.getPaint().getTextWidths(buffer, 0, len, widths);

        float normalTextSize = widget.getTextSize();
        AbsoluteSizeSpan[] sizeSpans = buffer.getSpans(0, len, AbsoluteSizeSpan.class);

        if (sizeSpans != null) {
            for (AbsoluteSizeSpan span : sizeSpans) {
                int start = buffer.getSpanStart(span);
                int end = buffer.getSpanEnd(span);

                float size = span.getSize();
                float ratio = size / normalTextSize;

                // 行内の位置に合わせる
                start = Math.max(0, start);
                end = Math.min(len, end);

                for (int i = start; i < end; i++) {
                    widths[i] *= ratio;
                }
            }
        }

        // Finds the glyph whose edge is nearest x: with widths 10,10,10 and x = 14, the first
        // glyph ends at 10 and the second at 20, and 14-10 < 20-14, so the offset is lineStart +
        // 1; if x passes the line's end, off stays -1.
        for (int i = 0; i < len; i++) {
            float next = dist + widths[i];
            if (next >= x) {
                off = lineStart + ((x - dist < next - x) ? i : i + 1);
                break;
            }
            dist = next;
        }

        return off;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int offset = getOffsetAt(widget, event);
            if (offset != -1) {
                // A zero-length range returns the spans that cover that offset; only the first one
                // found is used.
                ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);

                if (links.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        ClickableSpan span = links[0];
                        // A URLSpan goes to the listener only when one is set; any other
                        // ClickableSpan, or any URLSpan with no listener, runs its own onClick.
                        if ((span instanceof URLSpan) && (listener != null)) {
                            URLSpan urlSpan = (URLSpan) span;
                            Uri uri = Uri.parse(urlSpan.getURL());
                            listener.onLinkClick(widget, uri);
                        } else {
                            span.onClick(widget);
                        }
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        // On press the link's whole range is selected, giving visual feedback
                        // before the release decides whether to click.
                        Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
                    }
                    return false;
                }
            } else {
                // A touch that hits no character clears any selection left from an earlier press.
                Selection.removeSelection(buffer);
            }
        }

        // Every path returns false, including after a click.
        return false;
    }

    /**
     * CustomLinkMovementMethod
     *
     * @return MovementMethod
     */
    public static MovementMethod getInstance() {
        // Created on first call and reused afterwards; getInstance returns the base MovementMethod
        // type, so the result must be cast back to reach setOnLinkClickListener.
        if (instance == null) {
            instance = new CustomLinkMovementMethod();
        }

        return instance;
    }

    /**
     * The interface On link click listener.
     */
    public interface OnLinkClickListener {
        void onLinkClick(TextView textView, Uri linkUri);
    }

    public void setOnLinkClickListener(OnLinkClickListener listener) {
        this.listener = listener;
    }

}
