/*
 * Connects a new install referrer client on each load and routes every outcome (setup success with
 * details, a failed setup, a disconnect, or an exception at any step) through one synchronized
 * answer method. That method delivers only the first outcome, ends the connection and then calls
 * the listener; later outcomes for the same load are dropped.
 */
package com.yandex.metrica.impl.attributes;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

/**
 * Reads the install referrer from the Play Store's install referrer service.
 */
public class ReferrerLoader {

    @NonNull
    private final Context context;

    public ReferrerLoader(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Calls exactly one of the listener's methods, once: on the main thread when the service
     * answers, or at once when it can't be reached.
     */
    public void load(@NonNull ReferrerListener listener) {
        // A new client for each call, so overlapping loads do not share a connection or an
        // answered flag.
        InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
        Connection connection = new Connection(client, listener);
        try {
            client.startConnection(connection);
        } catch (Throwable throwable) {
            connection.answer(null, throwable);
        }
    }

    private static class Connection implements InstallReferrerStateListener {

        @NonNull
        private final InstallReferrerClient client;

        @NonNull
        private final ReferrerListener listener;

        /**
         * Read and set only inside the synchronized answer; it is set before the listener runs, so
         * any outcome that arrives later, even from inside the listener, is ignored.
         */
        private boolean answered;

        Connection(@NonNull InstallReferrerClient client, @NonNull ReferrerListener listener) {
            this.client = client;
            this.listener = listener;
        }

        @Override
        public void onInstallReferrerSetupFinished(int responseCode) {
            if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                try {
                    // getInstallReferrer or the details' getters may throw; such errors reach
                    // onError instead of leaving the callback.
                    ReferrerDetails details = client.getInstallReferrer();
                    answer(new ReferrerInfo(details.getInstallReferrer(),
                            details.getReferrerClickTimestampSeconds(),
                            details.getInstallBeginTimestampSeconds()), null);
                } catch (Throwable throwable) {
                    answer(null, throwable);
                }
            } else {
                answer(null, new IllegalStateException(
                        "Install referrer service setup failed with response " + responseCode));
            }
        }

        @Override
        public void onInstallReferrerServiceDisconnected() {
            // Before an answer this turns into an error for the listener; after one it changes
            // nothing.
            answer(null, new IllegalStateException("Install referrer service disconnected"));
        }

        synchronized void answer(ReferrerInfo referrerInfo, Throwable throwable) {
            if (answered) {
                return;
            }
            answered = true;
            // The connection is ended before the listener is called, whatever the outcome.
            client.endConnection();
            if (referrerInfo != null) {
                listener.onReferrerLoaded(referrerInfo);
            } else {
                listener.onError(throwable);
            }
        }
    }
}
