/*
 * First step of password recovery: the user enters a phone number, asks for an SMS code, then
 * submits the code for checking. Both requests post the number with itype "4" and use their own
 * URL as the tag, which parseJson compares to tell the two replies apart. A successful code
 * request disables the code button and starts a 60-second countdown that enables it again. A
 * successful check opens ResetPasswordActivity for a result, and when that returns RESULT_OK this
 * screen finishes too. Failed replies show the server's msg field as a toast.
 */
package com.bralalix.game;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bralalix.game.widgets.ClearableEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordActivity extends BaseActivity implements View.OnClickListener {
    private static final String GET_AUTHCODE_URL = "/intf/app/user/getMobileAuthcode";
    private static final String CHECK_AUTHCODE_URL = "/intf/app/user/checkMobileAuthcode";

    private ClearableEditText editAccount;
    private ClearableEditText editCode;
    private ImageButton btCode;
    private TextView tv_remaining;
    private CountDownTimer countDownTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);

        editAccount = (ClearableEditText) findViewById(R.id.editAccount);
        editCode = (ClearableEditText) findViewById(R.id.editCode);

        btCode = (ImageButton) findViewById(R.id.ib_code);
        btCode.setOnClickListener(this);

        tv_remaining = (TextView) findViewById(R.id.tv_remaining);

        findViewById(R.id.ib_back).setOnClickListener(this);
        findViewById(R.id.ib_next).setOnClickListener(this);

        // Counts down 60 seconds, ticking once a second. onTick shows the whole seconds left: with
        // 42500 ms remaining it shows 42. onFinish enables the code button again and clears the
        // label.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tv_remaining.setText(getString(R.string.remain_second_format, String.valueOf(millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                btCode.setEnabled(true);
                tv_remaining.setText("");
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is cancelled so it stops updating views after the screen is gone. By this
        // point super.onDestroy has already dismissed the dialog and cancelled pending requests.
        countDownTimer.cancel();
    }


    /**
     * An empty number shows a toast and sends nothing. Otherwise the request is posted first and
     * the progress dialog shown after it; parseJson hides the dialog when the reply arrives.
     */
    private void getAuthCode(String phone) {
        if (TextUtils.isEmpty(phone)) {
            showBottomToast("请输入手机号码");
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("mobile", phone);
            params.put("itype", "4");
            postApiNetwork(GET_AUTHCODE_URL, params, GET_AUTHCODE_URL);
            showProgressBar("获取验证码...");
        }
    }

    /**
     * The number is checked before the code, so with both fields empty only the phone prompt
     * appears.
     */
    private void checkAuthCode(String phone, String code) {
        if (TextUtils.isEmpty(phone)) {
            showBottomToast("请输入手机号码");
        } else if (TextUtils.isEmpty(code)) {
            showBottomToast("请输入验证码");
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("mobile", phone);
            params.put("itype", "4");
            params.put("checkcode", code);
            postApiNetwork(CHECK_AUTHCODE_URL, params, CHECK_AUTHCODE_URL);
            showProgressBar();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishes only when the reset screen reports success under ACTIVITY_FINISH_CODE. Any
        // other result leaves this screen open.
        if (resultCode == RESULT_OK && requestCode == IntentCommon.ACTIVITY_FINISH_CODE) {
            finish();
        }
    }

    @Override
    public void parseJson(int code, JSONObject response, String tag, int pos, Object data) throws JSONException {
        if (tag.equals(GET_AUTHCODE_URL)) {
            hideProgressBar();
            if (code == 0) {
                // The button stays disabled until the countdown's onFinish, which blocks repeat
                // requests for 60 seconds.
                btCode.setEnabled(false);
                countDownTimer.start();
                showMiddleToast("获取验证码成功");
            } else {
                showBottomToast(response.getString("msg"));
            }
        } else if (tag.equals(CHECK_AUTHCODE_URL)) {
            hideProgressBar();
            if (code == 0) {
                Intent intent = new Intent(this, ResetPasswordActivity.class);
                // The reset screen gets the number under MOBILE_KEY. It is started for a result so
                // its outcome reaches onActivityResult.
                intent.putExtra(IntentCommon.MOBILE_KEY, editAccount.getText().toString());
                startActivityForResult(intent, IntentCommon.ACTIVITY_FINISH_CODE);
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

            case R.id.ib_next:
                checkAuthCode(editAccount.getText().toString(), editCode.getText().toString());
                break;

        }
    }
}
