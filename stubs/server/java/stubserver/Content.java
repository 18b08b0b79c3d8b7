// Stand-in for the app's backend server, used by tests and the start command: speed cameras and
// traffic-snapshot cameras (from stubs/server/data), broadcast lists and hashes, coupons, the
// earn-VIP mission, the message board, notices and the banner-view log.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.StubServer.GSON;
import static stubserver.StubServer.api;
import static stubserver.StubServer.fmt;
import static stubserver.StubServer.obj;

final class Content {
    private final StubServer srv;
    private final JsonArray cameras, snapshots;
    private final List<Map<String, Object>> traffic = new ArrayList<>(), speeding = new ArrayList<>(), notices = new ArrayList<>();
    private final List<JsonObject> coupons = new ArrayList<>();
    private final Map<Integer, Set<Long>> couponLikes = new LinkedHashMap<>(), couponViews = new LinkedHashMap<>();
    private final JsonObject earnVip;
    private final String camerasTime;
    final List<String> adLog = new ArrayList<>();
    private int nextTraffic = 1, nextNotice = 1, nextMessage = 1, nextReply = 1;

    static final class Message {
        int id;
        long userId, time;
        String title, text, image;
        final List<Map<String, Object>> replies = new ArrayList<>();
    }

    private final Map<Integer, Message> messages = new LinkedHashMap<>();

    Content(StubServer srv) {
        this.srv = srv;
        cameras = JsonParser.parseString(StubServer.dataFile("speed_cameras.json")).getAsJsonArray();
        snapshots = JsonParser.parseString(StubServer.dataFile("snapshot_cameras.json")).getAsJsonArray();
        JsonObject c = JsonParser.parseString(StubServer.dataFile("content.json")).getAsJsonObject();
        for (JsonElement e : c.getAsJsonArray("traffic_messages")) addTraffic(e.getAsString());
        for (JsonElement e : c.getAsJsonArray("speeding_photos")) addSpeeding(e.getAsString());
        for (JsonElement e : c.getAsJsonArray("notices")) addNotice(e.getAsJsonObject().get("title").getAsString(), e.getAsJsonObject().get("content").getAsString());
        for (JsonElement e : c.getAsJsonArray("coupons")) coupons.add(e.getAsJsonObject());
        earnVip = c.getAsJsonObject("earnvip");
        camerasTime = md5(cameras.toString()).substring(0, 12);
    }

    void addTraffic(String text) { traffic.add(obj("id", nextTraffic++, "text", text, "date_added", fmt(srv.now()))); }

    void addSpeeding(String road) { speeding.add(obj("road_name_tp", road, "date_added", fmt(srv.now()))); }

    void addNotice(String title, String text) {
        notices.add(0, obj("id", nextNotice++, "title", title, "description", text, "time", fmt(srv.now())));
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** reponse 2 for a token the server does not know; null when the call may go on. */
    private Object sessionCheck(StubServer.Req r, boolean required) {
        String at = r.s("at", "access_token");
        if (at.isEmpty()) return required ? api(0, "請先登入會員") : null;
        return srv.members.byToken(at) == null ? api(2, "你的帳戶已在其他裝置登入，請重新登入") : null;
    }

    // ---- speed cameras -------------------------------------------------------------------------

    Object pointsTime(StubServer.Req r) {
        Object bad = sessionCheck(r, false);
        return bad != null ? bad : api(1, "", "data", obj("time", camerasTime, "count", cameras.size()));
    }

    /** The camera list, each camera's latitude in "lat" and longitude in "lng" as speed_cameras.json has them. */
    Object points(StubServer.Req r) {
        Object bad = sessionCheck(r, false);
        if (bad != null) return bad;
        List<Object> data = new ArrayList<>();
        for (JsonElement e : cameras) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            double lat = o.remove("latitude").getAsDouble(), lng = o.remove("longitude").getAsDouble();
            o.addProperty("lat", lat);
            o.addProperty("lng", lng);
            data.add(o);
        }
        return api(1, "", "time", camerasTime, "data", data);
    }

    // ---- broadcasts ----------------------------------------------------------------------------

    private String trafficHash() { return md5(GSON.toJson(traffic)); }

    private String speedingHash() { return md5(GSON.toJson(speeding)); }

    Object broadcastHashes(StubServer.Req r) {
        Object bad = sessionCheck(r, true);
        return bad != null ? bad : api(1, "", "data", List.of(), "hash_speed", speedingHash(), "hash_traffic", trafficHash());
    }

    Object trafficMessages(StubServer.Req r) {
        Object bad = sessionCheck(r, true);
        return bad != null ? bad : api(1, "", "data", traffic, "hash", trafficHash());
    }

    Object speedingPhotos(StubServer.Req r) {
        Object bad = sessionCheck(r, true);
        return bad != null ? bad : api(1, "", "data", speeding, "hash", speedingHash());
    }

    // ---- snapshots, coupons, missions, ad log --------------------------------------------------

    Object snapshots() {
        List<Object> image = new ArrayList<>();
        for (JsonElement e : snapshots) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            o.addProperty("url", srv.baseUrl() + "/snapshots/" + o.get("key").getAsString() + ".jpg");
            image.add(o);
        }
        return obj("image", image);
    }

    /** The coupon list; type=like|view with coupon_id and member_id records a like or a view. */
    Object coupons(StubServer.Req r) {
        long member = r.l("member_id");
        int id = (int) r.l("coupon_id");
        String type = r.s("type");
        if (type.equals("like") || type.equals("view")) {
            if (srv.members.byId(member) == null || coupons.stream().noneMatch(c -> c.get("coupon_id").getAsInt() == id))
                return obj("result", "error", "error", "invalid_request");
            (type.equals("like") ? couponLikes : couponViews).computeIfAbsent(id, k -> new HashSet<>()).add(member);
        }
        List<Object> data = new ArrayList<>();
        for (JsonObject c : coupons) {
            int cid = c.get("coupon_id").getAsInt();
            Set<Long> likes = couponLikes.getOrDefault(cid, Set.of()), views = couponViews.getOrDefault(cid, Set.of());
            JsonObject o = c.deepCopy();
            o.addProperty("image_id", srv.baseUrl() + "/coupons/coupon_" + cid + ".png");
            o.addProperty("like", likes.size());
            o.addProperty("views", views.size());
            o.addProperty("is_like", likes.contains(member));
            o.addProperty("is_view", views.contains(member));
            data.add(o);
        }
        return obj("result", "success", "data", data,
                "banner", obj("image_id", srv.baseUrl() + "/coupons/banner.png", "link_android", "https://www.example.com/coupons"));
    }

    Object earnVip() { return obj("result", "success", "data", earnVip); }

    Object adlog(StubServer.Req r) {
        if (r.s("banner_id").isEmpty()) return api(0, "缺少廣告編號");
        adLog.add(r.s("banner_id"));
        return api(1, "");
    }

    // ---- message board and notices: rows {id, author, title, description, time, image_url} ----------

    private Members.Member author(StubServer.Req r) {
        Members.Member m = srv.members.session(r);
        return m != null ? m : srv.members.byId(r.l("users_id", "user_id", "member_id"));
    }

    private Map<String, Object> view(Message m) {
        Members.Member a = srv.members.byId(m.userId);
        return obj("id", m.id, "users_id", m.userId, "author", a == null ? "匿名" : a.name, "title", m.title,
                "description", m.text, "image_url", m.image == null ? "" : m.image, "time", fmt(m.time), "reply_count", m.replies.size());
    }

    /** All posts, newest first; mine: only those of customer_id (message_my_list). */
    Object messageList(StubServer.Req r, boolean mine) {
        long only = r.l("customer_id", "users_id");
        if (mine && srv.members.byId(only) == null) return api(0, "請先登入會員");
        List<Object> data = new ArrayList<>();
        List<Message> all = new ArrayList<>(messages.values());
        for (int i = all.size() - 1; i >= 0; i--) if (only == 0 || all.get(i).userId == only) data.add(view(all.get(i)));
        return api(1, "", "data", data);
    }

    Object messageCreate(StubServer.Req r) {
        Members.Member a = author(r);
        if (a == null) return api(0, "請先登入會員");
        if (r.s("title").isEmpty() && r.s("content", "description").isEmpty()) return api(0, "請填寫內容");
        Message m = new Message();
        m.id = nextMessage++;
        m.userId = a.id;
        m.time = srv.now();
        m.title = r.s("title");
        m.text = r.s("content", "description");
        if (!r.files.isEmpty()) m.image = srv.media.store("message", r.files.values().iterator().next());
        messages.put(m.id, m);
        return api(1, "", "data", view(m));
    }

    Object messageUpdate(StubServer.Req r) {
        Members.Member a = author(r);
        Message m = messages.get((int) r.l("message_id", "id"));
        if (m == null) return api(0, "找不到此帖子");
        if (a == null || a.id != m.userId) return api(0, "只可修改自己的帖子");
        if (r.p.containsKey("title")) m.title = r.s("title");
        if (r.p.containsKey("content") || r.p.containsKey("description")) m.text = r.s("content", "description");
        if (!r.files.isEmpty()) m.image = srv.media.store("message", r.files.values().iterator().next());
        return api(1, "", "data", view(m));
    }

    Object messageDelete(StubServer.Req r) {
        Members.Member a = author(r);
        Message m = messages.get((int) r.l("message_id", "id"));
        if (m == null) return api(0, "找不到此帖子");
        if (a == null || a.id != m.userId) return api(0, "只可刪除自己的帖子");
        messages.remove(m.id);
        return api(1, "");
    }

    Object messageDetailList(StubServer.Req r) {
        Message m = messages.get((int) r.l("message_id", "id"));
        return m == null ? api(0, "找不到此帖子") : api(1, "", "data", m.replies, "message", view(m));
    }

    Object messageDetailCreate(StubServer.Req r) {
        Members.Member a = author(r);
        Message m = messages.get((int) r.l("message_id"));
        if (m == null) return api(0, "找不到此帖子");
        if (a == null) return api(0, "請先登入會員");
        if (r.s("description").isEmpty()) return api(0, "請填寫內容");
        int id = nextReply++;
        m.replies.add(obj("id", id, "message_id", m.id, "users_id", a.id, "author", a.name,
                "description", r.s("description"), "time", fmt(srv.now())));
        return api(1, "", "data", String.valueOf(id));
    }

    Object noticeList(StubServer.Req r) { return api(1, "", "data", notices); }
}
