/*
 * Per-api-key hub for manually configured reporting. The constructor builds the startup config
 * key, an event store named after the api key, a session manager over that store and a network
 * queue, and subscribes to startup events so the latest settings replace the held ones. storeEvent
 * writes rows under the current session and counts them; when the count reaches the reports limit
 * it resets and hands this component to the send scheduler on the library executor. The getters
 * expose the store, the session manager, a startup config built on each call and the queue.
 */
package com.yandex.metrica.impl.attributes;

import android.content.ContentValues;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.yandex.metrica.CounterConfiguration;
import com.yandex.metrica.impl.AppInfoUtils;
import com.yandex.metrica.impl.ExecutorProvider;
import com.yandex.metrica.impl.NetworkTaskQueue;
import com.yandex.metrica.impl.NetworkTaskQueueFactory;
import com.yandex.metrica.impl.ServiceLocator;

/**
 * What one reporter's events go through: its store, its current session, its startup config
 * (from the latest startup settings) and its network queue.
 */
public class ReportingComponent implements AppSettingsSource {
    @NonNull
    private final Context context;
    @NonNull
    private final StartupConfig.StartupConfigKey key;
    @NonNull
    private final StartupConfig.StartupConfigFactory configFactory;
    @NonNull
    private final EventStorage eventStorage;
    @NonNull
    private final SessionManager sessionManager;
    @NonNull
    private final NetworkTaskQueue networkTaskQueue;
    private final int reportsLimit;
    /**
     * Volatile: the startup event listener replaces it while storeEvent and getStartupConfig read
     * it, possibly on other threads; the defaults apply until the first startup event.
     */
    private volatile AppSettings settings = new AppSettings();
    /**
     * Events stored since the last send was triggered; read and written only under this object's
     * lock.
     */
    private int unsentCount;

    public ReportingComponent(@NonNull Context context, @NonNull String apiKey, int reportsLimit) {
        this.context = context.getApplicationContext();
        this.reportsLimit = reportsLimit;
        String packageName = context.getPackageName();
        // A MANUAL key made of the api key, the package name and the app's version name and build
        // number; every other part is null.
        key = new StartupConfig.StartupConfigKey(apiKey, packageName,
                AppInfoUtils.getAppVersionName(context, packageName), AppInfoUtils.getAppBuildNumber(context, packageName),
                null, null, null, null, CounterConfiguration.ConfigType.MANUAL, null, null, null, null, null);
        configFactory = new StartupConfig.StartupConfigFactory(this);
        // The table name carries the api key, so each api key gets its own store.
        eventStorage = new EventStorage(this.context, "metrica_events_" + apiKey);
        sessionManager = new SessionManager(eventStorage);
        networkTaskQueue = new NetworkTaskQueueFactory().createQueue(new ServiceConfig(apiKey));
        EventBus.getInstance().subscribe(this, StartupEvent.class, new EventListener<StartupEvent>() {
            @Override
            public void onEvent(StartupEvent event) {
                settings = event.settings;
            }
        });
    }

    /**
     * Stores the event under the current session and returns; reaching the reports limit sends
     * what is stored, on the library's executor.
     */
    public void storeEvent(int type, @NonNull String name, @Nullable String value) {
        boolean send;
        synchronized (this) {
            // One timestamp serves the session lookup, the row's time and the event number, so all
            // three agree.
            long time = System.currentTimeMillis();
            // The startup config's session timeout is the settings' one: the config is built only
            // by the send, as it waits for the advertising id.
            ActiveSession session = sessionManager.sessionAt(time, settings.sessionTimeout);
            ContentValues event = new ContentValues();
            event.put("type", type);
            event.put("name", name);
            event.put("value", value);
            event.put("time", time);
            event.put("number", session.nextEventNumber(time));
            // Each row is stored with the app environment's revision as it is at store time.
            eventStorage.storeEvent(session.getId(), SessionType.FOREGROUND, event,
                    ServiceLocator.getInstance().getAppEnvironment().getRevision());
            unsentCount++;
            // Example with reportsLimit 3: the first two events leave unsentCount at 1 and 2; the
            // third reaches 3, sets send and puts the count back to 0. A limit of 0 or less never
            // triggers a send from here.
            send = reportsLimit > 0 && unsentCount >= reportsLimit;
            if (send) {
                unsentCount = 0;
            }
        }
        // Decided under the lock but run after it, so starting the send does not hold the lock
        // that new events need.
        if (send) {
            // Off the caller's thread: the advertising id's answer may need the main thread.
            ExecutorProvider.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ServiceLocator.getInstance().getSendScheduler().send(ReportingComponent.this);
                }
            });
        }
    }

    @NonNull
    public Logger getLogger() {
        return Logger.getInstance();
    }

    @NonNull
    public EventStorage getEventStorage() {
        return eventStorage;
    }

    @NonNull
    public StartupConfig getStartupConfig() {
        // A new config on each call, from the fixed key and whatever settings are current, so a
        // later startup event shows in the next call.
        return configFactory.buildConfig(new ComponentConfig.Data<StartupConfig.StartupConfigKey>(key, settings));
    }

    @NonNull
    public SessionManager getSessionManager() {
        return sessionManager;
    }

    @NonNull
    public NetworkTaskQueue getNetworkTaskQueue() {
        return networkTaskQueue;
    }

    @NonNull
    @Override
    public Context getContext() {
        return context;
    }

    @NonNull
    @Override
    public ComponentConfig.Arguments getComponentId() {
        return key;
    }

    @Override
    public boolean isAutoTrackingEnabled() {
        return false;
    }

    @Override
    public boolean isRevenueEnabled() {
        return false;
    }
}
