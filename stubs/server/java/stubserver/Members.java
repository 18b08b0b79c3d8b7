// Stand-in for the app's backend server, used by tests and the start command: members (sign-up,
// SMS codes, login, password reset, profile), sessions, VIP state, remote settings, parking,
// avatars, orders and receipts.
package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.api;
import static stubserver.StubServer.fmt;
import static stubserver.StubServer.obj;

final class Members {
    static final long SMS_VALID_MS = 10 * 60_000L, RESET_VALID_MS = 30 * 60_000L;
    static final long TRIAL_MS = 3 * 3_600_000L, TRIAL_INTERVAL_MS = 24 * 3_600_000L;
    static final String[] FUNCS = {"func_theme1", "func_theme2", "func_theme3", "func_theme4",
            "func_traffic_broadcast", "func_speed_broadcast", "func_carplay"};

    static final class Member {
        long id;
        String tel = "", name = "", email = "", password = "", fbid, token, machineId, nrid, avatar;
        int sex = -1, liveArea = -1, vehicle = -1, smsActive;
        long created, modified, vipUntil, trialUntil, lastTrial;
        String smsCode;
        long smsSent, resetAllowedUntil;
        boolean smsForReset;
        String parkingLat, parkingLng, parkingStreet, parkingTime;
        final List<String[]> orders = new ArrayList<>();
    }

    private final StubServer srv;
    private final SecureRandom rnd = new SecureRandom();
    private final Map<Long, Member> byId = new LinkedHashMap<>();
    private final List<String[]> outbox = new ArrayList<>();
    final List<Map<String, Object>> receipts = new ArrayList<>();
    private long nextId = 1001;
    int latestVersionCode = 1;

    Members(StubServer srv) { this.srv = srv; }

    // ---- lookups -------------------------------------------------------------------------------

    Member find(String idOrPhone) {
        if (idOrPhone == null || idOrPhone.isEmpty()) return null;
        for (Member m : byId.values()) if (idOrPhone.equals(m.tel)) return m;
        try { return byId.get(Long.parseLong(idOrPhone)); } catch (NumberFormatException e) { return null; }
    }

    Member byId(long id) { return byId.get(id); }

    Member byToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (Member m : byId.values()) if (token.equals(m.token)) return m;
        return null;
    }

    /** Member of the request's access token ("at" or "access_token"), or null. */
    Member session(StubServer.Req r) { return byToken(r.s("at", "access_token")); }

    boolean isVip(Member m) { return m != null && (m.vipUntil > srv.now() || m.trialUntil > srv.now()); }

    String lastSmsCode(String phone) {
        Member m = find(phone);
        return m == null ? null : m.smsCode;
    }

    List<String> outbox() {
        List<String> l = new ArrayList<>();
        for (String[] s : outbox) l.add(s[0] + ": " + s[1]);
        return l;
    }

    void setVip(String who, String expire) {
        Member m = find(who);
        if (m == null) throw new IllegalArgumentException("no member " + who);
        m.vipUntil = expire == null || expire.isEmpty() ? 0 : StubServer.parseTime(expire);
    }

    void addOrder(String who, String line1, String line2) {
        Member m = find(who);
        if (m == null) throw new IllegalArgumentException("no member " + who);
        m.orders.add(new String[]{line1, line2});
    }

    // ---- level, flags and the login record -----------------------------------------------------

    /** users_level_name, func_* flags and vip_list (the member's VIP periods) of a member (null: a guest). */
    Map<String, Object> level(Member m) {
        boolean vip = isVip(m), member = m != null;
        Map<String, Object> o = obj("users_level_name", vip ? "VIP會員" : member ? "免費會員" : "訪客");
        // func_theme1..4 = google, classic VIP, amap, classic (as UserLevelInfo reads them); the amap
        // theme is offered to nobody (its main screen, _AmapMainActivity, is empty). Broadcasts are VIP-only.
        int[] flags = vip ? new int[]{1, 1, 0, 1, 1, 1, 1} : new int[]{1, 0, 0, 1, 0, 0, 0};
        for (int i = 0; i < FUNCS.length; i++) o.put(FUNCS[i], flags[i]);
        List<Object> list = new ArrayList<>();
        if (m != null && m.vipUntil > srv.now()) list.add(obj("type", "vip", "level_name", "VIP會員", "expire_date", fmt(m.vipUntil)));
        if (m != null && m.trialUntil > srv.now()) list.add(obj("type", "trial", "level_name", "3小時免費VIP", "expire_date", fmt(m.trialUntil)));
        o.put("vip_list", list);
        return o;
    }

    String vipExpire(Member m) { return isVip(m) ? fmt(Math.max(m.vipUntil, m.trialUntil)) : null; }

    /** The "data" object of a login reply: Customer fields plus level, flags and vip_list. */
    private Map<String, Object> record(Member m) {
        Map<String, Object> d = obj("id", m.id, "tel", m.tel, "name", m.name, "email", m.email, "sex", m.sex,
                "live_area", m.liveArea, "vehicle_category", m.vehicle, "status", 1, "type", m.fbid == null ? 0 : 1,
                "is_vip", isVip(m) ? "1" : "0", "expire_date", vipExpire(m),
                "parking_lat", m.parkingLat, "parking_lng", m.parkingLng, "parking_street", m.parkingStreet, "parking_time", m.parkingTime,
                "create_date", fmt(m.created), "modify_date", fmt(m.modified), "sms_active", m.smsActive,
                "access_token", m.token, "logon_token", m.token);
        d.putAll(level(m));
        return d;
    }

    private String newToken() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) sb.append(String.format("%02x", rnd.nextInt(256)));
        return sb.toString();
    }

    /**
     * The code is never sent to a phone: this stub only adds the text to the outbox list and
     * prints it when printSms is set, so tests read the code back through lastSmsCode or outbox
     * instead of receiving a real SMS.
     */
    private void sendSms(Member m, String hash) {
        m.smsCode = String.format("%04d", rnd.nextInt(10_000));
        m.smsSent = srv.now();
        m.smsForReset = m.smsActive == 1;
        String text = "<#> 你的驗證碼是 " + m.smsCode + "，10分鐘內有效。" + (hash.isEmpty() ? "" : "\n" + hash);
        outbox.add(new String[]{m.tel, text});
        if (srv.printSms) System.out.println("SMS to " + m.tel + ": " + text.replace('\n', ' '));
    }

    // ---- App API actions -----------------------------------------------------------------------

    Object register(StubServer.Req r) {
        String tel = r.s("tel"), name = r.s("name"), pw = r.p.getOrDefault("password", "");
        if (!tel.matches("\\d{8}")) return api(0, "請輸入8位數字的電話號碼");
        if (pw.trim().isEmpty()) return api(0, "請填寫密碼");
        if (!pw.equals(r.p.getOrDefault("confirm_password", ""))) return api(0, "輸入的密碼不一致");
        if (name.isEmpty()) return api(0, "請填寫你的稱呼");
        Member m = find(tel);
        if (m != null && m.smsActive == 1) return api(0, "此電話號碼已被註冊");
        if (m == null) {
            m = new Member();
            m.id = nextId++;
            m.tel = tel;
            m.created = srv.now();
            byId.put(m.id, m);
        }
        m.name = name;
        m.email = r.s("email");
        m.password = pw;
        m.sex = r.i("sex", -1);
        m.liveArea = r.i("live_area", -1);
        m.vehicle = r.i("vehicle_category", -1);
        m.modified = srv.now();
        sendSms(m, r.s("hash"));
        return api(1, "", "id", m.id);
    }

    Object sendCode(StubServer.Req r) {
        Member m = find(r.s("tel"));
        if (m == null || m.tel.isEmpty()) return api(0, "此電話號碼尚未註冊");
        sendSms(m, r.s("hash"));
        return api(1, "", "data", obj("id", m.id, "tel", m.tel));
    }

    Object validate(StubServer.Req r) {
        Member m = find(r.s("id", "tel"));
        if (m == null) return api(0, "此電話號碼尚未註冊");
        if (m.smsCode == null || !m.smsCode.equals(r.s("sms_code"))) return api(0, "驗證碼不正確");
        if (srv.now() - m.smsSent > SMS_VALID_MS) return api(0, "驗證碼已過期，請重新發送");
        m.smsCode = null;
        m.smsActive = 1;
        // A code asked for by an active member is a password reset; otherwise it ends the sign-up.
        if (m.smsForReset) m.resetAllowedUntil = srv.now() + RESET_VALID_MS;
        if (!m.smsForReset || m.token == null) m.token = newToken();
        if (!r.s("nrid").isEmpty()) m.nrid = r.s("nrid");
        return api(1, "", "access_token", m.token, "data", obj("id", m.id, "tel", m.tel));
    }

    Object resetPassword(StubServer.Req r) {
        Member m = byId.get(r.l("id"));
        if (m == null) m = find(r.s("id"));
        if (m == null) return api(0, "找不到此會員");
        if (m.resetAllowedUntil < srv.now()) return api(0, "請先完成短訊驗證");
        String pw = r.p.getOrDefault("password", "");
        if (pw.trim().isEmpty()) return api(0, "請填寫密碼");
        if (!pw.equals(r.p.getOrDefault("confirm_password", ""))) return api(0, "輸入的密碼不一致");
        m.password = pw;
        m.resetAllowedUntil = 0;
        m.modified = srv.now();
        return api(1, "", "id", String.valueOf(m.id));
    }

    Object login(StubServer.Req r) {
        Member m = find(r.s("tel"));
        if (m == null || m.tel.isEmpty()) return api(0, "此電話號碼尚未註冊");
        if (!m.password.equals(r.p.getOrDefault("password", ""))) return api(0, "密碼不正確");
        if (m.smsActive != 1) return api(0, "帳戶尚未完成短訊驗證");
        return loggedIn(m, r);
    }

    Object facebookLogin(StubServer.Req r) {
        String fbid = r.s("fbid");
        if (fbid.isEmpty() || r.s("fbtoken").isEmpty()) return api(0, "Facebook登入失敗");
        Member m = null;
        for (Member x : byId.values()) if (fbid.equals(x.fbid)) m = x;
        if (m == null) {
            m = new Member();
            m.id = nextId++;
            m.fbid = fbid;
            m.name = "Facebook用戶" + fbid.substring(Math.max(0, fbid.length() - 4));
            m.smsActive = 1;
            m.created = m.modified = srv.now();
            byId.put(m.id, m);
        }
        return loggedIn(m, r);
    }

    private Object loggedIn(Member m, StubServer.Req r) {
        m.token = newToken();
        m.machineId = r.s("machine_id");
        if (!r.s("nrid").isEmpty()) m.nrid = r.s("nrid");
        return api(1, "", "data", record(m));
    }

    Object update(StubServer.Req r) {
        Member m = session(r);
        if (m == null) return api(2, "登入已失效，請重新登入");
        if (r.l("id") != 0 && r.l("id") != m.id) return api(0, "會員資料不符");
        String pw = r.p.getOrDefault("password", "");
        if (!pw.isEmpty() && !pw.equals(r.p.getOrDefault("confirm_password", ""))) return api(0, "輸入的密碼不一致");
        if (r.p.containsKey("name")) {
            if (r.s("name").isEmpty()) return api(0, "請填寫你的稱呼");
            m.name = r.s("name");
        }
        if (r.p.containsKey("email")) m.email = r.s("email");
        m.vehicle = r.i("vehicle_category", m.vehicle);
        m.liveArea = r.i("live_area", m.liveArea);
        if (!pw.isEmpty()) m.password = pw;
        m.modified = srv.now();
        return api(1, "", "id", m.id);
    }

    Object settings(StubServer.Req r) {
        long uid = r.l("user_id");
        Member m = byId.get(uid);
        Map<String, Object> o = obj("reponse", 1, "error", "",
                "android_ver", obj("versionNumber", "1." + latestVersionCode, "versionCode", latestVersionCode,
                        "msg", "有新版本可供下載，請立即更新。"));
        if (uid > 0 && m == null) {
            o.put("action", "logout");
            return o;
        }
        if (m != null && !r.s("nrid").isEmpty()) m.nrid = r.s("nrid");
        o.put("is_vip", isVip(m) ? "1" : "0");
        o.put("expire_date", vipExpire(m));
        o.put("load_upgps", "0");
        o.put("rotate_second", 5);
        o.put("close_fullbanner_second", 3);
        o.put("voice_ad_time", 0);
        String b = srv.baseUrl() + "/banners/";
        o.put("banner_ad", List.of(
                banner("welcome_full", b, "101"),
                banner("main_top", b, "201", "202"),
                banner("main_bottom", b, "301", "302"),
                banner("traffic_full", b, "401"),
                banner("speed_full", b, "501"),
                banner("intro", b, "601", "602", "603", "604", "605")));
        o.put("voice_ad", List.of());
        o.putAll(level(m));
        return o;
    }

    private static Map<String, Object> banner(String position, String base, String... ids) {
        List<Object> list = new ArrayList<>();
        for (String id : ids) list.add(obj("url", base + position + "_" + id + ".png", "link", "https://www.example.com/promo/" + id, "banner_id", id));
        return obj("position", position, "nums", ids.length, "banners", list);
    }

    Object checkVip(StubServer.Req r) {
        Member m = byId.get(r.l("user_id", "id", "member_id"));
        if (m == null) return api(0, "找不到此會員");
        Map<String, Object> o = api(1, "", "is_vip", isVip(m) ? 1 : 0, "expire_date", vipExpire(m));
        o.putAll(level(m));
        return o;
    }

    Object uploadReceipt(StubServer.Req r) {
        Member m = byId.get(r.l("user_id"));
        if (m == null) return api(0, "找不到此會員");
        StubServer.Upload u = r.file("uploaded_file");
        if (u == null && !r.files.isEmpty()) u = r.files.values().iterator().next();
        if (u == null) return api(0, "請上載收據");
        String url = srv.media.store("receipt", u);
        receipts.add(obj("member_id", m.id, "url", url, "version", r.s("v"), "date", fmt(srv.now())));
        return api(1, "", "data", obj("receipt_url", url, "status", "pending"));
    }

    // ---- file API actions ----------------------------------------------------------------------

    Object parking(StubServer.Req r) {
        Member m = byId.get(r.l("member_id"));
        if (m == null) return obj("result", "error", "error", "invalid_member", "parking_time", "");
        if ("clear".equals(r.s("type"))) {
            m.parkingLat = m.parkingLng = m.parkingStreet = m.parkingTime = null;
            return obj("result", "success");
        }
        if (!"add".equals(r.s("type")) || r.d("lat") == null || r.d("lng") == null)
            return obj("result", "error", "error", "invalid_request", "parking_time", "");
        m.parkingLat = r.s("lat");
        m.parkingLng = r.s("lng");
        m.parkingStreet = r.s("street_name");
        m.parkingTime = fmt(srv.now());
        return obj("result", "success", "parking_time", m.parkingTime);
    }

    Object avatar(StubServer.Req r) {
        Member m = byId.get(r.l("member_id"));
        if (m == null) return obj("result", "error", "avatar", "");
        if ("upload_avatar".equals(r.s("stage"))) {
            StubServer.Upload u = r.file("image");
            if (u == null || u.data.length == 0) return obj("result", "error", "avatar", m.avatar == null ? "" : m.avatar);
            m.avatar = srv.media.store("avatar", u);
        }
        return obj("result", "success", "avatar", m.avatar == null ? "" : m.avatar);
    }

    Object orderHistory(StubServer.Req r) {
        Member m = session(r);
        if (m == null) return obj("result", "error", "error", "invalid_token");
        List<Object> data = new ArrayList<>();
        for (String[] o : m.orders) data.add(obj("line1", o[0], "line2", o[1]));
        return obj("result", "success", "data", data);
    }

    /** 3 hours of VIP, at most once per 24 hours per member. */
    Object vipTrial(StubServer.Req r) {
        Member m = session(r);
        if (m == null || (r.l("member_id") != 0 && r.l("member_id") != m.id)) return obj("result", "error", "error", "invalid_token");
        long now = srv.now();
        if (m.lastTrial > 0 && now - m.lastTrial < TRIAL_INTERVAL_MS)
            return obj("result", "error", "error", "invalid_24hours", "available_time", fmt(m.lastTrial + TRIAL_INTERVAL_MS));
        m.lastTrial = now;
        m.trialUntil = now + TRIAL_MS;
        Map<String, Object> o = obj("result", "success", "expire_date", vipExpire(m), "available_time", fmt(now + TRIAL_INTERVAL_MS));
        o.putAll(level(m));
        return o;
    }
}
