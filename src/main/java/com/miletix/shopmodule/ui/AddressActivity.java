/*
 * Shows and saves the single address tied to the current token. onCreate wires the buttons and
 * then calls initAddress, which loads any stored address into the three fields and sets
 * hasAddress; submit reads that flag to send either updateAddress or addAddress with the current
 * field text. Every request runs on the io scheduler and delivers its result on the main thread,
 * where the fields and messages are touched. A reply with code 1 counts as success: the form is
 * filled on load, and the screen closes after a save.
 */
package com.miletix.shopmodule.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.miletix.basemodule.model.response.BaseResponse;
import com.miletix.basemodule.ui.UpEnabledActivity;
import com.miletix.shopmodule.R;
import com.miletix.shopmodule.model.AddressInfo;
import com.miletix.shopmodule.model.request.RequestAddress;
import com.miletix.shopmodule.model.response.ResponseAddressInfo;
import com.miletix.shopmodule.network.NetworkHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Address界面
 */

public class AddressActivity extends UpEnabledActivity {
    public final static String TAG = "AddressActivity";

    /**
     * Decides add versus update on submit; it becomes true only when the load or an add returns
     * code 1, and is never reset.
     */
    private boolean hasAddress = false;

    private EditText et_name;
    private EditText et_phone;
    private EditText et_address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);
        setTitle(R.string.hint_address);

        et_name = this.findViewById(R.id.name);
        et_phone = this.findViewById(R.id.phone);
        et_address = this.findViewById(R.id.address);

        Button button_cancel = this.findViewById(R.id.cancel);
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddressActivity.this.finish();
            }
        });

        Button button_submit = this.findViewById(R.id.submit);
        button_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If submit is tapped before initAddress's reply arrives, hasAddress is still
                // false, so an add is sent.
                if (hasAddress)
                    updateAddress();
                else
                    addAddress();
            }
        });

        // Called last in onCreate; its callback fills the fields found above.
        initAddress();
    }

    private void initAddress() {
        NetworkHelper.getShopService().getAddress(getToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseAddressInfo>() {
                               @Override
                               public void accept(ResponseAddressInfo responseAddressInfo) throws Exception {
                                   // Any code other than 1 leaves the form empty and hasAddress
                                   // false without a message, so the next submit adds rather than
                                   // updates.
                                   if (responseAddressInfo.code == 1) {
                                       AddressInfo addressInfo = responseAddressInfo.data;
                                       et_name.setText(addressInfo.name);
                                       et_phone.setText(addressInfo.phone);
                                       et_address.setText(addressInfo.address);
                                       hasAddress = true;
                                   }
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Transport or parsing failures land here; only a generic network
                                // error is shown and the flag is left unchanged.
                                Log.d(TAG, throwable.toString());
                                showMessage(getString(R.string.network_error));
                            }
                        });
    }

    /**
     * Builds RequestAddress from the raw text of the three fields in name, phone, address order,
     * with no local checks; empty fields are sent as empty strings.
     */
    private void addAddress() {
        NetworkHelper.getShopService().addAddress(getToken(),
                new RequestAddress(et_name.getText().toString(),
                        et_phone.getText().toString(),
                        et_address.getText().toString()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BaseResponse>() {
                               @Override
                               public void accept(BaseResponse baseResponse) {
                                   // The reply is shown whatever its code; on code 1 the flag is
                                   // set and the activity finishes, otherwise the user stays on
                                   // the form.
                                   showMessage(baseResponse);
                                   if (baseResponse.code == 1) {
                                       hasAddress = true;
                                       AddressActivity.this.finish();
                                   }
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Log.d(TAG, throwable.toString());
                                showMessage(getString(R.string.network_error));
                            }
                        });
    }

    /**
     * Same request body as addAddress but to the update path; used when hasAddress is true.
     */
    private void updateAddress() {
        NetworkHelper.getShopService().updateAddress(getToken(),
                new RequestAddress(et_name.getText().toString(),
                        et_phone.getText().toString(),
                        et_address.getText().toString()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BaseResponse>() {
                               @Override
                               public void accept(BaseResponse baseResponse) {
                                   showMessage(baseResponse);
                                   // Unlike addAddress, no flag needs setting here because it is
                                   // already true.
                                   if (baseResponse.code == 1) {
                                       AddressActivity.this.finish();
                                   }
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Log.d(TAG, throwable.toString());
                                showMessage(getString(R.string.network_error));
                            }
                        });
    }
}
