package com.heyzap.mediation.adapter.config;

import org.json.JSONArray;
import org.json.JSONObject;

/** A network's settings, as given in its JSON configuration. */
public final class AdapterConfiguration {
    private final JSONObject settings;

    public AdapterConfiguration(JSONObject settings) {
        this.settings = settings;
    }

    /** The value, or null when the key is missing. */
    public String getValue(String key) {
        // isNull is true for a missing key and for a JSON null, so both give null; any other value
        // comes back as its string form.
        return settings.isNull(key) ? null : settings.optString(key);
    }

    /** Whether the placement is listed under "bidding_placements". */
    public boolean isBiddingEnabled(String placement) {
        JSONArray placements = settings.optJSONArray("bidding_placements");
        // A missing or non-array "bidding_placements" counts as no placements, so every placement
        // answers false.
        for (int i = 0; placements != null && i < placements.length(); i++) {
            // optString never returns null here, so a null placement never matches.
            if (placements.optString(i).equals(placement)) {
                return true;
            }
        }
        return false;
    }
}
