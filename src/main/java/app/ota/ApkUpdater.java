/*
 * Checks a remote endpoint for a newer APK, downloads it with resumable range requests, checks it
 * by size and MD5, and opens the system package installer. checkForUpdate posts device details. A
 * newer reply goes either to the caller's callback or to submitDownload, which hands the work to a
 * single worker thread. That thread fills in a missing size or MD5 from response headers, resumes
 * any partial file and appends the response body to it. The downloading flag, the apkFile field
 * and the ProgressTracker link that background work to the dialogs: confirming in showUpdateDialog
 * opens showProgressDialog, which the tracker keeps updated while it is open. A SharedPreferences
 * entry remembers the last APK path handed to the installer, so a non-forced install of the same
 * file is not repeated.
 */
package app.ota;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.cloudwebrtc.webrtc.R;
import com.example.new_line.net.bean.OtaRequest;
import com.example.new_line.net.bean.OtaResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import util.ResultCallback;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import api.ApiClient;
import api.CallbackWrapper;

public class ApkUpdater {

    /**
     * Endpoint that checkForUpdate queries; it is public and non-final, so callers can change it
     * before checking.
     */
    public static String queryUrl = "https://app.vendor.example/prod-api/api/V2/Apk/queryOta";

    /**
     * Eager singleton returned by getInstance; with the private constructor it is the only
     * instance, so every caller shares the downloading flag, apkFile and progress state.
     */
    private static final ApkUpdater INSTANCE = new ApkUpdater();

    /**
     * Single worker thread, so submitted downloads run one after another, and the blocking header
     * request in queryAndDownload runs off the calling thread.
     */
    private ExecutorService executor;
    /**
     * Set by prepareDownload; stays null until the first download is prepared, which
     * onCancelInstall checks.
     */
    private File apkFile;
    private final ProgressTracker progress = new ProgressTracker();
    /**
     * Set true in onStart and false on success or failure by the callback built in
     * queryAndDownload; volatile because network callbacks, the UI thread and the executor all
     * touch it.
     */
    private volatile boolean downloading = false;


    private ApkUpdater() {
        this.executor = Executors.newSingleThreadExecutor();
    }


    /**
     * Turns a Base64 digest, such as a Content-MD5 header value, into lowercase hex so it can be
     * compared with the output of computeMd5; null or empty input gives "". For example, the two
     * bytes 0x0f and 0xa0 give "0fa0".
     */
    public static String base64ToHex(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return "";
        }
        byte[] raw = Base64.getDecoder().decode(base64);
        StringBuilder hex = new StringBuilder();
        for (byte b : raw) {
            // For a negative byte, %02x prints the unsigned value, so -1 becomes "ff" and every
            // byte yields exactly two characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }


    /**
     * Requests the bytes from apkDownloadRange onward and appends them to path, feeding progress
     * to the tracker. After the stream ends it calls onSuccess, then checks the whole file and
     * installs it only if size and MD5 match. Nothing starts if a download is already marked as
     * running or the size is not known.
     */
    private void downloadRange(Activity activity,String apkUrl, String path, long apkDownloadRange, long apkSize, String apkMd5, boolean forceInstall, DownloadCallback callback) {
        // apkSize <= 0 is what remains when the header lookup in queryAndDownload failed, so no
        // byte range can be formed.
        if (downloading || apkSize <= 0) {
            Log.println(Log.INFO, "ota-download", apkUrl + " client is in ClientDownloading apkSize=" + apkSize);
            return;
        }
        Log.println(Log.INFO, "ota-download", path + " downloading ----from apkDownloadRange=" + apkDownloadRange + "-" + apkSize);
        if (callback != null) {
            callback.onStart();
        }
        File file = new File(path);

        // With 4000 bytes already on disk and apkSize 10000, the header sent is
        // "bytes=4000-10000".
        ApiClient.getService().download("bytes=" + apkDownloadRange + "-" + apkSize, apkUrl).enqueue(new CallbackWrapper<>(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() == null) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                    Log.println(Log.DEBUG, "ota-download", "body=null fail");
                    return;
                }
                Log.println(Log.DEBUG, "ota-download", "body issuccess=" + response.isSuccessful());
                // This is the length of this response body, the remaining range, so percentages
                // count only the bytes fetched in this call.
                long totalSize = response.body().contentLength();
                final byte[] buffer = new byte[3 * 1024 * 1024];
                int len;
                long downloaded = 0;
                Log.println(Log.DEBUG, "ota-download", totalSize + " file=" + path);
                try (InputStream inputStream = response.body().byteStream();
                     FileOutputStream fileOutputStream = new FileOutputStream(file, true);
                ) {
                    Log.println(Log.DEBUG, "ota-download", "保存路径：" + file);
                    int lastProcessProgress = 0;
                    // Resets the tracker to 0 so an open progress dialog does not keep showing a
                    // previous run's value.
                    progress.updateProgress(0, 0, totalSize);
                    while ((len = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, len);
                        downloaded += len;
                        // Example: 2,500,000 of 10,000,000 response bytes gives 25.
                        final int processProgress = (int) ((float) downloaded * 1.0f / totalSize * 100);
                        // Only 1% and multiples of 10 are reported, and lastProcessProgress stops
                        // repeats when several reads land on the same value, so the listener is
                        // not called on every read.
                        if (processProgress == 1 || processProgress % 10 == 0) {
                            if (lastProcessProgress != processProgress) {
                                Log.println(Log.WARN, "ota-download", " progress：" + processProgress);
                                lastProcessProgress = processProgress;
                                progress.updateProgress(processProgress, downloaded, totalSize);
                            }
                        }
                    }
                    Log.println(Log.DEBUG, "ota-download", "success");
                    // onSuccess clears the downloading flag before the MD5 check and the install
                    // below.
                    fileOutputStream.flush();
                    if (callback != null) {
                        callback.onSuccess();
                    }
                    // The file is checked as a whole, so a resumed download passes only if the
                    // earlier bytes plus this range match apkSize and apkMd5. On a mismatch
                    // nothing is installed and the file stays on disk for prepareDownload to deal
                    // with next time.
                    if (isFileValid(file, apkSize, apkMd5)) {
                        installApk(activity, file, forceInstall);
                    }
                } catch (Exception e) {
                    Log.println(Log.DEBUG, "ota-download", "error" + e);
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.println(Log.DEBUG, "ota-download", "fail" + t);
                if (callback != null) {
                    callback.onFailure();
                }
            }
        }));
    }

    /**
     * Lifecycle hooks for one download; queryAndDownload uses them only to drive the downloading
     * flag.
     */
    private interface DownloadCallback {
        void onStart();

        void onSuccess();

        void onFailure();
    }

    /**
     * Places the APK in the app's external files directory under the URL's last path segment. If
     * the file there is already complete and matches, it installs at once; otherwise it picks a
     * resume offset and calls downloadRange.
     */
    private void prepareDownload(Activity activity,String apkUrl, long apkSize, String apkMd5, boolean forceInstall, DownloadCallback callback) {
        String downloadFilePath = activity.getExternalFilesDir(null).getAbsolutePath() + File.separator + fileNameFromUrl(apkUrl);
        File file = new File(downloadFilePath);
        long apkDownloadRange = 0;
        if (isFileValid(file, apkSize, apkMd5)) {
            installApk(activity, file, forceInstall);
            return;
        }
        //client download
        if (downloading) {
            Log.println(Log.INFO, "ota-download", apkUrl + " client is in ClientDownloading ");
            return;
        }
        apkFile = file;
        // A file shorter than a known apkSize resumes from its length: 6000 bytes on disk with
        // apkSize 10000 resumes at 6000. A file that is as long or longer, which has already
        // failed isFileValid, or any file when the size is unknown, is deleted and fetched from
        // byte 0.
        if (apkFile.exists()) {
            if (apkSize > 0 && apkFile.length() < apkSize) {
                apkDownloadRange = apkFile.length();
            } else {
                apkFile.delete();
            }
        }
        downloadRange(activity,apkUrl, downloadFilePath, apkDownloadRange, apkSize, apkMd5, forceInstall, callback);
    }

    /**
     * Runs on the executor. When size or MD5 is missing, it blocks on a header request to fill
     * them in, then calls prepareDownload with a callback that maintains the downloading flag.
     */
    private void queryAndDownload(Activity activity,String apkUrl, long size, String md5, boolean forceInstall) {
        if (downloading) {
            Log.println(Log.INFO, "ota-download", apkUrl + " client is in ClientDownloading ");
            return;
        }
        if (size <= 0 || TextUtils.isEmpty(md5)) {
            try {
                // A blocking execute() is used because runDownload, the only caller, runs on the
                // executor thread.
                Response<Void> response = ApiClient.getService().fetchHeaders(apkUrl).execute();
                // A missing or non-numeric Content-Length throws and is caught below, leaving size
                // unchanged; downloadRange then refuses to start while size is still <= 0.
                size = Long.parseLong(response.headers().get("Content-Length"));
                // Content-MD5 holds the digest in Base64, so it is turned into hex to match
                // computeMd5.
                md5 = base64ToHex(response.headers().get("Content-MD5"));
                Log.println(Log.INFO, "ota-download", md5 + " get size=" + size);
            } catch (Exception e) {
                Log.println(Log.DEBUG, "ota-download", "fail=" + e);
            }
        }
        Log.println(Log.INFO, "ota-download", apkUrl + " client check download");
        prepareDownload(activity,apkUrl, size, md5, forceInstall, new DownloadCallback() {
            @Override
            public void onStart() {
                downloading = true;
            }

            @Override
            public void onSuccess() {
                downloading = false;
            }

            @Override
            public void onFailure() {
                downloading = false;
            }
        });

    }

    /**
     * Opens the progress dialog unless the tracker already shows 100, starts a forced-install
     * download if none is running, then closes the update dialog.
     */
    private void onUpdateConfirmed(Activity activity, OtaResponse updateInfo, Dialog dialog, View v) {
        if (progress.getProgress() != 100) {
            showProgressDialog(activity);
        }
        if (!downloading) {
            // forceInstall is true here, so installApk proceeds even when this path was already
            // recorded by an earlier install or by onCancelInstall.
            submitDownload(activity, updateInfo.apkFileUrl, updateInfo.apkFileSize, updateInfo.apkFileMd5,true);
        }
        dialog.dismiss();
    }

    private static void onLaterClicked(Dialog dialog, View v) {
        dialog.dismiss();
    }


    private static void onCancelClicked(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Records the current APK path as already offered, so a later non-forced installApk on the
     * same file returns without opening the installer.
     */
    private void onCancelInstall(Activity activity, Dialog dialog, View v) {
        SharedPreferences preferences = activity.getSharedPreferences("ota", Context.MODE_PRIVATE);
        // apkFile is null until the download task has picked the file; there is nothing to record then.
        if (apkFile != null) {
            preferences.edit().putString("install_path", apkFile.getAbsolutePath()).apply();
        }
        Log.d("ota_download", "cancel ，donot install");
        dialog.dismiss();
    }

    /**
     * 显示更新对话框
     */
    public void showUpdateDialog(Activity activity, OtaResponse updateInfo) {
        // With forceUpdate, the later button and its divider are hidden and the dialog cannot be
        // cancelled, so confirming is the only way to close it.
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_update, null);
        dialog.setContentView(view);
        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.update_title);
        TextView message = view.findViewById(io.flutter.plugins.sharedpreferences.R.id.message);
        // The release-note template is used only when the server sent a note.
        if (TextUtils.isEmpty(updateInfo.releaseNote)) {
            message.setText(activity.getString(R.string.update_message_no_note, updateInfo.apkVersionName));
        } else {
            message.setText(activity.getString(R.string.update_message, updateInfo.apkVersionName, updateInfo.releaseNote));
        }
        Button confirm = view.findViewById(R.id.btn_confirm);
        Button cancel = view.findViewById(R.id.btn_cancel);
        confirm.setText(R.string.update_confirm);
        confirm.setOnClickListener(v -> onUpdateConfirmed(activity, updateInfo, dialog, v));
        cancel.setOnClickListener(v -> onLaterClicked(dialog, v));
        view.findViewById(R.id.btn_divider).setVisibility(updateInfo.forceUpdate ? View.GONE : View.VISIBLE);
        cancel.setVisibility(updateInfo.forceUpdate ? View.GONE : View.VISIBLE);
        dialog.setCancelable(!updateInfo.forceUpdate);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.show();
    }

    /**
     * 显示下载进度对话框
     */
    public void showProgressDialog(Activity activity) {
        // Registers a listener on the shared tracker so the running download refreshes this
        // dialog's text and bar. The listener is cleared on dismiss, so the views of a closed
        // dialog are no longer updated.
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_progress, null);
        dialog.setContentView(view);
        TextView title = view.findViewById(R.id.progress_title);
        title.setText(activity.getString(R.string.update_title));
        TextView message = view.findViewById(R.id.progress_message);
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        message.setText(activity.getString(R.string.downloading));
        // Starts from the tracker's last value, which matters when the dialog is reopened while a
        // download is running.
        progressBar.setProgress(progress.getProgress());
        progress.setListener(new ProgressListener() {
            @Override
            public void onProgress(int progress, long downloaded, long total) {
                message.setText(activity.getString(R.string.download_progress, formatSize(downloaded), formatSize(total)));
                progressBar.setProgress(progress);
            }
        });
        Button confirm = view.findViewById(R.id.btn_confirm);
        Button cancel = view.findViewById(R.id.btn_cancel);
        // Either button closes only the dialog and the download continues; the cancel button also
        // marks the file so a later non-forced install skips it.
        confirm.setOnClickListener((v) -> onCancelClicked(dialog, v));
        cancel.setOnClickListener((v) -> onCancelInstall(activity, dialog, v));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                progress.clearListener();
            }
        });
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.show();
    }

    /**
     * 检查更新并下载
     */
    public void checkForUpdate(Activity activity, ResultCallback<OtaResponse, Boolean> callback) {
        Log.println(Log.VERBOSE, "ota-download client", "updateApk request_ing  ====");
        // Posts the device and build details to queryUrl. A failure, an empty reply, or a reply
        // whose apkVersionCode is not above 2019 gives callback.apply(null). A newer reply goes to
        // the callback when there is one; only when there is no callback is the download started
        // directly, using the server's forceUpdate flag.
        ApiClient.getService().queryOta(queryUrl, buildOtaRequest()).enqueue(new Callback<OtaResponse>() {
            @Override
            public void onResponse(Call<OtaResponse> call, Response<OtaResponse> response) {
                if (response.isSuccessful()) {
                    OtaResponse otaResponse = response.body();
                    Log.println(Log.ERROR, "ota-download client", "apk_update detect ====" + otaResponse);
                    if (otaResponse != null && !TextUtils.isEmpty(otaResponse.apkFileUrl)) {
                        // 2019 is the versionCode that buildOtaRequest reports, so this rejects
                        // anything not newer than the running build.
                        if (otaResponse.apkVersionCode <= 2019) {
                            if (callback != null) {
                                callback.apply(null);
                            }
                        } else if (callback != null) {
                            callback.apply(otaResponse);
                        } else {
                            Log.println(Log.VERBOSE, "ota-download client", "apk_update checkAndDownloadApk  ====" + otaResponse.apkFileUrl);
                            submitDownload(activity, otaResponse.apkFileUrl, otaResponse.apkFileSize, otaResponse.apkFileMd5,otaResponse.forceUpdate);
                            Log.println(Log.VERBOSE, "ota-download client", "apk_update info  ====" + otaResponse.apkVersionName + otaResponse.releaseNote);
                        }
                    } else {
                        if (callback != null) {
                            callback.apply(null);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.apply(null);
                    }

                    Log.println(Log.ERROR, "ota-download client", "apk_update not detect ====" + response.code() + "/" + response.body());
                }
            }

            @Override
            public void onFailure(Call<OtaResponse> call, Throwable t) {
                if (callback != null) {
                    callback.apply(null);
                }
                t.printStackTrace();
                Log.println(Log.ERROR, "ota-download client", "apk_update Failure ====" + t.getMessage());
            }
        });
    }

    /**
     * Integer division truncates: 1,572,864 bytes gives "1MB", and anything under 1 MiB gives
     * "0MB".
     */
    String formatSize(long bytes) {
        long mb = bytes / 1024 / 1024;
        return mb + "MB";
    }

    public static ApkUpdater getInstance() {
        return INSTANCE;
    }

    /**
     * Streams the file through MD5 in 1 KB chunks and returns the digest as 32 lowercase hex
     * characters, the same form that base64ToHex produces.
     */
    public static String computeMd5(String filePath) throws Exception {
        InputStream fis = new FileInputStream(filePath);
        byte[] buffer = new byte[1024];
        MessageDigest md = MessageDigest.getInstance("MD5");
        int numRead;
        do {
            numRead = fis.read(buffer);
            if (numRead > 0) {
                md.update(buffer, 0, numRead);
            }
        } while (numRead != -1);
        fis.close();
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private String fileNameFromUrl(String apkFileUrl) {
        // Returns the text after the last '/', so "…/app-release.apk" gives "app-release.apk". A
        // URL with no '/' is returned whole, because lastIndexOf gives -1.
        return apkFileUrl.substring(apkFileUrl.lastIndexOf("/") + 1);
    }

    private OtaRequest buildOtaRequest() {
        // The versionCode set here is the value that checkForUpdate compares the reply against.
        OtaRequest otaRequest = new OtaRequest();
        otaRequest.brandName = Build.BRAND;
        otaRequest.model = Build.MODEL;
        otaRequest.os = "Android";
        otaRequest.osVersion = Build.VERSION.SDK_INT;
        // The true argument asks for the daylight-saving form of the zone's short name.
        otaRequest.currentTimeZone = TimeZone.getDefault().getDisplayName(true, TimeZone.SHORT);
        otaRequest.versionName = "2.0.1.9";
        otaRequest.versionCode = 2019;
        otaRequest.packageName = "com.newline.castpro.client";
        Log.println(Log.DEBUG, "ota-download client", otaRequest.toString());
        return otaRequest;
    }

    /**
     * Creates the parent directory if it is missing so later writes can succeed. Returns true only
     * when the file exists, its length equals a positive apkSize, and both digests are non-empty
     * and equal ignoring case; an error while reading the file counts as a mismatch.
     */
    private boolean isFileValid(File file, long apkSize, String apkMd5) {
        File apkDir = file.getParentFile();
        if (!apkDir.exists()) {
            apkDir.mkdirs();
            Log.println(Log.INFO, "ota-download", file + " dir create");
        }
        // Check if file is already downloaded
        if (file.exists() && apkSize > 0 && file.length() == apkSize) {
            String md5 = "";
            try {
                md5 = ApkUpdater.computeMd5(file.getAbsolutePath());
            } catch (Exception e) {

                Log.println(Log.DEBUG, "ota-download", "MD5Check error =" + e.getMessage());
            }
            Log.println(Log.DEBUG, "ota-download", "MD5Check " + md5 + "==" + apkMd5);
            if (TextUtils.isEmpty(md5) || TextUtils.isEmpty(apkMd5)) {
                Log.d("ota_download_fail", "md5_status null");
            } else if (!md5.equalsIgnoreCase(apkMd5)) {
                Log.d("ota_download_fail", "md5_status wrong");
            } else {
                Log.d("ota_download_success", "md5_status ok");
                return true;
            }
        }
        return false;
    }

    private void runDownload(Activity activity,String apkUrl, long apkSize, String apkMd5, boolean forceInstall) {
        // Runs on the executor thread, queued by submitDownload.
        queryAndDownload(activity,apkUrl, apkSize, apkMd5, forceInstall);
    }

    private void submitDownload(Activity activity,String apkUrl, long apkSize, String apkMd5, boolean forceInstall) {
        // Returns at once if a download is already marked as running; otherwise queues it on the
        // single worker thread.
        if (downloading) {
            Log.println(Log.INFO, "ota-download", apkUrl + " client is in ClientDownloading ");
            return;
        }
        executor.submit(()->runDownload(activity,apkUrl,apkSize,apkMd5,forceInstall));
    }

    /**
     * When not forced, returns if this path was the last one recorded, by an earlier install or by
     * onCancelInstall. Otherwise it records the path first, then opens the system installer
     * through a FileProvider content URI.
     */
    public void installApk(Activity activity, File file, boolean forceInstall) {
        SharedPreferences preferences = activity.getSharedPreferences("ota", Context.MODE_PRIVATE);
        String lastInstallPath = preferences.getString("install_path", "");
        Log.d("ota_download", "last install" + lastInstallPath);
        Log.d("ota_download", "current install" + file);
        Log.d("ota_download", "install forceUpdate" + forceInstall);
        if (!forceInstall && lastInstallPath.equals(file.getAbsolutePath())) {
            return;
        }
        preferences.edit().putString("install_path", file.getAbsolutePath()).apply();
        Log.println(Log.INFO, "ota-install", "has permission to request install");
        final Uri fileUri = FileProvider.getUriForFile(activity, "com.example.android.new_line", file);
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without this grant, the installer activity could not read the content URI served by the
        // provider.
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        installIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        activity.startActivity(installIntent);
    }
}
