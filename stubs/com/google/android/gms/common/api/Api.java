// Stand-in for Play Services' Api: names an API a client is built with.
package com.google.android.gms.common.api;

public final class Api {

    public final String name;

    public Api(String name) {
        this.name = name;
    }
}
