/*
 * Enumerates five named color values, with no behavior attached.
 */
package jp.gartador.rakuen.fragment.orico;

public enum OricoColor {

    Default,
    Silver,
    Orange,
    Green,
    Original,
}
