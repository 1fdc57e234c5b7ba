/*
 * Builds the app's shortcut list from a JSON string embedded in prepareAppShortcutsFromJsonString.
 * Gson parses the string, and addAppShortcutObjects turns each top-level entry into a
 * DkbAppShortcut with an absolute link. prepareAppShortcuts then turns those into MapAppShortcut
 * objects, choosing each icon by matching the title against fixed German labels. If parsing yields
 * no shortcuts, a single placeholder with the launcher icon is returned instead. The Context
 * passed to the constructor is used only to load icon resources.
 */
package de.dallalio.appshortcuts;

import android.content.Context;
import android.graphics.drawable.Icon;

import com.selrinix.map_appshortcuts.MapAppShortcut;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dallalio.portalapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parses the built-in app shortcut definitions and maps them to MapAppShortcut objects.
 */

public class DkbAppShortcutHelper {

    private static final String kLOCALIZED_TITLE = "localizedTitle";
    private static final String kLOCALIZED_SUBTITLE = "localizedSubtitle";
    private static final String kLINK = "link";
    private static final String kUSER_INFO = "userInfo";

    /**
     * Substrings matched against titles to pick an icon; they must stay in step with the titles in
     * the embedded JSON, or the shortcut gets a null icon.
     */
    private static final String kUMSAETZE = "Umsätze";
    private static final String kFOTOUEBERWEISUNG = "Foto-Überweisung";
    private static final String kUEBERWEISUNG = "Überweisung";
    private static final String kCASH_IM_SHOP = "Cash im Shop";

    private Context context;

    public DkbAppShortcutHelper(Context context) {
        this.context = context;
    }

    /**
     * Parses the built-in JSON shortcut definitions into a list of MapAppShortcut objects.
     *
     * @return A list of MapAppShortcut objects
     */
    public List prepareAppShortcutsFromJsonString() {

        // Each top-level key holds one shortcut. Its icon field is never read, because icons are
        // chosen from the title. Each link is a path that gets a base URL prepended during
        // parsing.
        String jsonString = "" +
                "{\n" +
                "\"1\":\n" +
                "{ \"localizedTitle\": \"Umsätze\", \"localizedSubtitle\": \"\", \"icon\": \"umsaetze\", \"userInfo\": { \"link\" : \"/DkbTransactionBanking/content/transaction/Payment/PaymentTransactionSearch.xhtml?$event=init&3dtouch=umsaetze\" } },\n" +
                "\"2\":\n" +
                "{ \"localizedTitle\": \"Foto-Überweisung\", \"localizedSubtitle\": \"\", \"icon\": \"camera\", \"userInfo\": { \"link\" : \"/DkbTransactionBanking/content/banking/payments/JoinedPaymentComp/PhotoRemittanceSelect.xhtml?$event=init&3dtouch=foto-ueberweisung\" } },\n" +
                "\"3\":\n" +
                "{ \"localizedTitle\": \"Überweisung\", \"localizedSubtitle\": \"\", \"icon\": \"ueberweisung\", \"userInfo\": { \"link\" : \"/DkbTransactionBanking/content/banking/payments/JoinedPaymentComp/JoinedPaymentStart.xhtml?$event=default&3dtouch=ueberweisung\" } },\n" +
                "\"4\":\n" +
                "{ \"localizedTitle\": \"Cash im Shop\", \"localizedSubtitle\": \"\", \"icon\": \"barcode\", \"userInfo\": { \"link\" : \"/DkbTransactionBanking/content/Barzahlen/BarzahlenPortlet/active/BarzahlenActiveEntries.xhtml?$event=init&3dtouch=cashimshop\" } }\n" +
                "}";

        // Stays empty if the root is not a JSON object, which makes prepareAppShortcuts return the
        // placeholder shortcut.
        List<DkbAppShortcut> ascList = new ArrayList<DkbAppShortcut>();

        JsonElement element = new JsonParser().parse(jsonString);


        if (element.isJsonObject()) {
            JsonObject jsonObject = element.getAsJsonObject();
            // Passing true makes every link absolute by prefixing the base URL.
            ascList = addAppShortcutObjects(jsonObject, true);
        }

        return prepareAppShortcuts(ascList);
    }

    /**
     * Converts the parsed shortcuts into MapAppShortcut objects with their icons.
     *
     * @return A list of MapAppShortcut objects
     */
    private List prepareAppShortcuts(List<DkbAppShortcut> inputList) {

        List<MapAppShortcut> ascList = new ArrayList<MapAppShortcut>();
        // If input list is empty just take the launcher icon
        if (inputList.size() > 0) {

            for (int i = 0; i < inputList.size(); i++) {
                Icon icon = null;
                String currentTitle = inputList.get(i).getLocalizedTitle();
                // The order of checks matters: "Foto-Überweisung" also contains "Überweisung", so
                // the photo check must come before the plain transfer check, or the photo shortcut
                // would get the transfer icon. A title matching none of them leaves icon null.
                if (currentTitle.contains(kUMSAETZE)) {
                    icon = Icon.createWithResource(context, R.mipmap.ic_kontoumsaetze);
                } else if (currentTitle.contains(kFOTOUEBERWEISUNG)) {
                    icon = Icon.createWithResource(context, R.mipmap.ic_fotoueberweisung);
                } else if (currentTitle.contains(kUEBERWEISUNG)) {
                    icon = Icon.createWithResource(context, R.mipmap.ic_ueberweisungen);
                } else if (currentTitle.contains(kCASH_IM_SHOP)) {
                    icon = Icon.createWithResource(context, R.mipmap.ic_barcodecashimshop);
                }

                // The id is DkbAppShortcut's toString, which that class does not override, so it
                // is the default class-name-and-hash string. The title serves as both the short
                // and the long label.
                ascList.add(new MapAppShortcut(
                        inputList.get(i).toString(),
                        inputList.get(i).getLocalizedTitle(),
                        inputList.get(i).getLocalizedTitle(),
                        icon, inputList.get(i).getLink()));
            }
        } else {
            ascList.add(new MapAppShortcut("1", "No short label", "No long label", Icon.createWithResource(context, R.mipmap.ic_launcher), "No link"));
        }

        return ascList;
    }


    /**
     * Here we just check for all attributes of the shortcut objects and
     * summarize them into a class called DkbAppShortcut
     *
     * @param jsonObject Root json object to parse the fields from
     * @param isAndroid Whether the link gets prefixed with the base URL
     * @return A list of our appShortCut objects
     */
    private List<DkbAppShortcut> addAppShortcutObjects(JsonObject jsonObject, boolean isAndroid) {

        List<DkbAppShortcut> objectList = new ArrayList<DkbAppShortcut>();

        // Only the values are kept and the keys play no further role; the list follows the
        // entry-set iteration order.
        List<JsonElement> children = new ArrayList<JsonElement>();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            children.add(entry.getValue());
        }

        for (int i = 0; i < children.size(); i++) {
            // Precondition: each value must be an object with string fields localizedTitle and
            // localizedSubtitle, plus an object userInfo holding a string link. Otherwise the
            // chained Gson calls throw.
            JsonObject childObject = children.get(i).getAsJsonObject();

            String localizedTitle = childObject.get(kLOCALIZED_TITLE).getAsString();
            String localizedSubtitle = childObject.get(kLOCALIZED_SUBTITLE).getAsString();
            String link;

            if (isAndroid) {
                // The stored path starts with a slash and is appended directly, so no separator is
                // added here.
                link = "https://www.bank.example" + childObject.get(kUSER_INFO).getAsJsonObject().get(kLINK).getAsString();
            } else {
                link = childObject.get(kUSER_INFO).getAsJsonObject().get(kLINK).getAsString();
            }

            objectList.add(new DkbAppShortcut(localizedTitle, localizedSubtitle, link));
        }

        return objectList;
    }
}
