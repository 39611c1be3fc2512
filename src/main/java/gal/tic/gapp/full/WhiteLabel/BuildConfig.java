package gal.tic.gapp.full.WhiteLabel;

import app.config.AppConfig;

/** The build values that the files read, taken from AppConfig. */
public final class BuildConfig {
  public static final String BUILD_TYPE = AppConfig.BUILD_TYPE;
  public static final String FLAVOR = AppConfig.FLAVOR_TIER;
}
