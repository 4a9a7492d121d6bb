/*
 * Runs a web app inside a WebView and connects its pages to device services. onCreate configures
 * the view. Its WebViewClient keeps same-host pages inside and serves __device/ paths through
 * Device. Its WebChromeClient handles media permissions, file choosers and popups. onCreate then
 * loads the first page from a call answer, a share, saved state or the start URL. Permission
 * dialogs and started activities report back through request codes, completing whatever is parked
 * in picking, pendingMedia or pendingCamera. The page reaches the rest (saving files, calls,
 * screen sharing, device media, pending shares) through the Bridge exposed as RaldevioApp, and
 * learns of changes through dispatched window events.
 */
package co.raldevio.workspace;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the web app in a WebView and bridges the device features it needs: file
 * picking, camera capture, downloads, calls, screen sharing and shares from other apps.
 */
public class WebActivity extends Activity {
    /**
     * Computed once from Net's base URL; every same-origin check here compares against it:
     * navigation, intercepted requests, media permission origins, start URLs and popup targets.
     */
    private static final String HOST = Uri.parse(Net.INSTANCE.getBASE() + "/").getHost();
    /**
     * Request codes that tell results apart in onActivityResult and onRequestPermissionsResult;
     * the latter also compares against Device.MEDIA_PERM, so an equal value would run both
     * branches.
     */
    private static final int PICK_FILES = 7, TAKE = 8, CALL_PERM = 41, CAMERA_PERM = 42, SCREEN = 43;
    /**
     * The only web view; the bridge drives it through evaluateJavascript and setFmt.
     */
    private FormatWebView web;
    /**
     * The page's pending file-chooser callback; each one is completed, with null on cancel or
     * failure, before it is dropped, so the file input is not left waiting.
     */
    private ValueCallback<Uri[]> picking;
    /**
     * At most one web media request waits for the runtime permission dialog; a newer one denies
     * the older.
     */
    private PermissionRequest pendingMedia;
    /**
     * File-chooser parameters held while the camera permission dialog is open; the CAMERA_PERM
     * result resumes startCamera with them.
     */
    private WebChromeClient.FileChooserParams pendingCamera;
    private Updater updater;
    /**
     * Set by callStart, read by setCallAudio to decide on the proximity lock, reset when call
     * audio turns off.
     */
    private boolean callVideo;

    /**
     * Null whenever nearEar has not taken a lock; nearEar is its only writer.
     */
    private PowerManager.WakeLock earLock;

    /**
     * Holds a proximity wake lock while a call plays through the earpiece, so the screen
     * turns off against the ear. Not every device supports that lock level; failures are
     * ignored.
     */
    private void nearEar(boolean on) {
        try {
            // Turning on while a lock exists keeps the existing one; turning off without a lock
            // does nothing.
            if (on && earLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                    earLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "raldevio:call");
                    earLock.acquire(4 * 60 * 60 * 1000L); // held for four hours at most
                }
            } else if (!on && earLock != null) {
                // The timed lock may already have expired, and releasing an unheld lock throws, so
                // it is checked first.
                if (earLock.isHeld())
                    earLock.release();
                earLock = null;
            }
        } catch (RuntimeException ignored) {}
    }

    /** Receives screen-share frames and the end of the share from CallService. */
    private final CallService.Sink screenSink = new CallService.Sink() {
        /** One in flight: a slow page must drop frames, not pile them up. */
        private final AtomicBoolean frameBusy = new AtomicBoolean();

        @Override
        public void frame(String jpegBase64) {
            // Claims the single slot; a frame that arrives while one is still being evaluated is
            // dropped.
            if (!frameBusy.compareAndSet(false, true))
                return;
            // The slot is freed only in the evaluation callback, after the page has run the
            // script; the page function is called only if it exists.
            runOnUiThread(() -> web.evaluateJavascript(
                    "window.raldevioScreenFrame && raldevioScreenFrame('" + jpegBase64 + "')",
                    value -> frameBusy.set(false)));
        }

        @Override
        public void ended(String reason) {
            // Runs on whatever thread CallService uses; screenEnded moves to the UI thread itself.
            screenEnded(reason);
        }
    };

    /** Random token that guards the __device/ paths served in shouldInterceptRequest. */
    private final String deviceToken = Long.toHexString(new SecureRandom().nextLong() | Long.MIN_VALUE)
            + Long.toHexString(new SecureRandom().nextLong() | Long.MIN_VALUE);

    /**
     * Text of the last accepted share, "" when there is none.
     */
    private String sharedText = "";
    /**
     * True when no share is pending for the page. takeShare sets it false and shareTaken sets it
     * back. It starts true, so shareInfo returns {} until something is shared.
     */
    private boolean shareOffered = true;

    /**
     * Target files of the last camera capture; onActivityResult checks their lengths to see which
     * one the camera app filled.
     */
    private File shotPhoto, shotVideo;
    /**
     * URIs of the pending share, at most 20; Device.serve also reads them for __device/ requests.
     */
    private final List<Uri> shared = new ArrayList<>();

    /** Tells the page the screen share ended; the reason is stripped to lowercase letters. */
    private void screenEnded(String reason) {
        // The reason goes inside a single-quoted JavaScript literal, so everything except
        // lowercase letters is dropped; for example "Denied!" becomes "enied".
        runOnUiThread(() -> web.evaluateJavascript(
                "window.raldevioScreenEnded && raldevioScreenEnded('"
                        + reason.replaceAll("[^a-z]", "") + "')",
                null));
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first because onIntent, greet and onResume all use it.
        updater = new Updater(this);
        web = new FormatWebView(this);
        web.setBackgroundColor(Color.parseColor("#F5F6F8"));
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        // Multiple windows must be on for window.open and target links to reach onCreateWindow
        // below.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        // The token is appended to the default agent string rather than replacing it.
        s.setUserAgentString(s.getUserAgentString() + " RaldevioApp/1.1.98");

        CookieManager.getInstance().setAcceptCookie(true);
        // Only first-party cookies are kept for this web view.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        // Bridge methods are called on a WebView background thread, which is why those touching
        // views or activities post to runOnUiThread.
        web.addJavascriptInterface(new Bridge(), "RaldevioApp");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Returning true cancels the load here; openOutside has then handed the URL to
                // another app.
                return openOutside(req.getUrl());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Only a failed main-frame load swaps in the offline page; failed subresources are
                // ignored.
                if (req.isForMainFrame())
                    showOffline();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                // Only same-host URLs shaped /__device/<token>/<a>/<b> are handled; for example
                // /__device/abc/x/y splits into [__device, abc, x, y]. Anything else returns null
                // and goes to the network.
                Uri u = req.getUrl();
                if (!HOST.equals(u.getHost()))
                    return null;
                List<String> s = u.getPathSegments();
                if (s.size() != 4 || !"__device".equals(s.get(0)))
                    return null;
                // A wrong token still gets an answer from Device.serve, but with both names
                // emptied. The real token is 32 hex digits: two random longs, each with its top
                // bit set so toHexString always gives 16 digits. It is fresh per activity and
                // handed to the page only through deviceToken().
                if (!deviceToken.equals(s.get(1)))
                    return Device.serve(WebActivity.this, "", "", shared);

                return Device.serve(WebActivity.this, s.get(2), s.get(3), shared);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Each finished load re-announces a pending share, so a page loaded after the
                // share still hears about it.
                if (!shareOffered)
                    tellPageShared();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // The work runs on the UI thread because it may start a permission dialog and
                // touches pendingMedia.
                runOnUiThread(() -> {
                    // Requests without an origin, or from any other host, are denied outright.
                    if (request.getOrigin() == null || !HOST.equals(request.getOrigin().getHost())) {
                        request.deny();
                        return;
                    }
                    List<String> perms = new ArrayList<>();
                    // Maps web resources to runtime permissions; resources other than audio and
                    // video capture add none.
                    for (String res : request.getResources()) {
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res))
                            perms.add(Manifest.permission.RECORD_AUDIO);
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res))
                            perms.add(Manifest.permission.CAMERA);
                    }
                    List<String> needed = new ArrayList<>();
                    for (String p : perms) {
                        if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
                            needed.add(p);
                    }
                    // When nothing is missing, every requested resource is granted as asked,
                    // including unmapped ones.
                    if (needed.isEmpty()) {
                        request.grant(request.getResources());
                    } else {
                        // Denying the older request settles it, so only one request ever waits on
                        // the dialog.
                        if (pendingMedia != null)
                            pendingMedia.deny();
                        pendingMedia = request;
                        requestPermissions(needed.toArray(new String[0]), CALL_PERM);
                    }
                });
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams params) {
                // An earlier chooser that never got a result is completed with null before the new
                // callback replaces it.
                if (picking != null)
                    picking.onReceiveValue(null);
                picking = cb;
                // Capture straight from the camera when the page asks for it.
                if (params.isCaptureEnabled() && startCamera(params))
                    return true;
                // The intent built from the params carries the page's accept types.
                Intent intent = params.createIntent();
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // The page's multiple attribute becomes EXTRA_ALLOW_MULTIPLE; onActivityResult
                // then reads the ClipData.
                if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                try {
                    startActivityForResult(Intent.createChooser(intent, "Choose a file"), PICK_FILES);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // Returning false tells the WebView the callback will not be used, so it is
                    // cleared here as well.
                    picking = null;
                    return false;
                }
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean user, Message msg) {
                // Popups: their first navigation loads in the main web view instead of a second window.
                WebView temp = new WebView(WebActivity.this);
                // The throwaway view exists only to catch the popup's first URL.
                temp.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                        Uri u = req.getUrl();
                        // Same-host URLs load in the main view; openOutside sends anything else to
                        // another app.
                        if (!openOutside(u))
                            web.loadUrl(u.toString());
                        // The popup view is destroyed after its first navigation; returning true
                        // stops it loading anything.
                        v.destroy();
                        return true;
                    }
                });
                ((WebView.WebViewTransport) msg.obj).setWebView(temp);
                // Hands the throwaway view back to the opener that asked for the window.
                msg.sendToTarget();
                return true;
            }
        });

        // Downloads go to disk, blob and data URLs included.
        web.setDownloadListener(
                (url, ua, cd, mimetype, len) -> download(url, ua, cd, mimetype));

        // A call being answered, a share that brought us here, the last page, or home.
        boolean tookShare = takeShare(getIntent());
        // Set on the intent when an incoming call is answered from outside the app.
        String answerAcc = getIntent().getStringExtra("answer");
        // The account id must be 1 to 64 letters, digits or hyphens, because it is pasted into a
        // notification tag and a URL.
        if (answerAcc != null && answerAcc.matches("[A-Za-z0-9-]{1,64}")) {
            // Lets the activity show over the lock screen and wake the display (API 27+).
            if (android.os.Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            }
            // The extra is removed so a recreated screen restores the page instead of answering again.
            getIntent().removeExtra("answer");
            // The call is answered here, so its notification goes.
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null)
                nm.cancel("call-" + answerAcc, ("call-" + answerAcc).hashCode());
            String base = startUrl(getIntent());
            web.loadUrl(base.contains("#") ? base.replaceFirst("#", "?answer=" + answerAcc + "#")
                    : base + "?answer=" + answerAcc);
        } else if (savedInstanceState != null && !tookShare) {
            // Saved history is restored only when no new share arrived; a share opens the messages
            // page instead.
            web.restoreState(savedInstanceState);
        } else {
            web.loadUrl(tookShare ? Net.INSTANCE.getBASE() + "/#/messages" : startUrl(getIntent()));
        }
        // Updater sees the launch intent before greet, and Push starts last, once the web view is
        // loaded.
        updater.onIntent(getIntent());
        updater.greet();
        Push.start(this, web);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards resume to the updater.
        updater.onResume();
    }

    /** Version name of an installed package, or "" when it is not installed. */
    private String versionOf(String pkg) {
        try {
            return getPackageManager().getPackageInfo(pkg, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private String startUrl(Intent intent) {
        // Intent data is used only when it points at HOST; for example, a link to another host
        // falls back to BASE + "/".
        Uri data = (intent != null) ? intent.getData() : null;
        return (data != null && HOST.equals(data.getHost())) ? data.toString() : Net.INSTANCE.getBASE() + "/";
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Order matters: the updater may claim the intent first, then call actions, then shares;
        // only then does plain data navigate.
        super.onNewIntent(intent);
        if (updater.onIntent(intent))
            return;
        if (takeCall(intent))
            return;
        if (takeShare(intent)) {
            // The open page picks the share up through shareInfo().
            tellPageShared();
            return;
        }
        // A relaunch without data keeps the current page.
        if (intent.getData() != null)
            web.loadUrl(startUrl(intent));
    }

    private boolean takeCall(Intent intent) {
        if (intent == null)
            return false;
        // Hangup from the call notification.
        if (intent.getBooleanExtra("hangup", false)) {
            // The flag is removed so a redelivered intent does not hang up again.
            intent.removeExtra("hangup");
            // Calls hangup only if the page defines it; otherwise nothing happens.
            web.evaluateJavascript("window.W && W.call && W.call.hangup && W.call.hangup()",
                    null);
            return true;
        }
        String acc = intent.getStringExtra("answer");
        if (acc == null || !acc.matches("[A-Za-z0-9-]{1,64}"))
            return false;
        // Removed so handling the same intent again does not answer twice.
        intent.removeExtra("answer");
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null)
            nm.cancel("call-" + acc, ("call-" + acc).hashCode());
        String base = startUrl(intent);
        // With no '#', replaceFirst leaves the URL unchanged, so the contains check below falls
        // back to appending the query.
        String url = base.replaceFirst("#", "?answer=" + acc + "#");
        if (!url.contains("?answer="))
            url = base + "?answer=" + acc;
        // Join in the open page if it can, otherwise load the answer URL.
        String target = url;
        // evaluateJavascript returns JSON, so the string ok arrives as "\"ok\"". Anything else,
        // including a page without W.call.join, loads the answer URL.
        web.evaluateJavascript(
                "(function(){if(window.W&&W.call&&W.call.join){W.call.join('" + acc
                        + "');return 'ok'}return ''})()",
                value -> {
                    if (!"\"ok\"".equals(value))
                        web.loadUrl(target);
                });
        return true;
    }

    private boolean takeShare(Intent intent) {
        if (intent == null)
            return false;
        String a = intent.getAction();
        // Only ACTION_SEND and ACTION_SEND_MULTIPLE count as shares.
        if (!Intent.ACTION_SEND.equals(a) && !Intent.ACTION_SEND_MULTIPLE.equals(a))
            return false;
        // The previous share is kept so it can be restored if this intent carries nothing usable.
        ArrayList<Uri> before = new ArrayList<>(shared);
        String textBefore = sharedText;
        shared.clear();
        if (Intent.ACTION_SEND.equals(a)) {
            // A single stream that is not a Uri is ignored.
            Object s = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (s instanceof Uri)
                shared.add((Uri) s);
        } else {
            // Only Uri items are kept, and only the first 20 of them.
            ArrayList<?> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (many != null) {
                for (Object o : many) {
                    if (o instanceof Uri && shared.size() < 20)
                        shared.add((Uri) o);
                }
            }
        }
        CharSequence t = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        sharedText = (t == null) ? "" : t.toString();
        // An intent with neither streams nor text leaves the earlier share untouched and is not
        // taken.
        if (shared.isEmpty() && sharedText.isEmpty()) {
            shared.addAll(before);
            sharedText = textBefore;
            return false;
        }
        // Marks the share as pending until the page calls shareTaken.
        shareOffered = false;
        return true;
    }

    private void tellPageShared() {
        // The page answers by calling shareInfo() on the bridge.
        web.evaluateJavascript("window.dispatchEvent(new Event('raldevio-share'))", null);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // Each resource is re-checked after the dialog, and only those whose permission is now
        // held are granted. For example, if audio and video were asked and only the microphone was
        // allowed, just RESOURCE_AUDIO_CAPTURE is granted. Unmapped resources are dropped here.
        if (code == CALL_PERM && pendingMedia != null) {
            List<String> grant = new ArrayList<>();
            for (String res : pendingMedia.getResources()) {
                String p = PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)
                        ? Manifest.permission.RECORD_AUDIO
                        : PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)
                                ? Manifest.permission.CAMERA
                                : null;
                if (p != null && checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED)
                    grant.add(res);
            }
            if (grant.isEmpty())
                pendingMedia.deny();
            else
                pendingMedia.grant(grant.toArray(new String[0]));
            // Cleared after either answer so a later result cannot settle it twice.
            pendingMedia = null;
        }
        // Parameters are taken and cleared first, so a second result for the same code does
        // nothing.
        if (code == CAMERA_PERM && pendingCamera != null) {
            WebChromeClient.FileChooserParams params = pendingCamera;
            pendingCamera = null;
            // A refused camera or a failed capture start completes the chooser with null instead
            // of leaving it open.
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || !startCamera(params)) {
                if (picking != null) {
                    picking.onReceiveValue(null);
                    picking = null;
                }
            }
        }
        // Any result for request code MEDIA_PERM is passed on to the page as a
        // raldevio-media-perm event; the results themselves are not sent.
        if (code == Device.MEDIA_PERM)
            web.evaluateJavascript("window.dispatchEvent(new Event('raldevio-media-perm'))", null);
    }

    /** Opens anything off our host in another app; blob, data and about URLs stay in the web view. */
    private boolean openOutside(Uri u) {
        // A URI without a scheme is treated as the empty scheme and so leaves the app.
        String scheme = (u.getScheme() == null) ? "" : u.getScheme();
        boolean http = "https".equals(scheme) || "http".equals(scheme);
        // Only http or https on HOST stays inside; the same host under another scheme does not.
        if (http && HOST.equals(u.getHost()))
            return false;
        if ("blob".equals(scheme) || "data".equals(scheme) || "about".equals(scheme))
            return false;
        try {
            // Returns true even when no app accepts the link, so the web view never loads it.
            startActivity(new Intent(Intent.ACTION_VIEW, u));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app can open this link.", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    private void download(String url, String ua, String contentDisposition, String mimetype) {
        // The file name comes from the URL, Content-Disposition and MIME type together.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        if (url.startsWith("blob:")) {
            // Blob URLs only exist inside the page, so the page reads the blob and hands it to save().
            String js = "(async()=>{try{const b=await (await fetch('" + url
                    + "')).blob();const r=new FileReader();r.onload=()=>RaldevioApp.save(r.result.split(',')[1],"
                    + quote(fileName) + ",b.type||" + quote(mimetype)
                    + ");r.readAsDataURL(b);}catch(e){RaldevioApp.fail(String(e))}})()";
            // The script reports back through RaldevioApp.save or RaldevioApp.fail on the bridge
            // thread.
            web.evaluateJavascript(js, null);
            return;
        }
        if (url.startsWith("data:")) {
            // Everything after the first comma goes to save as the base64 payload; for example,
            // "data:image/png;base64,AAAA" passes "AAAA".
            int comma = url.indexOf(',');
            // Bridge keeps no state, so a fresh instance works; here save runs on the calling
            // thread.
            new Bridge().save(url.substring(comma + 1), fileName, mimetype);
            return;
        }
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
        // DownloadManager needs the session cookie to fetch the file.
        req.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
        // Sends the web view's agent string so the server sees the same client.
        req.addRequestHeader("User-Agent", ua);
        req.setMimeType(mimetype);
        req.setTitle(fileName);
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file lands in the public Downloads folder under the guessed name.
        req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
        // The toast only confirms that the download was queued.
        Toast.makeText(this, "Downloading " + fileName, Toast.LENGTH_SHORT).show();
    }

    // Camera Capture

    private boolean startCamera(WebChromeClient.FileChooserParams params) {
        // Without the permission, it returns true because the chooser is still being handled; the
        // CAMERA_PERM result calls back in here.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingCamera = params;
            requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_PERM);
            return true;
        }
        String[] accept = params.getAcceptTypes();
        if (accept == null)
            accept = new String[0];
        boolean photo = false, video = false;
        for (String type : accept) {
            if (type == null || type.isEmpty() || type.startsWith("image"))
                photo = true;
            if (type != null && type.startsWith("video"))
                video = true;
        }
        // Types that name neither, such as "application/pdf", fall back to a photo.
        if (!photo && !video)
            photo = true;
        // One timestamp serves as the age cutoff and as the shared suffix of both file names.
        long now = System.currentTimeMillis();
        File dir = CameraOut.dir(this);
        // Drop captures older than a day.
        File[] old = dir.listFiles();
        if (old != null) {
            for (File f : old) {
                // Files last modified more than 24 hours ago are deleted.
                if (f.lastModified() < now - 24 * 60 * 60 * 1000L)
                    f.delete();
            }
        }
        List<Intent> intents = new ArrayList<>();
        // Fields are reset on every capture, so a kind that was not requested is null in
        // onActivityResult.
        shotPhoto = photo ? new File(dir, "IMG_" + now + ".jpg") : null;
        shotVideo = video ? new File(dir, "VID_" + now + ".mp4") : null;
        if (shotPhoto != null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri uri = CameraOut.uriFor(this, shotPhoto);
            // The output URI is also put in ClipData so the read and write grants reach the camera
            // app.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    .setClipData(ClipData.newRawUri("", uri));
            intents.add(intent);
        }
        if (shotVideo != null) {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            Uri uri = CameraOut.uriFor(this, shotVideo);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    .setClipData(ClipData.newRawUri("", uri));
            intents.add(intent);
        }
        try {
            // The photo intent leads when present. With both kinds, a chooser opens and the video
            // intent is offered as an initial intent.
            Intent intent = intents.remove(0);
            if (!intents.isEmpty())
                intent = Intent.createChooser(intent, "Take a photo or video");
            if (!intents.isEmpty())
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Intent[0]));
            startActivityForResult(intent, TAKE);
            return true;
        } catch (ActivityNotFoundException | IndexOutOfBoundsException e) {
            return false;
        }
    }

    private static String quote(String s) {
        // Backslashes are escaped before quotes, so quotes escaped later are not doubled; for
        // example, a'b becomes 'a\'b', and null becomes ''.
        return "'" + (s == null ? "" : s.replace("\\", "\\\\").replace("'", "\\'")) + "'";
    }

    private void showOffline() {
        String html = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'></head>"
                +
                "<body style=\"font-family:sans-serif;background:#0E1A2B;color:#fff;display:flex;" +
                "flex-direction:column;align-items:center;justify-content:center;height:100vh;margin:0" +
                ";text-align:center;padding:24px\">" +
                "<h2 style='margin:0 0 8px'>No connection</h2>" +
                "<p style='opacity:.8;margin:0 0 20px'>Check your internet, then try again.</p>" +
                "<button onclick=\"location.href='" + Net.INSTANCE.getBASE() + "/'\" style=\"font-size:16px;" +
                "padding:12px 28px;border:0;border-radius:12px;background:#E8860F;color:#fff\">Try again</button>"
                +
                "</body></html>";
        // Using BASE as base and history URL keeps the Try again link on HOST, so it loads in this
        // view rather than leaving the app.
        web.loadDataWithBaseURL(Net.INSTANCE.getBASE() + "/", html, "text/html", "utf-8",
                Net.INSTANCE.getBASE() + "/");
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        if (code == SCREEN) {
            if (result == RESULT_OK && data != null) {
                // The sink is set before the service starts so the first frames have a target.
                CallService.sink = screenSink;
                CallService.screen(this, result, data);
            } else {
                // A refused consent is reported to the page as the reason "denied".
                screenEnded("denied");
            }
            return;
        }
        if (code == TAKE && picking != null) {
            Uri out = null;
            if (result == RESULT_OK) {
                // The photo is checked first; a zero-length file means the camera app did not
                // write it.
                if (shotPhoto != null && shotPhoto.length() > 0)
                    out = CameraOut.uriFor(this, shotPhoto);
                else if (shotVideo != null && shotVideo.length() > 0)
                    out = CameraOut.uriFor(this, shotVideo);
                else if (data != null && data.getData() != null)
                    out = data.getData(); // a camera app that returned its own Uri
            }
            // A cancelled capture or one without output passes null, which the page sees as no
            // file.
            picking.onReceiveValue(out == null ? null : new Uri[] { out });
            picking = null;
            return;
        }
        if (code == PICK_FILES && picking != null) {
            Uri[] out = null;
            if (result == RESULT_OK && data != null) {
                // Multiple selections arrive as ClipData; a single pick arrives as the intent's
                // data.
                if (data.getClipData() != null) {
                    out = new Uri[data.getClipData().getItemCount()];
                    for (int i = 0; i < out.length; i++)
                        out[i] = data.getClipData().getItemAt(i).getUri();
                } else if (data.getData() != null) {
                    out = new Uri[] { data.getData() };
                }
            }
            // null on cancel; the callback is cleared so it is not answered again.
            picking.onReceiveValue(out);
            picking = null;
            return;
        }
        // Other request codes go to the default handling.
        super.onActivityResult(code, result, data);
    }

    /**
     * Back goes to the page first. If the page does not consume it, the web history is
     * walked, then the activity finishes, or moves to the back when it is the task root.
     */
    @Override
    public void onBackPressed() {
        // The result is JSON, so only a boolean true from raldevioBack arrives as "true". Anything
        // else, including "null", falls through to history.
        web.evaluateJavascript("window.raldevioBack ? raldevioBack() : false", value -> {
            // The page handled back itself.
            if ("true".equals(value))
                return;
            // Web history first, then finish; the root of the task is moved to the back instead of
            // finishing.
            if (web.canGoBack())
                web.goBack();
            else if (!isTaskRoot())
                finish();
            else
                moveTaskToBack(true);
        });
    }

    /** Keeps the web history across recreation. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The state is written into the same bundle that onCreate later passes to restoreState.
        super.onSaveInstanceState(outState);
        web.saveState(outState);
    }

    @Override
    protected void onPause() {
        // Ends the pause first, then saves cookies.
        super.onPause();
        // Persist cookies so a killed process keeps the login.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onDestroy() {
        // The screen sink and the call service go with this activity.
        if (CallService.sink == screenSink)
            CallService.sink = null;
        // Stops the call service and releases any proximity lock together with the activity.
        CallService.stop(this);
        nearEar(false);
        super.onDestroy();
    }

    /**
     * Exposed to pages as RaldevioApp; its methods run on a WebView background thread.
     */
    private class Bridge {
        /** Saves base64 data as a file under Downloads. */
        @JavascriptInterface
        public void save(String base64, String filename, String mimetype) {
            try {
                // Base64.DEFAULT is the decoder used by both the blob and the data-URL paths.
                byte[] data = Base64.decode(base64, Base64.DEFAULT);
                // On Android 10 and later the file goes to MediaStore Downloads; older versions
                // write to the app's own external Downloads folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                    cv.put(MediaStore.MediaColumns.MIME_TYPE,
                            (mimetype == null || mimetype.isEmpty()) ? "application/octet-stream" : mimetype);
                    Uri out = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    try (OutputStream os = getContentResolver().openOutputStream(out)) {
                        os.write(data);
                    }
                } else {
                    // This path goes through inside() so the name cannot leave the folder.
                    File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    try (OutputStream os = new FileOutputStream(inside(dir, filename))) {
                        os.write(data);
                    }
                }
                // The toast is shown on the UI thread because save may run on the bridge thread.
                runOnUiThread(() -> Toast
                        .makeText(WebActivity.this, "Saved " + filename + " to Downloads", Toast.LENGTH_SHORT)
                        .show());
            } catch (Exception e) {
                // Any failure, whether in decoding, insert or write, ends in fail's toast.
                fail(e.getMessage());
            }
        }

        /** The file for a name within dir; a name that leads out of dir is refused. */
        private File inside(File dir, String filename) throws IOException {
            // Both paths are made canonical first. For example, dir /x/Download with name "../a"
            // becomes /x/a, which is not under "/x/Download/", so it is refused.
            File out = new File(dir, filename);
            // A null dir falls back to the current directory as the base.
            File base = (dir != null) ? dir : new File("");
            String basePath = base.getCanonicalPath();
            String outPath = out.getCanonicalPath();
            // The separator is added so a sibling such as /x/Download2/a does not pass the prefix
            // test against /x/Download.
            if (!outPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator))
                throw new IOException("Invalid file name");
            return out;
        }

        /** The stored app mode, "pro" unless set. */
        @JavascriptInterface
        public String mode() {
            // Read from the "raldevio" preferences; "pro" when nothing is stored.
            return getSharedPreferences("raldevio", MODE_PRIVATE).getString("mode", "pro");
        }

        /** Stores the mode; switching to lite restarts into MainActivity. */
        @JavascriptInterface
        public void setMode(String mode) {
            // Any value other than "lite" is stored as "pro".
            getSharedPreferences("raldevio", MODE_PRIVATE).edit()
                    .putString("mode", "lite".equals(mode) ? "lite" : "pro").apply();
            if (!"lite".equals(mode))
                return;
            runOnUiThread(() -> {
                // The task is cleared so MainActivity replaces this one instead of stacking on it.
                startActivity(new Intent(WebActivity.this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            });
        }

        /** The wrapper's own version. */
        @JavascriptInterface
        public String version() {
            // The wrapper version as a fixed string.
            return "1.1.98";
        }

        /** The push token, from Push. */
        @JavascriptInterface
        public String pushToken() {
            // Whatever Push has for this context.
            return Push.token(WebActivity.this);
        }

        /** Versions of the installed sibling apps, "" for one that is missing. */
        @JavascriptInterface
        public String installedApps() {
            // Both keys are always present; a missing app maps to "".
            JSONObject m = new JSONObject();
            try {
                m.put("workspace", versionOf("co.raldevio.workspace"));
                m.put("mail", versionOf("co.raldevio.mail"));
            } catch (JSONException ignored) {
            }
            return m.toString();
        }

        /** Launches the chosen sibling app if it is installed. */
        @JavascriptInterface
        public void openApp(String which) {
            // Only "mail" and "workspace" map to packages; anything else is ignored.
            String pkg = "mail".equals(which) ? "co.raldevio.mail"
                    : "workspace".equals(which) ? "co.raldevio.workspace" : "";
            Intent intent = pkg.isEmpty() ? null : getPackageManager().getLaunchIntentForPackage(pkg);
            if (intent == null)
                return;
            // The launch runs on the UI thread; no launch intent means nothing happens.
            runOnUiThread(() -> startActivity(intent));
        }

        /** The state of the permission to read device photos, from Device. */
        @JavascriptInterface
        public String mediaPermission() {
            // Answered by Device from this activity's context.
            return Device.permission(WebActivity.this);
        }

        /** A page of device photos and videos. */
        @JavascriptInterface
        public String media(int offset, int limit) {
            // offset and limit page through Device's listing.
            return Device.list(WebActivity.this, offset, limit);
        }

        /** Passes the page's formatting-selection state to the web view. */
        @JavascriptInterface
        public void fmtSelect(boolean on) {
            // The view change runs on the UI thread.
            runOnUiThread(() -> web.setFmt(on));
        }

        /** Asks for screen-capture consent; the answer arrives in onActivityResult. */
        @JavascriptInterface
        public void screenStart() {
            // A device that cannot create the capture intent reports "failed" to the page.
            runOnUiThread(() -> {
                MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                try {
                    startActivityForResult(mpm.createScreenCaptureIntent(), SCREEN);
                } catch (RuntimeException e) {
                    screenEnded("failed");
                }
            });
        }

        @JavascriptInterface
        public void screenStop() {
            // Stops only the screen share, on the UI thread.
            runOnUiThread(CallService::stopScreen);
        }

        @JavascriptInterface
        public void callStart(String callId, boolean video) {
            runOnUiThread(() -> {
                // Set before the service starts so later setCallAudio calls see whether the call
                // has video.
                callVideo = video;
                CallService.start(WebActivity.this, callId, video);
            });
        }

        @JavascriptInterface
        public void callEnd() {
            runOnUiThread(() -> {
                // Stops the service, then restores normal audio and lifts the screen and proximity
                // settings.
                CallService.stop(WebActivity.this);
                setCallAudio(false, false);
            });
        }

        // Turns call audio on or off, through the speaker or the earpiece/headset.
        @JavascriptInterface
        public void callAudio(boolean on, boolean speaker) {
            runOnUiThread(() -> {
                // Turning audio off also stops the call service.
                if (!on)
                    CallService.stop(WebActivity.this);
                setCallAudio(on, speaker);
            });
        }

        private void setCallAudio(boolean on, boolean speaker) {
            // Always reached on the UI thread through the bridge methods above.
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (on) {
                // Communication mode is set before a route is chosen.
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Headsets win over the earpiece, which is only the fallback.
                    AudioDeviceInfo pick = null;
                    // The last matching device wins. The earpiece is taken only while nothing else
                    // is picked, and a later headset replaces it. For example, [earpiece, wired
                    // headset] ends on the headset, and [headset, earpiece] keeps the headset.
                    for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                        int t = d.getType();
                        if (speaker && t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                            pick = d;
                        if (!speaker && (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                                || t == AudioDeviceInfo.TYPE_BLE_HEADSET
                                || t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                                || t == AudioDeviceInfo.TYPE_USB_HEADSET))
                            pick = d;
                        if (!speaker && pick == null && t == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                            pick = d;
                    }
                    // With nothing suitable, the system's default routing applies.
                    if (pick != null)
                        am.setCommunicationDevice(pick);
                    else
                        am.clearCommunicationDevice();
                } else {
                    // Before Android 12 routing is just speakerphone on or off.
                    am.setSpeakerphoneOn(speaker);
                }
                // Keeps the display on for the whole call; the off path below clears it.
                getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // screen off at the ear only for voice calls off the speaker
                nearEar(!speaker && !callVideo);
            } else {
                // Routing is undone before the mode returns to normal.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    am.clearCommunicationDevice();
                else
                    am.setSpeakerphoneOn(false);
                am.setMode(AudioManager.MODE_NORMAL);
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                nearEar(false);
                // Reset here so the next call starts as voice until callStart says otherwise.
                callVideo = false;
            }
        }

        // The device's albums.
        @JavascriptInterface
        public String albums() {
            // Album list from Device.
            return Device.albums(WebActivity.this);
        }

        // A page of media from one album.
        @JavascriptInterface
        public String mediaIn(String folder, int offset, int limit) {
            // Same paging as media, limited to one folder.
            return Device.list(WebActivity.this, offset, limit, folder);
        }

        // The token for the __device/ paths.
        @JavascriptInterface
        public String deviceToken() {
            // The page needs this to build __device/ URLs that shouldInterceptRequest accepts.
            return deviceToken;
        }

        // The pending share, or {} once it has been taken.
        @JavascriptInterface
        public String shareInfo() {
            // While a share is pending, Device builds its description from the URIs and text.
            return shareOffered ? "{}" : Device.shareInfo(WebActivity.this, shared, sharedText);
        }

        // The page has taken the share.
        @JavascriptInterface
        public void shareTaken() {
            // After this, shareInfo returns {} and page loads stop announcing the share.
            shareOffered = true;
        }

        @JavascriptInterface
        public void shareOut(String link) {
            // Passes the base URL along with the page's link.
            ShareOut.share(WebActivity.this, Net.INSTANCE.getBASE() + "/", link);
        }

        /** Update button: a manual update check. */
        @JavascriptInterface
        public void checkForUpdates() {
            // The check runs on the UI thread with true, marking it as manual.
            runOnUiThread(() -> updater.check(true));
        }

        @JavascriptInterface
        public void fail(String reason) {
            // The toast text is fixed; the reason is not shown.
            runOnUiThread(() -> Toast
                    .makeText(WebActivity.this, "Couldn't save the file.", Toast.LENGTH_SHORT).show());
        }
    }
}
