/*
 * Lets the user send microphone audio to a voice server and play audio from it over UDP, as 8 kHz
 * mono 8-bit PCM. Each of the three flows begins with the same handshake: a JSON Data request goes
 * to the server's request port, and the JSON reply gives the room id. The start and listen buttons
 * run their own threads with local sockets. The lobby button runs requestRoom, which builds the
 * recorder and one playback track per room position in setupRoom, then starts a sender and a
 * receiver thread that share the socket, audioRecord and audioTracks fields until clearRoom ends
 * them. A background poll posts checkStatus every two seconds and shows the buttons once
 * TransportDriver has server links.
 */
package com.priviza.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.priviza.Config;
import com.priviza.R;
import com.priviza.core.dataClasses.Client;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.dataClasses.RoomClass;
import com.priviza.core.utilities.TransportDriver;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

/**
 * Primary activity for calling other devices
 *
 */
public class StreamActivity extends AppCompatActivity {

    /**
     * Server port that takes the JSON request in all three flows; the listen flow also binds its
     * local socket to this plus 111, that is 44666.
     */
    public static final int STREAM_MANAGER_DEFAULT_PORT = 44555;
    ProgressBar statusProgress;
    TextView statusText;
    View streamButtonsHolder;
    private Button startButton;
    private Button stopButton;
    private Button listenButton;

    /**
     * Host used by the start and listen flows; the room flow uses a server link instead.
     */
    private String voiceServer = Config.voiceServer();
    private int port = 50005;
    /**
     * Written as the first byte of every packet the room sender sends, so the receiver can route
     * it to a track.
     */
    private byte id = 0;
    /**
     * With mono 8-bit PCM each sample is one byte, so one second of audio is 8000 bytes.
     */
    private int recordSampleRate = 8000;
    private int channelInConfig = AudioFormat.CHANNEL_IN_MONO;
    private int channelOutConfig = AudioFormat.CHANNEL_OUT_MONO;
    private int audioEncoding = AudioFormat.ENCODING_PCM_8BIT;
    /**
     * Room socket, set in requestRoom and shared by the sender and receiver threads; clearRoom
     * closes it to end both.
     */
    DatagramSocket socket = null;
    /**
     * Recomputed in requestRoom before the sender starts; startAudioSender sizes its packets from
     * it.
     */
    int minBufferSize = AudioRecord.getMinBufferSize(recordSampleRate, channelInConfig, audioEncoding);
    /**
     * Stop sets this true, which ends the start and listen loops. The room loops run while it is
     * true, and clearRoom sets it false.
     */
    private boolean streaming = false;

    /**
     * Room recorder created in setupRoom and read by the sender thread; clearRoom releases it.
     */
    AudioRecord audioRecord;
    AudioTrack audioTrack;
    int bufferSize;
    /**
     * One playback track per room position, indexed by the id byte that leads each received
     * packet.
     */
    private AudioTrack[] audioTracks;

    /**
     * Each click starts a new thread that asks for a room, echoes the reply to the room port, then
     * plays received datagrams until stopped.
     */
    final private View.OnClickListener listenListener = view -> {
        Thread streamThread = new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            AudioTrack audioTrack = null;
            DatagramSocket socket = null;

            try {
                // Holds the JSON reply; a longer datagram is cut to 4096 bytes by receive.
                byte[] inputBuffer = new byte[4096];

                //-----data to buffer
                int min = AudioRecord.getMinBufferSize(recordSampleRate, channelInConfig, audioEncoding);
                // The listen request asks for the recorder's minimum buffer size as is, while the
                // start flow asks for 25 times that.
                int size = min;
                Log.i("Map", "getMinBufferSize : " + size);
                Data data = new Data(StreamActivity.this);
                data.requestCode = Codes.REQUEST_CREATE_LOBBY_BETA;
                data.bufferSize = size;
                // NotWriteDefaultValue leaves out fields still at their default values, so unset
                // Data fields are not sent.
                String s = JSON.toJSONString(data, SerializerFeature.NotWriteDefaultValue, SerializerFeature.PrettyFormat);

                byte[] bytes = s.getBytes();

                Log.i("socket", "sent : " + new String(bytes));
                InetAddress serverAddress = InetAddress.getByName(voiceServer);
                // A fixed local port: a second listen click while the first thread still holds it
                // fails to bind, and the catch below ends that thread.
                socket = new DatagramSocket(STREAM_MANAGER_DEFAULT_PORT + 111);
                DatagramPacket p = new DatagramPacket(bytes, bytes.length, serverAddress, STREAM_MANAGER_DEFAULT_PORT);
                DatagramPacket receive_packet = new DatagramPacket(inputBuffer, inputBuffer.length);
                socket.send(p);
                // No timeout is set, so the thread waits here until the server replies.
                socket.receive(receive_packet);
                // getData returns the packet's own array, so only the first getLength bytes are
                // copied, keeping stale bytes out of the JSON.
                inputBuffer = receive_packet.getData();
                int length = receive_packet.getLength();
                bytes = new byte[length];
                System.arraycopy(inputBuffer, 0, bytes, 0, length);
                Log.i("socket", "received : " + new String(bytes));
                JSONObject roomObject = JSON.parseObject(new String(bytes));
                // The cast needs fastjson to have read roomId as an Integer; any other type throws
                // ClassCastException, which the catch handles.
                int newPort = (int) roomObject.get("roomId");
                // echo the room answer back to the room port
                DatagramPacket packet = new DatagramPacket(bytes, bytes.length, serverAddress, newPort);
                socket.send(packet);
                Log.i("socket", "ready to go");

                // 16000 bytes is two seconds of audio at 8000 bytes per second.
                int bufferSize = 16000;
                byte[] buffer = new byte[bufferSize];
                Log.i("Map", "getMinBufferSize : " + buffer.length);

                // The track buffer is twice the receive buffer, 32000 bytes or four seconds of
                // audio.
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, recordSampleRate, channelOutConfig, audioEncoding, buffer.length * 2, AudioTrack.MODE_STREAM);

                audioTrack.play();
                //------first package ----
                receive_packet = new DatagramPacket(buffer, buffer.length);
                // Datagrams longer than 16000 bytes are cut to that length here and in each
                // receive below.
                socket.receive(receive_packet);
                buffer = receive_packet.getData();
                System.out.println(Arrays.toString(buffer));
                System.out.println(new String(buffer));
                // Only the received length is written, so a short packet does not replay the tail
                // of an earlier one.
                audioTrack.write(buffer, 0, receive_packet.getLength());

                receive_packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(receive_packet);
                buffer = receive_packet.getData();
                System.out.println(Arrays.toString(buffer));
                audioTrack.write(buffer, 0, receive_packet.getLength());

                receive_packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(receive_packet);
                buffer = receive_packet.getData();
                System.out.println(Arrays.toString(buffer));
                audioTrack.write(buffer, 0, receive_packet.getLength());

                receive_packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(receive_packet);
                buffer = receive_packet.getData();
                System.out.println(Arrays.toString(buffer));
                audioTrack.write(buffer, 0, receive_packet.getLength());


                receive_packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(receive_packet);
                buffer = receive_packet.getData();
                System.out.println(Arrays.toString(buffer));
                audioTrack.write(buffer, 0, receive_packet.getLength());


                //-----main loop-----
                // runs until the stop button sets streaming
                while (!streaming) {
                    receive_packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(receive_packet);
                    buffer = receive_packet.getData();
                    audioTrack.write(buffer, 0, receive_packet.getLength());
                }
            } catch (Throwable t) {
                // Catches network, parse, cast and audio errors alike, and the finally block still
                // closes the socket and releases the track.
                Log.w("Audio", "Error reading voice audio", t);
            } finally {
                if (socket != null) socket.close();
                if (audioTrack != null) {
                    audioTrack.stop();
                    audioTrack.release();
                }
            }
        });
        streamThread.start();
        Log.d("VS", "Recorder released");

    };
    /**
     * The flag stays true until requestRoom or clearRoom changes it, so start or listen clicked
     * after stop skip their main loops.
     */
    final private View.OnClickListener stopListener = view -> {

        streaming = true;
        Log.d("VS", "Recorder released");
    };
    /**
     * Each click starts a thread that asks for a room from an ephemeral port, then sends
     * microphone blocks to the roomId port until stopped.
     */
    final private View.OnClickListener startListener = view -> {

        Thread streamThread = new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            AudioRecord audioRecord = null;
            AudioTrack audioTrack = null;
            DatagramSocket socket = null;

            try {

                byte[] buffer = new byte[4096];

                //-----data to buffer
                int min = AudioRecord.getMinBufferSize(recordSampleRate, channelInConfig, audioEncoding);
                // Block size for both the request and each send; for example, a minimum of 640
                // bytes gives 16000 bytes, two seconds of audio.
                int size = min * 25;
                Log.i("Map", "getMinBufferSize : " + size);
                Data data = new Data(StreamActivity.this);
                data.requestCode = Codes.REQUEST_CREATE_LOBBY_BETA;
                data.bufferSize = size;
                String s = JSON.toJSONString(data, SerializerFeature.NotWriteDefaultValue, SerializerFeature.PrettyFormat);

                byte[] bytes = s.getBytes();

                Log.i("socket", "sent : " + new String(bytes));
                InetAddress serverAddress = InetAddress.getByName(voiceServer);
                socket = new DatagramSocket();
                DatagramPacket p = new DatagramPacket(bytes, bytes.length, serverAddress, STREAM_MANAGER_DEFAULT_PORT);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.send(p);
                socket.receive(packet);
                buffer = packet.getData();
                int length = packet.getLength();
                bytes = new byte[length];
                System.arraycopy(buffer, 0, bytes, 0, length);
                Log.i("socket", "received : " + new String(bytes));
                JSONObject roomObject = JSON.parseObject(new String(bytes));
                int newPort = (int) roomObject.get("roomId");
                Log.i("socket", "ready to go");

                // Replaces the 4096-byte reply buffer; every send below carries this whole array.
                buffer = new byte[size];
                Log.i("Map", "getMinBufferSize : " + buffer.length);


                // The recorder buffer is twice the block size so a block can be read while the
                // next fills.
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, recordSampleRate, channelInConfig, audioEncoding, buffer.length * 2);
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, recordSampleRate, channelOutConfig, audioEncoding, buffer.length * 2, AudioTrack.MODE_STREAM);

                audioRecord.startRecording();
                //------first package ----
                audioRecord.read(buffer, 0, buffer.length);
                System.out.println(Arrays.toString(buffer));
                // The packet length is always the full buffer, even when read returned fewer
                // bytes.
                packet = new DatagramPacket(buffer, buffer.length, serverAddress, newPort);
                socket.send(packet);

                audioRecord.read(buffer, 0, buffer.length);
                System.out.println(Arrays.toString(buffer));
                System.out.println("sent to : " + serverAddress.toString() + " : " + newPort);
                packet = new DatagramPacket(buffer, buffer.length, serverAddress, newPort);
                socket.send(packet);

                audioRecord.read(buffer, 0, buffer.length);
                System.out.println(Arrays.toString(buffer));
                System.out.println("sent to : " + serverAddress.toString() + " : " + newPort);
                packet = new DatagramPacket(buffer, buffer.length, serverAddress, newPort);
                socket.send(packet);

                audioRecord.read(buffer, 0, buffer.length);
                System.out.println(Arrays.toString(buffer));
                System.out.println("sent to : " + serverAddress.toString() + " : " + newPort);
                packet = new DatagramPacket(buffer, buffer.length, serverAddress, newPort);
                socket.send(packet);

                audioRecord.read(buffer, 0, buffer.length);
                System.out.println(Arrays.toString(buffer));
                System.out.println("sent to : " + serverAddress.toString() + " : " + newPort);
                packet = new DatagramPacket(buffer, buffer.length, serverAddress, newPort);
                socket.send(packet);


                audioRecord.read(buffer, 0, buffer.length);
                System.out.println(Arrays.toString(buffer));
                System.out.println("sent to : " + serverAddress.toString() + " : " + newPort);
                packet = new DatagramPacket(buffer, buffer.length, serverAddress, newPort);
                socket.send(packet);


                //-----main loop-----
                // runs until the stop button sets streaming
                while (!streaming) {
                    audioRecord.read(buffer, 0, buffer.length);
                    System.out.println("sent to : " + serverAddress.toString() + " : " + newPort);
                    packet = new DatagramPacket(buffer, buffer.length, serverAddress, newPort);
                    socket.send(packet);
                }
            } catch (Throwable t) {
                Log.w("Audio", "Error reading voice audio", t);
            } finally {
                // Closing the socket first also ends the thread's network use before the audio
                // objects are stopped and released.
                if (socket != null) socket.close();
                if (audioRecord != null) {
                    audioRecord.stop();
                    audioRecord.release();
                }
                if (audioTrack != null) {
                    audioTrack.stop();
                    audioTrack.release();
                }
            }
        });
        streamThread.start();


    };

    /**
     * Hides the stream buttons until checkStatus finds a server, wires the buttons to their
     * listeners, and starts the status poll.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stream);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        statusText = findViewById(R.id.text_status);
        statusProgress = findViewById(R.id.progress_status);
        streamButtonsHolder = findViewById(R.id.stream_buttons_holder);

        streamButtonsHolder.setVisibility(View.GONE);

        startButton = findViewById(R.id.start_button);
        stopButton = findViewById(R.id.stop_button);
        listenButton = findViewById(R.id.listen_button);

        startButton.setOnClickListener(startListener);
        stopButton.setOnClickListener(stopListener);
        listenButton.setOnClickListener(listenListener);

        findViewById(R.id.button_create_lobby).setOnClickListener(view -> {
            requestRoom();
        });

        // checkStatus changes views, so the poll thread posts it to the main looper every two
        // seconds until isFinishing turns true.
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {

            while (!isFinishing()) {

                try {
                    Thread.sleep(2000);
                    handler.post(this::checkStatus);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Handles the action bar's up arrow as back, and still passes the item to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home){
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen ends its room, with its microphone and socket.
        clearRoom();
        super.onDestroy();
    }

    /**
     * Runs on the main thread. With no links it hides the buttons and starts a thread that
     * refreshes the links and posts itself again after two seconds. Each such call starts another
     * refresh thread alongside the onCreate poll.
     */
    void checkStatus() {
        List<String> serverLinks = TransportDriver.getServerLinks();
        if (serverLinks == null || serverLinks.size() == 0) {
            streamButtonsHolder.setVisibility(View.GONE);
            statusText.setText("Finding available servers ...");
            statusProgress.setVisibility(View.VISIBLE);

            Handler handler = new Handler(Looper.getMainLooper());
            new Thread(() -> {

                try {
                    TransportDriver.updateServerLinks();
                    Thread.sleep(2000);
                    handler.post(this::checkStatus);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        } else {
            streamButtonsHolder.setVisibility(View.VISIBLE);
            statusText.setText("Ready to use PriviZa Streams!");
            statusProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the chosen server for a room, then sets up the room and starts the sender and receiver.
     * Its thread exits after starting them.
     */
    void requestRoom() {

        // Ends the previous room and frees its tracks before a new room replaces them.
        clearRoom();

        List<String> serverLinks = TransportDriver.getServerLinks();
        // Uses the second server link, so the list needs at least two entries when the button is
        // pressed; with fewer, no room is requested.
        int index = 1;
        if (serverLinks.size() <= index) return;
        String ip = serverLinks.get(index);

        Thread streamThread = new Thread(() -> {
            audioTrack = null;

            try {
                byte[] buffer = new byte[4096];

                //-----data to buffer
                minBufferSize = AudioRecord.getMinBufferSize(recordSampleRate, channelInConfig, audioEncoding);
                int size = minBufferSize;
                Log.i("Map", "getMinBufferSize : " + size);
                Data data = new Data(StreamActivity.this);
                data.requestCode = Codes.REQUEST_CREATE_LOBBY_BETA;
                // Asks for twice the minimum, the same number of audio bytes the sender puts after
                // its id byte.
                data.bufferSize = size * 2;
                data.sampleRate = recordSampleRate;
                String s = JSON.toJSONString(data, SerializerFeature.NotWriteDefaultValue, SerializerFeature.PrettyFormat);

                byte[] bytes = s.getBytes();

                InetAddress serverAddress = InetAddress.getByName(ip);
                // Stored in the field so the sender and receiver share it, and clearRoom can close
                // it.
                socket = new DatagramSocket();
                DatagramPacket p = new DatagramPacket(bytes, bytes.length, serverAddress, STREAM_MANAGER_DEFAULT_PORT);
                DatagramPacket receive_packet = new DatagramPacket(buffer, buffer.length);
                socket.send(p);
                Log.i("socket", "sent : " + new String(bytes));
                socket.receive(receive_packet);
                buffer = receive_packet.getData();
                int length = receive_packet.getLength();
                bytes = new byte[length];
                System.arraycopy(buffer, 0, bytes, 0, length);
                Log.i("socket", "received : " + new String(bytes));

                // The reply maps onto RoomClass; its roomId is used below as the destination port
                // for audio.
                RoomClass roomObject = JSON.parseObject(new String(bytes), RoomClass.class);

                int roomId = roomObject.roomId;
                // The order matters: setupRoom creates the recorder and tracks both threads use,
                // and the flag must be true before they start or their loops exit at once.
                setupRoom(roomObject);
                streaming = true;
                startAudioSender(ip, roomId);
                startAudioReceiver();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        streamThread.start();
    }

    /**
     * Runs on the request thread. It starts the recorder with its minimum buffer and reads once
     * into a local buffer that is only logged; the first byte is set to 111, and the read starts
     * at index 1. It then builds a track for each valid client in the room.
     */
    void setupRoom(RoomClass room) {
        int minBufferSize = AudioRecord.getMinBufferSize(recordSampleRate, channelInConfig, audioEncoding);
        Log.d("AudioSender", "size : " + minBufferSize);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, recordSampleRate, channelInConfig, audioEncoding, minBufferSize);
        audioRecord.startRecording();
        byte[] buffer = new byte[minBufferSize * 2];
        buffer[0] = (111);
        int read = audioRecord.read(buffer, 1, buffer.length - 1);
        Log.d("AudioSender", "read : " + read);
        Log.d("AudioSender", Arrays.toString(buffer));

        // positions in the room are sent as a single byte, so no more than Byte.MAX_VALUE + 1 are addressable
        int capacity = Math.max(0, Math.min(room.roomCapacity, Byte.MAX_VALUE + 1));
        audioTracks = new AudioTrack[capacity];
        for (Client client : room.clients) {
            int existingSampleRate = client.sampleRate;
            int existingBufferSize = client.bufferSize;
            int id = client.id;
            // With 4 slots, a client with id 4 is skipped, so its packets are later dropped in
            // playInRoom.
            if (id < 0 || id >= audioTracks.length || existingSampleRate <= 0 || existingBufferSize <= 0) {
                Log.w("AudioSender", "ignoring client with invalid room settings : " + id);
                continue;
            }
            // Each track uses that client's own sample rate and buffer size, with this device's
            // channel and encoding.
            AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, existingSampleRate, channelOutConfig, audioEncoding, existingBufferSize, AudioTrack.MODE_STREAM);
            audioTrack.play();
            // When two clients share an id, the later one's track takes the slot.
            audioTracks[id] = audioTrack;
        }
    }

    /**
     * Called before each new room and from onDestroy. The array and the socket field are kept, so
     * a later call finds only empty slots.
     */
    void clearRoom() {
        // Ends the room's sender and receiver: their loops test streaming, and closing the socket
        // wakes a receive. The room's recorder goes with them (release stops it first).
        streaming = false;
        if (socket != null) socket.close();
        if (audioRecord != null) audioRecord.release();
        // With no room set up yet the array is null and there is nothing to release. Emptied slots
        // make playInRoom drop audio for that position.
        if (audioTracks != null) {
            for (int i = 0; i < audioTracks.length; i++) {
                AudioTrack audioTrack = audioTracks[i];
                if (audioTrack != null) {
                    audioTrack.stop();
                    audioTrack.release();
                }
                audioTracks[i] = null;
            }
        }
    }

    /**
     * Writes one received payload to the track for that position. The id is a signed byte, so
     * header bytes 128 to 255 arrive negative and are dropped by the first test. The write can
     * block until the track has room.
     */
    void playInRoom(byte id, byte[] buffer) {
        if (id >= 0 && id < audioTracks.length) {
            AudioTrack audioTrack = audioTracks[id];
            if (audioTrack != null) {
                audioTrack.write(buffer, 0, buffer.length);
            }
        }
    }

    void startAudioSender(String ip, int port) {
        Thread thread = new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                // Payload plus one header byte; for example, a minimum of 640 gives 1281-byte
                // packets.
                byte[] buffer = new byte[minBufferSize * 2 + 1];//+1 for id
                // The header is written once; each read fills from index 1, so it is never
                // overwritten.
                buffer[0] = (id);
                InetAddress serverAddress = InetAddress.getByName(ip);
                // Stops when clearRoom clears the flag, or when a send on the closed socket throws
                // and the catch ends the thread.
                while (streaming) {
                    audioRecord.read(buffer, 1, buffer.length - 1);
                    DatagramPacket p = new DatagramPacket(buffer, buffer.length, serverAddress, port);
                    socket.send(p);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
    }

    /**
     * Blocks in receive. When clearRoom closes the socket, receive throws and the catch ends the
     * thread.
     */
    void startAudioReceiver() {
        Thread thread = new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            // A datagram longer than 4096 bytes is cut, leaving at most 4095 audio bytes after the
            // id.
            byte[] buffer = new byte[4096];
            byte[] finalData;
            try {
                while (streaming) {
                    DatagramPacket receive_packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(receive_packet);
                    buffer = receive_packet.getData();
                    int length = receive_packet.getLength();
                    // An empty datagram has no id byte, so it is skipped.
                    if (length < 1) {
                        continue;
                    }
                    // first byte is the sender's position in the room
                    byte id = buffer[0];
                    // The copy is trimmed to the received length because playInRoom writes the
                    // whole array, and the receive buffer is reused by the next packet.
                    finalData = new byte[length - 1];
                    System.arraycopy(buffer, 1, finalData, 0, length - 1);
                    playInRoom(id, finalData);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
    }
}
