package com.heyzap.sdk.session;

import com.heyzap.common.lifecycle.AdKey;
import com.heyzap.common.lifecycle.FetchOptions;

/** The app's session: what an ad key asks for now or later, and how fetches go out. */
public class Session {

    /** A copy of the key that the caller may narrow. */
    public AdKey getAdKey(AdKey key, boolean now) {
        // The copy carries this session in place of the key's own; the other fields are passed
        // over as they are.
        return new AdKey(key.adUnit, key.tag, key.settings, this, key.creativeTypes);
    }

    public FetchOptions prepare(FetchOptions fetchOptions) {
        return fetchOptions;
    }
}
