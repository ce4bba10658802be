/*
 * Drives the card game's online mode end to end under Robolectric. Each test saves a mode and
 * sign-in system, launches SRActivity and signs in with Facebook or Google. It then works the
 * lobby, tables, settings, partners and challenges against a GameServer on loopback that answers
 * and records the JSON actions it hears. Checks read the screen as text gathered from the activity
 * and every shown dialog, or read what the server heard. The static fields are shared by every
 * helper, so start must run before any helper touches the server, and stop tears it down so the
 * next test can bind again.
 */
package com.torrania.cardgame;

import static com.torrania.cardgame.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.torrania.cardgame.server.GameServer;
import com.torrania.cardgame.service.Interaction.LoginSystem;
import com.torrania.cardgame.service.Interaction.Mode;
import com.torrania.cardgame.service.offline.JsonUtil;
import com.torrania.cardgame.store.FileStorage;
import com.torrania.cardgame.view.BidButton;
import com.torrania.cardgame.view.CardView;
import com.torrania.cardgame.view.ChallengeDialog;
import com.torrania.cardgame.view.ChatDialog;
import com.torrania.cardgame.view.LeaderBoardDialog;
import com.torrania.cardgame.view.LoginTask;
import com.torrania.cardgame.view.MessageDialog;
import com.torrania.cardgame.view.OnlineSettingsDialog;
import com.torrania.cardgame.view.PartnerInvitationPopup;
import com.torrania.cardgame.view.PlayerRatingDialog;
import com.torrania.cardgame.view.RatingDialog;
import com.torrania.cardgame.view.RoundResultDialog;
import com.torrania.cardgame.view.SRChallengeSummaryPopup;
import com.torrania.cardgame.view.SelectModeDialog;
import com.torrania.cardgame.view.SelectPartnerDialog;
import com.torrania.cardgame.view.TableDialog;
import com.torrania.cardgame.view.WeeklyReportDialog;
import com.torrania.cardgameplayofflinefree.R;

import java.net.URI;
import java.time.Duration;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Online play from SRActivity against the game server stand-in on loopback, with the Facebook and
 * Google stand-ins. The client's sockets answer on their own threads, so the main looper is run in
 * short steps (a long jump of the clock would fire the client's 8 s silence timeout).
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {
    /**
     * Set by start; a test may stop it and set it null itself, which is why stop checks for null
     * before stopping.
     */
    static GameServer server;
    /**
     * Null until a test launches the activity; screen() then reports an empty menu instead of
     * failing.
     */
    static SRActivity activity;

    @Before
    public void start() throws Exception {
        // Both fields are cleared so nothing from the previous test is reused, and the launch loop
        // below runs until server is no longer null.
        activity = null;
        server = null;
        // Recorded Graph requests and the current token would otherwise leak between tests; a test
        // that needs a token sets its own after this.
        GraphRequest.graph.clear();
        AccessToken.setCurrentAccessToken(null);
        // Another run on this machine may hold the fixed loopback ports for a while.
        for (int i = 0; server == null; i++) {
            // A failed bind only ends the loop with an exception once the retries run out.
            try {
                server = GameServer.launch();
            } catch (java.io.IOException e) {
                // Up to 600 retries spaced 200 ms apart, about two minutes of waiting, then the
                // last IOException fails the test.
                if (i == 600) throw e;
                Thread.sleep(200);
            }
        }
    }

    @After
    public void stop() throws Exception {
        // Runs before the null check, so clients are disconnected even when the test already
        // stopped the server.
        disconnectAll();
        if (server != null) server.stop();
    }

    // ----- helpers -----

    static void waitForText(String text) {
        // Matches against the whole screen, so text in any shown dialog counts, including one
        // lying behind the top dialog.
        waitFor(() -> screen().contains(text));
    }

    /** What the activity and every open dialog show. */
    static String screen() {
        // Menu text comes first, then each dialog under a header line, for example "---
        // ChatDialog" followed by that dialog's texts; with no activity the menu part is empty.
        StringBuilder s = new StringBuilder(activity == null ? "" : texts(menu()));
        for (Dialog d : dialogs()) s.append("--- ").append(d.getClass().getSimpleName()).append('\n').append(texts(decor(d)));
        return s.toString();
    }

    /**
     * Needs a launched activity; it dereferences activity without a null check.
     */
    static View menu() {
        return activity.getWindow().getDecorView();
    }

    static void click(View v) {
        // The screen text is the failure message, so a missing view reports what was showing
        // instead.
        assertNotNull(screen(), v);
        // Idling runs only work already posted to the main looper; socket replies that arrive
        // later still need waitFor.
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view and checks the progress it shows before the app runs on. */
    static void tapShows(View v, String progress) {
        // The progress is checked before idling because letting the app run on may replace or
        // dismiss it.
        assertNotNull(screen(), v);
        v.performClick();
        assertTrue(screen(), screen().contains(progress));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view with this content description, or button with this text. */
    static View labelled(View root, String label) {
        // The first match in the order find returns wins; String.valueOf turns a missing
        // description into "null", so views without one do not match ordinary labels.
        for (View v : find(root, View.class)) {
            if (label.equals(String.valueOf(v.getContentDescription()))
                    || v instanceof Button && label.equals(((Button) v).getText().toString())) return v;
        }
        // Callers use the null result both to fail a click and to assert that a label is absent.
        return null;
    }

    /** The device's back key on the dialog. */
    static void backKey(Dialog d) {
        // Goes through the dialog's own back handling, unlike back(), which taps a button.
        d.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the dialog's back button. */
    static void back(Dialog d) {
        // Dialogs carry one of two back button ids; the navigation one is tried first, and the
        // dialog must be closed after the tap.
        View button = d.findViewById(R.id.navigationBackBtn);
        click(button != null ? button : d.findViewById(R.id.backButton));
        assertFalse(d.isShowing());
    }

    static <T extends Dialog> T dialog(Class<T> type) {
        // Keeps the last match in the order dialogs() lists them, so when two tables are listed
        // the later one comes back; null when there is none.
        T found = null;
        for (Dialog d : dialogs()) if (type.isInstance(d)) found = type.cast(d);
        return found;
    }

    /** Taps the row of a list that shows the text (and checks the progress it shows). */
    static void pick(Dialog d, String text, String... progress) {
        // Only rows that exist as children of the list are searched, so a row not laid out cannot
        // be picked.
        for (ListView list : find(decor(d), ListView.class)) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (texts(row).contains(text)) {
                    // The row is clicked at its adapter position, found from the view, with an id
                    // of 0.
                    list.performItemClick(row, list.getPositionForView(row), 0);
                    // As in tapShows, the progress texts must be showing before the looper is
                    // idled.
                    for (String p : progress) assertTrue(screen(), screen().contains(p));
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        // Fails with the row text and the full screen when no list has a matching row.
        throw new AssertionError("no row " + text + " in\n" + screen());
    }

    /**
     * Pairs alternate key and value, e.g. json("a", 1, "b", "x") gives {"a":1,"b":"x"}.
     */
    static JSONObject json(Object... pairs) {
        return put(new JSONObject(), pairs);
    }

    static JSONObject put(JSONObject o, Object... pairs) {
        // Keys must be Strings or the cast throws, and an odd number of arguments runs past the
        // array's end.
        for (int i = 0; i < pairs.length; i += 2) JsonUtil.putValue(o, (String) pairs[i], pairs[i + 1]);
        // Returns o itself, so it can be chained onto an object another call returns.
        return o;
    }

    /** The game request the Facebook stand-in recorded with this message or data. */
    static JSONObject request(String key, String value) {
        // Values that are not JSONObjects, such as the friends list array, are skipped, and the
        // first object whose key holds the value is returned.
        for (Object node : GraphRequest.graph.values()) {
            if (node instanceof JSONObject && value.equals(((JSONObject) node).optString(key))) return (JSONObject) node;
        }
        // Serves as an assertion: a missing request fails with everything recorded.
        throw new AssertionError("no request with " + key + " " + value + " in " + GraphRequest.graph);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The lobby shows this text, so seeing it is the sign that the online menu is up.
     */
    static final String LOBBY = "Change your Online Settings";

    /** With Online saved as the mode, picks the sign-in in the login dialog and waits for the lobby. */
    static void online(String system) {
        // With Online saved and no sign-in system saved, launch opens the login dialog rather than
        // the mode choice.
        FileStorage.save(app(), "Mode", Mode.Online);
        activity = launch().get();
        assertTrue(screen(), top() instanceof LoginTask);
        // The login dialog's buttons are found by the system name, such as "Facebook" or "Google".
        click(labelled(decor(top()), system));
        // Sign-in has finished only once the lobby text appears.
        waitForText(LOBBY);
        // The lobby's first event closes the progress that the sign-in opened.
        assertTrue(ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> texts(decor(d)).contains("Login to spades server...")));
    }

    static void setNetwork(NetworkInfo.State state) {
        // Every NetworkInfo the manager lists is set, so the app sees the same state whichever
        // network it asks about.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) shadowOf(info).setConnectionStatus(state);
    }

    static TableDialog joinTable() {
        // The join progress must show at once, before the table arrives from the server.
        tapShows(labelled(menu(), "play"), "Joining table...");
        // The table dialog opens only after the server's answer, which arrives on a socket thread.
        waitFor(() -> dialog(TableDialog.class) != null);
        return dialog(TableDialog.class);
    }

    // ----- jobs -----

    @Test
    public void goingOnlineWithFacebookShowsTheOnlineMenu() {
        // Facebook sign-in is followed by checks on the lobby sections and on each dialog its
        // buttons open.
        online("Facebook");
        String menu = texts(menu());
        assertTrue(menu, menu.startsWith("ONLINE"));
        assertTrue(menu, menu.contains("players are playing online now."));
        assertNotNull("Partner for Facebook", labelled(menu(), "partner"));
        assertTrue(menu, menu.contains("Challenges") && menu.contains("of your free coins left"));
        assertTrue(menu, menu.contains("Ratings") && menu.contains("Leader Board") && menu.contains("Weekly chart for week ending on"));
        assertTrue(menu, menu.contains("You are logged in as Local Player"));
        // The server must have received the current Facebook token as the socketToken of
        // JoinServer.
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), server.heard("JoinServer").optString("socketToken"));
        // An activity result reaches the Facebook presenter's callback manager.
        activity.onActivityResult(64206, Activity.RESULT_CANCELED, null);

        // Ratings' More comes first, the leader board's last.
        click(labelled(menu(), "more"));
        // Each dialog is checked, then closed with its back button before the next one opens.
        assertTrue(screen(), texts(decor(dialog(RatingDialog.class))).contains("Beginner"));
        back(dialog(RatingDialog.class));
        click(image(menu(), R.drawable.more_btn));
        assertTrue(screen(), texts(decor(dialog(LeaderBoardDialog.class))).contains("Top players"));
        back(dialog(LeaderBoardDialog.class));
        click(labelled(menu(), "weekly chart"));
        assertTrue(screen(), texts(decor(dialog(WeeklyReportDialog.class))).contains("Most Active Players"));
        back(dialog(WeeklyReportDialog.class));
        click(image(menu(), R.drawable.settings_btn));
        // The settings dialog is left open; stop() tears down the connection.
        assertTrue(screen(), texts(decor(dialog(OnlineSettingsDialog.class))).contains("Sound is enable in online games."));
    }

    @Test
    public void savedGoogleSignInGoesStraightToTheMenuWithoutPartner() {
        FileStorage.save(app(), "Mode", Mode.Online);
        FileStorage.save(app(), "LoginSystem", LoginSystem.Google);
        activity = launch().get();
        assertNull(dialog(LoginTask.class));
        waitForText(LOBBY);
        // The partner button and its hint appear only for Facebook.
        assertNull(labelled(menu(), "partner"));
        assertFalse(screen(), screen().contains("Tap on partner"));
        String account = com.google.android.gms.plus.Plus.accountName;
        // The shown name is the account up to its '@'; an account without '@' would make substring
        // throw.
        assertTrue(screen(), screen().contains("You are logged in as " + account.substring(0, account.indexOf('@'))));
        // The socketToken sent to the server carries the Google account.
        assertTrue(server.heard("JoinServer").optString("socketToken").contains(account));

        // Google gives no friends: Create opens the picker with only the invite box.
        click(image(menu(), R.drawable.challenge_btn));
        // The challenge menu must be open before its Create button can be found.
        waitFor(() -> dialog(ChallengeDialog.class) != null);
        click(decor(dialog(ChallengeDialog.class)).findViewById(R.id.createBtn));
        waitFor(() -> dialog(SelectPartnerDialog.class) != null);
        // No friends query runs for Google, so its progress text is never shown.
        assertFalse(screen(), screen().contains("Querying Friends..."));
    }

    @Test
    public void googleSignInFailuresWaitForTheirResolution() {
        FileStorage.save(app(), "Mode", Mode.Online);
        FileStorage.save(app(), "LoginSystem", LoginSystem.Google);
        // Play Services out of date: its own dialog tells so.
        com.google.android.gms.auth.GoogleAuthUtil.failure = new GooglePlayServicesAvailabilityException(2, "update", null);
        // Launch runs with the Play Services failure already set, so the first sign-in hits it.
        activity = launch().get();
        // Both the Play Services message and the general connection error must appear.
        waitForText("Google Play services are not available (error 2).");
        waitForText("Unable to connect to Spades Reflex Servers.");

        // Access to grant: the recovery screen's OK retries, with no error meanwhile.
        com.google.android.gms.auth.GoogleAuthUtil.failure = new UserRecoverableAuthException("consent", new Intent("consent"));
        // Retry runs with the recoverable failure set, which starts the consent screen instead of
        // showing an error.
        click(image(decor(top()), R.drawable.retry_btn));
        // Waits until the activity has started something for a result, which is the consent
        // intent.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // Granting consent with RESULT_OK lets sign-in continue to the lobby.
        shadowOf(activity).receiveResult(new Intent("consent"), Activity.RESULT_OK, null);
        waitForText(LOBBY);
        // Exactly one connection error was shown, the one from the first failure, so recovery
        // added none.
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> texts(decor(d)).contains("Unable to connect to Spades Reflex Servers.")).count());

        // A sign-in resolution that the user cancels can start again.
        GooglePlusPresenter google = (GooglePlusPresenter) activity.socialLogin;
        // A failure that carries a PendingIntent has a resolution for the presenter to start.
        ConnectionResult failed = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                PendingIntent.getActivity(app(), 0, new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE));
        google.onConnectionFailed(failed);
        // The first resolution request is kept so a later one can be told apart from it.
        Object first = shadowOf(activity).getLastIntentSenderRequest();
        assertNotNull(first);
        // Cancelling the resolution, with request code 0, must leave the presenter able to start
        // another.
        activity.onActivityResult(0, Activity.RESULT_CANCELED, null);
        google.onConnectionFailed(failed);
        // A different request object proves a second resolution was started after the cancel.
        assertNotSame(first, shadowOf(activity).getLastIntentSenderRequest());

        // A failure that nothing can resolve shows the connection error.
        google.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null));
        // With no PendingIntent there is nothing to start, so the error dialog is on top.
        assertTrue(screen(), texts(decor(top())).contains("Unable to connect to Spades Reflex Servers."));
    }

    @Test
    public void playingOnlineSendsBidsCardsChatAndRatings() {
        online("Facebook");
        // Chat, card play and rating are checked at the same table.
        TableDialog table = joinTable();
        View t = decor(table);
        assertTrue(screen(), texts(t).contains("Tap on Ready"));
        // Ready starts the deal; bid buttons appear once the server's answer has arrived.
        click(image(t, R.drawable.ready_btn));
        waitFor(() -> !find(t, BidButton.class).isEmpty());
        for (BidButton b : find(t, BidButton.class)) {
            // Bid 3 is tapped twice, as playing takes two taps.
            if (b.getBid() == 3) {
                click(b);
                click(b);
            }
        }
        // After the bid the prompt moves to card play, and South's count shows 0 tricks of 3.
        waitFor(() -> texts(t).startsWith("Tap twice on the card you want to play.\n0/3"));
        assertEquals("3", server.heard("Bid").optString("bid"));
        // Only playable cards have click listeners, so the first such card is a legal play.
        CardView card = find(t, CardView.class).stream().filter(View::hasOnClickListeners).findFirst().get();
        click(card);
        click(card);
        waitFor(() -> server.heard("PlayCard") != null);
        // The server must have heard exactly the card that was tapped.
        assertEquals(card.getCard(), server.heard("PlayCard").optString("card"));

        click(image(t, R.drawable.chat_btn));
        ChatDialog chat = dialog(ChatDialog.class);
        ((EditText) chat.findViewById(R.id.chatEditTxt)).setText("hello");
        // Sending also reports typing to the server, and the message comes back as a chat line.
        click(chat.findViewById(R.id.sendBtn));
        waitForText("Player 1 said\nhello");
        assertNotNull(server.heard("StartedTyping"));
        back(chat);
        // The others at the table speak and type.
        server.push(json("eventName", "Chat", "position", 2, "name", "North", "message", "hi there"));
        // Another seat starting to type shows a gesture on the table.
        server.push(json("eventName", "StartedTyping", "position", 1));
        waitFor(() -> image(t, R.drawable.chat_gesture) != null);
        click(image(t, R.drawable.chat_btn));
        // Reopening chat shows the message from North.
        waitForText("North said\nhi there");
        back(dialog(ChatDialog.class));

        // The smiley opens the player rating, which starts neutral and changes with a thumbs up.
        click(image(t, R.drawable.smiley_happy_green));
        PlayerRatingDialog rating = dialog(PlayerRatingDialog.class);
        assertTrue(screen(), texts(decor(rating)).contains("You are neutral to this player."));
        click(image(decor(rating), R.drawable.thumbs_up));
        waitForText("You prefer this player.");
        click(image(decor(rating), R.drawable.ok_btn));

        // Leaving shows its progress at once and returns to the lobby only after the server
        // answers.
        tapShows(image(t, R.drawable.leave_table_btn), "Leaving table...");
        waitFor(() -> dialog(TableDialog.class) == null && screen().contains(LOBBY));
        // The server must have heard LeaveTable.
        assertNotNull(server.heard("LeaveTable"));
    }

    @Test
    public void tableEventsWaitForTheTurnInProgressAndAScoreTapNeedsNoSummary() {
        online("Facebook");
        // Events that arrive during South's turn to bid are queued until South bids.
        TableDialog table = joinTable();
        View t = decor(table);
        click(image(t, R.drawable.ready_btn));
        waitFor(() -> !find(t, BidButton.class).isEmpty());
        // While South is to bid, West leaves and North bids: both wait for South's bid.
        server.push(json("eventName", "PlayerLeft", "position", 1));
        // Pushed over one connection, these arrive in order, so seeing the typing gesture means
        // the earlier two have arrived.
        server.push(json("eventName", "PlayerBids", "position", 2, "bid", 4));
        server.push(json("eventName", "StartedTyping", "position", 3));
        waitFor(() -> image(t, R.drawable.chat_gesture) != null);
        // North's count still shows " ?/? " because North's bid waits behind South's turn.
        assertEquals(" ?/? ", OfflineJobsTest.seatView("trickCountTexts", Side.North).getText().toString());
        for (BidButton b : find(t, BidButton.class)) {
            if (b.getBid() == 3) {
                click(b);
                click(b);
            }
        }
        // Once South bids, North's queued bid of 4 is shown as 0/4.
        waitFor(() -> "0/4".equals(OfflineJobsTest.seatView("trickCountTexts", Side.North).getText().toString()));

        // A table whose state has no score summary yet: its score opens an empty board.
        server.push(json("eventName", "GameState", "clientPosition", 0, "state", "WAITING", "partnershipType", "Partnership",
                "players", json("0", json("position", 0, "name", "Player 1", "state", "WAITING"))));
        // A GameState with no score summary opens a new table dialog, told from the old one by
        // identity.
        waitFor(() -> dialog(TableDialog.class) != null && dialog(TableDialog.class) != table);
        // Tapping South's score with no summary still opens the round result board.
        click(OfflineJobsTest.seatView("scoreViews", Side.South));
        assertTrue(screen(), top() instanceof RoundResultDialog);
    }

    @Test
    public void onlineSettingsWaitForTheServerAndStay() {
        online("Facebook");
        click(image(menu(), R.drawable.settings_btn));
        OnlineSettingsDialog settings = dialog(OnlineSettingsDialog.class);
        // Each toggle shows a progress until the server answers, and only then does the setting
        // apply.
        tapShows(settings.findViewById(R.id.soundBoxBtn), "Changing setting...");
        waitFor(() -> !screen().contains("Changing setting..."));
        // Turning sound off reaches the activity's sound player.
        assertFalse(activity.soundPlayer.soundOn);
        tapShows(settings.findViewById(R.id.privacyBoxBtn), "Changing setting...");
        waitFor(() -> !screen().contains("Changing setting..."));
        assertTrue(screen(), texts(decor(settings)).contains("Anonymous players are not allowed to chat."));
        JSONObject sent = server.heard("ChangeSettings").optJSONObject("clientSettings");
        // The exact JSON checks all three settings at once, including chat going off with
        // anonymity.
        assertEquals("{\"soundOn\":false,\"anonymousOn\":true,\"chatEnabled\":false}", sent.toString());

        // Reopening settings shows that both changes stayed.
        back(settings);
        click(image(menu(), R.drawable.settings_btn));
        String shown = texts(decor(dialog(OnlineSettingsDialog.class)));
        assertTrue(shown, shown.contains("Sound is disable in online games.") && shown.contains("will be hidden from others"));
        back(dialog(OnlineSettingsDialog.class));
        // At the next table chat is off.
        View t = decor(joinTable());
        // With chat off, the next table has no chat button.
        assertNull(image(t, R.drawable.chat_btn));
    }

    @Test
    public void partnerInvitesAFriendToAPrivateTableUntilTheFriendLeaves() throws Exception {
        online("Facebook");
        // Partner queries friends first; with none playing, only the invite box shows.
        tapShows(labelled(menu(), "partner"), "Querying Friends...");
        waitFor(() -> dialog(SelectPartnerDialog.class) != null);
        // No friend plays yet: only the invite box.
        View invite = decor(dialog(SelectPartnerDialog.class)).findViewById(R.id.inviteBtn);
        // Only the title line shows, so the list has no rows.
        assertEquals("Select Partner\n", texts(decor(dialog(SelectPartnerDialog.class))));
        click(invite);
        // Invite must have recorded a Facebook game request with this message.
        request("message", "Spades Reflex is an addictive Spades Game!");
        back(dialog(SelectPartnerDialog.class));

        // Ann is now returned as a friend, so the next query lists her.
        GraphRequest.graph.put("/me/friends", new JSONArray().put(json("id", "f1", "name", "Ann")));
        click(labelled(menu(), "partner"));
        waitForText("Ann");
        // Picking her creates a private table and shows its progress.
        pick(dialog(SelectPartnerDialog.class), "Ann", "Creating Private Table...");
        waitFor(() -> dialog(PartnerInvitationPopup.class) != null && server.heard("PartnerInvited") != null);
        // The private table names Ann's id, and the invitation is sent to her as a Facebook
        // request carrying the invitation id.
        JSONObject table = server.heard("StartPrivateTable");
        assertEquals("f1", table.optString("friendLoginSystemId"));
        String invitation = server.heard("PartnerInvited").optString("invitationId");
        assertEquals("f1", request("data", invitation).optString("to"));
        assertTrue(screen(), screen().contains("Waiting for your partner to join the table..."));

        // Ann joins from her device with the invitation: both sit at the table, until she leaves it.
        WebSocketClient ann = new WebSocketClient(URI.create(app().getResources().getStringArray(R.array.websocket_urls)[0]), new Draft_17()) {
            // The second client only sends; none of its callbacks need to act.
            public void onOpen(ServerHandshake handshake) {
            }

            public void onMessage(String message) {
            }

            public void onClose(int code, String reason, boolean remote) {
            }

            public void onError(Exception e) {
            }
        };
        // Blocks until the handshake is done, so the sends below go over an open socket.
        ann.connectBlocking();
        // Joining with the invitation id seats Ann at the inviter's table.
        ann.send(json("actionName", "JoinServer", "socketToken", "ann", "invitationId", invitation).toString());
        waitFor(() -> dialog(TableDialog.class) != null);
        // Once both sit at the table, the invitation popup is gone.
        assertNull(dialog(PartnerInvitationPopup.class));
        ann.send(json("actionName", "LeaveTable").toString());
        // Ann leaving closes the table and tells the player, and OK returns to the lobby.
        waitForText("Your partner left the table");
        assertNull(dialog(TableDialog.class));
        click(image(decor(top()), R.drawable.ok_btn));
        waitForText(LOBBY);
        // The extra client is closed here; stop() does not touch it.
        ann.close();
    }

    @Test
    public void challengeMenuListsTurnsAndCreatesAChallenge() {
        // Challenge 7 waits on the player, 8 has action1 OK and so waits on the opponent, and 9 is
        // finished with a result.
        server.challenge("7");
        put(server.challenge("8"), "action1", "OK");
        put(server.challenge("9"), "action1", "OK", "result", "YOU_WON");
        GraphRequest.graph.put("/me/friends", new JSONArray().put(json("id", "f1", "name", "Ann")));
        online("Facebook");
        tapShows(image(menu(), R.drawable.challenge_btn), "Loading Challenges...");
        waitFor(() -> dialog(ChallengeDialog.class) != null);
        String menu = texts(decor(dialog(ChallengeDialog.class)));
        // The dot-all regex checks the three sections and their order, each with its challenger.
        assertTrue(menu, menu.matches("(?s).*Your Turn.*Challenger 7.*Their Turn.*Challenger 8.*Finished Challenges.*Challenger 9.*"));

        click(decor(dialog(ChallengeDialog.class)).findViewById(R.id.createBtn));
        waitForText("Ann");
        pick(dialog(SelectPartnerDialog.class), "Ann", "Creating Challenge...");
        // A created challenge is committed after CreateChallenge, then sent to Ann with data "c_"
        // plus its id.
        waitFor(() -> server.heard("CommitChallenge") != null);
        String id = server.heard("CommitChallenge").optString("challengeId");
        assertEquals("f1", server.heard("CreateChallenge").optString("opponentLoginSystemId"));
        assertEquals("f1", request("data", "c_" + id).optString("to"));

        // Leaving the menu goes back to the lobby, where the new challenge counts.
        back(dialog(SelectPartnerDialog.class));
        // The challenge menu uses the navigation back button rather than back().
        click(decor(dialog(ChallengeDialog.class)).findViewById(R.id.navigationBackBtn));
        // The lobby's count of challenges in progress is refreshed on return.
        waitForText("You have 2 challenge(s) in progress");
    }

    @Test
    public void challengeSummaryButtonsActOnTheServer() {
        server.challenge("7");
        server.challenge("8");
        put(server.challenge("9"), "action1", "OK", "result", "YOU_WON");
        // Challenge 10, with action1 NUDGE, is the one that offers Nudge.
        put(server.challenge("10"), "action1", "NUDGE");
        online("Facebook");
        click(image(menu(), R.drawable.challenge_btn));
        waitFor(() -> dialog(ChallengeDialog.class) != null);

        // Ignore, after Yes.
        pick(dialog(ChallengeDialog.class), "Challenger 7");
        // Picking challenge 7 opens its summary, where Ignore asks for confirmation first.
        View summary = decor(dialog(SRChallengeSummaryPopup.class));
        assertTrue(screen(), texts(summary).contains("You have been challenged by Challenger 7."));
        click(image(summary, R.drawable.ignore_btn));
        click(image(decor(dialog(MessageDialog.class)), R.drawable.yes_btn));
        waitFor(() -> server.heard("IgnoreChallenge") != null);
        assertEquals("7", server.heard("IgnoreChallenge").optString("challengeId"));
        // Closing the summary closes the challenge on the server.
        backKey(dialog(SRChallengeSummaryPopup.class));
        // The back key on the summary sends CloseChallenge for the challenge it showed.
        waitFor(() -> server.heard("CloseChallenge") != null);
        assertEquals("7", server.heard("CloseChallenge").optString("challengeId"));

        // Accept opens the challenge's table; leaving it returns to the lobby.
        click(image(menu(), R.drawable.challenge_btn));
        waitFor(() -> dialog(ChallengeDialog.class) != null);
        pick(dialog(ChallengeDialog.class), "Challenger 8");
        // Accept sends OpenChallenge and opens that challenge's table.
        click(image(decor(dialog(SRChallengeSummaryPopup.class)), R.drawable.accept_btn));
        waitFor(() -> dialog(TableDialog.class) != null);
        assertEquals("8", server.heard("OpenChallenge").optString("challengeId"));
        click(image(decor(dialog(TableDialog.class)), R.drawable.leave_table_btn));
        waitForText(LOBBY);
        // Leaving a challenge table sends ChallengeLeaveTable instead of LeaveTable.
        assertEquals("8", server.heard("ChallengeLeaveTable").optString("challengeId"));

        // Now accepted: Resign, after Yes.
        click(image(menu(), R.drawable.challenge_btn));
        waitFor(() -> dialog(ChallengeDialog.class) != null);
        pick(dialog(ChallengeDialog.class), "Challenger 8");
        // Challenge 8, now accepted, offers Resign, which also asks Yes first.
        click(image(decor(dialog(SRChallengeSummaryPopup.class)), R.drawable.resign_btn));
        click(image(decor(dialog(MessageDialog.class)), R.drawable.yes_btn));
        waitFor(() -> server.heard("ResignChallenge") != null);
        assertEquals("8", server.heard("ResignChallenge").optString("challengeId"));

        // A finished one: OK closes it.
        backKey(dialog(SRChallengeSummaryPopup.class));
        click(image(menu(), R.drawable.challenge_btn));
        waitFor(() -> dialog(ChallengeDialog.class) != null);
        pick(dialog(ChallengeDialog.class), "Challenger 9");
        click(image(decor(dialog(SRChallengeSummaryPopup.class)), R.drawable.ok_btn));
        // An earlier CloseChallenge named 7, so the wait is for one that names 9.
        waitFor(() -> "9".equals(server.heard("CloseChallenge").optString("challengeId")));
        // OK on a finished challenge closes its summary as well.
        assertNull(dialog(SRChallengeSummaryPopup.class));

        // One that waits on the opponent offers Nudge.
        click(image(menu(), R.drawable.challenge_btn));
        waitFor(() -> dialog(ChallengeDialog.class) != null);
        pick(dialog(ChallengeDialog.class), "Challenger 10");
        View nudge = decor(dialog(SRChallengeSummaryPopup.class));
        assertTrue(texts(nudge), texts(nudge).contains("Tap on Nudge to remind them."));
        // The Nudge button and its hint show for a challenge waiting on the opponent.
        assertNotNull(image(nudge, R.drawable.nudge_btn));
    }

    // ----- trouble -----

    @Test
    public void noNetworkShowsTheErrorAndRetryConnects() {
        FileStorage.save(app(), "Mode", Mode.Online);
        FileStorage.save(app(), "LoginSystem", LoginSystem.Google);
        // The network is down before launch, so the first connection attempt already fails.
        setNetwork(NetworkInfo.State.DISCONNECTED);
        activity = launch().get();
        assertTrue(screen(), texts(decor(top())).contains("Please make sure your device can connect to the internet."));
        // Nothing reaches the server while the device is offline.
        assertTrue(server.received().isEmpty());
        setNetwork(NetworkInfo.State.CONNECTED);
        // With the network back, Retry connects and reaches the lobby.
        click(image(decor(top()), R.drawable.retry_btn));
        waitForText(LOBBY);
    }

    @Test
    public void unreachableServerShowsTheErrorAndCancelSignsOut() throws Exception {
        // The server is stopped and the field cleared so stop() does not stop it again.
        server.stop();
        server = null;
        FileStorage.save(app(), "Mode", Mode.Online);
        activity = launch().get();
        click(labelled(decor(top()), "Google"));
        // With no server to reach, sign-in fails with the all-servers message.
        waitForText("Unable to connect to any of our game servers.");
        click(image(decor(top()), R.drawable.cancel_btn));
        // Cancel goes back to mode selection and forgets the saved mode.
        assertTrue(screen(), top() instanceof SelectModeDialog);
        assertNull(FileStorage.load(app(), "Mode"));
    }

    @Test
    public void droppedConnectionShowsTheErrorAndRetryConnectsAgain() {
        online("Facebook");
        // The server drops the next connection, so Play fails instead of opening a table.
        server.dropNext = true;
        click(labelled(menu(), "play"));
        waitForText("Unable to connect to Spades Reflex Servers.");
        assertNull(dialog(TableDialog.class));
        // JoinServer messages are counted before Retry so exactly one new join can be checked.
        int joins = (int) server.received().stream().filter(m -> "JoinServer".equals(m.optString("actionName"))).count();
        click(image(decor(top()), R.drawable.retry_btn));
        waitForText(LOBBY);
        // Retry must send exactly one more JoinServer and return to the lobby.
        assertEquals(joins + 1, server.received().stream().filter(m -> "JoinServer".equals(m.optString("actionName"))).count());
    }

    @Test
    public void silentServerDropsTheConnectionAfterEightSeconds() {
        online("Facebook");
        // The server stops answering but keeps the connection open.
        server.silent = true;
        // The lobby's connection hears nothing more, not even the answers to its pings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        // The clock moved 9 s, past the client's 8 s silence timeout, so the connection error
        // shows.
        waitForText("Unable to connect to Spades Reflex Servers.");
        assertNull(dialog(TableDialog.class));
    }

    @Test
    public void logoutReturnsToModeSelectionAndForgetsTheMode() {
        online("Facebook");
        // Logout forgets the saved mode, sign-in system and Facebook token, then shows mode
        // selection.
        click(image(menu(), R.drawable.logout_btn));
        assertTrue(screen(), top() instanceof SelectModeDialog);
        assertNull(FileStorage.load(app(), "Mode"));
        assertNull(FileStorage.load(app(), "LoginSystem"));
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(screen(), screen().contains(LOBBY));
    }

    @Test
    public void facebookWithoutTheFriendsPermissionGoesBackToModeSelection() {
        // A token holding only public_profile lacks the friends permission.
        AccessToken.setCurrentAccessToken(new AccessToken("token-local", java.util.Arrays.asList("public_profile")));
        FileStorage.save(app(), "Mode", Mode.Online);
        FileStorage.save(app(), "LoginSystem", LoginSystem.Facebook);
        activity = launch().get();
        // Sign-in stops with the permission message before contacting the server.
        waitForText("Friends list permission was not granted.");
        click(image(decor(top()), R.drawable.ok_btn));
        // OK returns to mode selection, and the server never heard a message.
        assertTrue(screen(), top() instanceof SelectModeDialog);
        assertTrue(server.received().isEmpty());
    }
}
