/*
 * Provides content-URI and UTF-8 helpers. getContentName asks the content resolver for a display
 * name and falls back to the URI's last path segment. isUtf8String checks bytes by decoding and
 * re-encoding them. isUtf8File feeds isUtf8String the leading bytes of a file descriptor.
 */
package com.valvorio.reader.tsdq.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class Tool {
    private static final String tag = "Tool";

    public static String getContentName(Context context, Uri contentUri) {
        String displayName = null;
        // A null cursor or an empty cursor skips straight to the path fallback.
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                if (index >= 0) {
                    displayName = cursor.getString(index);
                    Log.d(tag, "content display_name : " + displayName);
                }
            }
            cursor.close();
        }
        // Java's split drops trailing empty strings, so "a/b/c.txt" gives "c.txt" and "a/b/" gives
        // "b".
        if (displayName == null) {
            String []tmp = contentUri.toString().split("/");
            displayName = tmp[tmp.length-1];
        }
        return displayName;
    }

    /**
     * 判断是否是utf8编码
     *
     * @param data 等判断的字节数据
     * @param length 数据data中有效数据长度
     * @return boolean 返回是否是utf8编码
     */
    public static boolean isUtf8String(byte[] data, int length) {
        try {
            // Malformed bytes decode to U+FFFD, which re-encodes as three different bytes. A lone
            // 0xC3 therefore becomes three bytes, the length check fails, and the result is false.
            String src = new String(data, 0, length, "UTF-8");
            byte[] destByte = src.getBytes("UTF-8");
            boolean result = true;
            if (destByte.length == length) {
                for (int i = 0; i < length; ++i) {
                    if (destByte[i] != data[i]) {
                        result = false;
                        break;
                    }
                }
            } else {
                return false;
            }
            return result;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when the UTF-8 charset lookup throws.
        return false;
    }

    /**
     * @param fd 待判断文件的句柄
     * @return boolean 返回是否是utf8编码
     */
    public static boolean isUtf8File (FileDescriptor fd) {
        FileInputStream fis = new FileInputStream(fd);
        try {
            // available() is used as the file size to choose between the whole-file check and the
            // sampled check.
            int fileSize = fis.available();
            int restMaxCount = 3000;
            byte[] buffer = new byte[restMaxCount];
            // 如果文件小于 restMaxCount
            if (fileSize <= restMaxCount) {
                // An empty file reads -1, which becomes length 0; empty input round-trips, so the
                // result is true.
                int readByte = fis.read(buffer);
                // 空文件读到 -1
                return isUtf8String(buffer, Math.max(readByte, 0));
            } else {
                // 先取出2000个字节判断
                int offsetBytes = 2000;
                // 之后最多再逐个读4个字节，如果仍无法构成utf8编码，那么这个文件就不是utf8文件
                int readByte = fis.read(buffer, 0, offsetBytes);
                do {
                    if (isUtf8String(buffer, readByte)) {
                        return true;
                    }
                    int count = fis.read(buffer, readByte, 1);
                    // End of stream before a valid prefix is found means the file is not reported
                    // as UTF-8.
                    if (count != 1) {
                        return false;
                    }
                    readByte += count;
                } while (readByte < offsetBytes + 4);
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after an IOException, which is reported as not UTF-8.
        return false;
    }
}
