/*
 * Static helpers for the ticket screens: they build dialog builders, a date label with a "used"
 * stamp image, barcode bitmaps through ZXing, date text from format templates and zoom-adjusted
 * pixel sizes, and they decide whether a ticket can be used. The barcode path runs in three steps.
 * getBarcodeText picks the data from the configured ticket barcode format, the member id and the
 * ticket. createBarcode maps the same format string to a ZXing format and scales the size by the
 * activity's zoom. createBarcodeBitmap encodes the data and paints the pixels. The only shared
 * state is read, never written: RootActivityImpl.appInfo, RootActivityImpl.memberInfo and the
 * activity's zoom scale.
 */
package app.ticket;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.settings.TicketList;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.Map;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;

import com.google.zxing.common.BitMatrix;

/**
 * チケット画面で共有する状態非保持のユーティリティ。
 */
public abstract class TicketHelper {

    /**
     * タイトル・メッセージ・キャンセル可否を設定したダイアログビルダーを生成する。
     *
     * <p>@param activity RootActivityImpl instance</p>
     * <p>@param title dialog title (may be null)</p>
     * <p>@param message dialog message (may be null)</p>
     * <p>@param cancelable dialog cancelable</p>
     * <p>@return generated builder</p>
     */
    public static AlertDialog.Builder createAlertBuilder(RootActivityImpl activity, String title, String message, boolean cancelable) {

        // The builder is returned before show(), so callers can still add buttons, as
        // showIfExpired does.
        AlertDialog.Builder ret = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable);

        return ret;
    }

    /** 日付 (yy. MM. dd) と使用済みスタンプ画像を縦に並べたビューを生成する。
     * <p>@param activity RootActivityImpl instance</p> @return 生成されたビュー */
    public static LinearLayout createStampedDateView(RootActivityImpl activity, Date date) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        ImageView imageViewStamp = new ImageView(activity);

        // One array is reused for every String.format call, which takes it as its varargs; each
        // call reads only index 0 for its single %02d.
        Object[] formatArgs = new Object[1];

        Calendar calendarStart = new GregorianCalendar();
        calendarStart.setTime(date);

        TextView textView = new TextView(activity);
        // The text is red, and its size is 11 scaled by the zoom, so at zoom 1.5 it is 16.5.
        textView.setTextColor(Color.rgb(216, 41, 6));
        textView.setTextSize(11 * activity.getZoomScale());
        // Year modulo 100 keeps two digits, so a year ending in 07 prints "07". Calendar.MONTH is
        // zero-based, so the next step adds 1 and month index 2 prints "03".
        formatArgs[0] = calendarStart.get(Calendar.YEAR)%100;
        String dateText = String.format("%02d", formatArgs) + ". ";
        formatArgs[0] = calendarStart.get(Calendar.MONTH) + 1;
        dateText = dateText + String.format("%02d", formatArgs) + ". ";
        formatArgs[0] = calendarStart.get(Calendar.DATE);
        textView.setText(dateText + String.format("%02d", formatArgs));

        layout.addView(textView);

        // 使用済みスタンプ画像
        String stampImagePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ticket/ticket_hanko_finished_small.png";
        File fileImage = new File(stampImagePath);
        Bitmap bitmap = BitmapLoader.loadBitmap(fileImage.getAbsolutePath());
        // The bitmap is rescaled only when the zoom is not 1. A 40x20 image at zoom 1.5 becomes
        // 60x30.
        if (activity.getZoomScale() != 1) {
            Bitmap bmpOrigin = bitmap;
            bitmap = CommonMethod.scaleBitmap(bmpOrigin, (float) (bmpOrigin.getWidth() * activity.getZoomScale()), (float) (bmpOrigin.getHeight() * activity.getZoomScale()));
        }
        imageViewStamp.setImageBitmap(bitmap);
        layout.addView(imageViewStamp);

        return layout;
    }

    /** @return 生成されたバーコード画像。データが null またはエンコードできない場合は null */
    public static Bitmap createBarcodeBitmap(String strData, BarcodeFormat barcodeFormat, int width, int height) throws WriterException {
        // Null data yields no bitmap and skips the encoder.
        if (strData == null) {
            return null;
        }

        MultiFormatWriter multiFormatWriter = null;
        BitMatrix bm = null;
        Bitmap bitmap = null;
        Map<EncodeHintType, String> hints;

        // A character-set hint is passed only when some character is above 255. Otherwise hints
        // stay null and the writer uses its default encoding.
        String charset = containsWideChar(strData);
        if (charset != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, charset);
        } else {
            hints = null;
        }

        multiFormatWriter = new MultiFormatWriter();

        // Only IllegalArgumentException is turned into null here. WriterException still reaches
        // the caller, and createBarcode catches it.
        try {
            bm = multiFormatWriter.encode(strData, barcodeFormat, width, height, hints);
        } catch (IllegalArgumentException e) {
            return null;
        }

        // The matrix's own size is used, because it may differ from the requested width and
        // height.
        int bmWidth = bm.getWidth();
        int bmHeight = bm.getHeight();

        // Pixels are stored row by row, so pixel (x, y) is at y*bmWidth+x. Set bits become black
        // and clear bits white.
        int[] pixels = new int[bmWidth * bmHeight];

        for (int y = 0; y < bmHeight; y++) {
            int offset = y * bmWidth;
            for (int x = 0; x < bmWidth; x++) {
                pixels[offset + x] = bm.get(x, y) ?
                        Color.BLACK : Color.WHITE;
            }
        }
        bitmap = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, bmWidth, 0, 0, bmWidth, bmHeight);

        return bitmap;
    }

    /** @return 生成されたバーコード <p>@param activity RootActivityImpl instance</p> <p>@param barcodeText text to convert</p> <p>@param width バーコード width</p> <p>@param height バーコード height</p> */
    public static Bitmap createBarcode(RootActivityImpl activity,String barcodeText, int width, int height) {
        Bitmap bitmap = null;
        try {
            // convert barcode to image
            String barcodeType = RootActivityImpl.appInfo.getTicketBarcodeFormat();

            if (barcodeType.equals("")){
                bitmap = createBarcodeBitmap(barcodeText, BarcodeFormat.CODE_128, (int)(width * activity.getZoomScale()), (int)(height * activity.getZoomScale()));

            } else if (barcodeType.equals("CODE128")) {
                if (barcodeText != null) {
                    bitmap = createBarcodeBitmap(barcodeText, BarcodeFormat.CODE_128, (int)(width * activity.getZoomScale()), (int)(height * activity.getZoomScale()));
                }

            } else if (barcodeType.equals("JAN13")) {
                if (barcodeText != null) {
                    // EAN-13 is used only for exactly 13 characters. Any other length falls back
                    // to Code 128, so non-numeric or odd-length text still gets a barcode.
                    if (barcodeText.length() == 13) {
                        bitmap = createBarcodeBitmap(barcodeText, BarcodeFormat.EAN_13, (int)(width * activity.getZoomScale()), (int)(height * activity.getZoomScale()));

                    } else {
                        bitmap = createBarcodeBitmap(barcodeText, BarcodeFormat.CODE_128, (int)(width * activity.getZoomScale()), (int)(height * activity.getZoomScale()));
                    }
                }
            }

        } catch (WriterException e) {

        }

        return bitmap;
    }

    /** @return バーコードテキスト <p>@param ticket チケット</p> */
    public static String getBarcodeText(TicketList.Ticket ticket) {
        // An unrecognised format returns this empty string.
        String strBarcodeData = "";
        String barcodeType = RootActivityImpl.appInfo.getTicketBarcodeFormat();

        // The member id and ticket id are joined with ":" when the format is empty or the ticket
        // has no barcode number. Member 12 and ticket 345 give "12:345".
        if (barcodeType.equals("")){
            strBarcodeData = RootActivityImpl.memberInfo.getMemberId() + ":" + ticket.getTicketsId();

        } else if (barcodeType.equals("CODE128")) {
           // A stored barcode number takes priority over the id pair and is normalised by
           // CommonMethod.formatBarcode for the chosen symbology.
           if(ticket.getBarcodeNumber().length() == 0){
                strBarcodeData = RootActivityImpl.memberInfo.getMemberId() + ":" + ticket.getTicketsId();
            }else{
                strBarcodeData = CommonMethod.formatBarcode(BarcodeFormat.CODE_128, ticket.getBarcodeNumber());
            }

        }else if(barcodeType.equals("JAN13")){
            if(ticket.getBarcodeNumber().length() == 0){
                strBarcodeData = RootActivityImpl.memberInfo.getMemberId() + ":" + ticket.getTicketsId();
            }else{
                //EAN-13バーコード使用時はformatBarcodeを行う
                strBarcodeData = CommonMethod.formatBarcode(BarcodeFormat.EAN_13,ticket.getBarcodeNumber());
            }
        }

        return strBarcodeData;
    }

    /** @return 変換されたピクセル値 <p>@param activity RootActivityImpl instance</p> <p>@param value dp value to convert</p> */
    public static int toScaledPixels(RootActivityImpl activity, DisplayMetrics displayMetrics, int value) {
        // The value is converted from dp to pixels, divided by the activity's scaleFactor2,
        // multiplied by the zoom and truncated. For 10 dp at density 2 that is 20 px; with
        // scaleFactor2 2 and zoom 1 it gives 10.
        int px = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, displayMetrics) / activity.scaleFactor2 * activity.getZoomScale());
        return px;

    }

    /** 日付を書式テキストへ埋め込む。
     * <p>@param start start date</p>
     * <p>@param end end date</p>
     * <p>@param formatRange text format when both dates are set</p>
     * <p>@param formatEndOnly text format when only the end date is set</p>
     * <p>@param formatStartOnly text format when the end date is not set</p>
     * <p>@return formatted text</p> */
    public static String formatDateText(Date start, Date end, String formatRange, String formatEndOnly, String formatStartOnly) {
        String textFormat;

        // With an end date, the range template is used if there is also a start date, and the
        // end-only template if not. Without an end date the start-only template is used.
        if (end != null && !end.equals("null")) {
            textFormat = (start == null) ? formatEndOnly : formatRange;
        } else {
            textFormat = formatStartOnly;
        }

        // The first set of placeholders is filled from the start date, or from the end date when
        // start is null.
        Calendar calendarStart = new GregorianCalendar();
        if(start == null){
            calendarStart.setTime(end);
        }else{
            calendarStart.setTime(start);
        }

        // replaceFirst fills only the first occurrence of each token, leaving any second set for
        // the end date. Tokens are case-sensitive, so "MM" (month) and "mm" (minute) do not
        // collide. "HH" is replaced with a leading space before the hour.
        String textStart = textFormat
                .replaceFirst("yyyy", String.valueOf(calendarStart.get(Calendar.YEAR)))
                .replaceFirst("MM", String.format("%02d", calendarStart.get(Calendar.MONTH) + 1))
                .replaceFirst("dd", String.format("%02d", calendarStart.get(Calendar.DATE)))
                .replaceFirst("HH", " " + String.format("%02d", calendarStart.get(Calendar.HOUR_OF_DAY)))
                .replaceFirst("mm", String.format("%02d", calendarStart.get(Calendar.MINUTE)));


        // 両方の日付がある場合は残りのプレースホルダーを終了日で埋める
        if (start != null & end != null) {
            Calendar calendarEnd = new GregorianCalendar();
            calendarEnd.setTime(end);
            String textEnd = textStart
                    .replaceFirst("yyyy", String.valueOf(calendarEnd.get(Calendar.YEAR)))
                    .replaceFirst("MM", String.format("%02d", calendarEnd.get(Calendar.MONTH) + 1))
                    .replaceFirst("dd", String.format("%02d", calendarEnd.get(Calendar.DATE)))
                    .replaceFirst("HH", " "+String.format("%02d", calendarEnd.get(Calendar.HOUR_OF_DAY)))
                    .replaceFirst("mm", String.format("%02d", calendarEnd.get(Calendar.MINUTE)));
            return textEnd;
        }
        return textStart;
    }

    /** @return Latin-1 を超える文字を含む場合は "UTF-8"、それ以外は null <p>@param input 検査する文字列</p> */
    private static String containsWideChar(CharSequence input) {
        // The first character above 255 ends the scan with "UTF-8"; an empty input returns null.
        for (int i = 0; i < input.length(); ++i)
            if (input.charAt(i) > 255)
                return "UTF-8";
        return null;
    }
    /** <p>@param str 検査する文字列</p> <p>@return null または空なら true</p> */
    public static boolean isNullOrEmpty(String  str) {

        return str == null || str.length() == 0;
    }

    /** チケットの有効期限が切れているなら OK 付きダイアログを表示する。
     * <p>@param activity RootActivityImpl instance</p><p>@param ticket check target ticket</p> <p>@return 期限切れなら true</p> */
    private static boolean showIfExpired(RootActivityImpl activity, TicketList.Ticket ticket) {
        // The dialog cannot be cancelled by back or outside taps. Its OK button has a null
        // listener, so it only dismisses.
        if (ticket.isExpired()) {
            String buttonText = activity.getResources().getString(R.string.dialog_button_ok);

            createAlertBuilder(
                    activity,
                    activity.getResources().getString(R.string.dialog_error),
                    activity.getResources().getString(R.string.ticket_use_ticket_expiried),
                    false
            ).setPositiveButton(
                    buttonText,
                    null
            ).show();

            return true;
        }
        return false;
    }

    /** <p>@param ticket チケット</p> @return 残数が 0 以下なら true */
    private static boolean hasNoRemaining(TicketList.Ticket ticket) {
        // Negative quantities also count as nothing remaining.
        return ticket.getInventoryQuantity() <= 0;
    }

    /** チケットが使用可能なら true を返す。期限切れの場合はダイアログを表示して false を返す。
     * <p>@param activity RootActivityImpl instance</p> <p>@param ticket チケット</p> @return null・期限切れ・残数なしでなければ true */
    public static boolean canUseTicket(RootActivityImpl activity, TicketList.Ticket ticket) {
        // The checks run in order and stop at the first failure. A ticket that is both expired and
        // exhausted shows the expiry dialog. A ticket that has only run out returns false without
        // any dialog.
        if (ticket == null) {
            return false;
        } else if (showIfExpired(activity, ticket)) {
            return false;
        } else if (hasNoRemaining(ticket)) {
            return false;
        }
        return true;
    }
}
