/*
 * Runs a foreground Android service that lets a Flutter screen drive a text-to-speech player and
 * shows a notification control bar for it. Flutter calls arrive in PlayServiceProxy.onMethodCall:
 * setPlayTarget creates the TextPlayer and enters the foreground on first use, and later methods
 * forward to that player and redraw the shared RemoteViews. Notification buttons and media keys
 * never touch the player directly; they restart this service with an action intent, and
 * onStartCommand turns that into an event for Flutter. Player and button events travel as Handler
 * messages on the main looper and are delivered by enum name over the MethodChannel. The isPlaying
 * flag, kept in step by the proxy, decides whether the single play button means pause or resume.
 */
package com.valvorio.reader.tsdq.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.session.MediaSession;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import com.alibaba.fastjson.JSON;
import com.valvorio.reader.tsdq.BuildConfig;
import com.valvorio.reader.tsdq.MainActivity;
import com.valvorio.reader.tsdq.R;
import com.valvorio.reader.tsdq.tts.PlayPart;
import com.valvorio.reader.tsdq.tts.TextPlayer;
import com.valvorio.reader.tsdq.util.HttpUtil;

import io.flutter.Log;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class BookPlayService extends Service {

    private static final String tag = "BookPlayService";
    private static final String NotifyChannelId = "book_play";
    private static final String NotifyChannelName = "听书控制条";
    /**
     * One id is used for startForeground and for every notify call, so each update replaces the
     * same notification rather than adding another.
     */
    private static final int NotifyId = 1;

    private NotificationManager mNotifyManager;
    private TextPlayer mTextPlayer;
    /**
     * Created once in buildNotification and then changed in place; a change shows only after the
     * stored notification is posted again with notify.
     */
    private RemoteViews remoteViews;
    private Notification notification;
    private MediaSession mMediaSession;
    /**
     * URL of the cover last requested, so the same cover is not downloaded on every update; set
     * back to null on failure or exit so the next request for that URL tries again.
     */
    private String mCachedBookCover;

    /**
     * Serves both as the binder returned from onBind and as the Flutter method handler; its
     * audioCallback handler is the single route for events going to Flutter.
     */
    private final PlayServiceProxy mServiceProxy = new PlayServiceProxy();
    /**
     * Used only for cover downloads: 4 s to connect, and 20 s each for reading and for the whole
     * call.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .sslSocketFactory(HttpUtil.sslSocketFactory, HttpUtil.x509)
            .build();

    /**
     * Set true by startPlay and resume, false by pause, stop and exit; read only by onStartCommand
     * to turn the play button into a pause or a resume event.
     */
    private boolean isPlaying = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(tag, "BookPlayService proxy : " + mServiceProxy.hashCode());
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Must follow the mNotifyManager assignment, because buildNotification uses it to create
        // the channel on Android O and later.
        buildNotification();

        //创建一个mediaSession
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // MediaSession exists only on Lollipop and later, so every later use of it sits behind
            // the same version check.
            mMediaSession = new MediaSession(this, "text player");
            mMediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                    String intentAction = mediaButtonIntent.getAction();
                    Bundle bundle = mediaButtonIntent.getExtras();
                    if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)
                            && bundle != null
                            && bundle.containsKey(Intent.EXTRA_KEY_EVENT)) {

                        KeyEvent keyEvent = bundle.getParcelable(Intent.EXTRA_KEY_EVENT);
                        if (keyEvent == null) {
                            return false;
                        }

                        // Key-down events are consumed without action so that one press, which
                        // sends a down and then an up, triggers a single command.
                        if (keyEvent.getAction() != KeyEvent.ACTION_UP) {
                            return true;
                        }

                        int keyCode = keyEvent.getKeyCode();

                        Log.d(tag, "media button code:" + keyCode);
                        // Keys are routed through startService so that media keys and notification
                        // buttons share one path in onStartCommand. Play, pause and play/pause all
                        // map to the same toggle action, and isPlaying decides which one it
                        // becomes.
                        Intent serviceIntent = new Intent(BookPlayService.this, BookPlayService.class);
                        //KEYCODE_MEDIA_PLAY  KEYCODE_MEDIA_PAUSE  KEYCODE_MEDIA_PLAY_PAUSE
                        if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode ||
                                KeyEvent.KEYCODE_MEDIA_PAUSE == keyCode ||
                                KeyEvent.KEYCODE_MEDIA_PLAY == keyCode) {
                            serviceIntent.setAction(ACTION_CONTROL_PLAY);
                            startService(serviceIntent);
                        } else if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == keyCode) {
                            serviceIntent.setAction(ACTION_CONTROL_PRE);
                            startService(serviceIntent);
                        } else if (KeyEvent.KEYCODE_MEDIA_NEXT == keyCode) {
                            serviceIntent.setAction(ACTION_CONTROL_NEXT);
                            startService(serviceIntent);
                        }
                    }
                    // Keys not matched here, and matched ones too, also go to the default
                    // MediaSession handling.
                    return super.onMediaButtonEvent(mediaButtonIntent);
                }
            });
            mMediaSession.setActive(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceProxy;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTextPlayer != null) {
            mTextPlayer.destroy();
            mTextPlayer = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Released under the same version check that guards its creation; below Lollipop the
            // field stays null.
            mMediaSession.release();
        }
    }

    /**
     * Builds the single Notification object once; later updates only change remoteViews and post
     * this same object again.
     */
    private void buildNotification() {
        Notification.Builder builder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NotifyChannelId, NotifyChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            mNotifyManager.createNotificationChannel(channel);
            builder.setChannelId(NotifyChannelId);
        }

        RemoteViews remoteViews = new RemoteViews(BuildConfig.APPLICATION_ID, R.layout.book_notify_window);
        remoteViews.setImageViewResource(R.id.img_cover, R.drawable.img_none);
        remoteViews.setTextViewText(R.id.tv_title, "");
        remoteViews.setTextViewText(R.id.tv_chapter, "");
        remoteViews.setImageViewResource(R.id.img_play, R.drawable.play_pausing);
        Intent previousIntent = new Intent(this, BookPlayService.class);
        previousIntent.setAction(ACTION_CONTROL_PRE);
        // All four PendingIntents use request code 0, but their actions differ, so the system
        // keeps them apart and none replaces another.
        PendingIntent pending_previous = PendingIntent.getService(this, 0, previousIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.img_previous, pending_previous);

        Intent nextIntent = new Intent(this, BookPlayService.class);
        nextIntent.setAction(ACTION_CONTROL_NEXT);
        PendingIntent pending_next = PendingIntent.getService(this, 0, nextIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.img_next, pending_next);

        Intent playIntent = new Intent(this, BookPlayService.class);
        playIntent.setAction(ACTION_CONTROL_PLAY);
        PendingIntent pending_play = PendingIntent.getService(this, 0, playIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.img_play, pending_play);

        Intent exitIntent = new Intent(this, BookPlayService.class);
        exitIntent.setAction(ACTION_CONTROL_EXIT);
        PendingIntent pending_exit = PendingIntent.getService(this, 0, exitIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.notification_close, pending_exit);

        // On Android N and later the layout becomes the expanded view; older versions use it as
        // the normal content view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setCustomBigContentView(remoteViews);
        } else {
            builder.setContent(remoteViews);
        }

        builder.setSmallIcon(R.drawable.icon_notification);
        //Ongoing 事件不会因接触被移除
        builder.setOngoing(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setPriority(Notification.PRIORITY_DEFAULT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
        }

        // Progress, state and cover updates call notify again and again, so only the first post
        // may sound or vibrate.
        builder.setOnlyAlertOnce(true);

        builder.setContentTitle(getResources().getString(R.string.app_name) + "正在为您读书");

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        builder.setContentIntent(pendingIntent);
        notification = builder.build();
        // Stored only after the builder is finished; the local and the field name the same
        // RemoteViews instance that the notification refers to.
        this.remoteViews = remoteViews;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int ret = super.onStartCommand(intent, flags, startId);
        // A null intent is ignored. A button press before any player exists is ignored too, so no
        // event reaches Flutter.
        if (intent == null) {
            return ret;
        }
        if (mTextPlayer == null) {
            return ret;
        }
        final String action = intent.getAction();
        // Each action becomes an event sent to Flutter; nothing in this method changes the
        // player's state.
        if (ACTION_CONTROL_PRE.equals(action)) {
            mServiceProxy.audioCallback.sendSimpleEvent(PlayCallbackHandler.Event.actionPreviousChapter);
        } else if (ACTION_CONTROL_NEXT.equals(action)) {
            mServiceProxy.audioCallback.sendSimpleEvent(PlayCallbackHandler.Event.actionNextChapter);
        } else if (ACTION_CONTROL_PLAY.equals(action)) {
            Log.d(tag, "play: ACTION_CONTROL_PLAY, " + isPlaying);
            // For example, with isPlaying true a press sends actionPause, and with isPlaying false
            // it sends actionResume.
            if (isPlaying) {
                mServiceProxy.audioCallback.sendSimpleEvent(PlayCallbackHandler.Event.actionPause);
            } else {
                mServiceProxy.audioCallback.sendSimpleEvent(PlayCallbackHandler.Event.actionResume);
            }
        } else if (ACTION_CONTROL_EXIT.equals(action)) {
            mServiceProxy.audioCallback.sendSimpleEvent(PlayCallbackHandler.Event.actionExit);
        }
        return ret;
    }

    /**
     * 更新控制条
     */
    private void updatePlayerBar(String bookName, String chapterName, String bookCover) {
        // A null book name means exit: the player is stopped and destroyed, stopForeground(true)
        // also removes the notification, and the icon, flag and cover cache are reset so the next
        // session starts fresh.
        if (bookName == null) {//exit
            if (mTextPlayer != null) {
                mTextPlayer.stop();
                mTextPlayer.destroy();
                mTextPlayer = null;
            }
            stopForeground(true);
            remoteViews.setImageViewResource(R.id.img_play, R.drawable.play_pausing);
            isPlaying = false;
            mCachedBookCover = null;
        } else {
            // The first non-null target creates the player and puts the service in the foreground;
            // later targets reuse both.
            if (mTextPlayer == null) {
                mTextPlayer = new TextPlayer(this, 1, mServiceProxy.audioCallback);
                startForeground(NotifyId, notification);
            }

            remoteViews.setTextViewText(R.id.tv_chapter, chapterName);
            remoteViews.setTextViewText(R.id.tv_title, bookName);
            // The cache is set before the request is sent, so repeated updates with the same URL
            // while a download is running do not start a second download.
            if (bookCover != null && !bookCover.equals(mCachedBookCover)) {
                mCachedBookCover = bookCover;

                Request request = new Request.Builder().url(bookCover)
                        .method("GET", null)
                        .build();
                // OkHttp runs these callbacks on its own background thread, and they change
                // remoteViews and post the notification from there.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        setNoImage();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ResponseBody body = response.body();
                        // Only status 200 with a body counts as success; any other code shows the
                        // placeholder image instead.
                        if (response.code() == 200 && body != null) {
                            mCachedBookCover = bookCover;
                            remoteViews.setImageViewBitmap(R.id.img_cover, BitmapFactory.decodeStream(body.byteStream()));
                            mNotifyManager.notify(NotifyId, notification);
                        } else {
                            setNoImage();
                        }
                        // Closing the response frees its connection after the stream has been
                        // decoded.
                        response.close();
                    }

                    // Clearing the cache here lets a later setPlayTarget with the same URL retry
                    // the download.
                    private void setNoImage() {
                        remoteViews.setImageViewResource(R.id.img_cover, R.drawable.img_none);
                        mNotifyManager.notify(NotifyId, notification);
                        mCachedBookCover = null;
                    }
                });
            }
            // Posts the new title and chapter at once, whatever the state of the cover; a finished
            // download posts again with the image.
            mNotifyManager.notify(NotifyId, notification);
        }

    }

    //服务代理
    public class PlayServiceProxy extends Binder implements MethodChannel.MethodCallHandler {

        /**
         * Bound to the main looper, so events posted from any thread, such as the player or the
         * OkHttp callbacks, reach the MethodChannel on the main thread, where Flutter requires
         * invokeMethod to run.
         */
        private final PlayCallbackHandler audioCallback = new PlayCallbackHandler(Looper.getMainLooper());

        private PlayServiceProxy() {
        }

        /**
         * Until this is called, the handler drops every event instead of queueing it.
         */
        public void setMethodChannel(MethodChannel methodChannel) {
            audioCallback.setChannel(methodChannel);
        }

        @Override
        public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
            // A call whose arguments are not a map is logged and dropped, and no reply is sent on
            // result.
            if (!(methodCall.arguments instanceof HashMap)) {
                Log.d(tag, "argument not hashMap");
                return;
            }
            HashMap<String, Object> map = (HashMap<String, Object>) methodCall.arguments;
            Log.d(tag, "method:" + methodCall.method);

            // setPlayTarget does not return here; it falls through to the player check and the
            // final reply. With a book name it reaches success(0). With a null name the player has
            // just been destroyed, so the reply is -1.
            if ("setPlayTarget".equals(methodCall.method)) {
                String bookName = (String) map.get("bookName");
                String chapterName = (String) map.get("chapterName");
                String cover = (String) map.get("cover");//封面
                updatePlayerBar(bookName, chapterName, cover);
            }

            // Every method except setPlayTarget needs a player; before the first setPlayTarget
            // with a book name, each one gets -1.
            if (mTextPlayer == null) {
                Log.d(tag, "method:" + methodCall.method + " fail, player not ready.");
                result.success(-1);
                return;
            }

            if ("setPlayPart".equals(methodCall.method)) {
                // The map is turned into JSON and back so that fastjson can bind its keys to
                // PlayPart fields. If parsing fails the call returns with no reply.
                String json = JSON.toJSONString(map);
                PlayPart playPart = JSON.parseObject(json, PlayPart.class);
                if (playPart == null) {
                    Log.d(tag, "parse play param fail: " + json);
                    return;
                }
                mTextPlayer.setPlayPart(playPart);
            } else if ("startPlay".equals(methodCall.method)) {
                mTextPlayer.startPlay();
                remoteViews.setImageViewResource(R.id.img_play, R.drawable.play_playing);
                mNotifyManager.notify(NotifyId, notification);
                isPlaying = true;
            } else if ("setTextOffset".equals(methodCall.method)) {
                // The value must arrive as an Integer; the cast unboxes it directly.
                int textOffset = (int) map.get("textOffset");
                Log.d(tag, JSON.toJSONString(map) + "  " + textOffset);
                mTextPlayer.setTextOffset(textOffset);
            } else if ("resume".equals(methodCall.method)) {
                mTextPlayer.resume();
                remoteViews.setImageViewResource(R.id.img_play, R.drawable.play_playing);
                mNotifyManager.notify(NotifyId, notification);
                isPlaying = true;
            } else if ("pause".equals(methodCall.method)) {
                mTextPlayer.pause();
                remoteViews.setImageViewResource(R.id.img_play, R.drawable.play_pausing);
                mNotifyManager.notify(NotifyId, notification);
                isPlaying = false;
            } else if ("stop".equals(methodCall.method)) {
                mTextPlayer.stop();
                remoteViews.setImageViewResource(R.id.img_play, R.drawable.play_pausing);
                mNotifyManager.notify(NotifyId, notification);
                isPlaying = false;
            } else if ("setPlayRate".equals(methodCall.method)) {
                // Defaults to 1 when the key is missing; a value that is present must be a Double,
                // and it is narrowed to float for the player.
                double playRate = 1;
                if (map.containsKey("playRate")) {
                    playRate = (double) map.get("playRate");
                }
                mTextPlayer.setPlayRate((float) playRate);
            }
            // Sends 0 for each handled method, and also for any method name that matches no
            // branch, as long as a player exists.
            result.success(0);
        }
    }

    /**
     * Message.what holds an Event ordinal, and handleMessage compares against ordinals of the same
     * enum, so the two stay consistent. INVALID_MSG has no branch, so a message with what 0 is
     * ignored.
     */
    public static class PlayCallbackHandler extends Handler {
        public enum Event {
            INVALID_MSG,
            playWait,
            playStart,
            playStop,
            playProgress,
            actionResume,
            actionPause,
            actionPreviousChapter,
            actionNextChapter,
            actionExit
        }

        private MethodChannel methodChannel;

        private PlayCallbackHandler(Looper looper) {
            super(looper);
        }

        private void setChannel(MethodChannel methodChannel) {
            this.methodChannel = methodChannel;
        }

        @Override
        public void handleMessage(final Message msg) {
            // Messages that arrive before a channel is set are discarded, not kept for later.
            if (methodChannel == null) {
                return;
            }
            int what = msg.what;
            HashMap<String, Object> map = new HashMap<>();
            if (what == Event.playStart.ordinal()) {
                methodChannel.invokeMethod(Event.playStart.name(), map);
            } else if (what == Event.playWait.ordinal()) {
                methodChannel.invokeMethod(Event.playWait.name(), map);
            } else if (what == Event.playStop.ordinal()) {
                // arg1 carries the status passed to playDataOver, either 1 or -1.
                map.put("loadSuccess", msg.arg1);
                methodChannel.invokeMethod(Event.playStop.name(), map);
            } else if (what == Event.playProgress.ordinal()) {
                map.put("total", msg.arg1);
                map.put("pos", msg.arg2);
                methodChannel.invokeMethod(Event.playProgress.name(), map);
            } else if (what == Event.actionResume.ordinal()) {
                methodChannel.invokeMethod(Event.actionResume.name(), map);
            } else if (what == Event.actionPause.ordinal()) {
                methodChannel.invokeMethod(Event.actionPause.name(), map);
            } else if (what == Event.actionNextChapter.ordinal()) {
                methodChannel.invokeMethod(Event.actionNextChapter.name(), map);
            } else if (what == Event.actionPreviousChapter.ordinal()) {
                methodChannel.invokeMethod(Event.actionPreviousChapter.name(), map);
            } else if (what == Event.actionExit.ordinal()) {
                methodChannel.invokeMethod(Event.actionExit.name(), map);
            }
            // Runs after dispatch whether or not the event matched a branch.
            super.handleMessage(msg);
        }

        /**
         * Status 0 becomes playWait; 1 or -1 becomes playStop with the status in arg1; any other
         * value sends nothing. For example, playDataOver(-1) reaches Flutter as playStop with
         * loadSuccess -1.
         */
        public void playDataOver(int status) {
            Message msg = Message.obtain();
            if (status == 0) {
                msg.what = Event.playWait.ordinal();
            } else if (status == 1 || status == -1) {
                msg.what = Event.playStop.ordinal();
                msg.arg1 = status;
            } else {
                return;
            }
            sendMessage(msg);
        }

        /**
         * For example, progress(500, 120) reaches Flutter as playProgress with total 500 and pos
         * 120.
         */
        public void progress(int total, int pos) {
            Message msg = Message.obtain();
            msg.what = Event.playProgress.ordinal();
            msg.arg1 = total;
            msg.arg2 = pos;
            sendMessage(msg);
        }

        /**
         * Sends only the ordinal with no arguments; onStartCommand uses it for the button events.
         */
        public void sendSimpleEvent(Event event) {
            Message msg = Message.obtain();
            msg.what = event.ordinal();
            sendMessage(msg);
        }
    }

    /**
     * Matched in onStartCommand. The intents that carry these actions always name this service
     * class explicitly.
     */
    private static final String ACTION_CONTROL_PRE = "com.valvorio.reader.tsdq.service.BookPlayService.play.pre";
    private static final String ACTION_CONTROL_NEXT = "com.valvorio.reader.tsdq.service.BookPlayService.play.next";
    private static final String ACTION_CONTROL_PLAY = "com.valvorio.reader.tsdq.service.BookPlayService.play.play";
    private static final String ACTION_CONTROL_EXIT = "com.valvorio.reader.tsdq.service.BookPlayService.play.exit";
}
