// Stand-in for the Fyber SDK's event sender, not the SDK: it records each event it is asked to send.
package com.fyber.inneractive.sdk.f;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class h {
    /** Every event sent, in order. */
    public static final List<a> sent = new CopyOnWriteArrayList<>();

    private h() {
    }

    /** Builds one event and sends it. */
    public static final class a {
        public final g event;
        public final Object source;
        public final com.fyber.inneractive.sdk.i.g responseData;
        public final List<b> params = new CopyOnWriteArrayList<>();

        public a(g event, Object source, com.fyber.inneractive.sdk.i.g responseData) {
            this.event = event;
            this.source = source;
            this.responseData = responseData;
        }

        public void a(b params) {
            this.params.add(params);
        }

        public void a() {
            sent.add(this);
        }
    }

    /** The params of one event. */
    public static final class b {
        public final Map<String, Object> values = new HashMap<>();

        public void a(String key, Object value) {
            values.put(key, value);
        }
    }
}
