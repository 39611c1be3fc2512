/*
 * A single callback that receives an untyped result, which callers cast themselves.
 */
package app.callback;

public interface ResultCallback {
    abstract void onResult(Object result);
}
