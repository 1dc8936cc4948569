/*
 * Drives the login screen against the test server, which setUp starts fresh in a new temporary
 * directory and tearDown stops. A dialog answer is queued with AppHost.then before the action that
 * shows the dialog. AppHost.idle fails the test if a queued answer goes unused, or if a dialog had
 * to be answered without one. AppHost.shown collects the answered messages in order, and the tests
 * compare against it. Outcomes are read from wjApp's static fields, the FLK_SETUP preferences and
 * the intents the screen started.
 */
package com.calnetro.flk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Environment;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Log in, set the server address, log in with an NFC card, update the app. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    /**
     * Reads a value the app saved under FLK_SETUP; null when the key was never written.
     */
    private static String prefs(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("FLK_SETUP", 0).getString(key, null);
    }

    /**
     * signIn returns the intent the login screen started. The empty shown list proves the whole
     * sign-in raised no dialog.
     */
    @Test
    public void signsInAndOpensTheMainMenu() {
        Intent next = AppHost.signIn("1001", "abc");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("张三", wjApp.NES_uname);
        assertEquals("1001", prefs("FLK_uid"));
        assertNotNull(wjApp.NES_home_session);
        assertEquals("2", wjApp.GetSetupVal("MP_FP"));
        assertTrue(AppHost.shown.isEmpty());
    }

    /**
     * Each case queues one OK for its error dialog, so the messages reach shown in case order. The
     * last attempt points the app at an address where no server answers, which adds the network
     * error.
     */
    @Test
    public void eachBadLoginShowsItsErrorAndStays() {
        // Each case is work number, password, expected message: a non-numeric number, an empty
        // password, a wrong password and an unknown number.
        String[][] cases = {{"abc", "abc", "工号录入错误!"}, {"1001", "", "请录入密码!"}, {"1001", "xyz", "工号或密码错误!"},
                {"9999", "abc", "工号或密码错误!"}};
        for (String[] c : cases) {
            AppHost.then(AppHost.ok());
            assertNull(c[0], AppHost.signIn(c[0], c[1]));
        }
        AppHost.pointAt("http://127.0.0.1:1/");
        AppHost.then(AppHost.ok());
        assertNull(AppHost.signIn("1001", "abc"));
        assertEquals(Arrays.asList("工号录入错误!", "请录入密码!", "工号或密码错误!", "工号或密码错误!", "网络连接错误!"), AppHost.shown);
    }

    @Test
    public void serverAddressIsSavedAndUsedAfterARestart() {
        String url = AppHost.server.url();
        // Starting from an unreachable address, the setup button's input dialog is answered by
        // typing the real server address.
        AppHost.pointAt("http://127.0.0.1:1/");
        NesLogin login = Robolectric.buildActivity(NesLogin.class).setup().get();
        AppHost.then(AppHost.type(url));
        login.findViewById(R.id.setup).performClick();
        AppHost.idle();
        assertEquals(url, prefs("FLK_server_url"));
        // Clearing the in-memory address makes the next sign-in take it from the saved preference,
        // as after a restart.
        wjApp.NES_server_url = null;
        assertNotNull(AppHost.signIn("1002", "123"));
        assertEquals(url, wjApp.NES_server_url);
    }

    /**
     * Builds the login screen from an NFC tech-discovered intent carrying a mock tag with the
     * given id, one technology entry and one empty extras bundle, then runs the looper.
     */
    private static NesLogin tagLogin(byte[] id) {
        Bundle[] extras = {new Bundle()};
        Tag tag = Tag.createMockTag(id, new int[]{1}, extras, 0);
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        NesLogin login = Robolectric.buildActivity(NesLogin.class, intent).setup().get();
        AppHost.idle();
        return login;
    }

    @Test
    public void cardLoginTakesTheWorkNumberTheServerAnswers() {
        // The server maps this four-byte id to work number 1001. The two-byte id below is unknown,
        // so it shows the invalid-card message and starts nothing.
        NesLogin login = tagLogin(new byte[]{0x04, (byte) 0xa1, (byte) 0xb2, (byte) 0xc3});
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1001", wjApp.NES_uid);
        assertEquals("张三", wjApp.NES_uname);

        AppHost.then(AppHost.ok());
        login = tagLogin(new byte[]{0x01, 0x02});
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(Arrays.asList("无效的卡!"), AppHost.shown);
    }

    /**
     * Raising the server's app version to 1.1 makes login offer an update. The bytes written under
     * AppHost.files are what the download must deliver.
     */
    @Test
    public void newVersionIsDownloadedAndInstalledOnYes() throws Exception {
        AppHost.server.db.createStatement().execute("update stub_app set version='1.1'");
        Files.write(new File(AppHost.files, "FLK.apk").toPath(), new byte[]{'P', 'K', 3, 4});
        AppHost.then(AppHost.ok());
        // Built by hand rather than through signIn so the login activity stays in reach for the
        // isFinishing check.
        NesLogin login = Robolectric.buildActivity(NesLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("1001");
        ((EditText) login.findViewById(R.id.password)).setText("abc");
        login.findViewById(R.id.email_sign_in_button).performClick();
        AppHost.idle();
        assertTrue(AppHost.shown.get(0).startsWith("发现FLK APP新版本:  1.1,\n修正若干问题"));
        File apk = new File(Environment.getExternalStorageDirectory(), "FLK.apk");
        // The download lands in external storage byte for byte. An ACTION_VIEW intent is then
        // started on that file path while the login closes.
        assertArrayEquals(new byte[]{'P', 'K', 3, 4}, Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(apk.getPath(), install.getData().getPath());
        assertTrue(login.isFinishing());
    }

    @Test
    public void updateDeclinedGoesOnAndAFailedDownloadIsReported() throws Exception {
        AppHost.server.db.createStatement().execute("update stub_app set version='1.1'");
        // Cancelling the update offer lets sign-in continue to the main menu.
        AppHost.then(AppHost.cancel());
        assertNotNull(AppHost.signIn("1001", "abc"));

        // The first answer switches the in-memory server address to an unreachable one before
        // accepting the second offer, so the download fails. shown then holds both offers at 0 and
        // 1, the network error at 2 and the upgrade-failed message at 3.
        AppHost.then(d -> {
            wjApp.NES_server_url = "http://127.0.0.1:1/";
            d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        });
        AppHost.then(AppHost.ok());
        AppHost.then(AppHost.ok());
        assertNull(AppHost.signIn("1001", "abc"));
        assertEquals(Arrays.asList("网络连接错误!", "APP升级失败!请重新下载安装!"), AppHost.shown.subList(2, 4));

        // A third attempt, with two OKs queued, ends the same way, and the upgrade-failed message
        // is now entry 5.
        AppHost.then(AppHost.ok());
        AppHost.then(AppHost.ok());
        assertNull(AppHost.signIn("1001", "abc"));
        assertEquals("APP升级失败!请重新下载安装!", AppHost.shown.get(5));
    }
}
