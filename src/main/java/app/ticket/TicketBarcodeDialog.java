/*
 * Shows a ticket barcode in a full-screen, titleless dialog with a transparent window background.
 * onCreate reads the optional TICKET_ID argument, builds the Dialog and calls buildContent.
 * buildContent stacks an explanation, the barcode image, the barcode string and a close button
 * into the inflated layout. onCreateDialog only returns that prebuilt dialog. The encoded string
 * comes from the activity's selected ticket when one is set, and otherwise from the member id and
 * the ticket id argument. When TicketHelper produces no barcode image, a sample image from the app
 * image directory is shown in its place.
 */
package app.ticket;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

public class TicketBarcodeDialog extends DialogFragment {
    private String tag = "TicketBarcodeDialog";
    /**
     * Built once in onCreate and returned by onCreateDialog; buildContent looks up its views, so
     * it must be assigned before buildContent runs.
     */
    private Dialog dialog = null;
    Resources resources;
    private RootActivityImpl activity;
    private DisplayMetrics displayMetrics;
    private FrameLayout frame;
    private LinearLayout layout;
    private String ticketId;

    /**
     * Fills the dialog in a fixed order: explanation text, barcode image, barcode text, then a
     * close button on the outer frame. The vertical layout shows its children in the order they
     * are added, so this order is the on-screen order. It relies on dialog, resources, activity
     * and displayMetrics having already been set by onCreate.
     */
    private void buildContent() {
        frame = dialog.findViewById(R.id.ticket_dialog_frame);
        layout = dialog.findViewById(R.id.ticket_dialog_layout);
        layout.setBackgroundResource(R.drawable.frame_border);

        String message1 = resources.getString(R.string.ticket_barcode_explain);
        TextView messageView = new TextView(activity);
        messageView.setTextColor(Color.BLACK);
        messageView.setTextSize(14 * activity.getZoomScale());
        messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        messageView.setText(message1);

        // Converts 40 dp and 30 dp to pixels for the current density; at density 2.0 they become
        // 80 and 60 px. The 30 dp value is reused under the barcode text.
        int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics);
        int marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        // The text width is 90% of the activity scale value; a getScale() of 1080 gives 972 px.
        LinearLayout.LayoutParams messageParams =
                new LinearLayout.LayoutParams((int)(activity.getScale() * 0.9), LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams.gravity = Gravity.CENTER_HORIZONTAL;
        messageParams.topMargin = marginTop;
        messageParams.bottomMargin = marginBottom;
        messageView.setLayoutParams(messageParams);
        layout.addView(messageView);

        Bitmap bitmap = null;
        String barcodeText = "";
        // With no selected ticket, the text joins the member id and the ticketId argument with a
        // colon, so member M1 and ticket 7 give "M1:7". A selected ticket supplies its own text
        // through TicketHelper.
        if (activity.getSelectedTicket() == null) {
            barcodeText = RootActivityImpl.memberInfo.getMemberId() + ":" + ticketId;
        } else {
            barcodeText = TicketHelper.getBarcodeText(activity.getSelectedTicket());
        }

        ImageView imageView = new ImageView(getActivity());
        try {
            // The barcode target size is 60% by 18% of the scale value; with 1080 that is 648 by
            // 194 px, because the cast truncates 194.4.
            int w = (int)(activity.getScale() * 0.6);
            int h = (int)(activity.getScale() * 0.18);

            Bitmap barcode = TicketHelper.createBarcode(activity, barcodeText, w, h);
            if (barcode != null) {
                bitmap = barcode;
            } else {
                File file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ticket/sample_barcode.png");
                bitmap = BitmapLoader.loadBitmap(file.getAbsolutePath());
                if (activity.getZoomScale() != 1) {
                    bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getZoomScale(), bitmap.getHeight() * activity.getZoomScale());
                }
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            imageView.setImageBitmap(bitmap);
        } catch (Exception e) {}
        // The image view is sized to the bitmap itself. This reads bitmap after the try block, and
        // falls back to wrap content when bitmap was not assigned inside it.
        LinearLayout.LayoutParams imageParams = bitmap != null
                ? new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight())
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(imageParams);
        layout.addView(imageView);

        // Prints the same string that was encoded, using the 30 dp bottom margin to keep it off
        // the dialog edge.
        TextView barcodeTextView = new TextView(getActivity());
        barcodeTextView.setTextColor(Color.parseColor("#000000"));
        barcodeTextView.setText(barcodeText);

        LinearLayout.LayoutParams barcodeTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        barcodeTextParams.gravity = Gravity.CENTER;
        barcodeTextParams.bottomMargin = marginBottom;
        barcodeTextView.setLayoutParams(barcodeTextParams);
        layout.addView(barcodeTextView);

        /* popup close button  */
        File file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "/point/point_popup_close.png");
        // The close image comes from the point image folder and is scaled by zoom. Its width and
        // height size the button and also set the content margin below.
        Bitmap bmp = BitmapLoader.loadBitmap(file.getAbsolutePath());
        if(activity.getZoomScale() != 1){
            bmp= CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getZoomScale(), bmp.getHeight() * activity.getZoomScale());
        }
        ImageButton btnClose = new ImageButton(getActivity());
        btnClose.setBackground(null);
        btnClose.setImageBitmap(bmp);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The button is the image height plus 10 px tall. Right gravity pins it to the frame's
        // top-right corner, over the content layout that was added to the frame earlier.
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight() + 10);
        closeParams.gravity = Gravity.RIGHT;
        btnClose.setLayoutParams(closeParams);
        frame.addView(btnClose);

        // Insets the content layout by a quarter of the close image width on every side, so the
        // button overlaps its corner; an 80 px image gives 20 px margins.
        int margin = bmp.getWidth() / 4;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin, margin, margin, margin);
        layout.setLayoutParams(layoutParams);
    }

    public static TicketBarcodeDialog newInstance() {
        return new TicketBarcodeDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();

        // Arguments must be set before creation. TICKET_ID is optional and is read only when the
        // activity has no selected ticket.
        Bundle args = getArguments();
        if (args.containsKey("TICKET_ID")) {
            ticketId = args.getString("TICKET_ID");
        }

        // Removes the title, sets the full-screen flag and a transparent window background, then
        // sets the ticket dialog layout. requestFeature has to come before setContentView, and
        // this order keeps that.
        dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.fragment_ticket_dialog);

        buildContent();
    }

    /**
     * Returns the dialog prepared in onCreate, which the fragment lifecycle runs before this
     * method.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }

}
