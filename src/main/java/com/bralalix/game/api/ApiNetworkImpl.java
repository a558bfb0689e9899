/*
 * Posts form-encoded requests on a shared thread pool and hands each JSON result to one
 * ApiCallback on the main thread. loadApiData copies the params, adds the global user's token,
 * prefixes the api_base_url resource and records the current generation before queuing the work.
 * post never throws: any failure becomes an object with code -1 and a message. cancelAllRequest
 * only bumps the generation, so requests already sent still finish but their results are dropped.
 */
package com.bralalix.game.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bralalix.game.MoguApp;
import com.bralalix.game.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求：以表单POST到游戏服务器，在主线程把结果交给ApiCallback
 */
public class ApiNetworkImpl {
    public enum Request {
        Post
    }

    /**
     * Static, so all instances share four threads; further requests wait in the queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(4);
    private static final int TIMEOUT = 15 * 1000;

    private final ApiCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // 取消时加一，之前发出的请求的结果不再回调
    private int generation;

    public ApiNetworkImpl(ApiCallback callback) {
        this.callback = callback;
    }

    public void loadApiData(final String url, Map<String, String> params, final String tag, final int pos,
                            final Object data, Request request) {
        // A copy, so adding the token leaves the caller's map untouched.
        final Map<String, String> fields = new HashMap<>(params);
        fields.put("token", MoguApp.globalUser.token);
        final String address = MoguApp.getInstance().getString(R.string.api_base_url) + url;
        // Captured now and compared on the main thread later, e.g. 3 captured, a cancel makes it
        // 4, and the result is discarded.
        final int requestGeneration = generation;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final JSONObject response = post(address, fields);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (requestGeneration != generation) {
                            return;
                        }
                        try {
                            // optInt gives -1 when code is missing or not numeric, the same value
                            // post uses for failures.
                            callback.parseJson(response.optInt("code", -1), response, tag, pos, data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    public void cancelAllRequest(Context context) {
        generation++;
    }

    private static JSONObject post(String address, Map<String, String> fields) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // Each key and value is URL-encoded as UTF-8 and pairs are joined with '&'; a null
                // value goes out empty, e.g. {a=x y, token=null} gives a=x+y&token= in HashMap
                // order.
                body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // For an HTTP error status this throws, and the catch turns it into the failure
            // object.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            connection.disconnect();
            return new JSONObject(answer.toString("UTF-8"));
        } catch (Exception e) {
            JSONObject failure = new JSONObject();
            try {
                failure.put("code", -1);
                failure.put("msg", "网络连接失败，请稍后重试");
            } catch (JSONException ignored) {
            }
            return failure;
        }
    }
}
