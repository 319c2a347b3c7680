package app.channel;

import java.util.concurrent.ConcurrentHashMap;

/** Process-wide concurrent set of currently tracked request keys. */
public final class ActiveRequests {
    public static final ActiveRequests instance = new ActiveRequests();
    /**
     * Thread-safe set; add returns false for a key already present, so it can guard against
     * duplicates.
     */
    public static final ConcurrentHashMap.KeySetView pendingIds = ConcurrentHashMap.newKeySet();
}
