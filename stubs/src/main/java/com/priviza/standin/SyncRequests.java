/*
 * Part of the backend stand-in (see BackendStandIn): the requests of the background profile sync.
 */
package com.priviza.standin;

final class SyncRequests {

    private SyncRequests() {
    }

    static void register(BackendStandIn server) {
    }
}
