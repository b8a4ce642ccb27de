/*
 * Abstract base for Callable tasks; it adds no members of its own.
 */
package jp.gartador.rakuen.common.cache;

import java.util.concurrent.Callable;

public abstract class CallableTask<T> implements Callable<T> {

}
