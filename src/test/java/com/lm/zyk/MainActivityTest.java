/*
 * Tests MainActivity end to end under Robolectric: each test starts it through the package's
 * launch intent, drives its views, WebView clients and dialogs, then checks loaded URLs, toasts,
 * started intents and dialogs. A local HTTPS server, started once for the class, serves answer
 * files from a temp folder. Every test first deletes those files and clears the server's request
 * log, and serve writes the answer that a test needs. The app fetches on other threads, so await
 * polls a condition while it advances the main looper, and settle does the same for half a second
 * so that animations and posted results land.
 */
package com.lm.zyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import site.SiteServer;

/**
 * The app's jobs, with MainActivity started as the launcher starts it. Conscrypt is off: as a
 * provider it breaks the JDK's own TLS, which the app's fetches and the site's stand-in use.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainActivityTest {
    /**
     * The first page the activity loads, and the page that the back, menu and page-start tests
     * compare against.
     */
    private static final String HOME = "https://lm.site.example/";
    private static final String CATEGORY = "https://lm.site.example/category";

    /** The colours of src/test/resources/qr.png and of the drawable img_error. */
    private static final int QR_GREEN = 0xFF2E7D32;
    /**
     * colourOf returns one of these two colours only when the matching drawable is shown, so a
     * test can tell the served image from the error image by a single pixel.
     */
    private static final int ERROR_RED = 0xFFD32F2F;

    /**
     * Shared by all tests as the server's root; answers live in its xyapp folder, so their request
     * paths are /xyapp/name, which is the form fetches counts.
     */
    private static Path siteFolder;
    private static SiteServer site;

    /**
     * Supplies the package manager, string resources and the shadowed list of shown toasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startSite() throws Exception {
        siteFolder = Files.createTempDirectory("site");
        // The xyapp folder must exist before serve writes into it, because Files.write does not
        // create parent folders.
        Files.createDirectories(siteFolder.resolve("xyapp"));
        site = SiteServer.start(siteFolder);
    }

    @AfterClass
    public static void stopSite() {
        // Stops the server and its thread pool, so no handler outlives the class.
        site.close();
    }

    @Before
    public void emptySite() throws Exception {
        // With all three answers gone, every fetch returns 404 until a test serves one;
        // deleteIfExists also accepts a file that was never written.
        for (String name : new String[]{"gx.txt", "zz.txt", "qr.png"}) {
            Files.deleteIfExists(siteFolder.resolve("xyapp").resolve(name));
        }
        // requests() returns the live list, so clearing it makes fetches count only this test's
        // requests.
        site.requests().clear();
    }

    @After
    public void stopGlide() {
        // Resets Glide between tests, so an image load or cache entry from one test cannot reach
        // the next.
        Glide.tearDown();
    }

    // ---- start ----

    @Test
    public void startShowsHomePageWithItsSettings() {
        // The expected agent below is this default with its "; wv" part removed and the app's own
        // token appended, so the override pins the rewrite the activity does.
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 15; wv) AppleWebKit/537.36");
        MainActivity activity = launch().get();

        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        WebSettings s = webView.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        assertEquals("Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 LMApp/1.0", s.getUserAgentString());
        // CookieManager is process-wide, so this checks the setting the activity leaves on the
        // shared instance.
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertEquals(View.GONE, activity.findViewById(R.id.menu_panel).getVisibility());
    }

    // ---- menu ----

    @Test
    public void menuButtonOpensAndClosesThePanel() {
        MainActivity activity = launch().get();
        View panel = activity.findViewById(R.id.menu_panel);
        View button = activity.findViewById(R.id.btn_menu);

        button.performClick();
        // settle lets the open animation run, so the panel has a laid-out height and the button
        // has reached its 90 degree turn.
        settle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(panel.getHeight() > 0);
        assertEquals(90f, button.getRotation(), 0f);

        button.performClick();
        settle();
        assertEquals(View.GONE, panel.getVisibility());

        button.performClick();
        settle();
        WebView webView = activity.findViewById(R.id.web_view);
        // A touch down on the page at x 10, y 300 while the panel is open must close the panel.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
        settle();
        assertEquals(View.GONE, panel.getVisibility());
    }

    // ---- navigation ----

    @Test
    public void menuItemsLoadTheirPageAndReloadTheShownOne() {
        MainActivity activity = launch().get();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.web_view));

        activity.findViewById(R.id.btn_menu).performClick();
        settle();
        activity.findViewById(R.id.menu_category).performClick();
        settle();
        assertEquals(CATEGORY, web.getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.menu_panel).getVisibility());

        // performClick runs the item's listener even though the panel is now hidden, so no
        // reopening is needed.
        activity.findViewById(R.id.menu_changelog).performClick();
        assertEquals("https://www.kdocs.cn/l/changelog-example", web.getLastLoadedUrl());

        // Choosing the item of the page already shown must reload it, not load it again, so the
        // reload count goes up by exactly one.
        int reloads = web.getReloadInvocations();
        activity.findViewById(R.id.menu_changelog).performClick();
        assertEquals(reloads + 1, web.getReloadInvocations());
        activity.findViewById(R.id.menu_home).performClick();
        assertEquals(HOME, web.getLastLoadedUrl());
    }

    // ---- contact ----

    @Test
    public void contactOpensItsLinkAndKeepsTheAnswer() throws Exception {
        serve("zz.txt", "{\"type\":1,\"url\":\"weixin://dl/chat?lm\"}");
        MainActivity activity = launch().get();

        activity.findViewById(R.id.menu_contact).performClick();
        // The answer is fetched off the main thread, so the started intent is polled for, not read
        // at once.
        Intent opened = awaitStartedActivity(activity);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("weixin://dl/chat?lm"), opened.getData());

        // With the file gone, a second fetch would get 404, so the link can only open if the first
        // answer was kept; a fetch count of 1 shows that no second request was made.
        Files.delete(siteFolder.resolve("xyapp/zz.txt"));
        activity.findViewById(R.id.menu_contact).performClick();
        assertEquals(Uri.parse("weixin://dl/chat?lm"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(1, fetches("zz.txt"));
    }

    @Test
    public void contactWithoutAUsableAnswerShowsAToast() throws Exception {
        MainActivity activity = launch().get();
        // No zz.txt (404), a type that is neither 1 nor 2, no JSON, then type 1 without a url.
        String[][] answers = {
                {null, "contact_unavailable"},
                {"{\"type\":3,\"url\":\"https://xy.site.example/x\"}", "contact_unavailable"},
                {"offline", "contact_unavailable"},
                {"{\"type\":1,\"url\":\"\"}", "no_app_found"},
        };
        // Each row holds the file's text (null leaves it absent, giving 404) and the name of the
        // string the toast must show.
        for (String[] answer : answers) {
            if (answer[0] != null) serve("zz.txt", answer[0]);
            // The count taken before the click makes await wait for a new toast, not one left by
            // the row before.
            int toasts = shadowOf(app).getShownToasts().size();
            activity.findViewById(R.id.menu_contact).performClick();
            await(() -> shadowOf(app).getShownToasts().size() > toasts);
            // Looks up the id by resource name at run time; the row's text is the assertion
            // message, so a failure names the answer that broke.
            int id = app.getResources().getIdentifier(answer[1], "string", app.getPackageName());
            assertEquals(answer[0], app.getString(id), ShadowToast.getTextOfLatestToast());
        }
        // No row may start an activity, including the last one, whose url is empty.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void contactImageIsShownOrItsErrorImage() throws Exception {
        Files.copy(getClass().getResourceAsStream("/qr.png"), siteFolder.resolve("xyapp/qr.png"));
        // Type 2 points at the served image, so the dialog must show a bitmap of the image's
        // single colour.
        serve("zz.txt", "{\"type\":2,\"url\":\"https://xy.site.example/xyapp/qr.png\"}");
        ImageView served = contactImage();
        await(() -> colourOf(served) == QR_GREEN);

        // gone.png is never written, so the image fetch gets 404 and the dialog must fall back to
        // the error drawable.
        serve("zz.txt", "{\"type\":2,\"url\":\"https://xy.site.example/xyapp/gone.png\"}");
        ImageView missing = contactImage();
        await(() -> colourOf(missing) == ERROR_RED);

        // An answer that comes after the screen is gone shows nothing and doesn't crash.
        Dialog shown = ShadowDialog.getLatestDialog();
        // The two contactImage launches above made two fetches, so the third fetch is this
        // launch's, and it is answered only after the activity is destroyed.
        ActivityController<MainActivity> left = launch();
        left.get().findViewById(R.id.menu_contact).performClick();
        left.pause().stop().destroy();
        await(() -> fetches("zz.txt") == 3);
        settle();
        // The latest dialog is still the one from before, so the late answer opened nothing.
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    private ImageView contactImage() {
        MainActivity activity = launch().get();
        // Kept so that await recognises a new dialog even while one from an earlier launch is
        // still the latest.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.menu_contact).performClick();
        await(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog().findViewById(R.id.img_contact);
    }

    /** The colour that the image shows (each image here is one colour). */
    private static int colourOf(ImageView view) {
        Drawable d = view.getDrawable();
        // Reads pixel (1, 1) because each image is a single colour; any other drawable, or none,
        // gives 0, which matches neither colour, so await keeps polling.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(1, 1) : 0;
    }

    // ---- forced update ----

    @Test
    public void newerVersionShowsTheUpdateDialogThatStays() throws Exception {
        // Version 1.1 is newer than 1.0.0, which the next test shows is not newer, and the second
        // link is empty on purpose.
        serve("gx.txt", "{\"version\":\"1.1\",\"quark_url\":\"https://pan.quark.example/s/lm\","
                + "\"baidu_url\":\"\",\"xunlei_url\":\"https://pan.xunlei.example/s/lm\"}");
        MainActivity activity = launch().get();
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();

        // The dialog must survive back, and touches outside must not cancel it, so the update
        // cannot be skipped.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());

        dialog.findViewById(R.id.btn_quark).performClick();
        assertEquals(Uri.parse("https://pan.quark.example/s/lm"), shadowOf(activity).getNextStartedActivity().getData());
        // The button whose link is empty shows link_unavailable and opens nothing.
        dialog.findViewById(R.id.btn_baidu).performClick();
        assertEquals(app.getString(R.string.link_unavailable), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A check that ends after the screen is gone shows no dialog.
        launch().pause().stop().destroy();
        // The launch at the top made the first check, so the second is this destroyed launch's,
        // and its answer must not open a dialog.
        awaitUpdateChecks(2);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void sameVersionShowsNoDialogAndChecksStopOnPause() throws Exception {
        serve("gx.txt", "{\"version\":\"1.0.0\",\"quark_url\":\"https://pan.quark.example/s/lm\"}");
        ActivityController<MainActivity> controller = launch();
        awaitUpdateChecks(1);
        // Moving the looper clock on by 60 s brings a second fetch, so checks repeat while the
        // activity is resumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        awaitUpdateChecks(2);
        assertNull(ShadowDialog.getLatestDialog());

        controller.pause();
        // Three minutes after the pause the count is still 2, so pause stops the repeating check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        settle();
        assertEquals(2, fetches("gx.txt"));
    }

    @Test
    public void isNewerComparesNumberBySegment() {
        // Segments compare as numbers, 10 against 9; a missing segment does not make 1.0.0 newer
        // than 1.0; letters are dropped, so v1.2beta reads as 1.2, newer than 1.1 but not newer
        // than 1.2.
        assertTrue(MainActivity.isNewer("1.10", "1.9"));
        assertFalse(MainActivity.isNewer("1.0.0", "1.0"));
        assertTrue(MainActivity.isNewer("v1.2beta", "1.1"));
        assertFalse(MainActivity.isNewer("v1.2beta", "1.2"));
    }

    // ---- web page rules ----

    @Test
    public void linksOfOtherSchemesAndDownloadsGoToAnotherApp() {
        MainActivity activity = launch().get();
        WebView webView = activity.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Web and file URLs stay in the WebView: false is returned and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://lm.site.example/item/1"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/a.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());

        // A download is passed on as a view intent for its URL rather than fetched by the page.
        shadowOf(webView).getDownloadListener().onDownloadStart(
                "https://lm.site.example/a.zip", "ua", "attachment", "application/zip", 10);
        assertEquals(Uri.parse("https://lm.site.example/a.zip"), shadowOf(activity).getNextStartedActivity().getData());

        // Makes startActivity throw when no activity resolves, so a link no app can open must end
        // in the no_app_found toast.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "mqq://im/chat"));
        assertEquals(app.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageLoadsDriveProgressCacheAndLoopStop() {
        MainActivity activity = launch().get();
        WebView webView = activity.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View progress = activity.findViewById(R.id.progress_bar);

        // A page off the home site shows progress and turns the cache off; the home site instead
        // loads from cache when it can.
        client.onPageStarted(webView, "https://www.kdocs.cn/l/x", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        client.onPageStarted(webView, HOME, null);
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());
        client.onReceivedError(webView, -2, "offline", HOME);
        assertEquals(View.GONE, progress.getVisibility());

        // HOME started once above; four more starts within 3 s of each other make the fifth.
        for (int i = 0; i < 3; i++) {
            // SystemClock.sleep moves Robolectric's clock without real waiting, so the five starts
            // fall 500 ms apart, well inside 3 s.
            SystemClock.sleep(500);
            client.onPageStarted(webView, HOME, null);
            assertEquals(View.VISIBLE, progress.getVisibility());
        }
        client.onPageStarted(webView, HOME, null);
        assertEquals(View.GONE, progress.getVisibility());
    }

    // ---- back ----

    @Test
    public void backClosesTheMenuThenGoesBackThenLeaves() {
        MainActivity activity = launch().get();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.web_view));
        // Two entries let the WebView go back once; after one goBack there is nothing left to go
        // back to.
        web.pushEntryToHistory(HOME);
        web.pushEntryToHistory(CATEGORY);

        activity.findViewById(R.id.btn_menu).performClick();
        settle();
        // The first back only closes the open menu and does not touch the page history.
        activity.onBackPressed();
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.menu_panel).getVisibility());
        assertEquals(0, web.getGoBackInvocations());

        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no history left, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // ---- helpers ----

    /** Starts the activity that the launcher's intent names. */
    private ActivityController<MainActivity> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher entry names MainActivity; setup then runs create,
        // start and resume and makes the activity visible.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static void serve(String name, String text) throws Exception {
        // Files.write replaces an earlier answer of the same name.
        Files.write(siteFolder.resolve("xyapp").resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    private static long fetches(String name) {
        // Counts exact path matches, so query strings or other files do not count.
        return site.requests().stream().filter(("/xyapp/" + name)::equals).count();
    }

    /** Waits for the nth fetch of gx.txt, then for its answer to reach the main thread. */
    private static void awaitUpdateChecks(int n) {
        // Waits until at least n fetches, lets the answer reach the main thread, then requires
        // exactly n, so an extra check also fails.
        await(() -> fetches("gx.txt") >= n);
        settle();
        assertEquals(n, fetches("gx.txt"));
    }

    private static Intent awaitStartedActivity(MainActivity activity) {
        // The one-slot array lets the lambda keep the intent; getNextStartedActivity removes it
        // from the queue, so it must be caught when first seen.
        Intent[] found = new Intent[1];
        await(() -> (found[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return found[0];
    }

    /** Runs the main looper, and its animations, while background threads work. */
    private static void await(BooleanSupplier done) {
        // Ten seconds of real time, after which the test fails.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Advances the main looper's clock 20 ms and runs what falls due, animation frames
            // included, while the real sleep gives worker threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void settle() {
        // Keeps the looper running for half a second of real time with no condition, so delayed
        // work and animations finish.
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
    }
}
