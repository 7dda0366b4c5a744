/*
 * Holds the deferred deeplink of an app's first launch and hands its query parameters once to a
 * listener. The constructor restores a stored deeplink, or clears it on a later launch. Until the
 * install referrer has been checked, it also loads the referrer on the given executor and feeds it
 * to updateDeeplink. saveDeeplink feeds a raw value the same way; the first non-empty value is
 * kept, persisted and parsed, and a notification is posted to the main thread. requestParameters
 * registers the listener, answers at once if it can, and marks later launches as not first.
 */
package com.yandex.metrica.impl;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.yandex.metrica.DeferredDeeplinkParametersListener;
import com.yandex.metrica.impl.attributes.DeeplinkPreferences;
import com.yandex.metrica.impl.attributes.ReferrerInfo;
import com.yandex.metrica.impl.attributes.ReferrerListener;
import com.yandex.metrica.impl.attributes.ReferrerLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class DeferredDeeplinkHandler
{

    private static final String APP_METRICA_DEEP_LINK_PARAM = "appmetrica_deep_link";

    @NonNull
    private final DeeplinkStorage deeplinkStorage;

    @NonNull
    private final DeeplinkPreferences preferences;

    /**
     * Read once at construction. setNotFirstLaunch in requestParameters changes only the stored
     * flag, so this instance keeps treating the launch as first.
     */
    private final boolean notFirstLaunch;

    /**
     * Full stored or received value; the parameters come from its appmetrica_deep_link query
     * parameter.
     */
    private String deeplink;

    private Map<String, String> deeplinkParams;

    /**
     * Notified at most once, because every callback path clears it.
     */
    private DeferredDeeplinkParametersListener listener;

    private Handler handler;

    public DeferredDeeplinkHandler(@NonNull final DeeplinkStorage deeplinkStorage,
                                   @NonNull final DeeplinkPreferences preferences,
                                   @NonNull final Executor executor) {
        this(deeplinkStorage, preferences,
                new ReferrerLoader(deeplinkStorage.getContext()),
                executor);
    }

    @SuppressWarnings("WeakerAccess")
    @VisibleForTesting
    DeferredDeeplinkHandler(@NonNull final DeeplinkStorage deeplinkStorage,
                                   @NonNull final DeeplinkPreferences preferences,
                                   @NonNull final ReferrerLoader googlePlayDeferredDeeplinkLoader,
                                   @NonNull final Executor executor) {
        this.deeplinkStorage = deeplinkStorage;
        this.preferences = preferences;

        deeplink = preferences.getDeferredDeeplink();
        notFirstLaunch = preferences.isNotFirstLaunch();
        if (notFirstLaunch) {
            // On a later launch requestParameters answers NOT_A_FIRST_LAUNCH, so no deeplink is
            // kept.
            this.preferences.setDeferredDeeplink(null); // Clear the stored deeplink
            deeplink = null;
        } else {
            parseDeeplinkParams(extractDeepLink(deeplink));
        }

        // The referrer is loaded only until one attempt, successful or failed, has been recorded
        // in preferences.
        if (!preferences.isReferrerChecked()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    googlePlayDeferredDeeplinkLoader.load(new ReferrerListener() {
                        @Override
                        public void onReferrerLoaded(@NonNull ReferrerInfo referrerInfo) {
                            deeplinkStorage.saveReferrerInfo(referrerInfo);
                            updateDeeplink(referrerInfo.referrer);
                            markReferrerChecked();
                        }

                        @Override
                        public void onError(@NonNull Throwable throwable) {
                            // A failed load stores null info and still marks the referrer as
                            // checked, so it is not retried on later starts.
                            deeplinkStorage.saveReferrerInfo(null);
                            markReferrerChecked();
                        }

                        private void markReferrerChecked() {
                            preferences.setReferrerChecked();
                        }
                    });
                }
            });
        }
    }

    public void saveDeeplink(final String rawDeeplink) {
        deeplinkStorage.saveReferrer(rawDeeplink);
        updateDeeplink(rawDeeplink);
    }

    private synchronized void updateDeeplink(@Nullable final String deeplink) {
        // True means the value is ignored: either it is not the first launch, or the value is
        // empty. Together with the empty check on the held deeplink, the first non-empty value
        // wins and later ones are dropped.
        boolean preconditionResult = notFirstLaunch || TextUtils.isEmpty(deeplink);
        if (!preconditionResult && TextUtils.isEmpty(this.deeplink)) {
            synchronized (this) {
                this.deeplink = deeplink;
                preferences.setDeferredDeeplink(this.deeplink);
                parseDeeplinkParams(extractDeepLink(deeplink));
                if (handler == null) {
                    // Created lazily on the main looper, so notifyListener runs on the main thread
                    // after this method returns.
                    handler = new Handler(Looper.getMainLooper());
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyListener();
                    }
                });
            }
        }
    }

    private void parseDeeplinkParams(final String deeplinkParamsString) {
        if (!TextUtils.isEmpty(deeplinkParamsString)) {
            // The extracted value is decoded once as a whole, and then each key and value is
            // decoded again. For example, "x?appmetrica_deep_link=y%3Fa%3D1" gives "y%3Fa%3D1"
            // from extractDeepLink, which decodes to "y?a=1" and parses to {a=1}. An empty value
            // leaves any earlier parameters in place.
            final Map<String, String> params = parseQueryParams(Uri.decode(deeplinkParamsString));
            final HashMap<String, String> deeplinkParams = new HashMap<String, String>(params.size());
            for (final Map.Entry<String, String> entry : params.entrySet()) {
                deeplinkParams.put(Uri.decode(entry.getKey()), Uri.decode(entry.getValue()));
            }
            this.deeplinkParams = deeplinkParams;
        }
    }

    @VisibleForTesting
    static String extractDeepLink(final String url) {
        final Map<String, String> params = parseQueryParams(url);
        // Null when there is no appmetrica_deep_link parameter. Otherwise the value is returned as
        // it appears, still encoded.
        return params.get(APP_METRICA_DEEP_LINK_PARAM);
    }

    private static Map<String, String> parseQueryParams(final String url) {
        final HashMap<String, String> params = new HashMap<String, String>();
        if (url != null) {
            String query = url;
            // Only the text after the last '?' is parsed; without a '?', the whole string is
            // treated as the query.
            final int queryIndex = url.lastIndexOf('?');
            if (queryIndex >= 0) {
                query = url.substring(queryIndex + 1);
            }
            // A query with no '=' yields no parameters, so "b" gives an empty map while "a=1&b"
            // gives {a=1, b=""}. A repeated key keeps its last value, and null input gives an
            // empty map.
            if (query.contains("=")) {
                final String[] queryParams = query.split("&");
                for (final String queryParam : queryParams) {
                    // Splits at the first '=', so "k=v=w" maps k to "v=w".
                    final int equalsIndex = queryParam.indexOf("=");
                    if (equalsIndex >= 0) {
                        params.put(
                                queryParam.substring(0, equalsIndex),
                                queryParam.substring(equalsIndex + 1)
                        );
                    } else {
                        params.put(queryParam, "");
                    }
                }
            }
        }
        return params;
    }

    private void notifyListener() {
        // No parameters and no deeplink means nothing has arrived yet, so the listener stays
        // registered until updateDeeplink posts a notification. A deeplink that yielded no
        // parameters is reported as PARSE_ERROR.
        if (AppInfoUtils.isEmptyMap(deeplinkParams)) {
            if (deeplink != null) {
                reportError(DeferredDeeplinkParametersListener.Error.PARSE_ERROR);
            }
        } else if (listener != null) {
            listener.onParametersLoaded(deeplinkParams);
            listener = null;
        }
    }

    private void reportError(final DeferredDeeplinkParametersListener.Error error) {
        if (listener != null) {
            listener.onError(error, deeplink);
            listener = null;
        }
    }

    public synchronized void requestParameters(@NonNull final DeferredDeeplinkParametersListener listener) {
        try {
            // A new listener replaces one that is still waiting.
            this.listener = listener;

            if (notFirstLaunch) {
                reportError(DeferredDeeplinkParametersListener.Error.NOT_A_FIRST_LAUNCH);
            } else {
                notifyListener();
            }
        } finally {
            // Runs in finally, so the flag is stored even if the listener throws.
            preferences.setNotFirstLaunch();
        }
    }
}
