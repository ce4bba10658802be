// Stand-in for Play Services' AdRequest: holds the test devices named for a request.
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

public final class AdRequest {

    public static final class Builder {
        private final Set<String> testDevices = new HashSet<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(testDevices);
        }
    }

    public final Set<String> testDevices;

    AdRequest(Set<String> testDevices) {
        this.testDevices = new HashSet<>(testDevices);
    }
}
