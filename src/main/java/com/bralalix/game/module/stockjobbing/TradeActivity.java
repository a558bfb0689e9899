/*
 * Runs one timed round of a stock-trading game for a single stock. onCreate reads the game
 * statistics, fund id and stock from the launching Intent and wires the views. It then starts a
 * countdown timer and two background threads, and sends the minute-line, day-line and ranking
 * requests. Every response comes back through parseJson, keyed by the request path used as the
 * tag, and fills shared state: the minute, day and ranking lists, the holding and the available
 * funds. Each timer tick reveals four more minute points, and once a minute one more candle. A buy
 * or sell order re-queries the holding, which resets the seek bar limits. When the timer ends,
 * mGameOver stops the refresh loops, and ranking is re-requested until the server reports status
 * "4", after which AwardsActivity opens.
 */
package com.bralalix.game.module.stockjobbing;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bralalix.game.BaseActivity;
import com.bralalix.game.IntentCommon;
import com.bralalix.game.MoguApp;
import com.bralalix.game.R;
import com.bralalix.game.helpers.DialogHelper;
import com.bralalix.game.models.DayStock;
import com.bralalix.game.models.GameStatistics;
import com.bralalix.game.models.MinuteLine;
import com.bralalix.game.models.Ranking;
import com.bralalix.game.models.Shareholding;
import com.bralalix.game.models.Stock;
import com.bralalix.game.utils.MathUtils;
import com.bralalix.game.utils.ResourceUtils;
import com.bralalix.game.widgets.CandleStickChart;
import com.bralalix.game.widgets.ConfirmDialog;
import com.bralalix.game.widgets.MinuteChart;
import com.bralalix.game.widgets.RangeSeekBar;
import com.bralalix.game.widgets.StickChart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradeActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Each path is also passed as the tag to postApiNetwork, and parseJson compares the tag
     * against these constants to decide how to read a response.
     */
    private static final String GET_SHAREHOLDING_URL = "/intf/app/trade/queryGameGf";
    private static final String BUY_URL = "/intf/app/trade/buy";
    private static final String SELL_URL = "/intf/app/trade/sell";
    private static final String GET_MINUTE_LINE_URL = "/intf/app/game/getStockMinuteLine";
    private static final String GET_STOCK_LINE_URL = "/intf/app/game/getStockKLine";
    private static final String GET_RANKING_URL = "/intf/app/game/querySylPM";

    private GameStatistics mGameStatistics;
    private String gameFundId;
    private Stock mStock;
    /**
     * Rebuilt from each successful ranking response and handed to RankingActivity and
     * AwardsActivity as an Intent extra.
     */
    private ArrayList<Ranking> mRankingList = new ArrayList<>();
    /**
     * The whole minute series, filled once from the minute-line response; only the first
     * currentMinuteLineSize points are ever plotted.
     */
    private ArrayList<MinuteLine> mMinuteLineList = new ArrayList<>();
    /**
     * The whole day K-line series; only the first currentDayStockSize candles are drawn.
     */
    private ArrayList<DayStock> mDayStockList = new ArrayList<>();
    /**
     * Stays null until a shareholding response arrives, which only follows a successful buy or
     * sell, and while null the holding panel is hidden.
     */
    private Shareholding mShareholding;
    private TextView tv_remaining;
    private TextView tv_stockPrice;
    private TextView tv_currentDay;
    private TextView tv_totalFunds;
    private TextView tv_availableFunds;
    private RangeSeekBar<Integer> rangeSeekBar;
    /**
     * Held as a field so that refreshSeekBarRange can call it directly after changing the range.
     */
    private RangeSeekBar.OnRangeSeekBarChangeListener<Integer> mRangeSeekBarChangeListener;
    private ImageButton ib_buy;
    private ImageButton ib_sell;
    private CandleStickChart mCandleStickChart;
    private MinuteChart mMinuteChart;
    private StickChart mMinuteStickChart;
    private StickChart mDayStickChart;
    private CheckBox ck_lineType;
    private CountDownTimer countDownTimer;
    private LocalBroadcastManager mLocalBroadcastManager;
    private Thread mRefreshMinuteChartThread;
    private Thread mRefreshDayChartThread;
    /**
     * The user's previous position in the ranking list, written by the background thread in
     * backgroundChangeEffect after its one-second flash.
     */
    private int mMyPreRankingIndex;
    /**
     * Starts at 4 and grows by 4 on every timer tick that finds minute data loaded.
     */
    private int currentMinuteLineSize = 4;
    /**
     * Set to the day list size minus three when day data arrives, then raised by one each whole
     * minute of remaining time.
     */
    private int currentDayStockSize = 0;
    /**
     * Both maxima are counted in shares, not in seek bar units.
     */
    private int maxBuyAmount;
    private int maxSellAmount;
    /**
     * Remains 0.0 until a shareholding response sets it.
     */
    private double mAvailableFunds;
    private ConfirmDialog confirmDialog;
    /**
     * Set only in onFinish. It ends both refresh loops and changes how getRanking and the ranking
     * response behave.
     */
    private boolean mGameOver;

    /**
     * Builds the screen and starts the round. The timer, both threads and the three initial
     * requests all start here, and onDestroy is what stops the timer and threads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The game type id extra is used as an index into the global statistics list, defaulting
        // to index 0.
        mGameStatistics = MoguApp.globalGameStatisticsList.get(getIntent().getIntExtra(IntentCommon.GAME_TYPE_ID_KEY, 0));
        gameFundId = getIntent().getStringExtra(IntentCommon.GAME_FUND_ID_KEY);
        mStock = (Stock) getIntent().getSerializableExtra(IntentCommon.STOCK_OBJECT_KEY);

        setContentView(R.layout.activity_trade);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Type ids 1 and 2 get their own title images; any other id shows the expert title.
        if (mGameStatistics.typeid == 1)
        {
            ((ImageView) findViewById(R.id.iv_game_type)).setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_beginner_title));
        } else if (mGameStatistics.typeid == 2)
        {
            ((ImageView) findViewById(R.id.iv_game_type)).setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_public_title));
        } else
        {
            ((ImageView) findViewById(R.id.iv_game_type)).setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_expert_title));
        }

        ((TextView) findViewById(R.id.tv_stockNameTitle)).setText(mStock.zqjc);
        findViewById(R.id.ib_back).setOnClickListener(this);
        findViewById(R.id.ib_more_ranking).setOnClickListener(this);

        ib_buy = (ImageButton) findViewById(R.id.ib_buy);
        ib_buy.setOnClickListener(this);

        ib_sell = (ImageButton) findViewById(R.id.ib_sell);
        ib_sell.setOnClickListener(this);
        // Sell starts disabled because nothing is held yet. The seek bar listener enables it only
        // once maxSellAmount covers the selected amount.
        ib_sell.setEnabled(false);

        tv_remaining = (TextView) findViewById(R.id.tv_remaining);
        tv_stockPrice = (TextView) findViewById(R.id.tv_stockPrice);
        tv_currentDay = (TextView) findViewById(R.id.tv_currentDay);
        tv_totalFunds = (TextView) findViewById(R.id.tv_totalFunds);
        // Both fund labels start at the applied game money, because no trade has happened yet.
        tv_totalFunds.setText(getResources().getString(R.string.total_funds_format,
                String.valueOf(mGameStatistics.gameApplyMoney)));
        tv_availableFunds = (TextView) findViewById(R.id.tv_availableFunds);
        tv_availableFunds.setText(getResources().getString(R.string.available_funds_format,
                String.valueOf(mGameStatistics.gameApplyMoney)));

        ck_lineType = (CheckBox) findViewById(R.id.ck_lineType);
        // Checked shows the minute charts and unchecked shows the day charts. The two refresh
        // threads read the same checkbox to decide which pair to invalidate.
        ck_lineType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    findViewById(R.id.minuteLayout).setVisibility(View.VISIBLE);
                    findViewById(R.id.dayLayout).setVisibility(View.GONE);
                } else
                {
                    findViewById(R.id.minuteLayout).setVisibility(View.GONE);
                    findViewById(R.id.dayLayout).setVisibility(View.VISIBLE);
                }
            }
        });

        rangeSeekBar = (RangeSeekBar<Integer>) findViewById(R.id.rsb);
        // Enable buy/sell only when the selected amount is within the allowed maximum
        mRangeSeekBarChangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>()
        {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue)
            {
                // The seek bar counts in units of DEFAULT_SCALE_UNIT. With a unit of 100, a
                // selection of 3 means 300 shares, and that share count is compared with each
                // maximum.
                int selectedAmount = rangeSeekBar.getSelectedMaxValue() * RangeSeekBar.DEFAULT_SCALE_UNIT;

                // Buy and sell are judged separately: each needs a non-zero amount no larger than
                // its own maximum. Both buttons can therefore be enabled, or neither.
                if (selectedAmount == 0 || maxBuyAmount < selectedAmount)
                {
                    ib_buy.setEnabled(false);
                } else
                {
                    ib_buy.setEnabled(true);
                }

                if (selectedAmount == 0 || maxSellAmount < selectedAmount)
                {
                    ib_sell.setEnabled(false);
                } else
                {
                    ib_sell.setEnabled(true);
                }
            }
        };
        rangeSeekBar.setOnRangeSeekBarChangeListener(mRangeSeekBarChangeListener);

        mMinuteChart = (MinuteChart) findViewById(R.id.minuteChart);
        mMinuteStickChart = (StickChart) findViewById(R.id.minuteStickChart);
        mCandleStickChart = (CandleStickChart) findViewById(R.id.dayCandleStickChart);
        mDayStickChart = (StickChart) findViewById(R.id.dayStickChart);

        // The round length in milliseconds comes from the Intent, defaulting to 180 seconds, and
        // the timer ticks every second.
        long remainingTime = getIntent().getLongExtra(IntentCommon.GAME_REMAINING_TIME_KEY, 180 * 1000);
        countDownTimer = new CountDownTimer(remainingTime, 1000)
        {
            @Override
            public void onTick(long l)
            {
                // For example, 125000 ms left becomes 125 s, shown as "00:02:05"; the hour field
                // is always "00".
                long remaining = l / 1000;
                String minuteStr = String.format(Locale.CHINA, "%02d", remaining / 60);
                String secondStr = String.format(Locale.CHINA, "%02d", remaining % 60);
                tv_remaining.setText("00:" + minuteStr + ":" + secondStr);

                // Skipped until the minute-line response has filled the list, so
                // currentMinuteLineSize only starts growing once there is data.
                if (!mMinuteLineList.isEmpty())
                {
                    updateAllMinuteChartData(mMinuteLineList, currentMinuteLineSize += 4);
                }

                // One more candle is revealed each time the remaining seconds land on a whole
                // minute.
                if (remaining % 60 == 0 && !mDayStockList.isEmpty())
                {
                    updateCandleStickChartData(mDayStockList, ++currentDayStockSize);
                }

                // Ranking is polled every five seconds of remaining time.
                if (remaining % 5 == 0)
                {
                    getRanking();
                }

                // The warning appears once, when ten seconds remain.
                if (remaining == 10)
                {
                    showMiddleToast(Html.fromHtml(getResources().getString(R.string.game_remaining_hint)));
                }
            }

            @Override
            public void onFinish()
            {
                // Any RankingActivity listening for ACTION_CLOSE_ACTIVITY is told to close before
                // the final ranking request goes out.
                mLocalBroadcastManager.sendBroadcast(new Intent(RankingActivity.ACTION_CLOSE_ACTIVITY));
                countDownTimer.cancel();
                tv_remaining.setText("00:00:00");
                // After this flag is set, both refresh loops exit at their next check. getRanking
                // then shows a progress message, and the ranking response waits for the final
                // status.
                mGameOver = true;
                // 强制刷新排行榜
                getRanking();
            }
        };
        countDownTimer.start();

        // Wakes every second and, only while the minute view is selected, calls postInvalidate,
        // the View method meant for use off the UI thread.
        mRefreshMinuteChartThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (!mGameOver)
                {
                    try
                    {
                        Thread.sleep(1000);
                    } catch (InterruptedException e)
                    {
                        return;
                    }

                    if (ck_lineType.isChecked())
                    {
                        mMinuteChart.postInvalidate();
                        mMinuteStickChart.postInvalidate();
                    }
                }
            }
        });

        // The same pattern as the minute thread, but with a one-minute sleep, and it only
        // invalidates the day charts while the minute view is not selected.
        mRefreshDayChartThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (!mGameOver)
                {
                    try
                    {
                        Thread.sleep(60 * 1000);
                    } catch (InterruptedException e)
                    {
                        // The interrupt sent from onDestroy lands here and ends the thread.
                        return;
                    }

                    if (!ck_lineType.isChecked())
                    {
                        mCandleStickChart.postInvalidate();
                        mDayStickChart.postInvalidate();
                    }
                }
            }
        });

        mRefreshMinuteChartThread.start();
        mRefreshDayChartThread.start();

        // Only the minute-line request shows a progress bar, and its response is what sets the
        // start price, trading limits and day label.
        getStockMinuteLine();

        getStockDayLine();

        getRanking();
    }

    /**
     * Requests the minute series for this game and stock. Its response fills mMinuteLineList and
     * produces the first chart.
     */
    private void getStockMinuteLine()
    {
        Map<String, String> params = new HashMap<>();
        params.put("gameId", mStock.gameId);
        params.put("stockid", mStock.stockid);
        postApiNetwork(GET_MINUTE_LINE_URL, params, GET_MINUTE_LINE_URL);
        // parseJson hides this progress bar as soon as the minute-line response arrives, whatever
        // its code.
        showProgressBar("正在初始化行情数据...");
    }

    /**
     * Requests the day K-line series; the response replaces mDayStockList.
     */
    private void getStockDayLine()
    {
        Map<String, String> params = new HashMap<>();
        params.put("gameId", mStock.gameId);
        params.put("stockid", mStock.stockid);
        postApiNetwork(GET_STOCK_LINE_URL, params, GET_STOCK_LINE_URL);
    }

    /**
     * Sends count "0" and addMyPM "1" as given. The response handling then looks for the user's
     * own userid in the returned list.
     */
    private void getRanking()
    {
        // After the game ends this message is shown on every call, and calls repeat until the
        // final ranking status arrives.
        if (mGameOver)
        {
            showProgressBar("局已结束，正在计算排名，请稍后...");
        }

        Map<String, String> params = new HashMap<>();
        params.put("gameId", mStock.gameId);
        params.put("count", "0");
        params.put("addMyPM", "1");
        postApiNetwork(GET_RANKING_URL, params, GET_RANKING_URL);
    }

    /**
     * Plots the minute series as three equal days of size/3 points. Only the points of the day
     * that currentSize falls in are drawn, with a moving average of up to five points and a volume
     * stick per point. It also updates the displayed price, the day label and the holding panel.
     */
    private void updateAllMinuteChartData(ArrayList<MinuteLine> stockMinuteList, int currentSize)
    {
        int size = stockMinuteList.size();
        // Acts only while a point exists at index currentSize, so ticks past the end of the series
        // leave the chart unchanged. The price shown is that next point, one beyond the last
        // plotted.
        if (size > currentSize)
        {
            tv_stockPrice.setText(MathUtils.formatDigit(stockMinuteList.get(currentSize).price));
            // The price is parsed back from the formatted text, so the holding figures use the
            // same rounded value that buy and sell send as the order price.
            refreshShareholdingViews(mShareholding, mAvailableFunds, Double.parseDouble(tv_stockPrice.getText().toString()));

            // With 240 points, a currentSize above 160 labels day 3 and above 80 labels day 2.
            // Otherwise the label keeps the day 1 text set in parseJson.
            if (currentSize > size * 2 / 3)
            {
                tv_currentDay.setText(getResources().getString(R.string.current_day_format, 3));
            } else if (currentSize > size / 3)
            {
                tv_currentDay.setText(getResources().getString(R.string.current_day_format, 2));
            }

            // The day's point count: with 240 points and currentSize 100, 100 % 80 = 20 points, at
            // indices 80 to 99. A currentSize of exactly 160 gives 0, which is treated as a full
            // day of 80 points.
            int maxLineSize = currentSize % (size / 3);
            if (maxLineSize == 0)
            {
                maxLineSize = size / 3;
            }
            ArrayList<Double> fsHqList = new ArrayList<>(maxLineSize);
            ArrayList<Double> ma5List = new ArrayList<>(maxLineSize);
            ArrayList<DayStock> dayStockList = new ArrayList<>();
            int startIndex = currentSize - maxLineSize;
            // i is the index just before the day's first point, so startIndex - i is the position
            // within the day and the average never reaches back into the previous day.
            int i = startIndex - 1;

            for (; startIndex < currentSize; startIndex++ )
            {
                // For the day's third point the window is 3, averaging it with the two before;
                // from the fifth point on, it averages the last five.
                int ma = Math.min(startIndex - i, 5);

                double sum = 0;
                for (int j = 0; j < ma; j++ )
                {
                    sum += stockMinuteList.get(startIndex - j).price;
                }
                ma5List.add(sum / ma);
                fsHqList.add(stockMinuteList.get(startIndex).price);
                // Each volume stick reuses DayStock: cjsl is the point's volume, kp is the
                // previous point's price and sp is this point's price. Index 0 has no previous
                // point, so its kp is 0.
                DayStock dayStock = new DayStock();
                dayStock.cjsl = stockMinuteList.get(startIndex).volume;
                if (startIndex > 0)
                {
                    dayStock.kp = stockMinuteList.get(startIndex - 1).price;
                    dayStock.sp = stockMinuteList.get(startIndex).price;
                } else
                {
                    dayStock.kp = 0;
                    dayStock.sp = stockMinuteList.get(startIndex).price;
                }
                dayStockList.add(dayStock);
            }

            mMinuteChart.setVisibility(View.GONE);
            // Both minute charts are hidden, given the new data plus size/3 (the points in one
            // day), then shown again.
            mMinuteChart.updateChart(fsHqList, ma5List, size / 3);
            mMinuteChart.setVisibility(View.VISIBLE);

            mMinuteStickChart.setVisibility(View.GONE);
            mMinuteStickChart.updateChart(dayStockList, size / 3);
            mMinuteStickChart.setVisibility(View.VISIBLE);
        }

    }

    /**
     * A variant of the minute update in which the window is the last min(currentSize, size/3)
     * points before currentSize, so it can span a day boundary. The average is written out case by
     * case instead of with a loop.
     */
    private void updateMinuteChartData(ArrayList<MinuteLine> stockMinuteList, int currentSize)
    {
        int size = stockMinuteList.size();
        if (size >= currentSize)
        {
            tv_stockPrice.setText(MathUtils.formatDigit(stockMinuteList.get(currentSize).price));
            refreshShareholdingViews(mShareholding, mAvailableFunds, Double.parseDouble(tv_stockPrice.getText().toString()));

            // With 240 points and currentSize 100, the window is capped at 80 points and covers
            // indices 20 to 99.
            int maxLineSize = currentSize;
            if (maxLineSize > size / 3)
            {
                maxLineSize = size / 3;
            }

            ArrayList<Double> fsHqList = new ArrayList<>(maxLineSize);
            ArrayList<Double> ma5List = new ArrayList<>(maxLineSize);
            ArrayList<DayStock> dayStockList = new ArrayList<>();
            int startIndex = currentSize - maxLineSize;
            int i = startIndex - 1;

            for (; startIndex < currentSize; startIndex++ )
            {
                // ma is the position in the window counted from 1. Cases 1 to 4 average that many
                // points; any later position averages the last five, divided by 5.0.
                int ma = startIndex - i;

                switch (ma)
                {
                    case 1:
                        ma5List.add(stockMinuteList.get(startIndex).price);
                        break;
                    case 2:
                        ma5List.add((stockMinuteList.get(startIndex).price + stockMinuteList.get(startIndex - 1).price) / ma);
                        break;
                    case 3:
                        ma5List.add((stockMinuteList.get(startIndex).price + stockMinuteList.get(startIndex - 1).price + stockMinuteList.get(startIndex - 2).price) / ma);
                        break;
                    case 4:
                        ma5List.add((stockMinuteList.get(startIndex).price + stockMinuteList.get(startIndex - 1).price + stockMinuteList.get(startIndex - 2).price + stockMinuteList.get(startIndex - 3).price) / ma);
                        break;
                    default:
                        ma5List.add((stockMinuteList.get(startIndex).price + stockMinuteList.get(startIndex - 1).price + stockMinuteList.get(startIndex - 2).price + stockMinuteList.get(startIndex - 3).price + stockMinuteList.get(startIndex - 4).price) / 5.0);
                        break;
                }
                fsHqList.add(stockMinuteList.get(startIndex).price);
                DayStock dayStock = new DayStock();
                dayStock.cjsl = stockMinuteList.get(startIndex).volume;
                if (startIndex > 0)
                {
                    dayStock.kp = stockMinuteList.get(startIndex - 1).price;
                    dayStock.sp = stockMinuteList.get(startIndex).price;
                } else
                {
                    dayStock.kp = 0;
                    dayStock.sp = stockMinuteList.get(startIndex).price;
                }
                dayStockList.add(dayStock);
            }

            mMinuteChart.setVisibility(View.GONE);
            mMinuteChart.updateChart(fsHqList, ma5List, size / 3);
            mMinuteChart.setVisibility(View.VISIBLE);

            mMinuteStickChart.setVisibility(View.GONE);
            mMinuteStickChart.updateChart(dayStockList, size / 3);
            mMinuteStickChart.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the first currentSize candles into a new list and redraws both day charts, passing
     * the full list size alongside. A currentSize above the list size draws nothing, so extra
     * minute ticks past the end change nothing.
     */
    private void updateCandleStickChartData(ArrayList<DayStock> dayStockList, int currentSize)
    {
        int size = dayStockList.size();
        if (size >= currentSize)
        {
            // If fewer than three candles arrived, currentSize is negative, the loop never runs,
            // and an empty list is drawn.
            ArrayList<DayStock> newDayStockList = new ArrayList<>();
            for (int i = 0; i < currentSize; i++)
            {
                newDayStockList.add(dayStockList.get(i));
            }
            mCandleStickChart.setVisibility(View.GONE);
            mCandleStickChart.updateChart(newDayStockList, size);
            mCandleStickChart.setVisibility(View.VISIBLE);

            mDayStickChart.setVisibility(View.GONE);
            mDayStickChart.updateChart(newDayStockList, size);
            mDayStickChart.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts a buy order using the user, fund id, stock codes, the displayed price text and a
     * volume in shares. The BUY_URL response hides the progress bar and, on success, re-queries
     * the holding.
     */
    private void buy(String buyPrice, long buyAmount)
    {
        Map<String, String> params = new HashMap<>();
        params.put("userId", MoguApp.globalUser.userId);
        params.put("gameFundid", gameFundId);
        params.put("zqdm", mStock.zqdm);
        params.put("zqjc", mStock.zqjc);
        params.put("scdm", mStock.scdm);
        params.put("price", buyPrice);
        params.put("volume", String.valueOf(buyAmount));
        postApiNetwork(BUY_URL, params, BUY_URL);
        showProgressBar("正在下单...");
    }

    /**
     * Mirrors buy but posts to SELL_URL, and its response is handled the same way.
     */
    private void sell(String sellPrice, long sellAmount)
    {
        Map<String, String> params = new HashMap<>();
        params.put("userId", MoguApp.globalUser.userId);
        params.put("gameFundid", gameFundId);
        params.put("zqdm", mStock.zqdm);
        params.put("zqjc", mStock.zqjc);
        params.put("scdm", mStock.scdm);
        params.put("price", sellPrice);
        params.put("volume", String.valueOf(sellAmount));
        postApiNetwork(SELL_URL, params, SELL_URL);
        showProgressBar("正在下单...");
    }

    /**
     * The response supplies the available funds (kyye) and the holding list (gameGf); fund "1" is
     * sent as given.
     */
    private void getShareholding()
    {
        Map<String, String> params = new HashMap<>();
        params.put("gameFundid", gameFundId);
        params.put("fund", "1");
        postApiNetwork(GET_SHAREHOLDING_URL, params, GET_SHAREHOLDING_URL);
    }

    /**
     * Fills the holding panel for the given price. The panel is shown only when the held amount ye
     * is non-zero; it stays laid out but invisible otherwise.
     */
    private void refreshShareholdingViews(Shareholding shareholding, double availableFunds, double currentPrice)
    {
        if (shareholding != null)
        {
            findViewById(R.id.shareholding_layout).setVisibility(shareholding.ye != 0 ? View.VISIBLE : View.INVISIBLE);
            // Total equals shares times price plus available funds: 200 shares at 10.5 with 3000
            // available gives 5100.0.
            tv_totalFunds.setText(getResources().getString(R.string.total_funds_format,
                    String.valueOf(shareholding.ye * currentPrice + availableFunds)));
            tv_availableFunds.setText(getResources().getString(R.string.available_funds_format,
                    String.valueOf(availableFunds)));

            ((TextView) findViewById(R.id.tv_stockName)).setText(shareholding.zqjc);
            // Profit is shares times (price minus cost): 200 shares bought at 10 and priced at
            // 10.5 give 100, and the ratio passed to formatPercentage is 0.05.
            double rawProfit = shareholding.ye * (currentPrice - shareholding.cbj);
            TextView tv_profit = (TextView) findViewById(R.id.tv_profit);
            TextView tv_profitRate = (TextView) findViewById(R.id.tv_profitRate);
            tv_profit.setTextColor(ResourceUtils.getProfitColor(rawProfit, this));
            tv_profitRate.setTextColor(ResourceUtils.getProfitColor(rawProfit, this));
            tv_profit.setText(MathUtils.formatDigit(rawProfit));
            tv_profitRate.setText(MathUtils.formatPercentage((currentPrice - shareholding.cbj) / shareholding.cbj));
            ((TextView) findViewById(R.id.tv_shareholding)).setText(String.valueOf(shareholding.ye));
            ((TextView) findViewById(R.id.tv_costPrice)).setText(String.valueOf(shareholding.cbj));
            ((TextView) findViewById(R.id.tv_marketCap)).setText(MathUtils.formatDigit(shareholding.ye * currentPrice));
            ((TextView) findViewById(R.id.tv_availableShareholding)).setText(String.valueOf(shareholding.kyye));
            ((TextView) findViewById(R.id.tv_currentPrice)).setText(String.valueOf(currentPrice));
        } else
        {
            // Taken before any trade, because mShareholding is still null.
            findViewById(R.id.shareholding_layout).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Resets the buy and sell limits from the price, funds and held shares, and rescales the seek
     * bar. The first call selects half the range; later calls keep the user's selection where it
     * still fits.
     */
    private void refreshSeekBarRange(double currentPrice, double availableFunds, int shareholdingAmount, boolean initial)
    {
        // Read before the range changes, so a non-initial refresh can keep this selection.
        int currentSelectedMaxValue = rangeSeekBar.getSelectedMaxValue();

        // The cast truncates: 100000 in funds at a price of 12.5 allows 8000 shares, and at 12.3
        // allows 8130.
        maxBuyAmount = (int) (availableFunds / currentPrice);
        maxSellAmount = shareholdingAmount;
        // One slider serves both buy and sell, so its range covers the larger maximum.
        int maxValue = Math.max(maxBuyAmount, maxSellAmount);
        // With a unit of 100 and a maximum of 8130, the label reads 8100股 and the range is 0 to
        // 81.
        rangeSeekBar.setMaxLabel((maxValue / RangeSeekBar.DEFAULT_SCALE_UNIT * RangeSeekBar.DEFAULT_SCALE_UNIT) + "股");
        rangeSeekBar.setRangeValues(0, maxValue / RangeSeekBar.DEFAULT_SCALE_UNIT);
        if (initial)
        {
            // The initial selection is half the range: 8000 shares with a unit of 100 gives 8000 /
            // 200 = 40 units.
            rangeSeekBar.setSelectedMaxValue(maxValue / (RangeSeekBar.DEFAULT_SCALE_UNIT * 2));
        } else
        {
            rangeSeekBar.setSelectedMaxValue(Math.min(currentSelectedMaxValue, maxValue / RangeSeekBar.DEFAULT_SCALE_UNIT));
        }
        // Called directly so the buy and sell buttons are re-checked against the new maxima right
        // away.
        mRangeSeekBarChangeListener.onRangeSeekBarValuesChanged(rangeSeekBar, 0, maxValue / RangeSeekBar.DEFAULT_SCALE_UNIT);
    }

    /**
     * Flashes the rank view for one second when the user's position changes. A lower index is a
     * better rank, so moving from index 5 to 2 shows stock_up and moving to a higher index shows
     * stock_down. An unchanged index leaves the background alone.
     */
    private void backgroundChangeEffect(final int preIndex, final int currentIndex, final View view)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Change color of view
                runOnUiThread(new Runnable()
                {
                    // Runs on the UI thread through runOnUiThread, since the caller is a plain
                    // background thread.
                    @Override
                    public void run()
                    {
                        if (preIndex > currentIndex)
                        {
                            view.setBackgroundColor(getResources().getColor(R.color.stock_up));
                        } else if (preIndex < currentIndex)
                        {
                            view.setBackgroundColor(getResources().getColor(R.color.stock_down));
                        }
                    }
                });

                // Sleep 1 second
                try
                {
                    // Sleeping here keeps the one-second wait off the UI thread.
                    Thread.sleep(1000);
                } catch (InterruptedException ignored)
                {
                }

                // Restore color of view
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // 0 is the fully transparent color value.
                        view.setBackgroundColor(0);
                    }
                });

                // Updated only after the sleep, so a ranking reply within that second is still
                // compared with the older index.
                mMyPreRankingIndex = currentIndex;
            }
        }).start();
    }

    /**
     * Builds the confirm dialog once and reuses it. Its OK button finishes the activity, and both
     * messages are reset before every show.
     */
    private void showFinishActivityDialog()
    {
        if (confirmDialog == null)
        {
            View.OnClickListener clickOk = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                    confirmDialog.dismiss();
                }
            };
            confirmDialog = DialogHelper.getOptionDialog(this, getResources().getString(R.string.finish_game_hint),
                    clickOk);
        }
        // Also skips the show if getOptionDialog returned null.
        if (confirmDialog != null)
        {
            confirmDialog.setMessage(getResources().getString(R.string.finish_game_hint));
            confirmDialog.setSecondMessage(getResources().getString(R.string.finish_game_second_hint));
            confirmDialog.show();
        }
    }

    /**
     * Cancelling the timer stops further ticks from touching views, and the interrupts break both
     * refresh threads out of their sleep.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        countDownTimer.cancel();
        mRefreshMinuteChartThread.interrupt();
        mRefreshDayChartThread.interrupt();
    }

    /**
     * Back does not leave directly; it goes through the same confirm dialog as the back button.
     */
    @Override
    public void onBackPressed()
    {
        showFinishActivityDialog();
    }

    /**
     * Buy and sell use the displayed price text and the selected units times DEFAULT_SCALE_UNIT as
     * the share count.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ib_back:
                showFinishActivityDialog();
                break;
            case R.id.ib_more_ranking:
                Intent intent = new Intent(TradeActivity.this, RankingActivity.class);
                // The current ranking list goes to RankingActivity as an Intent extra.
                intent.putExtra(IntentCommon.RANKING_LIST_KEY, mRankingList);
                startActivity(intent);
                break;
            case R.id.ib_buy:
                buy(tv_stockPrice.getText().toString(),
                        rangeSeekBar.getSelectedMaxValue() * RangeSeekBar.DEFAULT_SCALE_UNIT);
                break;
            case R.id.ib_sell:
                sell(tv_stockPrice.getText().toString(),
                        rangeSeekBar.getSelectedMaxValue() * RangeSeekBar.DEFAULT_SCALE_UNIT);
                break;
            default:
                break;
        }
    }

    /**
     * Routes each response by its tag. Code 0 is treated as success, and for most requests any
     * other code shows the response's "msg" field.
     */
    @Override
    public void parseJson(int code, JSONObject response, String tag, int pos, Object data) throws JSONException
    {
        // The progress bar is hidden before the code is checked, so it also goes away on failure.
        if (tag.equals(GET_MINUTE_LINE_URL))
        {
            hideProgressBar();
            if (code == 0)
            {
                Gson gson = new Gson();
                JSONArray array = response.getJSONArray("stockMinuteList");
                for (int i = 0; i < array.length(); i++)
                {
                    // Each element is turned back into text and parsed by Gson. The list is
                    // appended to without clearing, since onCreate sends this request once.
                    mMinuteLineList.add(gson.fromJson(array.get(i).toString(), MinuteLine.class));
                }
                // The first draw uses four points; each timer tick adds four more.
                updateAllMinuteChartData(mMinuteLineList, currentMinuteLineSize);

                // The start price is the first point of the series. The tv_stockPrice value just
                // set from index 4 is overwritten below until the next tick. Limits use the whole
                // applied money, no shares, and the initial selection.
                double currentPrice = mMinuteLineList.get(0).price;
                refreshSeekBarRange(currentPrice, mGameStatistics.gameApplyMoney, 0, true);

                tv_stockPrice.setText(MathUtils.formatDigit(currentPrice));
                tv_currentDay.setText(getResources().getString(R.string.current_day_format, 1));
                showMiddleToast(getResources().getString(R.string.game_start_hint, mStock.zqjc, MathUtils.formatDigit(currentPrice)));
            } else
            {
                showBottomToast(response.getString("msg"));
            }
        } else if (tag.equals(GET_STOCK_LINE_URL))
        {
            if (code == 0)
            {
                Gson gson = new Gson();
                // The day list is replaced, not appended to.
                mDayStockList.clear();
                JSONArray array = response.getJSONArray("stockKLineList");
                for (int i = 0; i < array.length(); i++)
                {
                    mDayStockList.add(gson.fromJson(array.get(i).toString(), DayStock.class));
                }
                // All but the last three candles are shown at once; 60 candles show 57. The rest
                // appear one per whole minute of remaining time.
                currentDayStockSize = mDayStockList.size() - 3;
                updateCandleStickChartData(mDayStockList, currentDayStockSize);
            } else
            {
                showBottomToast(response.getString("msg"));
            }
        } else if (tag.equals(GET_RANKING_URL))
        {
            if (code == 0)
            {
                // After the game ends, the list is used only when priseStatus is "4". Any other
                // status re-sends the request straight away, repeating until the status changes.
                if (mGameOver)
                {
                    String priseStatus = response.optString("priseStatus");
                    if ("4".equals(priseStatus))
                    {
                        hideProgressBar();
                        Gson gson = new Gson();
                        mRankingList.clear();
                        JSONArray array = response.getJSONArray("sylPMList");
                        int length = array.length();
                        for (int i = 0; i < length; i++)
                        {
                            mRankingList.add(gson.fromJson(array.get(i).toString(), Ranking.class));
                        }

                        Intent intent = new Intent(this, AwardsActivity.class);
                        intent.putExtra(IntentCommon.RANKING_LIST_KEY, mRankingList);
                        startActivity(intent);
                        // The awards screen gets the final list, and this round's activity
                        // finishes.
                        finish();
                    } else
                    {
                        getRanking();
                    }
                } else
                {
                    Gson gson = new Gson();
                    mRankingList.clear();
                    JSONArray array = response.getJSONArray("sylPMList");
                    int length = array.length();
                    // Defaults to 0, so if the user's id is not in the list, the first entry is
                    // shown as theirs.
                    int myIndex = 0;
                    for (int i = 0; i < length; i++)
                    {
                        mRankingList.add(gson.fromJson(array.get(i).toString(), Ranking.class));
                        if (mRankingList.get(i).userid.equals(MoguApp.globalUser.userId))
                        {
                            myIndex = i;
                        }
                    }

                    TextView tv_myRanking = (TextView) findViewById(R.id.tv_myRanking);
                    // Shown as a 1-based rank over the total: index 2 of 50 gives "3/50".
                    tv_myRanking.setText((myIndex + 1) + "/" + length);
                    backgroundChangeEffect(mMyPreRankingIndex, myIndex, tv_myRanking);

                    TextView tv_myProfitRate = (TextView) findViewById(R.id.tv_myProfitRate);
                    String profitRate = mRankingList.get(myIndex).syl;
                    // syl arrives as text; an empty value leaves the previous rate on screen.
                    // Otherwise it is parsed for the color and shown with a percent sign.
                    if (!TextUtils.isEmpty(profitRate))
                    {
                        tv_myProfitRate.setTextColor(ResourceUtils.getProfitColor(Double.parseDouble(profitRate), this));
                        tv_myProfitRate.setText(profitRate + "%");
                    }
                }
            } else
            {
                // 失败
                hideProgressBar();
                // The progress bar is hidden here because getRanking may have shown one after the
                // game ended.
                showBottomToast(response.getString("msg"));
            }
        } else if (tag.equals(GET_SHAREHOLDING_URL))
        {
            // A non-zero code is ignored, with no message shown.
            if (code == 0)
            {
                Gson gson = new Gson();
                mAvailableFunds = response.optDouble("kyye");
                // Only the first entry of gameGf is taken as this stock's holding.
                mShareholding = gson.fromJson(response.getJSONArray("gameGf").get(0).toString(), Shareholding.class);
                refreshShareholdingViews(mShareholding, mAvailableFunds, Double.parseDouble(tv_stockPrice.getText().toString()));
                // Both refreshes use the currently displayed price. The non-initial flag keeps the
                // user's selection, clipped to the new range.
                refreshSeekBarRange(Double.parseDouble(tv_stockPrice.getText().toString()), mAvailableFunds, mShareholding.ye, false);
            }
        } else if (tag.equals(BUY_URL))
        {
            // A buy result refreshes the holding only on success; failure just shows the server
            // message.
            hideProgressBar();
            if (code == 0)
            {
                getShareholding();
                showMiddleToast("买入成功");
            } else
            {
                showBottomToast(response.getString("msg"));
            }
        } else if (tag.equals(SELL_URL))
        {
            // A sell result is handled the same way as a buy.
            hideProgressBar();
            if (code == 0)
            {
                getShareholding();
                showMiddleToast("卖出成功");
            } else
            {
                showBottomToast(response.getString("msg"));
            }
        }
    }
}
