// Stand-in for Play Services' GoogleApiClient (api.d): e() connects, always successfully, and
// reports connected (b.a(Bundle)) on the main looper; k() is true while that report is pending;
// g() disconnects and reports nothing.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class d {

    /** Connection callbacks: a(Bundle) connected, a(int) suspended. */
    public interface b {
        void a(Bundle connectionHint);

        void a(int cause);
    }

    /** Connection failure callback. */
    public interface c {
        void a(ConnectionResult result);
    }

    /** Builder. */
    public static final class a {
        private b connectionCallbacks;

        public a(Context context) {
        }

        public a a(b callbacks) {
            this.connectionCallbacks = callbacks;
            return this;
        }

        public a a(c listener) {
            return this;
        }

        public a a(Api api) {
            return this;
        }

        public a a(Scope scope) {
            return this;
        }

        public d a() {
            return new d(connectionCallbacks);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final b connectionCallbacks;
    private Runnable pendingConnect;

    d(b connectionCallbacks) {
        this.connectionCallbacks = connectionCallbacks;
    }

    public final void e() {
        if (pendingConnect != null) {
            return;
        }
        pendingConnect = () -> {
            pendingConnect = null;
            if (connectionCallbacks != null) {
                connectionCallbacks.a((Bundle) null);
            }
        };
        handler.post(pendingConnect);
    }

    public final void g() {
        if (pendingConnect != null) {
            handler.removeCallbacks(pendingConnect);
            pendingConnect = null;
        }
    }

    public final boolean k() {
        return pendingConnect != null;
    }
}
