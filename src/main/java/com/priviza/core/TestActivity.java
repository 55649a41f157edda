/*
 * Loops microphone audio back to the speaker through AAC. startRecording reads 16-bit mono PCM
 * from AudioRecord, encodes it with a MediaCodec encoder and appends each output frame, behind a
 * 3-byte header, to an in-memory stream. A second thread waits a second, decodes a snapshot of
 * everything recorded so far into an AudioTrack, and repeats. setEncoder must run before
 * startRecording because it creates both the encoder and the recorder, and setDecoder before
 * startPlaying because it creates the decoder and the player. The codec and audio fields, and the
 * isRecording, isPlaying and isClosed flags, are shared by the UI thread and both workers.
 */
package com.priviza.core;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.priviza.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

@TargetApi(16)
public class TestActivity extends AppCompatActivity {

    private short audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private short channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private AudioTrack player;
    private AudioRecord recorder;
    /**
     * Set by initAudioRecord to the smallest size AudioRecord allows, and used as the size of
     * every chunk read from the microphone.
     */
    private int bufferSize;
    private MediaCodec encoder;
    private MediaCodec decoder;
    private boolean isPlaying;
    private boolean isRecording;
    private boolean isClosed;
    /**
     * Kept so that startPlaying can configure the decoder again after stopping it.
     */
    private MediaFormat decoderFormat;

    /**
     * called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        // Filled by the recording thread and read as a whole by the playback thread, so each
        // playback pass starts from the first frame ever recorded.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // With 16 as the last argument, the codecs run at 1024 * 16 = 16384 bits per second;
            // the recording thread below replaces them with 8192 bit-per-second ones before it
            // records.
            setEncoder(16000, 1, 16);
            setDecoder(16000, 1, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Each setter releases the codec, recorder or player it replaces, so the
                    // objects created in onCreate are dropped here.
                    setEncoder(16000, 1, 8);
                    setDecoder(16000, 1, 8);

                    // Blocks this thread until stopRecording clears isRecording.
                    startRecording(baos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every pass copies the current bytes and plays them through to the last
                    // complete frame; the loop ends once onDestroy sets isClosed.
                    while (!isClosed) {
                        Thread.sleep(1000);
                        ByteArrayInputStream is = new ByteArrayInputStream(baos.toByteArray());
                        startPlaying(is);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ends the recording and playback loops before what they use is released
        isClosed = true;
        isPlaying = false;
        // Only clears isRecording; the recording thread leaves its loop at the next check.
        stopRecording();
        if (recorder != null) recorder.release();
        if (player != null) player.release();
        if (encoder != null) encoder.release();
        if (decoder != null) decoder.release();
    }

    public void startRecording(OutputStream output) throws IOException {
        // Each read asks for exactly bufferSize bytes, and the whole array is handed to the
        // encoder as one input.
        byte[] tempBuffer = new byte[bufferSize];
        // The encoder is started before the recorder, so it can take input as soon as the first
        // chunk arrives.
        encoder.start();
        recorder.startRecording();
        isRecording = true;
        while (isRecording) {
            recorder.read(tempBuffer, 0, bufferSize);
            ByteBuffer[] inputBuffers = encoder.getInputBuffers();
            ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
            // A timeout of -1 waits as long as it takes for a free input buffer, so the loop never
            // drops a chunk.
            int inputBufIndex = encoder.dequeueInputBuffer(-1);
            if (inputBufIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
                inputBuffer.clear();
                inputBuffer.put(tempBuffer);
                encoder.queueInputBuffer(inputBufIndex, 0, tempBuffer.length, 0, 0);
            }

            // Get output from encoder
            BufferInfo bufferInfo = new BufferInfo();
            // A timeout of 0 does not wait; the inner loop drains every frame ready now and ends
            // at the first negative index, whether that means nothing is ready or buffers or
            // format changed.
            int outputBufIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
            while (outputBufIndex >= 0) {
                ByteBuffer pcmencoded = outputBuffers[outputBufIndex];

                pcmencoded.position(bufferInfo.offset);
                pcmencoded.limit(bufferInfo.offset + bufferInfo.size);

                // each frame follows its flags and size, all in one write, so that playback hands
                // the decoder whole frames and the codec config flagged as such
                byte[] data = new byte[bufferInfo.size + 3];
                // The size goes out as two bytes, high first; a 300-byte frame gives 1 and 44 (1 *
                // 256 + 44), so one frame can be at most 65535 bytes, the size of the read buffer
                // in startPlaying.
                data[0] = (byte) bufferInfo.flags;
                data[1] = (byte) (bufferInfo.size >> 8);
                data[2] = (byte) bufferInfo.size;
                pcmencoded.get(data, 3, bufferInfo.size);
                output.write(data);
                // writing encoded data to the stream
                encoder.releaseOutputBuffer(outputBufIndex, false);
                outputBufIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
            }
        }
        // Reached only after stopRecording; the encoder and recorder are stopped but left for
        // onDestroy to release.
        encoder.stop();
        recorder.stop();
    }

    public void stopRecording() {
        isRecording = false;
    }

    public void startPlaying(byte[] data) {
        byte[] tempBuffer = new byte[1024];

        try {
            player.play();
            decoder.start();
            isPlaying = true;
            while ((isPlaying)) {
                ByteBuffer[] codecInputBuffers = decoder.getInputBuffers();
                ByteBuffer[] codecOutputBuffers = decoder.getOutputBuffers();
                int inIndex = decoder.dequeueInputBuffer(-1);
                if (inIndex >= 0) {
                    ByteBuffer buffer = codecInputBuffers[inIndex];
                    buffer.clear();
                    buffer.put(data);

                    decoder.queueInputBuffer(inIndex, 0, data.length, 0, 0);
                }
                // Get output from decoder
                BufferInfo bufferInfo = new BufferInfo();
                int outputBufIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);
                while (outputBufIndex >= 0) {
                    ByteBuffer outputBuffer = codecOutputBuffers[outputBufIndex];
                    outputBuffer.position(bufferInfo.offset);
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);

                    byte[] outData = new byte[bufferInfo.size];
                    outputBuffer.get(outData);

                    player.write(outData, 0, outData.length);
                    // writing data to audio track
                    decoder.releaseOutputBuffer(outputBufIndex, false);
                    outputBufIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);
                }

            }
            decoder.stop();
            player.stop();
        } catch (Exception e) {

        }
    }

    public void startPlaying(InputStream inputStreamRead) {
        byte[] tempBuffer = new byte[1024];
        // 65535 bytes is the largest frame the two-byte size in a header can describe.
        byte[] readBuffer = new byte[65535];
        byte[] header = new byte[3];

        try {
            player.play();
            decoder.start();
            isPlaying = true;
            int read;
            // one frame at a time, after its flags and size as startRecording wrote them
            while (isPlaying && inputStreamRead.read(header) == header.length
                    && (read = inputStreamRead.read(readBuffer, 0, (header[1] & 0xff) << 8 | header[2] & 0xff)) >= 0) {
                ByteBuffer[] codecInputBuffers = decoder.getInputBuffers();
                ByteBuffer[] codecOutputBuffers = decoder.getOutputBuffers();
                int inIndex = decoder.dequeueInputBuffer(-1);
                if (inIndex >= 0) {
                    ByteBuffer buffer = codecInputBuffers[inIndex];
                    buffer.clear();
                    buffer.put(readBuffer, 0, read);

                    // The flags byte from the header is passed on as the buffer flags, so the
                    // codec config frame reaches the decoder marked as config and not as audio.
                    decoder.queueInputBuffer(inIndex, 0, read, 0, header[0]);
                }
                // Get output from decoder
                BufferInfo bufferInfo = new BufferInfo();
                // As in startRecording, only output that is ready now is drained, so decoded audio
                // may trail its input by a frame or more.
                int outputBufIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);
                while (outputBufIndex >= 0) {
                    ByteBuffer outputBuffer = codecOutputBuffers[outputBufIndex];
                    outputBuffer.position(bufferInfo.offset);
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);

                    byte[] outData = new byte[bufferInfo.size];
                    outputBuffer.get(outData);

                    player.write(outData, 0, outData.length);
                    // writing data to audio track
                    decoder.releaseOutputBuffer(outputBufIndex, false);
                    outputBufIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);
                }

            }
            // Reached when the snapshot runs out or isPlaying is cleared; the player is stopped
            // too, so the next pass starts it from play() again.
            decoder.stop();
            // a stopped codec is configured again before the next pass starts it
            decoder.configure(decoderFormat, null, null, 0);
            player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns sampleRate when an AudioRecord could be built for it with the current format and
     * channel settings, or -1 on a bad parameter, a failed state check or an exception.
     */
    private int initAudioRecord(int sampleRate) {
        try {
            Log.v("==Attempting rate ", sampleRate + "Hz, bits: " + audioFormat + ", channel: "
                    + channelConfig);
            // getMinBufferSize gives ERROR_BAD_VALUE when the device does not support this rate,
            // format and channel combination, and then no recorder is built.
            bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

            if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                // check if we can instantiate and have a success
                if (recorder != null) recorder.release();
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,
                        audioFormat, bufferSize);

                if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    Log.v("===========final rate ",
                            sampleRate + "Hz, bits: " + audioFormat + ", channel: "
                                    + channelConfig);
                    return sampleRate;
                }
            }
        } catch (Exception e) {
            Log.v("error", sampleRate + "");
        }
        return -1;
    }

    /**
     * Always returns true; any failure to create or configure the encoder is thrown instead.
     */
    public boolean setEncoder(int sampleRate, int channelCount, int bit) throws Exception {
        if (encoder != null) encoder.release();
        encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        // The bitrate is 1024 times the last argument, so 8 gives 8192 bits per second.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 1024 * bit);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectHE);
        // CONFIGURE_FLAG_ENCODE makes this codec an encoder; the decoder below passes 0.
        encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        // Building the recorder here ties its sample rate to the encoder's, which the encoder
        // input needs to match.
        initAudioRecord(sampleRate);

        return true;
    }

    public boolean setDecoder(int sampleRate, int channelCount, int bit) throws Exception {
        if (decoder != null) decoder.release();
        decoder = MediaCodec.createDecoderByType("audio/mp4a-latm");
        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 1024 * bit);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectHE);
        // Uses the same MIME type, channel count, rate and profile as the encoder, so it can
        // decode what startRecording wrote.
        decoder.configure(mediaFormat, null, null, 0);
        decoderFormat = mediaFormat;

        // The player is built for the decoder's rate, so decoded samples play back at the speed
        // they were recorded.
        setPlayer(sampleRate);

        return true;
    }

    /**
     * Builds a mono 16-bit streaming AudioTrack with the smallest allowed buffer, and returns
     * whether it initialised.
     */
    public boolean setPlayer(int sampleRate) {
        int minBufferSizePlayer = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, audioFormat);
        Log.d("====buffer Size player ", String.valueOf(minBufferSizePlayer));
        if (player != null) player.release();
        player = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, audioFormat, minBufferSizePlayer,
                AudioTrack.MODE_STREAM);

        return player.getState() == AudioTrack.STATE_INITIALIZED;
    }
}
