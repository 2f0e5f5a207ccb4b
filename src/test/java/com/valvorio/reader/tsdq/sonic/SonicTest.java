/*
 * Checks Sonic on one second of a pure 200 Hz tone at 16 kHz: change feeds it in blocks and
 * collects the output, frequency measures the pitch of the result, and the test compares length
 * and pitch at speeds 2, 0.5 and 1.
 */
package com.valvorio.reader.tsdq.sonic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class SonicTest {

    private static final int RATE = 16000;

    private static short[] tone(int samples) {
        short[] tone = new short[samples];
        for (int i = 0; i < samples; i++) {
            // 200 Hz at 16000 Hz is a period of 80 samples, inside Sonic's search range of 40 to
            // 246.
            tone[i] = (short) (10000 * Math.sin(2 * Math.PI * 200 * i / RATE));
        }
        return tone;
    }

    /** fed as TextPlayer feeds it: a block of 512 at a time, reading up to 1024 after each */
    private static short[] change(float speed, short[] input) {
        Sonic sonic = new Sonic(RATE, 1);
        sonic.setSpeed(speed);
        // Three times the input leaves room for the doubled length at speed 0.5.
        short[] output = new short[input.length * 3];
        short[] out = new short[1024];
        int count = 0;
        for (int pos = 0; pos < input.length; pos += 512) {
            int size = Math.min(512, input.length - pos);
            sonic.writeShortToStream(Arrays.copyOfRange(input, pos, pos + size), size);
            int read = sonic.readShortFromStream(out, out.length);
            assertTrue("no output for a block", read > 0);
            System.arraycopy(out, 0, output, count, read);
            count += read;
        }
        return Arrays.copyOf(output, count);
    }

    private static double frequency(short[] samples) {
        int crossings = 0;
        int first = -1, last = -1;
        for (int i = 1; i < samples.length; i++) {
            if (samples[i - 1] < 0 && samples[i] >= 0) {
                if (first < 0) {
                    first = i;
                } else {
                    crossings++;
                }
                last = i;
            }
        }
        // Counts upward zero crossings after the first and divides by the samples they span, e.g.
        // 199 crossings over 15920 samples gives 200 Hz.
        return crossings * (double) RATE / (last - first);
    }

    @Test
    public void speedChangesTheLengthAndKeepsThePitch() {
        short[] second = tone(RATE);
        short[] fast = change(2, second);
        assertEquals(RATE / 2, fast.length, RATE / 20);
        assertEquals(200, frequency(fast), 4);

        short[] slow = change(0.5f, second);
        assertEquals(RATE * 2, slow.length, RATE / 10);
        assertEquals(200, frequency(slow), 4);

        // At speed 1 the output must equal the input sample for sample.
        assertArrayEquals(second, change(1, second));
    }
}
