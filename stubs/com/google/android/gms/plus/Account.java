// Stand-in for Play Services' Plus Account API: getAccountName(client) gives the signed-in account.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Account {

    String getAccountName(GoogleApiClient client);
}
