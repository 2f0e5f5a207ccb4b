/*
 * Plays synthesized speech for one PlayPart at a time. A PlayTask loads audio through a TtsTask
 * and turns PCM or MP3 chunks into a queue of 16 kHz mono 16-bit samples. Meanwhile a dedicated
 * play thread copies samples from the task's readPointer, time-stretches them with Sonic and
 * writes them to a streaming AudioTrack. The loop is a MSG_START_PLAY message that reposts itself
 * until its task is discarded or all loaded data is read, and then it reports through
 * playDataOver. Callers call setPlayPart before startPlay, and destroy releases the track on the
 * play thread.
 */
package com.valvorio.reader.tsdq.tts;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.aispeech.tts.MP3Decoder;
import com.valvorio.reader.tsdq.service.BookPlayService;
import com.valvorio.reader.tsdq.sonic.Sonic;
import com.valvorio.reader.tsdq.statistic.StatisticCenter;
import com.valvorio.reader.tsdq.statistic.UmengStatistic;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

@SuppressWarnings("FieldCanBeLocal")
public class TextPlayer {

    //PCM音频采样率
    private final static int SampleRate = 16000;
    //PCM样本位数
    private final static int SampleBit = 16;
    //播放线程消息，start play
    private final static int MSG_START_PLAY = 0x1000;
    //播放线程消息，destroy
    private final static int MSG_DESTROY = 0x1002;

    private final static String tag = "TextPlayer";

    //播放线程句柄
    private final Handler playHandler;
    //audio track
    private final AudioTrack audioTrack;
    //音频缓存大小
    private final int bufferSize;
    //缓存时间长度，单位毫秒
    private final int bufferTimeInMills;
    //从播放任务读取的音频缓存，变速处理前的数据
    private final ShortBuffer writeBuffer;
    //变速处理后的输出缓存，待写入audio track
    private final ShortBuffer rateOutBuffer;
    //提供播放速率
    private final Sonic sonicRate;
    //上下文只用来统计
    private final Context context;
    //播放速率
    private float playRate = 1;
    //当前播放任务
    private PlayTask playingTask;
    private final BookPlayService.PlayCallbackHandler playCallback;

    public TextPlayer(Context context, float rate, BookPlayService.PlayCallbackHandler callback) {
        this.context = context;
        this.playRate = rate;
        this.playCallback = callback;
        // Minimum track buffer in bytes for 16 kHz mono 16-bit output; the sample buffers below
        // are sized from it.
        this.bufferSize = AudioTrack.getMinBufferSize(SampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // At 16000 two-byte samples per second the track consumes 32 bytes per millisecond, so
        // bufferSize / 32 is the buffer's length in ms, and this keeps a third of it. Example: a
        // 1280-byte buffer lasts 40 ms, which gives 13 ms, the base delay between loop rounds.
        this.bufferTimeInMills = bufferSize / 32 / 3;
        Log.d(tag, "audio buffer size: " + bufferSize + ", keep: " + bufferTimeInMills + "ms.");
        // bufferSize / 2 samples is one full track buffer of input per round, and the output
        // buffer gets twice that, leaving room for Sonic output, which grows when playback is
        // slowed.
        this.writeBuffer = ShortBuffer.allocate(bufferSize / 2);
        this.rateOutBuffer = ShortBuffer.allocate(bufferSize);

        this.sonicRate = new Sonic(SampleRate, 1);
        sonicRate.setSpeed(playRate);
        Log.d(tag, "play rate: " + playRate);

        this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.setPositionNotificationPeriod(SampleRate);
        // play thread
        final HandlerThread playThread = new HandlerThread("play");
        playThread.start();
        // All MSG_START_PLAY and MSG_DESTROY handling runs on this thread, in playThreadCallback.
        this.playHandler = new Handler(playThread.getLooper(), playThreadCallback);
    }

    public void setPlayRate(float playRate) {
        this.playRate = playRate;
        sonicRate.setSpeed(this.playRate);
    }

    public void destroy() {
        // Queued loop rounds are removed and buffered audio is flushed, so sound stops at once.
        // The MSG_DESTROY handler then stops and releases the track and quits the play thread's
        // looper.
        playHandler.removeMessages(MSG_START_PLAY);
        audioTrack.pause();
        audioTrack.flush();
        // 在播放线程上释放，正在处理的播放消息结束后才释放 audio track
        playHandler.sendMessage(Message.obtain(playHandler, MSG_DESTROY));
    }

    /**
     * Feeds the samples gathered this round (writeBuffer's position) into Sonic and drains up to
     * rateOutBuffer's capacity. The count read out can differ from the count written in, because
     * of the speed ratio and the samples Sonic keeps buffered. Afterwards rateOutBuffer's position
     * is the number of stretched samples ready for the track.
     */
    private void rateChange() {
        sonicRate.writeShortToStream(writeBuffer.array(), writeBuffer.position());
        int count = sonicRate.readShortFromStream(rateOutBuffer.array(), rateOutBuffer.capacity());
        ((Buffer) rateOutBuffer).position(count);
    }

    /**
     * Marks the previous task as discarded, so its loop stops and its listener aborts delivery. It
     * then starts loading the new part at once and pauses and flushes the track to drop old audio.
     * Playback resumes only through startPlay.
     */
    public void setPlayPart(PlayPart part) {
        if (playingTask != null) {
            playingTask.discard = true;
        }
        this.playingTask = new PlayTask(this.context, part);
        playingTask.load();
        audioTrack.pause();
        audioTrack.flush();
    }

    public void startPlay() {
        if (playingTask == null) {
            Log.e(tag, "start play with null task.");
            return;
        }
        audioTrack.play();
        Message startMsg = Message.obtain(playHandler, MSG_START_PLAY);
        // The loop carries its own task, so a task that is replaced later is recognised by its
        // discard flag rather than by this field.
        startMsg.obj = playingTask;
        startMsg.sendToTarget();
        playCallback.sendSimpleEvent(BookPlayService.PlayCallbackHandler.Event.playStart);
    }

    public void setTextOffset(int offset) {
        if (playingTask != null) {
            playingTask.setTextOffset(offset);
        }
    }

    public void resume() {
        if (this.audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            audioTrack.play();
        }
    }

    public void pause() {
        audioTrack.pause();
    }

    /**
     * Unlike pause, this ends the current task. After it, startPlay without a new setPlayPart only
     * posts a round that exits at once.
     */
    public void stop() {
        if (this.audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            if (playingTask != null) {
                playingTask.discard = true;
            }
            playHandler.removeMessages(MSG_START_PLAY);
            audioTrack.pause();
            audioTrack.flush();
        }
    }

    private enum LoadState {
        loading, success, fail
    }

    private final Handler.Callback playThreadCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_PLAY: {
                    PlayTask task = (PlayTask) msg.obj;
                    if (task.discard) {
                        return true;
                    }
                    // While the track is paused, the round waits two buffer lengths and retries.
                    // Message.obtain(msg) copies the message because the original is recycled once
                    // it has been handled.
                    if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                        msg.getTarget().sendMessageDelayed(Message.obtain(msg), bufferTimeInMills * 2);
                        return true;
                    }
                    // All queued samples have been read. On failure the track stops and -1 is
                    // reported, and on success it stops and 1 is reported. While audio is still
                    // loading, the round reports 0 and checks again after two buffer lengths,
                    // since more audio may arrive.
                    if (task.isReadOver()) {
                        int state = 0;
                        if (task.loadState == LoadState.fail) {
                            audioTrack.stop();
                            state = -1;
                        } else if (task.loadState == LoadState.loading) {
                            msg.getTarget().sendMessageDelayed(Message.obtain(msg), bufferTimeInMills * 2);
                        } else if (task.loadState == LoadState.success) {
                            audioTrack.stop();
                            state = 1;
                        }
                        playCallback.playDataOver(state);
                    } else {
                        ((Buffer) writeBuffer).clear();
                        ((Buffer) rateOutBuffer).clear();

                        // writeBuffer is cleared each round, so its position after filling is the
                        // number of input samples taken from readPointer onward.
                        task.fillWriteBuffer(writeBuffer);
                        rateChange();
                        int readCount = writeBuffer.position();
                        int remainCount = rateOutBuffer.position();

                        long writeCost = System.currentTimeMillis();
                        if (remainCount > 0) {
                            // The track may accept fewer samples than offered, so the read pointer
                            // advances only for what it took.
                            int writeCount = audioTrack.write(rateOutBuffer.array(), 0, remainCount);
                            writeCost = System.currentTimeMillis() - writeCost;
                            // A leftover of 32 samples or fewer that the track refuses is counted
                            // as written and skipped, so the pointer still moves and the loop
                            // cannot stall on a tiny tail.
                            if (writeCount == 0 && remainCount <= 32) {
                                Log.w(tag, "jump data count: " + remainCount);
                                writeCount = remainCount;
                            }
                            if (writeCount > remainCount) {
                                Log.e(tag, "error state, write count bigger than ready count: " + writeCount + "/" + remainCount);
                                writeCount = remainCount;
                            }
                            // Converts written output samples back into input samples by the share
                            // that was written. Example: readCount 640 at speed 2 gives about 320
                            // output samples; if 160 of them are written, the pointer advances by
                            // round(160 / 320 × 640) = 320.
                            int realReadCount = Math.round(writeCount * 1.0f / remainCount * readCount);
                            task.readPointer += realReadCount;
                            // SampleRate / 1000 is 16 samples per millisecond, so a readPointer of
                            // 32000 means 2000 ms of progress. total stays -1 until loading has
                            // succeeded.
                            int progress = task.readPointer / (SampleRate / 1000);
                            int total = -1;
                            if (task.loadState == LoadState.success) {
                                // 音频加载完毕后记录整个段落的总时长
                                total = task.totalDataCount / (SampleRate / 1000);
                                task.part.setTimeInMills(total);
                            }
                            playCallback.progress(total, progress);
                        }
                        // A write that finished within the same millisecond means the track still
                        // had room, so the next round runs at once. Otherwise, including rounds
                        // with nothing to write, the round waits a third of the buffer, divided by
                        // the rate when the rate is above 1. Example: 13 ms at rate 2 becomes 6
                        // ms.
                        long interval = bufferTimeInMills;
                        if (writeCost == 0) {
                            interval = 0;
                        } else if (playRate > 1) {
                            interval = (long) (bufferTimeInMills / playRate);
                        }
                        msg.getTarget().sendMessageDelayed(Message.obtain(msg), interval);
                    }
                    break;
                }
                case MSG_DESTROY: {
                    // Quitting the looper ends the play thread, so no later message is handled.
                    audioTrack.stop();
                    audioTrack.release();
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    break;
                }
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Owns one part's loading and its read position. The loading callbacks append sample chunks
     * and raise totalDataCount, while the play thread reads from readPointer. The volatile fields
     * and the synchronized queue are what the two sides share.
     */
    private static class PlayTask {

        /**
         * Number of MP3 bytes handed to the decoder per call.
         */
        private final static int Mp3DataBufferSize = 3 * 174;
        private final short[] Mp3ParseOutL = new short[60 * 174];
        private final short[] Mp3ParseOutR = new short[60 * 174];
        private final Context context;
        private final PlayPart part;
        private final List<short[]> dataQueue = Collections.synchronizedList(new ArrayList<short[]>());
        private final TtsFactory.TtsTask ttsTask;
        private long debugTimeOfRequestStart = 0;
        private long debugTimeOfFirst = 0;
        private volatile LoadState loadState = LoadState.loading;
        private volatile int totalDataCount = 0;
        private volatile int readPointer = 0;
        private volatile boolean discard = false;
        private final TtsFactory.TtsTaskListener dataLsn = new TtsFactory.TtsTaskListener() {
            @Override
            public void onSessionId(String result) {
                Log.d(tag, "tts session id: " + result);
            }

            @Override
            public void onAudio(byte[] data, int offset, int len, TtsFactory.AudioType type)
                    throws IOException {
                // An empty queue means this is the first chunk, so its arrival time is recorded
                // for the first-data statistic.
                if (dataQueue.size() == 0) {
                    debugTimeOfFirst = System.currentTimeMillis();
                    Log.d(tag, "first data frame cost : " + (debugTimeOfFirst - debugTimeOfRequestStart));
                }
                // A discarded task aborts delivery by throwing from the listener.
                if (discard) {
                    throw new IOException("play task discord.");
                }
                if (TtsFactory.AudioType.pcm.equals(type)) {
                    // PCM bytes are read as little-endian 16-bit samples, and a trailing odd byte
                    // is dropped. Only left-channel samples are queued for decoded MP3.
                    ShortBuffer pcmBuffer = ByteBuffer.wrap(data, offset, len)
                            .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                    short[] tmpData = new short[pcmBuffer.limit()];
                    pcmBuffer.get(tmpData);
                    dataQueue.add(tmpData);
                    totalDataCount += tmpData.length;
                } else if (TtsFactory.AudioType.mp3.equals(type)) {
                    InputStream mp3Stream = new ByteArrayInputStream(data, offset, len);
                    byte[] parseBuffer = new byte[Mp3DataBufferSize];
                    while (true) {
                        int readCount = mp3Stream.read(parseBuffer);
                        if (readCount < 0) break;
                        int mp3FrameCount = MP3Decoder.decode(parseBuffer, readCount, Mp3ParseOutL, Mp3ParseOutR);
                        if (mp3FrameCount > 0) {
                            if (mp3FrameCount > Mp3ParseOutL.length) {
                                mp3FrameCount = Mp3ParseOutL.length;
                            }
                            short[] tmpData = new short[mp3FrameCount];
                            System.arraycopy(Mp3ParseOutL, 0, tmpData, 0, mp3FrameCount);
                            dataQueue.add(tmpData);
                            totalDataCount += mp3FrameCount;
                        }
                    }
                }
            }

            @Override
            public void onEnd(TtsFactory.TtsTaskStatus status, Throwable error) {
                Log.d(tag, "load audio end [" + status.name() + "], cost ["
                        + (System.currentTimeMillis() - debugTimeOfRequestStart) + " ms]");
                // A cancelled load is treated like a failure, so the loop ends with -1 once the
                // queued audio runs out. With no audio received, firstTime falls back to the total
                // time.
                if (status == TtsFactory.TtsTaskStatus.fail) {
                    loadState = LoadState.fail;
                } else if (status == TtsFactory.TtsTaskStatus.cancel) {
                    loadState = LoadState.fail;
                } else {
                    loadState = LoadState.success;
                }
                long totalTime = (System.currentTimeMillis() - debugTimeOfRequestStart);
                long firstTime = (debugTimeOfFirst == 0) ? totalTime : (debugTimeOfFirst - debugTimeOfRequestStart);
                UmengStatistic.ttsEnd(context, ttsTask.getVendor(), part.getVoiceCode(),
                        status.name(), error == null ? null : error.getMessage(),
                        firstTime, totalTime);
                if (error != null) {
                    UmengStatistic.reportError(context, error);
                }
            }
        };


        PlayTask(Context context, PlayPart part) {
            this.context = context;
            this.part = part;
            setTextOffset(part.getPlayStartOffset());
            String vendor = part.getVendor();
            String vendorCode = part.getVendorCode();
            String text = part.getText();
            // A part with a URL is served by the file-cache task. Otherwise the part's vendor
            // picks the implementation, which can be null for an unknown vendor.
            if (part.getUrl() != null) {
                this.ttsTask = TtsFactory.createTask("file-cache", vendorCode, text);
            } else {
                this.ttsTask = TtsFactory.createTask(vendor, vendorCode, text);
            }
        }

        /**
         * Seeks by mapping a character offset proportionally onto the part's duration in samples,
         * and ignores negative offsets. Example: offset 50 of 200 characters in an 8000 ms part
         * gives 0.25 × 8000 × 16 = 32000.
         */
        void setTextOffset(int textOffset) {
            if (textOffset < 0) {
                return;
            }
            // 这个算法是允许误差的
            this.readPointer = Math.round((textOffset * 1.0f / part.getTextLength()) * part.getTimeInMills() * SampleRate / 1000f);
        }

        void load() {
            if (ttsTask == null) {
                loadState = LoadState.fail;
                return;
            }
            if (part.getUrl() != null) {
                // next play part have download url, just use it
                startTask(part.getUrl());
            } else {
                // Parts without a URL first ask the server for start data. The response body
                // becomes the task's start URL, and a task discarded in the meantime is marked as
                // failed instead of started.
                TtsFactory.getStartData(part.getVoiceCode(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        loadState = LoadState.fail;
                        Log.e(tag, "get start data fail");
                        UmengStatistic.ttsParamFail(context, ttsTask.getVendor(), part.getVoiceCode());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ResponseBody body = response.body();
                        if (response.code() == 200 && body != null) {
                            if (discard) {
                                loadState = LoadState.fail;
                                response.close();
                                return;
                            }
                            startTask(body.string());
                        } else {
                            loadState = LoadState.fail;
                            response.close();
                            UmengStatistic.ttsParamFail(context, ttsTask.getVendor(), part.getVoiceCode());
                        }
                    }
                });
            }
        }

        /**
         * The start time is taken here, so the first-data and total timings cover only the
         * synthesis request. Statistics are sent only when the task reports that it has started.
         */
        private void startTask(String url) {
            debugTimeOfRequestStart = System.currentTimeMillis();
            if (ttsTask.start(dataLsn, url)) {
                UmengStatistic.ttsStart(context, ttsTask.getVendor(), part.getVoiceCode());
                StatisticCenter.reportTtsTask(part.getBookId(), part.getChapter(), ttsTask.getVendor(), part.getVendorCode(), part.getVoiceCode());
            } else {
                loadState = LoadState.fail;
                UmengStatistic.ttsParamFail(context, ttsTask.getVendor(), part.getVoiceCode());
            }

        }

        boolean isReadOver() {
            return readPointer >= totalDataCount;
        }

        /**
         * totalCount is the number of samples in the chunks before the current one, so
         * needReadPointer is the index inside that chunk of the next wanted sample, after what the
         * buffer already holds. Example: with chunks of 1000 and 1000, readPointer 1500 and
         * capacity 640, the first chunk is skipped and 500 samples come from the second. The queue
         * size is read once, so chunks added meanwhile wait for the next round.
         */
        private void fillWriteBuffer(ShortBuffer buffer) {
            int size = dataQueue.size();
            int totalCount = 0;
            for (int index = 0; index < size; index++) {
                short[] datum = dataQueue.get(index);
                int needReadPointer = readPointer + buffer.position() - totalCount;
                if (needReadPointer < datum.length) {
                    buffer.put(datum, needReadPointer, Math.min(datum.length - needReadPointer, buffer.capacity() - buffer.position()));
                    if (buffer.position() == buffer.capacity()) {
                        // 填满当前写缓存
                        break;
                    }
                }
                totalCount += datum.length;
            }
        }
    }

}
