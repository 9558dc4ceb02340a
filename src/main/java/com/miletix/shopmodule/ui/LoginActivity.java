/*
 * Logs the user in with a phone number and a one-time code. A successful code request stores its
 * time in default shared preferences under "code_timestamp". CodeTask reads that time back to show
 * a 60-second countdown on the get-code button, reposting itself every second through handler.
 * onResume restarts the countdown from the stored time, so it survives leaving the screen, and
 * onPause empties the handler queue. A successful login records the login and token through the
 * base class and finishes the activity.
 */
package com.miletix.shopmodule.ui;

import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.miletix.basemodule.model.response.BaseResponse;
import com.miletix.basemodule.preference.LongPreference;
import com.miletix.basemodule.ui.UpEnabledActivity;
import com.miletix.shopmodule.R;
import com.miletix.shopmodule.model.request.RequestLogin;
import com.miletix.shopmodule.model.response.ResponseLogin;
import com.miletix.shopmodule.network.NetworkHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class LoginActivity extends UpEnabledActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Written by both click handlers from the phone field just before each request.
     */
    private String phone;
    private Button getCode;
    private Handler handler;
    /**
     * Wall-clock milliseconds of the last successful code request; it outlives the activity
     * because it lives in shared preferences.
     */
    private LongPreference codePreference;

    /**
     * Integer division truncates the elapsed seconds. For example, 25,400 ms after sending gives
     * sec = 25, so the button shows 35, stays disabled, and checks again in one second. The button
     * is re-enabled only when sec exceeds 60, so at exactly 60 it briefly shows 0.
     */
    class CodeTask implements Runnable {

        @Override
        public void run() {
            long now = System.currentTimeMillis();
            long sec = (now - codePreference.get()) / 1000;
            if (sec > 60) {
                getCode.setText(getString(R.string.get_code));
                getCode.setEnabled(true);
            } else {
                getCode.setText(String.valueOf(60 - sec));
                getCode.setEnabled(false);
                // Every tick posts a new task, and the chain stops only when the wait is over or
                // onPause clears the queue.
                handler.postDelayed(new CodeTask(), 1000);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(getString(R.string.login));
        // Created on the main thread, so posted CodeTasks run there and may change the button.
        handler = new Handler();
        codePreference = new LongPreference(
                PreferenceManager.getDefaultSharedPreferences(this),
                "code_timestamp");

        final EditText et_phone = findViewById(R.id.phone_number);
        getCode = findViewById(R.id.get_code);
        getCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phone = et_phone.getText().toString();
                // Only the length is checked: any 11 characters pass, and anything else gets a
                // prompt message instead of a request.
                if (phone.length() == 11) {
                    // Disabled while the request is pending so it cannot be sent twice; both
                    // failure paths re-enable it.
                    getCode.setEnabled(false);
                    NetworkHelper.getShopService().getCode(phone)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<BaseResponse>() {
                                @Override
                                public void accept(BaseResponse getCodeResponse) {
                                    // Code 1 means the code was sent. The time is stamped first so
                                    // the countdown started next reads the new value.
                                    if (getCodeResponse.code == 1) {
                                        codePreference.set(System.currentTimeMillis());
                                        // This consumer already runs on the main thread, so
                                        // runOnUiThread runs the task immediately.
                                        runOnUiThread(new CodeTask());
                                    } else {
                                        getCode.setEnabled(true);
                                        showMessage(getCodeResponse);
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    Log.d(TAG, throwable.toString());
                                    getCode.setEnabled(true);
                                    showMessage(getString(R.string.network_error));
                                }
                            });
                } else {
                    showMessage("请输入11位手机号");
                }
            }
        });
        Button login = findViewById(R.id.login);
        final EditText et_code = findViewById(R.id.code);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phone = et_phone.getText().toString();
                String verificationCode = et_code.getText().toString();
                // The phone length is checked before the empty code, so only the first problem is
                // reported.
                if (phone.length() != 11) {
                    showMessage("请输入11位手机号");
                    return;
                }
                if (verificationCode.length() == 0) {
                    showMessage("请输入验证码");
                    return;
                }
                NetworkHelper.getShopService().login(new RequestLogin(phone, verificationCode))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<ResponseLogin>() {
                            @Override
                            public void accept(ResponseLogin loginResponse) throws Exception {
                                // The server's message is shown for both success and failure.
                                showMessage(loginResponse);
                                if (loginResponse.code == 1) {
                                    // The login is recorded before the token is stored, and then
                                    // the screen closes so the previous activity's onResume can
                                    // show the new state.
                                    login();
                                    setToken(loginResponse.data.token);
                                    finish();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Log.d(TAG, throwable.toString());
                                showMessage(getString(R.string.network_error));
                            }
                        });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs at once: a recent timestamp resumes the countdown, and an older one re-enables the
        // button.
        runOnUiThread(new CodeTask());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume starts a new countdown chain; this one ends here.
        handler.removeCallbacksAndMessages(null);
    }
}
