package app.callback;

import b.b.h0;
import b.b.i0;

import gal.tic.gapp.elementos.GlpiApiError;

/**
 * One callback may serve several requests at once, each launched with its own code.
 */
public interface ApiCallback {
    abstract void onResponse(int code, boolean success, @h0 GlpiApiError error, @i0 Object response);
}
