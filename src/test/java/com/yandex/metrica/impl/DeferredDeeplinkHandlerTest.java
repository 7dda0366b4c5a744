/*
 * Robolectric tests of DeferredDeeplinkHandler and ReferrerLoader, where every handler gets an
 * executor that runs tasks on the calling thread. The listener turns each answer into one string,
 * with parameters as a key-sorted map and errors as the error followed by the referrer, so a test
 * compares the whole sequence at once. Handlers built within one test share the app's storage and
 * preferences, and the once-per-install and not-a-first-launch checks depend on that.
 */
package com.yandex.metrica.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.yandex.metrica.DeferredDeeplinkParametersListener;
import com.yandex.metrica.impl.attributes.DeeplinkPreferences;
import com.yandex.metrica.impl.attributes.ReferrerInfo;
import com.yandex.metrica.impl.attributes.ReferrerListener;
import com.yandex.metrica.impl.attributes.ReferrerLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;

import standin.PlayStoreReferrerService;

@RunWith(RobolectricTestRunner.class)
public class DeferredDeeplinkHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Executor direct = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };
    private final List<String> answers = new ArrayList<>();
    private final DeferredDeeplinkParametersListener listener = new DeferredDeeplinkParametersListener() {
        @Override
        public void onParametersLoaded(Map<String, String> parameters) {
            // TreeMap sorts by key, so {b=2, a=1} prints as {a=1, b=2}.
            answers.add(new TreeMap<>(parameters).toString());
        }

        @Override
        public void onError(Error error, String referrer) {
            answers.add(error + " " + referrer);
        }
    };

    /**
     * Makes the Play Store visible to the app. It installs a package with the given version code
     * and its referrer service, with an intent filter for the bind action. It binds that intent to
     * a service object that answers with the given referrer.
     */
    private void installPlayStore(int versionCode, String referrer) throws Exception {
        String action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = service.getPackageName();
        playStore.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(playStore);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(action));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(service),
                service, new PlayStoreReferrerService(referrer));
    }

    private DeferredDeeplinkHandler handler() {
        return new DeferredDeeplinkHandler(new DeeplinkStorage(app), new DeeplinkPreferences(app), direct);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deeplinkFromInstallReferrerIsAskedForOncePerInstall() throws Exception {
        // The referrer's deep link parameter decodes once to a=1&b=2, which gives the map {a=1,
        // b=2}.
        installPlayStore(80837300, "utm_source=ads&appmetrica_deep_link=a%3D1%26b%3D2");
        handler().requestParameters(listener);
        idle();
        assertEquals("[{a=1, b=2}]", answers.toString());

        final int[] loads = {0};
        // A handler built after the first answer makes no load call on its loader, so loads stays
        // 0.
        new DeferredDeeplinkHandler(new DeeplinkStorage(app), new DeeplinkPreferences(app), new ReferrerLoader(app) {
            @Override
            public void load(ReferrerListener referrerListener) {
                loads[0]++;
            }
        }, direct);
        assertEquals(0, loads[0]);
    }

    @Test
    public void deeplinkSavedByTheApp() {
        DeferredDeeplinkHandler first = handler();
        first.requestParameters(listener);
        // The value decodes to c=3&d=x%20y, and d is decoded once more, so d becomes x y.
        first.saveDeeplink("app://open?appmetrica_deep_link=c%3D3%26d%3Dx%2520y");
        idle();
        // This later deep link does not replace the first one: the second request answers with c
        // and d again.
        first.saveDeeplink("app://open?appmetrica_deep_link=e%3D5");
        first.requestParameters(listener);
        idle();
        // A new handler over the same storage answers NOT_A_FIRST_LAUNCH with a null referrer.
        handler().requestParameters(listener);
        assertEquals("[{c=3, d=x y}, {c=3, d=x y}, NOT_A_FIRST_LAUNCH null]", answers.toString());
    }

    @Test
    public void deeplinkWithoutParametersIsAParseError() {
        DeferredDeeplinkHandler handler = handler();
        handler.requestParameters(listener);
        // A deep link with no appmetrica_deep_link parameter is reported as PARSE_ERROR together
        // with the deep link itself.
        handler.saveDeeplink("app://open?screen=main");
        idle();
        assertEquals("[PARSE_ERROR app://open?screen=main]", answers.toString());
    }

    @Test
    public void referrerLoaderErrorsWithoutThePlayStore() {
        List<String> results = new ArrayList<>();
        ReferrerListener referrerListener = new ReferrerListener() {
            @Override
            public void onReferrerLoaded(ReferrerInfo referrerInfo) {
                results.add(referrerInfo.referrer);
            }

            @Override
            public void onError(Throwable throwable) {
                results.add("error");
            }
        };
        // No Play Store package is installed in this test, so the loader reports onError.
        new ReferrerLoader(app).load(referrerListener);
        idle();
        assertEquals("[error]", results.toString());
    }
}
