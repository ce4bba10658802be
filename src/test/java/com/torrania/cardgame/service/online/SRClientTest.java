/*
 * Runs SRClient under Robolectric against a GameServer on loopback and checks the exact order of
 * what it tells its GameEventListener. The listener records open, close and failure in a list and
 * only counts messages. The client is given a dead address ahead of the app's first websocket URL,
 * so one open must follow the JoinServer start. Silencing the server and moving the main looper's
 * clock on must add one close. Once the server is stopped, connecting again to the same URL must
 * add one failure and nothing else.
 */
package com.torrania.cardgame.service.online;

import static com.torrania.cardgame.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torrania.cardgame.server.GameServer;
import com.torrania.cardgame.service.GameEventListener;
import com.torrania.cardgameplayofflinefree.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the online client tells its listener, against the game server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SRClientTest {

    @Test
    public void clientTellsOpenCloseAndFailureAndGetsPastARefusedUrl() throws Exception {
        GameServer server = GameServer.launch();
        // The list and the counter are thread-safe because the client's callbacks fill them while
        // waitFor reads them from the test thread.
        List<String> told = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger messages = new AtomicInteger();
        SRClient client = new SRClient(new GameEventListener() {
            public void onOpen() {
                told.add("open");
            }

            public void onMessage(JSONObject message) {
                messages.incrementAndGet();
            }

            public void onClose() {
                told.add("close");
            }

            public void onFailure() {
                told.add("failure");
            }
        });
        // This URL must reach the server launched above, or the wait below never ends.
        String url = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.websocket_urls)[0];
        try {
            // Nothing listens on the first address; the client goes on to the server and stays.
            client.connect(Arrays.asList("ws://127.0.0.1:1", url), "token", SRClient.StartingAction.JoinServer);
            waitFor(() -> server.heard("JoinServer") != null && messages.get() > 0);
            assertEquals(Arrays.asList("open"), told);

            // The server falls silent: 8 s after its last message the client drops the connection.
            server.silent = true;
            waitFor(() -> {
                // Each poll moves the main looper's clock on by 9 s, past the 8 s limit, so a
                // delayed task posted there becomes due and can run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
                return told.size() > 1;
            });
            assertEquals(Arrays.asList("open", "close"), told);
        } finally {
            // This sits in finally so the server stops even when an assertion fails. Stopping it
            // is also what makes the next connect fail.
            server.stop();
        }
        // The same URL now has no server behind it, so exactly one failure must be added and no
        // further open.
        client.connect(Arrays.asList(url), "token", SRClient.StartingAction.JoinServer);
        waitFor(() -> told.size() > 2);
        assertEquals(Arrays.asList("open", "close", "failure"), told);
    }
}
