/*
 * Sets up the shell the way the host activity does: the plugin registry, the web view fragment,
 * and a GiniPresenter handed to the photo remittance web interface. Tests call the interface
 * through the page's CLX_MAP JavaScript object. exec reads the answer for a callback id out of the
 * last JavaScript evaluated in the web view. The QR scan, the shared PDF and the feedback paths
 * are driven through their activities and the presenter. Both fill paths end in a page load whose
 * photoRemittance header carries the transfer form, which form flattens into one line for
 * comparison.
 */
package com.selrinix.mapphotoremittancewebinterfaceandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selrinix.map.core.plugins.registry.MapCorePluginRegistry;
import com.selrinix.mapphotoremittanceginiandroid.GiniService;
import com.selrinix.mapphotoremittanceginiandroid.R;
import com.selrinix.mapphotoremittanceginiandroid.gini.GiniPresenter;
import com.selrinix.mapphotoremittanceginiandroid.gini.view.AnalysisActivity;
import com.selrinix.mapphotoremittanceginiandroid.gini.view.CameraActivity;
import com.selrinix.webview.MapCoreWebViewPlugin;
import com.selrinix.webview.web.MapCoreJavascriptCallbackHandler;

import net.gini.android.models.Document;
import net.gini.android.models.SpecificExtraction;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MapPhotoRemittanceWebInterfaceTest {

    /**
     * One payment code, line by line; the scan joins the lines with newlines and the PDF test
     * writes one line per text row. In both the form expects amount "EUR12.5" as "12,50", the IBAN
     * with its spaces removed, then the name and the reference.
     */
    private static final String[] EPC = {"BCD", "002", "1", "SCT", "BYLADEM1001", "Stadtwerke Musterstadt",
            "DE02 1203 0000 0000 2020 51", "EUR12.5", "", "", "Rechnung 4711"};

    private AppCompatActivity host;
    private WebView webView;
    private GiniPresenter presenter;

    /** What MainActivity does: the registry from the config, the web view fragment, the presenter handed to the plugin. */
    @Before
    public void startShell() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MapCorePluginRegistry.instance().init(host);
        final MapCoreWebViewPlugin page = new MapCoreWebViewPlugin();
        // commitNow attaches the fragment at once, so its web view exists when getWebView is
        // called on the next line.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        webView = page.getWebView();
        // The presenter is kept so a test can hand it extractions as the activity result would.
        presenter = new GiniPresenter(host);
        webInterface().setGiniPresenter(presenter);
    }

    @Test
    public void paymentQrCodeFillsTheTransferForm() throws Exception {
        scanQrCode();

        // The scan must end in a load of the photo remittance page with the init event.
        assertEquals("https://www.bank.example/DkbTransactionBanking/content/banking/payments/JoinedPaymentComp/PhotoRemittance.xhtml?$event=init",
                shadowOf(webView).getLastLoadedUrl());
        assertEquals("12,50|DE02120300000000202051|Stadtwerke Musterstadt|Rechnung 4711", form());
    }

    @Test
    public void sharedPdfFillsTheTransferForm() throws Exception {
        final File pdf = new File(host.getCacheDir(), "rechnung.pdf");
        // Each line becomes a PDF text-show operator followed by a move to the next line, inside
        // one text block.
        final StringBuilder content = new StringBuilder("BT\n");
        for (final String line : EPC) {
            content.append('(').append(line).append(") Tj T*\n");
        }
        // ISO-8859-1 writes one byte per character.
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write(("%PDF-1.4\n1 0 obj << /Type /Page /Contents 2 0 R >> endobj\n2 0 obj << /Length " + content.length()
                    + " >> stream\n" + content + "ET\nendstream endobj\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        // The shared file arrives as an ACTION_SEND with a PDF type and the file in EXTRA_STREAM.
        webInterface().setFileIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf)), host);
        // Granted before the import starts; without it the import shows the permission dialog, as
        // the last test checks.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        assertEquals("{\"success\":true}", exec("startFileUploadRemittance", "cb1", null));
        // The import starts an activity for result with request code 1; AnalysisActivity is built
        // from that intent and must finish with RESULT_OK.
        final ShadowActivity.IntentForResult importing = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(1, importing.requestCode);
        final AnalysisActivity analysis = Robolectric.buildActivity(AnalysisActivity.class, importing.intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(analysis).getResultCode());
        // MainActivity.onActivityResult(REQUEST_GINI_VISION, RESULT_OK, data)
        presenter.showExtractions(shadowOf(analysis).getResultIntent().getBundleExtra("EXTRA_OUT_EXTRACTIONS"), false, false);

        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("/PhotoRemittance.xhtml?$event=init"));
        // The PDF path fills the same form as the QR path.
        assertEquals("12,50|DE02120300000000202051|Stadtwerke Musterstadt|Rechnung 4711", form());
    }

    @Test
    public void feedbackCorrectsTheExtractions() throws Exception {
        scanQrCode();
        // The document analysed by the scan, used after the feedback to read back what was stored
        // for it.
        final Document analysed = presenter.mSingleDocumentAnalyzer.getGiniApiDocument();

        // The feedback is base64 JSON with corrected fields; the stored extractions then read
        // amountToPay "20.00:EUR" (from "20.00 EUR"), paymentRecipient "Stadtwerke" and
        // paymentReference "Rechnung 4712".
        assertEquals("{\"success\":true}", exec("sendFeedback", "cb3", base64("{\"amountToTransfer\":\"20.00 EUR\","
                + "\"creditorAccountNo\":\"DE02120300000000202051\",\"creditorName\":\"Stadtwerke\",\"paymentPurposeLine\":\"Rechnung 4712\"}")));
        final Map<String, SpecificExtraction> kept = GiniService.INSTANCE.startService(host).getDocumentTaskManager()
                .getExtractions(analysed).getResult();
        assertEquals("20.00:EUR|Stadtwerke|Rechnung 4712", kept.get("amountToPay").getValue() + "|"
                + kept.get("paymentRecipient").getValue() + "|" + kept.get("paymentReference").getValue());
    }

    @Test
    public void feedbackWithoutDataOrJsonGivesItsCode() throws Exception {
        // No args give PHOTO0000; base64 of text that is not JSON gives PHOTO0001.
        assertEquals("PHOTO0000", new JSONObject(exec("sendFeedback", "cb4", null)).getJSONObject("error").getString("errorCode"));
        assertEquals("PHOTO0001", new JSONObject(exec("sendFeedback", "cb5", base64("Betrag: 12,50"))).getJSONObject("error").getString("errorCode"));
    }

    @Test
    public void fileImportWithoutPermissionOrOfAnotherTypeIsExplained() throws Exception {
        // An empty text file opened with ACTION_VIEW and type text/plain.
        final File text = new File(host.getCacheDir(), "notiz.txt");
        new FileOutputStream(text).close();
        webInterface().setFileIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(text), "text/plain"), host);

        exec("startFileUploadRemittance", "cb6", null);
        // The first attempt has no storage permission and shows the permission message; once it is
        // granted, the file type is refused with its own message.
        assertEquals(host.getString(R.string.storage_permission_denied_message), dialogMessage());
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        exec("startFileUploadRemittance", "cb7", null);
        assertEquals(host.getString(R.string.imported_file_type_not_supported_error), dialogMessage());
    }

    private static String dialogMessage() {
        // Reads the message view of the latest dialog shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The page starts the photo remittance; the camera reads a payment QR code. */
    private void scanQrCode() throws Exception {
        assertEquals("{\"success\":true}", exec("startPhotoRemittance", "cb2", null));
        // The camera activity is built from the intent that the start action launched.
        final CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        camera.onQRCodeRead(String.join("\n", EPC));
        ShadowLooper.idleMainLooper();
        // Reading the code must finish the camera activity.
        assertTrue(camera.isFinishing());
    }

    private MapPhotoRemittanceWebInterface webInterface() {
        return (MapPhotoRemittanceWebInterface) MapCorePluginRegistry.instance().findSingletonByPluginName("MapPhotoRemittanceWebInterface");
    }

    /** CLX_MAP.exec from the page; returns the decoded answer the page got for that callback. */
    private String exec(final String action, final String callbackId, final String args) {
        ((MapCoreJavascriptCallbackHandler) shadowOf(webView).getJavascriptInterface("CLX_MAP"))
                .exec("MapPhotoRemittanceWebInterface", action, callbackId, args);
        // Pulls the quoted second argument of handleCallback for this callback id from the last
        // evaluated JavaScript, then decodes it from base64. Only the last script is read, so an
        // answer must come before any other script runs.
        final Matcher answer = Pattern.compile("handleCallback\\(\"" + callbackId + "\",\"(.*)\"\\);")
                .matcher(shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(answer.find());
        return new String(Base64.decode(answer.group(1), Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /** The photoRemittance header of the last page load, as the form's fields. */
    private String form() throws Exception {
        // The photoRemittance header is base64 JSON; its four fields are joined with "|".
        final JSONObject form = new JSONObject(new String(Base64.decode(shadowOf(webView).getLastAdditionalHttpHeaders()
                .get("photoRemittance"), Base64.DEFAULT), StandardCharsets.UTF_8));
        return form.getString("amountToTransfer") + "|" + form.getString("creditorAccountNo") + "|"
                + form.getString("creditorName") + "|" + form.getString("paymentPurposeLine");
    }

    private static String base64(final String text) {
        // Base64 with NO_WRAP, as the page's args are sent.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
