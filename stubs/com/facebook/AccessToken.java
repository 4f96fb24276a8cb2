// Stand-in for the Facebook SDK's AccessToken: the signed-in user, the permissions granted and
// the friends the login screen's answer named, with the process-wide current token.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public final class AccessToken {
    private static AccessToken current;

    private final String userId;
    private final Set<String> permissions;
    private final JSONArray friends;

    public AccessToken(String userId, Collection<String> permissions, JSONArray friends) {
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
        this.friends = friends != null ? friends : new JSONArray();
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    /**
     * The SDK's token has no friends list; this stub adds one.
     */
    public JSONArray getFriends() {
        return friends;
    }
}
