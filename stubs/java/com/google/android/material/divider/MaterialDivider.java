// Stand-in for com.google.android.material.divider.MaterialDivider (Material 1.5+), which is newer
// than the material 1.4.0 that this build can use: a plain view that draws a thin grey line.
package com.google.android.material.divider;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class MaterialDivider extends View {
    public MaterialDivider(Context context) {
        this(context, null);
    }

    public MaterialDivider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialDivider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Divider attributes such as dividerColor and dividerThickness are ignored; the whole view
        // is painted light grey.
        setBackgroundColor(Color.LTGRAY);
    }
}
