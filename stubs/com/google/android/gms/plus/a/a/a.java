// Stand-in for Play Services' Plus person (plus.a.a.a): d() gives the display name.
package com.google.android.gms.plus.a.a;

public final class a {

    private final String displayName;

    public a(String displayName) {
        this.displayName = displayName;
    }

    public String d() {
        return displayName;
    }
}
