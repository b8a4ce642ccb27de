/*
 * Holds one mutable scale factor, 1.0 until something assigns it.
 */
package jp.gartador.rakuen;

/**
 * 画面幅に合わせた拡大率 (RootActivityImpl の getZoomScale と同じ値)。RootActivityImpl.displayConfig。
 */
public class DisplayScale {

    public float scaleFactor = 1.0f;
}
