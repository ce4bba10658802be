// Stand-in for Play Services' Plus Person: getDisplayName() gives the display name.
package com.google.android.gms.plus.model.people;

public interface Person {

    String getDisplayName();
}
