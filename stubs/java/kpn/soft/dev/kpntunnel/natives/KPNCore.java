/*
 * Stand-in for the app's native core library, which is not here. It decodes nothing: the text
 * comes back as it was given.
 */
package kpn.soft.dev.kpntunnel.natives;

public class KPNCore {

    public static String parseValidate(String s) {
        return s;
    }
}
