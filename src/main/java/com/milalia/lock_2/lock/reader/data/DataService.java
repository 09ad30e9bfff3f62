/*
 * Matches reader answers to waiting requests: one observer per package index, called once with
 * the answer whose identifier equals its id, or with an error when no answer came in time.
 */
package com.milalia.lock_2.lock.reader.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DataService {
    private final Map<String, DataCallback> observers = new ConcurrentHashMap<>();
    private final Map<String, ScheduledFuture<?>> timeouts = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "reader-data-timeout");
        thread.setDaemon(true);
        return thread;
    });

    /** Waits for the answer with this id; after timeoutMs without one, onError. */
    public void registerObserver(String id, DataCallback callback, int timeoutMs) {
        ScheduledFuture<?> old = timeouts.remove(id);
        if (old != null) {
            old.cancel(false);
        }
        observers.put(id, callback);
        timeouts.put(id, timer.schedule(() -> {
            timeouts.remove(id);
            DataCallback waiting = observers.remove(id);
            if (waiting != null) {
                waiting.onError("timeout: no answer for package " + id);
            }
        }, timeoutMs, TimeUnit.MILLISECONDS));
    }

    /** Hands an answer to the observer waiting for its id, if any. */
    public void fetchData(DataWithIdentifier data) {
        DataCallback callback = observers.remove(data.getId());
        ScheduledFuture<?> timeout = timeouts.remove(data.getId());
        if (timeout != null) {
            timeout.cancel(false);
        }
        if (callback != null) {
            callback.onDataReceived(data);
            callback.onComplete();
        }
    }

    public void release() {
        for (ScheduledFuture<?> timeout : timeouts.values()) {
            timeout.cancel(false);
        }
        timeouts.clear();
        observers.clear();
    }

    /** An answer as hex text with the package index it answers. */
    public static class DataWithIdentifier {
        private final String data;
        private final String id;

        public DataWithIdentifier(String data, String id) {
            this.data = data;
            this.id = id;
        }

        public String getData() {
            return data;
        }

        public String getId() {
            return id;
        }
    }

    public interface DataCallback {
        void onDataReceived(DataWithIdentifier dataWithIdentifier);

        void onError(String error);

        void onComplete();
    }
}
