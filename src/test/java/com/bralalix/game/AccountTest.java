/*
 * Robolectric tests that drive the account screens as a player would: signing in, registering from
 * the home screen and from the login screen, finding a lost password with an SMS code, and signing
 * out. Most tests first register a fresh mobile through the harness and then sign out when they
 * need a signed-out start. Each step clicks and types into real views and then spins the main
 * looper until a toast, a filled text or a finishing screen shows that the server has answered.
 * Screen results are handed back by hand with returnTo, child before parent, as the system would
 * deliver them.
 */
package com.bralalix.game;

import android.app.Dialog;
import android.widget.PopupWindow;

import com.bralalix.game.models.AccountInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppHarness {

    /**
     * Runs before every test, after the harness's own setup; every media source is given a 1000 ms
     * duration and no preparation delay, so the sound played with the register reward can be
     * created.
     */
    @Before
    public void knowTheRewardSound() {
        // a setting of the host: MediaPlayer.create plays only media the host was told of
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
    }

    /**
     * Submits the credentials but does not wait for an answer, so each caller then waits for a
     * toast or for the login screen to finish.
     */
    private static LoginActivity signIn(MainActivity main, String mobile, String password) throws Exception {
        click(main, R.id.login);
        LoginActivity login = next(main);
        type(login, R.id.editAccount, mobile);
        type(login, R.id.editPassword, password);
        click(login, R.id.ib_login);
        return login;
    }

    /** The reward shows, and the app's own timer closes it before the test ends. */
    private static void assertRewardShownThenClosed() throws Exception {
        // The reward is taken to be the last popup window that the application shadow recorded;
        // null means no popup was shown at all.
        final PopupWindow reward = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(reward != null && reward.isShowing());
        // The popup is polled while the looper runs, so the app's own delayed close gets its turn;
        // toString becomes the failure message if the popup is still open after waitUntil's
        // roughly ten seconds.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !reward.isShowing();
            }

            @Override
            public String toString() {
                return "the register reward closing by itself";
            }
        });
    }

    @Test
    public void signInSavesTheUserAndTheHomeScreenShowsTheirFund() throws Exception {
        // Registering signs the player in, so signing out here leaves an existing account on a
        // signed-out home screen.
        String mobile = signedInPlayer();
        AccountInfo.signOut(RuntimeEnvironment.getApplication());
        MainActivity main = launchMain();

        LoginActivity login = signIn(main, mobile, "secret");
        // Signing in finishes the login screen; its result reaches the home screen only through
        // returnTo, and only after that does the home screen fill the fund.
        waitForFinish(login);
        returnTo(main, login);
        waitForText(main, R.id.tv_totalFunds);

        assertTrue(AccountInfo.isLogin(main));
        assertEquals(mobile, MoguApp.globalUser.mobile);
        assertEquals(mobile, AccountInfo.loadUser(main).mobile);
        assertTrue(visible(main, R.id.login_layout));
        // The nickname ends with the mobile from index 7 on: for 13800000001 that is 0001.
        assertEquals("股友" + mobile.substring(7), text(main, R.id.tv_nickName));
        assertEquals("20,000.00", text(main, R.id.tv_totalFunds));
        assertNull("signing in is no registration: no reward", shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void signInRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        String mobile = signedInPlayer();
        AccountInfo.signOut(RuntimeEnvironment.getApplication());
        MainActivity main = launchMain();

        // An empty password is refused at once, so this toast is read without waiting.
        LoginActivity login = signIn(main, mobile, "");
        assertEquals("账号密码不能空", ShadowToast.getTextOfLatestToast());

        // A wrong password needs the server's answer; afterwards the screen stays open and the
        // player is still signed out.
        type(login, R.id.editPassword, "wrong");
        click(login, R.id.ib_login);
        waitForToast("手机号码或密码错误");
        assertFalse(login.isFinishing());
        assertFalse(AccountInfo.isLogin(login));
    }

    @Test
    public void registerFromTheHomeScreenSignsInAndShowsTheReward() throws Exception {
        MainActivity main = launchMain();
        click(main, R.id.register);
        PhoneRegisterActivity register = next(main);
        String mobile = newMobile();
        register(register, mobile, "secret");
        // The register screen reports RESULT_OK, and it is this result, once returned, that leads
        // the home screen to show the reward.
        assertEquals(PhoneRegisterActivity.RESULT_OK, shadowOf(register).getResultCode());

        returnTo(main, register);
        assertRewardShownThenClosed();
        waitForText(main, R.id.tv_totalFunds);
        assertEquals(mobile, MoguApp.globalUser.mobile);
        assertEquals("20,000.00", text(main, R.id.tv_totalFunds));
    }

    @Test
    public void registerFromTheLoginScreenPassesTheResultBack() throws Exception {
        MainActivity main = launchMain();
        click(main, R.id.login);
        LoginActivity login = next(main);
        click(login, R.id.register);
        PhoneRegisterActivity register = next(login);
        register(register, newMobile(), "secret");

        // The result takes two hops: the register result finishes the login screen, and the login
        // screen's own result then reaches the home screen and brings up the reward.
        returnTo(login, register);
        assertTrue(login.isFinishing());
        returnTo(main, login);
        assertRewardShownThenClosed();
        assertTrue(AccountInfo.isLogin(main));
    }

    @Test
    public void registerRefusesAWrongCodeAndANumberRegisteredAlready() throws Exception {
        String registered = signedInPlayer();
        // Started with no Intent and no parent screen, since only the toasts matter here.
        PhoneRegisterActivity register = start(PhoneRegisterActivity.class, null);
        type(register, R.id.editAccount, registered);
        // Asking for a code for a number that is already registered is turned down.
        click(register, R.id.ib_code);
        waitForToast("该手机号码已注册");

        String mobile = newMobile();
        type(register, R.id.editAccount, mobile);
        click(register, R.id.ib_code);
        waitForToast("获取验证码成功");
        String code = smsCode(mobile);
        // A six-digit code sure to differ from the one sent: 111111 if the sent code is 000000,
        // otherwise 000000.
        type(register, R.id.editCode, code.equals("000000") ? "111111" : "000000");
        type(register, R.id.editPassword, "secret");
        click(register, R.id.ib_register);
        waitForToast("验证码错误");
        assertFalse(register.isFinishing());
    }

    @Test
    public void findPasswordSetsANewPasswordForSigningIn() throws Exception {
        String mobile = signedInPlayer();
        AccountInfo.signOut(RuntimeEnvironment.getApplication());
        MainActivity main = launchMain();
        click(main, R.id.login);
        LoginActivity login = next(main);
        click(login, R.id.forgetPassword);
        FindPasswordActivity find = next(login);

        type(find, R.id.editAccount, mobile);
        click(find, R.id.ib_code);
        waitForToast("获取验证码成功");
        // The code button stays off during the wait; after one second of host time the countdown
        // shows a number from 50 to 59.
        assertFalse(find.findViewById(R.id.ib_code).isEnabled());
        advance(1);
        assertTrue(text(find, R.id.tv_remaining).matches("5\\d秒后重新获取"));

        type(find, R.id.editCode, smsCode(mobile));
        click(find, R.id.ib_next);
        ResetPasswordActivity reset = next(find);
        // The reset screen learns whose password to change from the mobile put under
        // IntentCommon.MOBILE_KEY.
        assertEquals(mobile, reset.getIntent().getStringExtra(IntentCommon.MOBILE_KEY));
        type(reset, R.id.editPassword, "newSecret");
        click(reset, R.id.ib_confirm);
        waitForFinish(reset);
        // Handing back the reset result finishes the find-password screen as well, which leaves
        // the login screen on top.
        returnTo(find, reset);
        assertTrue(find.isFinishing());

        // Back on the login screen the old password is now refused and only the new one signs in.
        type(login, R.id.editAccount, mobile);
        type(login, R.id.editPassword, "secret");
        click(login, R.id.ib_login);
        waitForToast("手机号码或密码错误");
        type(login, R.id.editPassword, "newSecret");
        click(login, R.id.ib_login);
        waitForFinish(login);
        assertTrue(AccountInfo.isLogin(login));
    }

    @Test
    public void findPasswordChecksItsFieldsAndTheCode() throws Exception {
        String mobile = signedInPlayer();
        FindPasswordActivity find = start(FindPasswordActivity.class, null);
        // The empty-field checks answer at once with a toast, before any request is made.
        click(find, R.id.ib_code);
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());

        type(find, R.id.editAccount, mobile);
        click(find, R.id.ib_next);
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        click(find, R.id.ib_code);
        waitForToast("获取验证码成功");
        type(find, R.id.editCode, smsCode(mobile).equals("000000") ? "111111" : "000000");
        click(find, R.id.ib_next);
        waitForToast("验证码错误");
        // A wrong code must not open the reset screen.
        assertNull(shadowOf(find).getNextStartedActivity());

        // Sixty seconds of host time end the wait that began with the code request.
        advance(60);
        assertTrue("after the wait the code can be asked again", find.findViewById(R.id.ib_code).isEnabled());
    }

    @Test
    public void signOutAfterConfirmingShowsTheSignedOutHomeScreen() throws Exception {
        // The registered player is still signed in, so the home screen opens in its signed-in
        // layout.
        signedInPlayer();
        MainActivity main = launchMain();
        assertTrue(visible(main, R.id.login_layout));

        click(main, R.id.ib_signout);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // Sign-out happens only through the dialog's confirm button; performClick returning true
        // shows that a listener is set on it.
        assertTrue(confirm.findViewById(R.id.ib_confirm).performClick());

        assertFalse(confirm.isShowing());
        assertFalse(AccountInfo.isLogin(main));
        assertTrue(visible(main, R.id.logout_layout));
        assertFalse(visible(main, R.id.login_layout));
    }
}
