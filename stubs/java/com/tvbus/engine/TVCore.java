/*
 * Stand-in for the TVBus engine's core (com.tvbus.engine), a P2P streaming engine whose network
 * can't be had here. Once init has run, start(url) reports onStart and then onPrepared with JSON
 * whose "hls" field is the local address on the play port for that url; stop reports onStop.
 * run returns at once: there is no P2P network to serve.
 */
package com.tvbus.engine;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;

public class TVCore {
    private static TVCore instance;
    private final CountDownLatch inited = new CountDownLatch(1);
    private TVListener listener;
    private int playPort;
    private int servPort;

    public static synchronized TVCore getInstance() {
        if (instance == null) {
            instance = new TVCore();
        }
        return instance;
    }

    public void setTVListener(TVListener listener) {
        this.listener = listener;
    }

    public void setPlayPort(int port) {
        playPort = port;
    }

    public void setServPort(int port) {
        servPort = port;
    }

    public int init(Context context) {
        inited.countDown();
        return 0;
    }

    public void run() {
    }

    public void start(String url) {
        TVListener target = listener;
        new Thread(() -> {
            try {
                inited.await();
                target.onStart(url);
                String hls = "http://127.0.0.1:" + playPort + "/" + url.substring(url.indexOf("://") + 3);
                target.onPrepared(new JSONObject().put("hls", hls).toString());
            } catch (InterruptedException | JSONException e) {
                target.onInfo(e.toString());
            }
        }).start();
    }

    public void stop() {
        if (listener != null) {
            listener.onStop("");
        }
    }
}
