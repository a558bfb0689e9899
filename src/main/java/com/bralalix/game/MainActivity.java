/*
 * Home screen that shows whether the user is logged in, their fund balance, and the player count
 * and prize money of three game tiers. Cached statistics from MoguApp are shown at creation, and
 * both the statistics and the user's funds are requested again on every resume through
 * postApiNetwork. Those responses return through parseJson, which picks the handler by the tag
 * string. Taps on register, login or a tier start activities for a result, and an OK result from
 * any of them shows a reward popup with falling drops and a sound for three seconds.
 */
package com.bralalix.game;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bralalix.game.helpers.DialogHelper;
import com.bralalix.game.models.AccountInfo;
import com.bralalix.game.models.Funds;
import com.bralalix.game.models.GameStatistics;
import com.bralalix.game.module.stockjobbing.ActivityCashAnnouncement;
import com.bralalix.game.module.stockjobbing.ApplyActivity;
import com.bralalix.game.utils.MathUtils;
import com.bralalix.game.utils.ResourceUtils;
import com.bralalix.game.widgets.ConfirmDialog;
import com.bralalix.game.widgets.DropView;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * These URL paths serve both as the request path and as the tag passed to postApiNetwork, so
     * parseJson tells the two responses apart by comparing the tag with these constants.
     */
    private static final String GET_GAME_STATISTIC_URL = "/intf/app/game/gameStatForIndex";
    private static final String GET_FUND_URL = "/intf/app/user/getFund";
    private TextView tv_beginner_amount;
    private TextView tv_beginner_reward;
    private TextView tv_public_amount;
    private TextView tv_public_reward;
    private TextView tv_expert_amount;
    private TextView tv_expert_reward;
    private TextView tv_totalFunds;

    private ConfirmDialog confirmDialog;
    private DropView dropView;
    /**
     * Time in milliseconds of the last back press; starting at 0 means the first press always
     * shows the toast, since the current time minus 0 exceeds 2000.
     */
    private long mExitTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Lets the Umeng update check run on any network, not only Wi-Fi.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(this);

        // A single DropView instance is shared: it is put into each reward popup, paused in
        // onPause, and paused again when the popup timer ends.
        dropView = new DropView(this);


        Typeface typeface = ResourceUtils.getNumberTypeFace(this);
        tv_totalFunds = (TextView) findViewById(R.id.tv_totalFunds);
        tv_totalFunds.setTypeface(typeface);

        tv_beginner_amount = (TextView) findViewById(R.id.tv_beginner_amount);
        tv_beginner_reward = (TextView) findViewById(R.id.tv_beginner_reward);
        tv_beginner_reward.setTypeface(typeface);

        tv_public_amount = (TextView) findViewById(R.id.tv_public_amount);
        tv_public_reward = (TextView) findViewById(R.id.tv_public_reward);
        tv_public_reward.setTypeface(typeface);

        tv_expert_amount = (TextView) findViewById(R.id.tv_expert_amount);
        tv_expert_reward = (TextView) findViewById(R.id.tv_expert_reward);
        tv_expert_reward.setTypeface(typeface);

        findViewById(R.id.login).setOnClickListener(this);
        findViewById(R.id.register).setOnClickListener(this);
        findViewById(R.id.ib_signout).setOnClickListener(this);

        findViewById(R.id.tv_news).setOnClickListener(this);
        findViewById(R.id.rl_beginner).setOnClickListener(this);
        findViewById(R.id.rl_public).setOnClickListener(this);
        findViewById(R.id.rl_expert).setOnClickListener(this);

        // Fills the tier rows from the global cache before any network reply arrives;
        // initGameStatisticData returns early on a null or empty list.
        initGameStatisticData(MoguApp.globalGameStatisticsList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every return to the screen, including after sign-out from the confirm
        // dialog, so the login and logout layouts are swapped here and funds are fetched only for
        // a logged-in user.
        if (AccountInfo.isLogin(this)) {
            getUserFund();
            findViewById(R.id.login_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.logout_layout).setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.tv_nickName)).setText(MoguApp.globalUser.nickName);
        } else {
            findViewById(R.id.login_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.logout_layout).setVisibility(View.VISIBLE);
        }
        // Statistics are requested on every resume whether or not the user is logged in.
        getGameStatisticData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        dropView.pause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All five startActivityForResult calls in onClick use ACTIVITY_FINISH_CODE, so an OK
        // result from register, login or any tier's apply screen triggers the reward popup.
        if (resultCode == RESULT_OK && requestCode == IntentCommon.ACTIVITY_FINISH_CODE) {
            dropView.resume();
            // tv_public_amount only supplies a window token to showAtLocation; the popup itself is
            // centred full screen.
            final PopupWindow pw = showPopWindows(tv_public_amount);
            // The background thread sleeps 3000 ms and then posts back to the UI thread, because
            // pausing the view and dismissing the popup must happen there.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dropView.pause();
                                pw.dismiss();
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }
    }

    private void getGameStatisticData() {
        Map<String, String> params = new HashMap<>();
        postApiNetwork(GET_GAME_STATISTIC_URL, params, GET_GAME_STATISTIC_URL);
    }

    private void getUserFund() {
        Map<String, String> params = new HashMap<>();
        postApiNetwork(GET_FUND_URL, params, GET_FUND_URL);
    }

    private void initGameStatisticData(ArrayList<GameStatistics> sData) {
        // The caller must supply at least three entries: index 0, 1 and 2 map to the beginner,
        // public and expert rows, the same numbers sent as GAME_TYPE_ID_KEY in onClick.
        if (sData == null || sData.isEmpty()) return;
        // applyPlayers fills the game_player_amount format string, and the prize is shown as the
        // plain number priseMoneyNum1.
        tv_beginner_amount.setText(getResources().getString(R.string.game_player_amount, sData.get(0).applyPlayers));
        tv_beginner_reward.setText(String.valueOf(sData.get(0).priseMoneyNum1));

        tv_public_amount.setText(getResources().getString(R.string.game_player_amount, sData.get(1).applyPlayers));
        tv_public_reward.setText(String.valueOf(sData.get(1).priseMoneyNum1));

        tv_expert_amount.setText(getResources().getString(R.string.game_player_amount, sData.get(2).applyPlayers));
        tv_expert_reward.setText(String.valueOf(sData.get(2).priseMoneyNum1));
    }

    private PopupWindow showPopWindows(final View v) {
        View view = getLayoutInflater().inflate(R.layout.view_register_reward, null);
        LinearLayout container = (LinearLayout) view.findViewById(R.id.dropView_container);
        container.addView(dropView);
        // Sets the activity window's background to black, behind the popup.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        // Adds 16 drops and sets LAYER_TYPE_NONE so the view draws without an offscreen layer.
        dropView.addDrops(16);
        dropView.setLayerType(View.LAYER_TYPE_NONE, null);

        final PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        pop.showAtLocation(v, Gravity.CENTER, 0, 0);
        // A new MediaPlayer is created for each popup and releases itself in its completion
        // listener once the sound ends.
        MediaPlayer mPlayer = MediaPlayer.create(this, R.raw.golden);
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mPlayer.start();
        return pop;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register:
                startActivityForResult(new Intent(this, PhoneRegisterActivity.class), IntentCommon.ACTIVITY_FINISH_CODE);
                break;
            case R.id.login:
                startActivityForResult(new Intent(this, LoginActivity.class), IntentCommon.ACTIVITY_FINISH_CODE);
                break;
            case R.id.ib_signout:
                // The dialog is built once and reused; its OK handler signs out, calls onResume to
                // redo the layout switch and the statistics request, then dismisses.
                if (confirmDialog == null) {
                    View.OnClickListener clickOk = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AccountInfo.signOut(MainActivity.this);
                            onResume();
                            confirmDialog.dismiss();
                        }
                    };
                    confirmDialog = DialogHelper.getOptionDialog(this, getResources().getString(R.string.logout_hint), clickOk);
                }
                // Checked again because getOptionDialog's result is used only when non-null; the
                // message is reset before each show.
                if (confirmDialog != null) {
                    confirmDialog.setMessage(getResources().getString(R.string.logout_hint));
                    confirmDialog.show();
                }
                break;
            case R.id.tv_news:
                startActivity(new Intent(this, ActivityCashAnnouncement.class));
                break;

            case R.id.rl_beginner: {
                Intent i = new Intent(this, ApplyActivity.class);
                // Tier id 0, 1 or 2 tells ApplyActivity which game was chosen.
                i.putExtra(IntentCommon.GAME_TYPE_ID_KEY, 0);
                startActivityForResult(i, IntentCommon.ACTIVITY_FINISH_CODE);
                break;
            }
            case R.id.rl_public: {
                Intent i = new Intent(this, ApplyActivity.class);
                i.putExtra(IntentCommon.GAME_TYPE_ID_KEY, 1);
                startActivityForResult(i, IntentCommon.ACTIVITY_FINISH_CODE);
                break;
            }
            case R.id.rl_expert: {
                Intent i = new Intent(this, ApplyActivity.class);
                i.putExtra(IntentCommon.GAME_TYPE_ID_KEY, 2);
                startActivityForResult(i, IntentCommon.ACTIVITY_FINISH_CODE);
                break;
            }


        }
    }

    @Override
    public void parseJson(int code, JSONObject response, String tag, int pos, Object data) throws JSONException {
        // Code 0 means success; a non-zero code for statistics is ignored silently, while for
        // funds the server's msg is shown.
        if (tag.equals(GET_GAME_STATISTIC_URL)) {
            if (code == 0) {
                Gson gson = new Gson();
                ArrayList<GameStatistics> sData = new ArrayList<>();
                // Each element of list is turned back into a string and parsed by Gson into
                // GameStatistics; the result is saved, then stored globally, then displayed, so
                // the next onCreate can show it at once.
                JSONArray array = response.getJSONArray("list");
                for (int i = 0; i < array.length(); i++) {
                    sData.add(gson.fromJson(array.get(i).toString(), GameStatistics.class));
                }
                AccountInfo.saveGameStatisticsList(this, sData);
                MoguApp.globalGameStatisticsList = sData;
                initGameStatisticData(sData);
            }
        } else if (tag.equals(GET_FUND_URL)) {
            if (code == 0) {
                Gson gson = new Gson();
                JSONObject jsonObject = response.getJSONObject("data");
                Funds funds = gson.fromJson(jsonObject.toString(), Funds.class);
                AccountInfo.saveFunds(this, funds);
                MoguApp.globalFunds = funds;
                // ye is divided by 100.0 before formatting, so 12345 becomes 123.45 when passed to
                // formatDigit.
                tv_totalFunds.setText(MathUtils.formatDigit(funds.ye / 100.0));
            } else {
                showBottomToast(response.getString("msg"));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Example: with mExitTime 0, a press at 10000 ms shows the toast and stores 10000; a press
        // at 11500 gives 1500, which is not above 2000, so the app exits; a press at 12500 instead
        // gives 2500, which shows the toast again and restarts the window.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            // 如果两次按键时间间隔大于2000毫秒，则不退出
            showBottomToast("再次点击，确认退出");
            mExitTime = System.currentTimeMillis();
        } else {
            ApplicationManager.getAppManager().AppExit(this);
        }
    }
}
