/*
 * Screen for signing up to one game type. It shows the title image, prize amounts and rules of an
 * entry in the global statistics list, then runs the sign-up over the network. The apply button
 * checks login, sending the user to login otherwise, then checks funds and posts the application.
 * Each request is tagged with its URL and parseJson dispatches on that tag. A successful
 * application stores the returned ids and queries the game status: until the game starts it shows
 * the waiting counts and queries again. Once the status is 1 it opens TradeActivity with the first
 * stock and the remaining time, then closes.
 */
package com.bralalix.game.module.stockjobbing;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bralalix.game.BaseActivity;
import com.bralalix.game.IntentCommon;
import com.bralalix.game.LoginActivity;
import com.bralalix.game.MoguApp;
import com.bralalix.game.R;
import com.bralalix.game.helpers.DialogHelper;
import com.bralalix.game.models.AccountInfo;
import com.bralalix.game.models.GameStatistics;
import com.bralalix.game.models.Stock;
import com.bralalix.game.widgets.ConfirmDialog;
import com.bralalix.game.widgets.StrokeTextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Relative API paths. Each one is also passed as the request tag so parseJson can tell the
     * responses apart.
     */
    private static final String GET_APPLY_DATA_URL = "/intf/app/game/getGame";
    private static final String GAME_APPLY_URL = "/intf/app/game/apply";
    private static final String GAME_CANCEL_APPLY_URL = "/intf/app/game/cancelApply";

    private GameStatistics mGameStatistics;
    /**
     * Filled from the apply response; both ids stay null until an application succeeds.
     */
    private String gameId;
    private String gameFundId;

    private ImageButton ib_apply;
    private LinearLayout apply_waiting_layout;
    private StrokeTextView tv_apply_waiting;

    private ConfirmDialog confirmDialog;
    /**
     * When true, a status response that is still pending no longer updates the waiting view or
     * sends another query. Back, the back button and a successful cancel set it; applyGame clears
     * it.
     */
    private boolean cancelApply;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply);

        int gameTypeId = getIntent().getIntExtra(IntentCommon.GAME_TYPE_ID_KEY, 0);
        // The intent extra is used directly as the index into the global list; the default 0
        // selects the first entry.
        mGameStatistics = MoguApp.globalGameStatisticsList.get(gameTypeId);

        // Type ids 1 and 2 have their own title images; any other value gets the expert title.
        if (mGameStatistics.typeid == 1) {
            ImageView iv_game_type = (ImageView) findViewById(R.id.iv_game_type);
            iv_game_type.setImageDrawable(getResources().getDrawable(R.drawable.ic_beginner_title));
        } else if (mGameStatistics.typeid == 2) {
            ImageView iv_game_type = (ImageView) findViewById(R.id.iv_game_type);
            iv_game_type.setImageDrawable(getResources().getDrawable(R.drawable.ic_public_title));
        } else {
            ImageView iv_game_type = (ImageView) findViewById(R.id.iv_game_type);
            iv_game_type.setImageDrawable(getResources().getDrawable(R.drawable.ic_expert_title));
        }

        TextView tv_first_reward = (TextView) findViewById(R.id.tv_first_reward);
        tv_first_reward.setText(String.valueOf(mGameStatistics.priseMoneyNum1));
        TextView tv_second_reward = (TextView) findViewById(R.id.tv_second_reward);
        tv_second_reward.setText(String.valueOf(mGameStatistics.priseMoneyNum2));
        TextView tv_third_reward = (TextView) findViewById(R.id.tv_third_reward);
        tv_third_reward.setText(String.valueOf(mGameStatistics.priseMoneyNum3));
        TextView tv_rule = (TextView) findViewById(R.id.tv_rule);
        tv_rule.setText(Html.fromHtml(mGameStatistics.ruleText));

        // The same prizes appear a second time inside the included awards layout, which also shows
        // the prize for places beyond third.
        View view_awards_layout = findViewById(R.id.view_awards_layout);
        TextView tv_first_reward2 = (TextView) view_awards_layout.findViewById(R.id.tv_first_reward);
        tv_first_reward2.setText(String.valueOf(mGameStatistics.priseMoneyNum1));
        TextView tv_second_reward2 = (TextView) view_awards_layout.findViewById(R.id.tv_second_reward);
        tv_second_reward2.setText(String.valueOf(mGameStatistics.priseMoneyNum2));
        TextView tv_third_reward2 = (TextView) view_awards_layout.findViewById(R.id.tv_third_reward);
        tv_third_reward2.setText(String.valueOf(mGameStatistics.priseMoneyNum3));
        TextView tv_other_reward2 = (TextView) view_awards_layout.findViewById(R.id.tv_other_reward);
        tv_other_reward2.setText(String.valueOf(mGameStatistics.priseMoneyNumOther));

        findViewById(R.id.ib_back).setOnClickListener(this);
        findViewById(R.id.ib_apply_cancel).setOnClickListener(this);
        ib_apply = (ImageButton) findViewById(R.id.ib_apply);
        ib_apply.setOnClickListener(this);
        apply_waiting_layout = (LinearLayout) findViewById(R.id.apply_waiting_layout);
        tv_apply_waiting = (StrokeTextView) findViewById(R.id.tv_apply_waiting);
    }

    private void applyGame() {
        cancelApply = false;
        // The entry money plus fee is compared with kyye divided by 100. For example, kyye 150000
        // gives 1500.0, which covers an entry of 1000 plus a fee of 20.
        double gameFund = mGameStatistics.gameApplyMoney + mGameStatistics.gameApplyFee;
        double myFunds = MoguApp.globalFunds.kyye / 100.0;
        if (myFunds < gameFund) {
            // The dialog is created once and reused; its message is set again each time it is
            // shown.
            if (confirmDialog == null) {
                confirmDialog = DialogHelper.getConfirmDialog(this, getResources().getString(R.string.lack_of_funds_hint));
            }
            if (confirmDialog != null) {
                confirmDialog.setMessage(getResources().getString(R.string.lack_of_funds_hint));
                confirmDialog.show();
            }
            return;
        }

        Map<String, String> params = new HashMap<>();
        // Only the type id is sent; the game id comes back in the response. The progress bar shown
        // next is hidden in the GAME_APPLY_URL branch of parseJson.
        params.put("typeId", String.valueOf(mGameStatistics.typeid));
        postApiNetwork(GAME_APPLY_URL, params, GAME_APPLY_URL);
        showProgressBar("正在报名...");
    }

    private void cancelApplyGame(String gameId) {
        Map<String, String> params = new HashMap<>();
        params.put("gameId", gameId);
        postApiNetwork(GAME_CANCEL_APPLY_URL, params, GAME_CANCEL_APPLY_URL);
        showProgressBar("正在取消报名...");
    }

    private void getGameApplyData(String gameId) {
        Map<String, String> params = new HashMap<>();
        params.put("gameId", gameId);
        // Every status query sends status "1" along with the game id.
        params.put("status","1");
        postApiNetwork(GET_APPLY_DATA_URL, params, GET_APPLY_DATA_URL);
    }

    @Override
    public void onBackPressed() {
        // Setting the flag before finishing stops a response still in flight from sending another
        // status query.
        cancelApply = true;
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                cancelApply = true;
                finish();
                break;
            case R.id.ib_apply:
                if (AccountInfo.isLogin(this))
                    applyGame();
                else {
                    // The login result comes back to onActivityResult with ACTIVITY_FINISH_CODE.
                    startActivityForResult(new Intent(this, LoginActivity.class), IntentCommon.ACTIVITY_FINISH_CODE);
                }
                break;

            case R.id.ib_apply_cancel:
                // Uses the game id stored from the last successful apply response.
                cancelApplyGame(gameId);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful login, this screen does not go on to apply. It finishes and passes
        // RESULT_OK back to its own caller.
        if (resultCode == RESULT_OK && requestCode == IntentCommon.ACTIVITY_FINISH_CODE) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void parseJson(int code, JSONObject response, String tag, int pos, Object data)
            throws JSONException {
        if (tag.equals(GAME_APPLY_URL)) {
            hideProgressBar();
            if (code == 0) {
                showMiddleToast("报名成功");
                gameId = response.optString("gameId");
                gameFundId = response.optString("gameFundid");
                getGameApplyData(gameId);
            } else {
                // On a nonzero code the server's msg is shown; if msg is absent, getString throws
                // JSONException, which the signature passes on.
                showBottomToast(response.getString("msg"));
            }
        } else if (tag.equals(GET_APPLY_DATA_URL)) {
            if (code == 0) {
                // No progress bar is hidden here because status queries never show one.
                JSONObject jGame = response.optJSONObject("game");
                int gameStatus = jGame.optInt("gameStatus");
                if (gameStatus == 1) {
                    Gson gson = new Gson();
                    JSONArray jStockList = response.optJSONArray("stockList");
                    Intent intent = new Intent(this, TradeActivity.class);
                    // The game type passed on is typeid - 1; for example, typeid 2 sends 1.
                    intent.putExtra(IntentCommon.GAME_TYPE_ID_KEY, mGameStatistics.typeid-1);
                    intent.putExtra(IntentCommon.GAME_FUND_ID_KEY, gameFundId);
                    // The remaining time is the game's end time minus the server time in the
                    // response, in the server's units. For example, overTime 1000 and time 400
                    // give 600.
                    long gameRemainingTime = jGame.optLong("overTime") - response.optLong("time");
                    intent.putExtra(IntentCommon.GAME_REMAINING_TIME_KEY, gameRemainingTime);
                    // Only the first element of stockList is passed to the trade screen.
                    Stock stock = gson.fromJson(jStockList.get(0).toString(), Stock.class);
                    intent.putExtra(IntentCommon.STOCK_OBJECT_KEY, stock);
                    startActivity(intent);
                    finish();
                } else {
                    if (!cancelApply) {
                        int gamePlayers = jGame.optInt("gamePlayers");
                        int applyPlayers = jGame.optInt("applyPlayers");
                        ib_apply.setVisibility(View.GONE);
                        apply_waiting_layout.setVisibility(View.VISIBLE);
                        // The format gets the number of players already signed up and the number
                        // of places left. For example, gamePlayers 10 and applyPlayers 7 give 7
                        // and 3.
                        String apply_waiting = getResources().getString(R.string.game_apply_waiting, applyPlayers, gamePlayers - applyPlayers);
                        tv_apply_waiting.setText(apply_waiting);
                        // keep polling until the game starts or the application is cancelled
                        getGameApplyData(gameId);
                    }
                }

            }
        } else if (tag.equals(GAME_CANCEL_APPLY_URL)) {
            hideProgressBar();
            if (code == 0) {
                // Setting the flag stops the status query loop, and the views switch back from the
                // waiting layout to the apply button.
                cancelApply = true;
                showMiddleToast("已取消报名");
                apply_waiting_layout.setVisibility(View.GONE);
                ib_apply.setVisibility(View.VISIBLE);
            } else {
                showBottomToast(response.getString("msg"));
            }
        }
    }

}
