// Stand-in for the Play Store's install referrer service
// (com.android.vending/com.google.android.finsky.externalreferrer.GetInstallReferrerService), which
// can't be had here: a binder on the install referrer client's own service interface that answers
// every request with the referrer it is given. Tests and the library's example register it with
// Robolectric for the service's intent.
package standin;

import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

public class PlayStoreReferrerService extends IGetInstallReferrerService.Stub {

    private final String referrer;

    public PlayStoreReferrerService(String referrer) {
        this.referrer = referrer;
    }

    // The client library's name for getInstallReferrer(Bundle request).
    @Override
    public Bundle c(Bundle request) {
        Bundle answer = new Bundle();
        answer.putString("install_referrer", referrer);
        return answer;
    }
}
