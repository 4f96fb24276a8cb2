// Stand-in for the Facebook SDK's FacebookSdk: reports the stand-in's version.
package com.facebook;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    /**
     * A fixed string here, unlike the SDK's real version.
     */
    public static String getSdkVersion() {
        return "4-stand-in";
    }
}
