// Stand-in for TalkingData Game Analytics' TDGAVirtualCurrency: virtual currency rewards, logged (tag TalkingData).
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAVirtualCurrency {
    public static void onReward(double currencyAmount, String reason) {
        Log.i(TalkingDataGA.TAG, "onReward " + currencyAmount + " " + reason);
    }
}
