// Stand-in (not project code): replaces com.daimajia:androidswipelayout (not served here).
package com.daimajia.swipe.util;

public class Attributes {
    /** Single: opening one row closes the others; Multiple: rows open independently. */
    public enum Mode {
        Single, Multiple
    }
}
