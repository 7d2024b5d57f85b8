package com.nordanix.plugins.aads.gifting;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game's gifting server, started by a test on 127.0.0.1 (over https with the
 * certificate the app ships as raw/gift). It speaks the gifting protocol (Base64 of AES-encrypted
 * JSON requests and replies), lists the campaigns the test adds and serves their banners, redeems
 * each code the test gives it once, and keeps every request it receives.
 */
class GiftingServer {
    /**
     * Sent verbatim as the reply to /Campaigns/; campaign() adds complete entries, and tests may
     * add partial ones directly.
     */
    final JSONArray campaigns = new JSONArray();
    final Map<String, String> codes = new HashMap<>(); // code -> "type|amount"
    final Set<String> used = new HashSet<>();
    /**
     * Blocking, so a test can poll with a timeout while the server thread adds; banner fetches
     * never land here.
     */
    final BlockingQueue<JSONObject> requests = new LinkedBlockingQueue<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final HttpServer server;

    GiftingServer(boolean https) throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        InetSocketAddress local = new InetSocketAddress("127.0.0.1", 0);
        if (https) {
            char[] pass = "giftpass".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(getClass().getResourceAsStream("/gift-server.p12"), pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(local, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = s;
        } else {
            server = HttpServer.create(local, 0);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    String url() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    void stop() {
        server.stop(0);
    }

    /** Lists a campaign with a small banner (a plain PNG) that this server serves. */
    void campaign(long id, String name) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40 by 20 PNG, stored under the very path that the entry's imageSmall URL names,
        // so fetching that URL returns these bytes.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        images.put("/img/" + id + ".png", png.toByteArray());
        campaigns.put(new JSONObject().put("id", id).put("name", name).put("endTime", 2000000000L)
                .put("imageSmall", url() + "img/" + id + ".png").put("imageSizeSmall", 0)
                .put("imageLarge", "").put("imageSizeLarge", 0));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // A hit means a banner: it is sent as is, with no decryption and no logging.
        byte[] out = images.get(path);
        try {
            if (out == null) {
                byte[] body = Base64.getDecoder().decode(ex.getRequestBody().readAllBytes());
                JSONObject req = new JSONObject(new String(aes(Cipher.DECRYPT_MODE, body)));
                requests.add(req);
                // Every other path is treated as a redemption, whatever it is.
                String reply = path.equals("/Campaigns/") ? campaigns.toString() : redeem(req);
                out = Base64.getEncoder().encode(aes(Cipher.ENCRYPT_MODE, reply.getBytes()));
            }
        } catch (Exception e) {
            // Thrown before any headers are sent, so the client gets no reply from this exchange.
            throw new IOException(e);
        }
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /**
     * Order matters: a request flagged used marks the code and answers OK without a lookup; a code
     * already in used answers USED even if it was never listed; an unlisted code answers CODE;
     * otherwise the code is marked and its value follows OK, so GIFT-100 listed as coins|100
     * answers OK|coins|100 once and USED afterwards.
     */
    private String redeem(JSONObject req) {
        String code = req.optString("code");
        if (req.optBoolean("used")) {
            used.add(code);
            return "OK";
        }
        if (used.contains(code)) {
            return "USED";
        }
        if (!codes.containsKey(code)) {
            return "CODE";
        }
        used.add(code);
        return "OK|" + codes.get(code);
    }

    private static byte[] aes(int mode, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key string's bytes are cut or zero-padded to 16, giving AES-128, and the IV is
        // Http's fixed one, so both ends produce matching ciphertext.
        c.init(mode, new SecretKeySpec(Arrays.copyOf(Config.GLU_GIFTING_KEY.getBytes(), 16), "AES"),
                new IvParameterSpec(Http.InitialVector));
        return c.doFinal(data);
    }
}
