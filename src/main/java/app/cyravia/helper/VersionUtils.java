/*
 * Compares dotted version strings by turning them into zero-padded integers.
 */
package app.cyravia.helper;

import gal.tic.gapp.elementos.ConfigGapp;

public class VersionUtils {

    public static int parseVersion (String version)
    {
        // Uses 8 digits when the major part is above 9, otherwise 7. "9.5.1" becomes 9510000, and
        // "10.0.2" becomes 10020000. A string without a dot makes `substring` throw.
        int cifras = Integer.parseInt(version.substring(0, version.indexOf("."))) > 9 ? 8 : 7;
        StringBuilder temp = new StringBuilder();
        temp.append(version.replaceAll("\\D+", ""));
        while (temp.toString().length() < cifras) {
            temp.append("0");
        }
        return Integer.parseInt(temp.toString());
    }

    public static boolean isServerAtLeast (String version, ConfigGapp configGapp)
    {
        // True when the configured version is equal to or higher than the given one.
        return parseVersion(version) <= parseVersion(configGapp.getGlpiVersion());
    }
}
