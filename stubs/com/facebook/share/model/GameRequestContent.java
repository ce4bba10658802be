// Stand-in for the Facebook SDK's GameRequestContent: a game request's message, recipient and data,
// built with a (title, action, object id and filter are set but not kept).
package com.facebook.share.model;

public final class GameRequestContent {

    public enum ActionType { SEND, TURN }

    public enum Filters { APP_NON_USERS }

    /** Builder: a message, b recipient, c data, d title, e action, f object id, g filter. */
    public static final class a {
        public String a;
        String b;
        public String c;
        public String d;
        public ActionType e;
        public String f;
        public Filters g;

        public a a(String to) {
            this.b = to;
            return this;
        }

        public GameRequestContent a() {
            return new GameRequestContent(this);
        }
    }

    public final String message;
    public final String to;
    public final String data;

    GameRequestContent(a builder) {
        this.message = builder.a;
        this.to = builder.b;
        this.data = builder.c;
    }
}
