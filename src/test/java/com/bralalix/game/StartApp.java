package com.bralalix.game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way this host runs it: the stand-in game server, then MoguApp and the manifest's
 * launcher activity under Robolectric, and prints what the home screen shows. Run by the README's start
 * command; its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppHarness {
    @Test
    public void start() throws Exception {
        MainActivity main = launchMain();
        // Nothing is printed until tv_expert_reward has text, so all three lines show the room
        // figures the server sent.
        waitForText(main, R.id.tv_expert_reward);
        System.out.println("新手场：" + text(main, R.id.tv_beginner_amount) + "，第一名奖金 " + text(main, R.id.tv_beginner_reward));
        System.out.println("大众场：" + text(main, R.id.tv_public_amount) + "，第一名奖金 " + text(main, R.id.tv_public_reward));
        System.out.println("高手场：" + text(main, R.id.tv_expert_amount) + "，第一名奖金 " + text(main, R.id.tv_expert_reward));
    }
}
