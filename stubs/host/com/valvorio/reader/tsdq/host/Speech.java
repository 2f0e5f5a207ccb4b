// Stand-in for the vendors' speech synthesis, for the start and the tests (no served Java package synthesises
// Chinese speech): a short tone for each character, a pause for punctuation, 16 kHz 16-bit mono, so that the
// speech's length follows the text. MP3 is encoded with jump3r.
package com.valvorio.reader.tsdq.host;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

public final class Speech {

    public static final int SAMPLE_RATE = 16000;
    /**
     * Every char gets 120 ms, which is 1920 samples or 3840 bytes, punctuation included, so the
     * length follows the text's length.
     */
    public static final int SAMPLES_PER_CHAR = SAMPLE_RATE * 120 / 1000;

    /** little-endian PCM */
    public static byte[] pcm(String text) {
        ByteBuffer pcm = ByteBuffer.allocate(text.length() * SAMPLES_PER_CHAR * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean voiced = Character.isLetterOrDigit(c);
            double frequency = 180 + c % 60 * 4;
            for (int j = 0; j < SAMPLES_PER_CHAR; j++) {
                double fade = Math.min(1, Math.min(j, SAMPLES_PER_CHAR - j) / 160.0);
                pcm.putShort(voiced ? (short) (8000 * fade * Math.sin(2 * Math.PI * frequency * j / SAMPLE_RATE)) : 0);
            }
        }
        return pcm.array();
    }

    public static byte[] mp3(String text) {
        byte[] pcm = pcm(text);
        LameEncoder encoder = new LameEncoder(new AudioFormat(SAMPLE_RATE, 16, 1, true, false),
                32, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        byte[] buffer = new byte[encoder.getMP3BufferSize()];
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        int chunk = encoder.getPCMBufferSize();
        for (int pos = 0; pos < pcm.length; pos += chunk) {
            int count = encoder.encodeBuffer(pcm, pos, Math.min(chunk, pcm.length - pos), buffer);
            mp3.write(buffer, 0, count);
        }
        mp3.write(buffer, 0, encoder.encodeFinish(buffer));
        encoder.close();
        return mp3.toByteArray();
    }
}
