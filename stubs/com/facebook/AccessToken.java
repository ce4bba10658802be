// Stand-in for the Facebook SDK's AccessToken: the current token (null until a sign-in), its
// string d and its granted permissions b_3.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static AccessToken current;

    public final Set<String> b_3;
    public final String d;

    public AccessToken(String token, Collection<String> permissions) {
        this.d = token;
        this.b_3 = Collections.unmodifiableSet(new HashSet<>(permissions));
    }

    public static AccessToken a() {
        return current;
    }

    public static void a(AccessToken token) {
        current = token;
    }
}
