/*
 * A function from a value of type T to a result of type R.
 */
package util;

public interface ResultCallback<T, R> {
    R apply(T value);
}
