/*
 * Holds fixed build settings as compile-time constants: the debug flag, build type, package and
 * flavor names, version, the server protocol, host and API path, an edition label and a Google
 * client id. All of them are static final primitives or strings, so the compiler inlines them
 * where they are used. Code that reads one must be recompiled to see a change.
 */
package app.config;

/**
 * Build configuration constants.
 */
public final class AppConfig {
  public static final boolean DEBUG = false;
  public static final String PACKAGE_NAME = "gal.tic.gapp.full.WhiteLabel";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR_NAME = "FullWhiteLabel";
  public static final String FLAVOR_TIER = "Full";
  public static final String FLAVOR_LABEL = "WhiteLabel";
  public static final int VERSION_CODE = 1030100;
  public static final String VERSION_NAME = "1.3.1-full-WhiteLabel";
  public static final String API_PATH = "apirest.gapp.php";
  public static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
  public static final String API_PROTOCOL = "https";
  public static final String EDITION = "Enterprise";
  public static final String SERVER_HOST = "glpi95.example";

}
