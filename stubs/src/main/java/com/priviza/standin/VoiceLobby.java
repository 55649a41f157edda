/*
 * Part of the backend stand-in (see BackendStandIn): the voice lobby and relay of StreamActivity,
 * over UDP on the address of Config.voiceServer(). A request 1100000 (JSON) to port 44555 puts its
 * sender into the newest room that has room left, or into a new one, and is answered with the room:
 * its id, which is the UDP port of the room's relay, the capacity, the sender's position and every
 * member so far. The relay hands each datagram that a member sends to the room's port on to the
 * room's other members.
 */
package com.priviza.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class VoiceLobby implements Closeable {

    static final int LOBBY_PORT = 44555;
    static final int REQUEST_CREATE_LOBBY_BETA = 1100000;
    static final int ROOM_CAPACITY = 8;

    private final InetAddress address;
    private final DatagramSocket lobby;
    private final Thread lobbyThread;
    private final List<Room> rooms = new ArrayList<>();

    /** One room: its relay socket and its members, each a client entry and the address it sends from. */
    private static final class Room {
        final DatagramSocket socket;
        final List<JSONObject> clients = new ArrayList<>();
        final List<SocketAddress> members = new ArrayList<>();
        Thread relay;

        Room(DatagramSocket socket) {
            this.socket = socket;
        }
    }

    VoiceLobby(InetAddress address) throws IOException {
        this.address = address;
        lobby = new DatagramSocket(LOBBY_PORT, address);
        lobbyThread = daemon(this::serveLobby);
    }

    private void serveLobby() {
        byte[] buffer = new byte[4096];
        while (!lobby.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                lobby.receive(packet);
                JSONObject request = JSON.parseObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                if (request.getIntValue("requestCode") != REQUEST_CREATE_LOBBY_BETA)
                    continue;
                byte[] reply = join(packet.getSocketAddress(), request).getBytes(StandardCharsets.UTF_8);
                lobby.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (Exception e) {
                if (!lobby.isClosed())
                    System.out.println("Backend stand-in: dropped a voice lobby request: " + e);
            }
        }
    }

    /** Seats the sender and answers with its room, as RoomClass reads it. */
    private synchronized String join(SocketAddress sender, JSONObject request) throws IOException {
        Room room = rooms.isEmpty() ? null : rooms.get(rooms.size() - 1);
        if (room == null || room.members.size() >= ROOM_CAPACITY) {
            room = new Room(new DatagramSocket(0, address));
            rooms.add(room);
            Room relayed = room;
            room.relay = daemon(() -> relay(relayed));
        }
        JSONObject client = new JSONObject();
        client.put("id", room.clients.size());
        client.put("sampleRate", request.getIntValue("sampleRate"));
        client.put("bufferSize", request.getIntValue("bufferSize"));
        synchronized (room) {
            room.clients.add(client);
            room.members.add(sender);
        }
        JSONObject reply = new JSONObject();
        reply.put("roomId", room.socket.getLocalPort());
        reply.put("roomCapacity", ROOM_CAPACITY);
        reply.put("yourID", client.getIntValue("id"));
        reply.put("clients", room.clients);
        return reply.toJSONString();
    }

    /** Hands each datagram from a member on to the other members. */
    private void relay(Room room) {
        byte[] buffer = new byte[65536];
        while (!room.socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                room.socket.receive(packet);
                List<SocketAddress> others = new ArrayList<>();
                synchronized (room) {
                    if (!room.members.contains(packet.getSocketAddress()))
                        continue;
                    for (SocketAddress member : room.members)
                        if (!member.equals(packet.getSocketAddress()))
                            others.add(member);
                }
                for (SocketAddress member : others)
                    room.socket.send(new DatagramPacket(packet.getData(), packet.getLength(), member));
            } catch (IOException e) {
                if (!room.socket.isClosed())
                    System.out.println("Backend stand-in: dropped a voice frame: " + e);
            }
        }
    }

    /** A closed socket frees its port only once the thread waiting on it has ended, so this waits for them. */
    @Override
    public void close() throws IOException {
        try {
            lobby.close();
            lobbyThread.join();
            for (Room room : rooms) {
                room.socket.close();
                room.relay.join();
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
