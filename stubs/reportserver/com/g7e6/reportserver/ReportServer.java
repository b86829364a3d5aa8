// Stand-in for the report server that UploadService posts waybill events to, which can't be had
// here. It serves only the report path on 127.0.0.1, decrypts each request with the SM2 private key
// that pairs with SM2CryptoUtil's public key, prints one line per request and answers from what it
// read. Start: ReportServer PORT.
package com.g7e6.reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each POST to the report path has its body parsed as a JSON envelope, its data field decrypted
 * and read as a JSON array of events, and the carrier header, the envelope's type and a summary of
 * each event stored in the requests list, which getRequests returns live. The reply is a JSON
 * object whose success is false, with a msg, when reading stops at the first fault, such as an
 * event lacking thirdId or uniqueKey. Other methods or paths get 404 with no body.
 */
public class ReportServer {

    public static final String PATH = "/v2/api/router/waybill-app/sdk_service/report";
    public static final String CARRIER_HEADER = "x-g7-ntocc-carrier";

    /** The private key of SM2CryptoUtil's public key, hex; the ciphertext is hex C1C3C2. */
    private static final String PRIVATE_KEY = "ea8e59df54e266629384ac8fd6ee9fd40104f579a1b16ffbeeed5dc0c3b48f6c";

    private final HttpServer server;
    /** Each request read: its type, carrier header and decrypted events, or its error. */
    private final List<JSONObject> requests = new CopyOnWriteArrayList<>();

    public ReportServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::handle);
    }

    public static void main(String[] args) throws IOException {
        ReportServer reportServer = new ReportServer(Integer.parseInt(args[0]));
        reportServer.start();
        System.out.println("report server on http://127.0.0.1:" + reportServer.getPort() + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<JSONObject> getRequests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject request = new JSONObject();
        JSONObject reply = new JSONObject();
        try {
            request.put("carrier", exchange.getRequestHeaders().getFirst(CARRIER_HEADER));
            String problem = read(body, request);
            reply.put("success", problem == null);
            if (problem != null) {
                reply.put("msg", problem);
                request.put("error", problem);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        requests.add(request);
        System.out.println("report " + request);
        byte[] answer = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Fills the request's type and events; gives what is wrong with it, or null. */
    private static String read(String body, JSONObject request) throws Exception {
        JSONObject envelope;
        try {
            envelope = new JSONObject(body);
        } catch (Exception e) {
            return "request is not a JSON object";
        }
        request.put("type", envelope.opt("type"));
        String plain;
        try {
            plain = decrypt(envelope.getString("data"));
        } catch (Exception e) {
            return "data can't be decrypted";
        }
        JSONArray events;
        try {
            events = new JSONArray(plain);
        } catch (Exception e) {
            return "data is not a JSON array";
        }
        JSONArray summary = new JSONArray();
        request.put("events", summary);
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event == null) {
                return "event " + i + " is not an object";
            }
            summary.put(new JSONObject()
                    .put("thirdId", event.opt("thirdId"))
                    .put("operationType", event.opt("operationType"))
                    .put("operationTime", event.opt("operationTime"))
                    .put("lnglat", event.opt("lnglat"))
                    .put("record", event.opt("record")));
            if (event.optString("thirdId").isEmpty()) {
                return "event " + i + " has no thirdId";
            }
            if (event.optString("uniqueKey").isEmpty()) {
                return "event " + i + " has no uniqueKey";
            }
        }
        return null;
    }

    private static String decrypt(String hex) throws Exception {
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        ECDomainParameters domain = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, new ECPrivateKeyParameters(new BigInteger(PRIVATE_KEY, 16), domain));
        byte[] cipher = Hex.decode(hex);
        return new String(engine.processBlock(cipher, 0, cipher.length), StandardCharsets.UTF_8);
    }
}
