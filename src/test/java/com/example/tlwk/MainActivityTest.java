/*
 * Checks MainActivity one job at a time: the start-up version check, offline handling, saved
 * logins, cookies, link routing, pop-ups, uploads, downloads, chat.js and load errors. Each test
 * starts the activity through Launcher.launch, takes the clients the activity installed from the
 * WebView's Robolectric shadow, and calls their callbacks directly with crafted URLs, requests and
 * errors. Results are read back as the last loaded URL, started intents, view visibility, the
 * loader text and gear frame, or the message of the latest alert dialog. Network state is set
 * through the shadow ConnectivityManager, and served files come from PortalServer on a fresh
 * temporary folder.
 */
package com.example.tlwk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PORTAL_PAGE = "https://portal\\.example/\\?v=1\\.6\\.4&t=\\d+";

    /**
     * A fresh folder per test, so files served by one test never reach another.
     */
    @Rule
    public TemporaryFolder site = new TemporaryFolder();

    // Jobs 1 and 2: version check at start, then the portal under the loader

    @Test
    public void currentAppLoadsPortalUnderLoaderUntilPageFinishes() throws Exception {
        MainActivity activity;
        // min_version 1.6 is below the app's 1.6.4, so the check passes and the WebView appears.
        try (PortalServer portal = serve("app/version.json", "{\"min_version\": \"1.6\"}")) {
            activity = Launcher.launch().get();
        }
        WebView webView = activity.findViewById(R.id.webView);
        View overlay = activity.findViewById(R.id.loader_overlay);
        // The loaded URL doubles as the failure message, showing what was loaded instead.
        assertTrue(loaded(webView), loaded(webView).matches(PORTAL_PAGE));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Проверка подключения...", text(activity, R.id.loader_text));
        assertEquals(R.drawable.m2, gear(activity));
        // After 360 ms of looper time the gear has moved from frame m2 to m1, so the animation
        // runs on tasks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(360));
        assertEquals(R.drawable.m1, gear(activity));

        // Finishing the page is what hides the loader; the retry button stays hidden while online.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, loaded(webView));
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.retry_button).getVisibility());
    }

    @Test
    public void outdatedAppShowsUpdateDialogThatOpensPortalInBrowser() throws Exception {
        MainActivity activity;
        // 1.10 counts as newer than 1.6.4, so version parts are compared as numbers: 10 > 6,
        // whereas as text "1.10" would sort before "1.6".
        try (PortalServer portal = serve("app/version.json", "{\"min_version\": \"1.10\"}")) {
            activity = Launcher.launch().get();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // A dialog that cannot be cancelled leaves no way into the app without the update.
        assertFalse(shadowOf(dialog).isCancelable());
        // No WebView is created while an update is required.
        assertNull(activity.findViewById(R.id.webView));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the portal root as an ACTION_VIEW intent outside the app.
        assertView(shadowOf(activity).getNextStartedActivity(), "https://portal.example/");
    }

    @Test
    public void unreachableServerStillLoadsPortal() throws Exception {
        // No PortalServer runs here, so the check cannot connect; the portal still loads and no
        // dialog appears.
        MainActivity activity = Launcher.launch().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(loaded(activity.findViewById(R.id.webView)).matches(PORTAL_PAGE));
    }

    // Job 3: offline start, Retry, network callback, destroy

    @Test
    public void offlineStartShowsOverlayUntilRetryWithNetwork() throws Exception {
        // Keeps the current network info so the same object can be restored later in the test.
        NetworkInfo network = setNetwork(null);
        MainActivity activity = Launcher.launch().get();
        WebView webView = activity.findViewById(R.id.webView);
        View retry = activity.findViewById(R.id.retry_button);
        assertEquals("Нет подключения к интернету...", text(activity, R.id.loader_text));
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(R.drawable.m1, gear(activity));
        // Offline, the WebView is pointed at about:blank instead of the portal.
        assertEquals("about:blank", loaded(webView));

        // A retry while still offline only shows the no-connection message in a dialog.
        retry.performClick();
        assertEquals("Нет подключения к интернету. Проверьте связь и попробуйте снова.", dialogMessage());

        setNetwork(network);
        // With the network back, the same button loads the portal URL and hides the overlay.
        retry.performClick();
        assertTrue(loaded(webView).matches(PORTAL_PAGE));
        assertEquals(View.GONE, activity.findViewById(R.id.loader_overlay).getVisibility());
    }

    @Test
    public void networkLossShowsOverlayAndItsReturnRetries() throws Exception {
        ActivityController<MainActivity> controller = Launcher.launch();
        MainActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webView);
        // Takes the first registered callback, which the test treats as the activity's, and
        // invokes it directly below.
        ConnectivityManager.NetworkCallback callback = connectivity().getNetworkCallbacks().iterator().next();

        NetworkInfo network = setNetwork(null);
        // Losing the network brings back the overlay with its retry button and leaves the WebView
        // on about:blank.
        callback.onLost(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loader_overlay).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.retry_button).getVisibility());
        assertEquals("about:blank", loaded(webView));

        setNetwork(network);
        // onAvailable reloads the portal without any tap.
        callback.onAvailable(null);
        assertTrue(loaded(webView).matches(PORTAL_PAGE));

        // Destroying must unregister the callback and stop the gear: the frame before and after
        // 360 ms of looper time must match.
        controller.destroy();
        assertTrue(connectivity().getNetworkCallbacks().isEmpty());
        int frame = gear(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(360));
        assertEquals(frame, gear(activity));
    }

    // Job 4: saved login

    @Test
    public void savedLoginFillsPortalPagesOnlyAndPageSavesIt() throws Exception {
        // These Java literals give login o'neil and password p\w"d, which need escaping inside a
        // single-quoted JavaScript string.
        credentials().edit().putString("login", "o'neil").putString("password", "p\\w\"d").commit();
        MainActivity activity = Launcher.launch().get();
        WebView webView = activity.findViewById(R.id.webView);
        List<String> scripts = new ArrayList<>();
        // A WebView that records each script instead of running it, so the injected code can be
        // inspected.
        WebView page = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                scripts.add(script);
            }
        };

        shadowOf(webView).getWebViewClient().onPageFinished(page, "https://portal.example/login");
        // Quotes and backslashes are escaped: o'neil becomes 'o\'neil' and p\w"d becomes
        // 'p\\w\"d'.
        assertTrue(scripts.get(0).contains("getElementById('user_login').value = 'o\\'neil';"));
        assertTrue(scripts.get(0).contains("getElementById('user_password').value = 'p\\\\w\\\"d';"));
        scripts.clear();
        // On a host other than portal.example, no value assignment is injected, so saved
        // credentials go to portal pages only.
        shadowOf(webView).getWebViewClient().onPageFinished(page, "https://other.example/login");
        assertFalse(String.join("", scripts).contains(".value = '"));

        // The bridge is registered under the name Android; a method is callable from page
        // JavaScript only with @JavascriptInterface, hence the annotation check.
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        Method save = bridge.getClass().getMethod("saveCredentials", String.class, String.class);
        assertTrue(save.isAnnotationPresent(JavascriptInterface.class));
        // Lets reflection call the method even when the bridge class itself is not public.
        save.setAccessible(true);
        save.invoke(bridge, "ivan", "secret");
        assertEquals("ivan", credentials().getString("login", null));
        assertEquals("secret", credentials().getString("password", null));
    }

    // Job 5: cookies saved on a finished portal page, restored at the next start

    @Test
    public void portalCookiesSurviveRestart() throws Exception {
        WebView webView = Launcher.launch().get().findViewById(R.id.webView);
        // Two portal cookies that the activity should save when a portal page finishes loading.
        CookieManager.getInstance().setCookie("https://portal.example/", "session=abc");
        CookieManager.getInstance().setCookie("https://portal.example/", "lang=ru");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://portal.example/home");

        // Clearing the store before the second launch shows the cookies come back from the app's
        // saved copy, in the order they were set.
        CookieManager.getInstance().removeAllCookies(null);
        Launcher.launch();
        assertEquals("session=abc; lang=ru", CookieManager.getInstance().getCookie("https://portal.example/"));
    }

    // Job 6: link routing

    @Test
    public void linksAreRoutedToWebViewOrApps() throws Exception {
        MainActivity activity = Launcher.launch().get();
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);
        String scanner = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
                + "S.browser_fallback_url=https%3A%2F%2Fportal.example%2Fscan;end";

        // Portal links return true and are loaded by the app into the same WebView, query strings
        // included.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://portal.example/news"));
        assertEquals("https://portal.example/news", loaded(webView));
        client.shouldOverrideUrlLoading(webView, "https://portal.example/Menu_Profile.php?card=1");
        assertEquals("https://portal.example/Menu_Profile.php?card=1", loaded(webView));
        // Other hosts and non-web schemes such as tel: go to outside apps as ACTION_VIEW intents.
        client.shouldOverrideUrlLoading(webView, "https://bank.example/checkout");
        assertView(shadow.getNextStartedActivity(), "https://bank.example/checkout");
        client.shouldOverrideUrlLoading(webView, "tel:+70000000000");
        assertView(shadow.getNextStartedActivity(), "tel:+70000000000");
        // An intent: URL is parsed into an Intent that keeps its package.
        client.shouldOverrideUrlLoading(webView, scanner);
        assertEquals("com.example.scanner", shadow.getNextStartedActivity().getPackage());
        // A link naming the app's own component is started with the component removed and limited
        // to the BROWSABLE category.
        client.shouldOverrideUrlLoading(webView, "intent://home/#Intent;component=com.example.tlwk/.MainActivity;end");
        Intent started = shadow.getNextStartedActivity();
        assertNull(started.getComponent());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

        // From here Robolectric throws ActivityNotFoundException when no activity matches an
        // intent, as on a device without that app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(webView, scanner);
        assertEquals("https://portal.example/scan", loaded(webView));
        client.shouldOverrideUrlLoading(webView, scanner.replace("https%3A%2F%2Fportal.example", "file%3A%2F%2F%2Fsdcard"));
        assertEquals("https://portal.example/scan", loaded(webView));
    }

    @Test
    public void linksWithoutAnAppShowErrors() throws Exception {
        WebView webView = Launcher.launch().get().findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // No target below resolves, so each case ends in its own dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // A malformed intent URL gives the general URL-handling error.
        client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;X.bad=1;end");
        assertEquals("Ошибка обработки URL.", dialogMessage());
        // A valid intent with no app and no fallback URL gets its own message.
        client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;package=com.example.scanner;end");
        assertEquals("Не удалось открыть Intent и нет запасного URL.", dialogMessage());
        // A mailto link with no app gives the not-installed message.
        client.shouldOverrideUrlLoading(webView, "mailto:help@portal.example");
        assertEquals("Приложение для обработки этого URL не установлено.", dialogMessage());
        // portal.example/payment is sent to a browser rather than loaded in place, so a missing
        // browser shows the payment-page error.
        client.shouldOverrideUrlLoading(webView, "https://portal.example/payment");
        assertEquals("Не удалось открыть страницу оплаты в браузере. Проверьте установку браузера.", dialogMessage());
    }

    // Job 7: pop-up windows

    @Test
    public void popUpWindowOpensOverPageAndRoutesItsLinks() throws Exception {
        MainActivity activity = Launcher.launch().get();
        WebView webView = activity.findViewById(R.id.webView);
        // The pop-up must be added to the main WebView's parent, after its existing children.
        ViewGroup parent = (ViewGroup) webView.getParent();
        int children = parent.getChildCount();
        List<Message> delivered = new ArrayList<>();
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // A message carrying the transport, as WebView sends for a new window; its handler records
        // each delivery.
        Message message = Message.obtain(new Handler(Looper.getMainLooper(), delivered::add), 0, transport);

        // Returning true takes the window: the activity fills the transport with a new WebView and
        // sends the message once, which idle delivers.
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
        shadowOf(Looper.getMainLooper()).idle();
        WebView popUp = transport.getWebView();
        assertSame(popUp, parent.getChildAt(children));
        assertEquals(1, delivered.size());

        WebViewClient client = shadowOf(popUp).getWebViewClient();
        // The pop-up routes links like the main WebView: portal URLs load in it, and tel: goes
        // out.
        client.shouldOverrideUrlLoading(popUp, request("https://portal.example/chat", true));
        assertEquals("https://portal.example/chat", loaded(popUp));
        client.shouldOverrideUrlLoading(popUp, request("tel:+70000000000", true));
        assertView(shadowOf(activity).getNextStartedActivity(), "tel:+70000000000");

        // Closing removes the pop-up, so the child count returns to its earlier value.
        shadowOf(popUp).getWebChromeClient().onCloseWindow(popUp);
        assertEquals(children, parent.getChildCount());
    }

    // Job 8: file upload

    @Test
    public void fileChooserHandsChosenFilesToPage() throws Exception {
        MainActivity activity = Launcher.launch().get();
        WebView webView = activity.findViewById(R.id.webView);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();
        Uri photo = Uri.parse("content://media/1");
        Uri scan = Uri.parse("content://media/2");

        // Returning true keeps the callback pending until the chooser started for result reports
        // back.
        assertTrue(chrome.onShowFileChooser(webView, received::add, new Chooser()));
        // A single picked file arrives as the intent's data and is passed on as a one-element
        // array.
        chosen(activity, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, received.get(0));

        chrome.onShowFileChooser(webView, received::add, new Chooser());
        // Several files arrive as clip data and are passed on in clip order.
        ClipData clip = ClipData.newRawUri("files", photo);
        clip.addItem(new ClipData.Item(scan));
        Intent several = new Intent();
        several.setClipData(clip);
        chosen(activity, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[] {photo, scan}, received.get(1));

        chrome.onShowFileChooser(webView, received::add, new Chooser());
        // A cancel still answers the page exactly once, with null, so the file input is not left
        // waiting.
        chosen(activity, Activity.RESULT_CANCELED, null);
        assertEquals(3, received.size());
        assertNull(received.get(2));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // When nothing handles the chooser, false is returned and an error dialog is shown.
        assertFalse(chrome.onShowFileChooser(webView, received::add, new Chooser()));
        assertEquals("Не удалось открыть галерею.", dialogMessage());
    }

    // Job 9: downloads

    @Test
    public void downloadOpensFileUrlOrShowsError() throws Exception {
        MainActivity activity = Launcher.launch().get();
        WebView webView = activity.findViewById(R.id.webView);
        String file = "https://portal.example/files/report.pdf";

        // A download starts an ACTION_VIEW intent for the file URL; with no app for it, an error
        // dialog appears instead.
        shadowOf(webView).getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 10);
        assertView(shadowOf(activity).getNextStartedActivity(), file);

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(webView).getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 10);
        assertEquals("Не удалось открыть файл для скачивания.", dialogMessage());
    }

    // Job 10: chat.js

    @Test
    public void chatScriptIsFetchedAfreshAsJavascript() throws Exception {
        WebView webView = Launcher.launch().get().findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The script is fetched from the server during the request, so the served content comes
        // back whatever version query the page adds.
        try (PortalServer portal = serve("js/chat.js", "window.chat = 2;")) {
            WebResourceResponse response = client.shouldInterceptRequest(webView,
                    request("https://portal.example/js/chat.js?v=2", false));
            assertEquals("application/javascript", response.getMimeType());
            assertEquals("window.chat = 2;", new String(response.getData().readAllBytes(), UTF_8));
        }
        // Any other URL yields null, leaving the request to the WebView.
        assertNull(client.shouldInterceptRequest(webView, request("https://portal.example/app.js", false)));
    }

    // Job 11: load errors

    @Test
    public void mainFrameErrorsRedirectRetryOrReport() throws Exception {
        WebView webView = Launcher.launch().get().findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        client.onReceivedError(webView, -12, "net::ERR_CACHE_MISS", webView.getUrl());
        assertEquals("https://portal.example/s1", loaded(webView));

        // A host lookup failure reloads, but not at once: no reload before looper time advances,
        // and one reload after a second.
        client.onReceivedError(webView, request(webView.getUrl(), true), error(-2, "net::ERR_NAME_NOT_RESOLVED"));
        assertEquals(0, shadowOf(webView).getReloadInvocations());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // Errors for other resources, through either callback form, show no dialog; only the main
        // page is reported.
        client.onReceivedError(webView, -6, "net::ERR_CONNECTION_REFUSED", "https://portal.example/logo.png");
        client.onReceivedError(webView, request("https://portal.example/a.css", false), error(-6, "refused"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Other main-page errors are shown with their description and code.
        client.onReceivedError(webView, -6, "net::ERR_CONNECTION_REFUSED", webView.getUrl());
        assertEquals("Ошибка загрузки страницы: net::ERR_CONNECTION_REFUSED (Код: -6)", dialogMessage());
    }

    @Test
    public void timeoutWithoutNetworkShowsOfflineOverlay() throws Exception {
        MainActivity activity = Launcher.launch().get();
        WebView webView = activity.findViewById(R.id.webView);
        // Goes offline after launch, then simulates a timeout on the main page.
        setNetwork(null);

        shadowOf(webView).getWebViewClient().onReceivedError(webView, -8, "net::ERR_TIMED_OUT", webView.getUrl());
        // After the delayed handling, the server-unreachable text is shown over the page and the
        // WebView is left on about:blank.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Не удалось установить соединение с сервером...", text(activity, R.id.loader_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loader_overlay).getVisibility());
        assertEquals("about:blank", loaded(webView));
    }

    private PortalServer serve(String file, String content) throws Exception {
        Path path = site.getRoot().toPath().resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
        return new PortalServer(site.getRoot().toPath());
    }

    private static ShadowConnectivityManager connectivity() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
    }

    /** Sets the active network (null: none) and returns the one before. */
    private static NetworkInfo setNetwork(NetworkInfo network) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo before = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(network);
        return before;
    }

    private static SharedPreferences credentials() {
        // The preference file where the activity keeps the login and password.
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserCredentials", Context.MODE_PRIVATE);
    }

    private static String loaded(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The drawable resource the gear ImageView was created from, which identifies the current
     * animation frame.
     */
    private static int gear(Activity activity) {
        ImageView gear = activity.findViewById(R.id.loader_gear);
        return shadowOf(gear.getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads only the most recently shown dialog, so each assertion checks the message produced by
     * the call just before it.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void assertView(Intent intent, String data) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    /**
     * Takes the chooser the activity started for result, checks it is GET_CONTENT and feeds a
     * result back as if the user had picked; with no pending chooser this fails.
     */
    private static void chosen(Activity activity, int resultCode, Intent data) {
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, resultCode, data);
    }

    /**
     * A minimal GET request with a gesture and no headers; only the URL and the main-frame flag
     * vary.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return description; }
        };
    }

    /** The page's file input: it asks for any file. */
    private static class Chooser extends WebChromeClient.FileChooserParams {
        /**
         * GET_CONTENT for any type, matching the action that chosen expects from the activity.
         */
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        public int getMode() { return MODE_OPEN_MULTIPLE; }
        public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
    }
}
