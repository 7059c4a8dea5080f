/*
 * Small working replacement for the app's own API server (which can't be had): a Tastypie-like JSON
 * API on the JDK's HttpServer. The world is loaded from a JSON data file (stubs/apiserver/data.json)
 * and kept in memory; every answer is computed from that data and the requests, and state changes
 * (likes, comments, visits, points, shares, device ids, read marks, new VK users, check-in attempts)
 * stay in memory. /graph/<page name> stands in for the Facebook Graph lookup of a page id.
 * Start: ApiServer.start(port, dataFile) in-process, or `java apiserver.ApiServer <data file> [port]`.
 */
package apiserver;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer implements HttpHandler {

    static final ObjectMapper MAPPER = new ObjectMapper();
    static final int PAGE = 20;
    static final double VISIT_RADIUS_M = 300;

    private final HttpServer http;
    private final ObjectNode data;
    private final Map<Integer, ObjectNode> users = new LinkedHashMap<Integer, ObjectNode>();
    private final Map<Integer, ObjectNode> companies = new LinkedHashMap<Integer, ObjectNode>();
    private final Map<Integer, ObjectNode> rewards = new HashMap<Integer, ObjectNode>();
    private final Map<Integer, ObjectNode> rewardCompany = new HashMap<Integer, ObjectNode>();
    private final List<Map<String, Object>> checkinAttempts = new ArrayList<Map<String, Object>>();

    /** An answer other than 200: thrown by the handlers. */
    static class Fail extends RuntimeException {
        final int code;
        final Object body;

        Fail(int code, Object body) {
            super(String.valueOf(body));
            this.code = code;
            this.body = body;
        }

        Fail(int code, String error) {
            this(code, obj("error", error));
        }
    }

    private ApiServer(int port, String dataFile) throws IOException {
        data = (ObjectNode) MAPPER.readTree(new File(dataFile));
        for (JsonNode u : data.get("users")) users.put(u.get("id").asInt(), (ObjectNode) u);
        for (JsonNode c : data.get("companies")) {
            companies.put(c.get("id").asInt(), (ObjectNode) c);
            for (JsonNode r : c.get("rewards")) {
                rewards.put(r.get("id").asInt(), (ObjectNode) r);
                rewardCompany.put(r.get("id").asInt(), (ObjectNode) c);
            }
        }
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this);
        http.start();
    }

    /** Starts the server on the given port (0: a free port) with the world of the data file. */
    public static ApiServer start(int port, String dataFile) throws IOException {
        return new ApiServer(port, dataFile);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The check-in attempts posted so far (user_id, time and the posted fields). */
    public synchronized List<Map<String, Object>> checkinAttempts() {
        return new ArrayList<Map<String, Object>>(checkinAttempts);
    }

    /** A copy of one of the data's tables as it stands now, e.g. "users" (device_ids) or "notifications_read". */
    public synchronized JsonNode table(String name) {
        return data.get(name).deepCopy();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java apiserver.ApiServer <data.json> [port (8080)]");
            System.exit(2);
        }
        ApiServer s = start(args.length > 1 ? Integer.parseInt(args[1]) : 8080, args[0]);
        System.out.println("ApiServer listening on http://localhost:" + s.getPort() + "/");
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object body;
        try {
            String query = ex.getRequestURI().getRawQuery();
            Map<String, String> q = parseForm(query == null ? "" : query);
            byte[] raw = readAll(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            JsonNode in;
            if (type.contains("x-www-form-urlencoded")) {
                in = MAPPER.valueToTree(parseForm(new String(raw, "UTF-8")));
            } else {
                in = raw.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(raw);
            }
            Object[] answer = route(ex.getRequestMethod().toUpperCase(), ex.getRequestURI().getPath(), q, in,
                    ex.getRequestHeaders().getFirst("Authorization"));
            code = (Integer) answer[0];
            body = answer[1];
        } catch (Fail f) {
            code = f.code;
            body = f.body;
        } catch (JsonProcessingException e) {
            code = 400;
            body = obj("error", "bad JSON: " + e.getOriginalMessage());
        } catch (Exception e) {
            code = 500;
            body = obj("error", String.valueOf(e));
        }
        byte[] out = MAPPER.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private Object[] route(String method, String path, Map<String, String> q, JsonNode in, String auth) {
        boolean get = method.equals("GET"), post = method.equals("POST");
        Matcher m;
        if (get && (m = match("/graph/+([^/]+)/?", path)) != null) return ok(graphPage(m.group(1)));
        if (post && match("/api/login/?", path) != null) return ok(login(in));

        ObjectNode me = authorize(auth);
        int uid = me.get("id").asInt();
        if (get && match("/api/places/?", path) != null) return ok(places(uid, q));
        if (get && (m = match("/api/places/(\\d+)/?", path)) != null)
            return ok(place(company(m.group(1)), uid, d(q.get("latitude")), d(q.get("longitude"))));
        if (post && (m = match("/api/places/(\\d+)/like/?", path)) != null) return ok(likePlace(uid, company(m.group(1))));
        if (get && match("/api/rewards/?", path) != null) return ok(rewardList(uid, q));
        if (post && (m = match("/api/rewards/(\\d+)/like/?", path)) != null) return ok(likeReward(uid, m.group(1)));
        if ((m = match("/api/rewards/(\\d+)/comments/?", path)) != null) {
            if (get) return ok(comments(m.group(1), q));
            if (post) return new Object[] {201, postComment(me, m.group(1), in)};
        }
        if (post && (m = match("/api/rewards/(\\d+)/use/?", path)) != null) return ok(useReward(uid, m.group(1)));
        if (post && (m = match("/api/rewards/(\\d+)/share/?", path)) != null) return ok(shareReward(m.group(1)));
        if (get && match("/api/friends/?", path) != null) return ok(friends(me, q));
        if (get && match("/api/friends/facebook/?", path) != null) return ok(facebookFriends(me, q));
        if (get && (m = match("/api/profile(?:/+(\\d*))?/*", path)) != null)
            return ok(profile(m.group(1) == null || m.group(1).isEmpty() ? me : user(m.group(1))));
        if (post && (m = match("/api/notifications/(\\d+)/read/?", path)) != null) return ok(readNotification(uid, m.group(1)));
        if (post && match("/api/device/?", path) != null) return ok(device(me, in));
        if (post && (m = match("/api/qr/+(.+?)/*", path)) != null) {
            ObjectNode c = companyByCode(m.group(1));
            return ok(obj("company_id", c == null ? "" : c.get("id").asText()));
        }
        if (post && match("/api/visit/create/?", path) != null) {
            ObjectNode c = company(s(in, "company_id"));
            return ok(visit(uid, c, d(s(in, "latitude")), d(s(in, "longitude")), "true".equalsIgnoreCase(s(in, "force_visit"))));
        }
        if (post && match("/api/visit/?", path) != null) return ok(visitByCode(uid, in));
        if (post && match("/api/checkin_attempts/?", path) != null) return ok(checkinAttempt(uid, in));
        throw new Fail(404, "not found");
    }

    // ---------------------------------------------------------------- sign-in

    private ObjectNode authorize(String header) {
        if (header != null && header.startsWith("ApiKey ")) {
            String cred = header.substring(7).trim();
            int colon = cred.lastIndexOf(':');
            if (colon > 0) {
                for (ObjectNode u : users.values()) {
                    if (cred.substring(0, colon).equals(s(u, "username")) && cred.substring(colon + 1).equals(s(u, "api_key")))
                        return u;
                }
            }
        }
        throw new Fail(401, "unauthorized");
    }

    private Object login(JsonNode in) {
        String social = s(in, "social"), token = s(in, "access_token"), socialId = s(in, "user_id");
        ObjectNode u = null;
        if ("fb".equals(social)) {
            for (ObjectNode c : users.values()) if (token != null && token.equals(s(c, "facebook_token"))) u = c;
            if (u == null) throw new Fail(401, "unknown facebook token");
        } else if ("vk".equals(social)) {
            if (socialId == null || socialId.isEmpty()) throw new Fail(400, "user_id required");
            for (ObjectNode c : users.values()) if (socialId.equals(s(c, "vk_id"))) u = c;
            if (u == null) u = newVkUser(socialId);
        } else {
            throw new Fail(400, "social must be fb or vk");
        }
        Map<String, Object> social_user = obj("id", s(u, "facebook_id"), "name", s(u, "full_name"),
                "userpic_url", s(u, "userpic"), "uid", u.get("vk_id"), "first_name", s(u, "first_name"),
                "last_name", s(u, "last_name"), "photo_50", s(u, "userpic"));
        return obj("api_key", s(u, "api_key"),
                "user", obj("id", u.get("id").asInt(), "username", s(u, "username"),
                        "first_name", s(u, "first_name"), "last_name", s(u, "last_name")),
                "social_user", social_user);
    }

    private ObjectNode newVkUser(String vkId) {
        int id = users.isEmpty() ? 1 : Collections.max(users.keySet()) + 1;
        ObjectNode u = ((ArrayNode) data.get("users")).addObject();
        u.put("id", id);
        u.put("username", "vk" + vkId);
        u.put("api_key", UUID.randomUUID().toString().replace("-", ""));
        u.put("first_name", "VK");
        u.put("last_name", "User");
        u.put("full_name", "VK User");
        u.put("userpic", "");
        u.putNull("city");
        u.putNull("facebook_id");
        u.putNull("facebook_token");
        if (vkId.matches("\\d{1,18}")) u.put("vk_id", Long.parseLong(vkId)); else u.put("vk_id", vkId);
        u.putArray("friends");
        u.putArray("facebook_friends");
        users.put(id, u);
        return u;
    }

    // ---------------------------------------------------------------- places

    private Object places(int uid, Map<String, String> q) {
        final Double lat = d(q.get("latitude")), lng = d(q.get("longitude"));
        int who = q.get("user") != null && !q.get("user").isEmpty() ? user(q.get("user")).get("id").asInt() : uid;
        boolean visited = "visited".equals(q.get("filter"));
        String search = q.get("search") == null ? "" : q.get("search").trim().toLowerCase();
        List<ObjectNode> found = new ArrayList<ObjectNode>();
        for (ObjectNode c : companies.values()) {
            if (visited && lastVisit(who, c.get("id").asInt()) < 0) continue;
            if (!search.isEmpty() && !(s(c, "title") + "\n" + s(c, "type") + "\n" + s(c, "short_description"))
                    .toLowerCase().contains(search)) continue;
            found.add(c);
        }
        if (lat != null && lng != null) {
            Collections.sort(found, new Comparator<ObjectNode>() {
                @Override
                public int compare(ObjectNode a, ObjectNode b) {
                    return Double.compare(nearestKm(a, lat, lng), nearestKm(b, lat, lng));
                }
            });
        }
        List<Object> page = new ArrayList<Object>();
        int[] range = range(q, found.size());
        for (int i = range[0]; i < range[1]; i++) page.add(place(found.get(i), uid, lat, lng));
        return list(page, range, found.size());
    }

    private Object place(ObjectNode c, int uid, Double lat, Double lng) {
        int cid = c.get("id").asInt();
        JsonNode locs = c.get("locations");
        JsonNode near = locs.size() == 0 ? null : locs.get(0);
        Map<String, Object> o = obj("address", near == null ? "" : s(near, "address"), "logo", s(c, "logo"),
                "title", s(c, "title"), "type", s(c, "type"), "short_description", s(c, "short_description"));
        if (lat != null && lng != null && near != null) {
            double km = nearestKm(c, lat, lng);
            o.put("distance", Math.round(km * 1000) / 1000.0);
            for (JsonNode l : locs) if (km(lat, lng, l) == km) near = l;
        }
        o.put("user_points", points(uid, cid));
        o.put("like_points", c.get("like_points").asInt());
        List<Object> friends = new ArrayList<Object>();
        for (JsonNode f : users.get(uid).get("friends")) {
            if (lastVisit(f.asInt(), cid) >= 0) friends.add(friendJson(users.get(f.asInt())));
        }
        o.put("friends", friends);
        List<Object> locations = new ArrayList<Object>();
        for (JsonNode l : locs) locations.add(obj("address", s(l, "address"), "latitude", l.get("latitude").asDouble(),
                "longitude", l.get("longitude").asDouble()));
        o.put("locations", locations);
        o.put("place_visit_points", c.get("place_visit_points").asInt());
        for (String k : new String[] {"site", "facebook", "foursquare", "phone"}) o.put(k, s(c, k));
        // none: null, as ScanFragmentEnhanced reads any object (AWPlace) as hot hours or a newsletter
        o.put("hot_hours", c.has("hot_hours") && c.get("hot_hours").size() > 0 ? c.get("hot_hours") : null);
        o.put("company_id", cid);
        o.put("resource_uri", "/api/places/" + cid + "/");
        List<Object> rs = new ArrayList<Object>();
        for (JsonNode r : c.get("rewards")) rs.add(obj("points", r.get("points").asInt()));
        o.put("rewards", rs);
        JsonNode nl = c.get("news_letter");
        o.put("news_letter", nl == null || nl.size() == 0 ? null
                : obj("due_date", s(nl, "due_date"), "points", nl.get("points").asInt()));
        o.put("location", near == null ? null
                : obj("latitude", near.get("latitude").asDouble(), "longitude", near.get("longitude").asDouble()));
        return o;
    }

    private Object likePlace(int uid, ObjectNode c) {
        int cid = c.get("id").asInt();
        for (JsonNode l : data.get("page_likes")) {
            if (l.get("user_id").asInt() == uid && l.get("company_id").asInt() == cid) return obj("success", true, "points", 0);
        }
        addRow("page_likes", obj("user_id", uid, "company_id", cid));
        int pts = c.get("like_points").asInt();
        addPoints(uid, cid, pts);
        return obj("success", true, "points", pts);
    }

    private Object graphPage(String name) {
        for (ObjectNode c : companies.values()) {
            String url = s(c, "facebook") == null ? "" : s(c, "facebook").replaceAll("/+$", "");
            String page = url.substring(url.lastIndexOf('/') + 1);
            if (name.equalsIgnoreCase(page) || name.equals(s(c, "facebook_page_id")))
                return obj("id", s(c, "facebook_page_id"));
        }
        throw new Fail(404, "no such page");
    }

    // ---------------------------------------------------------------- rewards

    private Object rewardList(int uid, Map<String, String> q) {
        ObjectNode c = company(q.get("company"));
        List<Object> all = new ArrayList<Object>();
        for (JsonNode r : c.get("rewards")) all.add(rewardJson((ObjectNode) r, uid));
        int[] range = range(q, all.size());
        return list(all.subList(range[0], range[1]), range, all.size());
    }

    private Object rewardJson(ObjectNode r, int uid) {
        int rid = r.get("id").asInt();
        Set<Integer> usedBy = new HashSet<Integer>();
        for (JsonNode u : data.get("reward_uses")) if (u.get("reward_id").asInt() == rid) usedBy.add(u.get("user_id").asInt());
        List<Object> friends = new ArrayList<Object>();
        for (JsonNode f : users.get(uid).get("friends")) {
            if (usedBy.contains(f.asInt())) friends.add(friendJson(users.get(f.asInt())));
        }
        return obj("conditions", s(r, "conditions"), "title", s(r, "title"), "points", r.get("points").asInt(),
                "is_liked", contains(r.get("likes"), uid), "likes", r.get("likes").size(),
                "comments", commentsOf(rid).size(), "shares", r.get("shares").asInt(), "id", String.valueOf(rid),
                "friends", friends);
    }

    private Object likeReward(int uid, String id) {
        ArrayNode likes = (ArrayNode) reward(id).get("likes");
        boolean liked = !contains(likes, uid);
        if (liked) {
            likes.add(uid);
        } else {
            for (Iterator<JsonNode> it = likes.iterator(); it.hasNext();) if (it.next().asInt() == uid) it.remove();
        }
        return obj("is_liked", liked, "likes", likes.size());
    }

    private Object comments(String id, Map<String, String> q) {
        List<JsonNode> all = commentsOf(reward(id).get("id").asInt());
        List<Object> page = new ArrayList<Object>();
        int[] range = range(q, all.size());
        for (int i = range[0]; i < range[1]; i++) page.add(commentJson(all.get(i)));
        return list(page, range, all.size());
    }

    private Object postComment(ObjectNode me, String id, JsonNode in) {
        int rid = reward(id).get("id").asInt();
        String text = s(in, "comment_text");
        if (text == null || text.trim().isEmpty()) throw new Fail(400, "comment_text required");
        return commentJson(addRow("comments", obj("reward_id", rid, "user_id", me.get("id").asInt(), "text", text,
                "timestamp", now())));
    }

    private List<JsonNode> commentsOf(int rid) {
        List<JsonNode> out = new ArrayList<JsonNode>();
        for (JsonNode c : data.get("comments")) if (c.get("reward_id").asInt() == rid) out.add(c);
        Collections.sort(out, new Comparator<JsonNode>() {
            @Override
            public int compare(JsonNode a, JsonNode b) {
                return Long.compare(a.get("timestamp").asLong(), b.get("timestamp").asLong());
            }
        });
        return out;
    }

    private Object commentJson(JsonNode c) {
        ObjectNode u = users.get(c.get("user_id").asInt());
        return obj("comment_text", s(c, "text"), "userpic", s(u, "userpic"), "full_name", s(u, "full_name"),
                "user_id", u.get("id").asText(), "social_type", s(u, "facebook_id") != null ? "fb" : "vk",
                "timestamp", c.get("timestamp").asLong());
    }

    private Object useReward(int uid, String id) {
        ObjectNode r = reward(id);
        int cid = rewardCompany.get(r.get("id").asInt()).get("id").asInt();
        int cost = r.get("points").asInt();
        if (points(uid, cid) < cost) throw new Fail(400, obj("status", "not_enough_points", "success", false));
        addPoints(uid, cid, -cost);
        addRow("reward_uses", obj("user_id", uid, "reward_id", r.get("id").asInt(), "time", now()));
        return obj("status", "success", "success", true, "user_points", points(uid, cid));
    }

    private Object shareReward(String id) {
        ObjectNode r = reward(id);
        r.put("shares", r.get("shares").asInt() + 1);
        return obj("success", true, "shares", r.get("shares").asInt());
    }

    // ---------------------------------------------------------------- people

    private Object friends(ObjectNode me, Map<String, String> q) {
        List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
        for (JsonNode fid : me.get("friends")) {
            ObjectNode f = users.get(fid.asInt());
            if (f == null) continue;
            int id = f.get("id").asInt(), advices = 0, visits = 0, used = 0, rating = 0;
            Set<Integer> places = new HashSet<Integer>();
            for (JsonNode c : data.get("comments")) if (c.get("user_id").asInt() == id) advices++;
            for (JsonNode v : data.get("visits")) {
                if (v.get("user_id").asInt() == id) {
                    visits++;
                    places.add(v.get("company_id").asInt());
                }
            }
            for (JsonNode u : data.get("reward_uses")) if (u.get("user_id").asInt() == id) used++;
            for (JsonNode p : data.get("points")) if (p.get("user_id").asInt() == id) rating += p.get("points").asInt();
            all.add(obj("id", id, "full_name", s(f, "full_name"), "advices", advices, "places", places.size(),
                    "visits", visits, "rewards_count", used, "rating", rating, "userpic", s(f, "userpic")));
        }
        Collections.sort(all, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return (Integer) b.get("rating") - (Integer) a.get("rating");
            }
        });
        int[] range = range(q, all.size());
        return list(all.subList(range[0], range[1]), range, all.size());
    }

    private Object facebookFriends(ObjectNode me, Map<String, String> q) {
        Set<String> appUsers = new HashSet<String>();
        for (ObjectNode u : users.values()) appUsers.add(s(u, "facebook_id"));
        List<Object> all = new ArrayList<Object>();
        for (JsonNode f : me.get("facebook_friends")) {
            if (!appUsers.contains(s(f, "facebook_id"))) all.add(obj("facebook_id", s(f, "facebook_id"), "name", s(f, "name")));
        }
        int[] range = range(q, all.size());
        return list(all.subList(range[0], range[1]), range, all.size());
    }

    private Object profile(ObjectNode u) {
        int id = u.get("id").asInt(), total = 0;
        for (JsonNode p : data.get("points")) if (p.get("user_id").asInt() == id) total += p.get("points").asInt();
        JsonNode social = s(u, "facebook_id") != null ? u.get("facebook_id") : u.get("vk_id");
        Object socialId = social == null || social.isNull() ? null
                : social.asText().matches("\\d{1,18}") ? (Object) Long.valueOf(social.asText()) : social.asText();
        return obj("social_id", socialId, "facebook_id", s(u, "facebook_id"), "full_name", s(u, "full_name"),
                "userpic", s(u, "userpic"), "profile_city", s(u, "city"), "total_points", total, "id", id);
    }

    private Object friendJson(ObjectNode u) {
        return obj("full_name", s(u, "full_name"), "userpic", s(u, "userpic"), "user_id", u.get("id").asText());
    }

    // ---------------------------------------------------------------- notifications, device

    private Object readNotification(int uid, String id) {
        for (ObjectNode c : companies.values()) {
            JsonNode nl = c.get("news_letter");
            if (nl != null && id.equals(s(nl, "id"))) {
                boolean seen = false;
                for (JsonNode r : data.get("notifications_read")) {
                    seen |= r.get("user_id").asInt() == uid && id.equals(s(r, "newsletter_id"));
                }
                if (!seen) addRow("notifications_read", obj("newsletter_id", Integer.valueOf(id), "user_id", uid));
                return obj("viewed", true);
            }
        }
        throw new Fail(404, "no such newsletter");
    }

    private Object device(ObjectNode me, JsonNode in) {
        String reg = s(in, "registration_id");
        if (reg == null || reg.isEmpty()) throw new Fail(400, "registration_id required");
        ArrayNode ids = me.has("device_ids") ? (ArrayNode) me.get("device_ids") : me.putArray("device_ids");
        boolean known = false;
        for (JsonNode n : ids) known |= reg.equals(n.asText());
        if (!known) ids.add(reg);
        return obj("success", true);
    }

    // ---------------------------------------------------------------- visits

    private Object visitByCode(int uid, JsonNode in) {
        ObjectNode c = companyByCode(String.valueOf(s(in, "code")));
        if (c == null) return obj("status", "not_found", "company_id", "");
        Map<String, Object> r = visit(uid, c, d(s(in, "latitude")), d(s(in, "longitude")),
                "true".equalsIgnoreCase(s(in, "force_visit")));
        return obj("status", r.get("status"), "company_id", c.get("id").asText());
    }

    /** The visit rules: too_far (beyond 300 m of every location, unless forced), wait, else success. */
    private Map<String, Object> visit(int uid, ObjectNode c, Double lat, Double lng, boolean force) {
        int cid = c.get("id").asInt();
        if (!force && (lat == null || lng == null || nearestKm(c, lat, lng) * 1000 > VISIT_RADIUS_M))
            return obj("status", "too_far", "time_left", 0, "first_time", false);
        long last = lastVisit(uid, cid), now = now();
        long left = last < 0 ? 0 : last + c.get("min_visit_seconds").asLong() - now;
        if (left > 0) return obj("status", "wait", "time_left", left, "first_time", false);
        addRow("visits", obj("user_id", uid, "company_id", cid, "time", now));
        addPoints(uid, cid, c.get("place_visit_points").asInt());
        return obj("status", "success", "time_left", 0, "first_time", last < 0);
    }

    @SuppressWarnings("unchecked")
    private Object checkinAttempt(int uid, JsonNode in) {
        StringBuilder sources = new StringBuilder();
        JsonNode locs = in.get("locations");
        if (locs != null) {
            for (Iterator<String> it = locs.fieldNames(); it.hasNext();) {
                sources.append(sources.length() > 0 ? "," : "").append(it.next());
            }
        }
        Map<String, Object> attempt = MAPPER.convertValue(in, LinkedHashMap.class);
        attempt.put("user_id", uid);
        attempt.put("time", now());
        checkinAttempts.add(attempt);
        return obj("state", "done", "source_type", sources.toString());
    }

    private long lastVisit(int uid, int cid) {
        long last = -1;
        for (JsonNode v : data.get("visits")) {
            if (v.get("user_id").asInt() == uid && v.get("company_id").asInt() == cid) last = Math.max(last, v.get("time").asLong());
        }
        return last;
    }

    // ---------------------------------------------------------------- data helpers

    private int points(int uid, int cid) {
        for (JsonNode p : data.get("points")) {
            if (p.get("user_id").asInt() == uid && p.get("company_id").asInt() == cid) return p.get("points").asInt();
        }
        return 0;
    }

    private void addPoints(int uid, int cid, int delta) {
        for (JsonNode p : data.get("points")) {
            if (p.get("user_id").asInt() == uid && p.get("company_id").asInt() == cid) {
                ((ObjectNode) p).put("points", p.get("points").asInt() + delta);
                return;
            }
        }
        addRow("points", obj("user_id", uid, "company_id", cid, "points", delta));
    }

    private JsonNode addRow(String table, Map<String, Object> row) {
        JsonNode node = MAPPER.valueToTree(row);
        ((ArrayNode) data.get(table)).add(node);
        return node;
    }

    /** A user by user id, or else by Facebook or VK id. */
    private ObjectNode user(String id) {
        ObjectNode u = id != null && id.matches("\\d{1,9}") ? users.get(Integer.valueOf(id)) : null;
        for (ObjectNode c : users.values()) {
            if (u == null && id != null && (id.equals(s(c, "facebook_id")) || id.equals(s(c, "vk_id")))) u = c;
        }
        if (u == null) throw new Fail(404, "no such user");
        return u;
    }

    private ObjectNode company(String id) {
        ObjectNode c = id != null && id.matches("\\d{1,9}") ? companies.get(Integer.valueOf(id)) : null;
        if (c == null) throw new Fail(404, "no such place");
        return c;
    }

    private ObjectNode reward(String id) {
        ObjectNode r = id != null && id.matches("\\d{1,9}") ? rewards.get(Integer.valueOf(id)) : null;
        if (r == null) throw new Fail(404, "no such reward");
        return r;
    }

    /** The company of a QR code; the code may also come as the whole scanned URL ".../api/qr/<code>". */
    private ObjectNode companyByCode(String code) {
        if (code.contains("/api/qr/")) code = code.substring(code.indexOf("/api/qr/") + 8);
        code = code.replaceAll("^/+|/+$", "");
        for (ObjectNode c : companies.values()) if (code.equals(s(c, "qr_code"))) return c;
        return null;
    }

    static double nearestKm(ObjectNode c, double lat, double lng) {
        double best = Double.MAX_VALUE;
        for (JsonNode l : c.get("locations")) best = Math.min(best, km(lat, lng, l));
        return best;
    }

    /** Haversine distance in km from (lat, lng) to a location's latitude/longitude. */
    static double km(double lat, double lng, JsonNode l) {
        double lat2 = l.get("latitude").asDouble(), lng2 = l.get("longitude").asDouble();
        double dLat = Math.toRadians(lat2 - lat), dLng = Math.toRadians(lng2 - lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---------------------------------------------------------------- JSON and HTTP helpers

    /** {from, to, limit, offset}: the page asked by ?offset= and ?limit= (default 20). */
    static int[] range(Map<String, String> q, int total) {
        Double off = d(q.get("offset")), lim = d(q.get("limit"));
        int limit = lim == null || lim <= 0 ? PAGE : lim.intValue();
        int offset = off == null || off < 0 ? 0 : off.intValue(), from = Math.min(offset, total);
        return new int[] {from, Math.min(total, from + limit), limit, offset};
    }

    static Object list(List<?> objects, int[] range, int total) {
        return obj("meta", obj("limit", range[2], "offset", range[3], "total_count", total), "objects", objects);
    }

    static Object[] ok(Object body) {
        return new Object[] {200, body};
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static boolean contains(JsonNode array, int id) {
        for (JsonNode n : array) if (n.asInt() == id) return true;
        return false;
    }

    /** The text of a field; null when missing or JSON null. */
    static String s(JsonNode n, String key) {
        JsonNode v = n == null ? null : n.get(key);
        return v == null || v.isNull() ? null : v.asText();
    }

    static Double d(String v) {
        try {
            return v == null || v.trim().isEmpty() ? null : Double.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
