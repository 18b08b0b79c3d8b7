/*
 * Fetches the shared list of traffic reports on a worker thread each time the screen resumes. It
 * sorts them by distance from the newest known position and shows them with like and dislike
 * counts held in two maps keyed by report id. showReports runs on the main thread, replaces the
 * rows and counts together, then opens any report a notification asked for. Voting selects a
 * report into the header views and sends the vote through LikeRequestTask on its own thread. The
 * route pickers' results lead to the route map.
 */
package com.zensalia.wespeed.control;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyteLin.notify.ActivityContext;
import com.cyteLin.notify.ApiClient;
import com.cyteLin.notify.HttpClient2;
import com.cyteLin.notify.PrefsHelper;
import com.cyteLin.notify.ToastHelper;
import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.FloatingButtonService;
import com.zensalia.wespeed.model.ReportPoint;
import com.zensalia.wespeed.model.UpdateMediaService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Main screen of the "google" theme and the target of notification taps (action "reply" with
 * extra "rtid", which opens that report). Lists the users' traffic reports, nearest first when a
 * location is known; a row opens the report, its buttons like or dislike it.
 */
public class _MainActivity extends BaseActivity implements View.OnClickListener {

    public static final String REPORTS_URL = "https://api.roadalert.example/index.php?file=api";
    /**
     * REQUEST_HOME and RESULT_LOGOUT must match _HomeActivity, which ends with 654 after a logout.
     * REQUEST_ROUTE tags both route pickers.
     */
    public static final int REQUEST_HOME = 650, RESULT_LOGOUT = 654, REQUEST_ROUTE = 20;

    /** Counts keyed by report id, which LikeRequestTask takes as its position and sends as item_id. */
    public final Map<Integer, String> reportLikes = new ConcurrentHashMap<>();
    /**
     * showReports rebuilds both maps from each fetched list; a report missing from a map shows
     * "0".
     */
    public final Map<Integer, String> reportDislikes = new ConcurrentHashMap<>();
    /**
     * The adapter's own list: showReports changes it on the main thread and then calls
     * notifyDataSetChanged.
     */
    public final ArrayList<Report> reports = new ArrayList<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public TextView likeText, dislikeText, selectedText, emptyText;
    public ArrayAdapter<Report> adapter;
    /**
     * loading blocks a second fetch while one runs. loaded turns true once the first fetch ends,
     * even a failed one, and from then on handleIntent opens a report at once.
     */
    public boolean loading, loaded;
    /**
     * A report id from a notification, kept until the list has loaded.
     */
    public String pendingRtid;

    /** One entry of the reply of index.php?file=api (FloatingButtonService reads the same). */
    public static class Report {
        public final JSONObject o;
        public final int id;
        public final String type, label, street;
        /**
         * -1 means no distance is known; fetchReports sets a distance only when a location is
         * known.
         */
        public float distance = -1;

        public Report(JSONObject o) {
            this.o = o;
            id = o.optInt("rt_report_id");
            type = o.optString("report_type");
            // An empty type gets the generic user-report label. Otherwise the label is
            // ReportPoint's text for the type, or the raw type when that text is empty.
            String text = type.isEmpty() ? "用戶報告" : ReportPoint.getReport().CheckReportText(type);
            label = text.isEmpty() ? type : text;
            String first = "Unnamed Road"; // the first part of the comma list that is not "Unnamed Road"
            // Parts are not trimmed, so "Unnamed Road, X" gives " X" with its leading space. An
            // empty street_name, or one made only of unnamed parts, keeps "Unnamed Road".
            for (String part : o.optString("street_name").split(",")) {
                if (!part.isEmpty() && !part.equals("Unnamed Road")) { first = part; break; }
            }
            street = first;
        }

        /**
         * Reads a field of the raw entry. On Android optString gives def only for a missing key,
         * so a JSON null comes back as the text "null".
         */
        public String s(String key, String def) { return o.optString(key, def); }
    }

    /** The like and dislike counts of the selected report, which LikeTextUpdater sets. */
    public static TextView getSpeedText(_MainActivity activity) { return activity.likeText; }
    public static TextView getDistanceText(_MainActivity activity) { return activity.dislikeText; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_main);
        likeText = findViewById(R.id._activity_main_liketext);
        dislikeText = findViewById(R.id._activity_main_disliketext);
        selectedText = findViewById(R.id._activity_main_selectedtext);
        emptyText = findViewById(R.id._activity_main_emptytext);
        for (int id : new int[]{R.id._activity_main_refreshbtn, R.id._activity_main_homebtn,
                R.id._activity_main_reportbtn, R.id._activity_main_routebtn, R.id._activity_main_destbtn}) {
            findViewById(id).setOnClickListener(this);
        }
        // Each bind rebuilds the row from its report and the count maps. The vote listeners are
        // set again because a recycled view may now show another report.
        adapter = new ArrayAdapter<Report>(this, R.layout._main_report_item, reports) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) view = getLayoutInflater().inflate(R.layout._main_report_item, parent, false);
                final Report r = getItem(position);
                // Under 1000 m the distance shows in whole metres, and from 1000 m in kilometres
                // to one decimal: 1234 m gives round(12.34) = 12, which shows as 1.2 km.
                String far = r.distance < 0 ? "" : r.distance < 1000 ? "（" + Math.round(r.distance) + "米）"
                        : "（" + Math.round(r.distance / 100) / 10.0 + "公里）";
                ((ImageView) view.findViewById(R.id._main_report_item_logo)).setImageResource(logoFor(r.type));
                ((TextView) view.findViewById(R.id._main_report_item_type)).setText(r.label);
                ((TextView) view.findViewById(R.id._main_report_item_street)).setText(r.street + far);
                ((TextView) view.findViewById(R.id._main_report_item_time)).setText(r.s("time", "") + "  " + r.s("userName", ""));
                TextView like = view.findViewById(R.id._main_report_item_likebtn);
                TextView dislike = view.findViewById(R.id._main_report_item_dislikebtn);
                like.setText("讚 " + reportLikes.getOrDefault(r.id, "0"));
                dislike.setText("踩 " + reportDislikes.getOrDefault(r.id, "0"));
                like.setOnClickListener(v -> vote(r, "like"));
                dislike.setOnClickListener(v -> vote(r, "dislike"));
                return view;
            }
        };
        ListView list = findViewById(R.id._activity_main_reportlist);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> openReport(reports.get(position)));
        // LikeTextUpdater sets the dislike count last; the rows then show the new counts too.
        dislikeText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) { adapter.notifyDataSetChanged(); }
        });
        // Handled only on a fresh start, since after recreation the intent was already handled and
        // its action cleared.
        if (savedInstanceState == null) handleIntent(getIntent());
        // The speed service and the broadcast poll run for this theme as Main2Activity starts them.
        if (!FloatingButtonService.isServiceRunning) {
            startService(new Intent(this, FloatingButtonService.class));
            startService(new Intent(this, UpdateMediaService.class));
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current, so later reads see this tap and not the launch
        // intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadReports(); // also after reporting, so a new report shows
    }

    /** A notification tap carries action "reply" and the report id in "rtid" (opened once listed). */
    public void handleIntent(Intent intent) {
        if (intent == null || !"reply".equals(intent.getAction()) || intent.getExtras() == null) return;
        // rtid may arrive as a number or as a string; String.valueOf and trim turn either into
        // text to compare with report ids.
        Object rtid = intent.getExtras().get("rtid");
        // Clearing the action stops the same intent from opening the report a second time.
        intent.setAction(null);
        pendingRtid = rtid == null ? null : String.valueOf(rtid).trim();
        // Before the first fetch ends, the id waits in pendingRtid, and showReports opens it.
        if (loaded) openPending();
    }

    public void openPending() {
        if (pendingRtid == null) return;
        Report found = null;
        // Keeps the last listed report with that id. Without one, a bare Report holding only the
        // id is opened.
        for (Report r : reports) if (String.valueOf(r.id).equals(pendingRtid)) found = r;
        try { // a report no longer listed still opens: that screen loads its comments by id
            openReport(found != null ? found : new Report(new JSONObject().put("rt_report_id", Integer.parseInt(pendingRtid))));
        } catch (Exception e) {
            // A non-numeric rtid fails parseInt; it is logged and dropped.
            Log.e("main", "bad rtid " + pendingRtid);
        }
        // Cleared in every case, so each notification opens at most one report.
        pendingRtid = null;
    }

    public void loadReports() {
        // Fetches never overlap: a refresh or resume during a fetch is ignored.
        if (loading) return;
        loading = true;
        new Thread(() -> {
            List<Report> got = null;
            try {
                got = fetchReports();
            } catch (Exception e) {
                Log.e("error_update", "[MainActivity] reports failed : " + e);
            }
            // A failed fetch leaves got null. The post still runs, so loading is always reset and
            // the failure is shown.
            List<Report> result = got;
            handler.post(() -> showReports(result));
        }).start();
    }

    /** Worker thread: the request of FloatingButtonService.updateReportMarkers, nearest first. */
    public List<Report> fetchReports() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(HttpClient2.resolve(REPORTS_URL)).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(15000);
        JSONArray array;
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next return the whole body. An empty body gives "", which the
            // JSONArray constructor rejects, so the fetch fails and the network message shows.
            array = new JSONArray(in.useDelimiter("\\A").hasNext() ? in.next() : "");
        }
        // Called on this worker thread. Null means there is no current position and none stored;
        // then no distances are set and the server's order is kept.
        double[] here = lastLocation();
        List<Report> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Report r = new Report(array.getJSONObject(i));
            if (here != null) {
                float[] d = new float[1];
                // When a location is known, an entry lacking lat or long throws here and fails the
                // whole fetch.
                Location.distanceBetween(here[0], here[1], r.o.getDouble("lat"), r.o.getDouble("long"), d);
                r.distance = d[0];
            }
            list.add(r);
        }
        if (here != null) Collections.sort(list, (a, b) -> Float.compare(a.distance, b.distance));
        return list;
    }

    public void showReports(List<Report> list) {
        loading = false;
        // Set even on failure, so a pending notification still opens its report by id.
        loaded = true;
        // On failure list is null: the old rows and counts stay, and the empty view still shows
        // the network message.
        if (list != null) {
            reports.clear();
            reports.addAll(list);
            reportLikes.clear();
            reportDislikes.clear();
            for (Report r : list) {
                reportLikes.put(r.id, r.s("like", "0"));
                reportDislikes.put(r.id, r.s("dislike", "0"));
            }
        }
        adapter.notifyDataSetChanged();
        // An empty success shows the no-reports-nearby text; a non-empty list hides the view.
        emptyText.setVisibility(list != null && !list.isEmpty() ? View.GONE : View.VISIBLE);
        emptyText.setText(list == null ? "網絡異常" : "附近暫時沒有路況報告");
        openPending();
    }

    /** Selects the report (its counts go to the two count views), then sends the vote. */
    public void vote(Report r, String type) {
        // The selection shows even when no one is logged in. Setting dislikeText also refreshes
        // the rows through its TextWatcher.
        selectedText.setText(r.label + " " + r.street);
        likeText.setText(reportLikes.getOrDefault(r.id, "0"));
        dislikeText.setText(reportDislikes.getOrDefault(r.id, "0"));
        long customerId = new ApiClient(new ActivityContext(this)).getCustomer().getId();
        // Customer id 0 means no member is stored, so no vote is sent.
        if (customerId == 0) {
            ToastHelper.show(this, "請先登入");
            return;
        }
        // Each vote runs on its own thread; the task receives this activity and the handler.
        new Thread(new LikeRequestTask(this, r.id, customerId, type, handler)).start();
    }

    /** The extras _ViewReportActivity reads; it breaks reporttypedetail after its 7th character. */
    public void openReport(Report r) {
        // A missing name, or the text "null" that optString gives for a JSON null, falls back to
        // the street.
        String name = r.s("name", "");
        startActivity(new Intent(this, _ViewReportActivity.class).putExtra("reportid", r.id)
                .putExtra("reportlike", reportLikes.getOrDefault(r.id, "0"))
                .putExtra("reportdis", reportDislikes.getOrDefault(r.id, "0"))
                .putExtra("reporttypedetail", "路況報告類型：" + r.label)
                .putExtra("address", name.isEmpty() || name.equals("null") ? r.street : name)
                .putExtra("user", r.s("userName", "")).putExtra("logo", logoFor(r.type))
                .putExtra("CM", r.s("comment", "null")).putExtra("mp3path", r.s("mp3", "null"))
                .putExtra("img", r.s("img", "null")));
    }

    /** The report type's icon ("police_01" → _report_type02), as FloatingButtonService picks its alert. */
    public static int logoFor(String type) {
        // The last three characters, such as "_01", are cut only when the type is longer than
        // three. An unknown type gives 0, which is not an icon id.
        int i = Arrays.asList("congestion", "police", "accident", "danger", "roadblock", "speedTrap")
                .indexOf(type.length() > 3 ? type.substring(0, type.length() - 3) : type);
        return i < 0 ? 0 : new int[]{R.drawable._report_type01, R.drawable._report_type02, R.drawable._report_type03,
                R.drawable._report_type04, R.drawable._report_type05, R.drawable._report_type06}[i];
    }

    /** The newest last known fix (stored as USER_CURLOC_* for the other screens), else the stored one. */
    public double[] lastLocation() {
        SharedPreferences prefs = PrefsHelper.prefs(this);
        Location best = null;
        try {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Asks every enabled provider for its last position and keeps the one with the latest
            // time.
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (SecurityException e) {
            // Without location permission the stored point is used instead.
            Log.e("main", "no location permission");
        }
        if (best != null) {
            // Preferences have no double type, so each coordinate is stored as its raw long bits
            // and read back by point.
            prefs.edit().putLong("USER_CURLOC_LAT", Double.doubleToLongBits(best.getLatitude()))
                    .putLong("USER_CURLOC_LONG", Double.doubleToLongBits(best.getLongitude())).apply();
            return new double[]{best.getLatitude(), best.getLongitude()};
        }
        // Zero bits is both getLong's default and latitude 0.0; either reads as no stored
        // position.
        return prefs.getLong("USER_CURLOC_LAT", 0) == 0 ? null : point(prefs, "USER_CURLOC");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id._activity_main_refreshbtn: loadReports(); break;
            case R.id._activity_main_homebtn:
                // Started for a result so that the menu's logout result can finish this screen
                // too.
                startActivityForResult(new Intent(this, _HomeActivity.class), REQUEST_HOME);
                // the menu animation switch of the system settings
                if (!PrefsHelper.getBoolean(this, "menu_animation", true)) overridePendingTransition(0, 0);
                break;
            // The rules show until they are accepted (report_rule); then the report menu opens.
            case R.id._activity_main_reportbtn: navigateTo(PrefsHelper.getBoolean(this, "report_rule", false) ? _TrafficReport1Activity.class : _TrafficReportRuleActivity.class); break;
            // Start point, then the end point (result forwarded): 21. End point only, from here: 11.
            case R.id._activity_main_routebtn: route(_LocationsetStartActivity.class, "mainstart2"); break;
            case R.id._activity_main_destbtn: route(_LocationsetEndActivity.class, "mainstart"); break;
        }
    }

    public void route(Class<?> screen, String action) {
        // Both pickers answer to REQUEST_ROUTE; onActivityResult tells them apart by result code.
        startActivityForResult(new Intent(this, screen).putExtra("ROUTE_ACTION", action), REQUEST_ROUTE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_HOME && resultCode == RESULT_LOGOUT) finish();
        // 21 means a chosen start and end, and 11 an end only. Any other result, such as a cancel,
        // opens nothing.
        if (requestCode == REQUEST_ROUTE && (resultCode == 11 || resultCode == 21)) startPathMap(resultCode == 21);
    }

    /** Opens the route between the stored USER_ROUTE_* points; 11 (or no stored start) starts here. */
    public void startPathMap(boolean storedStart) {
        SharedPreferences prefs = PrefsHelper.prefs(this);
        // Without a stored end point there is no route, so nothing opens.
        if (!prefs.contains("USER_ROUTE_END_NAME")) return;
        // A 21 with no stored start name falls back to the current location, as 11 does.
        boolean stored = storedStart && prefs.contains("USER_ROUTE_START_NAME");
        double[] start = stored ? point(prefs, "USER_ROUTE_START") : lastLocation();
        if (start == null) {
            ToastHelper.show(this, "無法取得目前位置");
            return;
        }
        double[] end = point(prefs, "USER_ROUTE_END");
        // The start name is the stored one only for a stored start; otherwise the current-location
        // label is used.
        startActivity(new Intent(this, _PathMapActivity.class).putExtra("ACT_FROM", "fromMain")
                .putExtra("START_LAT", start[0]).putExtra("START_LONG", start[1])
                .putExtra("START_NAME", stored ? prefs.getString("USER_ROUTE_START_NAME", "無名路") : "目前位置")
                .putExtra("END_LAT", end[0]).putExtra("END_LONG", end[1])
                .putExtra("END_NAME", prefs.getString("USER_ROUTE_END_NAME", "無名路")));
    }

    /** Points are stored as the long bits of doubles under PREFIX_LAT / PREFIX_LONG. */
    public static double[] point(SharedPreferences prefs, String prefix) {
        // Missing keys read 0 bits, which is 0.0. startPathMap calls this only after checking the
        // name keys.
        return new double[]{Double.longBitsToDouble(prefs.getLong(prefix + "_LAT", 0)),
                Double.longBitsToDouble(prefs.getLong(prefix + "_LONG", 0))};
    }
}
