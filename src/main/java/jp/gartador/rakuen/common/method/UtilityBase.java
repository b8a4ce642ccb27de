/*
 * Declares an empty abstract class with no fields or methods of its own.
 */
package jp.gartador.rakuen.common.method;

public abstract class UtilityBase {}
