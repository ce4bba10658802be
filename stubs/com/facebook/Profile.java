// Stand-in for the Facebook SDK's Profile: only the current profile, which sign-out clears.
package com.facebook;

public final class Profile {

    private static Profile current;

    public static void a(Profile profile) {
        current = profile;
    }
}
