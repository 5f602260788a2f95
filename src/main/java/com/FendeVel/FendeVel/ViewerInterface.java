/*
 * Bridges page scripts to native features: each method marked @JavascriptInterface can be called
 * from JavaScript through the object MainActivity registers on its web view. The internal domain
 * and debug-script flag are static, so every instance shares them, and the constructor sets the
 * domain only when it is still unset. getUrlFilename turns a URL into the relative name that both
 * MainActivity and getCacheUrl use to locate cached files. getCacheUrl turns such a file back into
 * an internal-domain URL that MainActivity's request hooks then serve from disk.
 */
package com.FendeVel.FendeVel;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.Patterns;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class ViewerInterface {
    private static final String TAG = "ViewerInterface";
    private static final String USER_FOR_SUBSCRIPTION = "iOSdevice";

    private Context appContext;
    /**
     * Static and set once in the constructor when still null, so all instances and the activity's
     * request hooks see the same domain.
     */
    private static String domain;
    /**
     * Static, so a value set through one instance is read by every instance; it starts false.
     */
    private static boolean addDebugScript;

    @JavascriptInterface
    public String getInternalDomain() {
        return domain;
    }

    @JavascriptInterface
    public boolean getAddDebugScript() {
        return addDebugScript;
    }

    @JavascriptInterface
    public void setAddDebugScript(boolean value) {
        addDebugScript = value;
    }
    public ViewerInterface(Context context) {
        appContext = context;

        if(domain == null) {
            domain = "html5viewer.androidplatform.net";
        }
    }

    @JavascriptInterface
    public String getCacheUrl(String url) {
        return getCacheUrl(url, "general");
    }

    @JavascriptInterface
    public String getCacheUrl(String url, String category) {
        try {
            Log.d("btdebug_getCacheUrl", url);
            String filename = getUrlFilename(url);
            String path = appContext.getFilesDir().toString() + "/files/cache/" + category + "/";

            File f = new File(path, filename);
            if (f.isFile()) {
                Log.d("btdebug_getCacheUrl", "Is File");

                return "https://" + domain + "/files/cache/" + category + "/" + filename;
            }

        }
        catch (Exception ex) {
            Log.d("btdebug_getCacheUrl_exception", ex.toString());
        }

        return null;
    }

    /**
     * Returns the whole text of files/cache/bundle.version.json under the files directory, or an
     * empty string when it is missing or unreadable.
     */
    @JavascriptInterface
    public String getViewerVersionInfo() {
        File path = appContext.getFilesDir();
        File f = new File(path, "files/cache/bundle.version.json");

        byte[] bytes;

        try {
            if (f.isFile()) {
                bytes = new byte[(int) f.length()];
                FileInputStream fis = new FileInputStream(f);
                // Read this file into the byte array
                try {
                    fis.read(bytes);
                } finally {
                    fis.close();
                }

                return new String(bytes);
            }
        }
        catch (Exception e) {

        }

        return "";
    }

    // Strips the scheme, leading slashes and fragment; the query is cut off only for
    // internal-domain URLs, otherwise "?" is replaced with "__".
    @JavascriptInterface
    public String getUrlFilename(String url) {
        try {
            String internalDomain = getInternalDomain();
            int localUrlIndex;
            int startIndex;

            int queryStringIndex = url.indexOf("/");
            if(queryStringIndex != -1) {
                url = url.substring(queryStringIndex);
            }

            queryStringIndex = url.indexOf("/");
            while (queryStringIndex == 0) {
                url = url.substring(1);
                queryStringIndex = url.indexOf("/");
            }

            // Internal cache URLs lose the domain and /files/, leaving cache/<category>/<name>
            // with the query kept, which matches the disk layout MainActivity reads.
            localUrlIndex = url.indexOf(internalDomain + "/files/cache/");
            if(localUrlIndex == 0) {
                startIndex = 0;
                url = url.substring(internalDomain.length() + 7);
            }
            else if(url.length() >= internalDomain.length() && url.substring(0, internalDomain.length()).equals(internalDomain)) {
                startIndex = internalDomain.length();
            }
            else {
                startIndex = 0;
            }

            queryStringIndex = url.indexOf("#");
            if(queryStringIndex != -1) {
                url = url.substring(0, queryStringIndex);
            }

            if(startIndex != 0) {
                queryStringIndex = url.indexOf("?");
                if(queryStringIndex != -1) {
                    url = url.substring(0, queryStringIndex);
                }
            }

            // Example: a.com/a.js?v=1 becomes a.com/a.js__v=1, so query variants map to distinct
            // file names.
            url = url.replaceAll("\\?", "__");

        }
        catch (Exception ex) {
            Log.d("btdebug_getUrlFilename_exception", ex.toString());
        }

        return url;
    }

    /**
     * True when the installed package is flagged debuggable; a failed lookup of its own package
     * name leaves false.
     */
    @JavascriptInterface
    public boolean isDebug() {
        boolean debug = false;
        try {
            ApplicationInfo applicationInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).applicationInfo;
            debug = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        catch (PackageManager.NameNotFoundException e) {

        }

        return debug;
    }

    /**
     * Splits the cookie header for url on semicolons and returns the raw value of the first entry
     * whose trimmed name matches exactly, or null if there are no cookies or no match. Values are
     * not URL-decoded, though setCookie encodes them.
     */
    @JavascriptInterface
    public String getCookie(String url, String cookieName) {

        CookieManager cookieManager = CookieManager.getInstance();

        String searchName;
        String[] cookies;
        String c;

        String cookieString = cookieManager.getCookie(url);

        if (cookieString != null) {
            cookies = cookieString.split(";");
            for (int t = 0; t < cookies.length; t++) {
                c = cookies[ t ];
                String[] buffer = c.split("=", 2);
                searchName = buffer[ 0 ].trim();
                if (cookieName.equals(searchName)) {
                    return buffer[ 1 ];
                }
            }
        }

        return null;
    }

    /**
     * Name and value are form-encoded as UTF-8 and stored with SameSite=None and Secure; the
     * encoding exception cannot occur for UTF-8.
     */
    @JavascriptInterface
    public void setCookie(String url, String cookieName, String cookieValue) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        try {
            String cookieString = URLEncoder.encode(cookieName, "UTF-8") + "=" + URLEncoder.encode(cookieValue, "UTF-8");
            cookieManager.setCookie(url, cookieString + "; SameSite=None; Secure");
        }
        catch (UnsupportedEncodingException e) {

        }
    }

    /**
     * Hashes the ASCII bytes of message and writes each digest byte as two lowercase hex digits;
     * masking with 0xff maps negative bytes to 0 to 255 and values below 16 get a leading zero, so
     * the result has 128 characters.
     */
    @JavascriptInterface
    public String sha512(String message) {
        byte[ ] b;
        StringBuilder result = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            try {
                b = message.getBytes("US-ASCII");
            }
            catch (UnsupportedEncodingException e) {
                return null;
            }
            md.update(b);
            byte[ ] mb = md.digest();
            for (byte temp : mb) {
                int v = temp & 0xff;
                if (v < 16) {
                    result.append('0');
                }
                result.append(Integer.toHexString(v));
            }
        }
        catch (NoSuchAlgorithmException e) {
            return null;
        }
        return result.toString();
    }

    /**
     * Returns the first account of that type whose name matches the platform email pattern, or
     * null when none does; which one is first follows AccountManager's order.
     */
    @JavascriptInterface
    public String getMainGoogleAccountEmail() {

        String result = null;
        AccountManager accountManager = AccountManager.get(this.appContext);
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        for (Account account1 : accountManager.getAccountsByType("com.google")) {
            //account1 contain your email.
            String possibleEmail = account1.name;
            if (emailPattern.matcher(possibleEmail).matches()) {
                result = possibleEmail;
                break;
            }
        }

        return result;
    }

    /**
     * The value comes from the app's string resources, not from a file or network call.
     */
    @JavascriptInterface
    public String getAPISecret() {
        return appContext.getString(R.string.api_secret);
    }
}
