/*
 * Shared base for the Robolectric tests. Before each test it clears the screen map and, only once
 * thanks to a static flag, wraps System.out so that all output is also kept in memory, then starts
 * GameServer on the port of the app's api_base_url; smsCode later reads the codes the server
 * prints. Screens are built with ActivityController and kept in a map from activity to controller,
 * so next, returnTo and destroy can pause, resume and destroy them in the order the system would.
 * The waiting helpers spin the main looper and sleep between polls until a condition holds, which
 * gives work off the main thread time to finish.
 */
package com.bralalix.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bralalix.server.GameServer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in game server once on the port of the app's base address, reads the SMS it prints,
 * and moves through the app's screens as the app chains them.
 */
public abstract class AppHarness {
    /**
     * Everything printed since the server started; writes and reads both lock on it, as printing
     * and smsCode can run on different threads.
     */
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * Controllers of the screens started in the current test; next, returnTo and destroy need the
     * screen they are given to be in here.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    /**
     * Static, so the output wrapper and the server are set up only once for all tests that share
     * this class.
     */
    private static boolean serverStarted;
    /**
     * Counter behind newMobile; it is never reset, so numbers are not repeated while the server
     * keeps its accounts.
     */
    private static int mobiles;

    @Before
    public void startServer() throws Exception {
        controllers.clear();
        if (!serverStarted) {
            final PrintStream out = System.out;
            // Each write goes both to the real console and to the in-memory copy; the PrintStream
            // flushes on each line.
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    // Single bytes go through the array write, so both targets receive them.
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] bytes, int offset, int length) {
                    out.write(bytes, offset, length);
                    synchronized (console) {
                        console.write(bytes, offset, length);
                    }
                }
            }, true));
            String baseUrl = RuntimeEnvironment.getApplication().getString(R.string.api_base_url);
            // The server listens on the port of the base URL, so the app's requests reach it
            // unchanged.
            GameServer.start(Uri.parse(baseUrl).getPort());
            serverStarted = true;
        }
    }

    protected static MainActivity launchMain() throws Exception {
        // Uses the launcher activity named in the manifest, so the tests open the same first
        // screen the system would.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("the manifest names a launcher activity", launch);
        return (MainActivity) start(launch);
    }

    /** Runs the main thread until an answer of the server has filled the text at {@code id}. */
    protected static void waitForText(final Activity activity, final int id) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !text(activity, id).isEmpty();
            }
        });
    }

    private static Activity start(Intent intent) throws Exception {
        // Builds the screen class named in the Intent's component and passes the Intent on, so its
        // extras reach the new screen.
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the screen is live and
        // its views are laid out when it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The screen that {@code from} started last, created as the system would from its Intent. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(final Activity from) throws Exception {
        // Waits until from has started a screen; toString adds the last toast to the failure
        // message, which often shows why no screen opened.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }

            @Override
            public String toString() {
                return "a next screen from " + from + ", last toast " + ShadowToast.getTextOfLatestToast();
            }
        });
        // Takes the Intent off the queue, so the next call only sees screens started after this
        // one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The parent is paused, as when another screen covers it; returnTo resumes it later.
        controllers.get(from).pause();
        return (T) start(intent);
    }

    /** Hands the finished {@code child}'s result back to the screen that started it. */
    protected static void returnTo(Activity parent, Activity child) {
        // Only a finishing screen hands back a result; receiveResult matches the child's Intent to
        // the request the parent made and delivers the code and data to its onActivityResult.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Resuming after the result follows the system's order: the parent gets the result before
        // onResume.
        controllers.get(parent).resume();
    }

    /** Destroys the finished {@code activity}, as the system does. */
    protected static void destroy(Activity activity) {
        controllers.get(activity).destroy();
    }

    protected static void click(Activity activity, int id) {
        // performClick returns false when no click listener is set, so clicking a view without a
        // handler fails the test.
        assertTrue(activity.findViewById(id).performClick());
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static void idle() {
        // Runs the tasks on the main looper that are already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the host's clock, running what falls due on the main thread. */
    protected static void advance(long seconds) {
        // Delayed tasks such as countdowns and game timers run as the clock passes their due time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the main thread until the server's answers have made {@code condition} true. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // At most 1000 rounds of idle, check and a 10 ms sleep, about ten seconds, before failing
        // with the condition's toString.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("the app did not get there: " + condition);
    }

    /** Runs the main thread until a new toast shows {@code text}. */
    protected static void waitForToast(final String text) throws Exception {
        // The latest toast is noted first, so an older toast with the same text does not count as
        // the new one.
        final Toast before = ShadowToast.getLatestToast();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != before && text.equals(ShadowToast.getTextOfLatestToast());
            }

            @Override
            public String toString() {
                return "toast " + text + ", last was " + ShadowToast.getTextOfLatestToast();
            }
        });
    }

    protected static void waitForFinish(final Activity activity) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }

            @Override
            public String toString() {
                return activity + " finishing, last toast " + ShadowToast.getTextOfLatestToast();
            }
        });
    }

    protected static String newMobile() {
        // Pre-increment gives 13800000001 first, then 13800000002, and so on, each 11 digits long
        // up to 9999 calls.
        return String.format("1380000%04d", ++mobiles);
    }

    /** The last SMS code that the server sent to {@code mobile}. */
    protected static String smsCode(String mobile) {
        String printed;
        synchronized (console) {
            // Copies the output under the lock and then searches the copy without holding it.
            printed = console.toString();
        }
        // Finds the mobile followed by the first run of six digits with only non-digits between
        // them: in "13800000003 code 482913" that is 482913.
        Matcher matcher = Pattern.compile(Pattern.quote(mobile) + "\\D*?(\\d{6})").matcher(printed);
        String code = null;
        // Keeps the last match, so a second request for the same number gives the newest code.
        while (matcher.find()) {
            code = matcher.group(1);
        }
        assertNotNull("an SMS went to " + mobile, code);
        return code;
    }

    /** Registers {@code mobile} on the register screen, the way a new player does. */
    protected static PhoneRegisterActivity register(PhoneRegisterActivity register, String mobile, String password) throws Exception {
        type(register, R.id.editAccount, mobile);
        click(register, R.id.ib_code);
        // The code can be read only after the server has printed it, so the test waits for the
        // toast that answers the code request.
        waitForToast("获取验证码成功");
        type(register, R.id.editCode, smsCode(mobile));
        type(register, R.id.editPassword, password);
        click(register, R.id.ib_register);
        // The screen finishes only once the server has accepted the registration.
        waitForFinish(register);
        return register;
    }

    /** A new player, registered and so signed in. */
    protected static String signedInPlayer() throws Exception {
        String mobile = newMobile();
        // The register screen here has no parent, so its result goes nowhere; the sign-in it
        // leaves behind is what callers rely on.
        register(start(PhoneRegisterActivity.class, null), mobile, "secret");
        return mobile;
    }
}
