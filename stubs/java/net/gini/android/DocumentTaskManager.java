// Stand-in for the Gini API SDK's document task manager (the SDK and the Gini cloud are not served). It keeps the
// documents in memory and extracts the payment fields itself from the text it was given: a payment code, i.e. the
// lines of an EPC069-12 code ("BCD" ...) or a BezahlCode URL ("bank://singlepaymentsepa?..."), read from a QR code's
// payload or from the text strings of a PDF. It reads no pictures (no OCR): an image gives no extractions.
// Feedback replaces the stored values, as the Gini cloud keeps the corrected extractions of a document.
package net.gini.android;

import android.net.Uri;

import net.gini.android.models.Document;
import net.gini.android.models.SpecificExtraction;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import bolts.Task;

public class DocumentTaskManager {

    private static final Pattern PDF_STREAM = Pattern.compile("<<([^<>]*)>>\\s*stream\\r?\\n(.*?)endstream", Pattern.DOTALL);
    private static final Pattern PDF_TEXT = Pattern.compile("\\(((?:\\\\.|[^\\\\)])*)\\)\\s*Tj");

    private final Map<String, Map<String, SpecificExtraction>> documents = new HashMap<>();

    /**
     * The filename and documentType arguments are ignored here, while the real SDK sends them to
     * the Gini API along with the uploaded document.
     */
    public Task<Document> createDocument(final byte[] document, final String filename, final String documentType) {
        return Task.call(() -> {
            final Document created = new Document(UUID.randomUUID().toString());
            synchronized (documents) {
                documents.put(created.getId(), extract(text(document)));
            }
            return created;
        });
    }

    public Task<Map<String, SpecificExtraction>> getExtractions(final Document document) {
        synchronized (documents) {
            final Map<String, SpecificExtraction> stored = documents.get(document.getId());
            if (stored == null) {
                return Task.forError(new IllegalArgumentException("Unknown document " + document.getId()));
            }
            final Map<String, SpecificExtraction> copy = new HashMap<>();
            for (final SpecificExtraction e : stored.values()) {
                // Each copy has a null box and no candidates, unlike the extractions the real SDK
                // receives from the Gini API, which can carry a position on the page and
                // alternative values.
                copy.put(e.getName(), new SpecificExtraction(e.getName(), e.getValue(), e.getEntity(), null, Collections.emptyList()));
            }
            return Task.forResult(copy);
        }
    }

    public Task<Document> sendFeedbackForExtractions(final Document document, final Map<String, SpecificExtraction> extractions) throws JSONException {
        synchronized (documents) {
            final Map<String, SpecificExtraction> stored = documents.get(document.getId());
            if (stored == null) {
                return Task.forError(new IllegalArgumentException("Unknown document " + document.getId()));
            }
            for (final SpecificExtraction e : extractions.values()) {
                stored.put(e.getName(), new SpecificExtraction(e.getName(), e.getValue(), e.getEntity(), null, Collections.emptyList()));
            }
            return Task.forResult(document);
        }
    }

    /** A PDF's text strings (one line per Tj), anything else read as UTF-8 text. */
    private static String text(final byte[] data) {
        final String raw = new String(data, StandardCharsets.ISO_8859_1);
        if (!raw.startsWith("%PDF")) {
            return new String(data, StandardCharsets.UTF_8);
        }
        final StringBuilder text = new StringBuilder();
        final Matcher stream = PDF_STREAM.matcher(raw);
        while (stream.find()) {
            final String content = stream.group(1).contains("/FlateDecode") ? inflate(stream.group(2)) : stream.group(2);
            final Matcher string = PDF_TEXT.matcher(content);
            while (string.find()) {
                text.append(string.group(1).replaceAll("\\\\([()\\\\])", "$1")).append('\n');
            }
        }
        return text.toString();
    }

    private static String inflate(final String deflated) {
        final Inflater inflater = new Inflater();
        inflater.setInput(deflated.getBytes(StandardCharsets.ISO_8859_1));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        try {
            int n;
            while (!inflater.finished() && (n = inflater.inflate(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (final DataFormatException e) {
            return "";
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static Map<String, SpecificExtraction> extract(final String text) {
        final Map<String, SpecificExtraction> found = new HashMap<>();
        final List<String> lines = Arrays.asList(text.replace("\r", "").split("\n", -1));
        final int bcd = lines.indexOf("BCD");
        final int url = text.indexOf("bank://singlepaymentsepa?");
        if (bcd >= 0 && "SCT".equals(line(lines, bcd + 3))) {
            put(found, "bic", line(lines, bcd + 4), "bic");
            put(found, "paymentRecipient", line(lines, bcd + 5), "companyname");
            put(found, "iban", line(lines, bcd + 6).replace(" ", ""), "iban");
            put(found, "amountToPay", amount(line(lines, bcd + 7).replace("EUR", "")), "amount");
            put(found, "paymentReference", line(lines, bcd + 9).isEmpty() ? line(lines, bcd + 10) : line(lines, bcd + 9), "reference");
        } else if (url >= 0) {
            final Uri code = Uri.parse(text.substring(url).split("\\s")[0]);
            put(found, "bic", code.getQueryParameter("bic"), "bic");
            put(found, "paymentRecipient", code.getQueryParameter("name"), "companyname");
            put(found, "iban", code.getQueryParameter("iban"), "iban");
            put(found, "amountToPay", amount(code.getQueryParameter("amount")), "amount");
            put(found, "paymentReference", code.getQueryParameter("reason"), "reference");
        }
        return found;
    }

    private static String line(final List<String> lines, final int index) {
        return index < lines.size() ? lines.get(index).trim() : "";
    }

    /** "12.5" or "12,50" become "12.50:EUR"; null when it is no amount. */
    private static String amount(final String value) {
        if (value == null) {
            return null;
        }
        try {
            return new BigDecimal(value.trim().replace(',', '.')).setScale(2, RoundingMode.HALF_UP).toPlainString() + ":EUR";
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    private static void put(final Map<String, SpecificExtraction> found, final String name, final String value, final String entity) {
        if (value != null && !value.isEmpty()) {
            found.put(name, new SpecificExtraction(name, value, entity, null, Collections.emptyList()));
        }
    }
}
