/*
 * Robolectric tests of the trading game: entering a room from the home screen, the apply screen's
 * rewards and waiting state, buying and selling while quotes replay day by day, the ranking list,
 * the charts with and without data, and the prizes paid when the game ends. Every test reaches the
 * game through openHome, which signs a fresh player in and waits until the rooms and the fund have
 * loaded. enterGame then moves through the apply and trade screens with next and keeps the apply
 * screen in a field, so the awards test can hand its result back to the home screen. Game time is
 * driven with advance, which runs the app's timers on the main looper.
 */
package com.bralalix.game;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralalix.game.models.DayStock;
import com.bralalix.game.models.Funds;
import com.bralalix.game.models.Stock;
import com.bralalix.game.module.stockjobbing.ApplyActivity;
import com.bralalix.game.module.stockjobbing.AwardsActivity;
import com.bralalix.game.module.stockjobbing.RankingActivity;
import com.bralalix.game.module.stockjobbing.TradeActivity;
import com.bralalix.game.utils.MathUtils;
import com.bralalix.game.widgets.CandleStickChart;
import com.bralalix.game.widgets.MinuteChart;
import com.bralalix.game.widgets.RangeSeekBar;
import com.bralalix.game.widgets.StickChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameTest extends AppHarness {
    /**
     * Home screen of the current test, set by openHome.
     */
    private MainActivity main;
    /**
     * Apply screen left by enterGame; the trade screen was started from it, so the home screen
     * gets its results through this screen.
     */
    private ApplyActivity apply;

    /** A signed-in player's home screen, once it shows the rooms and the fund. */
    private void openHome() throws Exception {
        signedInPlayer();
        main = launchMain();
        // The two texts are filled only after the server answers, so both must be waited for
        // before any room is clicked.
        waitForText(main, R.id.tv_expert_reward);
        waitForText(main, R.id.tv_totalFunds);
    }

    private TradeActivity enterGame(int room) throws Exception {
        openHome();
        click(main, room);
        apply = next(main);
        // Applying starts the trade screen only once the room is full, so next waits until that
        // happens.
        click(apply, R.id.ib_apply);
        TradeActivity trade = next(apply);
        // Waits for the day and ranking labels, which show that the first quotes and ranking have
        // arrived.
        waitForText(trade, R.id.tv_currentDay);
        waitForText(trade, R.id.tv_myRanking);
        return trade;
    }

    private static void waitForHolding(final TradeActivity trade, final boolean shown) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return visible(trade, R.id.shareholding_layout) == shown;
            }
        });
    }

    /**
     * A press and a release at the given share of the bar's width, with y at 1, move the thumb
     * there: 0.75 on a 400-pixel bar touches x 300.
     */
    private static void drag(View bar, float fraction) {
        float x = bar.getWidth() * fraction;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
    }

    private static int kLineDaysShown(TradeActivity trade) {
        // Reads the chart's private dayStocks list by reflection; its size is the number of days
        // drawn.
        List<?> days = ReflectionHelpers.getField(trade.findViewById(R.id.dayCandleStickChart), "dayStocks");
        return days.size();
    }

    private static double price(TradeActivity trade) {
        return Double.parseDouble(text(trade, R.id.tv_stockPrice));
    }

    private static double round(double value) {
        // Rounds to cents as money is shown: 1234.567 becomes 123456.7, rounds to 123457, then
        // 1234.57.
        return Math.round(value * 100) / 100.0;
    }

    @Test
    public void applyWaitsForTheRoomToFillThenOpensTheGame() throws Exception {
        openHome();
        click(main, R.id.rl_beginner);
        ApplyActivity apply = next(main);
        ImageView title = (ImageView) apply.findViewById(R.id.iv_game_type);
        // Checks the title image by the drawable resource it was created from.
        assertEquals(R.drawable.ic_beginner_title, shadowOf(title.getDrawable()).getCreatedFromResId());
        assertEquals("100", text(apply, R.id.tv_first_reward));
        assertEquals("20", text(apply, R.id.tv_third_reward));
        View awards = apply.findViewById(R.id.view_awards_layout);
        assertEquals("50", ((TextView) awards.findViewById(R.id.tv_second_reward)).getText().toString());
        assertEquals("0", ((TextView) awards.findViewById(R.id.tv_other_reward)).getText().toString());
        assertTrue(text(apply, R.id.tv_rule).contains("每局3人"));

        click(apply, R.id.ib_apply);
        TradeActivity trade = next(apply);
        assertTrue(ShadowToast.showedToast("报名成功"));
        assertEquals("已有2人报名，还差1人开赛", text(apply, R.id.tv_apply_waiting));
        assertTrue(apply.isFinishing());

        Stock stock = (Stock) trade.getIntent().getSerializableExtra(IntentCommon.STOCK_OBJECT_KEY);
        // Three days of 240 minute points each; the game runs 180 seconds, given in milliseconds,
        // and later tests show one day passes per 60 seconds.
        assertEquals(3 * 240, stock.hqDataCount);
        assertEquals(180 * 1000, trade.getIntent().getLongExtra(IntentCommon.GAME_REMAINING_TIME_KEY, 0));
        assertEquals(stock.zqjc, text(trade, R.id.tv_stockNameTitle));
        // The countdown may already have ticked once, so both 3:00 and 2:59 are accepted.
        assertTrue(text(trade, R.id.tv_remaining).matches("00:0(3:00|2:59)"));
        assertEquals("总资产：10000", text(trade, R.id.tv_totalFunds));
    }

    @Test
    public void applyAsksToSignInAndRefusesWithoutFunds() throws Exception {
        // A signed-out home screen still lists the rooms, but applying there opens the login
        // screen instead of the game.
        MainActivity signedOut = launchMain();
        waitForText(signedOut, R.id.tv_expert_reward);
        click(signedOut, R.id.rl_beginner);
        ApplyActivity apply = next(signedOut);
        click(apply, R.id.ib_apply);
        assertTrue(next(apply) instanceof LoginActivity);

        openHome();
        // A fresh player cannot pay for the expert room, so applying shows the lack-of-funds
        // dialog and keeps the apply button in place.
        click(main, R.id.rl_expert);
        apply = next(main);
        click(apply, R.id.ib_apply);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(apply.getString(R.string.lack_of_funds_hint),
                ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        assertTrue(visible(apply, R.id.ib_apply));
    }

    @Test
    public void cancelWhileWaitingLetsTheSeatGo() throws Exception {
        openHome();
        click(main, R.id.rl_public);
        final ApplyActivity apply = next(main);
        click(apply, R.id.ib_apply);
        // Applying swaps the apply button for the waiting layout until the room fills.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return visible(apply, R.id.apply_waiting_layout);
            }
        });
        assertFalse(visible(apply, R.id.ib_apply));

        click(apply, R.id.ib_apply_cancel);
        waitForToast("已取消报名");
        assertTrue(visible(apply, R.id.ib_apply));
        assertFalse(visible(apply, R.id.apply_waiting_layout));

        // The home screen replaces MoguApp.globalFunds with a new object when it reloads, so the
        // reference check shows that the reload has happened.
        final Funds before = MoguApp.globalFunds;
        apply.onBackPressed();
        returnTo(main, apply);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MoguApp.globalFunds != before;
            }
        });
        assertEquals("the fee came back with the seat", "20,000.00", text(main, R.id.tv_totalFunds));
    }

    @Test
    public void tradeBuysAndSellsAsTheQuotesReplay() throws Exception {
        TradeActivity trade = enterGame(R.id.rl_public);
        assertEquals("第1天", text(trade, R.id.tv_currentDay));
        // Number of days on the K line at the start, to compare against after each new day.
        int kLineDays = kLineDaysShown(trade);
        // The public room holds five players, so any rank from 1 to 5 is possible.
        assertTrue(text(trade, R.id.tv_myRanking).matches("[1-5]/5"));

        @SuppressWarnings("unchecked")
        RangeSeekBar<Integer> bar = (RangeSeekBar<Integer>) trade.findViewById(R.id.rsb);
        drag(bar, 0.75f);
        // The bar's value counts lots of RangeSeekBar.DEFAULT_SCALE_UNIT shares each.
        int shares = bar.getSelectedMaxValue() * RangeSeekBar.DEFAULT_SCALE_UNIT;
        assertTrue(shares > 0);
        assertTrue(trade.findViewById(R.id.ib_buy).isEnabled());
        assertFalse("nothing held to sell", trade.findViewById(R.id.ib_sell).isEnabled());
        // The price is read just before buying; the cost price shown afterwards must equal it.
        double buyPrice = price(trade);
        click(trade, R.id.ib_buy);
        waitForToast("买入成功");
        waitForHolding(trade, true);
        // Cash left is 10000 minus price times shares, rounded to cents: 500 shares at 12.34 leave
        // 10000 - 6170 = 3830.0.
        double cash = round(10000 - buyPrice * shares);
        assertTrue(visible(trade, R.id.shareholding_layout));
        assertEquals(String.valueOf(shares), text(trade, R.id.tv_shareholding));
        assertEquals(String.valueOf(buyPrice), text(trade, R.id.tv_costPrice));
        assertEquals("可用资金：" + cash, text(trade, R.id.tv_availableFunds));
        double now = Double.parseDouble(text(trade, R.id.tv_currentPrice));
        // Market value and profit use the current price, so they change as quotes replay while the
        // cost stays fixed.
        assertEquals(MathUtils.formatDigit(shares * now), text(trade, R.id.tv_marketCap));
        assertEquals(MathUtils.formatDigit(shares * (now - buyPrice)), text(trade, R.id.tv_profit));
        assertEquals(MathUtils.formatPercentage((now - buyPrice) / buyPrice), text(trade, R.id.tv_profitRate));

        // After the buy, the end of the bar costs more than the cash left: the buy button shows as
        // disabled, yet a click is still answered with a refusal toast.
        drag(bar, 1f);
        assertFalse("the rest of the cash can't cover the bar's end", trade.findViewById(R.id.ib_buy).isEnabled());
        click(trade, R.id.ib_buy);
        waitForToast("可用资金不足");

        // With shares held, the end of the bar equals the holding, so selling here sells all of
        // it.
        drag(bar, 1f);
        assertEquals(shares, bar.getSelectedMaxValue() * RangeSeekBar.DEFAULT_SCALE_UNIT);
        assertTrue(trade.findViewById(R.id.ib_sell).isEnabled());
        double sellPrice = price(trade);
        click(trade, R.id.ib_sell);
        waitForToast("卖出成功");
        waitForHolding(trade, false);
        // Selling everything adds sellPrice times shares to the cash, rounded to cents.
        assertEquals("可用资金：" + round(cash + sellPrice * shares), text(trade, R.id.tv_availableFunds));

        // 61 seconds pass one 60-second day with some room to spare, and the K line gains that
        // day.
        advance(61);
        assertEquals("第2天", text(trade, R.id.tv_currentDay));
        assertEquals(kLineDays + 1, kLineDaysShown(trade));
        // Switches to the day chart; the K line must keep growing while it is on view.
        trade.findViewById(R.id.ck_lineType).performClick();
        assertTrue(visible(trade, R.id.dayLayout));
        assertFalse(visible(trade, R.id.minuteLayout));
        advance(60);
        assertEquals("第3天", text(trade, R.id.tv_currentDay));
        assertEquals(kLineDays + 2, kLineDaysShown(trade));
    }

    @Test
    public void rankingListsThePlayersAndBackAsksBeforeLeaving() throws Exception {
        TradeActivity trade = enterGame(R.id.rl_public);
        String myRate = text(trade, R.id.tv_myProfitRate);
        click(trade, R.id.ib_more_ranking);
        RankingActivity ranking = next(trade);
        LinearLayout list = (LinearLayout) ranking.findViewById(R.id.ranking_layout);
        // Rows alternate with spacer views, so row i is child 2i.
        assertEquals("a row and a space for each of 5 players", 10, list.getChildCount());
        for (int i = 0; i < 5; i++) {
            View row = list.getChildAt(2 * i);
            // Only the top three rows show a ranking image; from fourth place down a number is
            // shown instead.
            assertEquals(i < 3, row.findViewById(R.id.iv_ranking).getVisibility() == View.VISIBLE);
            if (i >= 3) {
                assertEquals(String.valueOf(i + 1), ((TextView) row.findViewById(R.id.tv_rankingNum)).getText().toString());
            }
            // On the player's own row, the profit rate and the place must match what the trade
            // screen shows.
            if (MoguApp.globalUser.nickName.equals(((TextView) row.findViewById(R.id.tv_nickName)).getText().toString())) {
                assertEquals(myRate, ((TextView) row.findViewById(R.id.tv_profitRate)).getText().toString());
                assertTrue(text(trade, R.id.tv_myRanking).startsWith((i + 1) + "/"));
            }
        }

        // Back only opens a confirmation dialog; the screen finishes after confirm is clicked.
        trade.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(trade.getString(R.string.finish_game_second_hint),
                ((TextView) dialog.findViewById(R.id.tv_second_message)).getText().toString());
        assertFalse(trade.isFinishing());
        assertTrue(dialog.findViewById(R.id.ib_confirm).performClick());
        assertTrue(trade.isFinishing());

        // once the screen is gone, its chart refresh threads end
        Thread minuteRefresh = ReflectionHelpers.getField(trade, "mRefreshMinuteChartThread");
        // Both threads are read before destroy and then joined for at most 2 seconds each, so a
        // thread that keeps running fails the test instead of hanging it.
        Thread dayRefresh = ReflectionHelpers.getField(trade, "mRefreshDayChartThread");
        destroy(trade);
        minuteRefresh.join(2000);
        dayRefresh.join(2000);
        assertFalse(minuteRefresh.isAlive());
        assertFalse(dayRefresh.isAlive());
    }

    @Test
    public void chartsAverageTheLastFiveMinutesAndTakeNoData() throws Exception {
        TradeActivity trade = enterGame(R.id.rl_beginner);
        advance(2);
        MinuteChart minuteChart = (MinuteChart) trade.findViewById(R.id.minuteChart);
        List<Double> prices = ReflectionHelpers.getField(minuteChart, "dataList");
        List<Double> ma5 = ReflectionHelpers.getField(minuteChart, "ma5List");
        int last = prices.size() - 1;
        // After two seconds of host time the chart holds 12 prices, so the last index is 11.
        assertEquals(11, last);
        double sum = 0;
        // ma5 at the last point is the mean of that point and the four before it, indices 7 to 11.
        for (int i = last - 4; i <= last; i++) {
            sum += prices.get(i);
        }
        assertEquals(sum / 5, ma5.get(last), 1e-9);

        // no days, as the K line shows before it has any of its own
        ((CandleStickChart) trade.findViewById(R.id.dayCandleStickChart)).updateChart(new ArrayList<DayStock>(), 10);
        ((StickChart) trade.findViewById(R.id.dayStickChart)).updateChart(new ArrayList<DayStock>(), 10);
        minuteChart.updateChart(new ArrayList<Double>(), new ArrayList<Double>(), 240);
        // Each chart is measured and drawn into a 100 by 100 bitmap with empty data; the test
        // passes as long as nothing throws.
        int size = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        for (int id : new int[]{R.id.dayCandleStickChart, R.id.dayStickChart, R.id.minuteChart}) {
            View chart = trade.findViewById(id);
            chart.measure(size, size);
            chart.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        }
    }

    @Test
    public void gameEndShowsTheAwardsAndPaysThePrize() throws Exception {
        TradeActivity trade = enterGame(R.id.rl_beginner);
        click(trade, R.id.ib_more_ranking);
        RankingActivity ranking = next(trade);

        // 180 seconds is the whole game, so the game ends and the trade screen starts the awards
        // screen, closing the ranking too.
        advance(180);
        AwardsActivity awards = next(trade);
        assertTrue("the ranking closes when the time runs out", ranking.isFinishing());
        assertTrue(trade.isFinishing());
        // nobody traded: all tie at 0.00%, in the order they applied
        assertEquals("第1名", text(awards, R.id.tv_rankingNum));
        // Prizes show as doubles: 100, 50 and 20 for the first three places, matching what the
        // beginner room's apply screen listed.
        assertEquals("100.0", text(awards, R.id.tv_reward));
        assertEquals(MoguApp.globalUser.nickName, text(awards, R.id.tv_number1));
        assertEquals("50.0", text(awards, R.id.tv_number2_reward));
        assertEquals("20.0", text(awards, R.id.tv_number3_reward));

        final Funds before = MoguApp.globalFunds;
        click(awards, R.id.ib_confirm);
        // The trade screen was started from the apply screen, so the home screen gets the outcome
        // through the apply screen's result.
        returnTo(main, apply);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MoguApp.globalFunds != before;
            }
        });
        // The fund ends 100 above the 20,000.00 shown to a new player, which is the first prize.
        assertEquals("20,100.00", text(main, R.id.tv_totalFunds));
    }
}
