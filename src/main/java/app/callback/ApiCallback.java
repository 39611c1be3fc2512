/*
 * Reports a request's result as its code, success flag, non-null error and optional payload.
 */
package app.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import gal.tic.gapp.elementos.GlpiApiError;

public interface ApiCallback {
    abstract void onResponse(int code, boolean success, @NonNull GlpiApiError error, @Nullable Object response);
}
