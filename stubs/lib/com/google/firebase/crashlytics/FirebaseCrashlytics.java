// Stand-in for the crash-reporting service's client library, which needs a hosted project that
// can't be had here. It keeps the called members and writes what would be reported to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
  private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
  private boolean enabled;

  public static FirebaseCrashlytics getInstance() {
    return INSTANCE;
  }

  public void setCrashlyticsCollectionEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void log(String message) {
    if (enabled) Log.d("Crashlytics", String.valueOf(message));
  }

  public void recordException(Throwable throwable) {
    if (enabled) Log.w("Crashlytics", throwable);
  }
}
