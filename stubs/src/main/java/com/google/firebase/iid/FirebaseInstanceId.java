/*
 * Stand-in for Firebase Instance ID, which is not served to this build. No push service exists here,
 * so no token is ever generated: getToken() answers null, as the real one does before it has a token.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return null;
    }
}
