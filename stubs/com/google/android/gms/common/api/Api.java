// Stand-in for Play Services' Api: an API a client is built with.
package com.google.android.gms.common.api;

public final class Api {
}
