/*
 * Loads the vendor table once into a map, built lazily by the first getInstance call, and answers
 * every later lookup from memory. Keys are stored upper-cased and the BSSID is normalised the same
 * way, so letter case never affects a match. A table that can't be read leaves the map empty, and
 * every lookup then returns its fallback.
 */
package me.lam.mydevice.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Names the maker of a network device from the first three octets (the OUI) of its MAC address,
 * using the table in assets/oui.txt ("OUI<TAB>vendor" lines, OUI as six hex digits).
 */
public final class VendorLookup {

    private static final String TABLE = "oui.txt";

    private static VendorLookup instance;

    private final Map<String, String> vendors = new HashMap<>();

    private VendorLookup(Context context) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(TABLE), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    int tab = line.indexOf('\t');
                    if (tab > 0) {
                        // Lines with no tab, or with a tab as the first character, are skipped; a
                        // repeated OUI keeps the vendor read last.
                        vendors.put(line.substring(0, tab).toUpperCase(Locale.US), line.substring(tab + 1));
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized VendorLookup getInstance(Context context) {
        if (instance == null) {
            // Using the application context keeps the singleton from holding on to whichever
            // activity asked for it first.
            instance = new VendorLookup(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The vendor registered for the BSSID's first three octets, in any case and separated by ':'
     * or '-'; the fallback for null, short or unknown input.
     */
    public String getVendor(String bssid, String fallback) {
        if (bssid == null) {
            return fallback;
        }
        // For example, aa-bb-cc-01-02-03 becomes AABBCC010203 and is looked up as AABBCC.
        String hex = bssid.replace(":", "").replace("-", "").toUpperCase(Locale.US);
        if (hex.length() < 6) {
            return fallback;
        }
        String vendor = vendors.get(hex.substring(0, 6));
        return vendor == null ? fallback : vendor;
    }
}
