/*
 * Constant names that the app installs and runs, each binary paired by index with its start
 * script, e.g. pdnsd with pdnsd.sh.
 */
package kpn.soft.dev.kpntunnel.util;

public class AppInfo {

    public static final String[] binaries = {"pdnsd", "redsocks"};
    public static final String[] scripts = {"pdnsd.sh", "redsocks.sh"};

    // Opaque values that KPNCore.parseValidate reads; placeholders here.
    public static final String encodedVersion = "V0";
    public static final String encodedBuild = "B0";
    public static final String versionName = "N0";
    public static final String versionCode = "C0";
}
