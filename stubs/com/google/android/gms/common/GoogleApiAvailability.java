// Stand-in for the device's Google Play services app as seen through GoogleApiAvailability: services are available
// unless a test says otherwise; the error dialog's button starts the fix screen for result.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class GoogleApiAvailability {
    private static final String TAG = "GoogleApiAvailability";
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();
    private static int connectionResult = ConnectionResult.SUCCESS;

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    // Only tests call this, to play a device whose Play services are missing, outdated or disabled.
    public static void setConnectionResult(int result) {
        connectionResult = result;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        Log.d(TAG, "isGooglePlayServicesAvailable " + connectionResult);
        // Ignores the context and returns the value last set by setConnectionResult, which is
        // SUCCESS by default. The real class inspects the Play services package installed on the
        // device.
        return connectionResult;
    }

    public boolean isUserResolvableError(int errorCode) {
        return GoogleApiAvailabilityLight.getInstance().isUserResolvableError(errorCode);
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        GoogleApiAvailabilityLight light = GoogleApiAvailabilityLight.getInstance();
        String button;
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                button = "Install";
                break;
            case ConnectionResult.SERVICE_DISABLED:
                button = "Enable";
                break;
            default:
                button = "Update";
                break;
        }
        Log.i(TAG, "getErrorDialog " + light.getErrorString(errorCode) + " request " + requestCode);
        // A dialog is built for any code, SUCCESS included, and its text is fixed English. The
        // real method gives null for SUCCESS and uses localized text.
        return new AlertDialog.Builder(activity)
                .setMessage("This game needs Google Play services (" + light.getErrorString(errorCode) + ").")
                .setPositiveButton(button, (dialog, which) -> {
                    Intent intent = light.getErrorResolutionIntent(activity, errorCode, null);
                    if (intent == null) {
                        intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_PACKAGE));
                    }
                    Log.i(TAG, "start " + intent + " for result " + requestCode);
                    activity.startActivityForResult(intent, requestCode);
                })
                .create();
    }
}
