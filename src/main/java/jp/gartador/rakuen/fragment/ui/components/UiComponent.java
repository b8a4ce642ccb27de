/*
 * Empty abstract base type that UI component classes can extend.
 */
package jp.gartador.rakuen.fragment.ui.components;

public abstract class UiComponent {
}
