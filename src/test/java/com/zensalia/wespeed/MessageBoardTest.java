/*
 * Tests the message board and the notices through the home menu, using the app's screens against
 * the StubServer. Setup members and posts go straight to the server as GET calls. Only the member
 * under test logs in on _LoginActivity, and that screen is kept in loginScreen, so home() can
 * reach the menu through the main screen it starts. open and start follow each screen's outgoing
 * intent, build the next activity from it and wait for its remote service, so a test walks the
 * screens in the order a user would. Results are checked both on screen and in the server's own
 * lists and request log.
 */
package com.zensalia.wespeed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyteLin.notify.ActivityContext;
import com.cyteLin.notify.ApiClient;
import com.cyteLin.notify.PrefsHelper;
import com.common.notify.PickerHelper;
import com.shared.notify.InteractiveMessage;
import com.zensalia.wespeed.control.AddInteractiveActivity;
import com.zensalia.wespeed.control.BaseActivity;
import com.zensalia.wespeed.control.EditInteractiveActivity;
import com.zensalia.wespeed.control.InteractiveActivity;
import com.zensalia.wespeed.control.InteractiveDetailActivity;
import com.zensalia.wespeed.control.Main2Activity;
import com.zensalia.wespeed.control.NoticeActivity;
import com.zensalia.wespeed.control._HomeActivity;
import com.zensalia.wespeed.control._LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.File;
import java.nio.file.Files;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Message board and notices, reached from the home menu: read the board, open a post and its
 * replies, reply; post with a camera photo; edit and delete one's own post; read the notices.
 */
@RunWith(AppTestRunner.class)
public class MessageBoardTest {

    /**
     * Numbering for titles and phone numbers starts at an offset derived from System.nanoTime, a
     * multiple of 100. Runs that share a server are then less likely to reuse the same values.
     */
    private static final AtomicInteger SEQ = new AtomicInteger((int) (System.nanoTime() % 500) * 100);

    // ---- jobs ----------------------------------------------------------------------------------

    @Test
    public void readsTheBoardOpensAPostWithItsRepliesAndReplies() throws Exception {
        // The author and the first reply are set up on the server directly; only the reader logs
        // in through the app.
        long author = member("作者");
        String title = "路況交流" + SEQ.incrementAndGet();
        int id = post(author, title, "屯門公路塞車");
        call("message_detail_create", "message_id", "" + id, "users_id", "" + author, "description", "第一個回覆");
        login("讀者");

        InteractiveActivity board = open(InteractiveActivity.class, home(), R.id._activity_home_interactivebtn);
        // The row is found by post id, since posts from other tests share the board.
        int row = rowOf(board.listView, id);
        // getView is called on the adapter directly, so the title is read even if the row is off
        // screen.
        assertEquals(title, ((TextView) board.messageAdapter.getView(row, null, board.listView)
                .findViewById(android.R.id.text1)).getText().toString());
        Host.tapItem(board.listView, row);
        InteractiveDetailActivity detail = start(InteractiveDetailActivity.class, board);
        assertEquals("屯門公路塞車", text(detail, R.id.activity_interactivite_detail_message));
        assertEquals("作者", text(detail, R.id.activity_interactivite_detail_author));
        // Replies load after the page opens; exactly one is expected, the one created above.
        assertTrue(Host.waitFor(() -> detail.listView.getAdapter() != null && detail.adapter.getCount() == 1));
        assertEquals("第一個回覆", detail.adapter.getItem(0).getContent());

        ((EditText) detail.findViewById(R.id.activity_interactive_detail_send_edit)).setText("收到，謝謝");
        Host.tap(detail.findViewById(R.id.activity_interactive_detail_send));
        // The sent reply must appear as the second item, authored by the reader and checked in the
        // list.
        assertTrue(Host.waitFor(() -> detail.adapter.getCount() == 2));
        assertEquals("收到，謝謝", detail.adapter.getItem(1).getContent());
        assertEquals("讀者", detail.adapter.getItem(1).getAuthor());
        assertEquals(1, detail.listView.getCheckedItemPosition());
    }

    @Test
    public void postsANewMessageWithACameraPhoto() throws Exception {
        // The member's id is used later to read back its own posts from the server.
        long me = login("攝影師");
        InteractiveActivity board = open(InteractiveActivity.class, home(), R.id._activity_home_interactivebtn);
        Host.tap(board.findViewById(R.id.add));
        AddInteractiveActivity add = start(AddInteractiveActivity.class, board);

        Host.tap(add.findViewById(R.id.activity_add_interactive_camera));
        // Tapping the camera must first request only the CAMERA permission.
        ShadowActivity.PermissionsRequest asked = shadowOf(add).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        shadowOf(add).getNextStartedActivityForResult(); // the system's permission screen
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA);
        // The permission is granted in the shadow application and also reported through the
        // callback, so the activity sees it however it checks.
        add.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Once the permission is granted, the camera intent follows.
        ShadowActivity.IntentForResult camera = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera app writes the photo where EXTRA_OUTPUT points
        File photo = new File(PrefsHelper.getString(add, PickerHelper.PENDING_PATH_KEY, ""));
        assertEquals(photo.getName(), ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        byte[] jpeg = jpeg();
        // The test writes the image where the camera app would, then reports RESULT_OK with no
        // data, since the photo travels through EXTRA_OUTPUT.
        Files.write(photo.toPath(), jpeg);
        shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The returned photo must show a preview and fill timeText.
        assertTrue(add.imageView.isShown());
        assertFalse(add.timeText.getText().toString().isEmpty());

        String title = "新帖" + SEQ.incrementAndGet();
        add.titleInput.setText(title);
        add.contentInput.setText("大埔公路有工程");
        Host.tap(add.findViewById(R.id.activity_interactive_detail_add));
        // The screen finishes once the server accepts the post, then shows its success toast.
        assertTrue(Host.waitFor(add::isFinishing));
        assertEquals("發表成功", ShadowToast.getTextOfLatestToast());

        // The post is read back as the first entry of message_my_list.
        JSONObject row = mine(me).getJSONObject(0);
        assertEquals(title, row.getString("title"));
        assertEquals("大埔公路有工程", row.getString("description"));
        // The stored image must match the written JPEG byte for byte, fetched from its image_url.
        assertArrayEquals(jpeg, fetch(row.getString("image_url")));
    }

    @Test
    public void editsAndDeletesOnesOwnMessage() throws Exception {
        long me = login("版主");
        int id = post(me, "舊標題", "舊內容");
        InteractiveActivity board = open(InteractiveActivity.class, home(), R.id._activity_home_interactivebtn);

        // The edit button lists only the member's own posts; here that is the single one just
        // made.
        Host.tap(board.findViewById(R.id.edit));
        assertTrue(Host.waitFor(() -> board.messageAdapter.getCount() == 1 && board.messageAdapter.getItem(0).getId() == id));
        Host.tapItem(board.listView, 0);
        InteractiveDetailActivity detail = start(InteractiveDetailActivity.class, board);
        // opened to edit: the reply box sends nothing
        ((EditText) detail.findViewById(R.id.activity_interactive_detail_send_edit)).setText("不應送出");
        // The log length marks where to start looking, so earlier requests are ignored.
        int before = Host.server().requestLog().size();
        Host.tap(detail.findViewById(R.id.activity_interactive_detail_send));
        // 300 ms of looper time gives a background send the chance to reach the server before the
        // log is checked.
        Host.run(java.time.Duration.ofMillis(300));
        assertFalse(Host.server().requestLog().subList(before, Host.server().requestLog().size()).stream()
                .anyMatch(r -> r.contains("message_detail_create")));

        // The info image reveals editView and deleteView.
        Host.tap(detail.findViewById(R.id.imageview_above_info));
        Host.tap(detail.editView);
        EditInteractiveActivity edit = start(EditInteractiveActivity.class, detail);
        assertEquals("舊標題", edit.titleInput.getText().toString());
        assertEquals("舊內容", edit.contentInput.getText().toString());
        // Only the title changes; the content must reach the server unchanged.
        edit.titleInput.setText("新標題");
        Host.tap(edit.findViewById(R.id.activity_interactive_detail_add));
        assertTrue(Host.waitFor(edit::isFinishing));
        JSONObject row = mine(me).getJSONObject(0);
        assertEquals("新標題", row.getString("title"));
        assertEquals("舊內容", row.getString("description"));

        // The adapter's messages object is kept by reference, so a new object means the board
        // reloaded.
        Object shown = board.messageAdapter.messages;
        Host.tap(board.findViewById(R.id.delete));
        assertTrue(Host.waitFor(() -> board.messageAdapter.messages != shown));
        // The post is found again by id in the reloaded list and opened.
        InteractiveDetailActivity mine = start(InteractiveDetailActivity.class, board, id);
        Host.tap(mine.findViewById(R.id.imageview_above_info));
        Host.tap(mine.deleteView);
        assertTrue(Host.waitFor(mine::isFinishing));
        assertEquals("刪除成功", ShadowToast.getTextOfLatestToast());
        // No own posts remain on the server.
        assertEquals(0, mine(me).length());
    }

    @Test
    public void readsTheNotices() throws Exception {
        login("讀者");
        String title = "系統維護" + SEQ.incrementAndGet();
        // The notice is added on the server before the notices screen loads.
        Host.server().addNotice(title, "今晚十時暫停服務");
        NoticeActivity notices = open(NoticeActivity.class, home(), R.id._activity_home_noticebtn);
        assertTrue(Host.waitFor(() -> notices.listView.getAdapter() != null));
        // populateItems lays out the list rows, so child 0 exists.
        shadowOf(notices.listView).populateItems();
        TextView first = notices.listView.getChildAt(0).findViewById(android.R.id.text1);
        // Row 0 must be the notice just added, with its title in text1.
        assertEquals(title, first.getText().toString());
        TextView second = notices.listView.getChildAt(0).findViewById(android.R.id.text2);
        // text2 must start with the body, and may hold more after it.
        assertTrue(second.getText().toString().startsWith("今晚十時暫停服務"));
    }

    // ---- error paths ---------------------------------------------------------------------------

    @Test
    public void withoutLoginNothingIsSentAndTheMemberIsAskedToLogIn() throws Exception {
        // No one logs in here, so loginScreen stays null and home() builds the menu directly.
        int id = post(member("路人"), "公開帖", "內容");
        String noLogin = Host.app().getString(R.string.is_no_login);
        InteractiveActivity board = open(InteractiveActivity.class, home(), R.id._activity_home_interactivebtn);
        int before = Host.server().requestLog().size();
        // Edit and delete on the board each answer with the is_no_login toast. ShadowToast.reset
        // before each tap keeps an earlier toast from passing the wait.
        for (int button : new int[]{R.id.edit, R.id.delete}) {
            ShadowToast.reset();
            Host.tap(board.findViewById(button));
            assertTrue(Host.waitFor(() -> noLogin.equals(ShadowToast.getTextOfLatestToast())));
        }

        InteractiveDetailActivity detail = start(InteractiveDetailActivity.class, board, id);
        ((EditText) detail.findViewById(R.id.activity_interactive_detail_send_edit)).setText("你好");
        ShadowToast.reset();
        Host.tap(detail.findViewById(R.id.activity_interactive_detail_send));
        assertTrue(Host.waitFor(() -> noLogin.equals(ShadowToast.getTextOfLatestToast())));
        Host.tap(detail.findViewById(R.id.imageview_above_info));
        ShadowToast.reset();
        Host.tap(detail.deleteView);
        assertTrue(Host.waitFor(() -> noLogin.equals(ShadowToast.getTextOfLatestToast())));
        // The refused delete leaves the page open.
        assertFalse(detail.isFinishing());

        Host.tap(board.findViewById(R.id.add));
        AddInteractiveActivity add = start(AddInteractiveActivity.class, board);
        add.titleInput.setText("標題");
        add.contentInput.setText("內容");
        ShadowToast.reset();
        Host.tap(add.findViewById(R.id.activity_interactive_detail_add));
        assertTrue(Host.waitFor(() -> noLogin.equals(ShadowToast.getTextOfLatestToast())));
        // None of the my-list, reply, create or delete requests may reach the server.
        assertFalse(Host.server().requestLog().subList(before, Host.server().requestLog().size()).stream()
                .anyMatch(r -> r.matches(".*a=message_(my_list|detail_create|create|delete).*")));
    }

    @Test
    public void emptyTextIsRefused() throws Exception {
        long me = login("空白");
        // The member's own post, with no replies, so reply_count must still be 0 at the end.
        int id = post(me, "我的帖", "內容");
        InteractiveActivity board = open(InteractiveActivity.class, home(), R.id._activity_home_interactivebtn);
        int before = Host.server().requestLog().size();

        InteractiveDetailActivity detail = start(InteractiveDetailActivity.class, board, id);
        // An empty reply is sent; nothing is asserted here, only at the end that no request left.
        Host.tap(detail.findViewById(R.id.activity_interactive_detail_send));

        Host.tap(board.findViewById(R.id.add));
        AddInteractiveActivity add = start(AddInteractiveActivity.class, board);
        add.titleInput.setText("只有標題");
        // A title without content is refused with a toast, and the screen stays open.
        Host.tap(add.findViewById(R.id.activity_interactive_detail_add));
        assertTrue(Host.waitFor(() -> "請輸入標題和內容".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(add.isFinishing());

        Host.tap(detail.findViewById(R.id.imageview_above_info));
        Host.tap(detail.editView);
        EditInteractiveActivity edit = start(EditInteractiveActivity.class, detail);
        // Clearing the content while editing is refused the same way.
        edit.contentInput.setText("");
        ShadowToast.reset();
        Host.tap(edit.findViewById(R.id.activity_interactive_detail_add));
        assertTrue(Host.waitFor(() -> "請輸入標題和內容".equals(ShadowToast.getTextOfLatestToast())));
        // Counted from before the post page opened, no reply, create or update request may have
        // reached the server.
        assertEquals(0, Host.server().requestLog().subList(before, Host.server().requestLog().size()).stream()
                .filter(r -> r.matches(".*a=message_(detail_create|create|update).*")).count());
        // The server must still hold the post as it was created.
        assertEquals(0, mine(me).getJSONObject(0).getInt("reply_count"));
        assertEquals("內容", mine(me).getJSONObject(0).getString("description"));
    }

    // ---- the phone and the server --------------------------------------------------------------

    private static String newPhone() {
        // The number is 57 followed by six digits, and the modulo keeps it at six digits once SEQ
        // passes a million.
        return String.format("57%06d", SEQ.incrementAndGet() % 1_000_000);
    }

    /** Registers and SMS-validates a member on the server; returns its id. */
    private static long member(String name) throws Exception {
        return register(newPhone(), name);
    }

    private static long register(String phone, String name) throws Exception {
        // Registration uses GET query parameters; the password is "pw" plus the phone, which login
        // types.
        JSONObject r = call("member_register", "tel", phone, "name", name, "password", "pw" + phone,
                "confirm_password", "pw" + phone);
        // The reply text is the assertion message, so a refusal shows the server's answer.
        assertEquals(r.toString(), 1, r.getInt("reponse"));
        // Validation sends the phone under id, with the code the server recorded for it.
        JSONObject v = call("member_sms_validate", "id", phone, "sms_code", Host.server().lastSmsCode(phone));
        assertEquals(v.toString(), 1, v.getInt("reponse"));
        return r.getLong("id");
    }

    /**
     * Set by login; when it is non-null, home() reaches the menu through the main screen this
     * login opened.
     */
    private _LoginActivity loginScreen;

    /** A registered member logs in on the app's login screen; returns its id. */
    private long login(String name) throws Exception {
        String phone = newPhone();
        long id = register(phone, name);
        _LoginActivity login = Robolectric.buildActivity(_LoginActivity.class).setup().get();
        // The login screen's remote service must be set before the login is tapped.
        assertTrue(Host.waitFor(() -> login.remoteService != null));
        ((EditText) login.findViewById(R.id.activity_login_phone_input)).setText(phone);
        ((EditText) login.findViewById(R.id.activity_login_pw_input)).setText("pw" + phone);
        Host.tap(login.findViewById(R.id.activity_login_loginbtn));
        // Login is done when the stored customer id equals the registered id.
        assertTrue(Host.waitFor(() -> new ApiClient(new ActivityContext(login)).getCustomer().getId() == id));
        loginScreen = login;
        return id;
    }

    private static int post(long author, String title, String text) throws Exception {
        JSONObject r = call("message_create", "users_id", "" + author, "title", title, "description", text);
        assertEquals(r.toString(), 1, r.getInt("reponse"));
        // The new post's id is under data.id in the reply.
        return r.getJSONObject("data").getInt("id");
    }

    private static JSONArray mine(long member) throws Exception {
        return call("message_my_list", "customer_id", "" + member).getJSONArray("data");
    }

    private static JSONObject call(String action, String... kv) throws Exception {
        StringBuilder q = new StringBuilder("/index.php?c=api&a=" + action);
        // kv must hold name and value pairs, with values URL-encoded; an odd length throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) q.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        // Every server call here is a GET whose reply is parsed as one JSON object.
        return new JSONObject(new String(fetch(Host.server().baseUrl() + q), "UTF-8"));
    }

    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Reads the whole body as bytes; an HTTP error status makes getInputStream throw.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static byte[] jpeg() throws Exception {
        // An 8×8 RGB image left at its default pixels, encoded as JPEG by ImageIO.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    // ---- screens -------------------------------------------------------------------------------

    /** The home menu: after a login, from the settings icon of the main screen the login opens. */
    private _HomeActivity home() {
        // Without a login, the menu is built directly, as a guest would open it.
        if (loginScreen == null) return Robolectric.buildActivity(_HomeActivity.class).setup().get();
        // With a login, the main screen is built from the intent the login screen started, and its
        // settings icon opens the menu.
        return open(_HomeActivity.class, start(Main2Activity.class, loginScreen), R.id.activity_main_setting_iv);
    }

    /** Taps a button and opens the screen it starts, ready to talk to the server. */
    private static <T extends BaseActivity> T open(Class<T> screen, Activity from, int button) {
        Host.tap(from.findViewById(button));
        T next = start(screen, from);
        // The board is ready only once its list has an adapter.
        if (next instanceof InteractiveActivity) {
            InteractiveActivity board = (InteractiveActivity) next;
            assertTrue(Host.waitFor(() -> board.listView.getAdapter() != null));
        }
        return next;
    }

    private static <T extends BaseActivity> T start(Class<T> screen, Activity from) {
        // Consumes the next activity the source started, and fails unless it is of the expected
        // class.
        Intent next = Host.waitForStarted(from);
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, next).setup().get();
        // Waits until the new screen's remoteService is set.
        assertTrue(Host.waitFor(() -> activity.remoteService != null));
        return activity;
    }

    /** Opens a post's page from the board by tapping its row. */
    private static InteractiveDetailActivity start(Class<InteractiveDetailActivity> screen, InteractiveActivity board, int id) {
        // The row is looked up by id at call time, so it works after the list reloads.
        int row = rowOf(board.listView, id);
        Host.tapItem(board.listView, row);
        return start(screen, board);
    }

    private static int rowOf(ListView list, int id) {
        // Scans the adapter, not the visible children, so rows off screen are found too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((InteractiveMessage) list.getAdapter().getItem(i)).getId() == id) return i;
        }
        throw new AssertionError("post " + id + " not on the board");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
