/*
 * Hosts the game UI: connect() picks an offline or online service from the saved mode and login
 * system, and routeEvent turns each service event into menu boxes, dialogs or table updates.
 * Dialogs shown through showDialogWithListeners sit on dialogStack until their dismiss or cancel
 * listener removes them, so dismissAllDialogs can close them all. Notifications, prepareJoin and
 * startWeeklyChart go through reconnect(), and an EventStore in pendingAction waits for the
 * OnlineMainScreen event to finish the requested step. Online login loops: connect() starts social
 * login, and startLogin feeds the token back into connect().
 */
package com.torrania.cardgame;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.torrania.cardgame.menu.MainMenu;
import com.torrania.cardgame.service.SRFirebaseInstanceIdService;
import com.torrania.cardgame.service.SRFirebaseMessagingService;
import com.torrania.cardgame.service.SROfflineTrackerClient;
import com.torrania.cardgame.service.Interaction;
import com.torrania.cardgame.service.Interaction.LoginConfig;
import com.torrania.cardgame.service.Interaction.LoginSystem;
import com.torrania.cardgame.service.Interaction.Mode;
import com.torrania.cardgame.service.Transformer;
import com.torrania.cardgame.service.offline.JsonUtil;
import com.torrania.cardgame.service.offline.OfflineGameService;
import com.torrania.cardgame.service.offline.RobotData.DeckType;
import com.torrania.cardgame.service.online.OnlineService;
import com.torrania.cardgame.store.EventStore;
import com.torrania.cardgame.store.FileStorage;
import com.torrania.cardgame.store.LoginFactory;
import com.torrania.cardgame.view.ChallengeDialog;
import com.torrania.cardgame.view.EnumArrayAdapter;
import com.torrania.cardgame.view.MessageDialog;
import com.torrania.cardgame.view.OnlineSettingsDialog;
import com.torrania.cardgame.view.PartnerInvitationPopup;
import com.torrania.cardgame.view.PremiumSettingsDialog;
import com.torrania.cardgame.view.RoundResultDialog;
import com.torrania.cardgame.view.SRChallengeSummaryPopup;
import com.torrania.cardgame.view.SelectModeDialog;
import com.torrania.cardgame.view.TableDialog;
import com.torrania.cardgame.view.WeeklyReportDialog;
import com.torrania.cardgame.view.LogoutBox;
import com.torrania.cardgame.view.OnlinePlayBox;
import com.torrania.cardgame.view.ChallengeBox;
import com.torrania.cardgame.view.PlayNewGameBox;
import com.torrania.cardgame.view.ResumeBox;
import com.torrania.cardgame.view.SettingsBox;
import com.torrania.cardgame.view.OfflineSettingsBox;
import com.torrania.cardgame.view.StatisticsBox;
import com.torrania.cardgame.view.SubscriptionBox;
import com.torrania.cardgame.view.WeeklyChartBox;
import com.torrania.cardgameplayofflinefree.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.json.JSONObject;

public class SRActivity extends android.support.v4.app.FragmentActivity {
    private static final String TAG = SRActivity.class.getSimpleName();
    /**
     * Cancel listener for the challenge result dialog: unstacks it and, in online mode only, sends
     * the service back to joinServer through stopMatchmaking.
     */
    private final DialogInterface.OnCancelListener cancelRefreshListener = dialog -> {
        this.dialogStack.remove(dialog);
        stopMatchmaking();
    };
    /**
     * Only an SRChallengeSummaryPopup closes its challenge on cancel; any other dialog is just
     * unstacked.
     */
    private final DialogInterface.OnCancelListener challengeSummaryCancelListener = dialog -> {
        this.dialogStack.remove(dialog);
        if (dialog instanceof SRChallengeSummaryPopup) {
            SRChallengeSummaryPopup popup = (SRChallengeSummaryPopup) dialog;
            closeChallenge(popup.getChallengeId());
        }
    };
    /**
     * The active service, an OfflineGameService or OnlineService built by connect();
     * stopInteraction disconnects and nulls it.
     */
    public Interaction interaction;
    /**
     * Started by connect() for non-online modes; connect(), goBack, logout, onDestroy and an
     * online leaveTable stop it.
     */
    public SROfflineTrackerClient offlineTracker;
    /**
     * Single reused progress dialog, kept off dialogStack; hideProgress dismisses and nulls it.
     */
    private ProgressDialog progressDialog;
    /**
     * Loaded from FileStorage under "Mode" in onCreate; while null, connect() asks for a mode
     * instead of connecting.
     */
    public Mode mode;
    public LoginSystem loginSystem;
    /**
     * Set by startLogin; while null, an online connect() starts social login instead of building
     * the service.
     */
    private String loginToken;
    public String socialToken;
    public String sessionId;
    /**
     * App request ids from a request_ids link; while set and the login is a FacebookPresenter,
     * connect() loads the request instead of building the service.
     */
    String requestIds;
    String notice;
    /**
     * Set from notifications or startLoginWithChallenge; challenge notifications prefix the id
     * with c_, invitation ids go in unchanged.
     */
    public String challengeId;
    public boolean autoJoin;
    /**
     * Dialogs shown through showDialogWithListeners, newest first; the installed listeners remove
     * each one as it closes.
     */
    private Deque<Dialog> dialogStack = new ArrayDeque<>();
    /**
     * The open table dialog; events routeEvent doesn't recognise go to it while it is showing.
     */
    TableDialog tablePopup;
    /**
     * Cancelling the table leaves it. Offline, leaveTable runs even with a null id; online, a
     * table with an id is left, and with no id the activity finishes. E.g. online with tablePopup
     * already null: id stays null, so finish() runs.
     */
    private final DialogInterface.OnCancelListener tablePopupCancelListener = dialog -> {
        dialogStack.remove(dialog);
        String id = null;
        if (tablePopup != null) {
            id = tablePopup.getChallengeId();
            tablePopup = null;
        }
        if (mode != Mode.Online) {
            leaveTable(id);
        } else if (id != null) {
            leaveTable(id);
        } else {
            finish();
        }
    };
    private final DialogInterface.OnDismissListener tablePopupDismissListener = dialog -> {
        dialogStack.remove(dialog);
    };
    /**
     * Set together with cancelTimestamp when a challenge dialog is cancelled; the constructor
     * starts both cleared.
     */
    public boolean recentlyCancelled;
    public long cancelTimestamp;
    public boolean challengePending;
    /**
     * Default cancel listener for showDialog: unstacks the dialog and dismisses it.
     */
    private final DialogInterface.OnCancelListener dialogCancelListener = dialog -> {
        dialogStack.remove(dialog);
        dialog.dismiss();
    };
    /**
     * Default dismiss listener; public, so it can be passed to showDialogWithListeners from
     * outside this class.
     */
    public final DialogInterface.OnDismissListener dialogDismissListener = dialog -> {
        dialogStack.remove(dialog);
    };
    /**
     * Receives each new social token from setSocialToken on the UI thread, when set.
     */
    public Transformer<String, Void> tokenCallback;
    /**
     * A step waiting for the online lobby: routeEvent feeds it every event and calls refresh on
     * OnlineMainScreen; each refresh shown here nulls this field.
     */
    EventStore pendingAction;
    public SoundPlayer soundPlayer;
    MainMenu mainMenu;
    /** The lobby's settings, which the settings box opens its dialog with. */
    private JSONObject onlineSettings;
    public SocialLogin socialLogin;
    /** Registered in onCreate and unregistered in onDestroy, so a destroyed activity hears no push. */
    private BroadcastReceiver tokenReceiver;
    private BroadcastReceiver messageReceiver;

    /**
     * These flags get the same values Java gives fields by default.
     */
    public SRActivity() {
        recentlyCancelled = false;
        cancelTimestamp = 0L;
        autoJoin = false;
        challengePending = false;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        FileStorage.init();
        setContentView(R.layout.activity_main);
        AdManager.loadInterstitial(getResources().getString(R.string.inter_ad), this);
        soundPlayer = new SoundPlayer(this);
        mainMenu = new MainMenu(this);
        mode = (Mode) FileStorage.load(this, "Mode");
        loginSystem = (LoginSystem) FileStorage.load(this, "LoginSystem");

        tokenReceiver = SRFirebaseInstanceIdService.registerTokenReceiver(this);
        messageReceiver = SRFirebaseMessagingService.registerMessageReceiver(this);

        boolean shouldConnect = true;
        Uri data = getIntent().getData();
        Bundle extras = getIntent().getExtras();

        // A notification may open a specific screen instead of connecting directly
        String pm;
        // A request_ids link forces online Facebook mode and keeps the ids for connect().
        // Notification types that route through reconnect() clear shouldConnect, so connect() runs
        // once; a null or unknown type connects normally.
        if (data != null && (pm = data.getQueryParameter("request_ids")) != null) {
            mode = Mode.Online;
            loginSystem = LoginSystem.Facebook;
            requestIds = pm;
            shouldConnect = true;
        } else if (extras != null && extras.containsKey("notificationType")) {
            String type = extras.getString("notificationType");
            if (type == null) {
                shouldConnect = true;
            } else {
                shouldConnect = true;
                if ("WeeklyChartReady".equals(type)) {
                    shouldConnect = false;
                    startWeeklyChart();
                } else {
                    if ("OnlinePlayerCount".equals(type)) {
                        shouldConnect = false;
                        prepareJoin();
                    } else if ("PartnerInvitation".equals(type)) {
                        shouldConnect = false;
                        setChallengeAndReconnect(extras.getString("invitationId"));
                    } else if ("ChallengeStateChange".equals(type)) {
                        shouldConnect = false;
                        // Example: challengeId 42 in the extras becomes c_42.
                        setChallengeAndReconnect("c_" + extras.getString("challengeId"));
                    }
                }
            }
        }

        if (shouldConnect) {
            connect();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        socialLogin.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(tokenReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(messageReceiver);
        if (offlineTracker != null) offlineTracker.stop();
        stopInteraction();
        dismissAllDialogs();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    /**
     * Second half of online login: with loginToken set, connect() gets past the social login
     * branch and builds the OnlineService, unless app request ids are pending with a
     * FacebookPresenter.
     */
    public final void startLogin(String token) {
        loginToken = token;
        showProgress("Login to spades server...");
        connect();
    }

    /**
     * Clears requestIds so connect() does not divert to loadAppRequest; loginToken is left as is.
     */
    public final void startLoginWithChallenge(String challengeId) {
        requestIds = null;
        this.challengeId = challengeId;
        showProgress("Login to Spades server...");
        connect();
    }

    /**
     * Rebuilds the service from the current mode. A null mode shows mode selection. Any mode other
     * than Online gets an OfflineGameService and a new tracker. Online checks, in order, for a
     * connected network, a login system and a login token, leading to the error dialog, mode
     * selection or social login when one is missing. The service built is then started.
     */
    final void connect() {
        TextView navTitle = (TextView) findViewById(R.id.navigationBarTxt);
        boolean isOnline = true;
        // Any tracker from an earlier connect is stopped and dropped first, so at most one runs.
        if (offlineTracker != null) {
            offlineTracker.stop();
            offlineTracker = null;
        }
        if (mode == null) {
            showModeSelection(null);
            return;
        }
        if (mode != Mode.Online) {
            socialLogin = LoginFactory.createLoginSystem(this, LoginSystem.Facebook);
            navTitle.setText("OFFLINE");
            interaction = new OfflineGameService(this);
            offlineTracker = new SROfflineTrackerClient(this);
            offlineTracker.start();
        } else {
            // Online mode needs at least one connected network
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // One network in CONNECTED state is enough; with no ConnectivityManager or no network
            // info, the device counts as offline.
            isOnline = false;
            if (cm != null) {
                NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                if (netInfo != null) {
                    for (NetworkInfo nw : netInfo) {
                        if (nw.getState() == NetworkInfo.State.CONNECTED) {
                            isOnline = true;
                            break;
                        }
                    }
                }
            }
            if (!isOnline) {
                showErrorDialog("Unable to connect to Spades Reflex Servers.\n\nPlease make sure your device can connect to the internet.");
            } else {
                navTitle.setText("ONLINE");
                if (loginSystem == null) {
                    showModeSelection(Mode.Online);
                    return;
                }
                // With no token yet, social login starts and connect() stops here; startLogin sets
                // the token and runs connect() again.
                if (loginToken == null) {
                    if (loginSystem != null) {
                        showProgress("Connecting to " + loginSystem);
                        socialLogin = LoginFactory.createLoginSystem(this, loginSystem);
                        socialLogin.login();
                    }
                    return;
                }
                // Pending app request ids are handled by the Facebook login before any service is
                // built.
                if (requestIds != null && (socialLogin instanceof FacebookPresenter)) {
                    socialLogin.loadAppRequest(requestIds);
                    return;
                }
                interaction = new OnlineService(this, loginSystem, loginToken);
            }
        }
        if (interaction != null) {
            interaction.start();
        }
    }

    /**
     * Uses interaction.disconnect() on the old instance before dropping it. Clearing loginToken makes
     * the next online connect() start social login again.
     */
    private void stopInteraction() {
        if (interaction != null) {
            interaction.disconnect();
            interaction = null;
            loginToken = null;
        }
    }

    /**
     * Shows the challenge dialog for a ChallengeMenu event after closing all others; clearing
     * requestIds first keeps a later connect() off the app-request branch, and cancelling runs
     * stopMatchmaking.
     */
    public final void showResultDialog(JSONObject payload) {
        requestIds = null;
        challengeId = null;
        hideProgress();
        dismissAllDialogs();
        showDialogWithListeners(new ChallengeDialog(this, payload), dialogDismissListener, cancelRefreshListener);
    }

    /**
     * Lists every deck type except AlwaysAsk, so the array is one shorter than values(); e.g. five
     * types give four rows. The chosen row goes to interaction.setDeckType; Cancel just closes.
     */
    public final void showDeckPicker() {
        DeckType[] allTypes = DeckType.values();
        DeckType[] filtered = new DeckType[allTypes.length - 1];
        int idx = 0;
        for (DeckType dt : allTypes) {
            if (dt != DeckType.AlwaysAsk) {
                filtered[idx++] = dt;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EnumArrayAdapter<DeckType> adapter = new EnumArrayAdapter<>(this, filtered);
        builder.setNegativeButton("Cancel", (di, w) -> di.dismiss());
        builder.setAdapter(adapter, (di, w) -> {
            di.dismiss();
            interaction.setDeckType(adapter.getItem(w));
        });
        builder.show();
    }

    public final void showDialog(Dialog popup) {
        showDialogWithListeners(popup, dialogDismissListener, dialogCancelListener);
    }

    /**
     * Pushes the dialog before showing it. A null listener is not installed, so a dialog given
     * neither leaves the stack only through dismissAllDialogs or dismissTopDialog.
     */
    public final void showDialogWithListeners(Dialog dialog, DialogInterface.OnDismissListener dismissListener, DialogInterface.OnCancelListener cancelListener) {
        dialogStack.push(dialog);
        if (dismissListener != null) dialog.setOnDismissListener(dismissListener);
        if (cancelListener != null) dialog.setOnCancelListener(cancelListener);
        dialog.show();
    }

    /**
     * Opens the mode dialog with defaultMode passed in. The choice is saved, the login system
     * always and the mode only when not null, then connect() runs again; a null mode leads
     * straight back to this dialog.
     */
    private void showModeSelection(Mode defaultMode) {
        Transformer<LoginConfig, Void> cb = new Transformer<LoginConfig, Void>() {
            @Override
            public final Void apply(LoginConfig config) {
                loginSystem = config.loginSystem;
                mode = config.mode;
                FileStorage.save(SRActivity.this, "LoginSystem", loginSystem);
                if (mode != null) {
                    FileStorage.save(SRActivity.this, "Mode", mode);
                }
                connect();
                return null;
            }
        };
        showDialog(new SelectModeDialog(this, cb, defaultMode));
    }

    /**
     * Replaces all dialogs with a table dialog for a GameState event and keeps it in tablePopup
     * for event dispatch and for leaving.
     */
    public final void showTable(JSONObject payload) {
        dismissAllDialogs();
        tablePopup = new TableDialog(this, interaction, soundPlayer, payload);
        showDialogWithListeners(tablePopup, tablePopupDismissListener, tablePopupCancelListener);
    }

    /**
     * Copies and clears the stack before dismissing, so listeners removing dialogs cannot change
     * the list being walked; also hides progress, which is not on the stack.
     */
    public final void dismissAllDialogs() {
        List<Dialog> copy = new ArrayList<>(dialogStack);
        dialogStack.clear();
        for (Dialog d : copy) {
            if (d != null) {
                d.dismiss();
            }
        }
        hideProgress();
    }

    /**
     * Deque.pop throws NoSuchElementException on an empty stack, so call this only while a dialog
     * is stacked.
     */
    public final void dismissTopDialog() {
        Dialog d = dialogStack.pop();
        if (d != null) d.dismiss();
    }

    /**
     * Offline mode edits the OfflineGameService directly; the cast holds because connect() builds
     * that service whenever mode isn't Online. Other modes get the online settings dialog with the
     * payload.
     */
    public final void showSettings(JSONObject payload) {
        if (mode == Mode.Offline) {
            showDialog(new PremiumSettingsDialog(this, (OfflineGameService) interaction));
        } else {
            showDialog(new OnlineSettingsDialog(this, payload));
        }
    }

    /**
     * Tears down the session but keeps the saved mode and login system; the mode dialog then
     * chooses again with no default passed.
     */
    public void goBack() {
        mainMenu.clear();
        stopInteraction();
        if (offlineTracker != null) {
            offlineTracker.stop();
        }
        showModeSelection(null);
    }

    /**
     * Full reset: signs out of social login, deletes the app files named LoginSystem and Mode and
     * nulls both fields, so the closing connect() opens mode selection.
     */
    public final void logout() {
        mainMenu.clear();
        stopInteraction();
        if (offlineTracker != null) {
            offlineTracker.stop();
        }
        if (socialLogin != null) {
            socialToken = null;
            socialLogin.logout();
        }
        deleteFile("LoginSystem");
        deleteFile("Mode");
        loginSystem = null;
        mode = null;
        connect();
    }

    /**
     * Clears dialogs and menu, then offers retry, which reruns connect(), or cancel, which logs
     * out and so returns to mode selection.
     */
    public final void showErrorDialog(String message) {
        dismissAllDialogs();
        mainMenu.clear();
        MessageDialog errorDialog = new MessageDialog(this, message);
        errorDialog.addImage(R.drawable.retry_btn, v -> {
            connect();
            errorDialog.dismiss();
        });
        errorDialog.addImage(R.drawable.cancel_btn, v -> {
            errorDialog.dismiss();
            logout();
        });
        showDialog(errorDialog);
    }

    public static void noop() {
    }

    /**
     * Progress stays until the table arrives: the GameState event's showTable closes it through
     * dismissAllDialogs.
     */
    public final void joinTable() {
        showProgress("Joining table...");
        interaction.joinTable();
    }

    /**
     * Progress stays until a SettingsUpdated event, whose routeEvent case hides it.
     */
    public final void changeSettings(boolean soundOn, boolean anonymousOn, boolean chatEnabled) {
        showProgress("Changing setting...");
        interaction.setOptions(soundOn, anonymousOn, chatEnabled);
    }

    public final void leaveTable(String tableId) {
        // An online table's tracker (started while waiting for players) ends with the table.
        if (mode == Mode.Online && offlineTracker != null) offlineTracker.stop();
        showProgress("Leaving table...");
        interaction.leaveTable(tableId);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Creates the dialog on first use, not cancelable so back cannot close it; later calls only
     * replace the message.
     */
    public final void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Dropping the instance makes the next showProgress build a fresh dialog.
     */
    public final void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Posts to the UI thread: reports the invitation id to the service, hides progress and shows
     * the popup; whether dismissed or cancelled, the popup's onClosed runs and it leaves the
     * stack.
     */
    public final void showPartnerInvitation(JSONObject payload) {
        runOnUiThread(() -> {
            interaction.partnerInvited(payload.optString("invitationId"));
            hideProgress();
            showDialogWithListeners(new PartnerInvitationPopup(SRActivity.this, payload),
                    dialog -> {
                        if (dialog instanceof PartnerInvitationPopup)
                            ((PartnerInvitationPopup) dialog).onClosed();
                        dialogStack.remove(dialog);
                    },
                    dialog -> {
                        if (dialog instanceof PartnerInvitationPopup)
                            ((PartnerInvitationPopup) dialog).onClosed();
                        dialogStack.remove(dialog);
                    });
        });
    }

    /**
     * Clears pending ids and calls interaction.disconnect() before showing the notice. OK then runs
     * connect().
     */
    public final void showPartnerLeft() {
        requestIds = null;
        challengeId = null;
        interaction.disconnect();
        dismissAllDialogs();
        MessageDialog dialog = new MessageDialog(this, "Your partner left the table");
        dialog.addImage(R.drawable.ok_btn, v -> {
            dialog.dismiss();
            connect();
        });
        showDialog(dialog);
    }

    /**
     * Queues a table join for when the online lobby is ready: refresh runs on OnlineMainScreen,
     * joins, and clears itself so later lobby screens don't join again.
     */
    public final void prepareJoin() {
        pendingAction = new EventStore() {
            @Override
            public void refresh() {
                joinTable();
                pendingAction = null;
            }
        };
        challengePending = false;
        reconnect();
    }

    public final void openChallenge(String challengeId) {
        interaction.openChallenge(challengeId);
    }

    public final void closeChallenge(String challengeId) {
        interaction.closeChallenge(challengeId);
    }

    public final void showWeeklyReport(JSONObject payload) {
        // A null payload is ignored, so a weekly chart step with no WeeklyChart event shows
        // nothing.
        if (payload != null) {
            showDialog(new WeeklyReportDialog(this, payload));
        }
    }

    /**
     * Cancelling this popup closes its challenge through challengeSummaryCancelListener.
     */
    public final void showChallengeSummary(JSONObject payload) {
        dismissAllDialogs();
        showDialogWithListeners(new SRChallengeSummaryPopup(this, payload),
                dialogDismissListener,
                challengeSummaryCancelListener);
    }

    public final void stopMatchmaking() {
        // Only online mode sends the service back to joinServer; other modes do nothing.
        if (mode == Mode.Online) interaction.joinServer();
    }

    /**
     * Unlike stopInteraction, keeps the interaction reference and loginToken.
     */
    public final void resetInteraction() {
        hideProgress();
        interaction.disconnect();
    }

    /**
     * Stores the id, then forces an online reconnect.
     */
    public final void setChallengeAndReconnect(String challengeId) {
        this.challengeId = challengeId;
        reconnect();
    }

    /**
     * When OnlineMainScreen arrives, refresh shows the weekly report from getEvent("WeeklyChart")
     * over the events routeEvent passed in, then clears itself.
     */
    public final void startWeeklyChart() {
        pendingAction = new EventStore() {
            @Override
            public void refresh() {
                showWeeklyReport(getEvent("WeeklyChart"));
                pendingAction = null;
            }
        };
        reconnect();
    }

    /**
     * Always ends online. Online: drop the service and its token and connect, which starts social
     * login again. Otherwise reload the saved login system; none opens mode selection with Online
     * passed in, else mode becomes Online, unsaved, and connect() runs.
     */
    private void reconnect() {
        if (mode == Mode.Online) {
            stopInteraction();
            connect();
        } else {
            stopInteraction();
            loginSystem = (LoginSystem) FileStorage.load(this, "LoginSystem");
            if (loginSystem == null) {
                showModeSelection(Mode.Online);
            } else {
                mode = Mode.Online;
                connect();
            }
        }
    }

    /**
     * Every event from the services arrives here on the UI thread. A pending action sees each one;
     * table events go to the open table only.
     */
    public final void routeEvent(JSONObject event) {
        // Added before the switch, so the OnlineMainScreen event is already in pendingAction when
        // its refresh runs.
        if (pendingAction != null) pendingAction.addEvent(event);
        switch (event.optString("eventName")) {
            case "MainMenu":
                // Clears tablePopup and the boxes, so boxes added afterwards start a fresh menu.
                tablePopup = null;
                mainMenu.clear();
                break;
            case "OfflineResumeBox":
                mainMenu.addMenuItem(new ResumeBox(this, event));
                break;
            case "OfflinePlayBox":
                mainMenu.addMenuItem(new PlayNewGameBox(this, event));
                break;
            case "OfflineStats":
                mainMenu.addMenuItem(new StatisticsBox(this, event));
                break;
            case "OfflineMainScreen":
                soundPlayer.applySettings(event);
                mainMenu.addMenuItem(new OfflineSettingsBox(this, event));
                hideProgress();
                break;
            case "PromptGameType":
                hideProgress();
                showDeckPicker();
                break;
            case "OnlinePlayBox":
                mainMenu.addMenuItem(new OnlinePlayBox(this, event));
                break;
            case "ChallengeBox":
                mainMenu.addMenuItem(new ChallengeBox(this, event));
                break;
            case "SubscriptionBox":
                mainMenu.addMenuItem(new SubscriptionBox(this, event));
                break;
            case "Ratings":
                mainMenu.ratingsData = event;
                mainMenu.showRatingsBox();
                break;
            case "LeaderBoard":
                mainMenu.setLeaderBoard(event);
                break;
            case "WeeklyChart":
                mainMenu.addMenuItem(new WeeklyChartBox(this, event));
                break;
            case "OnlineMainScreen":
                // Kept so SettingsUpdated can copy saved values into it.
                onlineSettings = event;
                soundPlayer.applySettings(event);
                mainMenu.addMenuItem(new SettingsBox(this, event));
                mainMenu.addMenuItem(new LogoutBox(this));
                hideProgress();
                // The menu is built and progress hidden before the pending step runs.
                if (pendingAction != null) pendingAction.refresh();
                break;
            case "ChallengeMenu":
                showResultDialog(event);
                break;
            case "ChallengeSummary":
                showChallengeSummary(event);
                break;
            case "PartnerInvitation":
                hideProgress();
                socialLogin.sendInvitation(event);
                break;
            case "ChallengeCreated":
                hideProgress();
                socialLogin.sendChallenge(event.optString("opponentLoginSystemId"), event.optString("challengeId"));
                break;
            case "PartnerLeft":
                showPartnerLeft();
                break;
            case "SettingsUpdated":
                hideProgress();
                soundPlayer.applySettings(event);
                // The saved values stay in the lobby's settings, so the dialog opens with them again.
                for (String key : new String[] {"soundOn", "chatEnabled", "privacyOn"}) {
                    if (onlineSettings != null && event.has(key)) JsonUtil.putValue(onlineSettings, key, event.opt(key));
                }
                break;
            case "GameState":
                showTable(event);
                break;
            default:
                // Unrecognised events reach only an open, showing table; otherwise pendingAction
                // alone has seen them.
                if (tablePopup != null && tablePopup.isShowing()) tablePopup.dispatchEvent(event);
        }
    }

    /**
     * Stores the token and passes it to tokenCallback, both on the UI thread.
     */
    public final void setSocialToken(String token) {
        runOnUiThread(() -> {
            socialToken = token;
            if (tokenCallback != null) {
                tokenCallback.apply(token);
            }
        });
    }
}
