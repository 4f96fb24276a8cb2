// Stand-in for TalkingData Game Analytics' TDGAAccount: the player's account; each call logged (tag TalkingData).
package com.tendcloud.tenddata;

import android.util.Log;

/**
 * Each call only writes a log line and nothing is sent to TalkingData, unlike the real SDK, which
 * reports the account.
 */
public class TDGAAccount {
    public enum AccountType { TYPE1, TYPE2, TYPE3, TYPE4, TYPE5, TYPE6, TYPE7 }

    private static TDGAAccount current;
    private final String accountId;

    private TDGAAccount(String accountId) {
        this.accountId = accountId;
    }

    // The same id gives the same account.
    public static TDGAAccount setAccount(String accountId) {
        Log.i(TalkingDataGA.TAG, "setAccount " + accountId);
        if (current == null || !current.accountId.equals(accountId)) {
            current = new TDGAAccount(accountId);
        }
        return current;
    }

    public void setGameServer(String gameServer) {
        Log.i(TalkingDataGA.TAG, "setGameServer " + accountId + " " + gameServer);
    }

    public void setAccountType(AccountType type) {
        Log.i(TalkingDataGA.TAG, "setAccountType " + accountId + " " + type);
    }

    public void setLevel(int level) {
        Log.i(TalkingDataGA.TAG, "setLevel " + accountId + " " + level);
    }
}
