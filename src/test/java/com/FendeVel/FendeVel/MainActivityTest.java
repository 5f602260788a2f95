/*
 * Exercises MainActivity under Robolectric: its WebView loads the bundled viewer, a WebViewClient
 * serves assets and cached files, and a JavaScript bridge exposes cache, cookie, hashing, account
 * and debug helpers. Each test starts from the activity built in launch(), which captures the
 * WebView, its shadow, the client and the bridge. Tests seed files under the app's files directory
 * with cache() and then fetch them through request() or the bridge, so seeding must come before
 * the call under test.
 */
package com.FendeVel.FendeVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every viewer URL in these tests is built from this origin, and the bridge's path mapping
     * treats it specially.
     */
    private static final String VIEWER = "https://html5viewer.androidplatform.net/";

    private MainActivity activity;
    private WebView view;
    private ShadowWebView webView;
    private WebViewClient client;
    private ViewerInterface bridge;

    @Before
    public void launch() {
        // setup() drives the activity through create, start and resume, so the WebView, its client
        // and the bridge exist before any test runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = activity.findViewById(100);
        webView = shadowOf(view);
        client = webView.getWebViewClient();
        bridge = (ViewerInterface) webView.getJavascriptInterface("ViewerInterface");
    }

    /**
     * Writes text under filesDir, creating parent directories and overwriting any earlier file;
     * the relative path chooses the cache bucket the activity will look in.
     */
    private void cache(String path, String text) throws IOException {
        File file = new File(activity.getFilesDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    private WebResourceResponse request(String url) {
        // The proxy answers every interface method with the parsed Uri, so only getUrl() gives a
        // usable value; a method with another return type would fail the cast.
        return client.shouldInterceptRequest(view, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url)));
    }

    /**
     * Decodes with the platform default charset, which is enough for the ASCII fixtures used here.
     */
    private static String body(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes());
    }

    @Test
    public void launchOpensViewerWithBridge() {
        assertEquals(VIEWER + "index.html", webView.getLastLoadedUrl());
        assertNotNull(bridge);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
    }

    @Test
    public void bundledAssetsAreServed() throws IOException {
        String page = new String(activity.getAssets().open("www/index.html").readAllBytes());
        // The query and fragment must be ignored, since the body must still match the plain
        // index.html asset.
        WebResourceResponse response = request(VIEWER + "index.html?v=1#top");

        assertEquals(page, body(response));
        assertEquals("text/html", response.getMimeType());
        assertEquals("*", response.getResponseHeaders().get("Access-Control-Allow-Origin"));
        // A null response leaves the request to the WebView's own loading.
        assertNull(request(VIEWER + "missing.js"));
        // Checks that the deprecated String overload resolves the same asset.
        assertEquals(page, body(client.shouldInterceptRequest(view, VIEWER + "index.html")));
    }

    @Test
    public void cachedFilesAreServed() throws IOException {
        cache("files/cache/fonts/cdn.example.com/a.woff", "font");
        // The query "?v=2" is stored as "__v=2", matching the filename mapping checked in
        // urlFilenames.
        cache("files/cdn.example.com/lib.js__v=2", "lib");

        assertEquals("font", body(request(bridge.getCacheUrl("https://cdn.example.com/a.woff", "fonts"))));
        assertEquals("lib", body(request("https://cdn.example.com/lib.js?v=2")));
        assertNull(request("https://cdn.example.com/other.js"));
    }

    @Test
    public void navigationShowsCachedPages() throws IOException {
        cache("files/cache/general/example.com/page.html", "<p>cached</p>");
        String url = bridge.getCacheUrl("https://example.com/page.html");

        // True means the client handled the navigation itself, loading the cached HTML with the
        // cache URL as base.
        assertTrue(client.shouldOverrideUrlLoading(view, url));
        assertEquals("<p>cached</p>", webView.getLastLoadDataWithBaseURL().data);
        assertEquals(url, webView.getLastLoadDataWithBaseURL().baseUrl);
        assertFalse(client.shouldOverrideUrlLoading(view, VIEWER + "other.html"));
        // An uncached outside URL is also consumed, but it is handed to another activity through
        // an Intent carrying that Uri.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/other.html"));
        assertEquals(Uri.parse("https://example.com/other.html"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void addDebugScriptExtraSetsFlag() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("addDebugScript", "true");
        // The assertion reads the bridge from launch(), not from this new activity, so it passes
        // only if the flag is shared between instances.
        Robolectric.buildActivity(MainActivity.class, intent).setup();

        assertTrue(bridge.getAddDebugScript());
    }

    @Test
    public void cacheUrlPointsAtCachedFiles() throws IOException {
        cache("files/cache/general/cdn.example.com/a.js", "a");
        cache("files/cache/images/cdn.example.com/b.png", "b");

        assertEquals(VIEWER + "files/cache/general/cdn.example.com/a.js", bridge.getCacheUrl("https://cdn.example.com/a.js"));
        assertEquals(VIEWER + "files/cache/images/cdn.example.com/b.png", bridge.getCacheUrl("https://cdn.example.com/b.png", "images"));
        // Without a category the lookup uses "general", where b.png was never written.
        assertNull(bridge.getCacheUrl("https://cdn.example.com/b.png"));
    }

    @Test
    public void viewerVersionInfoReadsBundleVersion() throws IOException {
        // With no bundle.version.json present, an empty string comes back rather than null; once
        // it exists, its raw text is returned.
        assertEquals("", bridge.getViewerVersionInfo());
        cache("files/cache/bundle.version.json", "{\"version\":\"1.2\"}");
        assertEquals("{\"version\":\"1.2\"}", bridge.getViewerVersionInfo());
    }

    @Test
    public void urlFilenames() {
        assertEquals("html5viewer.androidplatform.net/js/app.js", bridge.getUrlFilename(VIEWER + "js/app.js?v=1#x"));
        assertEquals("cdn.example.com/lib.js__v=2", bridge.getUrlFilename("https://cdn.example.com/lib.js?v=2#x"));
        // A viewer URL under files/ loses both the host and the "files/" prefix, unlike the viewer
        // URL in the first case.
        assertEquals("cache/general/a.js", bridge.getUrlFilename(VIEWER + "files/cache/general/a.js"));
    }

    @Test
    public void cookiesRoundTrip() {
        bridge.setCookie(VIEWER, "session", "42");

        assertEquals("42", bridge.getCookie(VIEWER, "session"));
        assertNull(bridge.getCookie(VIEWER, "unknown"));
        // An empty value is stored and read back as "", unlike an unset name, which gives null.
        bridge.setCookie(VIEWER, "session", "");
        assertEquals("", bridge.getCookie(VIEWER, "session"));
    }

    @Test
    public void sha512OfKnownMessage() {
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f", bridge.sha512("abc"));
    }

    @Test
    public void mainGoogleAccountEmail() {
        assertNull(bridge.getMainGoogleAccountEmail());
        AccountManager accounts = AccountManager.get(activity);
        // "player" has the matching type but is not chosen, so the method filters on the name as
        // well as the account type.
        shadowOf(accounts).addAccount(new Account("player", "com.google"));
        shadowOf(accounts).addAccount(new Account("other@example.com", "com.example"));
        shadowOf(accounts).addAccount(new Account("me@example.com", "com.google"));

        assertEquals("me@example.com", bridge.getMainGoogleAccountEmail());
    }

    @Test
    public void isDebugFollowsDebuggableFlag() {
        assertFalse(bridge.isDebug());
        // The flag is changed on the live package info, and isDebug() reflects it on the next call
        // without restarting the activity.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(bridge.isDebug());
    }

    @Test
    public void mimeTypes() {
        assertEquals("text/css", MainActivity.getMimeType(VIEWER + "style.css"));
        // An unknown or missing extension falls back to the generic binary type.
        assertEquals("application/octet-stream", MainActivity.getMimeType(VIEWER + "data"));
    }
}
