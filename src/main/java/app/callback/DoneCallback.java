/*
 * Single no-argument hook invoked when some piece of work has finished.
 */
package app.callback;

public interface DoneCallback {
    abstract void onDone();
}
