/*
 * Checks what happens when the reader is left. For a book not on the shelf, the back key opens a
 * dialog: its add button puts the book on the logged-in user's server shelf, and its cancel button
 * just closes the reader. A shelved book closes at once, once an open panel has been dismissed.
 * Pausing must save the reading record, and the font and settings buttons must start their
 * screens. Tests that inspect the server shelf first log in over HTTP to get a token.
 */
package com.beldarix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.beldarix.R;
import com.beldarix.activity.ReadActivity;
import com.beldarix.activity.SettingActivity;
import com.beldarix.activity.SettingFontActivity;
import com.beldarix.bean.BookSaveReadRecord;
import com.beldarix.db.EBookHelper;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.view.AddBookCaseDialog;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import bookserver.BookServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LeaveReaderTest extends ReaderTestBase {

    /** 用替身服务器里的帐号登录, 把 token 存起来 */
    static String login(String name, String password) throws Exception {
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("chname", name);
        // The password is sent as its MD5, and sign is computed over the two fields already in the
        // map.
        form.put("chpass", BookServer.md5(password));
        form.put("sign", BookServer.sign(form));
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            // LinkedHashMap keeps insertion order, so the body reads chname=..&chpass=..&sign=..,
            // with & only between pairs.
            body.append(body.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        HttpURLConnection conn = (HttpURLConnection) new URL("http://app1.ebook.example/app/user_api.php?act=login").openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            in.transferTo(reply);
        }
        // The reply is parsed as UTF-8 JSON. Its token is stored in the app's preferences and also
        // returned so the test can query that user's server shelf.
        String token = new JSONObject(reply.toString("UTF-8")).getString("token");
        SharedPreferencesUtils.setToken(RuntimeEnvironment.getApplication(), token);
        return token;
    }

    static void back(ReadActivity reader) {
        // Calls onKeyDown directly instead of dispatching, then idles 10 ms so that posted work,
        // such as showing the dialog, can run.
        reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(10);
    }

    static void press(Dialog dialog, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<View>();
        // findViewsWithText collects every view in the dialog whose text matches label, and only
        // the Button matches are clicked.
        dialog.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button) {
                view.performClick();
            }
        }
        idle(10);
    }

    @Test
    public void backOffersToShelveTheBookAndAddsIt() throws Exception {
        String token = login("tester02", "test456");
        ReadActivity reader = open(book(), null);
        back(reader);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        press(dialog, "加入书架");
        // Adding to the shelf does not finish at once, so both the server shelf holding book 1001
        // and the activity finishing are polled.
        waitUntil(() -> server.shelf(token).contains("1001"));
        waitUntil(() -> reader.isFinishing());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backCanJustCloseTheReader() throws Exception {
        String token = login("tester02", "test456");
        ReadActivity reader = open(book(), null);
        back(reader);
        press(ShadowDialog.getLatestDialog(), "取消");
        assertTrue(reader.isFinishing());
        // Cancel finishes the reader immediately and leaves the server shelf empty.
        assertTrue(server.shelf(token).isEmpty());
    }

    @Test
    public void backLeavesAtOnceWhenTheBookIsOnTheShelf() {
        new EBookHelper(RuntimeEnvironment.getApplication()).saveBookcase(book());
        ReadActivity reader = open(book(), null);
        // 目录面板开着时, 返回键先关面板
        reader.toggleSlidingView();
        // With the panel open, the first back only closes it. The second back finishes, and no
        // shelf dialog appears because the book is already in the local bookcase.
        back(reader);
        assertFalse(reader.isFinishing());
        back(reader);
        assertTrue(reader.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AddBookCaseDialog);
    }

    @Test
    public void readingRecordIsSavedForTheShelf() {
        bigText();
        ReadActivity reader = open(book(), chapter("100102"));
        reader.getChapterReader().nextPage();
        int offset = reader.getChapterReader().getPageOffset();
        // Pausing the activity writes the record. It must hold the chapter that was opened and the
        // offset of the page after nextPage.
        controller.pause();
        BookSaveReadRecord record = new EBookHelper(RuntimeEnvironment.getApplication()).getBookSaveRecord("1001");
        assertEquals("100102", record.getChapterid());
        assertEquals(offset, record.getPosition());
    }

    @Test
    public void fontAndSettingsButtonsOpenTheirScreens() {
        ReadActivity reader = open(book(), null);
        reader.readMenu.toggleMenu();
        click(reader, R.id.read_menu_othersetting_button);
        click(reader, R.id.read_toolbar_font_button);
        // Each getNextStartedActivity takes one queued intent, so the font and settings intents
        // are checked in click order.
        Intent font = shadowOf(reader).getNextStartedActivity();
        assertEquals(SettingFontActivity.class.getName(), font.getComponent().getClassName());
        click(reader, R.id.read_toolbar_settings_button);
        Intent settings = shadowOf(reader).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
    }
}
