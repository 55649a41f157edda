/*
 * Holds a client's id, sample rate and buffer size; address and port are transient.
 */
package com.priviza.core.dataClasses;

import java.net.InetAddress;

public class Client {
    public int id;
    public int sampleRate;
    public int bufferSize;
    public transient InetAddress address;
    public transient int port;
}
