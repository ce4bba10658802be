/*
 * Drives SRActivity and SRWeeklyReportActivity under Robolectric through their real entry points:
 * push messages to SRFirebaseMessagingService, launch intents, deep links and a token refresh.
 * Each test checks the dialogs on screen and the requests the GameServer received. A fresh server
 * is launched for every test, and the static login, graph and device-token state is cleared first.
 * Helpers find the newest dialog an activity owns and gather all visible text from its window and
 * dialogs. The main looper is idled after each push or click, and Screens.waitFor polls for work
 * that finishes asynchronously.
 */
package com.torrania.cardgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.torrania.cardgame.server.GameServer;
import com.torrania.cardgame.service.Interaction.LoginSystem;
import com.torrania.cardgame.service.Interaction.Mode;
import com.torrania.cardgame.service.SRFirebaseInstanceIdService;
import com.torrania.cardgame.service.SRFirebaseMessagingService;
import com.torrania.cardgame.store.FileStorage;
import com.torrania.cardgame.view.LoginTask;
import com.torrania.cardgame.view.SRChallengeSummaryPopup;
import com.torrania.cardgame.view.TableDialog;
import com.torrania.cardgame.view.WeeklyReportDialog;
import com.torrania.cardgameplayofflinefree.R;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Push messages, notification and request links, the device token, weekly report links
 * and the offline tracker, each entered the way the platform enters it, against the server
 * stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    /**
     * Launched fresh for each test and stopped in tearDown. heard(name) gives the latest request
     * the server got under that name, or null if none came, and connections() gives its open
     * connections.
     */
    private GameServer server;
    /**
     * Set only by startOffline, so it is null in tests that call Screens.launch directly; the
     * recreate test needs it.
     */
    private ActivityController<SRActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Started before any activity exists, so the activity's first connection finds it
        // listening.
        server = GameServer.launch();
        // The stand-ins keep their state in statics, which outlive a test: start signed out.
        AccessToken.setCurrentAccessToken(null);
        GraphRequest.graph.clear();
        FirebaseInstanceId.getInstance().setToken(null);
    }

    @After
    public void tearDown() throws Exception {
        // Client connections are closed before the server, so none stay open into the next test,
        // which launches a new server.
        Screens.disconnectAll();
        server.stop();
    }

    // ---- job 1: push messages while the app runs ----

    @Test
    public void weeklyChartPushAsksThenOpensTheChart() throws Exception {
        SRActivity activity = startOffline();
        push("notificationType", "WeeklyChartReady", "weeklyChartDate", "20240107", "notification.body", "Weekly chart is ready");
        AlertDialog ask = (AlertDialog) top(activity);
        assertTrue(screen(activity).contains("Weekly chart is ready for Jan 07"));
        // Answering no closes the question and leaves the activity offline; the same push is then
        // sent again to take the yes path.
        answer(ask, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ask.isShowing());
        assertEquals("OFFLINE", title(activity));

        push("notificationType", "WeeklyChartReady", "weeklyChartDate", "20240107", "notification.body", "Weekly chart is ready");
        answer((AlertDialog) top(activity), AlertDialog.BUTTON_POSITIVE);
        // Answering yes switches to online mode before the chart opens, as the title change to
        // ONLINE shows.
        Screens.waitFor(() -> top(activity) instanceof WeeklyReportDialog);
        assertEquals("ONLINE", title(activity));
        assertTrue(screen(activity).contains("Most Active Players"));
    }

    @Test
    public void playerCountPushJoinTableGoesOnlineToATable() throws Exception {
        SRActivity activity = startOffline();
        push("notificationType", "OnlinePlayerCount", "count", "12", "notification.body", "Play online");
        Dialog offer = top(activity);
        assertTrue(screen(activity).contains("12 players are playing Offline right now"));
        // The offer is a plain Dialog with image buttons, so the Join Table image is found by its
        // drawable and clicked.
        Screens.image(Screens.decor(offer), R.drawable.join_table_btn).performClick();
        Screens.waitFor(() -> top(activity) instanceof TableDialog);
        assertEquals("ONLINE", title(activity));
        assertTrue(server.heard("JoinTable") != null);
    }

    @Test
    public void playerCountPushStaysUntilLaterWhichHoldsOffOffers() throws Exception {
        SRActivity activity = startOffline();
        push("notificationType", "OnlinePlayerCount", "count", "12", "notification.body", "Play online");
        Dialog offer = top(activity);
        // Back does not dismiss the offer; only Later closes it.
        offer.onBackPressed();
        assertTrue(offer.isShowing());
        Screens.image(Screens.decor(offer), R.drawable.later_btn).performClick();
        assertFalse(offer.isShowing());
        // After Later, a second count push shows no offer at all, even with a different count.
        push("notificationType", "OnlinePlayerCount", "count", "15", "notification.body", "Play online");
        assertNull(top(activity));
        assertEquals("OFFLINE", title(activity));
    }

    @Test
    public void partnerPushYesJoinsWithTheInvitation() throws Exception {
        SRActivity destroyed = startOffline();
        // Recreated, as a configuration change does: only the new activity hears the push.
        SRActivity activity = controller.recreate().get();
        push("notificationType", "PartnerInvitation", "invitationId", "invitation7", "otherUserName", "Ann",
                "notification.body", "Partner request");
        assertTrue(screen(activity).contains("Ann wants to be your partner"));
        // top filters by owner, so this checks that the destroyed activity showed no dialog of its
        // own for the push.
        assertNull(top(destroyed));
        answer((AlertDialog) top(activity), AlertDialog.BUTTON_NEGATIVE);
        // Declining leaves no dialog; the push is sent again for the accepting path.
        assertNull(top(activity));

        push("notificationType", "PartnerInvitation", "invitationId", "invitation7", "otherUserName", "Ann",
                "notification.body", "Partner request");
        answer((AlertDialog) top(activity), AlertDialog.BUTTON_POSITIVE);
        Screens.waitFor(() -> top(activity) instanceof TableDialog);
        // The invitation id from the push travels in the invitationId field of JoinServer.
        assertEquals("invitation7", server.heard("JoinServer").optString("invitationId"));
    }

    @Test
    public void challengePushOpensTheChallengeOrOnlyAcknowledgesAFinishedOne() throws Exception {
        SRActivity activity = startOffline();
        push("notificationType", "ChallengeStateChange", "challengeId", "42", "acceptStatus", "ACCEPTED",
                "notification.body", "Ann accepted your challenge");
        AlertDialog open = (AlertDialog) top(activity);
        // An ACCEPTED challenge asks with Open and Later; Later closes the question and shows
        // nothing else.
        assertEquals("Later", open.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        answer(open, AlertDialog.BUTTON_NEGATIVE);
        assertNull(top(activity));

        push("notificationType", "ChallengeStateChange", "challengeId", "42", "acceptStatus", "ACCEPTED",
                "notification.body", "Ann accepted your challenge");
        open = (AlertDialog) top(activity);
        assertEquals("Open", open.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        answer(open, AlertDialog.BUTTON_POSITIVE);
        Screens.waitFor(() -> top(activity) instanceof SRChallengeSummaryPopup);
        // Open sends JoinServer carrying the challenge id from the push.
        assertEquals("42", server.heard("JoinServer").optString("challengeId"));

        push("notificationType", "ChallengeStateChange", "challengeId", "43", "acceptStatus", "FINISHED",
                "notification.body", "Your challenge with Ann is over");
        AlertDialog ok = (AlertDialog) top(activity);
        assertTrue(screen(activity).contains("Your challenge with Ann is over"));
        // A FINISHED challenge shows the push body with only an Ok button, yet Ok still joins with
        // that challenge and opens its summary.
        assertEquals(View.GONE, ok.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals("Ok", ok.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        answer(ok, AlertDialog.BUTTON_POSITIVE);
        // heard returns the latest JoinServer, so waiting for id 43 skips past the earlier request
        // for 42.
        Screens.waitFor(() -> "43".equals(server.heard("JoinServer").optString("challengeId"))
                && top(activity) instanceof SRChallengeSummaryPopup);
    }

    @Test
    public void pushOfAnotherTypeShowsNothing() throws Exception {
        SRActivity activity = startOffline();
        push("notificationType", "NewFeature", "notification.body", "Try the new deck");
        // A type the app does not handle shows no dialog, even when it has a body.
        assertNull(top(activity));
    }

    @Test
    public void pushWithoutBodyStillAsks() throws Exception {
        SRActivity activity = startOffline();
        push("notificationType", "ChallengeStateChange", "challengeId", "42", "acceptStatus", "ACCEPTED");
        AlertDialog ask = (AlertDialog) top(activity);
        assertEquals("Open", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    // ---- job 2: starting from a notification ----

    @Test
    public void notificationStartSignsInAndOpensTheChallenge() throws Exception {
        // The extras are those a push carries. The test expects the login dialog first, picks
        // Facebook, and only then gets the challenge summary.
        Intent intent = new Intent().putExtra("notificationType", "ChallengeStateChange").putExtra("challengeId", "42");
        SRActivity activity = Screens.launch(intent).get();
        pick(activity, "Facebook");
        Screens.waitFor(() -> top(activity) instanceof SRChallengeSummaryPopup);
        assertEquals("42", server.heard("JoinServer").optString("challengeId"));
        assertTrue(screen(activity).contains("Challenger 42"));
    }

    // ---- job 3: a Facebook request link ----

    @Test
    public void requestLinkSignsInWithFacebookAndJoinsWithTheRequest() throws Exception {
        // Only r55 has a graph entry, and its data becomes the invitationId in JoinServer; r12,
        // also listed in the link, has no entry.
        GraphRequest.graph.put("/r55", new JSONObject().put("id", "r55").put("data", "invitation9"));
        SRActivity activity = Screens.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("spades://app/?request_ids=r12,r55"))).get();
        Screens.waitFor(() -> top(activity) instanceof TableDialog);
        JSONObject join = server.heard("JoinServer");
        assertEquals("invitation9", join.optString("invitationId"));
        // The Facebook access token is also sent as the socketToken in JoinServer.
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), join.optString("socketToken"));
    }

    @Test
    public void requestLinkWithUnknownRequestJoinsWithoutId() throws Exception {
        // r404 has no graph entry. The app still signs in and joins, but with neither an
        // invitation nor a challenge id, and it stays at the leader board instead of opening a
        // table.
        SRActivity activity = Screens.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("spades://app/?request_ids=r404"))).get();
        Screens.waitFor(() -> server.heard("JoinServer") != null && screen(activity).contains("Leader Board"));
        JSONObject join = server.heard("JoinServer");
        assertFalse(join.has("invitationId") || join.has("challengeId"));
        assertFalse(top(activity) instanceof TableDialog);
    }

    // ---- job 4: the device token ----

    @Test
    public void deviceTokenGoesWithJoinServerAndItsRefreshReachesTheServer() throws Exception {
        // With Mode and LoginSystem saved, a plain MAIN launch goes online without showing the
        // login dialog.
        FirebaseInstanceId.getInstance().setToken("device-1");
        FileStorage.save(RuntimeEnvironment.getApplication(), "Mode", Mode.Online);
        FileStorage.save(RuntimeEnvironment.getApplication(), "LoginSystem", LoginSystem.Facebook);
        SRActivity activity = Screens.launch(new Intent(Intent.ACTION_MAIN)).get();
        Screens.waitFor(() -> server.heard("JoinServer") != null && screen(activity).contains("Leader Board"));
        assertEquals("device-1", server.heard("JoinServer").optString("firebaseDeviceToken"));

        FirebaseInstanceId.getInstance().setToken("device-2");
        // The refresh is triggered by calling onTokenRefresh directly on a built service, as the
        // platform would.
        Robolectric.buildService(SRFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        Screens.waitFor(() -> server.heard("UpdateFirebaseDeviceToken") != null);
        // The refreshed token arrives under deviceToken, whereas JoinServer carried it as
        // firebaseDeviceToken.
        assertEquals("device-2", server.heard("UpdateFirebaseDeviceToken").optString("deviceToken"));
    }

    // ---- job 5: weekly report links ----

    @Test
    public void weeklyReportLinkShowsTheChartAndBackReturnsToTheGame() throws Exception {
        // A player who has been online features in the report.
        FileStorage.save(RuntimeEnvironment.getApplication(), "LoginSystem", LoginSystem.Facebook);
        FileStorage.save(RuntimeEnvironment.getApplication(), "Mode", Mode.Online);
        SRActivity game = Screens.launch(new Intent(Intent.ACTION_MAIN)).get();
        Screens.waitFor(() -> screen(game).contains("Leader Board"));

        // The report is a separate activity, opened by a weeklyreport link whose host and port
        // point at the server's HTTP side.
        SRWeeklyReportActivity report = report("weeklyreport://127.0.0.1:" + GameServer.HTTP_PORT + "/weekly/20240107");
        Screens.waitFor(() -> Screens.texts(report.getWindow().getDecorView()).contains("Most Active Players"));
        String shown = Screens.texts(report.getWindow().getDecorView());
        assertEquals("Weekly Chart", ((TextView) report.findViewById(R.id.navigationBarTxt)).getText().toString());
        assertTrue(shown.contains("Weekly chart for week ending on Jan 07, 2024."));
        assertTrue(shown.contains("Player 1"));
        // A player's row lines up with the column titles: name and count side by side.
        TextView player = Screens.find(report.getWindow().getDecorView(), TextView.class).stream()
                .filter(v -> "Player 1".contentEquals(v.getText())).findFirst().get();
        // The count view is the last child of the row that holds the name.
        TextView tables = (TextView) ((ViewGroup) player.getParent()).getChildAt(((ViewGroup) player.getParent()).getChildCount() - 1);
        // Equal tops and a larger left mean the two views sit on one line, with the count to the
        // right.
        assertEquals(player.getTop(), tables.getTop());
        assertTrue(tables.getLeft() > player.getLeft());
        // No other activity is started until Back is tapped.
        assertNull(shadowOf(report).getNextStartedActivity());

        report.findViewById(R.id.navigationBackBtn).performClick();
        // Back explicitly starts SRActivity, the game screen.
        assertEquals(SRActivity.class.getName(), shadowOf(report).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void weeklyReportLinkWithoutReportGoesBackToTheGame() throws Exception {
        // The /none path has no report behind it, so the activity sends the player to SRActivity
        // by itself, without a tap.
        SRWeeklyReportActivity report = report("weeklyreport://127.0.0.1:" + GameServer.HTTP_PORT + "/none");
        // A one-element array lets the lambda store the intent it found, because a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        Screens.waitFor(() -> (next[0] = shadowOf(report).getNextStartedActivity()) != null);
        assertEquals(SRActivity.class.getName(), next[0].getComponent().getClassName());
    }

    // ---- job 6: the offline tracker ----

    @Test
    public void trackerAnnouncesOfflinePlayUntilLeaving() throws Exception {
        SRActivity activity = startOffline();
        // Offline play opens one tracker connection, which reports PlayingOffline.
        Screens.waitFor(() -> server.heard("PlayingOffline") != null && server.connections().size() == 1);
        activity.findViewById(R.id.navigationBackBtn).performClick();
        // Back from offline play closes the tracker connection and returns to the start screen.
        Screens.waitFor(() -> server.connections().isEmpty());
        assertTrue(screen(activity).contains("Tap Offline to start."));
    }

    @Test
    public void trackerInvitesOnlyWhileTheTableWaitsForPlayers() throws Exception {
        FileStorage.save(RuntimeEnvironment.getApplication(), "LoginSystem", LoginSystem.Facebook);
        Intent intent = new Intent().putExtra("notificationType", "PartnerInvitation").putExtra("invitationId", "invitation5");
        SRActivity activity = Screens.launch(intent).get();
        Screens.waitFor(() -> top(activity) instanceof TableDialog);
        assertTrue(screen(activity).contains("Waiting for players..."));
        // While the table waits there are two connections, the table's and the tracker's, and the
        // tracker sends OfflineInvite rather than PlayingOffline.
        Screens.waitFor(() -> server.heard("OfflineInvite") != null && server.connections().size() == 2);
        assertNull(server.heard("PlayingOffline"));

        // Two players sit down: the table is full and its tracker ends.
        for (int seat : new int[] {1, 3}) {
            server.push(new JSONObject().put("eventName", "PlayerJoined").put("position", seat).put("name", "Guest " + seat)
                    .put("bid", -1).put("tricks", 0).put("state", "READY").put("points", 1000).put("ranking", seat));
        }
        Screens.waitFor(() -> screen(activity).contains("Tap on Ready") && server.connections().size() == 1);
        // The tracker field is cleared once the table is full, which matches the single connection
        // left open.
        assertNull(activity.offlineTracker);

        // Leaving the table sends LeaveTable and returns to the leader board.
        Screens.image(Screens.decor(top(activity)), R.drawable.leave_table_btn).performClick();
        Screens.waitFor(() -> server.heard("LeaveTable") != null && screen(activity).contains("Leader Board"));
    }

    // ---- helpers ----

    private SRActivity startOffline() throws Exception {
        // Saving Offline mode and a login system before launch makes the activity open straight
        // into offline play, with no login dialog.
        FileStorage.save(RuntimeEnvironment.getApplication(), "Mode", Mode.Offline);
        FileStorage.save(RuntimeEnvironment.getApplication(), "LoginSystem", LoginSystem.Facebook);
        // Kept in the field so a test can recreate the same activity.
        controller = Screens.launch();
        SRActivity activity = controller.get();
        assertEquals("OFFLINE", title(activity));
        return activity;
    }

    private static SRWeeklyReportActivity report(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setClassName(RuntimeEnvironment.getApplication(), SRWeeklyReportActivity.class.getName());
        // setup() takes the activity through create, start and resume, so the report starts
        // loading at once.
        return Robolectric.buildActivity(SRWeeklyReportActivity.class, intent).setup().get();
    }

    /** Delivers a push message the way the platform does. */
    private static void push(String... pairs) {
        Bundle data = new Bundle();
        // Arguments are read as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < pairs.length; i += 2) data.putString(pairs[i], pairs[i + 1]);
        // A new service is built for each message, so no service state carries over between
        // pushes.
        Robolectric.buildService(SRFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Idling the main looper runs the dialogs the service posted before the caller inspects
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answer(AlertDialog dialog, int which) {
        // Clicks the real dialog button, then idles the looper so its handler, and any dialog it
        // opens, has run.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a sign-in on the login dialog. */
    private void pick(SRActivity activity, String system) throws InterruptedException {
        // The login dialog may appear only after the launch has finished, hence the wait.
        Screens.waitFor(() -> top(activity) instanceof LoginTask);
        // The button is matched by its text, which LoginTask sets to the enum name.
        Button button = Screens.find(Screens.decor(top(activity)), Button.class).stream()
                .filter(b -> system.contentEquals(b.getText())).findFirst().get();
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The activity's own dialogs now showing (the receivers of earlier tests' activities stay
     * registered and may show theirs).
     */
    private static List<Dialog> dialogs(Activity activity) {
        // Screens.dialogs lists every dialog that is showing; ownership is checked by identity
        // against the activity.
        return Screens.dialogs().stream().filter(d -> owner(d.getContext()) == activity).collect(Collectors.toList());
    }

    /** The activity a dialog's context wraps (AlertDialog.Builder wraps it in a theme). */
    private static Context owner(Context context) {
        // Unwraps until it reaches an Activity or a context that is not a wrapper. For example, a
        // ContextThemeWrapper around the activity gives the activity after one step.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // A context that never reaches an Activity is returned as it is, so its dialog matches no
        // activity.
        return context;
    }

    private static Dialog top(Activity activity) {
        List<Dialog> shown = dialogs(activity);
        // The last dialog in the list is taken as the topmost; the result is null when the
        // activity shows none, which tests check with assertNull.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private static String title(SRActivity activity) {
        return ((TextView) activity.findViewById(R.id.navigationBarTxt)).getText().toString();
    }

    private static String screen(SRActivity activity) {
        // Window text comes first, then each owned dialog's text in order, so a contains check
        // sees everything on screen.
        StringBuilder out = new StringBuilder(Screens.texts(activity.getWindow().getDecorView()));
        for (Dialog d : dialogs(activity)) out.append(Screens.texts(Screens.decor(d)));
        return out.toString();
    }
}
