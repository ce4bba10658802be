// Stand-in for Play Services' Plus (plus.c): its API b, scopes c and d, the people API e (the
// signed-in person) and the account API f (the signed-in account name), all local.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.d;

public final class c {

    /** The device's account that the stand-in client signs in with; callers may change it. */
    public static String accountName = "player@localhost";

    public static final Api b = new Api();
    public static final Scope c = new Scope();
    public static final Scope d = new Scope();
    public static final People e = new People();
    public static final Account f = new Account();

    private c() {
    }

    public static final class People {
        /** The signed-in person, named after the account. */
        public com.google.android.gms.plus.a.a.a a(d client) {
            int at = accountName.indexOf('@');
            String name = at < 0 ? accountName : accountName.substring(0, at);
            return new com.google.android.gms.plus.a.a.a(name);
        }
    }

    public static final class Account {
        public String a(d client) {
            return accountName;
        }
    }
}
