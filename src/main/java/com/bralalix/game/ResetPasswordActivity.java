/*
 * Sets a new password for the number passed in the launching intent: confirm posts that number
 * with the hashed password, and parseJson handles the response tagged with the endpoint path.
 * Success shows a toast and finishes with RESULT_OK; failure shows the server's msg.
 */
package com.bralalix.game;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.bralalix.game.utils.EncryptUtils;
import com.bralalix.game.widgets.ClearableEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {
    private static final String RESET_PASSWORD_URL = "/intf/app/user/resetPassword";

    private ClearableEditText editPassword;
    private String mobile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        // Taken only from the intent; if the extra is missing, the number goes out as an empty
        // value.
        mobile = getIntent().getStringExtra(IntentCommon.MOBILE_KEY);
        editPassword = (ClearableEditText) findViewById(R.id.editPassword);

        findViewById(R.id.ib_back).setOnClickListener(this);
        findViewById(R.id.ib_confirm).setOnClickListener(this);
    }

    private void resetPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            showBottomToast("请输入新密码");
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("mobile", mobile);
            // Hashed as at registration, fixed suffix then MD5, so both screens send the same
            // form.
            params.put("pwd", EncryptUtils.getMD5(password + "+mgcf"));
            postApiNetwork(RESET_PASSWORD_URL, params, RESET_PASSWORD_URL);
            // Hidden again in parseJson when the tagged response arrives.
            showProgressBar();
        }
    }

    @Override
    public void parseJson(int code, JSONObject response, String tag, int pos, Object data) throws JSONException {
        if (tag.equals(RESET_PASSWORD_URL)) {
            hideProgressBar();
            if (code == 0) {
                showMiddleToast("密码重置成功");
                setResult(RESULT_OK);
                finish();
            } else {
                // getString throws JSONException if msg is absent; ApiNetworkImpl catches and logs
                // it.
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

            case R.id.ib_confirm:
                resetPassword(editPassword.getText().toString());
                break;
        }
    }
}
