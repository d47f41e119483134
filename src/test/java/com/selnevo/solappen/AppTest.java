/*
 * Base class for the Robolectric tests. Before each test it starts a fresh TestServer and points
 * the app's "site" preference at it, and after each test it stops that server. Tests build server
 * answers from the JSON helpers, launch MainActivity, and poll the main looper until background
 * work has landed. The remaining helpers read and tap the newest dialog, check which activity was
 * started next, and run the real ScanQRCode on a generated picture.
 */
package com.selnevo.solappen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selnevo.solappen.activities.MainActivity;
import com.selnevo.solappen.activities.ScanQRCode;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/** What the tests share: the server on localhost that the "site" setting points at, and the way to wait for AsyncTasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected TestServer server;
    protected SharedPreferences prefs;

    /**
     * A new server per test, so requests one test records never leak into the next. It answers
     * "simplelogging" for every test.
     */
    @Before
    public void startServer() throws IOException {
        server = new TestServer().answer("simplelogging", "logged");
        // The same file ChangeSite opens, as ChangeSiteTest shows when the field displays this
        // server's site. commit() writes synchronously before the test continues.
        prefs = app.getSharedPreferences("com.selnevo.solappen.save", Context.MODE_PRIVATE);
        prefs.edit().putString("site", server.site()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds: AsyncTasks work on real threads and post their results to it. */
    public static void waitFor(BooleanSupplier condition) {
        // A 10 second limit, after which the test fails instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs every task posted to the main looper, including onPostExecute calls posted from
            // worker threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that becomes true at the
            // very end still passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // A short sleep gives the worker threads time to finish before the looper is idled
                // again.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the AsyncTasks executed before have handed on their results: execute() runs them one at a time. */
    public static void waitForAsyncTasks() {
        // A one-element array, because the anonymous task can only write to an effectively final
        // local.
        final boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                done[0] = true;
            }
        }.execute();
        // AsyncTask.execute() uses the serial executor, so this empty task finishes only after
        // those queued before it, and its onPostExecute is posted after theirs.
        waitFor(() -> done[0]);
    }

    /** JSON written with single quotes. */
    public static String json(String text) {
        // Turns every apostrophe into a double quote, so "{'a':1}" becomes {"a":1}. Names and
        // values passed through it must not contain apostrophes.
        return text.replace('\'', '"');
    }

    /**
     * One menu entry object, always with Disabled set to 0.
     */
    public static String entry(String displayName, String name, String url, int priority, String imageUrl) {
        return json("{'DisplayName':'" + displayName + "','Name':'" + name + "','Url':'" + url + "','Priority':" + priority
                + ",'Disabled':0,'ImageURL':'" + imageUrl + "'}");
    }

    /**
     * AbmUrl and AgUrl end with the id, so id 3 gives addresses ending in "/3", and the other text
     * fields are empty.
     */
    public static String supplier(int id, String name, String bannerText) {
        return json("{'SupplierID':" + id + ",'Name':'" + name + "','Logotype':'','SupportEmail':'','AppDesign':'','AbmUrl':'http://abm/" + id
                + "','BannerText':'" + bannerText + "','InformationUrl':'','Image':'','AvailableRooms':1,'AgUrl':'http://ag/" + id + "'}");
    }

    /** Start information with these start menu and side menu entries and suppliers, and the extra fields given. */
    public static String startInformation(String startMenu, String sideMenu, String suppliers, String extra) {
        // The three list arguments are already JSON and go inside the brackets as they are, so
        // several items must come comma-joined. extra is single-quoted pairs without braces, such
        // as "'X':1", added after a comma; "" adds nothing.
        return "{\"startMenu\":[" + startMenu + "],\"sideMenu\":[" + sideMenu + "],\"suppliers\":[" + suppliers + "]"
                + (extra.isEmpty() ? "" : "," + json(extra)) + "}";
    }

    /** Starts MainActivity from the launcher intent, the server answering startinformation so, and waits for the start screen. */
    public MainActivity startMain(String startInformation) {
        server.answer("startinformation", startInformation);
        return launch();
    }

    /** Starts MainActivity from the manifest's launcher intent and waits until the start information has loaded. */
    public static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // The intent the manifest declares for the launcher, so the test starts MainActivity the
        // way the system would.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start, postCreate, resume and visible.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Polls through waitFor so the result of the start-information AsyncTask can reach the
        // main thread.
        waitFor(() -> main.findViewById(R.id.slideMenuLayout) != null);
        return main;
    }

    public static android.app.AlertDialog dialog() {
        // Only platform AlertDialogs are returned, for tests that read a title or message from the
        // dialog's shadow.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a button of the newest dialog (platform or androidx). */
    public static void tap(int button) {
        // Casts by type, so the newest dialog must be a platform or androidx AlertDialog.
        Dialog latest = ShadowDialog.getLatestDialog();
        (latest instanceof android.app.AlertDialog ? ((android.app.AlertDialog) latest).getButton(button)
                : ((androidx.appcompat.app.AlertDialog) latest).getButton(button)).performClick();
        // Runs whatever the click posted to the main thread, such as starting another activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the newest dialog, platform or androidx. */
    public static String message() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // null when no dialog is shown or the dialog has no message view.
        TextView view = latest == null ? null : latest.findViewById(android.R.id.message);
        return view == null ? null : view.getText().toString();
    }

    /** Taps the side menu's entry at position. */
    public static void choose(MainActivity main, int position) {
        ((ListView) main.findViewById(R.id.slideMenuList)).performItemClick(null, position, position);
    }

    /** The class name of the next activity that the activity started, and its intent. */
    public static Intent next(Activity activity, Class<?> expected) {
        // Each call takes the next started intent out of the queue, so successive calls see
        // successive starts. A missing start compares as null and fails with both names shown.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** What the real ScanQRCode answers when the camera gives it a picture of a QR code holding content ("": no code). */
    public static Intent scan(String content) throws WriterException {
        // Builds a 200 by 200 picture, one pixel per matrix cell. With empty content the matrix
        // stays all white, which holds no code.
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        BitMatrix code = content.isEmpty() ? new BitMatrix(200) : new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 200, 200);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                picture.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // setup() runs onCreate, which asks for the camera capture.
        ScanQRCode scanner = Robolectric.buildActivity(ScanQRCode.class).setup().get();
        // The capture request the activity just made, needed to route the reply back to it.
        Intent capture = shadowOf(scanner).getNextStartedActivityForResult().intent;
        // Hands the picture back in the "data" extra, as the camera app does, which runs
        // onActivityResult.
        shadowOf(scanner).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        // The intent ScanQRCode passed to setResult before it finished.
        return shadowOf(scanner).getResultIntent();
    }
}
