// Stand-in for Play Services' Plus People API: getCurrentPerson(client) gives the signed-in person.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public interface People {

    Person getCurrentPerson(GoogleApiClient client);
}
