/*
 * Starts a Cordova web view that loads an index page on an internal domain and answers its
 * requests from bundled assets or from files under the app's files directory instead of the
 * network. onCreate reads an optional debug flag from the launch intent, creates a ViewerInterface
 * and exposes it to page scripts, then installs a web view client whose hooks call
 * getCachedContentsBytes for each URL. That method asks ViewerInterface for a filename derived
 * from the URL and maps it to an asset under www/ or to a file on disk. A null result lets the web
 * view load the URL normally.
 */
package com.FendeVel.FendeVel;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MainActivity extends CordovaActivity
{
    /**
     * Set in onCreate before the web view client is installed; getCachedContentsBytes dereferences
     * it on every intercepted request.
     */
    private ViewerInterface viewerInterface;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // init() builds appView, which is read below to reach the engine and web view, so it must
        // run first.
        super.init();
      // Stays "false" unless the intent carries the extra; only the exact string "true" turns the
      // debug script on.
      String addDebugScript = "false";
        Bundle extras = getIntent().getExtras();
        if (extras != null){
          Log.d("btdebug_extras", "found!");
        if (extras.containsKey("addDebugScript")) {
              addDebugScript = extras.getString("addDebugScript");
          }
        }
        else {
          Log.d("btdebug_extras", "not found!");
        }

    Log.d("btdebug_addDebugScript", addDebugScript);

        Context context = getApplicationContext();
        viewerInterface = new ViewerInterface(context);

        if(addDebugScript.equals("true")) {
          Log.d("btdebug_addDebugScript", "setting true");
          viewerInterface.setAddDebugScript(true);
        }

        // Read after the constructor, which fills the shared static domain when it is unset, so a
        // value is present here.
        String domain = viewerInterface.getInternalDomain();
        SystemWebViewEngine engine = (SystemWebViewEngine)appView.getEngine();
        WebView webview = (WebView)engine.getView();
        // Page scripts reach the methods marked @JavascriptInterface through the global name
        // ViewerInterface.
        webview.addJavascriptInterface(viewerInterface, "ViewerInterface");
        // Passing true also clears the disk cache, not just memory.
        webview.clearCache(true);

        // Serve bundled assets and cached files in place of network requests
        webview.setWebViewClient(new SystemWebViewClient(engine) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A navigation whose target exists locally is loaded as HTML text, with url kept
                // as the history entry; returning true stops the web view from fetching it. Any
                // exception, such as a malformed URL, falls through to default handling.
                try {
                    URL currentUrl = new URL(url);

                    String fileContent = getCachedContents(url);

                    String baseUrl = currentUrl.getProtocol() + "://" + currentUrl.getHost() + currentUrl.getPath();

                    if(fileContent != null) {
                        view.loadDataWithBaseURL(baseUrl, fileContent, "text/html", "utf-8", url);
                        return true;
                    }
                }
                catch (Exception ex) {

                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                try {
                    URL currentUrl = new URL(url);
                    // Local bytes get a type guessed from the extension, and the wildcard CORS
                    // header lets pages on other origins read the response.
                    byte[] bytes = getCachedContentsBytes(url);

                    if(bytes != null) {
                        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
                        WebResourceResponse response = new WebResourceResponse(getMimeType(url), "UTF-8", inputStream);
                        Map<String, String> responseHeaders = new HashMap<>();
                        responseHeaders.put("Access-Control-Allow-Origin","*");
                        response.setResponseHeaders(responseHeaders);

                        return response;
                    }
                }
                catch (Exception ex) {

                }

                return super.shouldInterceptRequest(view, request);
            }

            // Deprecated String-based form of the same hook; it serves the same local bytes but
            // without the extra header.
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                try {
                    URL currentUrl = new URL(url);
                    byte[] bytes = getCachedContentsBytes(url);

                    if(bytes != null) {
                        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);

                        return new WebResourceResponse(getMimeType(url), "UTF-8", inputStream);
                    }
                }
                catch (Exception ex) {

                }

                return super.shouldInterceptRequest(view, url);
            }
        });

        // launchUrl is Cordova's start page field; using the internal domain makes the page's own
        // requests pass through the client above.
        launchUrl = "https://" + domain + "/index.html";
        webview.loadUrl(launchUrl);

      // Notification permission needs a runtime request only from Android 13 on; 101 is the
      // request code a permission result callback would receive.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
              != PackageManager.PERMISSION_GRANTED) {
              ActivityCompat.requestPermissions(this,
                  new String[]{Manifest.permission.POST_NOTIFICATIONS},
                  101);
          }
      }
    }

    /**
     * Looks up the type by extension and fills in js, woff and ttf when the platform table lacks
     * them; an empty or unknown extension gives application/octet-stream. Example: x/app.js?v=2
     * yields extension js and a JavaScript type.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);

        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if(type == null) {
                if(extension.equals("js")) {
                    type = "application/javascript";
                }
                else if(extension.equals("woff")) {
                    type = "application/x-font-woff";
                }
                else if(extension.equals("ttf")) {
                    type = "application/x-font-ttf";
                }
            }
        }

        if(type == null) {
            type = "application/octet-stream";
        }

        return type;
    }

    /**
     * Decodes with the platform default charset, which is UTF-8 on Android; null when nothing
     * local exists.
     */
    public String getCachedContents(String url) {
        byte[] bytes = getCachedContentsBytes(url);
        if(bytes == null) {
            return null;
        }

        return new String(bytes);
    }

    /**
     * Filenames that start with the internal domain are read from bundled assets under www/,
     * dropping the domain and the following slash: domain/css/a.css becomes www/css/a.css.
     * Anything else is looked up on disk. Null means nothing local.
     */
    public byte[] getCachedContentsBytes(String url) {
        Context context = getApplicationContext();
        String filename = viewerInterface.getUrlFilename(url);
        String internalDomain = viewerInterface.getInternalDomain();

        Log.d("btdebug_getCachedContentsBytes_filename", filename);

        if(filename.length() >= internalDomain.length() && filename.substring(0, internalDomain.length()).equals(internalDomain)) {
            byte[] bytes = null;
            String assetUrl = "www/" + filename.substring(internalDomain.length() + 1);
            try {
                InputStream inputStream = context.getAssets().open(assetUrl);
                bytes = new byte[inputStream.available()];
                inputStream.read(bytes);
                inputStream.close();

                return bytes;
            }
            catch (Exception e) {
                Log.d("btdebug_getCachedContentsBytes_internal_missing", e.toString());
                Log.d("btdebug_getCachedContentsBytes_internal_missing", assetUrl);
            }


            // A missing asset returns null here rather than trying the disk path below.
            return null;
        }

        // Cached URLs arrive as cache/<category>/<name>, so domain/files/cache/general/a.com/x.png
        // resolves to filesDir/files/cache/general/a.com/x.png, the same place getCacheUrl checks.
        String path = context.getFilesDir().toString() + "/files/";


        if(filename.length() >= (internalDomain.length() + 11) && filename.substring(0, internalDomain.length() + 11).equals(internalDomain + "files/cache")) {
            filename = filename.substring(internalDomain.length() + 12);
        }

        Log.d("btdebug_getCachedContentsBytes_path", path);
        File file = new File(path, filename);
        Log.d("btdebug_getCachedContentsBytes", file.getAbsolutePath());
        byte[] bytes;
        // Only regular files are read; directories and missing paths give null, and a read failure
        // returns null too.
        if (file.isFile()) {
            Log.d("btdebug_getCachedContentsBytes", "file exists");
            bytes = new byte[(int)file.length()];
            try {
                FileInputStream fis = new FileInputStream(file);
                try {
                    fis.read(bytes);
                }
                finally {
                    fis.close();
                }
            } catch(Exception e) {
                return null;
            }
        }
        else {
            bytes = null;
        }
        return bytes;
    }
}
