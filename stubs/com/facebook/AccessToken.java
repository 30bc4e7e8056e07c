// Stand-in for the Facebook SDK's AccessToken: the token of the one stand-in Facebook login, kept as the current one.
package com.facebook;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Just a static field here, while the SDK also caches the token.
     */
    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
