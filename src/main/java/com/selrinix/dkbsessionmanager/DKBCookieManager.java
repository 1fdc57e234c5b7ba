/*
 * Reads cookies from the shared WebView CookieManager, turns them into request headers for the
 * bank's REST calls, and parses and compares session-timeout dates. Lookups split a cookie string
 * on ';' and keep the last piece containing the wanted name; getCookieFromDomainName and
 * getCookieForKey feed getSessionIdAndServerIdForCustomHeaders. Expiry checks take the date from
 * getSessionTimeoutDateFromCookie into isCookieExpiredAccordingTo, which round-trips the UTC text
 * through the default time zone before comparing it with now. All members are static and the
 * constructor is private.
 */
package com.selrinix.dkbsessionmanager;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.webkit.CookieManager;

import com.selrinix.mapcoreconfiguration.MapCoreConfigurationPlugin;
import com.selrinix.mapcoreconfiguration.model.MapConfigurationWebViewModel;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class DKBCookieManager {

    private static final String DKB_SESSION_TIMEOUT_COOKIE_NAME = "DKB_SESS_TIMEOUT";
    public static final String DKB_SERVER_ID = "SERVERID";
    public static final String DKB_SESSION_ID = "DKBSESSID";
    private static final String EMPTY_NULL = "null";

    private static final String UTF8 = "UTF-8";
    private static final String UTC = "UTC";
    /**
     * Used for both parsing and formatting; the 'Z' is a quoted literal, so the zone comes from
     * each formatter's TimeZone, not from the text.
     */
    private static final String COOKIE_DATE_FORMAT =  "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    // Build flavor; basic auth is added for every flavor except "live"
    private static final String FLAVOR = "";

    private DKBCookieManager() {
    }

    /**
     * Rejects null, an empty string and the exact word "null".
     */
    private static boolean isStringValid(String s) {
        return null != s && !s.isEmpty() && !s.equals(EMPTY_NULL);
    }

    private static boolean isStringNotEmpty(String s) {
        return null != s && !s.isEmpty();
    }

    private static CookieManager getCookieManager() {
        return CookieManager.getInstance();
    }

    private static boolean areCookiesAvailable() {
        return getCookieManager().hasCookies();
    }

    private static String getCookiesForDomainName(String domainName) {
        // getCookie returns every cookie for the URL as one 'a=1; b=2' string; an empty store
        // short-circuits to null.
        return areCookiesAvailable() ? getCookieManager().getCookie(domainName) : null;
    }

    private static String[] getCookiesForDomainNameArray(String domainName) {
        String cookiesAsString = getCookiesForDomainName(domainName);
        // Pieces after the first keep their leading space: 'a=1; b=2' gives 'a=1' and ' b=2'.
        return isStringValid(cookiesAsString) ? cookiesAsString.split(";") : null;
    }

    private static String[] prepareCookiesFromCookieString(String cookieAsString) {
        return isStringNotEmpty(cookieAsString) ? cookieAsString.split(";") : null;
    }

    private static boolean isCookiesArrayNOTEmpty(String[] cookiesArray) {
        return null != cookiesArray && cookiesArray.length > 0 && !cookiesArray.equals(EMPTY_NULL);
    }

    private static boolean isTheNameOfTheCookieEqualToTheName(String name, String cookie) {
        // Substring match, not an exact name compare: a lookup for SERVERID also matches any
        // cookie whose name or value contains that text.
        return cookie.contains(name);
    }

    /**
     * @param domainName String
     * @return the matching cookie, e.g. DKBSESSID=&lt;session id&gt;
     */
    public static String getCookieFromDomainName(String domainName, String nameFromCookie) {
        String sessionID = null;
        String[] cookieArray = getCookiesForDomainNameArray(domainName);
        if (isCookiesArrayNOTEmpty(cookieArray)) {

            // No break, so when several pieces match the last one wins; the whole 'name=value'
            // piece is returned, possibly with a leading space.
            for (String cookie : cookieArray) {
                if (isTheNameOfTheCookieEqualToTheName(nameFromCookie, cookie)) {
                    sessionID = cookie;
                }
            }
        }
        return sessionID;
    }

    // Param cookies e.g: - exptime=Mon%20Aug%2005%2011%3A24%3A59%20UTC%202018; expires=Mon, 05-Aug-2018 11:25:59 GMT; secure; path=/; httponly
    public static String getCookieForKey(String cookies, String key){
        String sessionID = null;
        String[] cookieArray = prepareCookiesFromCookieString(cookies);
        if (isCookiesArrayNOTEmpty(cookieArray)) {

            for (String c : cookieArray) {
                if (isTheNameOfTheCookieEqualToTheName(key, c)) {
                    sessionID = c;
                }
            }
        }
        return sessionID;
    }

    /**
     * The cookie should be in this format: DKB_SESS_TIMEOUT=2018-11-22T13:18:21.219Z
     * We should be able to retrieve the Date from the cookie, which is included as index 1.
     */
    public static String getSessionTimeoutDateFromCookie(String cookie) {
        String dateFromCookie = null;
        if (isCookieValid(cookie)) {
            // Expects name=value text: 'DKB_SESS_TIMEOUT=X' splits into the name and X, and X is
            // returned; text with no '=' has only index 0.
            String[] cookieSplit = cookie.split("=");
            dateFromCookie = cookieSplit[1];
        }
        return dateFromCookie;
    }


    public static String encodeCookieToBase64(String sourceString) {
        String base64EndodedString = null;
        try {
            // NO_WRAP gives one line with no trailing newline, so the result fits in a cookie or
            // header value; UTF-8 is a required charset, so the catch is not expected to run.
            base64EndodedString = Base64.encodeToString(sourceString.getBytes(UTF8), Base64.NO_WRAP);

        } catch (UnsupportedEncodingException uee) {
            // ignored, null is returned
        }
        return base64EndodedString;
    }

    public static String decodeCookieFromBase64ToString(String base64String) {
        String returnString = null;
        try {
            // Decodes with the URL_SAFE alphabet, which uses '-' and '_' in place of '+' and '/'.
            returnString = new String(Base64.decode(base64String, Base64.URL_SAFE), UTF8);
        }catch (UnsupportedEncodingException uee){
            // ignored, null is returned
        }
        return returnString;
    }

    public static boolean isCookieValid(String cookie) {
        return cookie != null && !cookie.isEmpty();
    }

    public static String convertUTCDateToLocalDate(String utcDate) {
        String localDateAsString = null;
        try {
            SimpleDateFormat utcFormatter = new SimpleDateFormat(COOKIE_DATE_FORMAT);
            utcFormatter.setTimeZone(TimeZone.getTimeZone(UTC));
            // Parsed as UTC; any failure, including null input, is swallowed by the catch below
            // and leaves the result null.
            Date utcDateInDateFormat = utcFormatter.parse(utcDate);

            SimpleDateFormat pstFormatter = new SimpleDateFormat(COOKIE_DATE_FORMAT);
            pstFormatter.setTimeZone(TimeZone.getDefault());
            // Same instant, shown in the device zone with the literal 'Z' kept: in a zone at
            // UTC+1, '...T13:00:00.000Z' becomes '...T14:00:00.000Z'.
            localDateAsString = pstFormatter.format(utcDateInDateFormat);
        } catch (Exception e) {
        }

        return localDateAsString;
    }

    public static Date getCurrentDateAsDate() {
        return new Date();
    }

    public static Date convertDateAsStringToDate(String date) {
        // Parses in the default time zone, undoing the shift from convertUTCDateToLocalDate, so
        // the UTC+1 example yields back the 13:00 UTC instant.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(COOKIE_DATE_FORMAT, Locale.getDefault());
        Date dateFromString = null;
        try {
            dateFromString = simpleDateFormat.parse(date);
        } catch (ParseException e) {
        }
        return dateFromString;
    }

    public static boolean isCookieExpiredAccordingTo(String cookieDate) {
        String localDate = convertUTCDateToLocalDate(cookieDate);
        Date expiryDate = convertDateAsStringToDate(localDate);
        Date currentDate = getCurrentDateAsDate();

        // When parsing yields no date, the cookie counts as not expired.
        return (null != expiryDate) && isCurrentDateAfterExpiryDateOfCookie(currentDate, expiryDate);
    }

    private static boolean isCurrentDateAfterExpiryDateOfCookie(Date currentDate, Date expiryDate) {
        // Strictly after: at the exact expiry millisecond the cookie still counts as valid.
        if (currentDate.after(expiryDate)){
            return true;
        } else {
            return false;
        }
    }

    public static void deleteCookies(){
        CookieManager cookieManager = getCookieManager();
        // From API 21 removal is asynchronous and null means no completion callback, so cookies
        // may remain briefly after this returns; older versions use the deprecated call.
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }
    }

    /**
     * The headers that carry the session to the bank's REST services: the supplier token, the
     * session and server cookies and, outside the live flavor, basic auth from the default config.
     * The session id is looked up for host first, then in cookies (the web view's cookie string,
     * null before login); without a session id no Cookie header is set.
     */
    public static HashMap<String, String> getSessionIdAndServerIdForCustomHeaders(Context context, String host, String cookies) {
        // The host store is searched first; the passed string is only a fallback for the session
        // id, while the server id comes from the host alone.
        String sessionId = getCookieFromDomainName(host, DKB_SESSION_ID);
        if (sessionId == null) {
            sessionId = getCookieForKey(cookies, DKB_SESSION_ID);
        }
        String serverId = getCookieFromDomainName(host, DKB_SERVER_ID);

        HashMap<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put("DKBSUPPLIERTOKEN", "YOUR_SUPPLIER_TOKEN");
        if (sessionId != null) {
            // Spaces are stripped because split pieces start with one. Session ' DKBSESSID=abc'
            // and server ' SERVERID=s1' give 'DKBSESSID=abc; Path=/; Secure;SERVERID=s1; Path=/;
            // Secure'; with no server id the middle reads ';; Path=/; Secure'.
            requestHeaders.put("Cookie", sessionId.replace(" ", "") + "; Path=/; Secure;"
                    + (serverId != null ? serverId.replace(" ", "") : "") + "; Path=/; Secure");
        }
        if (!"live".equals(FLAVOR)) {
            // The default configuration is read on each call via the application context; username
            // and password are joined with ':' and Base64-encoded as HTTP Basic auth requires.
            MapConfigurationWebViewModel webView = MapCoreConfigurationPlugin.instance(context.getApplicationContext())
                    .readDefaultConfig().getWebView();
            String authString = webView.getBasicAuthUsername() + ":" + webView.getBasicAuthPassword();
            requestHeaders.put("Authorization", "Basic " + Base64.encodeToString(authString.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }
        return requestHeaders;
    }
}
