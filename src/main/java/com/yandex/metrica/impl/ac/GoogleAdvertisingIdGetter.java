/*
 * Fetches the Google advertising id and the limit-ad-tracking flag on a background thread and
 * caches them for blocking readers. startFetch creates at most one FutureTask per instance, under
 * a lock. The task first tries the Play Services client library through reflection; if either
 * value is still unset, it binds the advertising id service and queries it through a hand-written
 * binder proxy. getAdvertisingInfo, getAdvertisingId and getLimitAdTracking start the fetch when
 * needed, wait on the task, and get null when the fetch is refused or fails. The two singletons
 * differ only in their restriction check, which depends on startup settings received over the
 * event bus.
 */
package com.yandex.metrica.impl.ac;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.yandex.metrica.impl.attributes.AdvertisingIdEvent;
import com.yandex.metrica.impl.attributes.AppSettings;
import com.yandex.metrica.impl.attributes.EventBus;
import com.yandex.metrica.impl.attributes.EventListener;
import com.yandex.metrica.impl.attributes.EventListenerBuilder;
import com.yandex.metrica.impl.attributes.StartupEvent;
import com.yandex.metrica.impl.attributes.ThreadCreator;

import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class GoogleAdvertisingIdGetter {

    /**
     * Both class names are resolved at runtime by reflection. If the classes are absent,
     * Class.forName throws, the exception is swallowed, and the fetch falls through to binding the
     * service.
     */
    private static final String FOUR_PART_NAME_GOOGLE_PLAY_SERVICES_ADV_IDENTIFIER =
            "com.google.android.gms.ads.identifier.AdvertisingIdClient";
    private static final String FOUR_PART_NAME_GOOGLE_PLAY_SERVICES_ADV_IDENTIFIER_INFO =
            "com.google.android.gms.ads.identifier.AdvertisingIdClient$Info";

    /**
     * Created at most once, inside the lock in startFetch, and never cleared. It is volatile so
     * that the unlocked null checks in startFetch and awaitResult see the published task.
     */
    volatile private FutureTask<Pair<String, Boolean>> infoTask;

    /**
     * Written by the fetch thread under this object's monitor. Both fields stay null until a fetch
     * succeeds, and isLoaded needs both to be non-null.
     */
    volatile private String advertisingId = null;
    volatile private Boolean limitAdTracking = null;
    /**
     * Holds the application context weakly for loadIfNeeded. If it was never set or has been
     * collected, the getters return the cached values without fetching.
     */
    @Nullable
    private WeakReference<Context> contextRef;

    /**
     * Guards task creation and startupState. It is separate from the instance monitor that
     * isLoaded and the result writes use.
     */
    private final Object lock = new Object();

    @NonNull
    private final RestrictionsProvider restrictionsProvider;

    /**
     * Decides from the latest startup settings whether fetching is permitted. It is checked both
     * when the task is created and again in getAdvertisingInfo.
     */
    interface RestrictionsProvider {

        boolean isAllowed(@Nullable AppSettings config);
    }

    static class AlwaysAllowRestrictionsProvider implements RestrictionsProvider {

        @Override
        public boolean isAllowed(@Nullable AppSettings config) {
            return true;
        }
    }

    static class ConfiguredRestrictionsProvider implements RestrictionsProvider {

        @Override
        public boolean isAllowed(@Nullable AppSettings config) {
            // Null settings, meaning no StartupEvent has been seen yet, deny collection. The
            // restricted instance therefore does nothing until startup settings arrive with the
            // flag set.
            return config != null && config.collectingFlags.advertisingIdCollectingEnabled;
        }
    }

    private GoogleAdvertisingIdGetter(@NonNull RestrictionsProvider restrictionsProvider) {
        this.restrictionsProvider = restrictionsProvider;
        // Each instance subscribes itself to startup events, and every event replaces startupState
        // under the lock. A later startFetch can therefore be allowed where an earlier one was
        // refused.
        EventBus.getInstance().subscribe(this, StartupEvent.class,
                EventListenerBuilder.of(new EventListener<StartupEvent>() {
                    @Override
                    public void onEvent(StartupEvent event) {
                        synchronized (lock) {
                            startupState = event.settings;
                        }
                    }
                }).build()
        );
    }

    public static GoogleAdvertisingIdGetter getRestrictedInstance() {
        return InstanceHolder.restrictedInstance;
    }

    public static GoogleAdvertisingIdGetter getUnrestrictedInstance() {
        return InstanceHolder.unrestrictedInstance;
    }

    /**
     * Holder class: both singletons are built, and so both subscribe to the bus, the first time
     * either getter is called.
     */
    private static class InstanceHolder {
        static final GoogleAdvertisingIdGetter restrictedInstance = new GoogleAdvertisingIdGetter(new GoogleAdvertisingIdGetter.ConfiguredRestrictionsProvider());
        static final GoogleAdvertisingIdGetter unrestrictedInstance = new GoogleAdvertisingIdGetter(new GoogleAdvertisingIdGetter.AlwaysAllowRestrictionsProvider());
    }

    /**
     * Null until the first StartupEvent arrives. It is written under the lock and read by
     * isAllowed.
     */
    private AppSettings startupState;


    /**
     * Only stores the context; no fetch starts until a getter calls loadIfNeeded.
     */
    public void setContext(@NonNull Context context) {
        contextRef = new WeakReference<Context>(context.getApplicationContext());
    }

    /**
     * If restrictions permit this method will start asynchronous id collection.
     */
    public void startFetch(@NonNull final Context context) {
        // Stored even when the fetch is refused, so a later getter call through loadIfNeeded can
        // retry with it.
        contextRef = new WeakReference<Context>(context.getApplicationContext());
        // Double-checked creation: the unlocked check skips the lock once a task exists, and the
        // check inside the lock keeps two threads from both creating tasks.
        if (infoTask == null) {
            synchronized (lock) {
                // When the fetch is refused, infoTask stays null, so a call made after the
                // settings change can still start it.
                if(infoTask == null && restrictionsProvider.isAllowed(startupState)) {
                    infoTask = new FutureTask<Pair<String, Boolean>>(
                            new Callable<Pair<String, Boolean>>() {
                                @Override
                                public Pair<String, Boolean> call() throws Exception {
                                    final Context applicationContext = context.getApplicationContext();
                                    // First path: the Play Services client library via reflection,
                                    // used only when the availability check passes. Any exception
                                    // leaves both values as they were.
                                    if (isPlayServicesAvailable(applicationContext)) {
                                        try {
                                            final Class advertisingIdClientClass =
                                                    Class.forName(FOUR_PART_NAME_GOOGLE_PLAY_SERVICES_ADV_IDENTIFIER);
                                            final Object advertisingIdClientInfo =
                                                    advertisingIdClientClass.getMethod(
                                                            "getAdvertisingIdInfo", Context.class)
                                                            .invoke(null, applicationContext);
                                            final Class clientInfoClass =
                                                    Class.forName(FOUR_PART_NAME_GOOGLE_PLAY_SERVICES_ADV_IDENTIFIER_INFO);
                                            final String localAdvertisingId = (String)clientInfoClass.getMethod("getId")
                                                    .invoke(advertisingIdClientInfo);
                                            final Boolean localLimitAdTracking = (Boolean)clientInfoClass.getMethod("isLimitAdTrackingEnabled")
                                                    .invoke(advertisingIdClientInfo);
                                            // Both values are written under the instance monitor,
                                            // the same one isLoaded holds.
                                            synchronized (GoogleAdvertisingIdGetter.this) {
                                                setAdvertisingId(localAdvertisingId);
                                                limitAdTracking = localLimitAdTracking;
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    // Fall back to binding the advertising id service directly
                                    if (!isLoaded()) {
                                        // The connection queues the binder that onServiceConnected
                                        // receives. takeBinder may be called only once per
                                        // connection, so each attempt makes a new one.
                                        AdvertisingServiceConnection serviceConnection = new AdvertisingServiceConnection();
                                        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
                                        intent.setPackage("com.google.android.gms");
                                        // Binds only when the package manager resolves the intent.
                                        // When no binding happens, the values stay as the first
                                        // path left them.
                                        if (applicationContext.getPackageManager().resolveService(intent, 0) != null &&
                                                applicationContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                                            try {
                                                // takeBinder waits for onServiceConnected to
                                                // deliver the binder. That callback arrives on the
                                                // main thread; while the main thread itself waits
                                                // for this fetch, the wait times out with null.
                                                final GoogleAdvertisingInfo adInfo = GoogleAdvertisingInfo.GoogleAdvertisingInfoBinder.create(serviceConnection.takeBinder());
                                                // If takeBinder timed out, create returned null, so
                                                // this call throws and the catch leaves both values
                                                // unchanged.
                                                final String localAdvertisingId = adInfo.getId();
                                                final boolean localLimitAdTracking = adInfo.getEnabled(true);
                                                synchronized (GoogleAdvertisingIdGetter.this) {
                                                    setAdvertisingId(localAdvertisingId);
                                                    limitAdTracking = localLimitAdTracking;
                                                }
                                            } catch (Exception ignored) {
                                            } finally {
                                                // Runs after every successful bind, so the
                                                // connection is released even on a timeout or a
                                                // remote failure.
                                                applicationContext.unbindService(serviceConnection);
                                            }
                                        }
                                    }
                                    // Returns the fields rather than the locals, so the pair can
                                    // hold values set earlier, or nulls when both paths failed.
                                    return new Pair<String, Boolean>(advertisingId, limitAdTracking);
                                }
                            }
                    );
                    // The task runs on its own thread, and the FutureTask keeps its result for
                    // every waiter.
                    ThreadCreator.createThread("YMM-UT1", infoTask).start();
                }
            }
        }
    }

    private void setAdvertisingId(String advertisingId) {
        // The id, null included, is posted on the bus before the field is assigned. A listener
        // that reads advertisingId during the post sees the previous value.
        EventBus.getInstance().post(new AdvertisingIdEvent(advertisingId));
        this.advertisingId = advertisingId;
    }

    /**
     * Blocks until the fetch finishes. An interrupt, or an exception thrown inside the task,
     * yields null instead of propagating; so does a fetch that startFetch did not start.
     */
    private <T> T awaitResult(Context context, ResultExtractor<T> extractor) {
        startFetch(context);
        T result;
        try {
            // infoTask is null when startFetch was refused; in that case the extractor is not
            // called.
            result = infoTask == null ? null : extractor.getResult(infoTask);
        } catch (InterruptedException e) {
            result = null;
        } catch (ExecutionException e) {
            result = null;
        }
        return result;
    }

    public AdvertisingIdInfo getAdvertisingInfo(Context context) {
        // Checked again here, so after settings turn collection off this returns null even if a
        // task already ran.
        if (restrictionsProvider.isAllowed(startupState)) {
            return awaitResult(context, new ResultExtractor<AdvertisingIdInfo>() {
                @Override
                public AdvertisingIdInfo getResult(Future<Pair<String, Boolean>> future) throws InterruptedException, ExecutionException {
                    // future.get has no timeout, so the caller blocks until the fetch thread
                    // finishes, including up to the five-second bind wait. Either slot of the pair
                    // may be null.
                    final Pair<String, Boolean> result = future.get();
                    return new AdvertisingIdInfo(result.first, result.second);
                }
            });
        } else {
            return null;
        }
    }

    public String getAdvertisingId() {
        loadIfNeeded();
        return advertisingId;
    }

    public Boolean getLimitAdTracking() {
        loadIfNeeded();
        return limitAdTracking;
    }

    /**
     * Fetches only when a context is stored and a value is still missing. Because infoTask is
     * never reset, a failed fetch keeps returning the same completed result, and the values stay
     * null.
     */
    private void loadIfNeeded() {
        final Context context = contextRef == null ? null : contextRef.get();
        if (context != null && !isLoaded()) {
            getAdvertisingInfo(context);
        }
    }

    /**
     * Synchronized on the instance, the monitor the fetch holds while writing both values.
     */
    public synchronized boolean isLoaded() {
        return advertisingId != null && limitAdTracking != null;
    }

    private static boolean isPlayServicesAvailable(Context context) {
        try {
            final Class<?> servicesUtilClass = Class.forName(
                    "com.google.android.gms.common.GooglePlayServicesUtil");

            // Reflective call to the Play Services availability check. The fetch counts the
            // services as available only when the returned value equals 0; any reflection failure
            // counts as unavailable.
            return servicesUtilClass
                    .getMethod("isGooglePlayServicesAvailable", Context.class)
                    .invoke(null, context).equals(0);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lets awaitResult share the start-and-wait logic while each caller decides how to turn the
     * task's pair into its result.
     */
    interface ResultExtractor<T> {

        T getResult(Future<Pair<String, Boolean>> task) throws InterruptedException, ExecutionException;
    }

    /**
     * Immutable snapshot of one fetch result; either field may be null.
     */
    public static class AdvertisingIdInfo {
        public final String advertisingId;
        public final Boolean limitAdTracking;

        public AdvertisingIdInfo(String advertisingId, Boolean limitAdTracking) {
            this.advertisingId = advertisingId;
            this.limitAdTracking = limitAdTracking;
        }
    }

    /**
     * Hands the binder from the binding callback thread to the fetch thread through a blocking
     * queue.
     */
    private class AdvertisingServiceConnection implements ServiceConnection {

        /**
         * Bounds how long the fetch thread waits in takeBinder for onServiceConnected.
         */
        private static final long BIND_TIMEOUT_SECONDS = 5;
        private final BlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>();
        /**
         * Enforces a single take. It is not synchronized, since only the fetch thread calls
         * takeBinder.
         */
        private boolean started = false;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // The queue is unbounded, so put never waits for space and returns at once.
                binderQueue.put(service);
            } catch (InterruptedException ignored) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        /**
         * Waits up to BIND_TIMEOUT_SECONDS for a binder to be queued; null when none came.
         */
        public IBinder takeBinder() throws InterruptedException {
            if (started) {
                throw new IllegalStateException();
            }
            started = true;
            return binderQueue.poll(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        }
    }

    /**
     * Client-side view of the advertising id service's binder interface. Transaction 1 returns the
     * id, and transaction 2 exchanges a boolean flag.
     */
    private interface GoogleAdvertisingInfo extends IInterface {
        public String getId() throws RemoteException;
        public boolean getEnabled(boolean value) throws RemoteException;

        public abstract class GoogleAdvertisingInfoBinder extends Binder implements GoogleAdvertisingInfo {
            /**
             * Returns null for a null binder, for example after takeBinder timed out. Otherwise it
             * returns the local object when the service lives in this process, or else a proxy
             * that sends parcels.
             */
            public static GoogleAdvertisingInfo create(IBinder binder) {
                if (binder == null) {
                    return null;
                }
                // queryLocalInterface yields an object only for an in-process binder; the
                // instanceof test guards the cast.
                IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                if (iInterface != null && iInterface instanceof GoogleAdvertisingInfo) {
                    return (GoogleAdvertisingInfo) iInterface;
                }
                return new GoogleAdvertisingInfoImplementation(binder);
            }

            /**
             * Server-side dispatch that mirrors the proxy. Transaction codes and parcel layouts
             * must match those in GoogleAdvertisingInfoImplementation; any other code falls to
             * Binder's default handling.
             */
            @Override
            public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                switch (code) {
                    case 1: {
                        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        String str = getId();
                        reply.writeNoException();
                        reply.writeString(str);
                        return true;
                    }
                    case 2: {
                        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        // The incoming boolean travels as an int, with any non-zero value meaning
                        // true, and the answer goes back as 1 or 0.
                        boolean res = getEnabled(data.readInt() != 0);
                        reply.writeNoException();
                        reply.writeInt(res ? 1 : 0);
                        return true;
                    }
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            }

            /**
             * Proxy that writes the interface token and arguments into a parcel, calls transact
             * synchronously with flags 0, and reads the reply.
             */
            private static class GoogleAdvertisingInfoImplementation implements GoogleAdvertisingInfo {
                private IBinder remoteBinder;

                GoogleAdvertisingInfoImplementation(IBinder remote) {
                    remoteBinder = remote;
                }

                @Override
                public IBinder asBinder() {
                    return remoteBinder;
                }

                @Override
                public String getId() throws RemoteException {
                    // Both parcels come from the pool and are recycled in finally, so none leaks
                    // even when transact or readException throws.
                    Parcel _data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        remoteBinder.transact(1, _data, reply, 0);
                        // readException rethrows an exception the service wrote into the reply, so
                        // an error reaches the fetch's catch instead of being read as a string.
                        reply.readException();
                        return reply.readString();
                    } finally {
                        reply.recycle();
                        _data.recycle();
                    }
                }

                @Override
                public boolean getEnabled(boolean value) throws RemoteException {
                    boolean enabledValue = true;
                    Parcel _data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        // The boolean is sent as 1 or 0, the layout that onTransact reads back.
                        _data.writeInt(value ? 1 : 0);
                        remoteBinder.transact(2, _data, reply, 0);
                        reply.readException();
                        // The result is true exactly when the reply int is non-zero. For example,
                        // 1 gives disabled false and returns true, while 0 returns false.
                        boolean disabled = reply.readInt() == 0;
                        return disabled == false ? enabledValue : false;
                    } finally {
                        reply.recycle();
                        _data.recycle();
                    }
                }
            }

        }

    }

}
