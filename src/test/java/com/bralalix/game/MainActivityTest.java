/*
 * Drives the app's screens under Robolectric against the harness's game server and checks what
 * they show: the room counts and first prizes on the home screen, a signed-in player's nickname
 * and fund, the cash announcement's rule text and clipboard copy, and the two-press exit. Each
 * test starts MainActivity through the harness and waits for one text field to be filled before it
 * reads the others.
 */
package com.bralalix.game;

import android.content.ClipboardManager;
import android.content.Context;

import com.bralalix.game.module.stockjobbing.ActivityCashAnnouncement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {

    @Test
    public void homeScreenShowsTheRoomsFromTheServer() throws Exception {
        MainActivity main = launchMain();
        waitForText(main, R.id.tv_expert_reward);

        assertTrue(text(main, R.id.tv_beginner_amount).matches("\\d+人已报名"));
        assertTrue(text(main, R.id.tv_expert_amount).matches("\\d+人已报名"));
        // 100, 500 and 5000 are the first prizes of GameServer's beginner, public and expert
        // rooms.
        assertEquals("100", text(main, R.id.tv_beginner_reward));
        assertEquals("500", text(main, R.id.tv_public_reward));
        assertEquals("5000", text(main, R.id.tv_expert_reward));
        assertTrue(visible(main, R.id.logout_layout));
        assertFalse(visible(main, R.id.login_layout));
    }

    @Test
    public void homeScreenShowsTheSavedUsersNicknameAndFund() throws Exception {
        String mobile = signedInPlayer();

        MainActivity main = launchMain();
        waitForText(main, R.id.tv_totalFunds);
        assertTrue(visible(main, R.id.login_layout));
        // GameServer names an account 股友 plus the mobile's last four digits, and for an 11-digit
        // mobile substring(7) yields those same four.
        assertEquals("股友" + mobile.substring(7), text(main, R.id.tv_nickName));
        // The server's starting fund is 2,000,000 fen, which the screen shows in yuan with
        // grouping as 20,000.00.
        assertEquals("20,000.00", text(main, R.id.tv_totalFunds));
    }

    @Test
    public void cashAnnouncementShowsTheRulesAndCopiesTheGroupNumber() throws Exception {
        MainActivity main = launchMain();
        click(main, R.id.tv_news);
        ActivityCashAnnouncement announcement = next(main);

        assertTrue(text(announcement, R.id.tv_cash_rule2).contains("100元"));
        click(announcement, R.id.tv_qq);
        ClipboardManager clipboard = (ClipboardManager) announcement.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("100000000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制QQ群号", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondBackPressWithinTwoSecondsExits() throws Exception {
        MainActivity main = launchMain();
        click(main, R.id.tv_news);
        ActivityCashAnnouncement announcement = next(main);
        advance(3); // the host's clock starts near 0, as no phone's does
        main.onBackPressed();
        assertEquals("再次点击，确认退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // Three more seconds put this press outside the two-second window opened by the earlier
        // press, so it starts a new window instead of exiting.
        advance(3);
        main.onBackPressed();
        assertFalse("a press after 2 s only warns again", main.isFinishing());

        // This press comes with no time advanced, inside the window, so the activity finishes and
        // the announcement opened above it finishes too.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(announcement.isFinishing());
    }
}
