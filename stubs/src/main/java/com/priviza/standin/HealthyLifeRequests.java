/*
 * Part of the backend stand-in (see BackendStandIn): the requests of articles, the daily quiz and the gift house.
 */
package com.priviza.standin;

final class HealthyLifeRequests {

    private HealthyLifeRequests() {
    }

    static void register(BackendStandIn server) {
    }
}
