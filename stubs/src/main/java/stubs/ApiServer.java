/*
 * Stand-in for the audio bridge's API server, which can't be had here. It speaks the wire format
 * of the API over HTTP on 127.0.0.1: the endpoints auth, events, audio and control, and the
 * finished recordings under /recordings/NAME. Its rooms and the adaptor's login come from
 * bridge-data.txt; conferences, calls, recordings and the sessions of each token (their event
 * sources and queued events) are kept in memory. Console lines on standard input act the
 * callers' side of the phones. It prints a line for each command it gets and each event it queues.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ApiServer {

    static class Call {
        String bridgeId, privateId, name, number, state = "CONNECTED", location = "0";
        boolean host, muted, holding;
        int volume;
    }

    static class Room {
        String number, hostPin, code;
        List<String> accessNumbers = new ArrayList<>();
        boolean running, muted, talkerNotify, subConferences;
        Map<String, Call> calls = new LinkedHashMap<>();
        List<String> speakers = new ArrayList<>();
        String recording;
    }

    static class Session {
        String challenge;
        boolean loggedIn;
        Set<String> sources = new HashSet<>();
        List<String> events = new ArrayList<>();
    }

    static class Recording {
        String status = "active";
        long started = System.currentTimeMillis();
        byte[] content;
    }

    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Recording> recordings = new HashMap<>();
    private final Set<String> controlIds = new HashSet<>();
    private final Map<String, String> storedConfig = new HashMap<>();
    private String login, password;
    private int nextBridgeId = 1;
    private HttpServer http;

    public static void main(String[] args) throws Exception {
        ApiServer server = start(Integer.parseInt(args[0]));
        System.out.println("API server stand-in on 127.0.0.1:" + server.getPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            try {
                if (!line.isBlank()) {
                    System.out.println(server.console(line));
                }
            } catch (RuntimeException e) {
                System.out.println("error " + e);
            }
        }
    }

    /** Starts a stand-in on this port of 127.0.0.1 (0: any free port). */
    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer();
        server.load();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::exchange);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void load() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                ApiServer.class.getResourceAsStream("/bridge-data.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null;) {
                String[] f = line.split(";", -1);
                if (f[0].equals("login")) {
                    login = f[1];
                    password = f[2];
                } else if (f[0].equals("room")) {
                    Room r = new Room();
                    r.number = f[1];
                    r.hostPin = f[2];
                    r.code = f[3];
                    rooms.put(r.number, r);
                } else if (f[0].equals("access")) {
                    rooms.get(f[1]).accessNumbers.add(tag("access_number", "number", f[2], "location", f[3],
                            "type", f[4], "language", f[5]));
                }
            }
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        int code = 200;
        byte[] body;
        if (path.startsWith("recordings/")) {
            body = recordingContent(path.substring("recordings/".length()));
            code = body == null ? 404 : 200;
        } else {
            String query = ex.getRequestURI().getQuery();
            String token = query != null && query.startsWith("token=") ? query.substring(6) : null;
            String reply;
            try {
                Element cmd = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(ex.getRequestBody()).getElementsByTagName("api_command").item(0);
                reply = handle(path, token, cmd);
            } catch (Exception e) {
                reply = "<ralmeza><api_response status=\"-1\"/></ralmeza>";
            }
            code = reply == null ? 403 : 200;
            body = reply == null ? null : reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        }
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private synchronized byte[] recordingContent(String name) {
        Recording rec = recordings.get(name);
        return rec != null && rec.status.equals("completed") ? rec.content : null;
    }

    /** The reply to one command, or null for HTTP 403 (a missing, unknown or expired token). */
    synchronized String handle(String endpoint, String token, Element cmd) {
        int id = Integer.parseInt(cmd.getAttribute("id"));
        Map<String, String> p = new LinkedHashMap<>();
        StringBuilder value = new StringBuilder();
        List<String> dialouts = new ArrayList<>();
        for (Node n = cmd.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE) {
                value.append(n.getNodeValue().trim());
            } else if (n.getNodeName().equals("dialout")) {
                dialouts.add(((Element) n).getAttribute("private_id"));
            } else if (n.getNodeType() == Node.ELEMENT_NODE) {
                p.put(n.getNodeName(), n.getTextContent().trim());
            }
        }
        System.out.println("< " + endpoint + " " + id + " " + (value.length() > 0 ? value + " " : "") + p
                + (dialouts.isEmpty() ? "" : " dialouts " + dialouts));
        Session s = token == null ? null : sessions.get(token);
        if (endpoint.equals("auth") && (id == 32 || id == 1)) {
            return authenticate(id, p, value.toString());
        }
        if (s == null || !(s.loggedIn || endpoint.equals("auth"))) {
            return null;
        }
        switch (endpoint) {
        case "auth":
            return authenticated(id, s, p, value.toString());
        case "events":
            return events(id, s, value.toString());
        case "audio":
            return audio(id, p, dialouts);
        case "control":
            return control(id, p);
        default:
            return reply(-1, "");
        }
    }

    private String authenticate(int id, Map<String, String> p, String value) {
        Session s = new Session();
        String token = UUID.randomUUID().toString();
        if (id == 1) {
            s.challenge = Long.toHexString(Double.doubleToLongBits(Math.random()));
            sessions.put(token, s);
            return reply(0, "<token>" + token + "</token><challenge>" + s.challenge + "</challenge>");
        }
        if (!checkLogin(p.get("user"), p.get("password"))) {
            return reply(-1, "");
        }
        s.loggedIn = true;
        sessions.put(token, s);
        return reply(0, "<token>" + token + "</token>");
    }

    private boolean checkLogin(String user, String pwd) {
        return user != null && user.split("@")[0].equals(login) && password.equals(pwd);
    }

    private String authenticated(int id, Session s, Map<String, String> p, String value) {
        switch (id) {
        case 2:
            return reply(value.equals(s.challenge) ? 0 : -1, "");
        case 4:
            s.loggedIn = checkLogin(p.get("user_id"), p.get("pwd"));
            return reply(s.loggedIn ? 0 : -1, "");
        case 8:
            s.loggedIn = false;
            return reply(0, "");
        case 16:
            return reply(sessions.remove(value) != null ? 0 : -1, "");
        default:
            return reply(-1, "");
        }
    }

    private String events(int id, Session s, String source) {
        switch (id) {
        case 1:
            s.sources.add(source);
            return reply(0, "");
        case 4:
            s.sources.remove(source);
            return reply(0, "");
        case 2:
            String events = String.join("", s.events);
            s.events.clear();
            return reply(0, "<events>" + events + "</events>");
        default:
            return reply(-1, "");
        }
    }

    private String control(int id, Map<String, String> p) {
        switch (id) {
        case 25:
            controlIds.add(p.get("id"));
            return reply(0, "");
        case 24:
            return controlIds.contains(p.get("id")) ? reply(0, "<control_commands/>") : reply(-1, "");
        case 29:
            storedConfig.putAll(p);
            return reply(0, "");
        default:
            return reply(-1, "");
        }
    }

    private String audio(int id, Map<String, String> p, List<String> dialouts) {
        Room r = rooms.get(p.get("room"));
        if (id == 8) {
            return validate(r, p);
        }
        if (r == null) {
            return reply(-3, "");
        }
        switch (id) {
        case 5:
            if (!r.hostPin.equals(p.get("host_pin"))) {
                return reply(-2, "");
            }
            r.running = true;
            return reply(0, "");
        case 30:
            return reply(0, "<access_numbers>" + String.join("", r.accessNumbers) + "</access_numbers>");
        case 31:
            return reply(0, tag("conference_state", "room", r.number, "muted", "" + r.muted, "locked", "false",
                    "dial_out_enabled", "" + r.running));
        case 32:
            StringBuilder status = new StringBuilder();
            for (Call c : r.calls.values()) {
                if (dialouts.contains(c.privateId)) {
                    status.append(tag("dialout", "private_id", c.privateId, "status", c.state, "participant_id",
                            c.bridgeId, "role", c.host ? "HOST" : "PARTICIPANT", "muted", "" + c.muted));
                }
            }
            return reply(0, "<dialout_status room=\"" + r.number + "\">" + status + "</dialout_status>");
        case 22:
            Recording rec = recordings.get(p.get("recording_id"));
            return reply(0, rec == null ? tag("recording_status", "status", "error")
                    : "<recording_status status=\"" + rec.status + "\"><mp3_url>"
                            + (rec.content == null ? "" : recordingUrl(p.get("recording_id")))
                            + "</mp3_url></recording_status>");
        }
        if (!r.running) {
            return reply(-3, "");
        }
        Call call = r.calls.get(p.get(id == 34 ? "audio_id" : "participant_id"));
        switch (id) {
        case 1:
            call = new Call();
            call.bridgeId = Integer.toString(nextBridgeId++);
            call.privateId = p.get("private_id");
            call.name = p.get("name");
            call.number = p.get("phone_number");
            call.muted = Boolean.parseBoolean(p.get("muted"));
            call.host = "1".equals(p.get("role"));
            call.state = "RINGING";
            r.calls.put(call.bridgeId, call);
            return reply(0, "");
        case 2:
            end(r);
            return reply(0, "");
        case 3:
            if (call != null) {
                drop(r, call);
            }
            return reply(0, "");
        case 6:
            Recording rec = new Recording();
            recordings.put(p.get("name"), rec);
            r.recording = p.get("name");
            return reply(0, "");
        case 7:
            rec = recordings.get(r.recording);
            if (rec == null) {
                return reply(-1, "");
            }
            rec.status = "completed";
            rec.content = ("recording " + r.recording + " of room " + r.number + ", "
                    + (System.currentTimeMillis() - rec.started) + " ms\n").getBytes(StandardCharsets.UTF_8);
            r.recording = null;
            event(r, "OnStopRecording", "", "status", "0");
            return reply(0, "");
        case 10:
            for (Call c : r.calls.values()) {
                move(r, c, "0");
            }
            r.subConferences = false;
            return reply(0, "");
        case 11:
            r.subConferences = true;
            return reply(0, "");
        case 12:
            if (call != null) {
                move(r, call, p.get("subconference"));
            }
            return reply(0, "");
        case 17:
            StringBuilder list = new StringBuilder();
            for (Call c : r.calls.values()) {
                list.append("<participant participant_id=\"" + c.bridgeId + "\"><call_state>"
                        + c.state.toLowerCase() + "</call_state>" + text("dial_in_number", c.number)
                        + text("muted", "" + c.muted) + text("holding", "" + c.holding) + text("name", c.name)
                        + text("is_host", "" + c.host) + text("private_id", c.privateId) + "</participant>");
            }
            return reply(0, "<participants>" + list + "</participants>");
        case 20:
        case 21:
            r.talkerNotify = id == 20;
            return reply(0, "");
        case 27:
        case 28:
            muteAll(r, id == 27);
            return reply(0, "");
        case 36:
            event(r, "OnActiveSpeaker", "", "speakers", String.join(",", r.speakers));
            return reply(0, "");
        case 37:
            if (!p.get("command").equals("MUTE_ALL") && !p.get("command").equals("UNMUTE_ALL")) {
                return reply(-1, "");
            }
            muteAll(r, p.get("command").equals("MUTE_ALL"));
            return reply(0, "");
        }
        if (call == null) {
            return reply(-1, "");
        }
        switch (id) {
        case 13:
        case 14:
            call.muted = id == 13;
            event(r, call.muted ? "OnMute" : "OnUnmute", "", "participant_id", call.bridgeId);
            return reply(0, "");
        case 15:
        case 16:
            call.volume += id == 15 ? 1 : -1;
            return reply(0, "");
        case 35:
            call.volume = List.of("low", "medium", "high").indexOf(p.get("level")) - 1;
            return reply(0, "");
        case 18:
        case 19:
            call.holding = id == 18;
            return reply(0, "");
        case 34:
            call.privateId = p.get("participant_id");
            return reply(0, "");
        case 33:
            return reply(0, "<participant_state>" + text("muted", "" + call.muted) + text("holding", "" + call.holding)
                    + "</participant_state>");
        default:
            return reply(-1, "");
        }
    }

    private String validate(Room r, Map<String, String> p) {
        StringBuilder invalid = new StringBuilder();
        if (r == null) {
            invalid.append("<invalid>room</invalid>");
        }
        if (!rooms.containsKey(p.get("did_number"))) {
            invalid.append("<invalid>did_number</invalid>");
        }
        if (r == null || !r.hostPin.equals(p.get("host_pin"))) {
            invalid.append("<invalid>host_pin</invalid>");
        }
        String code = p.get("security_code");
        if (!code.isEmpty() && (r == null || !r.code.equals(code))) {
            invalid.append("<invalid>security_code</invalid>");
        }
        return reply(invalid.length() == 0 ? 0 : -1, invalid.toString());
    }

    private String recordingUrl(String name) {
        return "http://127.0.0.1:" + getPort() + "/recordings/" + name;
    }

    private void end(Room r) {
        r.running = false;
        r.muted = false;
        r.subConferences = false;
        r.calls.clear();
        r.speakers.clear();
        event(r, "OnEndConference", "", "status", "0");
    }

    private void drop(Room r, Call c) {
        r.calls.remove(c.bridgeId);
        r.speakers.remove(c.bridgeId);
        event(r, "OnHangUp", "", "participant_id", c.bridgeId);
    }

    private void move(Room r, Call c, String location) {
        if (!location.equals(c.location)) {
            c.location = location;
            event(r, "OnParticipantLocationChanged", "", "participant_id", c.bridgeId, "location", location);
        }
    }

    private void muteAll(Room r, boolean muted) {
        r.muted = muted;
        for (Call c : r.calls.values()) {
            c.muted = muted;
        }
        event(r, muted ? "OnMute" : "OnUnmute", "");
    }

    /**
     * Queues an event for each session registered, when it happens, for the room's audio source
     * (recording events also for recording:*). Attributes come as name, value pairs; a name (the
     * caller's) goes in the children, the attribute name being the event's own.
     */
    private void event(Room r, String name, String children, String... attributes) {
        String[] all = new String[attributes.length + 4];
        all[0] = "name";
        all[1] = name;
        all[2] = "room";
        all[3] = r.number;
        System.arraycopy(attributes, 0, all, 4, attributes.length);
        String event = tag("event", all);
        if (!children.isEmpty()) {
            event = event.substring(0, event.length() - 2) + ">" + children + "</event>";
        }
        int queued = 0;
        for (Session s : sessions.values()) {
            if (s.sources.contains("audio:" + r.number)
                    || (name.endsWith("Recording") && s.sources.contains("recording:*"))) {
                s.events.add(event);
                queued++;
            }
        }
        System.out.println("> " + event + " queued for " + queued + " session(s)");
    }

    /** Acts one console line, the callers' side of the phones; returns what it did. */
    public synchronized String console(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].equals("expire")) {
            sessions.clear();
            return "every token forgotten";
        }
        Room r = w.length > 1 ? rooms.get(w[1]) : null;
        if (r == null || !r.running) {
            return "no conference running in room " + (w.length > 1 ? w[1] : "?");
        }
        Call call = null;
        switch (w[0]) {
        case "answer":
        case "reject":
            for (Call c : r.calls.values()) {
                if (c.privateId != null && c.privateId.equals(w[2]) && c.state.equals("RINGING")) {
                    call = c;
                }
            }
            if (call == null) {
                return "no dial-out ringing with private id " + w[2];
            }
            String code = w[0].equals("answer") ? "0" : w[3];
            call.state = code.equals("0") ? "CONNECTED" : "FAILED";
            event(r, "OnDialOut", "", "status", code, "private_id", call.privateId, "participant_id", call.bridgeId,
                    "muted", "" + call.muted);
            return "dial-out " + call.privateId + " " + call.state.toLowerCase() + ", bridge id " + call.bridgeId;
        case "call":
            call = new Call();
            call.bridgeId = Integer.toString(nextBridgeId++);
            call.number = w[2];
            call.name = line.trim().split("\\s+", 4)[3];
            r.calls.put(call.bridgeId, call);
            event(r, "OnInboundCall", text("name", call.name), "participant_id", call.bridgeId, "dial_in_number",
                    call.number);
            return "caller " + call.name + " in, bridge id " + call.bridgeId;
        case "speak":
            r.speakers = new ArrayList<>(List.of(w).subList(2, w.length));
            event(r, "OnActiveSpeaker", "", "speakers", String.join(",", r.speakers));
            return "speaking: " + r.speakers;
        case "end":
            end(r);
            return "conference in room " + r.number + " ended";
        }
        call = w.length > 2 ? r.calls.get(w[2]) : null;
        if (call == null) {
            return "no call " + (w.length > 2 ? w[2] : "?") + " in room " + r.number;
        }
        switch (w[0]) {
        case "drop":
            drop(r, call);
            return "call " + call.bridgeId + " dropped";
        case "dtmf":
            event(r, "unrecognized_user_cmd", "", "participant_id", call.bridgeId, "command", w[3]);
            return "call " + call.bridgeId + " keyed " + w[3];
        default:
            return "unknown line: " + line;
        }
    }

    private static String reply(int status, String body) {
        return "<ralmeza><api_response status=\"" + status + "\">" + body + "</api_response></ralmeza>";
    }

    private static String text(String name, String value) {
        return "<" + name + ">" + escape(value == null ? "" : value) + "</" + name + ">";
    }

    private static String tag(String name, String... attributes) {
        StringBuilder b = new StringBuilder("<" + name);
        for (int i = 0; i < attributes.length; i += 2) {
            b.append(" " + attributes[i] + "=\"" + escape(attributes[i + 1]) + "\"");
        }
        return b + "/>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
