// Stand-in for Umeng analytics (its server is not available here): it keeps every event, page start and end
// and reported error, in order, in records, where the start and the tests read them, and logs each.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Events, pages and errors go only to the log and records, never to Umeng's server. The records
 * list and argsOf exist only in this stub.
 */
public class MobclickAgent {

    public enum PageMode {
        AUTO, MANUAL
    }

    public static final List<Record> records = Collections.synchronizedList(new ArrayList<Record>());

    private static void record(String kind, String id, Object args) {
        Record record = new Record(kind, id, args);
        Log.d("MobclickAgent", record.toString());
        records.add(record);
    }

    /** the arguments of the records of kind and id, in order */
    public static List<Object> argsOf(String kind, String id) {
        List<Object> args = new ArrayList<>();
        synchronized (records) {
            for (Record record : records) {
                if (record.kind.equals(kind) && record.id.equals(id)) {
                    args.add(record.args);
                }
            }
        }
        return args;
    }

    public static void setPageCollectionMode(PageMode mode) {
    }

    /**
     * This stub records no session here or in onPause, unlike Umeng, which counts sessions from
     * these calls.
     */
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
        record("event", eventId, null);
    }

    public static void onEvent(Context context, String eventId, String label) {
        record("event", eventId, label);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> args) {
        record("event", eventId, args);
    }

    public static void onEventObject(Context context, String eventId, Map<String, Object> args) {
        record("event", eventId, args);
    }

    public static void reportError(Context context, Throwable error) {
        record("error", String.valueOf(error), null);
    }

    public static void onPageStart(String pageName) {
        record("pageStart", pageName, null);
    }

    public static void onPageEnd(String pageName) {
        record("pageEnd", pageName, null);
    }

    public static final class Record {
        public final String kind;
        public final String id;
        public final Object args;

        Record(String kind, String id, Object args) {
            this.kind = kind;
            this.id = id;
            this.args = args;
        }

        @Override
        public String toString() {
            return kind + " " + id + (args == null ? "" : " " + args);
        }
    }
}
