/*
 * Tests the app's network layer against the game server the harness starts: the callback flattens
 * each answer into one string of tag, code, message, position and data, and adds it to answers in
 * arrival order. One test shows that an unknown path comes back as code -1 with a message, still
 * carrying the caller's tag, position and data. The other shows that a request cancelled before it
 * is answered never reaches the callback, while a later request does.
 */
package com.bralalix.game;

import com.bralalix.game.api.ApiCallback;
import com.bralalix.game.api.ApiNetworkImpl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiNetworkImplTest extends AppHarness {
    private final List<String> answers = new ArrayList<>();
    private final ApiNetworkImpl network = new ApiNetworkImpl(new ApiCallback() {
        @Override
        public void parseJson(int code, JSONObject response, String tag, int pos, Object data) {
            answers.add(tag + " " + code + " " + response.optString("msg") + " " + pos + " " + data);
        }
    });

    @Test
    public void aFailedRequestReachesTheScreenWithACodeAndAMessage() throws Exception {
        network.loadApiData("/no/such/call", new HashMap<String, String>(), "tag", 3, "data", ApiNetworkImpl.Request.Post);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !answers.isEmpty();
            }
        });
        assertEquals("tag -1 网络连接失败，请稍后重试 3 data", answers.get(0));
    }

    @Test
    public void cancelledRequestsAreNotAnswered() throws Exception {
        network.loadApiData("/intf/app/game/gameStatForIndex", new HashMap<String, String>(), "dropped", -1, null, ApiNetworkImpl.Request.Post);
        // Cancels the request made just before; the request made after this must still be
        // answered.
        network.cancelAllRequest(null);
        network.loadApiData("/intf/app/game/gameStatForIndex", new HashMap<String, String>(), "kept", -1, null, ApiNetworkImpl.Request.Post);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !answers.isEmpty();
            }
        });
        // Waits again after the first answer, so an answer to the cancelled request that arrives
        // late would still be counted and fail the size check.
        Thread.sleep(200);
        idle();
        assertEquals(1, answers.size());
        assertTrue(answers.get(0).startsWith("kept 0"));
    }
}
