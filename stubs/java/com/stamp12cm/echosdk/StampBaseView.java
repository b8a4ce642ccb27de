// Stand-in for the Echoss touch-stamp SDK's StampBaseView (com.stamp12cm.echosdk, proprietary,
// not served: a device). Subclasses get the SDK's callbacks; with no device none is ever called.
package com.stamp12cm.echosdk;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public abstract class StampBaseView extends EchossLayout {

    public StampBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void onLogData(String logData);

    public abstract void onStamp(ArrayList params);

    public abstract void onError(String errorCode, String detailedErrorCode);
}
