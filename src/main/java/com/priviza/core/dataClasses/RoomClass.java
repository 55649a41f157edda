/*
 * Holds a room's capacity, room id, own id and client list, plus maps keyed by string or integer.
 * The socket and connection count are transient, and MAX_CONNECTIONS is fixed at 20.
 */
package com.priviza.core.dataClasses;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomClass {

    public int roomCapacity;
    public int roomId;
    public int yourID;

    private transient DatagramSocket socket;
    private transient int connections;
    static final transient int MAX_CONNECTIONS = 20;
    private Map<String, Boolean> activation = new HashMap<>();
    public List<Client> clients = new ArrayList<>();
    private Map<String, Integer> ipMap = new HashMap<>();
    public Map<Integer, Integer> bufferSizeMap = new HashMap<>();
}
