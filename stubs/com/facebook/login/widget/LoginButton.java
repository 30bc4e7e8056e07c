// Stand-in for the Facebook SDK's LoginButton: a click logs in at once with the one stand-in access token.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    static final String TOKEN = "stand-in-facebook-access-token";
    static final String USER_ID = "1000000000000001";

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Nothing here asks for permissions; every stand-in login grants what was asked. */
    public void setPermissions(String... permissions) {
    }

    /**
     * The manager is ignored, while the SDK routes activity results through it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        AccessToken token = new AccessToken(TOKEN, USER_ID);
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) {
            callback.onSuccess(new LoginResult(token));
        }
        return true;
    }
}
