/*
 * Carries the header title text with its size, colour and bold flag as public fields; because it
 * is Serializable it can travel in a Bundle.
 */
package app.settings;

import java.io.Serializable;

/**
 * Title text shown in the header while a web page is open (bundle key NAVIGATION_TITLE_DATA).
 */
public class NavigationTitle implements Serializable {
    public String titleText;
    public int textSize;
    public int textColor;
    public boolean isBold;

    public NavigationTitle(String titleText, int textSize, int textColor, boolean isBold) {
        this.titleText = titleText;
        this.textSize = textSize;
        this.textColor = textColor;
        this.isBold = isBold;
    }
}
