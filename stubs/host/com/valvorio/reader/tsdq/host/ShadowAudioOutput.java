// Stand-in for the audio output device, for the start and the tests: Robolectric's AudioTrack has no shadow
// for native_write_short, so this shadow takes the samples and keeps count of them.
package com.valvorio.reader.tsdq.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicLong;

@Implements(AudioTrack.class)
public class ShadowAudioOutput extends ShadowAudioTrack {

    public static final AtomicLong samplesWritten = new AtomicLong();

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        // Takes all the samples at once and never blocks, whatever isBlocking says, where a real
        // AudioTrack may wait.
        samplesWritten.addAndGet(sizeInShorts);
        return sizeInShorts;
    }
}
