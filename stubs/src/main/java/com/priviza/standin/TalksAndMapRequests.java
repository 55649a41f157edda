/*
 * Part of the backend stand-in (see BackendStandIn): the requests of the talking rooms and the map of medical centres.
 */
package com.priviza.standin;

final class TalksAndMapRequests {

    private TalksAndMapRequests() {
    }

    static void register(BackendStandIn server) {
    }
}
