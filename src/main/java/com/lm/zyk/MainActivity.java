/*
 * Runs a single-screen WebView browser for a fixed site, with an animated drop-down navigation
 * menu, a contact action driven by a remote JSON file, and a repeating forced-update check. Menu
 * taps go through openNav to loadUrl. The WebView client keeps http(s) and file links in the page
 * and hands every other scheme, and every download, to openExternal. While the screen is resumed,
 * a main-thread Handler runs updateTask at once and then every minute; each run fetches a JSON
 * file on a worker thread and, when its version beats "1.0", shows a dialog of download links that
 * cannot be cancelled. Contact settings are fetched on first use and kept in contactType and
 * contactUrl.
 */
package com.lm.zyk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    // ---- 导航 URL ----
    private static final String URL_HOME = "https://lm.site.example/";
    private static final String URL_CATEGORY = "https://lm.site.example/category";
    private static final String URL_CHANGELOG = "https://www.kdocs.cn/l/changelog-example";
    private static final String URL_CONTACT = "https://xy.site.example/xyapp/zz.txt";

    // ---- 强制更新信息 ----
    private static final String URL_UPDATE = "https://xy.site.example/xyapp/gx.txt";
    /**
     * Gap of 60,000 ms between update checks; it is counted from when checkUpdate returns, which
     * is right after it starts its thread, not from when the fetch finishes.
     */
    private static final long UPDATE_INTERVAL_MS = 60 * 1000L;

    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout menuPanel;
    private ImageButton btnMenu;
    private View[] menuItems;

    /**
     * Redirect-loop state read and written only by onPageStarted: the last URL that began loading,
     * how many quick repeats it has had, and when it last began.
     */
    private String lastLoopUrl;
    private int loopCount = 0;
    private long lastLoopTime = 0L;

    // ---- 菜单展开状态 ----
    private boolean menuShowing = false;
    /**
     * The one height animator in flight; showMenu and hideMenu each cancel it first so that two
     * animators never drive the panel height at once.
     */
    private ValueAnimator panelAnimator;

    // ---- 强制更新 ----
    private final Handler updateHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept so that a later check that runs while this dialog is open does not stack a second copy
     * on top of it.
     */
    private AlertDialog updateDialog;

    // ---- 联系方式 ----
    private AlertDialog contactDialog;
    /**
     * -1 means no usable answer yet, 1 means open contactUrl outside the app, and 2 means show
     * contactUrl as an image; any other value from the server leaves openContact fetching again on
     * the next tap.
     */
    private int contactType = -1;
    private String contactUrl;

    /**
     * Set on the main thread and cleared on the worker thread, so a tick that comes while a fetch
     * is still running is skipped.
     */
    private boolean checking = false;
    /**
     * Reposts itself after each run, so checks repeat until onPause or onDestroy removes the
     * callback.
     */
    private final Runnable updateTask = new Runnable() {
        @Override public void run() {
            checkUpdate();
            updateHandler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.web_view);
        progressBar = findViewById(R.id.progress_bar);
        menuPanel = findViewById(R.id.menu_panel);
        btnMenu = findViewById(R.id.btn_menu);

        // The array order is the order of the staggered entrance in showMenu.
        menuItems = new View[]{
                findViewById(R.id.menu_home),
                findViewById(R.id.menu_category),
                findViewById(R.id.menu_contact),
                findViewById(R.id.menu_changelog)
        };

        btnMenu.setOnClickListener(v -> toggleMenu());

        findViewById(R.id.menu_home).setOnClickListener(v -> openNav(URL_HOME));
        findViewById(R.id.menu_category).setOnClickListener(v -> openNav(URL_CATEGORY));
        findViewById(R.id.menu_contact).setOnClickListener(v -> openContact());
        findViewById(R.id.menu_changelog).setOnClickListener(v -> openNav(URL_CHANGELOG));

        // Returning false lets the WebView still receive the touch, so tapping the page both
        // closes the menu and acts on the page.
        webView.setOnTouchListener((v, event) -> {
            if (menuShowing && event.getAction() == MotionEvent.ACTION_DOWN) {
                hideMenu();
            }
            return false;
        });

        // Settings and clients must be in place before the first load, or the home page would load
        // without JavaScript or the custom user agent.
        setupWebView();
        loadUrl(URL_HOME);
    }

    // ---- 菜单展开/收起（带动画） ----

    private void toggleMenu() {
        if (menuShowing) hideMenu(); else showMenu();
    }

    private void showMenu() {
        if (menuShowing) return;
        menuShowing = true;

        if (panelAnimator != null) panelAnimator.cancel();
        btnMenu.animate().rotation(90f).setDuration(300).start();

        // 展开高度动画 + 逐项入场
        menuPanel.setVisibility(View.VISIBLE);
        // Posted so that the parent has been laid out and has a real width before the panel is
        // measured.
        menuPanel.post(() -> {
            ViewGroup.LayoutParams lp = menuPanel.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Measuring at the parent's exact width with unspecified height gives the panel's
            // natural height; the height is then set to 0 so the animator can grow it from 0 to
            // targetH.
            int w = View.MeasureSpec.makeMeasureSpec(((View) menuPanel.getParent()).getWidth(), View.MeasureSpec.EXACTLY);
            menuPanel.measure(w, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int targetH = menuPanel.getMeasuredHeight();
            lp.height = 0;
            menuPanel.setLayoutParams(lp);

            // Items start 70 ms apart: with four items the delays are 60, 130, 200 and 270 ms, and
            // each fades and slides down over 180 ms.
            long delay = 60;
            for (View item : menuItems) {
                item.setAlpha(0f);
                item.setTranslationY(-24f);
                item.animate().alpha(1f).translationY(0)
                        .setStartDelay(delay).setDuration(180).start();
                delay += 70;
            }

            panelAnimator = ValueAnimator.ofInt(0, targetH);
            panelAnimator.addUpdateListener(a -> setPanelHeight((int) a.getAnimatedValue()));
            panelAnimator.setDuration(300);
            panelAnimator.start();
        });
    }

    private void hideMenu() {
        if (!menuShowing) return;
        menuShowing = false;

        btnMenu.animate().rotation(0f).setDuration(250).start();

        if (panelAnimator != null) panelAnimator.cancel();
        // Starts from the current height, so closing halfway through an opening shrinks from where
        // the panel is rather than jumping.
        panelAnimator = ValueAnimator.ofInt(menuPanel.getHeight(), 0);
        panelAnimator.addUpdateListener(a -> setPanelHeight((int) a.getAnimatedValue()));
        panelAnimator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                // Cancelling an animator also fires onAnimationEnd; if showMenu cancelled this one
                // to reopen, menuShowing is true again and the panel must stay visible.
                if (!menuShowing) {
                    ViewGroup.LayoutParams lp = menuPanel.getLayoutParams();
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    menuPanel.setLayoutParams(lp);
                    menuPanel.setVisibility(View.GONE);
                }
            }
        });
        panelAnimator.setDuration(220);
        panelAnimator.start();
    }

    /**
     * Changes the existing layout params in place and asks for a new layout, which is enough for
     * the new height to show on each animation frame.
     */
    private void setPanelHeight(int h) {
        ViewGroup.LayoutParams lp = menuPanel.getLayoutParams();
        lp.height = h;
        menuPanel.requestLayout();
    }

    private void openNav(String url) {
        hideMenu();
        loadUrl(url);
    }

    // ---- 联系方式：读取 zz.txt，决定行为 ----

    private void openContact() {
        // Uses the cached answer when one exists; only an unknown type triggers a network fetch.
        hideMenu();
        if (contactType == 1) {
            if (contactUrl != null && !contactUrl.isEmpty()) {
                openExternal(contactUrl);
            } else {
                Toast.makeText(this, R.string.no_app_found, Toast.LENGTH_SHORT).show();
            }
        } else if (contactType == 2) {
            showContactImage();
        } else {
            fetchContactConfig();
        }
    }

    private void fetchContactConfig() {
        new Thread(new Runnable() {
            @Override public void run() {
                HttpURLConnection conn = null;
                try {
                    JSONObject json = null;
                    conn = (HttpURLConnection) new URL(URL_CONTACT).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestProperty("Cache-Control", "no-cache");
                    // On a non-200 reply json stays null, the cached fields are kept, and the
                    // decision below falls through to the unavailable toast while contactType is
                    // still -1.
                    if (conn.getResponseCode() == 200) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) sb.append(line);
                        json = new JSONObject(sb.toString());
                    }
                    final JSONObject result = json;
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // A screen destroyed during the fetch takes no answer: Glide and the
                            // dialog need a live activity.
                            if (isDestroyed()) return;
                            if (result != null) {
                                // Missing keys give -1 and "", which lead to the unavailable and
                                // no-app toasts below.
                                contactType = result.optInt("type", -1);
                                contactUrl = result.optString("url", "");
                            }
                            if (contactType == 1) {
                                if (contactUrl != null && !contactUrl.isEmpty()) {
                                    openExternal(contactUrl);
                                } else {
                                    Toast.makeText(MainActivity.this, R.string.no_app_found, Toast.LENGTH_SHORT).show();
                                }
                            } else if (contactType == 2) {
                                showContactImage();
                            } else {
                                Toast.makeText(MainActivity.this, R.string.contact_unavailable, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(MainActivity.this, R.string.contact_unavailable, Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        }).start();
    }

    private void showContactImage() {
        // Type 2 with an empty URL has nothing to load, so it stops here.
        if (contactUrl == null || contactUrl.isEmpty()) {
            Toast.makeText(this, R.string.contact_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        // A second tap while the image dialog is open does nothing.
        if (contactDialog != null && contactDialog.isShowing()) return;
        View dv = getLayoutInflater().inflate(R.layout.dialog_contact, null);
        ImageView imgContact = dv.findViewById(R.id.img_contact);
        Glide.with(this)
                .load(contactUrl)
                .placeholder(R.drawable.img_loading)
                .error(R.drawable.img_error)
                .into(imgContact);
        AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.UpdateDialog);
        b.setView(dv);
        b.setCancelable(true);
        contactDialog = b.create();
        contactDialog.show();
    }

    // ---- WebView ----

    private void setupWebView() {
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // Lets HTTPS pages load some HTTP sub-resources, following the platform's compatibility
        // rules.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(false);

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        CookieManager.getInstance().setAcceptCookie(true);

        // Default cache mode; onPageStarted switches it per host on each navigation.
        s.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        String ua = s.getUserAgentString();
        // Removes the "; wv" WebView marker from the user agent and appends an app tag, so servers
        // see a browser-like agent that names this app.
        s.setUserAgentString(ua.replace("; wv", "") + " LMApp/1.0");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return shouldOverride(view, request.getUrl().toString());
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return shouldOverride(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);

                // Uri.getHost can return null, for example for URLs without an authority, so both
                // nulls are turned into "" before matching.
                String host = url == null ? "" : Uri.parse(url).getHost();
                host = host == null ? "" : host.toLowerCase();

                // Pages on these hosts are always fetched from the network; all other hosts prefer
                // the cache.
                if (host.contains("kdocs.cn") || host.contains("wps.cn")) {
                    view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                } else {
                    view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                }

                // 同一 URL 在 3 秒内反复开始加载超过 3 次时视为重定向循环，停止加载
                long now = System.currentTimeMillis();
                // Each start of the same URL within 3 s of the previous start raises the count.
                // Starts at 0, 0.5, 1, 1.5 and 2 s give counts of 0, 1, 2, 3 and then 4, so the
                // fifth start is stopped. The window runs from the previous start, not from the
                // first.
                if (url != null && url.equals(lastLoopUrl) && (now - lastLoopTime) < 3000) {
                    loopCount++;
                    if (loopCount > 3) {
                        view.stopLoading();
                        progressBar.setVisibility(View.GONE);
                        // Returns before lastLoopTime is updated, so later starts are timed from
                        // the last start that was allowed through.
                        return;
                    }
                } else {
                    loopCount = 0;
                    lastLoopUrl = url;
                }
                lastLoopTime = now;
            }

            @Override
            public void onReceivedError(WebView view, int code, String desc, String failUrl) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // At 100 the bar is hidden instead of being set, and onPageFinished hides it as
                // well.
                if (progress >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(progress);
                }
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // Downloads are not handled in the app; the URL goes to whichever app the system
                // picks.
                openExternal(url);
            }
        });
    }

    private boolean shouldOverride(WebView view, String url) {
        // A null URL is left to the WebView.
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        // startsWith("http") matches both http and https; these and file URLs load in place, while
        // schemes such as tel or intent go outside and return true so the WebView skips them.
        if (scheme.startsWith("http") || scheme.equals("file")) {
            return false;
        }
        openExternal(url);
        return true;
    }

    private void loadUrl(String url) {
        // Opening the page that is already shown reloads it, so tapping Home on the home page
        // refreshes it.
        if (webView.getUrl() != null && webView.getUrl().equals(url)) {
            webView.reload();
        } else {
            webView.loadUrl(url);
        }
    }

    private void openExternal(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK starts the target app in its own task instead of stacking it on this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_app_found, Toast.LENGTH_SHORT).show();
        }
    }

    // ---- 启动/恢复：立即检查一次更新，之后每分钟检查 ----

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps repeated resumes from scheduling two copies of the task.
        updateHandler.removeCallbacks(updateTask);
        updateHandler.post(updateTask);
    }

    @Override
    protected void onPause() {
        super.onPause();
        updateHandler.removeCallbacks(updateTask);
    }

    // ---- 强制更新检查（gx.txt） ----

    private void checkUpdate() {
        if (checking) return;
        checking = true;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final UpdateInfo info = fetchUpdateInfo();
                    // The remote version is compared with the fixed string "1.0"; a null result or
                    // a version that is not newer shows nothing.
                    if (info != null && isNewer(info.version, "1.0")) {
                        runOnUiThread(new Runnable() {
                            @Override public void run() { if (!isDestroyed()) showForceUpdateDialog(info); }
                        });
                    }
                } catch (Exception ignored) {
                } finally {
                    // Cleared in finally so that an exception still lets the next tick run.
                    checking = false;
                }
            }
        }).start();
    }

    private UpdateInfo fetchUpdateInfo() throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(URL_UPDATE).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Cache-Control", "no-cache");
            // Non-200 replies, like an empty version below, return null, which checkUpdate treats
            // as no update.
            if (conn.getResponseCode() != 200) return null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            JSONObject json = new JSONObject(sb.toString());
            UpdateInfo info = new UpdateInfo();
            info.version = json.optString("version", "");
            info.quarkUrl = json.optString("quark_url", "");
            info.baiduUrl = json.optString("baidu_url", "");
            info.xunleiUrl = json.optString("xunlei_url", "");
            return info.version.isEmpty() ? null : info;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Compares part by part and treats missing parts as 0: "V1.2" vs "1.0" gives [1,2] vs [1,0],
     * which is newer, while "1.0.0" vs "1.0" is equal and returns false.
     */
    static boolean isNewer(String remote, String current) {
        if (remote == null || current == null) return false;
        int[] r = parseVersion(remote);
        int[] c = parseVersion(current);
        int len = Math.max(r.length, c.length);
        for (int i = 0; i < len; i++) {
            int rv = i < r.length ? r[i] : 0;
            int cv = i < c.length ? c[i] : 0;
            if (rv > cv) return true;
            if (rv < cv) return false;
        }
        return false;
    }

    private static int[] parseVersion(String v) {
        // Drops every V or v, splits on dots, and keeps only the leading digits of each part, so
        // "2b.x" becomes [2,0]. A digit run too large for an int throws NumberFormatException,
        // which checkUpdate's catch absorbs.
        String[] parts = v.trim().replace("V", "").replace("v", "").split("\\.");
        List<Integer> nums = new ArrayList<>();
        for (String p : parts) {
            StringBuilder sb = new StringBuilder();
            for (char ch : p.toCharArray()) {
                if (Character.isDigit(ch)) sb.append(ch); else break;
            }
            nums.add(sb.length() == 0 ? 0 : Integer.parseInt(sb.toString()));
        }
        int[] arr = new int[nums.size()];
        for (int i = 0; i < nums.size(); i++) arr[i] = nums.get(i);
        return arr;
    }

    private void showForceUpdateDialog(final UpdateInfo info) {
        // The dialog cannot be cancelled and none of its buttons dismiss it, so it stays open
        // after a link is opened until the activity is destroyed.
        if (updateDialog != null && updateDialog.isShowing()) return;
        View dv = getLayoutInflater().inflate(R.layout.dialog_update, null);
        AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.UpdateDialog);
        b.setView(dv); b.setCancelable(false);
        dv.findViewById(R.id.btn_quark).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (info.quarkUrl != null && !info.quarkUrl.isEmpty()) openExternal(info.quarkUrl);
                else Toast.makeText(MainActivity.this, R.string.link_unavailable, Toast.LENGTH_SHORT).show();
            }
        });
        dv.findViewById(R.id.btn_baidu).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (info.baiduUrl != null && !info.baiduUrl.isEmpty()) openExternal(info.baiduUrl);
                else Toast.makeText(MainActivity.this, R.string.link_unavailable, Toast.LENGTH_SHORT).show();
            }
        });
        dv.findViewById(R.id.btn_xunlei).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (info.xunleiUrl != null && !info.xunleiUrl.isEmpty()) openExternal(info.xunleiUrl);
                else Toast.makeText(MainActivity.this, R.string.link_unavailable, Toast.LENGTH_SHORT).show();
            }
        });
        updateDialog = b.create();
        updateDialog.setCanceledOnTouchOutside(false);
        updateDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the menu, then steps back through WebView history, and only then
        // leaves the screen.
        if (menuShowing) { hideMenu(); return; }
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed before the window goes away, the WebView is destroyed, and
        // every pending Handler callback is dropped so no update check runs after teardown.
        if (contactDialog != null && contactDialog.isShowing()) contactDialog.dismiss();
        if (updateDialog != null && updateDialog.isShowing()) updateDialog.dismiss();
        if (webView != null) webView.destroy();
        updateHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Holds the fields parsed from the update JSON; an empty link string makes its button show a
     * toast.
     */
    private static class UpdateInfo {
        String version;
        String quarkUrl;
        String baiduUrl;
        String xunleiUrl;
    }
}
