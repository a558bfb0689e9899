/*
 * Result screen shown after a game. It reads a ranking list from the intent, finds the current
 * user's entry by comparing user ids with the global user, and shows that rank and prize. It also
 * shows the names and prizes of the top three entries, and its confirm button closes the screen.
 */
package com.bralalix.game.module.stockjobbing;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bralalix.game.BaseActivity;
import com.bralalix.game.IntentCommon;
import com.bralalix.game.MoguApp;
import com.bralalix.game.R;
import com.bralalix.game.models.Ranking;
import com.bralalix.game.utils.ResourceUtils;

import java.util.ArrayList;

public class AwardsActivity extends BaseActivity {

    /**
     * This initial empty list is replaced in onCreate by the list from the intent extra.
     */
    private ArrayList<Ranking> mRankingList = new ArrayList<Ranking>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mRankingList = (ArrayList<Ranking>) getIntent().getSerializableExtra(IntentCommon.RANKING_LIST_KEY);
        setContentView(R.layout.activity_awards);

        findViewById(R.id.ib_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initReward(this.mRankingList);

    }

    private void initReward(ArrayList<Ranking> rankingList) {
        // If the user is not found, this fresh Ranking supplies the rank and prize that are shown,
        // with its default field values.
        Ranking myRanking = new Ranking();
        for (Ranking ranking : rankingList) {
            // equals is called on each entry's userid, so any entry before the match must have a
            // non-null userid.
            if (ranking.userid.equals(MoguApp.globalUser.userId)) {
                myRanking = ranking;
                break;
            }
        }
        Typeface typeFace = ResourceUtils.getNumberTypeFace(this);
        TextView tv_rankingNum = (TextView) findViewById(R.id.tv_rankingNum);
        tv_rankingNum.setTypeface(typeFace);
        // The user's rank is shown through the ranking_number_format string resource.
        String sylPm = getResources().getString(R.string.ranking_number_format, myRanking.sylPm);
        tv_rankingNum.setText(sylPm);
        TextView tv_reward = (TextView) findViewById(R.id.tv_reward);
        tv_reward.setTypeface(typeFace);
        tv_reward.setText(String.valueOf(myRanking.priseMoney));
        TextView tv_number1 = (TextView) findViewById(R.id.tv_number1);
        // The top three are taken by list position 0 to 2, so the list is expected in rank order
        // with at least three entries; a shorter list throws IndexOutOfBoundsException.
        tv_number1.setText(rankingList.get(0).nickname);
        TextView tv_number1_reward = (TextView) findViewById(R.id.tv_number1_reward);
        tv_number1_reward.setText(String.valueOf(rankingList.get(0).priseMoney));
        TextView tv_number2 = (TextView) findViewById(R.id.tv_number2);
        tv_number2.setText(rankingList.get(1).nickname);
        TextView tv_number2_reward = (TextView) findViewById(R.id.tv_number2_reward);
        tv_number2_reward.setText(String.valueOf(rankingList.get(1).priseMoney));
        TextView tv_number3 = (TextView) findViewById(R.id.tv_number3);
        tv_number3.setText(rankingList.get(2).nickname);
        TextView tv_number3_reward = (TextView) findViewById(R.id.tv_number3_reward);
        tv_number3_reward.setText(String.valueOf(rankingList.get(2).priseMoney));
    }


}
