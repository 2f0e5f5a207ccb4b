/*
 * Hosts the Flutter UI, binds the book playback service for the activity's lifetime and registers
 * the plugins. It also imports text files opened from outside and hands them to the Flutter side.
 * On each resume it checks FileReceiveActivity.fileCache. A pending location is cleared, read as
 * lines in UTF-8 or GBK, and sent over the content channel as an openAsBook call. Analytics page
 * tracking is paired across onResume and onPause, and a splash ad is loaded at creation.
 */
package com.valvorio.reader.tsdq;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import com.valvorio.reader.tsdq.plugin.AdvertisementPlugin;
import com.valvorio.reader.tsdq.plugin.BookPlayerPlugin;
import com.valvorio.reader.tsdq.plugin.FlutterPartStatistic;
import com.valvorio.reader.tsdq.service.BookPlayService;
import com.valvorio.reader.tsdq.statistic.UmengStatistic;
import com.valvorio.reader.tsdq.util.Tool;
import com.umeng.analytics.MobclickAgent;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends FlutterActivity {

    private static final String tag = "MainActivity";

    public static final String KEY_CUSTOM_ACTION = "custom_action";
    public static final String ACTION_FILE_VIEW = Intent.ACTION_VIEW;

    private BookPlayerPlugin mPlayServiceConnecting;

    private static final String mChannelForContent = "com.valvorio.reader.tsdq/content_provider";
    private static final String mChannelMethodContentOpen = "openAsBook";
    /**
     * Created in onCreate after plugin registration; the delayed call in processFileView relies on
     * it being set.
     */
    private MethodChannel contentChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // 音频播放插件
        mPlayServiceConnecting = new BookPlayerPlugin(this);
        // The BookPlayerPlugin also serves as the service connection, and onDestroy releases the
        // binding with the same object.
        bindService(new Intent(this, BookPlayService.class), mPlayServiceConnecting, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);

        // 注入flutter插件
        GeneratedPluginRegistrant.registerWith(this);
        FlutterPartStatistic.registerWith(this);
        AdvertisementPlugin.registerWith(this);

        // 建立传递关系
        contentChannel = new MethodChannel(getFlutterView(), mChannelForContent);

        // 显示广告
        SplashAd splashAd = new SplashAd(this);
        splashAd.loadAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mPlayServiceConnecting);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with pushPage in onPause: leaving the activity pushes this page name and resuming
        // pops it.
        UmengStatistic.popPage("进入后台");
        MobclickAgent.onResume(this);
        handleIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        UmengStatistic.pushPage("进入后台", false);
    }

    private void handleIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        // The intent itself is not read; the static cache decides whether to import. The cache is
        // cleared before processing, so a later resume does not import the same file again, even
        // if this import fails.
        if (FileReceiveActivity.fileCache != null) {
            String data = FileReceiveActivity.fileCache;
            FileReceiveActivity.fileCache = null;
            processFileView(data);
        }
    }

    private void processFileView(String dataLoc) {
        try {
            Uri data = Uri.parse(dataLoc);
            String name = Tool.getContentName(this, data);
            ContentResolver resolver = getContentResolver();
            // Opened read-only; a null descriptor ends the import quietly, without a toast.
            ParcelFileDescriptor fd = resolver.openFileDescriptor(data, "r");
            if (fd == null) {
                Log.d(tag, "open fd fail");
                return;
            }
            FileDescriptor realFd = fd.getFileDescriptor();
            boolean isUTF8 = Tool.isUtf8File(realFd);
            // Any file not detected as UTF-8 is decoded as GBK.
            String charset = isUTF8 ? "UTF-8" : "GBK";

            Log.d(tag, dataLoc + " is utf8:" + isUTF8);

            fd.close();
            // The actual read uses a new descriptor rather than the one given to the encoding
            // check.
            fd = resolver.openFileDescriptor(data, "r");
            FileInputStream fis = new FileInputStream(fd.getFileDescriptor());
            // The limit is 20 * 1024 * 1024 = 20971520 bytes as reported by available(); a larger
            // file shows a toast and is not imported.
            if (fis.available() > 1024 * 1024 * 20) {
                Toast.makeText(this, "文件大小不能超过20MB", Toast.LENGTH_SHORT).show();
                fis.close();
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, charset));
            List<String> lines = new ArrayList<>();
            String line;
            // readLine drops line terminators, so the Flutter side receives the text as a list of
            // lines without them.
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            fis.close();
            final HashMap<String, Object> args = new HashMap<>();
            args.put("fileName", name);
            args.put("fileUri", dataLoc);
            args.put("type", "txt");
            args.put("data", lines);

            // The channel call runs 600 ms later on the main thread, so the success toast below
            // appears before it.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    contentChannel.invokeMethod(mChannelMethodContentOpen, args);
                }
            }, 600);
            Toast.makeText(this, "文件已导入书架", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.d(tag, "parser data location fail: [" + dataLoc + "]");
            Toast.makeText(this, "文件导入失败", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

}
