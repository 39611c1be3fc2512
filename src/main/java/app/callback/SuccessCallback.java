/*
 * Single hook that receives a successful result as an untyped Object.
 */
package app.callback;

public interface SuccessCallback {
    abstract void onSuccess(Object object);
}
