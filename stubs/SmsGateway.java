/*
 * Stand-in for the SMS provider's HTTP gateway that SmsUtil calls; it is not the provider's service.
 * JDK only. Start: java stubs/SmsGateway.java PORT [BALANCE]   (balance default 1000)
 * The account secret that signs requests is the system property "secret", default the code's placeholder.
 * It sends nothing: each accepted message is printed, delivered at its send time, and reported once.
 * The template calls (/inter/...) take and give JSON GZIP'd then AES-encrypted with the secret, as the protocol asks.
 * Control calls for tries and tests: POST /stub/reply?mobile=&content=&extendedCode= (a phone replies),
 * POST /stub/balance?balance=N.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SmsGateway {

    static final String SECRET = System.getProperty("secret", "YOUR_SECRET_KEY_");
    static long balance;
    static final List<Sms> sent = new ArrayList<>();
    static final List<Object> replies = new ArrayList<>();
    static final Map<String, String> templates = new LinkedHashMap<>();

    static class Sms {
        String smsId, mobile;
        long submitAt, sendAt;
        boolean reported;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        balance = args.length > 1 ? Long.parseLong(args[1]) : 1000;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", SmsGateway::handle);
        server.start();
        System.out.println("SMS gateway stand-in on port " + port + ", balance " + balance);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/inter/")) {
            template(exchange, path);
            return;
        }
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String body;
        try {
            body = path.startsWith("/stub/") ? control(path, q) : gateway(path, q);
        } catch (RuntimeException | ParseException e) {
            body = answer("ERROR_PARAM", e.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        respond(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
    }

    static void respond(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Template calls: the result header says SUCCESS or an error code; the body is the answer's data.
     */
    static void template(HttpExchange exchange, String path) throws IOException {
        String result = "SUCCESS";
        Object data = null;
        try {
            byte[] plain = unGzip(aes(Cipher.DECRYPT_MODE, exchange.getRequestBody().readAllBytes()));
            Map<String, String> request = flatJson(new String(plain, StandardCharsets.UTF_8));
            String id = request.get("templateId");
            if (path.equals("/inter/createTemplateSMS")) {
                id = String.valueOf(templates.size() + 1);
                templates.put(id, request.get("templateContent"));
            } else if (!path.equals("/inter/queryTemplateSMS")) {
                respond(exchange, 404, new byte[0]);
                return;
            }
            if (templates.containsKey(id)) {
                data = object("templateId", id, "templateContent", templates.get(id));
            } else {
                result = "ERROR_TEMPLATE_NOT_EXIST";
            }
        } catch (GeneralSecurityException | IOException e) {
            result = "ERROR_DECRYPT";
        }
        exchange.getResponseHeaders().set("result", result);
        try {
            respond(exchange, 200, data == null ? new byte[0] : aes(Cipher.ENCRYPT_MODE, gzip(json(data).getBytes(StandardCharsets.UTF_8))));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    static byte[] aes(int mode, byte[] bytes) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher.doFinal(bytes);
    }

    static byte[] gzip(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(bytes);
        }
        return out.toByteArray();
    }

    static byte[] unGzip(byte[] bytes) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return in.readAllBytes();
        }
    }

    /**
     * The string members of a flat JSON object.
     */
    static Map<String, String> flatJson(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(text);
        while (m.find()) {
            StringBuilder value = new StringBuilder();
            String raw = m.group(2);
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                if (c != '\\') {
                    value.append(c);
                } else if (raw.charAt(++i) == 'u') {
                    value.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    char e = raw.charAt(i);
                    value.append(e == 'n' ? '\n' : e == 'r' ? '\r' : e == 't' ? '\t' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                }
            }
            map.put(m.group(1), value.toString());
        }
        return map;
    }

    static String gateway(String path, Map<String, String> q) throws ParseException {
        if (!md5(q.get("appId") + SECRET + q.get("timestamp")).equals(q.get("sign"))) {
            return answer("ERROR_SIGN", null);
        }
        long now = System.currentTimeMillis();
        switch (path) {
            case "/simpleinter/sendSMS": {
                Map<String, String> contents = new LinkedHashMap<>();
                for (String mobile : q.getOrDefault("mobiles", "").split(",")) {
                    contents.put(mobile, q.get("content"));
                }
                return send(contents, q);
            }
            case "/simpleinter/sendPersonalitySMS": {
                Map<String, String> contents = new LinkedHashMap<>(q);
                contents.keySet().removeIf(key -> !key.matches("1\\d{10}"));
                return send(contents, q);
            }
            case "/simpleinter/getReport": {
                List<Object> reports = new ArrayList<>();
                for (Sms sms : sent) {
                    if (!sms.reported && sms.sendAt <= now) {
                        sms.reported = true;
                        reports.add(object("smsId", sms.smsId, "mobile", sms.mobile, "state", "DELIVRD",
                                "receiveTime", format("yyyy-MM-dd HH:mm:ss", now), "desc", "用户已接收"));
                    }
                }
                return answer("SUCCESS", reports);
            }
            case "/simpleinter/getMo": {
                List<Object> mos = new ArrayList<>(replies);
                replies.clear();
                return answer("SUCCESS", mos);
            }
            case "/simpleinter/getBalance":
                return answer("SUCCESS", object("balance", balance));
            case "/report/retrieveReport": {
                long start = parse(q.get("startTime")), end = parse(q.get("endTime")) + 999;
                sent.stream().filter(sms -> sms.submitAt >= start && sms.submitAt <= end).forEach(sms -> sms.reported = false);
                return answer("SUCCESS", null);
            }
            default:
                return null;
        }
    }

    static String send(Map<String, String> contents, Map<String, String> q) throws ParseException {
        if (balance < contents.size()) {
            return answer("ERROR_BALANCE", null);
        }
        balance -= contents.size();
        long now = System.currentTimeMillis();
        List<Object> results = new ArrayList<>();
        for (Map.Entry<String, String> entry : contents.entrySet()) {
            Sms sms = new Sms();
            sms.smsId = UUID.randomUUID().toString().replace("-", "");
            sms.mobile = entry.getKey();
            sms.submitAt = now;
            sms.sendAt = q.containsKey("timerTime") ? parse(q.get("timerTime")) : now;
            sent.add(sms);
            System.out.println("sms " + sms.smsId + " to " + sms.mobile + " : " + entry.getValue());
            results.add(object("smsId", sms.smsId, "mobile", sms.mobile, "customSmsId", q.get("customSmsId")));
        }
        return answer("SUCCESS", results);
    }

    static String control(String path, Map<String, String> q) {
        if (path.equals("/stub/reply")) {
            replies.add(object("mobile", q.get("mobile"), "content", q.get("content"),
                    "moTime", format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()), "extendedCode", q.get("extendedCode")));
        } else if (path.equals("/stub/balance")) {
            balance = Long.parseLong(q.get("balance"));
        } else {
            return null;
        }
        return answer("SUCCESS", null);
    }

    static String answer(String code, Object data) {
        return json(object("code", code, "data", data));
    }

    static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static String json(Object o) {
        if (o == null || o instanceof Number) {
            return String.valueOf(o);
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (o instanceof List) {
            return ((List<?>) o).stream().map(SmsGateway::json).collect(Collectors.joining(",", "[", "]"));
        }
        StringBuilder s = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            s.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return s.append('"').toString();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    static long parse(String yyyyMMddHHmmss) throws ParseException {
        return new SimpleDateFormat("yyyyMMddHHmmss").parse(yyyyMMddHHmmss).getTime();
    }

    static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
