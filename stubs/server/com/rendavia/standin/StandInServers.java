/*
 * Stand-in for the three servers that the app calls and that can't be had here: the channel data
 * (tvdata.example), the programme guide (www.tvmao.com) and the update file (downloads.example).
 * stubs/hosts points those names at this machine for the test JVM (jdk.net.hosts.file); plain
 * HTTP is served on port 80 and HTTPS on 443, with the certificate that the build makes
 * (target/standin.p12, also the JVM's trust store). Request headers are read and ignored:
 * SplashActivity's request carries one with an empty name.
 */
package com.rendavia.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServers {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static boolean started;
    /** Set by a test's own call: connections are closed unanswered, as on a network failure. */
    public static volatile boolean unreachable;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        serve(new ServerSocket(80));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/standin.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        serve(tls.getServerSocketFactory().createServerSocket(443));
        started = true;
    }

    /**
     * The stored channel file's format: 5 characters, the 16-character key, 11 characters, then
     * the Base64 of the AES/ECB/PKCS5Padding ciphertext.
     */
    public static String frame(String json) throws Exception {
        String key = randomText(16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return randomText(5) + key + randomText(11)
                + Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
    }

    private static String randomText(int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
        }
        return text.toString();
    }

    private static void serve(ServerSocket server) {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> answer(socket)).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static void answer(Socket socket) {
        try (Socket s = socket) {
            if (unreachable) {
                return;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String target = in.readLine().split(" ")[1];
            String header;
            while ((header = in.readLine()) != null && !header.isEmpty()) {
                // headers are ignored
            }
            String status = "200 OK";
            byte[] body;
            if (target.startsWith("/json/data.json")) {
                body = frame(read("stubs/data/channels.json")).getBytes(StandardCharsets.UTF_8);
            } else if (target.startsWith("/servlet/wechat")) {
                String code = URLDecoder.decode(target.replaceAll(".*[?&]epgCode=([^&]*).*", "$1"), "UTF-8");
                body = guide(code).getBytes(StandardCharsets.UTF_8);
            } else if (target.startsWith("/update.apk")) {
                body = Files.readAllBytes(Paths.get("target/mytv.ap_"));
            } else {
                status = "404 Not Found";
                body = new byte[0];
            }
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /**
     * [code, date, programmes]: status 1 for a programme whose successor has begun, 0 for the one
     * on now and those after it. An unknown code gets an empty array.
     */
    private static String guide(String code) throws Exception {
        JSONArray schedule = new JSONObject(read("stubs/data/guide.json")).optJSONArray(code);
        if (schedule == null) {
            return "[]";
        }
        LocalTime now = LocalTime.now();
        JSONArray programmes = new JSONArray();
        for (int i = 0; i < schedule.length(); i++) {
            JSONObject item = schedule.getJSONObject(i);
            boolean ended = i + 1 < schedule.length()
                    && !LocalTime.parse(schedule.getJSONObject(i + 1).getString("time")).isAfter(now);
            programmes.put(new JSONObject().put("time", item.getString("time"))
                    .put("name", item.getString("name")).put("status", ended ? 1 : 0));
        }
        return new JSONArray().put(code).put(LocalDate.now().toString()).put(programmes).toString();
    }
}
