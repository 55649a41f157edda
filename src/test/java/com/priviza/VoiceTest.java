/*
 * Runs StreamActivity's voice room and TestActivity's audio loop under Robolectric. The Microphone
 * shadow replaces AudioRecord's native calls, and a ShadowAudioTrack listener acts as the speaker.
 * Each recorder fills its reads with one byte level from a shared counter, and the listener stores
 * the last byte each AudioTrack wrote, so plays can tell which microphone a track carries. Both
 * sides sleep for the duration of each buffer, so audio flows at real speed. The activities'
 * private fields are read by name through ReflectionHelpers.
 */
package com.priviza;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.view.View;

import com.priviza.core.MainActivity;
import com.priviza.core.SettingsFragment;
import com.priviza.core.StreamActivity;
import com.priviza.core.TestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static com.priviza.AppTestSupport.launchPastTheFirstRun;
import static com.priviza.AppTestSupport.nextActivity;
import static com.priviza.AppTestSupport.nextStartedIntent;
import static com.priviza.AppTestSupport.openPage;
import static com.priviza.AppTestSupport.saveScreen;
import static com.priviza.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The voice room through the stand-in's lobby and relay, and the audio test screen.
 * The device's microphone records each recorder at a level of its own and the speaker keeps the
 * last level each track played; both go at the pace of the sound, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = VoiceTest.Microphone.class)
public class VoiceTest {

    /** Robolectric's microphone records 16-bit and float only; this one records 8-bit PCM too. */
    @Implements(AudioRecord.class)
    public static class Microphone {
        /**
         * Shared by every recorder, so levels are handed out as 1, 2, 3 and so on. Two recorders
         * differ until the byte cast wraps past 127.
         */
        private static final AtomicInteger recorders = new AtomicInteger();
        /** While set, each read records at a new, higher level, so a later sound is a higher one. */
        private static volatile boolean rising;
        @RealObject
        private AudioRecord record;
        /**
         * 0 until the first read; after that the level stays fixed unless rising is set.
         */
        private byte level;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            // A quarter second of audio, with the division done first: 8000 Hz mono 16-bit gives
            // 8000 / 4 * 1 * 2 = 4000 bytes.
            return sampleRate / 4 * channels * (format == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
        }

        @Implementation
        protected int native_start(int syncEvent, int session) {
            // Reports success with nothing to start; the sound comes only from reads.
            return 0;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) throws InterruptedException {
            // A recorder's first read takes a new level; with rising set, every read does.
            if (level == 0 || rising)
                level = (byte) recorders.incrementAndGet();
            // Sleeps for the buffer's play time: 1600 bytes at 8000 Hz 16-bit is 1600 * 1000 /
            // 16000 = 100 ms.
            Thread.sleep(size * 1000L / bytesPerSecond(record.getSampleRate(), record.getAudioFormat()));
            Arrays.fill(data, offset, offset + size, level);
            // Always fills and returns the full size asked for.
            return size;
        }
    }

    /**
     * The last byte each track wrote. It is written on the app's audio threads while the test
     * polls, hence a ConcurrentHashMap.
     */
    private final Map<AudioTrack, Byte> played = new ConcurrentHashMap<>();
    /**
     * Set in the audio test's finally; the codec checks it so that it fails after the screen is
     * closed.
     */
    private volatile boolean screenClosed;

    private void listenToTheSpeaker() {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // The buffer's last byte stands for its level, because a microphone read holds one
            // value throughout.
            played.put(track, data[data.length - 1]);
            try {
                // The same pacing as the microphone, so a write blocks for the buffer's play time.
                Thread.sleep(data.length * 1000L / bytesPerSecond(track.getSampleRate(), track.getAudioFormat()));
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the writing thread can still see it.
                Thread.currentThread().interrupt();
            }
        });
    }

    private static int bytesPerSecond(int sampleRate, int format) {
        // 8-bit counts one byte per sample and every other encoding two; channels are not counted.
        return sampleRate * (format == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
    }

    private boolean plays(AudioTrack speaker, AudioRecord microphone) {
        // Boxes the recorder's level to compare it with the map's value. A track that has written
        // nothing gives null, so the result is false.
        return speaker != null && microphone != null
                && Byte.valueOf(((Microphone) Shadow.extract(microphone)).level).equals(played.get(speaker));
    }

    private static <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    /** What a member of the room hears on its first track comes from the other member's microphone. */
    private boolean hears(StreamActivity member, StreamActivity other) {
        AudioTrack[] tracks = field(member, "audioTracks");
        // The member must have at least one track; a null audioRecord on the other side makes
        // plays return false.
        return tracks != null && tracks.length > 0 && plays(tracks[0], field(other, "audioRecord"));
    }

    @Test
    public void aRoomMadeFromSettingsRelaysEachMembersFramesToTheOther() throws Exception {
        listenToTheSpeaker();
        MainActivity main = launchPastTheFirstRun().get();
        openPage(main, R.id.Settings, SettingsFragment.class);
        // The fifth tap on the hidden entry opens the voice room, and so does every later one.
        for (int tap = 1; tap <= 6; tap++)
            main.findViewById(R.id.hidden_button).performClick();
        // The fifth tap starts the first screen, and the sixth starts a second, which is built
        // from its intent so the test holds its controller.
        StreamActivity first = nextActivity(StreamActivity.class);
        ActivityController<StreamActivity> secondScreen = Robolectric.buildActivity(StreamActivity.class, nextStartedIntent(StreamActivity.class)).setup().visible();
        StreamActivity second = secondScreen.get();
        try {
            View firstButtons = first.findViewById(R.id.stream_buttons_holder);
            View secondButtons = second.findViewById(R.id.stream_buttons_holder);
            // Both screens show their buttons within 30 s before anything is tapped.
            waitUntil(() -> firstButtons.isShown() && secondButtons.isShown(), 30000);
            saveScreen(first, "voice-room");

            first.findViewById(R.id.button_create_lobby).performClick();
            // The second member taps only once the first is streaming; then each must hear the
            // other's level.
            waitUntil(() -> field(first, "streaming"), 30000);
            second.findViewById(R.id.button_create_lobby).performClick();
            waitUntil(() -> hears(second, first) && hears(first, second), 30000);

            // A new room on the same screen ends the one before, its microphone and socket with it.
            AudioRecord microphone = field(first, "audioRecord");
            DatagramSocket socket = field(first, "socket");
            first.findViewById(R.id.button_create_lobby).performClick();
            // Needs a new recorder on the first screen and the second member hearing it; the new
            // recorder has its own level, unlike the old one.
            waitUntil(() -> field(first, "audioRecord") != microphone && hears(second, first), 30000);
            assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
            assertTrue(socket.isClosed());

            // Leaving the screen ends its room, its microphone and socket with it.
            AudioRecord secondMicrophone = field(second, "audioRecord");
            DatagramSocket secondSocket = field(second, "socket");
            // Driven all the way to destroy; the checks read the microphone and socket saved
            // beforehand.
            secondScreen.pause().stop().destroy();
            assertEquals(AudioRecord.STATE_UNINITIALIZED, secondMicrophone.getState());
            assertTrue(secondSocket.isClosed());
        } finally {
            // A screen only finished keeps its room; closing the room's socket ends its sender and receiver.
            for (StreamActivity member : new StreamActivity[]{first, second}) {
                member.finish();
                DatagramSocket socket = field(member, "socket");
                // The socket is null if the screen never made a room.
                if (socket != null)
                    socket.close();
            }
        }
    }

    @Test
    public void theListenButtonPlaysEachFrameAsItCameAndListensAgainOnceDone() throws Exception {
        listenToTheSpeaker();
        MainActivity main = launchPastTheFirstRun().get();
        openPage(main, R.id.Settings, SettingsFragment.class);
        // Five taps open just one voice screen.
        for (int tap = 1; tap <= 5; tap++)
            main.findViewById(R.id.hidden_button).performClick();
        StreamActivity screen = nextActivity(StreamActivity.class);
        try {
            waitUntil(() -> screen.findViewById(R.id.stream_buttons_holder).isShown(), 30000);
            // The listener joins the room the screen then makes, and hears that room's microphone.
            screen.findViewById(R.id.listen_button).performClick();
            screen.findViewById(R.id.button_create_lobby).performClick();
            waitUntil(() -> field(screen, "streaming"), 30000);
            // The level of the room's recorder, which the listener's track must play.
            Byte sound = ((Microphone) Shadow.extract(field(screen, "audioRecord"))).level;
            waitUntil(() -> played.containsValue(sound), 30000);
            // With the room streaming, the listener ends after its first frames; it can listen again.
            BooleanSupplier listenersDone = () -> played.keySet().stream().allMatch(track -> track.getState() == AudioTrack.STATE_UNINITIALIZED);
            // A listener counts as done once its track is released and so reads
            // STATE_UNINITIALIZED.
            waitUntil(listenersDone, 30000);
            screen.findViewById(R.id.listen_button).performClick();
            // Two tracks have played this level: the first listener's and the one from the second
            // tap.
            waitUntil(() -> played.values().stream().filter(sound::equals).count() == 2, 30000);
            waitUntil(listenersDone, 30000);
        } finally {
            screen.finish();
            DatagramSocket socket = field(screen, "socket");
            if (socket != null)
                socket.close();
        }
    }

    @Test
    public void theAudioTestScreenPlaysWhatTheMicrophoneRecordsThroughTheCodecs() throws Exception {
        listenToTheSpeaker();
        // The device's AAC codec: it hands its input on unchanged, and fails once the screen has
        // released it, as a device's does.
        ShadowMediaCodec.CodecConfig codec = new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
            if (screenClosed)
                throw new IllegalStateException("released");
            out.put(in);
        });
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", codec);
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", codec);
        // Each read is louder than the last, so a higher played level shows that a later part of
        // the recording was reached.
        Microphone.rising = true;
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        TestActivity screen = controller.get();
        try {
            // Waits until the screen's player has written something.
            waitUntil(() -> played.get(field(screen, "player")) != null, 30000);
            // Each pass plays the recording so far: a later pass reaches what was recorded after the first played.
            byte recorded = ((Microphone) Shadow.extract(field(screen, "recorder"))).level;
            // recorded is the recorder's level at this moment, so any higher played level came
            // from a later read.
            waitUntil(() -> played.get(field(screen, "player")) > recorded, 30000);
        } finally {
            Microphone.rising = false;
            // Set before destroy, so a codec call after the release throws.
            screenClosed = true;
            controller.destroy();
        }
        // Closing the screen ends its recording and playback loops.
        waitUntil(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().startsWith(TestActivity.class.getName())), 30000);
    }
}
