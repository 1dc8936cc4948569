package com.calnetro.flk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import erpstub.ErpServer;

/**
 * The host's part in the tests: starts the ERP stand-in and points the app at it (its FLK_SETUP
 * server address and wjApp.publicKey), lets wjApp's nested Looper.loop() return under Robolectric,
 * and acts as the user on the modal dialogs the app waits in.
 */
public class AppHost {
    public static ErpServer server;
    public static File files;

    /** The messages of the modal dialogs answered, in order. */
    public static final List<String> shown = new CopyOnWriteArrayList<>();
    private static final ConcurrentLinkedQueue<Consumer<AlertDialog>> answers = new ConcurrentLinkedQueue<>();
    private static Object watchedService;
    private static Thread user;
    private static volatile AlertDialog answered;

    public static void start() throws Exception {
        liftNestedLoops();
        answers.clear();
        shown.clear();
        files = Files.createTempDirectory("flk").toFile();
        server = new ErpServer(files);
        wjApp.publicKey = server.publicKey();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "0123456789abcdef");
        pointAt(server.url());
    }

    public static void pointAt(String url) {
        RuntimeEnvironment.getApplication().getSharedPreferences("FLK_SETUP", 0).edit()
                .putString("FLK_server_url", url).commit();
    }

    public static void stop() throws Exception {
        answers.clear();
        server.stop();
    }

    /** Signs in through the login screen; returns the intent it started, or null. */
    public static Intent signIn(String uid, String pwd) {
        NesLogin login = Robolectric.buildActivity(NesLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(uid);
        ((EditText) login.findViewById(R.id.password)).setText(pwd);
        login.findViewById(R.id.email_sign_in_button).performClick();
        idle();
        return shadowOf(login).getNextStartedActivity();
    }

    /** Opens the screen an intent names, as Android would. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Clicks item i of the popup menu shown last. */
    public static void popup(int i) {
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = find(w.getContentView(), ListView.class);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
    }

    /** Queues what the user does on the next modal dialog the app shows. */
    public static void then(Consumer<AlertDialog> answer) {
        answers.add(answer);
    }

    public static Consumer<AlertDialog> ok() {
        return d -> d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    public static Consumer<AlertDialog> cancel() {
        return d -> d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    /** Types text into the dialog's input box, then presses OK. */
    public static Consumer<AlertDialog> type(String text) {
        return d -> {
            find(d.getWindow().getDecorView(), EditText.class).setText(text);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        };
    }

    /** Picks an item of the dialog's list. */
    public static Consumer<AlertDialog> choose(int which) {
        return d -> d.getListView().performItemClick(null, which, which);
    }

    /** The dialog shown last, and the text of its message. */
    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String message(AlertDialog d) {
        android.widget.TextView tv = d.findViewById(android.R.id.message);
        return tv == null ? null : tv.getText().toString();
    }

    /** Runs what is posted and waits for nothing else; every queued answer must have been used. */
    public static void idle() {
        ShadowLooper.idleMainLooper();
        if (!answers.isEmpty()) throw new AssertionError(answers.size() + " dialog answer(s) not used");
        for (String m : shown) if (m.startsWith("unexpected")) throw new AssertionError(m);
    }

    public static <V extends View> V find(View v, Class<V> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V e = find(((ViewGroup) v).getChildAt(i), type);
                if (e != null) return e;
            }
        }
        return null;
    }

    private static synchronized void liftNestedLoops() throws Exception {
        ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
        Object service = ReflectionHelpers.getField(Shadow.extract(Looper.getMainLooper()), "looperControlService");
        if (service == watchedService) return;
        watchedService = service;
        Class<?> future = Class.forName("org.robolectric.shadows.LooperControlService$PropagatingRunnableFuture");
        Method create = future.getDeclaredMethod("create", Runnable.class, boolean.class);
        create.setAccessible(true);
        Thread watcher = new Thread(() -> {
            Object before = null;
            while (watchedService == service) {
                Object state = ReflectionHelpers.getField(service, "state");
                if ("CRASHED".equals(state.toString()) && before != null) {
                    // the app's handler threw to leave its nested loop: let the loop return instead
                    synchronized ((Object) ReflectionHelpers.getField(service, "lock")) {
                        ReflectionHelpers.setField(service, "state", before);
                    }
                    LinkedBlockingQueue<Object> queue = ReflectionHelpers.getField(service, "controlQueue");
                    try {
                        queue.add(create.invoke(null, (Runnable) () -> { }, false));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } else if (!"CRASHED".equals(state.toString())) {
                    before = state;
                }
                pause(2);
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        if (user == null) {
            user = new Thread(AppHost::actAsUser);
            user.setDaemon(true);
            user.start();
        }
    }

    /** Answers the modal dialogs; one left waiting 3 s with no answer queued is closed and reported. */
    private static void actAsUser() {
        Handler main = new Handler(Looper.getMainLooper());
        AtomicLong posted = new AtomicLong();
        long[] waiting = {0};
        while (true) {
            pause(40);
            // a post still pending after 1 s was dropped with the last test's looper
            long at = posted.get();
            if (at != 0 && System.currentTimeMillis() - at < 1000) continue;
            posted.set(System.currentTimeMillis());
            main.post(() -> {
                posted.set(0);
                AlertDialog d = ShadowDialog.getLatestDialog() instanceof AlertDialog ? dialog() : null;
                if (d == null || !d.isShowing() || d == answered) return;
                Consumer<AlertDialog> answer = answers.poll();
                if (answer == null && waiting[0] == 0) waiting[0] = System.currentTimeMillis();
                if (answer == null && System.currentTimeMillis() - waiting[0] < 3000) return;
                waiting[0] = 0;
                answered = d;
                shown.add(answer == null ? "unexpected: " + message(d) : String.valueOf(message(d)));
                (answer == null ? ok() : answer).accept(d);
            });
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
