// Stand-in for the analytics service's client library, which needs a hosted project that can't
// be had here. It keeps the called members and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {
  private static FirebaseAnalytics instance;
  private boolean enabled;

  public static synchronized FirebaseAnalytics getInstance(Context context) {
    if (instance == null) instance = new FirebaseAnalytics();
    return instance;
  }

  public void setAnalyticsCollectionEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void logEvent(String name, android.os.Bundle params) {
  }
}
