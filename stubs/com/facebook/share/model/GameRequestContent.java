// Stand-in for the Facebook SDK's GameRequestContent: a game request's message, recipient and data,
// made with GameRequestContent.Builder (title, action type, object id and filters are set but not
// kept).
package com.facebook.share.model;

public final class GameRequestContent {

    public enum ActionType { SEND, TURN }

    public enum Filters { APP_NON_USERS }

    public static final class Builder {
        private String message;
        private String to;
        private String data;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTo(String to) {
            this.to = to;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public Builder setTitle(String title) {
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            return this;
        }

        public Builder setObjectId(String objectId) {
            return this;
        }

        public Builder setFilters(Filters filters) {
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }

    /**
     * These are public fields here, while the SDK's class gives getters instead.
     */
    public final String message;
    public final String to;
    public final String data;

    GameRequestContent(Builder builder) {
        this.message = builder.message;
        this.to = builder.to;
        this.data = builder.data;
    }
}
