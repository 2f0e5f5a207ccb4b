/*
 * Changes the playback speed of 16-bit PCM without changing its pitch, on frames of numChannels
 * interleaved shorts. writeShortToStream appends to inputBuffer and runs processStream, which
 * finds a pitch period with findPitchPeriod and then drops or repeats one period by cross-fading,
 * copying plain stretches in between. readShortFromStream drains outputBuffer from the front.
 * Input too short to analyse passes through unchanged, so every write that brings samples yields
 * some output; setSpeed takes effect from the next write.
 */
package com.valvorio.reader.tsdq.sonic;

import java.util.Arrays;

/**
 * 变速不变调：按基音周期重叠相加，处理 16 位 PCM。
 * 加速时每次去掉一个基音周期，减速时每次插入一个基音周期，音高不变。
 */
public class Sonic {

    //基音频率范围，单位Hz
    private static final int MIN_PITCH = 65;
    private static final int MAX_PITCH = 400;

    private final int numChannels;
    private final int minPeriod;
    private final int maxPeriod;
    //找一次基音周期所需的输入样本数
    private final int maxRequired;
    /**
     * Output length is input length divided by speed: above 1 periods are dropped, below 1 they
     * are repeated, and within 0.001 of 1 input is copied untouched.
     */
    private float speed = 1;

    //样本数均按帧计（每帧 numChannels 个 short）
    private short[] inputBuffer;
    private int numInputSamples;
    private short[] outputBuffer;
    private int numOutputSamples;
    //两个周期处理之间原样复制的输入样本数
    private int remainingInputToCopy;

    public Sonic(int sampleRate, int numChannels) {
        this.numChannels = numChannels;
        // At 16000 Hz this gives minPeriod 40 and maxPeriod 246 (16000 / 65 rounded down), so
        // maxRequired is 492 frames.
        this.minPeriod = sampleRate / MAX_PITCH;
        this.maxPeriod = sampleRate / MIN_PITCH;
        this.maxRequired = 2 * maxPeriod;
        this.inputBuffer = new short[maxRequired * numChannels];
        this.outputBuffer = new short[maxRequired * numChannels];
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * numSamples counts frames, so samples must hold numSamples * numChannels shorts.
     */
    public void writeShortToStream(short[] samples, int numSamples) {
        inputBuffer = ensure(inputBuffer, numInputSamples + numSamples);
        System.arraycopy(samples, 0, inputBuffer, numInputSamples * numChannels, numSamples * numChannels);
        numInputSamples += numSamples;
        processStream();
    }

    /**
     * Returns the number of frames copied, at most maxSamples; the rest is shifted to the front of
     * outputBuffer for the next read.
     */
    public int readShortFromStream(short[] samples, int maxSamples) {
        int count = Math.min(numOutputSamples, maxSamples);
        System.arraycopy(outputBuffer, 0, samples, 0, count * numChannels);
        numOutputSamples -= count;
        System.arraycopy(outputBuffer, count * numChannels, outputBuffer, 0, numOutputSamples * numChannels);
        return count;
    }

    private void processStream() {
        int outputBefore = numOutputSamples;
        int position = 0;
        // Speed 1 copies all pending input straight out, which leaves the loop nothing to do.
        if (Math.abs(speed - 1) < 0.001f) {
            position = numInputSamples;
            appendOutput(0, numInputSamples);
        }
        // Each step needs maxRequired frames ahead because findPitchPeriod reads up to 2 *
        // maxPeriod past position; what is left stays in inputBuffer for the next write.
        while (numInputSamples - position >= maxRequired) {
            // Plain copying owed by the previous skip or insert comes first, at most maxRequired
            // frames a step.
            if (remainingInputToCopy > 0) {
                int count = Math.min(remainingInputToCopy, maxRequired);
                appendOutput(position, count);
                remainingInputToCopy -= count;
                position += count;
            } else {
                int period = findPitchPeriod(position);
                position += speed > 1 ? skipPitchPeriod(position, period) : insertPitchPeriod(position, period);
            }
        }
        // Drops the consumed frames so index 0 is again the first unprocessed frame.
        removeInput(position);
        if (numOutputSamples == outputBefore) {
            // 数据不够找基音周期时原样输出，每次写入都有输出，只留下不足一次处理的尾巴
            appendOutput(0, numInputSamples);
            removeInput(numInputSamples);
        }
    }

    /**
     * 平均幅度差函数（AMDF）找基音周期
     */
    private int findPitchPeriod(int position) {
        int bestPeriod = 0;
        long bestDiff = 0;
        // Only the first channel of each frame is compared.
        for (int period = minPeriod; period <= maxPeriod; period++) {
            long diff = 0;
            for (int i = 0; i < period; i++) {
                int a = (position + i) * numChannels;
                int b = (position + period + i) * numChannels;
                diff += Math.abs(inputBuffer[a] - inputBuffer[b]);
            }
            // 比较每个样本的平均差值
            if (bestPeriod == 0 || diff * bestPeriod < bestDiff * period) {
                bestDiff = diff;
                bestPeriod = period;
            }
        }
        return bestPeriod;
    }

    /**
     * 加速：两个周期叠成一个，返回用掉的输入样本数
     */
    private int skipPitchPeriod(int position, int period) {
        // Speed 2 gives newSamples = period: two periods in, one out. Speed 1.5 gives newSamples =
        // period and remainingInputToCopy = period, so three periods go in and two come out.
        int newSamples;
        if (speed >= 2) {
            newSamples = Math.round(period / (speed - 1));
        } else {
            newSamples = period;
            remainingInputToCopy = Math.round(period * (2 - speed) / (speed - 1));
        }
        overlapAdd(newSamples, position, position + period);
        return period + newSamples;
    }

    /**
     * 减速：多输出一个周期，返回用掉的输入样本数
     */
    private int insertPitchPeriod(int position, int period) {
        // One period is copied and then newSamples more are cross-faded from the same start, so
        // only newSamples are consumed. Speed 0.5: one period in, two out, nothing copied after.
        // Speed 0.25: newSamples = period / 3, so 4/3 of a period comes out for a third consumed.
        int newSamples;
        if (speed < 0.5f) {
            newSamples = Math.max(1, Math.round(period * speed / (1 - speed)));
        } else {
            newSamples = period;
            remainingInputToCopy = Math.round(period * (2 * speed - 1) / (1 - speed));
        }
        appendOutput(position, period);
        overlapAdd(newSamples, position + period, position);
        return newSamples;
    }

    /**
     * 输出 count 个样本：从 fadeOutStart 开始的输入渐弱，从 fadeInStart 开始的输入渐强
     */
    private void overlapAdd(int count, int fadeOutStart, int fadeInStart) {
        outputBuffer = ensure(outputBuffer, numOutputSamples + count);
        for (int channel = 0; channel < numChannels; channel++) {
            int out = numOutputSamples * numChannels + channel;
            int down = fadeOutStart * numChannels + channel;
            int up = fadeInStart * numChannels + channel;
            for (int i = 0; i < count; i++) {
                // Linear cross-fade: at i = 0 the output is all fade-out input, and the fade-in
                // weight grows by 1/count each sample; the two weights sum to count.
                outputBuffer[out] = (short) ((inputBuffer[down] * (count - i) + inputBuffer[up] * i) / count);
                out += numChannels;
                down += numChannels;
                up += numChannels;
            }
        }
        numOutputSamples += count;
    }

    private void appendOutput(int position, int count) {
        outputBuffer = ensure(outputBuffer, numOutputSamples + count);
        System.arraycopy(inputBuffer, position * numChannels, outputBuffer, numOutputSamples * numChannels, count * numChannels);
        numOutputSamples += count;
    }

    private void removeInput(int count) {
        numInputSamples -= count;
        System.arraycopy(inputBuffer, count * numChannels, inputBuffer, 0, numInputSamples * numChannels);
    }

    /**
     * Grows to twice the needed size, so repeated small writes don't reallocate each time;
     * existing contents are kept.
     */
    private short[] ensure(short[] buffer, int numSamples) {
        if (buffer.length >= numSamples * numChannels) {
            return buffer;
        }
        return Arrays.copyOf(buffer, numSamples * numChannels * 2);
    }
}
