/*
 * Tests the app's over-the-air update flow against a local HTTP server that answers every POST
 * with the JSON held in reply and every GET with the apk bytes from the Range offset onward. Every
 * GET's Range header is recorded in ranges. Each test sends "checkForUpdate" over the Flutter
 * COMMANDS channel as Dart would, then checks the dialogs, the downloaded file and any started
 * activity. setUp points ApkUpdater.queryUrl at the server before it builds the activity.
 */
package app.ota;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.Await;
import com.example.new_line.MainActivity;
import com.example.new_line.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import io.flutter.plugin.common.MethodChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {
    /**
     * Filled from a Random seeded with 5, so the bytes, and with them their MD5, are the same on
     * every run.
     */
    private final byte[] apk = new byte[200_000];
    /**
     * Written by the server's handler thread and read by the test thread, which is why a
     * concurrent list is used.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Read on the server thread, so volatile makes the test thread's writes visible there; an
     * empty string yields a response with no body.
     */
    private volatile String reply = "";
    private HttpServer server;
    private String base;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        new Random(5).nextBytes(apk);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The one "/" context catches every path, so queryOta and files/... URLs reach the same
        // handler, which tells them apart by method only.
        server.createContext("/", ex -> {
            byte[] body;
            int code = 200;
            if (ex.getRequestMethod().equals("POST")) {
                body = reply.getBytes(StandardCharsets.UTF_8);
            } else {
                String range = ex.getRequestHeaders().getFirst("Range");
                ranges.add(range);
                // For "bytes=70000-200000", characters 6 up to the dash give 70000; the end value
                // is ignored and the body always runs to the end of the apk.
                int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                body = Arrays.copyOfRange(apk, from, apk.length);
                code = 206;
            }
            // A length of -1 tells HttpServer that no body follows, which is the case for an empty
            // reply.
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        ApkUpdater.queryUrl = base + "queryOta";
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void newerVersionConfirmedResumesDownloadAndInstallsOnlyWhenMd5Matches() throws Exception {
        File file = new File(activity.getExternalFilesDir(null), "new.apk");
        // The first 70,000 bytes stand for an interrupted download, so the update is expected to
        // resume from that offset instead of starting over.
        Files.write(file.toPath(), Arrays.copyOf(apk, 70_000));
        setReply(2020, md5(apk), "new.apk");

        // 2020 is answered true and 2019 false in the next test, so the running app's version code
        // lies at or above 2019 and below 2020.
        assertEquals(true, checkForUpdate());
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertEquals("Version 2.0.2.0 is available.\nFixes",
                ((TextView) update.findViewById(R.id.message)).getText().toString());

        update.findViewById(R.id.btn_confirm).performClick();
        // Confirming swaps the update dialog for a different dialog that is showing.
        assertNotSame(update, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Intent[] started = new Intent[1];
        // The install intent is started from a background thread, so the test polls for it.
        Await.until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);

        // Exactly one request, starting at the partial file's length and ending at apkFileSize
        // from the reply.
        assertEquals(List.of("bytes=70000-200000"), ranges);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertEquals("application/vnd.android.package-archive", started[0].getType());
        assertEquals("content://com.example.android.new_line/apk/new.apk", started[0].getData().toString());

        ranges.clear();
        // This MD5 does not match the apk, and the new file name means no partial file exists, so
        // the download starts from byte 0.
        setReply(2021, "0123456789abcdef0123456789abcdef", "bad.apk");
        assertEquals(true, checkForUpdate());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Await.until(() -> !ranges.isEmpty());
        // Waits until no thread named "OkHttp http..." is left, so the download has ended before
        // the file length and the missing intent are checked.
        Await.until(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("OkHttp http")));
        assertEquals(List.of("bytes=0-200000"), ranges);
        // The whole apk is on disk, yet no install is started because its MD5 differs from the
        // reply.
        assertEquals(apk.length, new File(activity.getExternalFilesDir(null), "bad.apk").length());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void versionNotAboveCurrentOrEmptyBodyAnswersFalseWithoutDialog() throws Exception {
        setReply(2019, md5(apk), "old.apk");
        assertEquals(false, checkForUpdate());
        reply = "";
        assertEquals(false, checkForUpdate());
        // Runs any task posted to the main thread, so a dialog shown late would still be seen by
        // the null check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancelInstallBeforeTheDownloadPickedItsFileClosesTheProgressDialog() throws Exception {
        // Sets the singleton's private apkFile to null by reflection, so the progress dialog is
        // shown as if the download had not yet chosen its file.
        Field file = ApkUpdater.class.getDeclaredField("apkFile");
        file.setAccessible(true);
        file.set(ApkUpdater.getInstance(), null);
        ApkUpdater.getInstance().showProgressDialog(activity);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.findViewById(R.id.btn_cancel).performClick();
        assertFalse(progress.isShowing());
    }

    private void setReply(int versionCode, String md5, String name) {
        // apkFileSize is always the full apk length; the URL's path is ignored by the handler.
        reply = "{\"apkFileMd5\":\"" + md5 + "\",\"apkFileSize\":" + apk.length
                + ",\"apkFileUrl\":\"" + base + "files/" + name + "\",\"apkVersionCode\":" + versionCode
                + ",\"apkVersionName\":\"2.0.2.0\",\"releaseNote\":\"Fixes\",\"forceUpdate\":false}";
    }

    private Object checkForUpdate() {
        Object[] answer = new Object[1];
        // The result, the error code, or the text "notImplemented" is stored; a success carrying
        // null would leave answer empty, so the wait below would not see it.
        activity.getFlutterEngine().getDartExecutor().invokeMethod(MainActivity.COMMANDS, "checkForUpdate", null,
                new MethodChannel.Result() {
                    public void success(Object r) { answer[0] = r; }
                    public void error(String c, String m, Object d) { answer[0] = c; }
                    public void notImplemented() { answer[0] = "notImplemented"; }
                });
        Await.until(() -> answer[0] != null);
        return answer[0];
    }

    private static String md5(byte[] data) throws Exception {
        // Signum 1 keeps the digest positive, and %032x pads with zeros so a hash that starts with
        // 0 still has 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }
}
