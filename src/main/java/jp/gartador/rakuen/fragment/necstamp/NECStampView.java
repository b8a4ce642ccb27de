/*
 * Stamp view that passes stamp events to NECStampController and relays its results to a
 * StampListener. startStamping must run first, because it creates the controller and starts
 * registration. onStamp then joins the stamp's name-value pairs into a query, sends it, and ends
 * the stamping effect two seconds later on the main thread. Errors from the base view appear as
 * toasts only after setShowErrors(true).
 */
package jp.gartador.rakuen.fragment.necstamp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.stamp12cm.echosdk.EchossLayout;
import com.stamp12cm.echosdk.StampBaseView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class NECStampView extends StampBaseView {

    public interface StampListener {

        void onCustomerNoResult(boolean result);

        void onStampResult(String resultCode, boolean result);

    }

    protected StampListener listener;

    NECStampController controller;
    private boolean showErrors;

    public NECStampView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowErrors(boolean show) {
        showErrors = show;
    }

    /**
     * Returns controller.start(): true when both ids were already stored, false when registration
     * is in progress and its outcome will reach onCustomerNoResult.
     */
    public boolean startStamping(FragmentActivity host, StampListener l) {
        listener = l;
        controller = new NECStampController(host, new NECStampController.ResultCallback() {

            @Override
            public void onRegistered(boolean result) {
                listener.onCustomerNoResult(result);
            }

            @Override
            public void onStampResult(String resultCode, boolean result) {
                listener.onStampResult(resultCode, result);
            }
        });
        return controller.start();
    }

    @Override
    public void onLogData(String logData) {
    }

    @Override
    public void onStamp(ArrayList params) {
        // Pairs are joined in list order, so (a,1) and (b,2) become "a=1&b=2". An empty list gives
        // an empty string, which leaves a bare "&" segment in the stamp query.
        String query = "";
        int i;
        for (i = 0; i < params.size(); i++) {
            NameValuePair pair = (NameValuePair) params.get(i);
            if (i == 0) {
                query = query + pair.getName() + "=" + pair.getValue();
            } else {
                query = query + "&" + pair.getName() + "=" + pair.getValue();
            }
        }

        controller.sendStamp(query);

        final Handler handler;
        handler = new Handler(Looper.getMainLooper());
        // The effect stops after a fixed 2000 ms, however long the server takes to reply.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopStampingEffect(new EchossLayout.StampEffectListener() {

                    @Override
                    public void finishedStampingEffect() {
                    }
                });
            }
        }, 2000);

    }

    @Override
    public void onError(String errorCode, String detailedErrorCode) {
        if (showErrors) {
            Toast.makeText(getContext(), "[" + errorCode + "]" + detailedErrorCode, Toast.LENGTH_SHORT).show();
        }
    }
}
