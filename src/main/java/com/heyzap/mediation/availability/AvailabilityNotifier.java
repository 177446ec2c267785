/*
 * Keeps the registered network adapters keyed by network name and passes availability changes on
 * to observers. register first calls init with the shared context, the settings wrapped in
 * AdapterConfiguration, the three executors and this notifier, so the adapter can later call
 * onAvailabilityChanged back. Only then is the adapter stored and started. Both collections are
 * concurrent, so lookups, registration and notification may run on different threads. A second
 * adapter with the same network name replaces the first.
 */
package com.heyzap.mediation.availability;

import com.heyzap.internal.ActivityHolder;
import com.heyzap.internal.Constants;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.mediation.adapter.config.AdapterConfiguration;
import com.heyzap.mediation.networks.availability.AvailabilityObserver;

import org.json.JSONObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

/** The registry of network adapters by network name; tells its observers when availability changes. */
public final class AvailabilityNotifier {
    /**
     * A ConcurrentHashMap rejects a null name or adapter on put. getAdapters returns a live view
     * of its values, so iterating it does not throw while registrations happen.
     */
    private final Map<String, NetworkAdapter> adapters = new ConcurrentHashMap<String, NetworkAdapter>();
    /**
     * Copy-on-write, so the notifying loop walks a snapshot; an observer added meanwhile is told
     * only from the next change on.
     */
    private final List<AvailabilityObserver> observers = new CopyOnWriteArrayList<AvailabilityObserver>();
    private final ActivityHolder contextRef;
    private final ExecutorService mainExecutor;
    private final ScheduledExecutorService executor;
    private final ScheduledExecutorService scheduler;

    public AvailabilityNotifier(ActivityHolder contextRef, ExecutorService mainExecutor,
            ScheduledExecutorService executor, ScheduledExecutorService scheduler) {
        this.contextRef = contextRef;
        this.mainExecutor = mainExecutor;
        this.executor = executor;
        this.scheduler = scheduler;
    }

    /** Hands the adapter its context, settings and executors, and starts it. */
    public void register(NetworkAdapter adapter, JSONObject settings) {
        // The adapter is stored before start, so getAdapter finds it while it starts. If init
        // throws, it is never stored or started.
        adapter.init(contextRef, new AdapterConfiguration(settings), mainExecutor, executor, scheduler, this);
        adapters.put(adapter.getNetworkName(), adapter);
        adapter.start();
    }

    /**
     * Null when no adapter was registered under that name.
     */
    public NetworkAdapter getAdapter(String network) {
        return adapters.get(network);
    }

    public Collection<NetworkAdapter> getAdapters() {
        return adapters.values();
    }

    public void addObserver(AvailabilityObserver observer) {
        observers.add(observer);
    }

    /** The observers are told on the registry's executor, whichever thread reports the change. */
    public void onAvailabilityChanged(final String tag, final String network, final Constants.CreativeType creativeType) {
        // The loop is posted to the executor rather than run inline, so the reporting thread
        // returns at once.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (AvailabilityObserver observer : observers) {
                    observer.onAvailabilityChanged(tag, network, creativeType);
                }
            }
        });
    }
}
