// Stand-in for AISpeech's native MP3 decoder (not served by any registry): a streaming MPEG Layer III decoder
// over JLayer. It keeps what it is given, decodes each frame once it is whole, writes the samples to left
// (and right when stereo) and returns how many it wrote, 0 while no frame is whole.
package com.aispeech.tts;

import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class MP3Decoder {

    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};
    private static final int MAX_FRAME_SAMPLES = 1152;

    // 收到的数据：scanPos 之前的帧已交给解码，readPos 之前的字节已被 Bitstream 读走
    private static byte[] buffer = new byte[8192];
    private static int length, scanPos, readPos;

    private static final Bitstream bitstream = new Bitstream(new InputStream() {
        @Override
        public int read() {
            return readPos < length ? buffer[readPos++] & 0xff : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            if (readPos >= length) {
                return -1;
            }
            int count = Math.min(len, length - readPos);
            System.arraycopy(buffer, readPos, b, off, count);
            readPos += count;
            return count;
        }
    });
    private static final Decoder decoder = new Decoder();

    public static synchronized int decode(byte[] data, int len, short[] left, short[] right) {
        if (length + len > buffer.length) {
            byte[] bigger = new byte[(length + len) * 2];
            System.arraycopy(buffer, 0, bigger, 0, length);
            buffer = bigger;
        }
        System.arraycopy(data, 0, buffer, length, len);
        length += len;

        int count = 0;
        while (scanPos + 4 <= length && count + MAX_FRAME_SAMPLES <= left.length) {
            int frameLength = frameLength(buffer, scanPos);
            if (frameLength <= 0) {
                scanPos++; // 不是帧头，重新同步
                continue;
            }
            int rest = length - scanPos - frameLength;
            if (rest < 0 || (rest > 0 && rest < 4)) {
                break; // 帧不完整（或下一帧头不完整），等待更多数据
            }
            scanPos += frameLength;
            count += decodeFrame(left, right, count);
        }

        int consumed = Math.min(scanPos, readPos);
        System.arraycopy(buffer, consumed, buffer, 0, length - consumed);
        length -= consumed;
        scanPos -= consumed;
        readPos -= consumed;
        return count;
    }

    private static int decodeFrame(short[] left, short[] right, int offset) {
        try {
            Header header = bitstream.readFrame();
            if (header == null) {
                return 0;
            }
            SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
            bitstream.closeFrame();
            int channels = output.getChannelCount();
            short[] samples = output.getBuffer();
            int frameSamples = output.getBufferLength() / channels;
            for (int i = 0; i < frameSamples; i++) {
                left[offset + i] = samples[i * channels];
                if (channels > 1 && right != null) {
                    right[offset + i] = samples[i * channels + 1];
                }
            }
            return frameSamples;
        } catch (Exception e) {
            bitstream.closeFrame();
            return 0; // 坏帧跳过
        }
    }

    /** MPEG Layer III 帧长（字节），不是帧头时返回 -1 */
    private static int frameLength(byte[] b, int p) {
        int h = ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
        int version = (h >>> 19) & 3; // 3: MPEG1, 2: MPEG2, 0: MPEG2.5
        int layer = (h >>> 17) & 3; // 1: Layer III
        int bitrateIndex = (h >>> 12) & 15;
        int rateIndex = (h >>> 10) & 3;
        if ((h & 0xFFE00000) != 0xFFE00000 || version == 1 || layer != 1
                || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return -1;
        }
        int kbps = version == 3 ? MPEG1_KBPS[bitrateIndex] : MPEG2_KBPS[bitrateIndex];
        int sampleRate = SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
        int padding = (h >>> 9) & 1;
        return (version == 3 ? 144000 : 72000) * kbps / sampleRate + padding;
    }
}
