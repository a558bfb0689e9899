/*
 * Shows a ranking list passed in through the launching intent, one inflated row per entry stacked
 * in ranking_layout with a 3dp spacer after each. The first three rows swap the number text for a
 * rank icon, and the first two also get their own backgrounds. The screen closes from its close
 * button or when a local broadcast with ACTION_CLOSE_ACTIVITY arrives. The receiver is registered
 * at the end of onCreate and unregistered in onDestroy, so those two calls must stay paired.
 */
package com.bralalix.game.module.stockjobbing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.bralalix.game.BaseActivity;
import com.bralalix.game.IntentCommon;
import com.bralalix.game.R;
import com.bralalix.game.models.Ranking;
import com.bralalix.game.utils.PixelUtils;
import com.bralalix.game.utils.ResourceUtils;

import java.util.ArrayList;

public class RankingActivity extends BaseActivity {
    /**
     * Action string that other components send through LocalBroadcastManager to make an open
     * ranking screen finish itself.
     */
    public static final String ACTION_CLOSE_ACTIVITY = "ACTION_CLOSE_ACTIVITY";
    private ArrayList<Ranking> mRankingList;

    private LocalBroadcastManager mLocalBroadcastManager;
    private BroadcastReceiver     mReceiver;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra must hold a list under RANKING_LIST_KEY; with no extra this is null and the
        // size() call below throws.
        mRankingList = (ArrayList<Ranking>) getIntent().getSerializableExtra(IntentCommon.RANKING_LIST_KEY);
        setContentView(R.layout.activity_ranking);
        findViewById(R.id.ib_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout ranking_layout = (LinearLayout) findViewById(R.id.ranking_layout);
        // One params object, full width and 3dp tall, is shared by every spacer added in the loop.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PixelUtils.dpToPx(this, 3f));

        int size = mRankingList.size();
        for (int i = 0; i < size; i++) {
            // mInflater comes from BaseActivity; inflating with a null parent means the row root's
            // own layout_ attributes are not applied, and addView below gives it the container's
            // defaults.
            View itemView = mInflater.inflate(R.layout.item_ranking, null);
            // Indexes 0 to 2 get a rank icon and hide the number; index 2 keeps the row layout's
            // own background.
            if (i == 0) {
                itemView.setBackgroundResource(R.drawable.item_ranking_first_bg);
                ImageView iv_ranking = (ImageView) itemView.findViewById(R.id.iv_ranking);
                iv_ranking.setVisibility(View.VISIBLE);
                iv_ranking.setImageDrawable(getResources().getDrawable(R.drawable.ic_ranking_first));
                itemView.findViewById(R.id.tv_rankingNum).setVisibility(View.GONE);
            } else if (i == 1) {
                itemView.setBackgroundResource(R.drawable.item_ranking_second_bg);
                ImageView iv_ranking = (ImageView) itemView.findViewById(R.id.iv_ranking);
                iv_ranking.setVisibility(View.VISIBLE);
                iv_ranking.setImageDrawable(getResources().getDrawable(R.drawable.ic_ranking_second));
                itemView.findViewById(R.id.tv_rankingNum).setVisibility(View.GONE);
            } else if (i == 2) {
                ImageView iv_ranking = (ImageView) itemView.findViewById(R.id.iv_ranking);
                iv_ranking.setVisibility(View.VISIBLE);
                iv_ranking.setImageDrawable(getResources().getDrawable(R.drawable.ic_ranking_third));
                itemView.findViewById(R.id.tv_rankingNum).setVisibility(View.GONE);
            } else {
                TextView tv_rankingNum = (TextView) itemView.findViewById(R.id.tv_rankingNum);
                // Display rank is one-based, so index 3 shows "4".
                tv_rankingNum.setText(String.valueOf(i + 1));
            }

            TextView tv_nickName = (TextView) itemView.findViewById(R.id.tv_nickName);
            tv_nickName.setText(mRankingList.get(i).nickname);

            TextView tv_profitRate = (TextView) itemView.findViewById(R.id.tv_profitRate);
            // syl is shown as a percent: "12.5" is painted in the color for values above zero and
            // reads "12.5%". An empty or null value leaves the layout's text and color, and a
            // non-numeric one makes parseDouble throw.
            String profitRate = mRankingList.get(i).syl;
            if (!TextUtils.isEmpty(profitRate)) {
                tv_profitRate.setTextColor(ResourceUtils.getProfitColor(Double.parseDouble(profitRate), this));
                tv_profitRate.setText(profitRate + "%");
            }

            ranking_layout.addView(itemView);

            Space space = new Space(this);
            space.setLayoutParams(params);
            ranking_layout.addView(space);
        }

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CLOSE_ACTIVITY);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the action added to the filter reaches this receiver, and finish() closes
                // the screen just as the close button does.
                if (intent.getAction().equals(RankingActivity.ACTION_CLOSE_ACTIVITY)) {
                    finish();
                }
            }
        };

        mLocalBroadcastManager.registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here stops the broadcast manager from holding the receiver, and through it
        // this activity, after destruction.
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
    }
}
