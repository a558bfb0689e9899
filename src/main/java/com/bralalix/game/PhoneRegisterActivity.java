/*
 * Runs sign-up by phone number in two steps: one button asks the server to send an authcode to the
 * typed number, and another posts the number, code and hashed password. Both requests go out
 * through postApiNetwork tagged with their endpoint path, and parseJson branches on that tag. An
 * accepted authcode request disables the code button and starts a 60-second countdown that
 * re-enables it. An accepted registration saves the returned user, makes it the global user and
 * finishes with RESULT_OK.
 */
package com.bralalix.game;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bralalix.game.models.AccountInfo;
import com.bralalix.game.models.User;
import com.bralalix.game.utils.EncryptUtils;
import com.bralalix.game.widgets.ClearableEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneRegisterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Each path doubles as URL and tag, which is how parseJson tells the two responses apart.
     */
    private static final String GET_AUTHCODE_URL = "/intf/app/user/getMobileAuthcode";
    private static final String REGISTER_URL = "/intf/app/user/register";

    private ClearableEditText editAccount;
    private ClearableEditText editCode;
    private ClearableEditText editPassword;
    private ImageButton btCode;
    private TextView tv_remaining;
    private CountDownTimer countDownTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_register);

        editAccount = (ClearableEditText) findViewById(R.id.editAccount);
        editCode = (ClearableEditText) findViewById(R.id.editCode);
        editPassword = (ClearableEditText) findViewById(R.id.editPassword);

        btCode = (ImageButton) findViewById(R.id.ib_code);
        btCode.setOnClickListener(this);

        tv_remaining = (TextView) findViewById(R.id.tv_remaining);

        findViewById(R.id.ib_back).setOnClickListener(this);
        findViewById(R.id.ib_register).setOnClickListener(this);

        // Sixty seconds, one tick a second; started only after the server accepts an authcode
        // request.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tv_remaining.setText(getString(R.string.remain_second_format, String.valueOf(millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                // Re-enables the button disabled in parseJson and blanks the countdown text.
                btCode.setEnabled(true);
                tv_remaining.setText("");
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled so ticks stop writing to views of a destroyed activity.
        countDownTimer.cancel();
    }


    private void getAuthCode(String phone) {
        if (TextUtils.isEmpty(phone)) {
            showBottomToast("请输入手机号码");
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("mobile", phone);
            params.put("itype", "1");
            postApiNetwork(GET_AUTHCODE_URL, params, GET_AUTHCODE_URL);
            showProgressBar("获取验证码...");
        }
    }

    private void register(String phone, String code, String password) {
        // Checked in order phone, code, password; only the first empty field is reported and
        // nothing is sent.
        if (TextUtils.isEmpty(phone)) {
            showBottomToast("请输入手机号码");
        } else if (TextUtils.isEmpty(code)) {
            showBottomToast("请输入验证码");
        } else if (TextUtils.isEmpty(password)) {
            showBottomToast("请输入密码");
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("mobile", phone);
            params.put("checkcode", code);
            // The typed password is suffixed with a fixed string and only its MD5 hex is posted,
            // matching ResetPasswordActivity.
            params.put("pwd", EncryptUtils.getMD5(password + "+mgcf"));
            postApiNetwork(REGISTER_URL, params, REGISTER_URL);
            showProgressBar("正在注册...");
        }
    }

    @Override
    public void parseJson(int code, JSONObject response, String tag, int pos, Object data) throws JSONException {
        if (tag.equals(GET_AUTHCODE_URL)) {
            hideProgressBar();
            // code is the response's code field, or -1 if it is absent or the request failed; only
            // 0 is success.
            if (code == 0) {
                btCode.setEnabled(false);
                countDownTimer.start();
                showMiddleToast("获取验证码成功");
            } else {
                showBottomToast(response.getString("msg"));
            }
        } else if (tag.equals(REGISTER_URL)) {
            hideProgressBar();
            if (code == 0) {
                // Gson maps the whole response object onto User, so the response keys must match
                // User's fields.
                User user = new Gson().fromJson(response.toString(), User.class);
                // Also becomes the global user, whose token ApiNetworkImpl adds to every later
                // request.
                AccountInfo.saveUser(this, user);
                MoguApp.globalUser = user;
                setResult(RESULT_OK);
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

            case R.id.ib_code:
                getAuthCode(editAccount.getText().toString());
                break;

            case R.id.ib_register:
                register(editAccount.getText().toString(), editCode.getText().toString(), editPassword.getText().toString());
                break;
        }
    }
}
