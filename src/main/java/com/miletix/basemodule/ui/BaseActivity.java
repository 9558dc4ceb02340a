package com.miletix.basemodule.ui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.miletix.basemodule.model.response.BaseResponse;

/**
 * Holds the shop login: whether the user is logged in and the token the server gave, both in the
 * default SharedPreferences so that every screen sees the same state.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_TOKEN = "token";

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public boolean isLoggedIn() {
        return preferences().getBoolean(KEY_LOGGED_IN, false);
    }

    public void login() {
        preferences().edit().putBoolean(KEY_LOGGED_IN, true).apply();
    }

    /**
     * Forgets the token along with the login.
     */
    public void logout() {
        preferences().edit().putBoolean(KEY_LOGGED_IN, false).remove(KEY_TOKEN).apply();
    }

    public String getToken() {
        return preferences().getString(KEY_TOKEN, null);
    }

    public void setToken(String token) {
        preferences().edit().putString(KEY_TOKEN, token).apply();
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the message the server sent with its reply.
     */
    public void showMessage(BaseResponse response) {
        showMessage(response.message);
    }
}
