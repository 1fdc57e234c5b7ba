/*
 * Runs MainActivity under Robolectric, both as an interactive console and as the harness for the
 * other tests. Start keeps its own stack of activity controllers and plays the phone. command
 * turns one input line into a bridge call, page load, intent, tap, dialog button, back press,
 * fingerprint, camera, TAN, permission, location or notification action. settle then repeats
 * rounds of idling the loopers, routing started activities and services, driving queued web view
 * loads over real HTTP through fetch, and unwinding finishing activities, until nothing changes.
 * The Page shadow feeds that loop by recording scripts and loads in the static lists, and print
 * renders the top screen.
 */
package de.dallalio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs de.dallalio.MainActivity in Robolectric and plays the host's, the page's and the
 * user's parts from commands on standard input (see README). After each command it prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Start.Page.class, Start.Places.class})
public class Start {

    /** Scripts the app evaluated and URLs it loaded, in order, recorded by the web view shadow. */
    static final List<String> scripts = new ArrayList<>();
    // Each entry pairs a WebView with a URL; settle drains the list front first, and stopLoading
    // drops a view's entries.
    static final List<Object[]> loads = new ArrayList<>();

    // Controllers from bottom to top; webView and the tests read index 0 as the first launched
    // activity.
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    // Simple class names of started services, in start order.
    final List<String> services = new ArrayList<>();
    // Intents whose component lies outside the app's package, or that have no component; settle
    // never starts them.
    final List<Intent> handedOff = new ArrayList<>();
    // Every http URL drive passed to the client, duplicates included, so tests can count retries.
    final List<String> visited = new ArrayList<>();
    /** Activities started for a result: each one's caller and request intent, as the phone keeps them. */
    final Map<Activity, Object[]> results = new HashMap<>();
    // Compared by identity in asked, so an answered request stays hidden until the activity
    // records a new one.
    private Object answered; // the permission request the user answered last
    // toasts and scriptsShown count what print has already shown, so each print lists only new
    // toasts and scripts.
    private int toasts;
    private int scriptsShown;

    // Runs the run test through JUnitCore, prints each failure's stack trace, and exits with 1 if
    // anything failed.
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    // Starts the hosts, launches MainActivity as the launcher would, and prints the first screen.
    // Each following input line that is not blank and does not start with # is echoed, run,
    // settled and printed. A command's exception is printed after ! and does not end the loop.
    @Test
    public void run() throws Exception {
        Hosts.start();
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), "de.dallalio.MainActivity"));
        settle();
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                command(line.trim());
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            settle();
            print();
        }
    }

    // The first word picks the command and the rest is kept whole; commands that need more fields
    // split rest themselves.
    void command(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "exec": {
                // The limit of four keeps spaces inside the JSON args. The bridge is found by its
                // JavaScript name and invoked reflectively, and a missing fourth field passes null
                // args.
                String[] a = rest.split("\\s+", 4);
                Object bridge = shadowOf(webView()).getJavascriptInterface("CLX_MAP");
                bridge.getClass().getMethod("exec", String.class, String.class, String.class, String.class)
                        .invoke(bridge, a[0], a[1], a[2], a.length > 3 ? a[3] : null);
                break;
            }
            case "page": {
                WebView view = webView();
                WebViewClient client = shadowOf(view).getWebViewClient();
                // As on the phone, the client may claim the URL first; a true answer means it was
                // handled and nothing is loaded. Otherwise loadUrl queues the URL in loads.
                if (!client.shouldOverrideUrlLoading(view, request(rest))) view.loadUrl(rest);
                break;
            }
            case "intent": {
                Intent intent = new Intent();
                String[] a = rest.split("\\s+");
                intent.setAction(a[0]);
                // Intent words: a word that is not name=value is the data URI; type= and
                // component= set those; stream= becomes an EXTRA_STREAM file URI; anything else
                // becomes a string extra split at the first =. For example, ASCURL_RELOAD_INTENT=x
                // becomes that extra with value x.
                String component = "de.dallalio.MainActivity";
                for (int i = 1; i < a.length; i++) {
                    int eq = a[i].indexOf('=');
                    if (!a[i].matches("[\\w.]+=.*")) intent.setData(Uri.parse(a[i]));
                    else if (a[i].startsWith("type=")) intent.setType(a[i].substring(5));
                    else if (a[i].startsWith("component=")) component = a[i].substring(10);
                    else if (a[i].startsWith("stream=")) intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(a[i].substring(7)).getAbsoluteFile()));
                    else intent.putExtra(a[i].substring(0, eq), a[i].substring(eq + 1));
                }
                if (intent.getData() != null && intent.getType() != null) intent.setDataAndType(intent.getData(), intent.getType());
                intent.setClassName(app(), component);
                // MainActivity goes through deliver like a singleTask activity; any other
                // component is launched on top.
                if (component.equals("de.dallalio.MainActivity")) deliver(intent);
                else launch(intent);
                break;
            }
            case "tap": {
                // Climbs from the found view to the nearest clickable ancestor, as a touch on a
                // child label reaches the row that holds it.
                View v = find(rest);
                while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent(); // where the touch lands
                v.performClick();
                break;
            }
            case "type": {
                // With no text after the view name, the field is cleared.
                String[] a = rest.split("\\s+", 2);
                ((EditText) find(a[0])).setText(a.length > 1 ? a[1] : "");
                break;
            }
            case "button": {
                Dialog dialog = dialog();
                // Maps to DialogInterface's BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL,
                // and any other word means neutral. getButton is invoked reflectively, so any
                // dialog class with getButton(int) works.
                int which = rest.equals("positive") ? -1 : rest.equals("negative") ? -2 : -3;
                ((View) dialog.getClass().getMethod("getButton", int.class).invoke(dialog, which)).performClick();
                break;
            }
            case "back":
                // An open dialog on the top activity takes the back press first; with an empty
                // stack, back does nothing.
                if (dialog() != null) dialog().onBackPressed();
                else if (!stack.isEmpty()) top().onBackPressed();
                break;
            case "finger":
                // The top activity must be a FragmentActivity; rest is the finger name
                // BiometricDevice.play understands, such as ok.
                com.selrinix.mapfingerprint.BiometricDevice.play((androidx.fragment.app.FragmentActivity) top(), rest);
                if (rest.equals("ok")) ShadowBiometricPrompt.reset(); // a recognised finger closes the prompt
                break;
            case "camera": {
                String[] a = rest.split("\\s+", 2);
                net.gini.android.vision.camera.CameraActivity camera = (net.gini.android.vision.camera.CameraActivity) top();
                // qr passes the rest as QR text, with each backslash-n turned into a newline;
                // anything else names an image file whose bytes become the picture.
                if (a[0].equals("qr")) camera.onQRCodeRead(a[1].replace("\\n", "\n"));
                else camera.onPictureTaken(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(a[1])));
                break;
            }
            case "pushtan": {
                com.starfinanz.mobile.android.pushtaninterface.AppProviderBridge bridge = com.starfinanz.mobile.android.pushtaninterface.AppProviderBridge.getInstance();
                // With nothing typed and an order waiting, the TAN is taken from BankStandIn for
                // that order. A false answer from provideTan means no order was waiting.
                String tan = rest.isEmpty() && bridge.getOrderId() != null ? example.bank.BankStandIn.pushTan(bridge.getOrderId()) : rest;
                if (!bridge.provideTan(bridge.getOrderId(), tan)) System.out.println("-> pushTAN: no order is waiting");
                break;
            }
            case "generator": { // the user's TAN generator
                String[] a = rest.split("\\s+");
                // Prints the TAN BankStandIn computes from the two words; nothing is sent to the
                // app.
                System.out.println("-> TAN generator: " + example.bank.BankStandIn.tanFor(a[0], a[1]));
                break;
            }
            case "allow":
            case "deny":
                // allow and deny share answer, which throws unless a permission request is open.
                answer(w[0].equals("allow"));
                break;
            case "grant":
                // Grants the named permission directly, with no request on the screen.
                shadowOf(app()).grantPermissions(rest);
                break;
            case "location": {
                String[] a = rest.split("\\s+");
                android.location.Location fix = new android.location.Location("fused");
                fix.setLatitude(Double.parseDouble(a[0]));
                fix.setLongitude(Double.parseDouble(a[1]));
                // The Places shadow looks the country up by the same string key, built from the
                // doubles as stored. For example, location 52.5 13.4 DE stores DE under 52.5 13.4.
                Places.countries.put(fix.getLatitude() + " " + fix.getLongitude(), a[2]);
                // Hands the fix to FusedLocationProviderClient.deliver together with the
                // application.
                com.google.android.gms.location.FusedLocationProviderClient.deliver(app(), fix);
                break;
            }
            case "notification": {
                // Notification numbers start at 1, in the order print lists them; a number out of
                // range throws.
                android.service.notification.StatusBarNotification shown = notifications()[Integer.parseInt(rest) - 1];
                shown.getNotification().contentIntent.send();
                // The auto-cancel flag is honoured by cancelling the notification by tag and id
                // after its intent is sent.
                if ((shown.getNotification().flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) {
                    app().getSystemService(android.app.NotificationManager.class).cancel(shown.getTag(), shown.getId());
                }
                break;
            }
            case "reboot": // Play services forgets its location requests; the system's BOOT_COMPLETED reaches the manifest receivers
                // Every registered pending intent is removed before the broadcast, so the
                // receivers have to register again.
                for (android.app.PendingIntent p : com.google.android.gms.location.FusedLocationProviderClient.registered()) {
                    com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(app()).removeLocationUpdates(p);
                }
                app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            default:
                System.out.println("! commands: exec, page, intent, tap, type, button, back, finger, camera, pushtan, generator, allow, deny, grant, location, notification, reboot");
        }
    }

    // ---- the host: activities, services and the web view's loads ----

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the phone's ActivityThread keeps in its activity records (Robolectric leaves it unset). */
    private static void paused(Activity activity, boolean paused) {
        // Walks every record in the thread's mActivities map and sets paused only on the record
        // holding this exact instance. A missing method or field surfaces as
        // IllegalStateException.
        try {
            Object thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null);
            java.lang.reflect.Field records = thread.getClass().getDeclaredField("mActivities");
            records.setAccessible(true);
            for (Object record : ((Map<?, ?>) records.get(thread)).values()) {
                java.lang.reflect.Field of = record.getClass().getDeclaredField("activity");
                of.setAccessible(true);
                if (of.get(record) != activity) continue;
                java.lang.reflect.Field flag = record.getClass().getDeclaredField("paused");
                flag.setAccessible(true);
                flag.setBoolean(record, paused);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes what is open (tests end with this). */
    /** A fresh app process: the push-device singleton gone, the bank reset, then MainActivity started and settled. */
    public Activity startApp() throws Exception {
        // Static state is cleared before Hosts.start and launch, so nothing recorded or served in
        // an earlier test carries over. Clearing the manager's instance makes its next use build a
        // fresh one.
        java.lang.reflect.Field pushDevices = de.dallalio.pushdevicemananger.MapPushDeviceManager.class.getDeclaredField("instance");
        pushDevices.setAccessible(true);
        pushDevices.set(null, null);
        scripts.clear();
        loads.clear();
        example.bank.BankStandIn.reset();
        Hosts.start();
        launch(new Intent(Intent.ACTION_MAIN).setClassName(app(), "de.dallalio.MainActivity"));
        settle();
        // stack.get(0) is the activity just launched when the stack started empty, as it does for
        // a new Start.
        return stack.get(0).get();
    }

    // Tears down from the top, each controller through pause, stop and destroy, and leaves the
    // stack empty.
    public void close() {
        while (!stack.isEmpty()) stack.remove(stack.size() - 1).pause().stop().destroy();
    }

    // The intent needs an explicit component, whose class is loaded by name. The current top is
    // paused and marked paused in its record before the new activity is built and taken through
    // setup.
    public void launch(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) paused(stack.get(stack.size() - 1).pause().get(), true);
        stack.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** MainActivity is singleTask: a running one gets the intent, with what lies above it closed. */
    void deliver(Intent intent) throws ClassNotFoundException {
        // Searches from the bottom for the first activity of the intent's class. With MainActivity
        // under ErrorActivity, ErrorActivity is destroyed, MainActivity gets the new intent and is
        // resumed. With MainActivity alone, only newIntent is called. With no match, the activity
        // is launched.
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())) {
                boolean covered = stack.size() > i + 1;
                while (stack.size() > i + 1) stack.remove(stack.size() - 1).pause().stop().destroy();
                stack.get(i).newIntent(intent);
                // Only a covered activity was paused, so only then is it resumed and its record
                // marked running again.
                if (covered) paused(stack.get(i).resume().get(), false);
                return;
            }
        }
        launch(intent);
    }

    /** Lets the app run until it has been quiet for a while (the bank and background work answer meanwhile). */
    public void settle() throws Exception {
        // Each round notes how much has happened, checks every looper for pending work and runs
        // the main looper for 100 ms. It then routes activities, services, loads and finishing
        // screens, and sleeps 60 ms so real background threads and the bank's handlers can answer.
        // Fifteen quiet rounds end the loop, and 200 rounds cap it.
        for (int round = 0, quiet = 0; round < 200 && quiet < 15; round++) {
            int before = done();
            boolean busy = false; // the main thread or a background one (an IntentService's) has work
            // busy is read before idling, so work pending at the start of a round resets the quiet
            // count even if idling finished it.
            for (android.os.Looper looper : ShadowLooper.getAllLoopers()) busy |= !shadowOf(looper).isIdle();
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            // Started activities of this package are routed: MainActivity through deliver, others
            // launched over the current top with their result request remembered. Intents for
            // other packages go to handedOff.
            for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
                ComponentName c = i.getComponent();
                if (c != null && c.getPackageName().equals(app().getPackageName())) {
                    if (c.getClassName().equals("de.dallalio.MainActivity")) deliver(i);
                    else {
                        Activity caller = stack.isEmpty() ? null : top();
                        launch(i);
                        // caller was taken before launch because launch changes top.
                        remember(caller, i);
                    }
                } else {
                    System.out.println("-> another app: " + i);
                    handedOff.add(i);
                }
            }
            for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
                // Service intents without a component are dropped. Each other service is built,
                // created and given one start command with start id 1, and is not destroyed here.
                if (i.getComponent() == null) continue;
                Class<?> type = Class.forName(i.getComponent().getClassName());
                System.out.println("-> service " + type.getSimpleName());
                services.add(type.getSimpleName());
                @SuppressWarnings({"unchecked", "rawtypes"})
                Object unused = Robolectric.buildService((Class) type, i).create().startCommand(0, 1);
            }
            // Loads are drained in order; drive may queue more, such as a redirect's loadUrl, and
            // this same loop picks them up.
            while (!loads.isEmpty()) {
                Object[] load = loads.remove(0);
                drive((WebView) load[0], (String) load[1]);
            }
            // Finishing activities are popped from the top one at a time, each first handing its
            // result to its caller; the activity below is then resumed.
            while (!stack.isEmpty() && stack.get(stack.size() - 1).get().isFinishing()) {
                handResult(stack.get(stack.size() - 1).get());
                stack.remove(stack.size() - 1).pause().stop().destroy();
                if (!stack.isEmpty()) paused(stack.get(stack.size() - 1).resume().get(), false);
            }
            // Pending looper work or a change in done's count resets quiet to zero; otherwise the
            // round counts as quiet.
            quiet = busy || before != done() ? 0 : quiet + 1;
            Thread.sleep(60);
        }
    }

    /** The phone keeps who started an activity for a result, and with which request; a forwarded request moves on. */
    private void remember(Activity caller, Intent started) {
        // A FORWARD_RESULT intent moves the caller's pending request to the new activity;
        // otherwise a request code of zero or more creates a new entry keyed by the new top. For
        // example, A starts B for a result and B starts C with FORWARD_RESULT: B's entry becomes
        // C's, so C's result reaches A.
        Object[] request = (started.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0 ? results.remove(caller)
                : requestCode(started) >= 0 ? new Object[] {caller, started} : null;
        if (request != null && caller != null) results.put(top(), request);
    }

    // Reads the request code Robolectric's instrumentation shadow recorded for this started
    // intent, reflectively through getTargetAndRequestCodeForIntent; remember treats a code below
    // zero as no result requested.
    private static int requestCode(Intent started) {
        Object instrumentation = ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getActivityThread(), "getInstrumentation");
        return ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(Shadow.extract(instrumentation),
                "getTargetAndRequestCodeForIntent", ReflectionHelpers.ClassParameter.from(Intent.class, started)), "requestCode");
    }

    /** A finishing activity's setResult code and data go to its caller's onActivityResult with the request code. */
    private void handResult(Activity finished) {
        // Nothing is delivered when the finishing activity has no entry or its caller is already
        // destroyed; the entry is removed either way.
        Object[] request = results.remove(finished);
        if (request == null || ((Activity) request[0]).isDestroyed()) return;
        shadowOf((Activity) request[0]).receiveResult((Intent) request[1], shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** How much has happened: scripts, pages, screens, services, hand-offs and the bank's answers (its clients answer the app meanwhile). */
    private int done() {
        // A plain sum of counts, so it only shows that something happened; settle compares it
        // across one round.
        return scripts.size() + visited.size() + stack.size() + services.size() + handedOff.size() + example.bank.BankStandIn.answered();
    }

    /** What the WebView does for a load: the client's start, the request, its answer, the finish. */
    private void drive(WebView view, String url) throws Exception {
        // Non-http URLs other than javascript: ones, such as about:blank, are committed to history
        // at once and never fetched. javascript: URLs, views with no id and views with no client
        // stop here.
        WebViewClient client = shadowOf(view).getWebViewClient();
        if (!url.startsWith("http") && !url.startsWith("javascript:")) ((Page) shadowOf(view)).commit(url);
        if (client == null || view.getId() == View.NO_ID || !url.startsWith("http")) return;
        visited.add(url);
        client.onPageStarted(view, url, null);
        if (!url.equals(view.getUrl())) return; // the client went elsewhere
        // A response with null data counts as blocked. A null response, or one with data, is
        // fetched over the network, so intercepted content itself is never used.
        WebResourceResponse answer = client.shouldInterceptRequest(view, request(url));
        if (answer != null && answer.getData() == null) {
            System.out.println("-> blocked: " + url);
        } else {
            fetch(client, view, url, null);
        }
        // onPageFinished follows only while the view still reports this URL, so a redirect or a
        // client that loaded elsewhere skips it.
        if (url.equals(view.getUrl())) client.onPageFinished(view, url);
    }

    // Sends the cookie jar's cookies, an optional Authorization header and, when the URL is the
    // one last loaded, that load's extra headers. The connection does not follow redirects, so
    // each hop goes back through the client as on the phone.
    private void fetch(WebViewClient client, WebView view, String url, String authorization) throws Exception {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(5000);
            c.setInstanceFollowRedirects(false);
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            if (authorization != null) c.setRequestProperty("Authorization", authorization);
            Map<String, String> headers = url.equals(shadowOf(view).getLastLoadedUrl()) ? shadowOf(view).getLastAdditionalHttpHeaders() : null;
            if (headers != null) headers.forEach(c::setRequestProperty);
            int status = c.getResponseCode();
            // Index 0 is the status line, so the loop starts at 1; every Set-Cookie header is
            // stored under the request URL.
            for (int i = 1; c.getHeaderFieldKey(i) != null; i++) { // header names are case-insensitive
                if (c.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) CookieManager.getInstance().setCookie(url, c.getHeaderField(i));
            }
            // A 2xx answer that download claims ends here, without being committed as a page.
            if (status / 100 == 2 && download(view, url, c)) return;
            System.out.println("-> page " + status + " " + url + (headers != null && !headers.isEmpty() ? " with headers " + headers.keySet() : ""));
            // A 3xx counts as a redirect only when it has a Location header; every other status
            // commits the URL as the shown page.
            boolean redirect = status >= 300 && status < 400 && c.getHeaderField("Location") != null;
            if (!redirect) ((Page) shadowOf(view)).commit(url);
            // A 401 with WWW-Authenticate asks the client with the host and the quoted realm, or
            // with an empty realm when none is quoted.
            if (status == 401 && c.getHeaderField("WWW-Authenticate") != null) {
                Matcher realm = Pattern.compile("realm=\"([^\"]*)\"").matcher(c.getHeaderField("WWW-Authenticate"));
                client.onReceivedHttpAuthRequest(view, new HttpAuthHandler() { // like a phone's, it takes the first answer only
                    // Kept per handler, so only the first proceed or cancel has any effect.
                    private boolean answered;

                    @Override
                    public void proceed(String user, String password) { // the phone's web view fetches again after the callback
                        if (answered) return;
                        answered = true;
                        // The retry is posted to the main looper rather than fetched inline, so it
                        // runs during a later settle idle. User u and password p send Basic
                        // followed by the Base64 of u:p.
                        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                            try {
                                fetch(client, view, url, "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
                            } catch (Exception e) {
                                System.out.println("! " + e);
                            }
                        });
                    }

                    @Override
                    public void cancel() {
                        if (answered) return;
                        answered = true;
                        System.out.println("-> authentication cancelled");
                    }
                }, new URL(url).getHost(), realm.find() ? realm.group(1) : "");
            } else if (redirect) {
                // Location may be relative, so it is resolved against the current URL. It then
                // goes to shouldOverrideUrlLoading and, if not claimed, to loadUrl, which queues
                // it for settle.
                String next = new URL(new URL(url), c.getHeaderField("Location")).toString();
                if (!client.shouldOverrideUrlLoading(view, request(next))) view.loadUrl(next);
            }
        } catch (UnknownHostException | ConnectException | SocketTimeoutException e) {
            // The exception types map to WebViewClient's host lookup, connect and timeout error
            // values. The failed URL is committed before onReceivedError, so history holds it.
            int code = e instanceof UnknownHostException ? -2 : e instanceof ConnectException ? -6 : -8;
            System.out.println("-> page error " + code + " " + url);
            ((Page) shadowOf(view)).commit(url);
            client.onReceivedError(view, request(url), new WebResourceError() {
                @Override
                public int getErrorCode() {
                    return code;
                }

                @Override
                public CharSequence getDescription() {
                    return e.toString();
                }
            });
        }
    }

    /** An attachment or an answer the web view can't show is no page: the phone's web view hands it to the app's download listener and keeps showing the page it showed. */
    private static boolean download(WebView view, String url, HttpURLConnection c) {
        // Parameters are stripped from the content type and it is lowercased; a missing type
        // becomes empty.
        String type = c.getContentType() == null ? "" : c.getContentType().replaceAll(";.*", "").trim().toLowerCase();
        String disposition = c.getHeaderField("Content-Disposition");
        boolean attachment = disposition != null && disposition.trim().toLowerCase().startsWith("attachment");
        // Shown inline only without an attachment disposition and with an empty type, any text or
        // image type, or a type ending in json or xml after a slash or plus. For example,
        // application/pdf goes to the download listener.
        if (!attachment && type.matches("|(text|image)/.*|.*[/+](json|xml)")) return false;
        // The view goes back to reporting the current history entry's URL, so the downloaded URL
        // never appears as shown.
        android.webkit.WebHistoryItem shown = view.copyBackForwardList().getCurrentItem();
        ((Page) shadowOf(view)).show(shown == null ? null : shown.getUrl());
        android.webkit.DownloadListener listener = shadowOf(view).getDownloadListener();
        System.out.println("-> download " + type + " " + url);
        // Without a download listener the answer still counts as a download and is dropped.
        if (listener != null) listener.onDownloadStart(url, view.getSettings().getUserAgentString(), disposition == null ? "" : disposition, type, c.getContentLengthLong());
        return true;
    }

    // Each request reports a main-frame GET with a user gesture and an empty header map.
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** The WebView shadow that records what the app evaluates and loads. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * The real WebView, stored with each queued load so settle drives the right view.
         */
        @RealObject WebView self;

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded after the parent shadow handles the script, which keeps it as the last
            // evaluated script.
            super.evaluateJavascript(script, callback);
            scripts.add(script);
        }

        /** Both loadUrl forms end here (the shadow's loadUrl(url) passes no headers); fetch sends the headers. */
        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            // The load is only queued here; nothing is fetched until settle drains loads.
            super.loadUrl(url, headers);
            loads.add(new Object[] {self, url});
        }

        /** Back and reload load the page again, as the phone's web view does. */
        @Implementation
        protected void goBack() {
            // With no back entry nothing happens and nothing is queued; otherwise the entry moved
            // to is queued, so drive fetches it again.
            if (!canGoBack()) return;
            super.goBack();
            loads.add(new Object[] {self, getUrl()});
        }

        @Implementation
        protected void reload() {
            super.reload();
            // A reload before any URL is shown queues nothing.
            if (getUrl() != null) loads.add(new Object[] {self, getUrl()});
        }

        /** The phone's web view keeps the page it shows when it clears its history. */
        @Implementation
        protected void clearHistory() {
            // The current entry and URL are read before the parent clears history; the entry is
            // then pushed back and the URL restored, leaving one entry.
            android.webkit.WebHistoryItem shown = copyBackForwardList().getCurrentItem();
            String url = getUrl();
            super.clearHistory();
            if (shown != null) pushEntryToHistory(shown.getUrl());
            show(url);
        }

        /** A page shown becomes the current history entry; the page shown already is replaced, not added again. */
        void commit(String url) {
            android.webkit.WebHistoryItem shown = copyBackForwardList().getCurrentItem();
            // Pushes only when the view reports this URL and the current entry is another URL or
            // none. Loading a, then b, then a gives entries a, b, a, while a repeated a adds
            // nothing.
            if (url.equals(getUrl()) && (shown == null || !url.equals(shown.getUrl()))) pushEntryToHistory(url);
        }

        /** Sets the URL the view reports, which the shadow keeps in a private field. */
        void show(String url) {
            try {
                // A missing field surfaces as IllegalStateException.
                java.lang.reflect.Field shown = ShadowWebView.class.getDeclaredField("originalUrl");
                shown.setAccessible(true);
                shown.set(this, url);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The phone's web view ignores a null state (the fragment restores one on every start). */
        @Implementation
        protected android.webkit.WebBackForwardList restoreState(android.os.Bundle state) {
            return state == null ? null : super.restoreState(state);
        }

        @Implementation
        protected void stopLoading() {
            // Drops every queued load of this view, compared by identity, so settle never drives
            // them; other views' loads stay queued.
            loads.removeIf(load -> load[0] == self);
        }
    }

    // ---- the screen ----

    Activity top() {
        // Throws on an empty stack, so callers that may run without an activity check isEmpty
        // first.
        return stack.get(stack.size() - 1).get();
    }

    WebView webView() {
        // The id is looked up by name at run time, and only the bottom activity is searched, so
        // MainActivity's web view is found even while other screens cover it.
        return (WebView) stack.get(0).get().findViewById(app().getResources().getIdentifier("webView", "id", app().getPackageName()));
    }

    /** The dialog open on the top activity (one on a covered activity is not on the screen). */
    private Dialog dialog() {
        // Scans the newest dialog first and unwraps ContextWrapper layers down to the owning
        // activity; the first showing dialog owned by the top activity wins.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.content.Context owner = shown.get(i).getContext();
            while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) owner = ((android.content.ContextWrapper) owner).getBaseContext();
            if (shown.get(i).isShowing() && !stack.isEmpty() && owner == top()) return shown.get(i);
        }
        return null;
    }

    // Searches the open dialog, or else the top window. It tries an id name in the app's package,
    // then in android, then matches by id name or exact text, with #n picking the nth match. For
    // example, OK#2 returns the second visible view named OK or reading OK.
    private View find(String idName) {
        Dialog dialog = dialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        for (String pkg : new String[] {app().getPackageName(), "android"}) {
            int id = app().getResources().getIdentifier(idName, "id", pkg);
            // getIdentifier returns 0 for an unknown name, and that case is skipped.
            if (id != 0 && root.findViewById(id) != null) return root.findViewById(id);
        }
        // The lazy group and optional suffix let a plain name match with n of 1; a # followed by
        // non-digits stays part of the name.
        Matcher nth = Pattern.compile("(.+?)(?:#(\\d+))?").matcher(idName);
        List<View> found = new ArrayList<>();
        if (nth.matches()) collect(root, nth.group(1), found);
        int n = nth.group(2) == null ? 1 : Integer.parseInt(nth.group(2));
        if (found.size() >= n) return found.get(n - 1);
        throw new IllegalArgumentException("no view " + idName + " on the screen");
    }

    /** The visible views, in screen order, with that id name or, for a text view, that text. */
    private static void collect(View v, String name, List<View> found) {
        // A view that is not visible hides its whole subtree. The walk is depth first with the
        // parent before its children, which is the order #n counts in.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = null;
        try {
            // An id whose entry name lookup throws is treated as having no name.
            id = v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            id = null;
        }
        if (name.equals(id) || v instanceof TextView && name.contentEquals(((TextView) v).getText())) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), name, found);
        }
    }

    /** The runtime-permission request the top activity shows, until the user answers it. */
    private ShadowActivity.PermissionsRequest asked() {
        // The identity check against answered hides a request once it is answered, until the
        // activity records a new one.
        ShadowActivity.PermissionsRequest request = stack.isEmpty() ? null : shadowOf(top()).getLastRequestedPermission();
        return request == answered ? null : request;
    }

    /** The user allows or denies the shown request; the phone hands the answer to the activity that asked. */
    private void answer(boolean allow) {
        ShadowActivity.PermissionsRequest request = asked();
        if (request == null) throw new IllegalStateException("no permission request on the screen");
        // Marked answered before the callback, so a new request made inside
        // onRequestPermissionsResult is shown next. Only allow grants in the package manager, and
        // every requested permission gets the same result.
        answered = request;
        if (allow) shadowOf(app()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, allow ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    private static android.service.notification.StatusBarNotification[] notifications() {
        return app().getSystemService(android.app.NotificationManager.class).getActiveNotifications();
    }

    void print() {
        if (stack.isEmpty()) {
            System.out.println("== (no activity: the app is closed)");
            return;
        }
        // Lists the top activity's visible views, then the top dialog, an uncancelled fingerprint
        // prompt, a pending permission request, and each posted notification numbered from 1 as
        // the notification command counts them.
        System.out.println("== " + top().getClass().getName());
        views(top().getWindow().getDecorView(), "  ");
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("  [dialog]");
            views(dialog.getWindow().getDecorView(), "    ");
        }
        Object prompt = ReflectionHelpers.getStaticField(ShadowBiometricPrompt.class, "currentAuthenticateSession");
        // A session whose cancellation signal has fired is no longer on screen, so only an
        // uncancelled one is printed.
        if (prompt != null && !ReflectionHelpers.<android.os.CancellationSignal>getField(prompt, "cancel").isCanceled()) {
            System.out.println("  [fingerprint prompt] " + ShadowBiometricPrompt.getCurrentPrompt().getTitle());
        }
        if (asked() != null) System.out.println("  [permission request] " + String.join(", ", asked().requestedPermissions));
        android.service.notification.StatusBarNotification[] posted = notifications();
        for (int n = 0; n < posted.length; n++) {
            android.os.Bundle shown = posted[n].getNotification().extras;
            System.out.println("  [notification " + (n + 1) + "] " + shown.getCharSequence(android.app.Notification.EXTRA_TITLE) + ": " + shown.getCharSequence(android.app.Notification.EXTRA_TEXT));
        }
        while (toasts < ShadowToast.shownToastCount()) {
            toasts++;
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        }
        // Callback scripts print as the id and the decoded JSON answer; other scripts print with
        // whitespace collapsed, cut to 70 characters.
        for (; scriptsShown < scripts.size(); scriptsShown++) {
            Matcher m = Pattern.compile("ClxMapService\\.handleCallback\\(\"([^\"]*)\",\"([^\"]*)\"\\)").matcher(scripts.get(scriptsShown));
            if (m.find()) {
                System.out.println("  [callback " + m.group(1) + "] " + new String(Base64.getDecoder().decode(m.group(2)), StandardCharsets.UTF_8));
            } else {
                System.out.println("  [script] " + scripts.get(scriptsShown).replaceAll("\\s+", " ").substring(0, Math.min(70, scripts.get(scriptsShown).replaceAll("\\s+", " ").length())));
            }
        }
    }

    private void views(View v, String indent) {
        // Hidden subtrees are skipped, and a web view prints its URL without walking its children.
        // Text views with text print quoted; edit texts and named clickable views print their
        // content description or class name.
        if (v.getVisibility() != View.VISIBLE) return;
        String name = null;
        if (v.getId() != View.NO_ID) {
            try {
                name = v.getResources().getResourceEntryName(v.getId());
            } catch (Exception e) {
                name = null;
            }
        }
        if (v instanceof WebView) {
            if (name != null) System.out.println(indent + name + ": " + ((WebView) v).getUrl());
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + (name != null ? name + ": " : "") + "\"" + ((TextView) v).getText() + "\"");
        } else if (v instanceof EditText || (name != null && v.isClickable())) {
            System.out.println(indent + name + ": " + (v.getContentDescription() != null ? "[" + v.getContentDescription() + "]" : "(" + v.getClass().getSimpleName() + ")"));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), indent);
        }
    }

    // ---- the stand-ins the app reaches ----

    public static final class Hosts {
        /**
         * Each start writes a new random ANDROID_ID before BankStandIn, the keystore and the phone
         * features come up.
         */
        public static void start() {
            android.provider.Settings.Secure.putString(app().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID,
                    Long.toHexString(new java.security.SecureRandom().nextLong()));
            example.bank.BankStandIn.start();
            androidkeystore.standin.AndroidKeyStoreStandIn.install();
            phone();
        }

        /** A phone on which every job runs: secure screen lock, enrolled fingerprint, NFC, the wallet app, the download manager. */
        static void phone() {
            // Sets up an enrolled fingerprint device, NFC hardware and feature, and package
            // entries for the wallet and download manager packages, so package manager lookups
            // find them.
            com.selrinix.mapfingerprint.BiometricDevice.setUp(app(), true);
            org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(true);
            shadowOf(app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
            android.content.pm.PackageInfo wallet = new android.content.pm.PackageInfo();
            wallet.packageName = "com.google.android.apps.walletnfcrel";
            shadowOf(app().getPackageManager()).installPackage(wallet);
            // the download manager app and its public Download folder on the external storage, which Robolectric lacks
            android.content.pm.PackageInfo downloads = new android.content.pm.PackageInfo();
            downloads.packageName = "com.android.providers.downloads";
            shadowOf(app().getPackageManager()).installPackage(downloads);
            // Points external storage at the parent of the public Download directory, so that
            // folder sits under the storage root.
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(android.os.Environment
                    .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        }
    }

    /** The phone's geocoder: names the country that `location` gave for a fix's coordinates. */
    @Implements(android.location.Geocoder.class)
    public static class Places {
        /**
         * Keys are strings of latitude and longitude joined by a space, written by the location
         * command. For example, 52.5 and 13.4 give the key 52.5 13.4.
         */
        static final Map<String, String> countries = new HashMap<>();

        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int max) {
            List<android.location.Address> found = new ArrayList<>();
            // An unknown coordinate pair gives an empty list; max is ignored, and at most one
            // address is returned.
            if (countries.containsKey(latitude + " " + longitude)) {
                found.add(new android.location.Address(java.util.Locale.getDefault()));
                found.get(0).setCountryCode(countries.get(latitude + " " + longitude));
            }
            return found;
        }
    }
}
