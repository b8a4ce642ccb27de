/*
 * Three static int constants with consecutive values, kept in an abstract holder class.
 */
package app.resid;

public abstract class StringResIds {
    public static final int idFirst = 2131887491;
    public static final int idSecond = 2131887492;
    public static final int idThird = 2131887493;
}
