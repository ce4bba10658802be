/*
 * Holds a single SRClient reference in a package-visible field that can be reassigned.
 */
package com.torrania.cardgame.service.online;

public final class ClientHolder {
    SRClient client;

    public ClientHolder(SRClient client) {
        this.client = client;
    }
}
