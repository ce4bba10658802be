// Stand-in for Play Services' Plus: its API, the scopes SCOPE_PLUS_LOGIN and SCOPE_PLUS_PROFILE,
// PeopleApi (the signed-in person) and AccountApi (the signed-in account name), all local.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Plus {

    /** The device's account that the stand-in client signs in with; callers may change it. */
    public static String accountName = "player@localhost";

    public static final Api API = new Api();
    public static final Scope SCOPE_PLUS_LOGIN = new Scope();
    public static final Scope SCOPE_PLUS_PROFILE = new Scope();

    /** The signed-in person, named after the account. */
    public static final People PeopleApi = client -> {
        // The client is ignored. "player@localhost" gives the name "player", and an account name
        // with no '@' is used whole.
        int at = accountName.indexOf('@');
        String name = at < 0 ? accountName : accountName.substring(0, at);
        return () -> name;
    };

    public static final Account AccountApi = client -> accountName;

    private Plus() {
    }
}
