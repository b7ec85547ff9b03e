/*
 * Stand-in for the management server (RemoteService.svc) and the OTA server that command the
 * panels. The real ones are remote services, so this small JDK program answers every call that
 * RemoteManager and FirmwareUpgradeTicketAction send, on 127.0.0.1 only, with its state in memory
 * seeded from a JSON file, so the app can be run and tried without them.
 *
 * Run: java stubs/server/IreneServer.java PORT stubs/server/seed.json
 * Standard input, one command a line:
 *   setting NAME VALUE...  the server changes a setting for every device (and later ones)
 *   ticket DATAJSON        adds an open FirmwareUpgrade ticket to every bound device
 * "${base}" in the seed and in ticket data stands for http://127.0.0.1:PORT.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

public class IreneServer {
    private static final String SERVICE_PATH = "/RemoteService.svc/";
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    private static final String[] SYNC_STATUS = {"Unchanged", "Created", "Updated", "Rejected"};
    // device keys that bindDevice takes from "d" and updateDevice merges
    private static final List<String> HARDWARE_KEYS = List.of("m", "fw", "ip", "mac");
    private static final List<String> UPDATABLE_KEYS = List.of("n", "tgId", "m", "fw", "ip", "mac");

    /** A panel's record, found by its hardware identity (mac|androidId). */
    private static final class Dev {
        final String dhi;
        final Map<String, Object> json = new LinkedHashMap<>();
        final Map<String, String[]> settings = new LinkedHashMap<>(); // name -> {value, hash}
        final List<Map<String, Object>> tickets = new ArrayList<>();
        final Map<String, Object> probes = new LinkedHashMap<>(); // ticket id -> last probe
        Object report;
        boolean bound = true;

        Dev(String dhi) {
            this.dhi = dhi;
        }

        String id() {
            return (String) json.get("id");
        }
    }

    private final String mBase;
    private final Map<String, Object> mSeed;
    private final Map<String, Map<String, Object>> mUsers = new HashMap<>(); // login -> user
    private final Map<String, String> mUserTokens = new HashMap<>(); // token -> login
    private final Map<String, String> mDeviceTokens = new HashMap<>(); // token -> device id
    private final Map<String, Dev> mDevices = new LinkedHashMap<>(); // id -> record
    private final Map<String, String> mDefaults = new LinkedHashMap<>(); // settings of new devices
    private final List<Map<String, Object>> mOffers = new ArrayList<>();
    private final Map<String, Path> mImages = new HashMap<>(); // file name -> file
    private final Map<String, Function<Map<String, Object>, Map<String, Object>>> mMethods = new HashMap<>();
    private int mDeviceCounter;
    private int mTicketCounter;
    private int mHashCounter;
    private String mNote; // detail appended to the request's output line

    private IreneServer(String base, Path seedFile) throws IOException {
        mBase = base;
        mSeed = obj(Json.parse(Files.readString(seedFile).replace("${base}", base)));
        for (Object o : list(mSeed.get("users"))) {
            Map<String, Object> user = obj(o);
            mUsers.put(str(user.get("login")), user);
            for (Object token : list(user.get("keyTokens"))) {
                mUserTokens.put(str(token), str(user.get("login")));
            }
        }
        obj(mSeed.get("settings")).forEach((name, value) -> mDefaults.put(name, str(value)));
        Path folder = seedFile.toAbsolutePath().getParent();
        for (Object o : list(mSeed.get("offers"))) {
            Map<String, Object> offer = new LinkedHashMap<>(obj(o));
            if (offer.containsKey("file")) {
                Path file = folder.resolve(str(offer.get("file")));
                byte[] bytes = Files.readAllBytes(file);
                String name = file.getFileName().toString();
                mImages.put(name, file);
                offer.put("url", mBase + "/ota/images/" + name);
                offer.putIfAbsent("md5", HexFormat.of().formatHex(md5(bytes)));
                offer.put("size", (long) bytes.length);
            }
            mOffers.add(offer);
        }
        mMethods.put("login", this::login);
        mMethods.put("getSessionInfo", this::getSessionInfo);
        mMethods.put("wrapSession", this::wrapSession);
        mMethods.put("bindDevice", this::bindDevice);
        mMethods.put("unbindDevice", this::unbindDevice);
        mMethods.put("updateDevice", this::updateDevice);
        mMethods.put("reportState", this::reportState);
        mMethods.put("listDevices", this::listDevices);
        mMethods.put("listTags", this::listTags);
        mMethods.put("listCustomers", this::listCustomers);
        mMethods.put("listTickets", this::listTickets);
        mMethods.put("updateTicketProbes", this::updateTicketProbes);
        mMethods.put("syncSetting", this::syncSetting);
        mMethods.put("listSettings", this::listSettings);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String base = "http://127.0.0.1:" + port;
        IreneServer server = new IreneServer(base, Paths.get(args[1]));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(SERVICE_PATH, server::serveRemote);
        http.createContext("/ota/", server::serveOta);
        http.start();
        print("listening on " + base);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) server.command(line.strip());
        }
    }

    // ---- standard input

    private synchronized void command(String line) {
        String[] parts = line.split(" ", 3);
        if (parts[0].equals("setting") && parts.length == 3) {
            mDefaults.put(parts[1], parts[2]);
            String hash = hash(parts[1], parts[2]);
            for (Dev dev : mDevices.values()) {
                dev.settings.put(parts[1], new String[]{parts[2], hash});
            }
            print("setting " + parts[1] + " changed");
        } else if (parts[0].equals("ticket") && parts.length > 1) {
            Object data;
            try {
                data = Json.parse(line.substring(7).replace("${base}", mBase));
            } catch (RuntimeException e) {
                data = null;
            }
            if (!(data instanceof Map)) {
                print("ticket: DATAJSON must be a JSON object");
                return;
            }
            int count = 0;
            for (Dev dev : mDevices.values()) {
                if (!dev.bound) continue;
                print("ticket " + addTicket(dev, 0L, data).get("id") + " for " + dev.id());
                count++;
            }
            if (count == 0) print("ticket: no bound device");
        } else {
            print("unknown command: " + line + " (setting NAME VALUE | ticket DATAJSON)");
        }
    }

    // ---- HTTP

    private void serveRemote(HttpExchange ex) throws IOException {
        String method = ex.getRequestURI().getPath().substring(SERVICE_PATH.length());
        Function<Map<String, Object>, Map<String, Object>> handler = mMethods.get(method);
        if (handler == null) {
            print(method + " -> http 404");
            reply(ex, 404, "text/plain", "no such method".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Object body = parseBody(ex);
        String answer;
        synchronized (this) {
            mNote = "";
            Map<String, Object> result;
            try {
                result = body instanceof Map ? handler.apply(obj(body)) : status(6);
            } catch (RuntimeException e) {
                result = status(6);
                mNote = " " + e;
            }
            Object status = result.get("status");
            if (result.containsKey("results")) {
                status = list(result.get("results")).stream().map(r -> obj(r).get("status")).toList();
            }
            print(method + " -> " + status + mNote);
            answer = Json.write(result);
        }
        reply(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private void serveOta(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String image = path.substring(path.lastIndexOf('/') + 1);
        if (path.equals("/ota/upgrade")) {
            int ver = num(obj(parseBody(ex)).get("ver"), 0);
            Map<String, Object> offer = mOffers.stream()
                    .filter(o -> num(o.get("ver"), 0) > ver).findFirst().orElse(null);
            Map<String, Object> answer;
            if (offer == null) {
                answer = map("err", 0);
            } else if (offer.containsKey("err")) {
                answer = map("err", offer.get("err"));
            } else {
                answer = map("err", 0, "bd", map("ver", offer.get("ver"), "url", offer.get("url"),
                        "md5", offer.get("md5"), "size", offer.get("size")));
            }
            print("ota upgrade -> err " + answer.get("err")
                    + (answer.containsKey("bd") ? " ver " + offer.get("ver") : ""));
            reply(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/ota/images/" + image) && mImages.containsKey(image)) {
            print("ota image " + image);
            reply(ex, 200, "application/octet-stream", Files.readAllBytes(mImages.get(image)));
        } else {
            print("ota " + path + " -> http 404");
            reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Object parseBody(HttpExchange ex) throws IOException {
        try {
            return Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- RemoteService.svc methods

    private Map<String, Object> login(Map<String, Object> req) {
        Map<String, Object> data = obj(req.get("data"));
        String login = str(data.get("login"));
        if (!"login-password".equals(req.get("method")) || login == null || login.isEmpty()) return status(6);
        Map<String, Object> user = mUsers.get(login);
        if (user == null || !Objects.equals(user.get("password"), data.get("password"))) return status(2);
        return ok(map("st", newToken(mUserTokens, login)));
    }

    private Map<String, Object> getSessionInfo(Map<String, Object> req) {
        String login = user(req);
        if (login == null) return status(2);
        return ok(map("login", login, "cId", mUsers.get(login).get("customerId")));
    }

    private Map<String, Object> wrapSession(Map<String, Object> req) {
        String login = user(req);
        return login == null ? status(2) : ok(newToken(mUserTokens, login));
    }

    private Map<String, Object> bindDevice(Map<String, Object> req) {
        int mode = num(req.get("mode"), -1); // 0 New, 1 Recover, 2 Reset
        Map<String, Object> dhi = obj(req.get("dhi"));
        String login = user(req);
        if (mode < 0 || mode > 2 || dhi.isEmpty()) return status(6);
        if (login == null && (mode != 1 || req.get("sessionToken") != null)) return status(2);
        Dev dev = byDhi(dhi);
        if (mode == 0 && dev != null && dev.bound) return status(4);
        if (mode != 0 && dev == null) return status(5);
        if (mode == 1) {
            dev.bound = true;
            if (dev.settings.isEmpty()) equip(dev);
        } else {
            if (dev != null) mDevices.remove(dev.id());
            dev = newDevice(dhi, login, obj(req.get("d")));
        }
        String id = dev.id();
        mDeviceTokens.values().removeIf(id::equals);
        mNote = " " + id;
        return ok(map("st", newToken(mDeviceTokens, id), "d", dev.json));
    }

    private Map<String, Object> unbindDevice(Map<String, Object> req) {
        if (user(req) == null) return status(2);
        Dev dev = byDhi(obj(req.get("dhi")));
        if (dev == null || !dev.bound) return status(5);
        dev.bound = false;
        mDeviceTokens.values().removeIf(dev.id()::equals);
        mNote = " " + dev.id();
        return status(0);
    }

    private Map<String, Object> updateDevice(Map<String, Object> req) {
        Dev dev = device(req);
        if (dev == null) return status(2);
        obj(req.get("device")).forEach((key, value) -> {
            if (UPDATABLE_KEYS.contains(key)) dev.json.put(key, value);
        });
        return ok(dev.json);
    }

    private Map<String, Object> reportState(Map<String, Object> req) {
        Dev dev = device(req);
        if (dev == null) return status(2);
        if (!dev.id().equals(req.get("deviceId"))) return status(5);
        dev.report = map("consts", req.get("consts"), "alive", req.get("alive"));
        return status(0);
    }

    private Map<String, Object> listDevices(Map<String, Object> req) {
        if (user(req) == null && device(req) == null) return status(2);
        return items(list(obj(req.get("filter")).get("ids")).stream()
                .map(mDevices::get).filter(Objects::nonNull).map(dev -> dev.json).toList());
    }

    private Map<String, Object> listTags(Map<String, Object> req) {
        if (user(req) == null && device(req) == null) return status(2);
        return items(list(mSeed.get("tags")));
    }

    private Map<String, Object> listCustomers(Map<String, Object> req) {
        if (device(req) == null) return status(2);
        List<Object> ids = list(obj(req.get("filter")).get("ids"));
        return items(list(mSeed.get("customers")).stream().filter(c -> ids.contains(obj(c).get("id"))).toList());
    }

    private Map<String, Object> listTickets(Map<String, Object> req) {
        Dev dev = device(req);
        if (dev == null) return status(2);
        Map<String, Object> filter = obj(req.get("filter"));
        if (!dev.id().equals(filter.get("deviceId"))) return status(5);
        Date min = filter.get("closedAtMin") == null ? null : date(str(filter.get("closedAtMin")));
        return items(dev.tickets.stream().filter(t -> !t.containsKey("ca") || min == null
                || !date(str(t.get("ca"))).before(min)).toList());
    }

    private Map<String, Object> updateTicketProbes(Map<String, Object> req) {
        Dev dev = device(req);
        if (dev == null) return status(2);
        List<Object> results = new ArrayList<>();
        for (Object o : list(req.get("probes"))) {
            Map<String, Object> probe = obj(o);
            Map<String, Object> ticket = dev.tickets.stream()
                    .filter(t -> t.get("id").equals(probe.get("tId"))).findFirst().orElse(null);
            if (ticket == null) {
                results.add(map("status", 5, "result", null));
                continue;
            }
            dev.probes.put(str(ticket.get("id")), probe);
            ticket.put("ca", now());
            mNote += " " + ticket.get("id") + " s=" + probe.get("s") + " m=" + Json.write(probe.get("m"));
            results.add(map("status", 0, "result", ticket));
        }
        return map("results", results);
    }

    private Map<String, Object> syncSetting(Map<String, Object> req) {
        Dev dev = device(req);
        if (dev == null) return status(2);
        Map<String, Object> setting = obj(req.get("setting"));
        String name = str(setting.get("n"));
        String value = str(setting.get("v"));
        if (!dev.id().equals(setting.get("dId"))) return status(5);
        if (name == null || value == null) return status(6);
        String[] kept = dev.settings.get(name);
        int syncStatus;
        if (kept == null) {
            kept = new String[]{value, hash(name, value)};
            dev.settings.put(name, kept);
            syncStatus = 1;
        } else if (kept[0].equals(value)) {
            syncStatus = 0;
        } else if (kept[1].equals(setting.get("h"))) {
            kept[0] = value;
            kept[1] = hash(name, value);
            syncStatus = 2;
        } else {
            syncStatus = 3;
        }
        mNote = " " + SYNC_STATUS[syncStatus] + " " + name;
        return ok(map("s", syncStatus, "n", name, "v", kept[0], "h", kept[1]));
    }

    private Map<String, Object> listSettings(Map<String, Object> req) {
        Dev dev = device(req);
        if (dev == null) return status(2);
        if (!dev.id().equals(obj(req.get("filter")).get("deviceId"))) return status(5);
        List<Object> items = new ArrayList<>();
        dev.settings.forEach((name, kept) -> items.add(map("n", name, "v", kept[0], "h", kept[1])));
        return items(items);
    }

    // ---- state helpers

    private String user(Map<String, Object> req) {
        return mUserTokens.get(str(req.get("sessionToken")));
    }

    private Dev device(Map<String, Object> req) {
        Dev dev = mDevices.get(mDeviceTokens.get(str(req.get("sessionToken"))));
        return dev != null && dev.bound ? dev : null;
    }

    private Dev byDhi(Map<String, Object> dhi) {
        String key = dhi.get("mac") + "|" + dhi.get("androidId");
        return mDevices.values().stream().filter(dev -> dev.dhi.equals(key)).findFirst().orElse(null);
    }

    private Dev newDevice(Map<String, Object> dhi, String login, Map<String, Object> data) {
        Dev dev = new Dev(dhi.get("mac") + "|" + dhi.get("androidId"));
        String id = "dev-" + (++mDeviceCounter);
        dev.json.put("id", id);
        dev.json.put("n", "Panel " + id);
        dev.json.put("tgId", new ArrayList<>());
        dev.json.put("t", 0);
        dev.json.put("rt", now());
        for (String key : HARDWARE_KEYS) {
            if (data.containsKey(key)) dev.json.put(key, data.get(key));
        }
        dev.json.put("cId", mUsers.get(login).get("customerId"));
        mDevices.put(id, dev);
        equip(dev);
        return dev;
    }

    /** Gives a newly bound device the default settings and a ticket per seed template. */
    private void equip(Dev dev) {
        mDefaults.forEach((name, value) -> dev.settings.put(name, new String[]{value, hash(name, value)}));
        for (Object template : list(mSeed.get("tickets"))) {
            addTicket(dev, obj(template).get("t"), obj(template).get("d"));
        }
    }

    private Map<String, Object> addTicket(Dev dev, Object type, Object data) {
        Map<String, Object> ticket = map("id", "tk-" + (++mTicketCounter), "t", type, "d", data);
        dev.tickets.add(ticket);
        return ticket;
    }

    private String hash(String name, String value) {
        String text = name + "=" + value + "#" + (++mHashCounter);
        return HexFormat.of().formatHex(md5(text.getBytes(StandardCharsets.UTF_8)));
    }

    // ---- small helpers

    private static byte[] md5(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() {
        return new SimpleDateFormat(DATE_FORMAT).format(new Date());
    }

    private static Date date(String text) {
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String newToken(Map<String, String> tokens, String owner) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, owner);
        return token;
    }

    private static Map<String, Object> status(int status) {
        return map("status", status);
    }

    private static Map<String, Object> ok(Object result) {
        return map("status", 0, "result", result);
    }

    private static Map<String, Object> items(List<?> items) {
        return ok(map("items", items));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : List.of();
    }

    private static String str(Object value) {
        return value == null ? null : value.toString();
    }

    private static int num(Object value, int fallback) {
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return Integer.parseInt(str(value).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** Minimal JSON: objects as LinkedHashMap, arrays as ArrayList, Long/Double, String, Boolean, null. */
    private static final class Json {
        private final String mText;
        private int mPos;

        private Json(String text) {
            mText = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skipSpace();
            if (json.mPos != text.length()) throw new IllegalArgumentException("trailing text at " + json.mPos);
            return value;
        }

        private Object value() {
            skipSpace();
            if (eat('{')) {
                Map<String, Object> map = new LinkedHashMap<>();
                if (eat('}')) return map;
                do {
                    skipSpace();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (eat(','));
                expect('}');
                return map;
            }
            if (eat('[')) {
                List<Object> list = new ArrayList<>();
                if (eat(']')) return list;
                do list.add(value()); while (eat(','));
                expect(']');
                return list;
            }
            if (mPos < mText.length() && mText.charAt(mPos) == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (mText.startsWith(word, mPos)) {
                    mPos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = mPos;
            while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) mPos++;
            String number = mText.substring(start, mPos);
            if (number.isEmpty()) throw new IllegalArgumentException("unexpected text at " + start);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : Double.valueOf(number);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c = mText.charAt(mPos++); c != '"'; c = mText.charAt(mPos++)) {
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                c = mText.charAt(mPos++);
                if (c == 'u') {
                    out.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
                    mPos += 4;
                } else {
                    int escape = "bfnrt".indexOf(c);
                    out.append(escape >= 0 ? "\b\f\n\r\t".charAt(escape) : c);
                }
            }
            return out.toString();
        }

        private void skipSpace() {
            while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) mPos++;
        }

        private boolean eat(char c) {
            skipSpace();
            if (mPos < mText.length() && mText.charAt(mPos) == c) {
                mPos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!eat(c)) throw new IllegalArgumentException("expected " + c + " at " + mPos);
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value instanceof Map) {
                String separator = "";
                out.append('{');
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(separator);
                    write(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                    separator = ",";
                }
                out.append('}');
            } else if (value instanceof Collection) {
                String separator = "";
                out.append('[');
                for (Object item : (Collection<?>) value) {
                    out.append(separator);
                    write(item, out);
                    separator = ",";
                }
                out.append(']');
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            } else {
                out.append(value); // numbers, booleans, null
            }
        }
    }
}
