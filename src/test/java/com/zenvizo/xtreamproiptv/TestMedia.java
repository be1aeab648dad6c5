/*
 * Test support for players under Robolectric. ClockedAudioTrack replaces AudioTrack's native side
 * with a bounded buffer that the simulated clock drains. wav writes short tone files to play.
 * await and idle advance the main looper's clock so that playback can progress.
 */
package com.zenvizo.xtreamproiptv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Media the tests write, and waiting on the players' threads under Robolectric's clock. */
public final class TestMedia {
    private TestMedia() {}

    /**
     * The host's audio output takes samples as fast as they come. This one holds half a second of
     * them and plays them out at their rate on Robolectric's clock, as an audio device does.
     */
    @Implements(AudioTrack.class)
    public static class ClockedAudioTrack extends ShadowAudioTrack {
        @RealObject
        private AudioTrack track;
        /**
         * Frames accepted since the last flush. framesPlayedBefore holds the frames counted up to
         * the last pause, and playingSince is the clock time play began, or -1 while not playing.
         */
        private long framesWritten;
        private long framesPlayedBefore;
        private long playingSince = -1;

        private long framesPlayed() {
            // Played frames grow with elapsed clock time at the sample rate but never pass what
            // was written; at 8000 Hz, 250 ms of play adds 2000 frames.
            long now = playingSince < 0 ? 0 : (SystemClock.uptimeMillis() - playingSince) * track.getSampleRate() / 1000;
            return Math.min(framesWritten, framesPlayedBefore + now);
        }

        @Implementation
        @Override
        protected int native_write_native_bytes(ByteBuffer audioData, int position, int size, int format, boolean blocking) {
            // Two bytes per channel sample, that is, 16-bit PCM.
            int frameSize = track.getChannelCount() * 2;
            // Room is half a second of frames minus those still queued. At 8000 Hz mono, with 4000
            // frames written and 2000 played, 2000 frames or 4000 bytes fit. A full buffer makes
            // the write return 0.
            long room = track.getSampleRate() / 2 - (framesWritten - framesPlayed());
            int bytes = (int) Math.min(size, Math.max(0, room) * frameSize);
            if (bytes > 0) {
                super.native_write_native_bytes(audioData, position, bytes, format, blocking);
                framesWritten += bytes / frameSize;
            }
            return bytes;
        }

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            return (int) framesPlayed();
        }

        @Implementation
        @Override
        protected void play() {
            super.play();
            playingSince = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void pause() {
            // Pausing freezes the count, so the clock stops draining the buffer until play is
            // called again.
            framesPlayedBefore = framesPlayed();
            playingSince = -1;
        }

        @Implementation
        @Override
        protected void flush() {
            super.flush();
            framesWritten = 0;
            framesPlayedBefore = 0;
            // Flush empties the buffer, and a playing track restarts its clock from now so earlier
            // time is not counted.
            playingSince = playingSince < 0 ? -1 : SystemClock.uptimeMillis();
        }
    }

    /** Writes a mono 16-bit 8 kHz PCM WAV of a tone, seconds long. */
    public static File wav(File file, int seconds) throws IOException {
        int rate = 8000;
        // Two bytes per sample at 8000 samples a second, so one second gives 16000 data bytes
        // after a 44-byte header.
        int dataSize = rate * seconds * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF header fields in order: sizes, PCM format 1, one channel, rate, byte rate, block
        // align 2 and 16 bits per sample.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        for (int i = 0; i < rate * seconds; i++) {
            // A 440 Hz sine at amplitude 8000 within the 16-bit range.
            wav.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / rate)));
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        return file;
    }

    /** Advances Robolectric's clock in small steps until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 3000 steps of 10 ms, about 30 s of simulated time; the real 1 ms sleep gives the
        // player's own threads a chance to run. The test fails if the condition never holds.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(1);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
