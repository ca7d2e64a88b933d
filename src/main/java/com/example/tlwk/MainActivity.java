/*
 * Hosts a web portal in a WebView, but only after a startup version check allows it. onCreate
 * registers a default-network callback on API 24+ and starts CheckAppVersionTask. Its
 * onPostExecute either shows a non-cancelable update dialog or calls initializeApp, which inflates
 * the layout, configures the WebView and its clients, restores cookies and loads the portal. The
 * loader overlay, the retry button and isOfflineLoaderShown are shared state: handleNetworkError
 * sets the flag and shows the overlay, while the retry handler (clicked by the user or by the
 * network callback) clears it and reloads. Navigation from the main WebView and from popup
 * WebViews goes through handleUrlLoading, and login fields are filled from SharedPreferences and
 * saved back through the injected "Android" bridge.
 */
package com.example.tlwk;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Base portal address used for the first load, retries, the cookie scope, the update-dialog
     * link and the host check in isPortalUrl.
     */
    private static final String URL = "https://portal.example/";
    private static final String VERSION_URL = "https://portal.example/app/version.json";
    /**
     * Stays null until initializeApp runs, because no layout is inflated before the version check
     * completes.
     */
    private WebView webView;
    /**
     * Holds the WebView's pending file-chooser callback. At most one is kept: onShowFileChooser
     * resolves any earlier one, and onActivityResult delivers the result and clears it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private static final int FILECHOOSER_REQUEST_CODE = 1;
    /**
     * Handler and runnable of the loader gear animation. startGearAnimation replaces both, and
     * handleNetworkError and onDestroy remove the runnable to stop the loop.
     */
    private Handler gearAnimationHandler;
    private Runnable gearAnimationRunnable;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * True while the offline overlay set up by handleNetworkError or the offline start path is
     * showing. It gates the auto-retry in onAvailable and keeps onPageFinished from hiding the
     * overlay.
     */
    private boolean isOfflineLoaderShown = false;

    /**
     * Preferences file and keys for the saved login and password. initializeApp reads them and
     * MyJavaScriptInterface.saveCredentials writes them.
     */
    private static final String PREFS_NAME = "UserCredentials";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_PASSWORD = "password";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is added. Content is only set
        // later, in initializeApp, so the screen stays empty while the version check runs.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so the web form being
        // typed into is not hidden behind it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Инициализация ConnectivityManager и NetworkCallback
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // registerDefaultNetworkCallback exists only from API 24. On older devices, offline
        // detection relies on the WebView error callbacks and isNetworkAvailable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Network callbacks arrive on a ConnectivityManager thread, so view work is
                    // posted to the UI thread.
                    runOnUiThread(() -> {
                        // Auto-retry happens only when the offline overlay is both flagged and
                        // still visible. performClick reuses the retry listener, which checks
                        // isNetworkAvailable again before reloading.
                        if (isOfflineLoaderShown) {
                            LinearLayout loaderOverlay = findViewById(R.id.loader_overlay);
                            if (loaderOverlay != null && loaderOverlay.getVisibility() == View.VISIBLE) {
                                Button retryButton = findViewById(R.id.retry_button);
                                retryButton.performClick(); // Автоматически вызываем обработчик кнопки
                                Log.d("NetworkMonitor", "Network available: auto-retrying load");
                            }
                        }
                    });
                }

                @Override
                public void onLost(Network network) {
                    runOnUiThread(() -> {
                        // ERROR_HOST_LOOKUP selects the "no internet" text in handleNetworkError.
                        // If the layout is not inflated yet, findViewById returns null there, so
                        // it only logs and never touches the still-null webView.
                        handleNetworkError(webView, WebViewClient.ERROR_HOST_LOOKUP);
                        Log.d("NetworkMonitor", "Network lost: showing offline overlay immediately");
                    });
                }
            };
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        }

        // initializeApp is reached only from this task's onPostExecute. App startup therefore
        // waits for the check, which can take up to about 3 s to connect plus 3 s to read when the
        // server is slow.
        new CheckAppVersionTask().execute(VERSION_URL);
    }

    /**
     * Downloads the version JSON and returns its "min_version" string. Any failure (timeout, HTTP
     * error, malformed JSON, missing key) is caught and returned as null, which onPostExecute
     * treats as permission to continue.
     */
    private class CheckAppVersionTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // 3000 ms for both connecting and reading, so an unreachable server delays startup
                // by seconds rather than minutes.
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                StringBuilder response = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line breaks. That is harmless here because whitespace
                        // between JSON tokens carries no meaning.
                        response.append(line);
                    }
                }
                JSONObject json = new JSONObject(response.toString());
                // getString throws JSONException when the key is missing. The catch turns that
                // into null as well.
                return json.getString("min_version");
            } catch (Exception e) {
                Log.e("VersionCheck", "Ошибка загрузки версии: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String minVersion) {
            if (isFinishing() || isDestroyed()) return; // Экран закрыт или пересоздан, пока шла проверка
            if (minVersion == null) {
                initializeApp(); // Если сервер недоступен, продолжаем работу
                return;
            }
            // Example: app version "1.2" with min_version "1.10" compares 2 against 10 in the
            // second segment, so the app counts as outdated and the update dialog is shown.
            if (isVersionOutdated(BuildConfig.VERSION_NAME, minVersion)) {
                showUpdateDialog();
            } else {
                initializeApp();
            }
        }
    }

    /**
     * Builds the whole UI and starts the first load. It runs once, from onPostExecute. Views,
     * WebView settings and clients must be set up before restoreCookies and the first loadUrl,
     * because both depend on them.
     */
    private void initializeApp() {
        setContentView(R.layout.activity_main);

        // Восстанавливаем сохранённые логин и пароль
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Empty strings are returned when nothing was saved yet. The values are captured here by
        // onPageFinished, so credentials saved later through the bridge are used for filling only
        // after initializeApp runs again.
        String savedLogin = prefs.getString(KEY_LOGIN, "");
        String savedPassword = prefs.getString(KEY_PASSWORD, "");

        webView = findViewById(R.id.webView);

        // Обработчик кнопки "Повторить"
        Button retryButton = findViewById(R.id.retry_button);
        // Reloads only when a network is reported as connected. It hides the overlay and button,
        // shows the WebView, restarts the gear animation, loads a fresh URL and clears
        // isOfflineLoaderShown, so onPageFinished can treat the next page as a normal load.
        retryButton.setOnClickListener(v -> {
            if (isNetworkAvailable()) {
                LinearLayout loaderOverlay = findViewById(R.id.loader_overlay);
                TextView loaderText = findViewById(R.id.loader_text);
                ImageView loaderGear = findViewById(R.id.loader_gear);

                retryButton.setVisibility(View.GONE);
                loaderOverlay.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                loaderText.setText("Проверка подключения...");
                startGearAnimation(loaderGear);

                // Example: version "1.2" and time 12345 give URL + "?v=1.2&t=12345". The changing
                // t makes every load a distinct URL, so an earlier cached response is not reused
                // for it.
                long timestamp = System.currentTimeMillis();
                webView.loadUrl(URL + "?v=" + BuildConfig.VERSION_NAME + "&t=" + timestamp);
                isOfflineLoaderShown = false;
                Log.d("RetryButton", "Retry clicked: reloading URL");
            } else {
                showErrorDialog("Нет подключения к интернету. Проверьте связь и попробуйте снова.");
            }
        });

        // Настройки WebView
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        // Allowing scripts to open windows and supporting multiple windows are what make the
        // WebChromeClient's onCreateWindow get called for window.open and target=_blank.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        // setMediaPlaybackRequiresUserGesture exists from API 17, hence the version guard.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        // setMixedContentMode exists from API 21, hence the version guard.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Each popup gets its own WebView, stacked full size over the main one in the same parent.
        // setWebView must come before sendToTarget so the engine receives the new view, and
        // returning true tells the WebView that the window was created.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(MainActivity.this);
                WebSettings newWebSettings = newWebView.getSettings();
                newWebSettings.setJavaScriptEnabled(true);
                newWebSettings.setDomStorageEnabled(true);
                newWebSettings.setSupportMultipleWindows(true);
                newWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);

                ViewGroup parent = (ViewGroup) webView.getParent();
                if (parent != null) {
                    parent.addView(newWebView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                } else {
                    // Falls back to the activity's content root when the main WebView has no
                    // parent.
                    ViewGroup rootView = findViewById(android.R.id.content);
                    rootView.addView(newWebView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                }

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                // Handles window.close() from the popup's page by removing the popup WebView from
                // its parent and destroying it.
                newWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        ((ViewGroup) window.getParent()).removeView(window);
                        window.destroy();
                    }
                });
                // Popup navigations use the same handleUrlLoading rules as the main WebView.
                // Because view is the popup, its http(s) loads stay inside the popup.
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return handleUrlLoading(view, url);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        String url = request.getUrl().toString();
                        return handleUrlLoading(view, url);
                    }
                });
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Only one chooser may be pending, so the earlier page request is resolved as
                // cancelled (null) before it is replaced.
                if (MainActivity.this.filePathCallback != null) {
                    MainActivity.this.filePathCallback.onReceiveValue(null);
                }
                MainActivity.this.filePathCallback = filePathCallback;

                // createIntent builds the picker from the page's accept types and multiple flag.
                // The result returns through onActivityResult under FILECHOOSER_REQUEST_CODE.
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, FILECHOOSER_REQUEST_CODE);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // No picker app exists, so the stored callback is dropped here and
                    // onActivityResult will not be reached for it.
                    MainActivity.this.filePathCallback = null;
                    showErrorDialog("Не удалось открыть галерею.");
                    return false;
                }
            }
        });

        // Downloads are not fetched by the WebView. The URL is handed to whichever app handles
        // ACTION_VIEW for it.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                showErrorDialog("Не удалось открыть файл для скачивания.");
            }
        });

        // Exposes MyJavaScriptInterface to every page in this WebView as window.Android. Only
        // @JavascriptInterface methods, here saveCredentials, can be called from script.
        webView.addJavascriptInterface(new MyJavaScriptInterface(), "Android");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("WebView", "shouldOverrideUrlLoading (legacy): " + url);
                return handleUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                Log.d("WebView", "shouldOverrideUrlLoading (new): " + url);
                return handleUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("WebView", "onPageFinished: " + url);
                // Заполняем поля логина и пароля (только на страницах портала)
                if (isPortalUrl(url)) {
                    // With evaluateJavascript, the leading "javascript:" parses as a statement
                    // label and has no effect. The saved values sit inside single-quoted literals,
                    // which is why they pass through escapeForJs.
                    String jsCodeFill = "javascript:" +
                            "if(document.getElementById('user_login')) {" +
                            "   document.getElementById('user_login').value = '" + escapeForJs(savedLogin) + "';" +
                            "}" +
                            "if(document.getElementById('user_password')) {" +
                            "   document.getElementById('user_password').value = '" + escapeForJs(savedPassword) + "';" +
                            "}";
                    view.evaluateJavascript(jsCodeFill, null);
                    // Saving after every portal page means the next launch's restoreCookies sees
                    // the latest portal session cookies.
                    saveCookies();
                }

                // Добавляем обработчик для сохранения данных
                String jsCodeHook = "javascript:" +
                        "if(document.getElementById('user_login')) {" +
                        "   document.getElementById('user_login').addEventListener('blur', function() {" +
                        "      window.Android.saveCredentials(" +
                        "         document.getElementById('user_login').value, " +
                        "         document.getElementById('user_password').value" +
                        "      );" +
                        "   });" +
                        "}" +
                        "if(document.getElementById('user_password')) {" +
                        "   document.getElementById('user_password').addEventListener('blur', function() {" +
                        "      window.Android.saveCredentials(" +
                        "         document.getElementById('user_login').value, " +
                        "         document.getElementById('user_password').value" +
                        "      );" +
                        "   });" +
                        "}";
                // Registers blur listeners on every page that has the login or password field, not
                // only portal pages. Leaving either field sends both current values to
                // saveCredentials.
                view.evaluateJavascript(jsCodeHook, null);

                // Hides the overlay only for a real page loaded while online and not in offline
                // mode. For about:blank, which handleNetworkError and the offline start load, the
                // overlay is kept on top. Posting applies this after the current layout pass.
                LinearLayout loaderOverlay = findViewById(R.id.loader_overlay);
                if (loaderOverlay != null) {
                    if (!url.equals("about:blank") && !isOfflineLoaderShown && isNetworkAvailable()) {
                        loaderOverlay.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        Button retryButton = findViewById(R.id.retry_button);
                        retryButton.setVisibility(View.GONE);
                        Log.d("WebView", "Loader hidden after page load: " + url);
                    } else if (url.equals("about:blank")) {
                        loaderOverlay.post(() -> {
                            loaderOverlay.setVisibility(View.VISIBLE);
                            loaderOverlay.setElevation(20f);
                            loaderOverlay.bringToFront();
                            webView.setVisibility(View.GONE);
                            Log.d("WebView", "Page finished for about:blank, ensuring loader visible");
                        });
                    }
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                Log.d("WebView", "shouldInterceptRequest: " + url);
                // Any request whose URL contains "chat.js" is re-fetched with caching disabled, so
                // the newest script is always used. This callback runs on a WebView background
                // thread, so blocking network I/O is allowed here. On failure, default loading
                // takes over.
                if (url.contains("chat.js")) {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setRequestProperty("Cache-Control", "no-cache");
                        connection.setUseCaches(false);
                        InputStream inputStream = connection.getInputStream();
                        // The MIME type and charset are fixed rather than taken from the server's
                        // response headers.
                        return new WebResourceResponse("application/javascript", "UTF-8", inputStream);
                    } catch (Exception e) {
                        Log.e("WebView", "Error intercepting chat.js: " + e.getMessage());
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            // Pre-API-23 error callback. From API 23 the WebResourceRequest overload below is
            // called, and since it does not call super, the framework's forwarding to this method
            // does not happen.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e("WebView", "onReceivedError (legacy): URL=" + failingUrl + ", Code=" + errorCode + ", Desc=" + description);
                // Only errors for the page currently shown (failingUrl equal to view.getUrl()) are
                // acted on. Failed images or scripts are only logged.
                if (failingUrl.equals(view.getUrl())) {
                    if (errorCode == WebViewClient.ERROR_BAD_URL) {
                        // ERROR_BAD_URL on the main page redirects to URL + "s1" instead of
                        // showing a dialog.
                        view.loadUrl(URL + "s1");
                        Log.d("WebView", "Auto-redirect to portal.example/s1 due to ERR_CACHE_MISS: " + failingUrl);
                        return;
                    }
                    if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_TIMEOUT) { // ERR_CONNECTION_TIMED_OUT или типичные ошибки сети
                        // Waits 1000 ms before deciding, so a brief connectivity drop triggers a
                        // reload rather than the offline overlay.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (isNetworkAvailable()) {
                                view.reload();
                                Log.d("WebView", "Retrying load after main frame error: " + failingUrl);
                            } else {
                                handleNetworkError(view, errorCode);
                            }
                        }, 1000);
                    } else {
                        showErrorDialog("Ошибка загрузки страницы: " + description + " (Код: " + errorCode + ")");
                    }
                } else {
                    Log.w("WebView", "Ignoring subresource error: " + failingUrl + ", Code=" + errorCode);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                int errorCode = error.getErrorCode();
                String url = request.getUrl().toString();
                String description = error.getDescription().toString();
                Log.e("WebView", "onReceivedError (new): URL=" + url + ", Code=" + errorCode + ", Desc=" + description);
                // isForMainFrame plays the role of the URL comparison in the legacy overload.
                // Subresource failures are only logged.
                if (request.isForMainFrame()) {
                    if (errorCode == WebViewClient.ERROR_BAD_URL) {
                        view.loadUrl(URL + "s1");
                        Log.d("WebView", "Auto-redirect to portal.example/s1 due to ERR_CACHE_MISS: " + url);
                        return;
                    }
                    if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_TIMEOUT) { // ERR_CONNECTION_TIMED_OUT или типичные ошибки сети
                        // Same 1 s delayed decision as the legacy path: reload if a network is
                        // connected, otherwise switch to the offline overlay with the
                        // code-specific text.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (isNetworkAvailable()) {
                                view.reload();
                                Log.d("WebView", "Retrying load after main frame error: " + url);
                            } else {
                                handleNetworkError(view, errorCode);
                            }
                        }, 1000);
                    } else {
                        showErrorDialog("Ошибка загрузки страницы: " + description + " (Код: " + errorCode + ")");
                    }
                } else {
                    Log.w("WebView", "Ignoring subresource error: " + url + ", Code=" + errorCode);
                }
            }
        });

        // Cookies are restored before the first loadUrl so that the initial portal request already
        // carries them. restoreCookies also needs webView to be assigned, which happened above.
        restoreCookies();

        LinearLayout loaderOverlay = findViewById(R.id.loader_overlay);
        TextView loaderText = findViewById(R.id.loader_text);
        ImageView loaderGear = findViewById(R.id.loader_gear);

        // The overlay is raised above the WebView, which stays visible underneath, until
        // onPageFinished hides the overlay or handleNetworkError replaces the view with it.
        if (loaderOverlay != null && loaderText != null && loaderGear != null) {
            loaderOverlay.post(() -> {
                loaderOverlay.setVisibility(View.VISIBLE);
                loaderOverlay.setElevation(20f);
                loaderOverlay.bringToFront();
                webView.setVisibility(View.VISIBLE);
            });

            // Offline start: the flag is set first so that onPageFinished for about:blank keeps
            // the overlay. handleNetworkError then adds the retry button and the static gear.
            if (!isNetworkAvailable()) {
                isOfflineLoaderShown = true;
                loaderText.setText("Нет подключения к интернету...");
                webView.loadUrl("about:blank");
                handleNetworkError(webView, WebViewClient.ERROR_HOST_LOOKUP);
            } else {
                isOfflineLoaderShown = false;
                loaderText.setText("Проверка подключения...");
                startGearAnimation(loaderGear);
                long timestamp = System.currentTimeMillis();
                webView.loadUrl(URL + "?v=" + BuildConfig.VERSION_NAME + "&t=" + timestamp);
            }
        }
    }

    /**
     * Routes the picker result back to the page. Multi-select results arrive as ClipData: for
     * example, picking 3 images gives count 3 and an array of 3 URIs. A cancel, or empty data,
     * sends null, which the WebView treats as no selection. The callback is cleared in every case
     * so the next file input can open a chooser.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILECHOOSER_REQUEST_CODE) {
            if (filePathCallback == null) return;
            Uri[] results = null;
            if (resultCode == RESULT_OK && data != null) {
                // A single URI in getData takes precedence, and ClipData is read only when getData
                // is null.
                if (data.getData() != null) {
                    results = new Uri[]{data.getData()};
                } else if (data.getClipData() != null) {
                    int count = data.getClipData().getItemCount();
                    results = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                }
            }
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
    }

    /**
     * Decides where every navigation goes and returns true on every path, so the WebView never
     * loads on its own. http(s) pages are loaded explicitly with view.loadUrl. Order matters:
     * non-web schemes are checked first, then the profile/search exception, then the payment
     * keywords. A profile or search URL whose query contains "pay" therefore still stays in the
     * WebView.
     */
    private boolean handleUrlLoading(WebView view, String url) {
        Log.d("WebView", "Handling URL: " + url);
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            // intent: URLs are parsed into an Intent. All other non-http schemes, such as tel: or
            // mailto:, fall through to the plain ACTION_VIEW below.
            if (url.startsWith("intent:")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // Ссылка со страницы открывает только приложения для ссылок браузера, а не заданный компонент
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    Log.d("WebView", "Parsed intent: " + intent.toString());
                    try {
                        startActivity(intent);
                        Log.d("WebView", "Started activity for intent: " + url);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        // The browser_fallback_url extra is followed only if it is http(s), and it
                        // loads in the same WebView.
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        Log.e("WebView", "ActivityNotFoundException for intent: " + url + ", fallbackUrl=" + fallbackUrl);
                        if (fallbackUrl != null && (fallbackUrl.startsWith("http://") || fallbackUrl.startsWith("https://"))) {
                            view.loadUrl(fallbackUrl);
                            Log.d("WebView", "Loading fallback URL: " + fallbackUrl);
                            return true;
                        }
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("intent://", "https://")));
                        try {
                            startActivity(browserIntent);
                            Log.d("WebView", "Opened URL in browser: " + url);
                            return true;
                        } catch (ActivityNotFoundException ex) {
                            showErrorDialog("Не удалось открыть Intent и нет запасного URL.");
                            Log.e("WebView", "No browser available to handle URL: " + url);
                            // True is returned even when nothing could be opened, so the WebView
                            // does not try to load the intent URL itself.
                            return true;
                        }
                    }
                } catch (URISyntaxException e) {
                    Log.e("WebView", "URISyntaxException for URL: " + url + ", Error: " + e.getMessage());
                    showErrorDialog("Ошибка обработки URL.");
                    return true;
                }
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                Log.d("WebView", "Started activity for non-http URL: " + url);
                return true;
            } catch (ActivityNotFoundException e) {
                Log.e("WebView", "ActivityNotFoundException for non-http URL: " + url);
                showErrorDialog("Приложение для обработки этого URL не установлено.");
                return true;
            }
        }
        try {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            if (path != null) {
                // Lowercasing lets "/Search.PHP" match the "/search.php" suffix. Only the path is
                // checked, not the query.
                path = path.toLowerCase();
                if (path.endsWith("/search") || path.endsWith("/search.php") || path.endsWith("/map_profile") || path.endsWith("/map_profile.php") || path.endsWith("/menu_profile") || path.endsWith("/menu_profile.php")) {
                    view.loadUrl(url);
                    Log.d("WebView", "Forced load in WebView (exception applied for profile/search): " + url);
                    return true;
                }
            } else {
                Log.w("WebView", "No path in URL: " + url);
            }
        } catch (Exception e) {
            Log.e("WebView", "Error parsing URL for exception check: " + url + ", Error: " + e.getMessage());
        }
        // Plain substring match on the whole URL, host and query included. For example, a portal
        // page ending in "/scorecard" contains "card" and is sent to the external browser.
        if (url.contains("sbp_payment") || url.contains("pay.sbp") || url.contains("payment") ||
                url.contains("pay") || url.contains("checkout") || url.contains("yandex") ||
                url.contains("tinkoff") || url.contains("sber") || url.contains("card") || url.contains("wallet")) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(browserIntent);
                Log.d("WebView", "Opened payment URL in browser: " + url);
                return true;
            } catch (ActivityNotFoundException e) {
                Log.e("WebView", "No browser available for payment URL: " + url);
                showErrorDialog("Не удалось открыть страницу оплаты в браузере. Проверьте установку браузера.");
                return true;
            }
        }
        // Everything else loads in the WebView that asked, main or popup.
        view.loadUrl(url);
        return true;
    }

    /**
     * Switches to offline mode. The flag is set immediately, while view changes are posted to the
     * overlay's queue. The gear loop is stopped and left on its first frame. Loading about:blank
     * makes onPageFinished take its about:blank branch. ERROR_TIMEOUT gets the "cannot reach
     * server" text and every other code the "no internet" text.
     */
    private void handleNetworkError(WebView view, int errorCode) {
        LinearLayout loaderOverlay = findViewById(R.id.loader_overlay);
        TextView loaderText = findViewById(R.id.loader_text);
        ImageView loaderGear = findViewById(R.id.loader_gear);
        Log.d("Loader", "Handling network error: errorCode=" + errorCode);
        if (loaderOverlay != null && loaderText != null && loaderGear != null) {
            isOfflineLoaderShown = true;
            loaderOverlay.post(() -> {
                loaderOverlay.setVisibility(View.VISIBLE);
                loaderOverlay.setElevation(20f);
                loaderOverlay.bringToFront();
                // Hides the main WebView field, not the view argument, which may be a different
                // WebView.
                webView.setVisibility(View.GONE);
                if (errorCode == WebViewClient.ERROR_TIMEOUT) { // ERR_CONNECTION_TIMED_OUT
                    loaderText.setText("Не удалось установить соединение с сервером...");
                } else {
                    loaderText.setText("Нет подключения к интернету...");
                }
                loaderGear.setImageResource(R.drawable.m1);
                Button retryButton = findViewById(R.id.retry_button);
                retryButton.setVisibility(View.VISIBLE); // Показываем кнопку "Повторить"
                Log.d("Loader", "Loader overlay shown: elevation=" + loaderOverlay.getElevation() + ", visibility=" + loaderOverlay.getVisibility());
            });
            if (gearAnimationHandler != null && gearAnimationRunnable != null) {
                gearAnimationHandler.removeCallbacks(gearAnimationRunnable);
                Log.d("Loader", "Gear animation stopped due to network error");
            }
            view.loadUrl("about:blank");
            Log.d("Loader", "Showing offline loader due to errorCode=" + errorCode);
        } else {
            Log.e("Loader", "Loader components not found in handleNetworkError");
        }
    }

    /**
     * Bridge object whose saveCredentials the blur hooks call. Calls arrive on a WebView
     * background thread, and apply() writes the preferences asynchronously. Each call overwrites
     * both stored values.
     */
    private class MyJavaScriptInterface {
        @JavascriptInterface
        public void saveCredentials(String login, String password) {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit()
                    .putString(KEY_LOGIN, login)
                    .putString(KEY_PASSWORD, password)
                    .apply();
            Log.d("WebView", "Saved credentials: login=" + login);
        }
    }

    /**
     * True when the page's scheme and host equal URL's, compared case-insensitively. Path and port
     * are ignored, so any page on the portal host matches and another host does not. A null URL
     * returns false, and a URL that parses without a scheme fails the equalsIgnoreCase check.
     */
    private boolean isPortalUrl(String pageUrl) {
        if (pageUrl == null) return false;
        Uri page = Uri.parse(pageUrl);
        Uri base = Uri.parse(URL);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(page.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(page.getHost());
    }

    /**
     * Makes a value fit inside a single-quoted JS string. For example, O'Neil becomes O\'Neil.
     * Null becomes "", so the field is set to empty.
     */
    private String escapeForJs(String input) {
        if (input == null) return "";
        // Backslashes first so the later escapes are not undone
        return input.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Restores the string written by saveCookies. Example: "a=1; b=2" splits on ';' into "a=1" and
     * " b=2", and trimming gives "b=2". Each pair is set for URL. getCookie returns only
     * name=value pairs, so original attributes such as path or expiry are not restored.
     */
    private void restoreCookies() {
        SharedPreferences prefs = getSharedPreferences("CookiePrefs", Context.MODE_PRIVATE);
        String cookieString = prefs.getString("cookies", null);
        if (cookieString != null) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // setAcceptThirdPartyCookies needs the WebView instance and exists from API 21,
                // which is why this runs after webView is assigned and under a version guard.
                cookieManager.setAcceptThirdPartyCookies(webView, true);
                cookieManager.flush();
            }
            String[] cookies = cookieString.split(";");
            for (String cookie : cookies) {
                cookieManager.setCookie(URL, cookie.trim());
                Log.d("Cookies", "Restored cookie: " + cookie.trim());
            }
            // Before API 21, the cookie store is pushed through CookieSyncManager instead of being
            // flushed.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.getInstance().sync();
            }
        }
    }

    /**
     * Stores the portal's current cookie string, replacing the previous one. A null result,
     * meaning no cookies for URL, leaves the old stored value in place.
     */
    private void saveCookies() {
        String cookieString = CookieManager.getInstance().getCookie(URL);
        if (cookieString != null) {
            SharedPreferences prefs = getSharedPreferences("CookiePrefs", Context.MODE_PRIVATE);
            prefs.edit().putString("cookies", cookieString).apply();
            Log.d("Cookies", "Saved cookies: " + cookieString);
        }
    }

    /**
     * Shows a simple dismissible dialog using this activity as context. Every caller runs on the
     * UI thread.
     */
    private void showErrorDialog(String message) {
        new AlertDialog.Builder(this)
                .setTitle("Ошибка")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Compares dot-separated numeric segments left to right, treating missing segments as 0. For
     * example, "1.2" vs "1.10" compares 2 < 10 and returns true, and "1.2.0" vs "1.2" ends equal
     * and returns false. A null on either side counts as outdated.
     */
    private boolean isVersionOutdated(String current, String minRequired) {
        Log.d("VersionCheck", "Comparing versions: current=" + current + ", minRequired=" + minRequired);
        if (current == null || minRequired == null) return true;
        String[] currParts = current.split("\\.");
        String[] minParts = minRequired.split("\\.");
        int len = Math.max(currParts.length, minParts.length);
        for (int i = 0; i < len; i++) {
            int curr = i < currParts.length ? Integer.parseInt(currParts[i]) : 0;
            int min = i < minParts.length ? Integer.parseInt(minParts[i]) : 0;
            if (curr < min) return true;
            if (curr > min) return false;
        }
        return false;
    }

    /**
     * setCancelable(false) stops the back button and outside taps from dismissing the dialog.
     * initializeApp is never called on this path, so the portal does not load. The button opens
     * URL in an external app.
     */
    private void showUpdateDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Обновление")
                .setMessage("Ваше приложение устарело! Пожалуйста, обновите приложение до последней версии, скачав его с нашего портала PORTAL.EXAMPLE нажав на кнопку '\u0421\u043a\u0430\u0447\u0430\u0442\u044c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0434\u043b\u044f Android'!")
                .setCancelable(false)
                .setPositiveButton("\u0421\u043a\u0430\u0447\u0430\u0442\u044c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0441 \u043f\u043e\u0440\u0442\u0430\u043b\u0430 PORTAL", (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(URL));
                    startActivity(intent);
                })
                .show();
    }

    /**
     * True only when the active network reports itself connected. It does not check that the
     * portal is actually reachable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Flips between index 1 and index 0 every 360 ms: the first run shows m2, then m1, then m2
     * again. Each call creates a new handler and runnable and stores them in the fields that the
     * stop calls use.
     */
    private void startGearAnimation(ImageView gearImage) {
        gearAnimationHandler = new Handler(Looper.getMainLooper());
        final int[] gearDrawables = {R.drawable.m1, R.drawable.m2, R.drawable.m3};
        gearAnimationRunnable = new Runnable() {
            boolean toggle = false;
            @Override
            public void run() {
                toggle = !toggle;
                int idx = toggle ? 1 : 0;
                gearImage.setImageResource(gearDrawables[idx]);
                gearAnimationHandler.postDelayed(this, 360);
            }
        };
        gearAnimationHandler.post(gearAnimationRunnable);
    }

    /**
     * Stops the gear loop so it does not keep posting after destruction, and unregisters the
     * network callback under the same API 24 condition used to register it in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (gearAnimationHandler != null && gearAnimationRunnable != null) {
            gearAnimationHandler.removeCallbacks(gearAnimationRunnable);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && networkCallback != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }
}
