/*
 * Callback that receives either an operation's result or its error.
 */
package ca.solvaren.mobile.lib;

public interface ResultCallback<T> {
    void run(T result, Exception error);
}
