/*
 * A small working replacement of the app's HTTP API server, for this project's runs and tests (the
 * real server can't be had). Everything lives in memory and every answer is computed from what
 * earlier requests created. Paths are served under /3/, as ApiClient builds them.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    static final long FOUR_HOURS = 4L * 60 * 60 * 1000;
    static final int ACTIONS_PER_PAGE = 20;

    static class User {
        int id;
        String sessionKey;
        String udid = "", nickname = "", gender = "", comment = "", gcm = "";
        String kakaoId = "", skypeId = "", lineId = "", wechatId = "";
        long birth;
        int region;
        boolean termAgreed, msgEnabled = true, msgNotify = true, visitNotify = true, typeNotify = true;
        String image = "";
        int visitBadge, typeBadge;
        /** Ids of the users who sent this user a "type", most recent first. */
        LinkedList<Integer> typedBy = new LinkedList<Integer>();
        /** Per partner: messages up to this id are deleted from this user's view. */
        Map<Integer, Integer> hiddenUpTo = new HashMap<Integer, Integer>();
    }

    static class Post {
        int id, userId;
        String content, image;
        long createdAt;
    }

    static class Message {
        int id, fromId, toId;
        String content;
        long createdAt, readAt;
    }

    static class Report {
        int id, reporterId;
        String target;
        boolean confirmed;
    }

    /** One multipart (or url-encoded) field: its text, and its bytes and filename for a file. */
    static class Part {
        String filename;
        byte[] bytes;

        String text() {
            return new String(bytes, StandardCharsets.UTF_8).trim();
        }
    }

    static class Reply {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body;
    }

    private final LinkedHashMap<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final Map<String, User> sessions = new HashMap<String, User>();
    private final List<Post> posts = new ArrayList<Post>();
    private final List<Message> messages = new ArrayList<Message>();
    private final List<Report> reports = new ArrayList<Report>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final List<JSONObject> banners = new ArrayList<JSONObject>();
    private final LinkedHashMap<String, String> adRatios = new LinkedHashMap<String, String>();
    private String notice = null;
    private boolean postingNeedsAgreement = false;
    private int lastUserId, lastPostId, lastMessageId, lastReportId, lastFileId;

    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    private ApiServer() {
        adRatios.put("nend", "0.5");
        adRatios.put("admob", "0.5");
    }

    public static ApiServer start(int port) throws IOException {
        final ApiServer api = new ApiServer();
        api.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        api.executor = Executors.newCachedThreadPool();
        api.server.setExecutor(api.executor);
        api.server.createContext("/", exchange -> api.handle(exchange));
        api.server.start();
        return api;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer api = start(port);
        System.out.println(api.baseUrl());
    }

    public synchronized void setNotice(String notice) {
        this.notice = notice;
    }

    /** The status answer's flag4: true when posting needs the user's agreement first. */
    public synchronized void setPostingNeedsAgreement(boolean needed) {
        this.postingNeedsAgreement = needed;
    }

    public synchronized int userCount() {
        return users.size();
    }

    public synchronized int messageCount() {
        return messages.size();
    }

    public synchronized int postCount() {
        return posts.size();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Map<String, Part> form = readForm(exchange);
            String auth = exchange.getRequestHeaders().getFirst("X-AUTH");
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), sessions.get(auth), form);
            }
        } catch (NumberFormatException | ParseException e) {
            reply = answer(-1, "invalid parameter");
        } catch (Exception e) {
            e.printStackTrace();
            reply = answer(-500, String.valueOf(e));
            reply.status = 500;
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private Reply route(String method, String path, User me, Map<String, Part> form) throws Exception {
        if (!path.startsWith("/3/")) {
            return notFound();
        }
        String p = path.substring(3);
        if (files.containsKey(p)) {
            Reply reply = new Reply();
            reply.contentType = p.endsWith(".jpg") || p.endsWith(".jpeg") ? "image/jpeg" : "image/png";
            reply.body = files.get(p);
            return reply;
        }
        String[] s = p.split("/");
        switch (s[0]) {
            case "user":
                if (s.length == 2 && s[1].equals("register")) {
                    return register(form);
                }
                if (s.length == 2 && s[1].matches("\\d+")) {
                    User user = users.get(Integer.parseInt(s[1]));
                    return user == null ? unknownUser() : ok(userJson(user));
                }
                if (s.length == 2 && s[1].equals("update")) {
                    return me == null ? loginRequired() : update(me, form);
                }
                if (s.length == 2 && s[1].equals("unregister")) {
                    return me == null ? loginRequired() : unregister(me, form);
                }
                if (s.length == 2 && s[1].equals("badge")) {
                    return me == null ? loginRequired() : badge(me, method, form);
                }
                if (s.length == 3 && s[1].equals("visit")) {
                    return visit(me, Integer.parseInt(s[2]));
                }
                break;
            case "timeline":
                if (s.length == 1) {
                    return timeline(me, form);
                }
                break;
            case "comment":
                if (s.length == 1) {
                    return me == null ? loginRequired() : postComment(me, form);
                }
                if (s.length == 3 && s[1].equals("report")) {
                    return me == null ? loginRequired() : reportPost(me, s[2]);
                }
                break;
            case "message":
                return s.length < 2 ? notFound() : message(me, s, form);
            case "report":
                if (s.length >= 2) {
                    return me == null ? loginRequired() : report(me, p.substring("report/".length()));
                }
                break;
            case "type":
                if (s.length == 2) {
                    return me == null ? loginRequired() : sendType(me, Integer.parseInt(s[1]));
                }
                break;
            case "action":
                if (s.length == 3) {
                    return me == null ? loginRequired() : actions(me, Integer.parseInt(s[1]), Integer.parseInt(s[2]));
                }
                break;
            case "status":
                if (s.length == 1) {
                    return status();
                }
                break;
            case "banner":
                // banner/list/api/<n> and banner/list/api/timeline/<n>
                if ((s.length == 4 || (s.length == 5 && s[3].equals("timeline")))
                        && s[1].equals("list") && s[2].equals("api")) {
                    return ok(new JSONArray(banners));
                }
                break;
        }
        return notFound();
    }

    private Reply message(User me, String[] s, Map<String, Part> form) throws Exception {
        String kind = s[1];
        boolean known = (s.length == 2 && kind.equals("send"))
                || (s.length == 3 && (kind.equals("macro") && s[2].equals("send")
                        || kind.equals("delete") || kind.equals("report") || kind.equals("ack") || kind.equals("rid")))
                || (s.length == 4 && kind.equals("list"))
                || (s.length == 5 && kind.equals("get"));
        if (!known) {
            return notFound();
        }
        if (me == null) {
            return loginRequired();
        }
        switch (kind) {
            case "send":
                return sendMessage(me, form);
            case "macro":
                return sendMacro(me, form);
            case "delete":
                return deleteConversation(me, Integer.parseInt(s[2]));
            case "report":
                return reportUser(me, Integer.parseInt(s[2]));
            case "ack":
            case "rid":
                return markRead(me, Integer.parseInt(s[2]));
            case "list":
                return conversations(me, Integer.parseInt(s[2]), Integer.parseInt(s[3]));
            default:
                int partner = Integer.parseInt(s[2]);
                if (s[3].equals("after")) {
                    return messagesAfter(me, partner, Integer.parseInt(s[4]));
                }
                return messagesPage(me, partner, Integer.parseInt(s[3]), Integer.parseInt(s[4]));
        }
    }

    // ---------------------------------------------------------------- users

    private Reply register(Map<String, Part> form) throws ParseException {
        if (text(form, "nickname").isEmpty() || text(form, "birth").isEmpty() || text(form, "region").isEmpty()) {
            return answer(-1, "nickname, birth and region are required");
        }
        User user = new User();
        user.id = lastUserId + 1;
        applyFields(user, form);
        lastUserId = user.id;
        user.sessionKey = newSessionKey();
        users.put(user.id, user);
        sessions.put(user.sessionKey, user);

        JSONObject data = new JSONObject();
        put(data, "id", String.valueOf(user.id));
        put(data, "sessionKey", user.sessionKey);
        return ok(data);
    }

    private Reply update(User me, Map<String, Part> form) throws ParseException {
        if (form.containsKey("nickname") && text(form, "nickname").isEmpty()) {
            return answer(-1, "empty nickname");
        }
        applyFields(me, form);
        return ok(userJson(me));
    }

    /**
     * Copies the fields present in the form onto the user. Parses every number and date before it
     * changes anything, so a bad value leaves the user as it was.
     */
    private void applyFields(User user, Map<String, Part> form) throws ParseException {
        Integer region = form.containsKey("region") ? Integer.valueOf(text(form, "region")) : null;
        Long birth = form.containsKey("birth") ? parseBirth(text(form, "birth")) : null;
        if (region != null) {
            user.region = region;
        }
        if (birth != null) {
            user.birth = birth;
        }
        user.udid = text(form, "udid", user.udid);
        user.nickname = text(form, "nickname", user.nickname);
        user.gender = text(form, "gender", user.gender);
        user.comment = text(form, "comment", user.comment);
        user.gcm = text(form, "gcm", user.gcm);
        user.kakaoId = text(form, "kakaoId", user.kakaoId);
        user.skypeId = text(form, "skypeId", user.skypeId);
        user.lineId = text(form, "lineId", user.lineId);
        user.wechatId = text(form, "wechatId", user.wechatId);
        user.termAgreed = flag(form, "termAgreed", user.termAgreed);
        user.msgEnabled = flag(form, "allowListenFlg", user.msgEnabled);
        user.msgNotify = flag(form, "msgNotify", user.msgNotify);
        user.visitNotify = flag(form, "visitNotify", user.visitNotify);
        user.typeNotify = flag(form, "typeNotify", user.typeNotify);
        Part image = form.get("profileImage");
        if (image != null && image.filename != null && image.bytes.length > 0) {
            files.remove(user.image);
            user.image = storeFile("images/u" + user.id + "_", image);
        }
    }

    /** Deletes the caller with everything that refers to it (reports stay as records). */
    private Reply unregister(User me, Map<String, Part> form) {
        if (form.containsKey("id") && !text(form, "id").equals(String.valueOf(me.id))) {
            return answer(-1, "id is not the caller's");
        }
        users.remove(me.id);
        sessions.remove(me.sessionKey);
        files.remove(me.image);
        for (Iterator<Post> it = posts.iterator(); it.hasNext(); ) {
            Post post = it.next();
            if (post.userId == me.id) {
                files.remove(post.image);
                it.remove();
            }
        }
        for (Iterator<Message> it = messages.iterator(); it.hasNext(); ) {
            Message m = it.next();
            if (m.fromId == me.id || m.toId == me.id) {
                it.remove();
            }
        }
        for (User other : users.values()) {
            other.typedBy.remove(Integer.valueOf(me.id));
            other.hiddenUpTo.remove(me.id);
        }
        return ok(String.valueOf(me.id));
    }

    private Reply visit(User me, int id) {
        User user = users.get(id);
        if (user == null) {
            return unknownUser();
        }
        if (me != null && user != me) {
            user.visitBadge++;
        }
        return ok(userJson(user));
    }

    private Reply badge(User me, String method, Map<String, Part> form) {
        if (method.equals("POST")) {
            if (form.containsKey("visitIndex")) {
                me.visitBadge = 0;
            }
            if (form.containsKey("typeIndex")) {
                me.typeBadge = 0;
            }
        }
        int unread = 0;
        for (Message m : messages) {
            if (m.toId == me.id && m.readAt == 0 && visible(me, m)) {
                unread++;
            }
        }
        JSONObject data = new JSONObject();
        put(data, "msg", unread);
        put(data, "visit", me.visitBadge);
        put(data, "type", me.typeBadge);
        return ok(data);
    }

    private Reply sendType(User me, int id) {
        User user = users.get(id);
        if (user == null) {
            return unknownUser();
        }
        if (user == me) {
            return answer(-1, "cannot type yourself");
        }
        user.typeBadge++;
        user.typedBy.remove(Integer.valueOf(me.id));
        user.typedBy.addFirst(me.id);
        return ok(String.valueOf(id));
    }

    /** kind 2: the users who sent the caller a "type", most recent first, pages of 20 from 1. */
    private Reply actions(User me, int kind, int page) {
        if (kind != 2) {
            return answer(-1, "unknown action kind");
        }
        JSONArray data = new JSONArray();
        for (int id : page(me.typedBy, (Math.max(page, 1) - 1) * ACTIONS_PER_PAGE, ACTIONS_PER_PAGE)) {
            User user = users.get(id);
            JSONObject row = new JSONObject();
            put(row, "id", user.id);
            put(row, "gender", user.gender);
            put(row, "nickname", user.nickname);
            put(row, "profileURL", user.image);
            data.put(row);
        }
        return ok(data);
    }

    // ---------------------------------------------------------------- timeline and posts

    private Reply timeline(User me, Map<String, Part> form) {
        int skip = Integer.parseInt(text(form, "skip", "0"));
        int limit = Integer.parseInt(text(form, "limit", "20"));
        JSONArray data = new JSONArray();
        if (text(form, "type").equals("3")) {
            List<Post> newest = new ArrayList<Post>(posts);
            Collections.reverse(newest);
            for (Post post : page(newest, skip, limit)) {
                data.put(postJson(post));
            }
            return ok(data);
        }
        boolean filtered = form.containsKey("age") && form.containsKey("gender");
        int ageCode = filtered ? Integer.parseInt(text(form, "age")) : 0;
        String gender = text(form, "gender");
        List<User> newest = new ArrayList<User>();
        for (User user : users.values()) {
            if (user != me && (!filtered || (user.gender.equals(gender) && ageCode(user) == ageCode))) {
                newest.add(0, user);
            }
        }
        for (User user : page(newest, skip, limit)) {
            JSONObject row = userJson(user);
            put(row, "type", "USER");
            data.put(row);
        }
        return ok(data);
    }

    /** 0 under 20, 1 the 20s, 2 the 30s, 3 the 40s, 4 fifty and over; age by calendar year. */
    private static int ageCode(User user) {
        int age = year(System.currentTimeMillis()) - year(user.birth);
        return age < 20 ? 0 : Math.min(age / 10 - 1, 4);
    }

    private Reply postComment(User me, Map<String, Part> form) {
        String content = text(form, "content");
        Part image = form.get("image");
        boolean withImage = text(form, "type").equals("1");
        if (content.isEmpty() || (withImage && (image == null || image.bytes.length == 0))) {
            return answer(-1, "content and image are required");
        }
        long now = System.currentTimeMillis();
        for (Post post : posts) {
            if (post.userId == me.id && now - post.createdAt < FOUR_HOURS) {
                return answer(-3, "4 hours");
            }
        }
        Post post = new Post();
        post.id = ++lastPostId;
        post.userId = me.id;
        post.content = content;
        post.createdAt = now;
        post.image = withImage ? storeFile("files/p" + post.id + "_", image) : "";
        posts.add(post);
        // the latest post is also the comment shown on the poster's profile
        me.comment = content;
        return ok(String.valueOf(post.id));
    }

    private Reply reportPost(User me, String postId) {
        for (Post post : posts) {
            if (String.valueOf(post.id).equals(postId)) {
                return ok(String.valueOf(newReport(me, "post/" + postId, true).id));
            }
        }
        return answer(-4, "unknown post");
    }

    /** Confirms an open report of the caller's, or records a report on the named item. */
    private Reply report(User me, String id) {
        for (Report report : reports) {
            if (String.valueOf(report.id).equals(id) && !report.confirmed && report.reporterId == me.id) {
                report.confirmed = true;
                return ok(id);
            }
        }
        return ok(String.valueOf(newReport(me, id, true).id));
    }

    private Reply reportUser(User me, int id) {
        if (!users.containsKey(id)) {
            return unknownUser();
        }
        return ok(String.valueOf(newReport(me, "user/" + id, false).id));
    }

    private Report newReport(User me, String target, boolean confirmed) {
        Report report = new Report();
        report.id = ++lastReportId;
        report.reporterId = me.id;
        report.target = target;
        report.confirmed = confirmed;
        reports.add(report);
        return report;
    }

    // ---------------------------------------------------------------- messages

    private Reply sendMessage(User me, Map<String, Part> form) {
        String content = text(form, "content");
        User target = users.get(Integer.valueOf(text(form, "target")));
        if (target == null || target == me) {
            return unknownUser();
        }
        if (content.isEmpty()) {
            return answer(-1, "empty content");
        }
        return ok(String.valueOf(newMessage(me, target, content).id));
    }

    private Reply sendMacro(User me, Map<String, Part> form) {
        String content = text(form, "content");
        if (content.isEmpty()) {
            return answer(-1, "empty content");
        }
        List<User> targets = new ArrayList<User>();
        for (String id : text(form, "target").split(",")) {
            User target = id.trim().isEmpty() ? null : users.get(Integer.valueOf(id.trim()));
            if (target != null && target != me && !targets.contains(target)) {
                targets.add(target);
            }
        }
        for (User target : targets) {
            newMessage(me, target, content);
        }
        return ok(targets.size());
    }

    private Message newMessage(User from, User to, String content) {
        Message m = new Message();
        m.id = ++lastMessageId;
        m.fromId = from.id;
        m.toId = to.id;
        m.content = content;
        m.createdAt = System.currentTimeMillis();
        messages.add(m);
        return m;
    }

    /** Whether m is in a conversation of me's that me has not deleted since. */
    private static boolean visible(User me, Message m) {
        int partner = m.fromId == me.id ? m.toId : m.fromId;
        boolean involved = m.fromId == me.id || m.toId == me.id;
        Integer hidden = me.hiddenUpTo.get(partner);
        return involved && (hidden == null || m.id > hidden);
    }

    private List<Message> conversation(User me, int partner) {
        List<Message> list = new ArrayList<Message>();
        for (Message m : messages) {
            if ((m.fromId == partner || m.toId == partner) && visible(me, m)) {
                list.add(m);
            }
        }
        return list;
    }

    /** Newest first; the returned messages from the partner to the caller become read. */
    private Reply messagesPage(User me, int partner, int skip, int count) {
        List<Message> newest = conversation(me, partner);
        Collections.reverse(newest);
        return messagesReply(me, page(newest, skip, count));
    }

    /** Oldest first, all those with an id above messageId. */
    private Reply messagesAfter(User me, int partner, int messageId) {
        List<Message> after = new ArrayList<Message>();
        for (Message m : conversation(me, partner)) {
            if (m.id > messageId) {
                after.add(m);
            }
        }
        return messagesReply(me, after);
    }

    private Reply messagesReply(User me, List<Message> list) {
        JSONArray data = new JSONArray();
        long now = System.currentTimeMillis();
        for (Message m : list) {
            if (m.toId == me.id && m.readAt == 0) {
                m.readAt = now;
            }
            JSONObject row = new JSONObject();
            put(row, "id", String.valueOf(m.id));
            put(row, "fromId", m.fromId);
            put(row, "toId", m.toId);
            put(row, "comment", m.content);
            put(row, "createdAt", formatDate(m.createdAt));
            put(row, "read_at", m.readAt == 0 ? "null" : formatDate(m.readAt));
            data.put(row);
        }
        return ok(data);
    }

    /** One row per partner, describing the conversation's last message, latest first. */
    private Reply conversations(User me, int skip, int count) {
        LinkedHashMap<Integer, Message> last = new LinkedHashMap<Integer, Message>();
        Map<Integer, Integer> unread = new HashMap<Integer, Integer>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            if (!visible(me, m)) {
                continue;
            }
            int partner = m.fromId == me.id ? m.toId : m.fromId;
            if (!last.containsKey(partner)) {
                last.put(partner, m);
                unread.put(partner, 0);
            }
            if (m.toId == me.id && m.readAt == 0) {
                unread.put(partner, unread.get(partner) + 1);
            }
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<Integer, Message> entry : page(new ArrayList<Map.Entry<Integer, Message>>(last.entrySet()), skip, count)) {
            Message m = entry.getValue();
            User from = users.get(m.fromId);
            User to = users.get(m.toId);
            JSONObject row = new JSONObject();
            put(row, "id", String.valueOf(m.id));
            put(row, "fromId", from.id);
            put(row, "toId", to.id);
            put(row, "fromNickname", from.nickname);
            put(row, "toNickname", to.nickname);
            put(row, "fromBirth", formatDate(from.birth));
            put(row, "toBirth", formatDate(to.birth));
            put(row, "fromRegion", from.region);
            put(row, "toRegion", to.region);
            put(row, "fromProfileURL", from.image);
            put(row, "toProfileURL", to.image);
            put(row, "comment", m.content);
            put(row, "unread", unread.get(entry.getKey()));
            put(row, "createdAt", formatDate(m.createdAt));
            data.put(row);
        }
        return ok(data);
    }

    /** Hides the conversation from the caller until a newer message arrives. */
    private Reply deleteConversation(User me, int partner) {
        List<Message> list = conversation(me, partner);
        if (!list.isEmpty()) {
            me.hiddenUpTo.put(partner, list.get(list.size() - 1).id);
        }
        return ok(list.size());
    }

    private Reply markRead(User me, int id) {
        for (Message m : messages) {
            if (m.id == id && (m.toId == me.id || m.fromId == me.id)) {
                if (m.toId == me.id && m.readAt == 0) {
                    m.readAt = System.currentTimeMillis();
                }
                return ok(String.valueOf(id));
            }
        }
        return answer(-4, "unknown message");
    }

    // ---------------------------------------------------------------- status

    private Reply status() {
        JSONObject json = new JSONObject();
        put(json, "result", 1);
        put(json, "data", new JSONObject());
        JSONObject ratios = new JSONObject();
        for (Map.Entry<String, String> entry : adRatios.entrySet()) {
            put(ratios, entry.getKey(), entry.getValue());
        }
        put(json, "adwhirlRatio", ratios);
        put(json, "notice", notice == null ? "null" : notice);
        put(json, "flag4", postingNeedsAgreement);
        return json(json);
    }

    // ---------------------------------------------------------------- JSON views

    private JSONObject userJson(User user) {
        JSONObject json = new JSONObject();
        put(json, "id", user.id);
        put(json, "nickname", user.nickname);
        put(json, "birth", formatDate(user.birth));
        put(json, "gender", user.gender);
        put(json, "region", user.region);
        put(json, "profileURL", user.image);
        JSONArray images = new JSONArray();
        if (!user.image.isEmpty()) {
            images.put(user.image);
        }
        put(json, "profileImages", images);
        put(json, "comment", user.comment);
        put(json, "msgEnabled", user.msgEnabled);
        put(json, "msgNotify", user.msgNotify);
        put(json, "visitNotify", user.visitNotify);
        put(json, "typeNotify", user.typeNotify);
        String[][] ids = {{"kakaoId", user.kakaoId}, {"skypeId", user.skypeId}, {"lineId", user.lineId}, {"wechatId", user.wechatId}};
        for (String[] id : ids) {
            if (!id[1].isEmpty()) {
                put(json, id[0], id[1]);
            }
        }
        return json;
    }

    private JSONObject postJson(Post post) {
        User user = users.get(post.userId);
        JSONObject json = new JSONObject();
        put(json, "postId", String.valueOf(post.id));
        put(json, "id", user.id);
        put(json, "nickname", user.nickname);
        put(json, "birth", formatDate(user.birth));
        put(json, "gender", user.gender);
        put(json, "region", user.region);
        put(json, "profileURL", user.image);
        put(json, "image", post.image);
        put(json, "comment", post.content);
        put(json, "type", "USER");
        put(json, "createdAt", formatDate(post.createdAt));
        return json;
    }

    // ---------------------------------------------------------------- answers

    private static Reply ok(Object data) {
        return answer(1, data);
    }

    private static Reply answer(int result, Object data) {
        JSONObject json = new JSONObject();
        put(json, "result", result);
        put(json, "data", data);
        return json(json);
    }

    private static Reply json(JSONObject json) {
        Reply reply = new Reply();
        reply.body = json.toString().getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    private static Reply loginRequired() {
        return answer(-2, "login required");
    }

    private static Reply unknownUser() {
        return answer(-4, "unknown user");
    }

    private static Reply notFound() {
        Reply reply = answer(-404, "not found");
        reply.status = 404;
        return reply;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static <T> List<T> page(List<T> list, int skip, int count) {
        int from = Math.min(Math.max(skip, 0), list.size());
        int to = Math.min(from + Math.max(count, 0), list.size());
        return new ArrayList<T>(list.subList(from, to));
    }

    private String newSessionKey() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) {
            key.append(String.format("%02x", b));
        }
        return key.toString();
    }

    /** Stores an uploaded file at prefix + a new number + the upload's extension; returns the path. */
    private String storeFile(String prefix, Part part) {
        String name = part.filename == null ? "" : part.filename.toLowerCase(Locale.US);
        String ext = name.endsWith(".jpg") || name.endsWith(".jpeg") ? ".jpg" : ".png";
        String path = prefix + (++lastFileId) + ext;
        files.put(path, part.bytes);
        return path;
    }

    private static String text(Map<String, Part> form, String name) {
        return text(form, name, "");
    }

    private static String text(Map<String, Part> form, String name, String absent) {
        Part part = form.get(name);
        return part == null ? absent : part.text();
    }

    private static boolean flag(Map<String, Part> form, String name, boolean absent) {
        Part part = form.get(name);
        return part == null ? absent : part.text().equals("1") || part.text().equalsIgnoreCase("true");
    }

    private static SimpleDateFormat utcFormat(String pattern, boolean lenient) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(lenient);
        return format;
    }

    static String formatDate(long millis) {
        return utcFormat(DATE_PATTERN, false).format(new Date(millis));
    }

    /** Accepts "1990-04-5 09:00" (leniently), "1990-04-05" and the answer format itself. */
    static long parseBirth(String text) throws ParseException {
        String[][] formats = {{DATE_PATTERN, "strict"}, {"yyyy-MM-dd HH:mm", "lenient"}, {"yyyy-MM-dd", "lenient"}};
        for (String[] format : formats) {
            try {
                return utcFormat(format[0], format[1].equals("lenient")).parse(text).getTime();
            } catch (ParseException e) {
                // try the next format
            }
        }
        throw new ParseException(text, 0);
    }

    private static int year(long millis) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.YEAR);
    }

    // ---------------------------------------------------------------- form parsing

    private static Map<String, Part> readForm(HttpExchange exchange) throws IOException {
        Map<String, Part> form = new LinkedHashMap<String, Part>();
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null) {
            return form;
        }
        Matcher boundary = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type);
        if (type.toLowerCase(Locale.US).startsWith("multipart/") && boundary.find()) {
            parseMultipart(body, boundary.group(1).trim(), form);
        } else if (type.toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    Part part = new Part();
                    part.bytes = URLDecoder.decode(pair.substring(eq + 1), "UTF-8").getBytes(StandardCharsets.UTF_8);
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), part);
                }
            }
        }
        return form;
    }

    private static final Pattern NAME = Pattern.compile("(?i);\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"");

    /**
     * Each part is "--boundary CRLF headers CRLF CRLF content CRLF"; the last delimiter ends in
     * "--". Only Content-Disposition is read (name and the optional filename).
     */
    static void parseMultipart(byte[] body, String boundary, Map<String, Part> form) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            pos += delimiter.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                break;
            }
            int headersStart = pos + 2;
            int headersEnd = indexOf(body, headerEnd, headersStart);
            if (headersEnd < 0) {
                break;
            }
            int contentStart = headersEnd + headerEnd.length;
            int contentEnd = indexOf(body, nextDelimiter, contentStart);
            if (contentEnd < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase(Locale.US).startsWith("content-disposition:")) {
                    Matcher name = NAME.matcher(line);
                    if (name.find()) {
                        Part part = new Part();
                        Matcher filename = FILENAME.matcher(line);
                        part.filename = filename.find() ? filename.group(1) : null;
                        part.bytes = Arrays.copyOfRange(body, contentStart, contentEnd);
                        form.put(name.group(1), part);
                    }
                }
            }
            pos = contentEnd + 2;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
