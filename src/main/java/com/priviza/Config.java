/*
 * Reads each backend setting from a JVM system property on every call, with nothing cached, so a
 * property set while the app runs takes effect on the next call. The file helper only builds a
 * path under the app's private files directory; it neither creates nor tests the file.
 */
package com.priviza;

import android.content.Context;

import java.io.File;

/**
 * The app's settings for reaching its backend. Each one is a system property with a default that
 * points at this machine, so the backend stand-in (stubs/) answers unless a property says otherwise.
 */
public class Config {

    /**
     * The HTTP endpoint that hands out the socket hosts and serves the HTTP fallback.
     */
    public static String transportUrl() {
        return System.getProperty("priviza.transport.url", "http://127.0.0.1:8070/transport.php");
    }

    /**
     * The host of the voice-room lobby (UDP).
     */
    public static String voiceServer() {
        return System.getProperty("priviza.voice.server", "127.0.0.1");
    }

    /**
     * The AES key of the socket protocol: 16 bytes, shared with the server.
     */
    public static String encryptionKey() {
        return System.getProperty("priviza.protocol.key", "StandInProtoKey1");
    }

    /**
     * Marker file that exists while this account has at least one consultation.
     */
    public static File myConsultingCache(Context context) {
        // Only builds the File object, so callers test exists() to read the marker.
        return new File(context.getFilesDir(), "MyConsultingCache");
    }
}
