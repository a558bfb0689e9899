/*
 * Login screen. It posts the phone number and a hashed password to the login URL. On a zero code
 * it parses the whole reply into a User with Gson, saves it through AccountInfo, sets
 * MoguApp.globalUser and closes. The register link opens PhoneRegisterActivity for a result; when
 * that returns RESULT_OK this screen also reports RESULT_OK and finishes. The forgot-password link
 * opens FindPasswordActivity without waiting for a result.
 */
package com.bralalix.game;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.bralalix.game.models.AccountInfo;
import com.bralalix.game.models.User;
import com.bralalix.game.utils.EncryptUtils;
import com.bralalix.game.widgets.ClearableEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private static final String LOGIN_URL = "/intf/app/user/login";

    private ClearableEditText editAccount;
    private ClearableEditText editPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        editAccount = (ClearableEditText) findViewById(R.id.editAccount);
        editPassword = (ClearableEditText) findViewById(R.id.editPassword);

        findViewById(R.id.ib_back).setOnClickListener(this);
        findViewById(R.id.ib_login).setOnClickListener(this);
        findViewById(R.id.register).setOnClickListener(this);
        findViewById(R.id.forgetPassword).setOnClickListener(this);
    }


    private void login(String account, String password) {
        // Both fields must be non-empty. If either is missing, one toast covers it and nothing is
        // sent.
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
            Map<String, String> params = new HashMap<>();
            params.put("mobile", account);
            // The password goes out only as EncryptUtils.getMD5 of the typed text with a fixed
            // suffix appended. Both the hash and the suffix must match what the server expects.
            params.put("pwd", EncryptUtils.getMD5(password + "+mgcf"));
            postApiNetwork(LOGIN_URL, params, LOGIN_URL);
            showProgressBar(R.string.login_to);
        } else {
            showBottomToast("账号密码不能空");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == IntentCommon.ACTIVITY_FINISH_CODE) {
            // Passes registration success on to whatever started the login screen.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void parseJson(int code, JSONObject response, String tag, int pos, Object data) throws JSONException {
        if (tag.equals(LOGIN_URL)) {
            hideProgressBar();
            if (code == 0) {
                Gson gson = new Gson();
                User user = gson.fromJson(response.toString(), User.class);
                AccountInfo.saveUser(this, user);
                MoguApp.globalUser = user;
                // Finishes without setResult, so a caller waiting for a result gets
                // RESULT_CANCELED.
                finish();
            } else {
                showBottomToast(response.getString("msg"));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.ib_login:
                login(editAccount.getText().toString(), editPassword.getText().toString());
                break;

            case R.id.register:
                startActivityForResult(new Intent(this, PhoneRegisterActivity.class), IntentCommon.ACTIVITY_FINISH_CODE);
                break;

            case R.id.forgetPassword:
                startActivity(new Intent(this, FindPasswordActivity.class));
                break;
        }
    }
}
