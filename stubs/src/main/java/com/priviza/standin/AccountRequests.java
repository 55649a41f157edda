/*
 * Part of the backend stand-in (see BackendStandIn): the requests of login and the account.
 */
package com.priviza.standin;

final class AccountRequests {

    private AccountRequests() {
    }

    static void register(BackendStandIn server) {
    }
}
