/*
 * Tests GoogleAdvertisingIdGetter against an AdvertisingIdService bound through Robolectric
 * shadows. registerPlayServices, which another test class also uses, registers a component, an
 * intent filter and a bind target for the advertising id intent. The restricted instance returns
 * no info until StartupEvent settings enable advertising id collecting, and then returns the
 * service's id. The unrestricted instance, called on the main thread, returns an info with no id
 * because the bind answer can't arrive. fetch runs the getter on a worker thread while the test
 * thread idles the main looper.
 */
package com.yandex.metrica.impl.ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.yandex.metrica.impl.attributes.AppSettings;
import com.yandex.metrica.impl.attributes.EventBus;
import com.yandex.metrica.impl.attributes.StartupEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import standin.AdvertisingIdService;

@RunWith(RobolectricTestRunner.class)
public class GoogleAdvertisingIdGetterTest {

    // One service for the whole run, as the getter fetches the id once, whichever test asks first.
    private static final AdvertisingIdService service = new AdvertisingIdService();

    public static void registerPlayServices(Application app) {
        // The first test asserts this flag comes back in the info.
        service.setLimitAdTracking(true);
        // The getter binds with this action and package. The component and its filter let the
        // package manager resolve it, and the bind mapping hands back service.
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START")
                .setPackage("com.google.android.gms");
        ComponentName component = new ComponentName("com.google.android.gms", "AdvertisingIdService");
        // Calling this again, from another test or class, does not register the component twice.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(intent.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service);
    }

    @Test
    public void advertisingIdComesFromPlayServicesOnlyWhenSettingsAllowIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        registerPlayServices(app);

        // Default settings leave collecting off: fetch returns null, not an info with a null id.
        EventBus.getInstance().post(new StartupEvent(new AppSettings()));
        assertNull(fetch(app));

        AppSettings allowed = new AppSettings();
        allowed.collectingFlags.advertisingIdCollectingEnabled = true;
        // Once the flag is posted, the same restricted instance returns the service's id.
        EventBus.getInstance().post(new StartupEvent(allowed));
        GoogleAdvertisingIdGetter.AdvertisingIdInfo info = fetch(app);
        assertEquals(service.getId(), info.advertisingId);
        assertTrue(info.limitAdTracking);
    }

    // The bind answer comes on the main looper, which can't run while the main thread waits for the
    // fetch: the fetch gives up without an id instead of hanging.
    @Test(timeout = 20000)
    public void aFetchOnTheMainThreadEndsWithoutTheBindAnswer() {
        Application app = RuntimeEnvironment.getApplication();
        registerPlayServices(app);
        // This call runs on the test thread, which is the main thread, so the main looper cannot
        // deliver the bind answer. The 20-second timeout fails a call that would hang.
        assertNull(GoogleAdvertisingIdGetter.getUnrestrictedInstance().getAdvertisingInfo(app).advertisingId);
    }

    // Off the main thread, while the main looper runs: the bind callback comes on it.
    private static GoogleAdvertisingIdGetter.AdvertisingIdInfo fetch(final Application app) throws Exception {
        FutureTask<GoogleAdvertisingIdGetter.AdvertisingIdInfo> task = new FutureTask<GoogleAdvertisingIdGetter.AdvertisingIdInfo>(
                new Callable<GoogleAdvertisingIdGetter.AdvertisingIdInfo>() {
                    @Override
                    public GoogleAdvertisingIdGetter.AdvertisingIdInfo call() {
                        return GoogleAdvertisingIdGetter.getRestrictedInstance().getAdvertisingInfo(app);
                    }
                });
        // The getter runs on its own thread while this loop idles the main looper every 5 ms, so
        // the bind callback is delivered.
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A failure inside the getter comes out of get as an ExecutionException.
        return task.get();
    }
}
