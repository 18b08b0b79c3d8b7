// Stand-in for the app's backend server, used by tests and the start command: user traffic
// reports (upload_mp3, the index.php?file=api list), likes, comments and comment flags.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.StubServer.fmt;
import static stubserver.StubServer.obj;

final class Reports {
    /** Reports stay on the map this long; a same-type report within DUP_M metres and DUP_MS is a duplicate. */
    static final long ACTIVE_MS = 3 * 3_600_000L, DUP_MS = 30 * 60_000L;
    static final double DUP_M = 200;
    static final int FLAGS_TO_HIDE = 3;
    /** Alert radius (m) per report type, sent as "distance". */
    static final Map<String, Integer> RADIUS = Map.of("speedTrap", 800, "police", 500, "accident", 1000,
            "congestion", 1500, "danger", 500, "roadblock", 1000);

    static final class Report {
        int id;
        long memberId, time;
        String type, placeId, name, street, comment, photo, voice, voiceSec;
        double lat, lng;
        final Map<Long, String> votes = new HashMap<>();
    }

    static final class Comment {
        int id, reportId;
        long memberId, parentId, time;
        String text, mp3, mp3Sec = "0";
        final List<String> images = new ArrayList<>();
        final Set<Long> flags = new HashSet<>();
    }

    private final StubServer srv;
    private final Map<Integer, Report> reports = new LinkedHashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private int nextReport = 5001, nextComment = 1;

    Reports(StubServer srv) { this.srv = srv; }

    private String userName(long memberId) {
        Members.Member m = srv.members.byId(memberId);
        return m == null ? "匿名" : m.name;
    }

    Object upload(StubServer.Req r) {
        String type = r.s("type");
        Double lat = r.d("lat"), lng = r.d("long");
        Members.Member m = srv.members.byId(r.l("userId", "user_id", "member_id"));
        if (m == null) return obj("rscode", "102", "message", "請先登入會員");
        if (!type.matches("[A-Za-z]+_0[1-9]") || !RADIUS.containsKey(prefix(type)))
            return obj("rscode", "101", "message", "報告類型不正確");
        if (lat == null || lng == null) return obj("rscode", "101", "message", "未能取得報告位置");
        long now = srv.now();
        for (Report x : reports.values())
            if (prefix(x.type).equals(prefix(type)) && now - x.time < DUP_MS && Routes.haversine(lat, lng, x.lat, x.lng) < DUP_M)
                return obj("rscode", "103", "message", "已經有其他會員提交這個報告", "rt_report_id", x.id);
        Report rep = new Report();
        rep.id = nextReport++;
        rep.memberId = m.id;
        rep.time = now;
        rep.type = type;
        rep.placeId = r.s("placeId");
        rep.name = r.s("name");
        rep.street = r.s("street_name");
        rep.comment = r.s("comment");
        rep.lat = lat;
        rep.lng = lng;
        StubServer.Upload img = r.file("image"), rec = r.file("recording");
        if (img != null && img.data.length > 0) rep.photo = srv.media.store("report", img);
        if (rec != null && rec.data.length > 0) {
            rep.voice = srv.media.store("report", rec);
            rep.voiceSec = r.s("mp3_sec").isEmpty() ? "0" : r.s("mp3_sec");
        }
        reports.put(rep.id, rep);
        return obj("rscode", "100", "message", "報告成功", "rt_report_id", rep.id);
    }

    private static String prefix(String type) { return type.length() > 3 ? type.substring(0, type.length() - 3) : type; }

    /** Active reports, newest first; with lat/long (and optional radius in m) only those near that point, nearest first. */
    Object list(StubServer.Req r) {
        long now = srv.now();
        Double lat = r.d("lat"), lng = r.d("long");
        double radius = r.d("radius") == null ? 5000 : r.d("radius");
        List<Report> out = new ArrayList<>();
        for (Report x : reports.values())
            if (now - x.time < ACTIVE_MS && (lat == null || lng == null || Routes.haversine(lat, lng, x.lat, x.lng) <= radius)) out.add(x);
        if (lat != null && lng != null) out.sort((a, b) -> Double.compare(Routes.haversine(lat, lng, a.lat, a.lng), Routes.haversine(lat, lng, b.lat, b.lng)));
        else out.sort((a, b) -> Long.compare(b.time, a.time));
        List<Object> list = new ArrayList<>();
        for (Report x : out) {
            Map<String, Object> o = obj("rt_report_id", x.id, "lat", x.lat, "long", x.lng, "time", fmt(x.time),
                    "report_type", x.type, "userName", userName(x.memberId), "member_id", x.memberId, "name", x.name,
                    "street_name", x.street, "placeId", x.placeId, "comment", x.comment.isEmpty() ? "null" : x.comment,
                    "like", String.valueOf(count(x, "like")), "dislike", String.valueOf(count(x, "dislike")),
                    "distance", RADIUS.get(prefix(x.type)), "img", x.photo == null ? "null" : x.photo,
                    "mp3", x.voice == null ? "null" : x.voice, "mp3_sec", x.voice == null ? "0" : x.voiceSec);
            list.add(o);
        }
        return list;
    }

    private static int count(Report x, String vote) {
        int n = 0;
        for (String v : x.votes.values()) if (v.equals(vote)) n++;
        return n;
    }

    /** One vote per member and report; a new vote replaces the member's earlier one. */
    Object like(StubServer.Req r) {
        Report x = reports.get((int) r.l("item_id"));
        Members.Member m = srv.members.byId(r.l("member_id"));
        String type = r.s("type");
        if (x == null || m == null || !(type.equals("like") || type.equals("dislike")))
            return obj("result", "error", "like", x == null ? "0" : String.valueOf(count(x, "like")), "dislike", x == null ? "0" : String.valueOf(count(x, "dislike")));
        x.votes.put(m.id, type);
        return obj("result", "success", "like", String.valueOf(count(x, "like")), "dislike", String.valueOf(count(x, "dislike")));
    }

    Object comment(StubServer.Req r) {
        Report x = reports.get((int) r.l("rt_report_id"));
        Members.Member m = srv.members.byId(r.l("member_id"));
        if (x == null) return obj("result", "error", "error", "invalid_report");
        if (m == null) return obj("result", "error", "error", "invalid_member");
        Comment c = new Comment();
        c.reportId = x.id;
        c.memberId = m.id;
        c.parentId = r.l("parent_id");
        c.time = srv.now();
        switch (r.s("type")) {
            case "comment":
                c.text = r.s("comment");
                if (c.text.isEmpty()) return obj("result", "error", "error", "empty_comment");
                break;
            case "photos":
                for (StubServer.Upload u : r.files.values())
                    if (u.data.length > 0 && c.images.size() < 2) c.images.add(srv.media.store("comment", u));
                if (c.images.isEmpty()) return obj("result", "error", "error", "no_image");
                break;
            case "mp3":
                StubServer.Upload rec = r.file("recording");
                if (rec == null || rec.data.length == 0) return obj("result", "error", "error", "no_recording");
                c.mp3 = srv.media.store("comment", rec);
                c.mp3Sec = r.s("mp3_sec").isEmpty() ? "0" : r.s("mp3_sec");
                break;
            default:
                return obj("result", "error", "error", "invalid_type");
        }
        c.id = nextComment++;
        comments.add(c);
        return obj("result", "success", "rt_comment_id", c.id);
    }

    /** Comments of a report, oldest first (the app appends rows past the ones it has). */
    Object commentList(StubServer.Req r) {
        int id = (int) r.l("rt_report_id");
        List<Object> data = new ArrayList<>();
        for (Comment c : comments) {
            if (c.reportId != id) continue;
            data.add(obj("rt_comment_id", c.id, "comment", c.text == null ? "null" : c.text, "member_id", c.memberId,
                    "rt_report_id", c.reportId, "parent_id", c.parentId, "status", c.flags.size() >= FLAGS_TO_HIDE ? 0 : 1,
                    "date_added", fmt(c.time), "userName", userName(c.memberId), "mp3", c.mp3 == null ? "null" : c.mp3,
                    "mp3_sec", c.mp3Sec, "images", c.images.isEmpty() ? "null" : new ArrayList<>(c.images)));
        }
        return obj("result", "success", "data", data);
    }

    Object against(StubServer.Req r) {
        long id = r.l("rt_comment_id");
        Members.Member m = srv.members.byId(r.l("member_id"));
        for (Comment c : comments) {
            if (c.id != id) continue;
            if (m == null) return obj("result", "error", "error", "invalid_member");
            c.flags.add(m.id);
            return obj("result", "success", "against", c.flags.size());
        }
        return obj("result", "error", "error", "invalid_comment");
    }
}
