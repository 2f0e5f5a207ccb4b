// Stand-in for the servers the app talks to, for the start and the tests (none can be reached here): the app's
// TTS server (start data and task log), Baidu's and Alibaba's HTTP TTS, iFlytek's and SoundAI's WebSocket TTS,
// the audio cache and the book covers, on one okhttp MockWebServer on this machine. The speech is Speech's.
package com.valvorio.reader.tsdq.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import okio.ByteString;

public class TtsServer extends Dispatcher {

    // 发音人表：app 的发音人, 供应商, 供应商的发音人
    public static final String[][] VOICES = {
            {"baidu-3", "baidu", "3"},
            {"baidu-4", "baidu", "4"},
            {"ali-xiaoyun", "ali", "xiaoyun"},
            {"iflytek-yuanye", "iflytek", "x_yuanye"},
            {"soundAi-xiaojun", "soundAi", "xiaojun"},
    };

    private static TtsServer instance;

    private final MockWebServer server = new MockWebServer();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final String aliAppKey = UUID.randomUUID().toString();
    private final String iflytekAppId = UUID.randomUUID().toString().substring(0, 8);
    private final Map<String, byte[]> cache = new ConcurrentHashMap<>();
    public final List<JSONObject> taskLogs = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** how many of the next start data requests lose their connection, as on a bad network */
    public final AtomicInteger dropStartData = new AtomicInteger();
    /** how many of the next Baidu and Ali requests answer 503, as a busy server does */
    public final AtomicInteger busy = new AtomicInteger();
    /** how many of the next speech requests lose their connection: over HTTP halfway through the audio,
     *  over a WebSocket before its handshake */
    public final AtomicInteger dropSpeech = new AtomicInteger();

    /** starts the server once and points the app's settings at it, before the app's classes load */
    public static synchronized TtsServer start() throws IOException {
        if (instance == null) {
            instance = new TtsServer();
            instance.server.setDispatcher(instance);
            instance.server.start();
            System.setProperty("tts.server", instance.url(""));
            System.setProperty("tts.baidu.url", instance.url("/baidu/text2audio"));
            System.setProperty("tts.ali.url", instance.url("/ali/stream/v1/tts"));
        }
        return instance;
    }

    public String url(String path) {
        String url = server.url(path).toString();
        return path.isEmpty() ? url.substring(0, url.length() - 1) : url;
    }

    /** keeps the speech of text in the audio cache, at url("/cache/" + name) */
    public void cache(String name, String text) {
        cache.put(name, Speech.mp3(text));
    }

    public static String vendorOf(String voiceCode) {
        return voice(voiceCode, 0, 1);
    }

    public static String vendorCodeOf(String voiceCode) {
        return voice(voiceCode, 0, 2);
    }

    private static String voice(String key, int keyColumn, int column) {
        for (String[] voice : VOICES) {
            if (voice[keyColumn].equals(key)) {
                return voice[column];
            }
        }
        return null;
    }

    private static boolean isVoiceOf(String vendor, String vendorCode) {
        return vendor.equals(voice(vendorCode, 2, 1));
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        if (path.equals("/api/tts/v2/start")) {
            if (take(dropStartData)) {
                return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
            }
            return startData(request.getRequestUrl().queryParameter("voiceCode"));
        } else if (path.equals("/api/tts/v2/log/tts_task")) {
            taskLogs.add(JSON.parseObject(request.getBody().readUtf8()));
            return new MockResponse();
        } else if ((path.startsWith("/baidu/") || path.startsWith("/ali/")) && take(busy)) {
            return new MockResponse().setResponseCode(503);
        } else if ((path.equals("/iflytek") || path.equals("/soundai")) && take(dropSpeech)) {
            return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        } else if (path.equals("/baidu/text2audio")) {
            return lossy(baidu(request.getBody().readUtf8()));
        } else if (path.equals("/ali/stream/v1/tts")) {
            return lossy(ali(JSON.parseObject(request.getBody().readUtf8())));
        } else if (path.equals("/iflytek")) {
            // The upgrade is granted with no check of the handshake's signature, whereas iFlytek's
            // real service refuses a handshake whose authorization, date and host query parameters
            // fail its HMAC check.
            return new MockResponse().withWebSocketUpgrade(new Iflytek());
        } else if (path.equals("/soundai")) {
            return new MockResponse().withWebSocketUpgrade(new SoundAi());
        } else if (path.startsWith("/cache/") && cache.containsKey(path.substring(7))) {
            return lossy(audio("audio/mpeg", cache.get(path.substring(7))));
        } else if (path.startsWith("/cover/")) {
            return cover();
        }
        return new MockResponse().setResponseCode(404);
    }

    private static boolean take(AtomicInteger knob) {
        return knob.getAndUpdate(n -> Math.max(0, n - 1)) > 0;
    }

    /** loses the connection halfway through the body, when dropSpeech asks it */
    private MockResponse lossy(MockResponse response) {
        return take(dropSpeech) ? response.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) : response;
    }

    private MockResponse startData(String voiceCode) {
        String vendor = vendorOf(voiceCode);
        JSONObject data = new JSONObject();
        if ("baidu".equals(vendor)) {
            data.put("token", issueToken());
            data.put("speed", 5);
        } else if ("ali".equals(vendor)) {
            data.put("token", issueToken());
            data.put("appkey", aliAppKey);
        } else if ("iflytek".equals(vendor)) {
            data.put("url", url("/iflytek").replaceFirst("^http", "ws"));
            data.put("appId", iflytekAppId);
            data.put("speed", 50);
        } else if ("soundAi".equals(vendor)) {
            data.put("url", url("/soundai").replaceFirst("^http", "ws"));
            data.put("speed", 5);
        } else {
            return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(data.toJSONString());
    }

    /**
     * Tokens issued here stay valid for the server's whole run, unlike real Baidu and Alibaba
     * access tokens, which expire after a set lifetime.
     */
    private String issueToken() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    private MockResponse baidu(String form) {
        String tok = null, tex = null, per = null;
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            if (kv[0].equals("tok")) {
                tok = value;
            } else if (kv[0].equals("tex")) {
                tex = URLDecoder.decode(value, StandardCharsets.UTF_8); // 文本经过两次编码
            } else if (kv[0].equals("per")) {
                per = value;
            }
        }
        if (tok == null || !tokens.contains(tok)) {
            return error("{\"err_no\":502,\"err_msg\":\"access token invalid or no longer valid\"}");
        }
        if (tex == null || !isVoiceOf("baidu", per)) {
            return error("{\"err_no\":501,\"err_msg\":\"param invalid\"}");
        }
        return audio("audio/mp3", Speech.mp3(tex));
    }

    private MockResponse ali(JSONObject params) {
        if (!tokens.contains(params.getString("token")) || !aliAppKey.equals(params.getString("appkey"))) {
            return error("{\"status\":40000001,\"message\":\"The token is invalid!\"}");
        }
        if (!isVoiceOf("ali", params.getString("voice")) || params.getString("text") == null) {
            return error("{\"status\":40000002,\"message\":\"Invalid voice or text!\"}");
        }
        return audio("audio/mpeg", Speech.mp3(params.getString("text")))
                .setHeader("eagleeye-traceid", UUID.randomUUID().toString());
    }

    private static MockResponse error(String json) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(json);
    }

    private static MockResponse audio(String contentType, byte[] data) {
        return new MockResponse().setHeader("Content-Type", contentType).setBody(new Buffer().write(data));
    }

    private static MockResponse cover() {
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(12, 16, BufferedImage.TYPE_INT_RGB), "png", png);
            return audio("image/png", png.toByteArray());
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    /** 讯飞：JSON 请求，分帧返回 Base64 的 16kHz PCM */
    private class Iflytek extends WebSocketListener {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JSONObject request = JSON.parseObject(text);
            String sid = UUID.randomUUID().toString();
            JSONObject response = new JSONObject();
            response.put("sid", sid);
            if (!iflytekAppId.equals(request.getJSONObject("common").getString("app_id"))) {
                response.put("code", 10313);
                response.put("message", "invalid app_id");
                webSocket.send(response.toJSONString());
                return;
            }
            if (!isVoiceOf("iflytek", request.getJSONObject("business").getString("vcn"))) {
                response.put("code", 11200);
                response.put("message", "licc fail");
                webSocket.send(response.toJSONString());
                return;
            }
            byte[] gb2312 = Base64.getMimeDecoder().decode(request.getJSONObject("data").getString("text"));
            byte[] pcm = Speech.pcm(new String(gb2312, Charset.forName("gb2312")));
            response.put("code", 0);
            for (int pos = 0; pos < pcm.length || pos == 0; pos += 8000) {
                JSONObject data = new JSONObject();
                int end = Math.min(pcm.length, pos + 8000);
                data.put("audio", Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(pcm, pos, end)));
                data.put("status", end == pcm.length ? 2 : 1);
                response.put("data", data);
                webSocket.send(response.toJSONString());
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
        }
    }

    /** 声智：JSON 参数，返回会话编号、MP3 分片、空的二进制消息 */
    private class SoundAi extends WebSocketListener {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JSONObject params = JSON.parseObject(text);
            if (!isVoiceOf("soundAi", params.getString("voiceName"))) {
                webSocket.send("Unauthorized");
                return;
            }
            webSocket.send("{\"code\":0,\"batchNum\":\"" + UUID.randomUUID() + "\"}");
            byte[] mp3 = Speech.mp3(params.getString("text"));
            for (int pos = 0; pos < mp3.length; pos += 1024) {
                webSocket.send(ByteString.of(mp3, pos, Math.min(1024, mp3.length - pos)));
            }
            webSocket.send(ByteString.EMPTY);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
        }
    }
}
