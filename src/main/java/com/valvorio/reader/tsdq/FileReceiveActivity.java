/*
 * Receives view intents for external files, hands the data string to MainActivity through the
 * static fileCache and an extra, then closes itself.
 */
package com.valvorio.reader.tsdq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * 用于处理Intent-Filter外部文件
 */
public class FileReceiveActivity extends Activity {

    private static final String tag = "FileReceiveActivity";

    /**
     * Set here, then read and cleared by MainActivity on resume; null means nothing is waiting.
     */
    public static String fileCache; // 待MainActivity处理的外部文件地址

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_receieve);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handleIntent();
    }

    private void handleIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            Log.d(tag, "intent is null");
            return;
        }
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String dataLoc = intent.getDataString();
            fileCache = dataLoc;
            Intent next = new Intent(this, MainActivity.class);
            next.putExtra(MainActivity.KEY_CUSTOM_ACTION, Intent.ACTION_VIEW);
            next.putExtra("file-location", dataLoc);
            startActivity(next);
        }
        // Finishes on every path, including intents with another action, which start nothing.
        finish();
    }

}
