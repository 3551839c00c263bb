/*
 * Stand-in for the adsdk.core mediation SDK (an ad service, not rebuilt here): the SDK's messages
 * for its own error codes.
 */
package adsdk.core.ad.base.util;

public final class ErrorMessages {
    private ErrorMessages() {
    }

    public static String getMessage(int code) {
        if (code == 200000) {
            return "no ad was returned";
        }
        return "error " + code;
    }
}
