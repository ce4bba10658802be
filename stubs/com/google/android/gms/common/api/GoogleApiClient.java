// Stand-in for Play Services' GoogleApiClient: connect() connects, always successfully, and
// reports connected (ConnectionCallbacks.onConnected) on the main looper; isConnecting() is true
// while that report is pending; disconnect() disconnects and reports nothing.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private ConnectionCallbacks connectionCallbacks;

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.connectionCallbacks = callbacks;
            return this;
        }

        /**
         * The listener is dropped, since a connection here never fails.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(connectionCallbacks);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ConnectionCallbacks connectionCallbacks;
    private Runnable pendingConnect;

    GoogleApiClient(ConnectionCallbacks connectionCallbacks) {
        this.connectionCallbacks = connectionCallbacks;
    }

    public final void connect() {
        if (pendingConnect != null) {
            return;
        }
        pendingConnect = () -> {
            pendingConnect = null;
            if (connectionCallbacks != null) {
                connectionCallbacks.onConnected(null);
            }
        };
        handler.post(pendingConnect);
    }

    public final void disconnect() {
        if (pendingConnect != null) {
            handler.removeCallbacks(pendingConnect);
            pendingConnect = null;
        }
    }

    /**
     * This is true only until the posted report runs. After that nothing tells that the client is
     * connected, unlike the library's isConnected().
     */
    public final boolean isConnecting() {
        return pendingConnect != null;
    }
}
