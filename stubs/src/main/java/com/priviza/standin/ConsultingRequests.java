/*
 * Part of the backend stand-in (see BackendStandIn): the requests of doctors, purchases, consultation sessions and payments.
 */
package com.priviza.standin;

final class ConsultingRequests {

    private ConsultingRequests() {
    }

    static void register(BackendStandIn server) {
    }
}
