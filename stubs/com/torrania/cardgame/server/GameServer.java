// Stand-in for the game's server, which is not rebuilt: a plain server on loopback only, started by
// the launcher and the tests. The websocket (127.0.0.1:18765) answers each action with the events the
// client handles, built from the request and what it has heard: it deals real cards and echoes bids,
// cards, chat and typing, but plays no robots and keeps no rules. HTTP (127.0.0.1:18766) serves the
// weekly report JSON for any path under /weekly/.
package com.torrania.cardgame.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torrania.cardgame.service.offline.JsonUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer extends WebSocketServer {
    public static final int PORT = 18765;
    public static final int HTTP_PORT = 18766;
    /** The client sits at seat 0 of every table; a challenge is one deal. */
    static final int SEAT = 0;
    static final int DEALS = 1;
    private static final String[] SEATS = {"South", "West", "North", "East"};
    private static final String[] RANKS = {"2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A"};

    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final Map<WebSocket, String> tokens = new ConcurrentHashMap<>();
    private final Map<WebSocket, List<String>> hands = new ConcurrentHashMap<>();
    private final List<String> users = new ArrayList<>();
    private final Map<String, JSONObject> settings = new HashMap<>();
    private final Map<String, JSONObject> created = new HashMap<>();
    private final Map<String, JSONObject> challenges = new LinkedHashMap<>();
    private final Map<String, String> invitations = new HashMap<>();
    /** The inviter's connection per invitation, and the two partners of a private table until it deals. */
    private final Map<String, WebSocket> inviters = new HashMap<>();
    private final Map<WebSocket, WebSocket> partners = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final Random random = new Random();
    private HttpServer http;
    private volatile Exception failure;
    private int nextId = 100;

    /** Test hooks: drop the connection that sends the next message; hear everything, answer nothing. */
    public volatile boolean dropNext;
    public volatile boolean silent;

    public GameServer() {
        super(new InetSocketAddress("127.0.0.1", PORT));
    }

    /** Starts both servers and returns once they listen; throws when a port is taken. */
    public static GameServer launch() throws IOException, InterruptedException {
        GameServer server = new GameServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
        server.http.createContext("/", server::serve);
        server.http.start();
        server.start();
        server.started.await();
        if (server.failure != null) {
            server.stop();
            throw new IOException("Cannot listen on port " + PORT, server.failure);
        }
        return server;
    }

    @Override
    public void stop() throws IOException, InterruptedException {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        super.stop();
    }

    /** Every message heard, in order, pings left out; text that is not JSON is kept under "text". */
    public List<JSONObject> received() {
        return received;
    }

    /** The last message heard with this actionName, or null. */
    public JSONObject heard(String actionName) {
        return received.stream().filter(m -> actionName.equals(m.optString("actionName")))
                .reduce((first, next) -> next).orElse(null);
    }

    /** Sends an event to every open connection, as when something happens elsewhere. */
    public void push(JSONObject event) {
        List<WebSocket> all;
        synchronized (connections()) {
            all = new ArrayList<>(connections());
        }
        for (WebSocket conn : all) conn.send(event.toString());
    }

    /**
     * The stored summary of a challenge. An id not seen before is a challenge another player sent,
     * waiting for this player to ignore or accept it.
     */
    public synchronized JSONObject challenge(String id) {
        JSONObject c = challenges.get(id);
        if (c == null) {
            c = summary(id, "Challenger " + id, "WAITING", "ACCEPTED", "IGNORE", "ACCEPT");
            challenges.put(id, c);
        }
        return c;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        partnerLeft(conn);
        tokens.remove(conn);
        hands.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        if (conn == null) {
            failure = e;
            started.countDown();
        }
        System.err.println("GameServer: " + e);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        if ("p".equals(text)) {
            if (!silent) conn.send("p");
            return;
        }
        JSONObject m = text.trim().startsWith("{") ? JsonUtil.parseObject(text) : json("text", text);
        received.add(m);
        if (dropNext) {
            dropNext = false;
            conn.close();
        } else if (!silent) {
            synchronized (this) {
                answer(conn, m);
            }
        }
    }

    private void answer(WebSocket conn, JSONObject m) {
        String action = m.optString("actionName");
        String token = m.optString("socketToken", null);
        if (token != null) {
            tokens.put(conn, token);
            if (!users.contains(token)) users.add(token);
        }
        token = tokens.get(conn);
        String id = m.optString("challengeId", null);
        List<String> hand = hands.get(conn);
        switch (action) {
            case "JoinServer":
                lobby(conn, token);
                if (id != null) {
                    send(conn, copy(challenge(id), "eventName", "ChallengeSummary"));
                } else if (m.has("invitationId")) {
                    String inviter = invitations.get(m.optString("invitationId"));
                    WebSocket inviterConn = inviters.remove(m.optString("invitationId"));
                    table(conn, token, null, inviter == null ? "Partner" : name(inviter));
                    if (inviterConn != null && inviterConn.isOpen()) {
                        partners.put(conn, inviterConn);
                        partners.put(inviterConn, conn);
                        table(inviterConn, inviter, null, name(token));
                    }
                }
                break;
            case "LeaveTable":
            case "ChallengeLeaveTable":
                partnerLeft(conn);
                hands.remove(conn);
                lobby(conn, token);
                break;
            case "JoinTable":
                JSONObject change = m.optJSONObject("changeSettingsAction");
                if (change != null) save(token, change.optJSONObject("clientSettings"));
                table(conn, token, null, null);
                break;
            case "OpenChallenge":
                with(challenge(id), "action1", "RESIGN", "action2", "PLAY");
                with(challenge(id).optJSONObject("you"), "acceptStatus", "ACCEPTED");
                table(conn, token, id, null);
                break;
            case "PlayerReady":
            case "ChallengePlayerReady":
                // The game starts: leaving the private table no longer tells the partner.
                partners.values().remove(conn);
                partners.remove(conn);
                deal(conn, id);
                break;
            case "Bid":
            case "ChallengeBid":
                send(conn, json("eventName", "PlayerBids", "position", SEAT, "bid", m.optInt("bid")));
                if (hand != null) turn(conn, "cardsAllowed", new JSONArray(hand));
                break;
            case "PlayCard":
            case "ChallengePlayCard":
                if (hand != null) hand.remove(m.optString("card"));
                send(conn, json("eventName", "CardPlayed", "position", SEAT, "card", m.optString("card")));
                if (hand != null && !hand.isEmpty()) {
                    turn(conn, "cardsAllowed", new JSONArray(hand));
                } else if (id != null && count("ChallengePlayerReady", "challengeId", id) >= DEALS) {
                    // Your deals are done: the challenge waits for the opponent's score.
                    with(challenge(id), "action1", "OK", "action2", null);
                }
                break;
            case "Chat":
                send(conn, json("eventName", "Chat", "position", SEAT, "name", name(token),
                        "message", m.optString("message")));
                break;
            case "StartedTyping":
            case "StoppedTyping":
                send(conn, json("eventName", action, "position", SEAT));
                break;
            case "PreferenceUpdate":
                send(conn, json("eventName", "PreferenceUpdate", "otherPlayerPosition", m.optInt("position"),
                        "preference", m.optString("preference")));
                break;
            case "ChangeSettings":
                send(conn, copy(save(token, m.optJSONObject("clientSettings")), "eventName", "SettingsUpdated"));
                break;
            case "StartPrivateTable":
                String invitationId = "invitation" + nextId++;
                invitations.put(invitationId, token);
                inviters.put(invitationId, conn);
                send(conn, json("eventName", "PartnerInvitation", "invitationId", invitationId,
                        "partnerLoginSystemId", m.optString("friendLoginSystemId")));
                break;
            case "ChallengeMenu":
                JSONArray[] turns = turns();
                send(conn, json("eventName", "ChallengeMenu", "challengeFaqUrl",
                        "http://127.0.0.1:" + HTTP_PORT + "/faq", "yourTurns", turns[0], "theirTurns", turns[1],
                        "finishedChallenges", turns[2]));
                break;
            case "CreateChallenge":
                String opponent = m.optString("opponentLoginSystemId");
                String challengeId = String.valueOf(nextId++);
                created.put(challengeId,
                        summary(challengeId, "Friend " + opponent, "ACCEPTED", "WAITING", "PLAY", null));
                send(conn, json("eventName", "ChallengeCreated", "opponentLoginSystemId", opponent,
                        "challengeId", challengeId));
                break;
            case "CommitChallenge":
                JSONObject sent = created.remove(id);
                if (sent != null) challenges.put(id, sent);
                break;
            case "IgnoreChallenge":
                with(challenge(id), "action1", "OK", "action2", null);
                with(challenge(id).optJSONObject("you"), "acceptStatus", "IGNORED");
                break;
            case "ResignChallenge":
                with(challenge(id), "action1", "OK", "action2", null, "result", "YOU_LOST", "pointsChange", -10);
                with(challenge(id).optJSONObject("you"), "acceptStatus", "RESIGNED");
                break;
            case "CloseChallenge":
                if (challenges.containsKey(id) && finished(challenges.get(id))) challenges.remove(id);
                break;
            default:
                // PartnerInvited, UpdateFirebaseDeviceToken and the offline tracker's announcements
                // (PlayingOffline, OfflineInvite) are only recorded.
        }
    }

    /** Tells the partner at conn's private table, before it deals, that conn has left. */
    private void partnerLeft(WebSocket conn) {
        WebSocket partner = partners.remove(conn);
        if (partner != null) {
            partners.remove(partner);
            if (partner.isOpen()) send(partner, json("eventName", "PartnerLeft"));
        }
    }

    /** The lobby, in the order the menu is built; OnlineMainScreen comes last. */
    private void lobby(WebSocket conn, String token) {
        JSONArray board = new JSONArray();
        for (int i = 0; i < users.size(); i++) {
            board.put(json("name", name(users.get(i)), "points", 1000, "rank", i + 1));
        }
        send(conn, json("eventName", "MainMenu"));
        send(conn, json("eventName", "OnlinePlayBox", "roguePlayer", "false",
                "playersOnline", connections().size(), "averageWaitingTime", 10));
        send(conn, json("eventName", "ChallengeBox", "yourTurnCount", turns()[0].length()));
        send(conn, json("eventName", "SubscriptionBox", "subscriptionExpired", false, "trial", true,
                "endingSoon", false, "coinsLeft", 30));
        send(conn, json("eventName", "Ratings", "rating", "Beginner", "points", 1000,
                "rank", users.indexOf(token) + 1, "totalPlayers", users.size(), "stats", new JSONArray()
                        .put(json("name", "Tables joined", "value", count("JoinTable", "socketToken", token)))
                        .put(json("name", "Challenges", "value", challenges.size()))));
        send(conn, json("eventName", "LeaderBoard", "aroundUser", board, "topPlayers", board));
        send(conn, with(weekly(lastSunday()), "eventName", "WeeklyChart"));
        send(conn, copy(settings(token), "eventName", "OnlineMainScreen"));
    }

    /**
     * A table waiting for Ready: the client at SEAT, three others (robots at a challenge), or only
     * the partner opposite at a private table.
     */
    private void table(WebSocket conn, String token, String challengeId, String partner) {
        hands.remove(conn);
        JSONObject players = new JSONObject();
        for (int seat = 0; seat < 4; seat++) {
            String name = seat == SEAT ? name(token) : partner != null ? (seat == 2 ? partner : null)
                    : challengeId != null ? "Robot " + SEATS[seat] : SEATS[seat];
            if (name == null) continue;
            with(players, String.valueOf(seat), json("position", seat, "name", name, "bid", -1, "tricks", 0,
                    "state", seat == SEAT ? "WAITING" : "READY", "ratingEnabled", seat != SEAT && challengeId == null,
                    "points", 1000, "ranking", seat + 1, "preference", "Neutral"));
        }
        JSONArray playerScores = new JSONArray(), teamScores = new JSONArray();
        for (int i = 0; i < 4; i++) {
            playerScores.put(json("bid", 0, "tricks", 0, "score", 0, "bags", 0));
            teamScores.put(json("totalScore", 0, "totalBags", 0, "sandbags", 0, "finalScore", 0));
        }
        send(conn, json("eventName", "GameState", "challengeId", challengeId, "clientPosition", SEAT,
                "state", "WAITING", "partnershipType", "Partnership", "enableLeave", true, "secondsLeft", -1,
                "chatEnabled", settings(token).optBoolean("chatEnabled"), "players", players,
                "scoreSummary", json("challengeId", challengeId, "roundNumber", 0, "numberOfDeals", DEALS,
                        "gameOver", false, "playerScores", playerScores, "teamScores", teamScores)));
    }

    /** Deals 13 cards of a shuffled deck (a challenge's deals are the same for both players). */
    private void deal(WebSocket conn, String challengeId) {
        List<Integer> deck = new ArrayList<>();
        for (int i = 0; i < 52; i++) deck.add(i);
        long dealNumber = challengeId == null ? 0 : count("ChallengePlayerReady", "challengeId", challengeId);
        Collections.shuffle(deck, challengeId == null ? random : new Random(challengeId.hashCode() * 31L + dealNumber));
        List<Integer> dealt = new ArrayList<>(deck.subList(0, 13));
        Collections.sort(dealt);
        List<String> hand = new ArrayList<>();
        for (int card : dealt) hand.add("SHCD".charAt(card / 13) + RANKS[card % 13]);
        hands.put(conn, hand);
        send(conn, json("eventName", "CardsDealt", "cards", new JSONArray(hand)));
        JSONArray bids = new JSONArray();
        for (int bid = 0; bid <= 13; bid++) bids.put(bid);
        turn(conn, "bidsAllowed", bids);
    }

    private void turn(WebSocket conn, String allowedKey, JSONArray allowed) {
        send(conn, json("eventName", "PlayerTurn", "position", SEAT, "secondsLeft", -1, allowedKey, allowed));
    }

    private JSONObject summary(String id, String opponent, String yourStatus, String theirStatus,
                               String action1, String action2) {
        return json("challengeId", id, "numberOfDeals", DEALS, "pointsChange", 0, "action1", action1,
                "action2", action2,
                "you", json("name", "You", "score", 0, "acceptStatus", yourStatus, "timeSinceLastMove", "today"),
                "opponent", json("name", opponent, "score", 0, "acceptStatus", theirStatus));
    }

    private static boolean finished(JSONObject c) {
        return c.has("result") || "IGNORED".equals(c.optJSONObject("you").optString("acceptStatus"));
    }

    /** The challenges as your turns (you act next), their turns (your part done) and finished ones. */
    private JSONArray[] turns() {
        JSONArray[] turns = {new JSONArray(), new JSONArray(), new JSONArray()};
        for (JSONObject c : challenges.values()) {
            turns[finished(c) ? 2 : "OK".equals(c.optString("action1")) ? 1 : 0].put(c);
        }
        return turns;
    }

    /** New players have sound and chat on and their profile shown. */
    private JSONObject settings(String token) {
        JSONObject s = settings.get(token);
        return s != null ? s : json("soundOn", true, "chatEnabled", true, "privacyOn", false);
    }

    private JSONObject save(String token, JSONObject clientSettings) {
        JSONObject s = json("soundOn", clientSettings.optBoolean("soundOn"),
                "chatEnabled", clientSettings.optBoolean("chatEnabled"),
                "privacyOn", clientSettings.optBoolean("anonymousOn"));
        settings.put(token, s);
        return s;
    }

    private String name(String token) {
        return "Player " + (users.indexOf(token) + 1);
    }

    private long count(String action, String key, String value) {
        return received.stream()
                .filter(m -> action.equals(m.optString("actionName")) && m.optString(key).equals(value)).count();
    }

    private static String lastSunday() {
        return LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY))
                .format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    /** The weekly report: the players this server has seen, with the tables each joined. */
    private JSONObject weekly(String date) {
        JSONArray active = new JSONArray();
        for (String user : users) {
            active.put(json("name", name(user), "metrics", json("Tables", count("JoinTable", "socketToken", user))));
        }
        return json("weeklyChart", json("reportDate", date, "reportType", "WeeklyChart",
                "shareLikeUrl", "weeklyreport://127.0.0.1:" + HTTP_PORT + "/weekly/" + date,
                "mostActivePlayers", active));
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = null;
        if (path.startsWith("/weekly/")) {
            String date = path.substring(path.lastIndexOf('/') + 1);
            synchronized (this) {
                body = weekly(date.matches("\\d{8}") ? date : lastSunday()).toString();
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private void send(WebSocket conn, JSONObject event) {
        conn.send(event.toString());
    }

    /** A new object from key, value pairs; a null value leaves its key out. */
    private static JSONObject json(Object... pairs) {
        return with(new JSONObject(), pairs);
    }

    private static JSONObject copy(JSONObject o, Object... pairs) {
        return with(JsonUtil.parseObject(o.toString()), pairs);
    }

    /** Puts the pairs into o and returns it; a null value removes its key. */
    private static JSONObject with(JSONObject o, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] == null) o.remove((String) pairs[i]);
            else JsonUtil.putValue(o, (String) pairs[i], pairs[i + 1]);
        }
        return o;
    }
}
