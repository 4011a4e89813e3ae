// Stand-in for Google Play Billing (the billing service isn't rebuilt here): always answers "premium not owned".
package stubs.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class BillingStandIn {
    private static boolean owned = false;

    private BillingStandIn() {
    }

    public interface Listener {
        void onResult(boolean premiumOwned);
    }

    public static void queryPremiumOwned(Context context, final Listener listener) {
        final boolean result = owned;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(result);
            }
        });
    }

    /**
     * Only a test's own call may use this; nothing in the app calls it.
     */
    public static void setPremiumOwnedForTest(boolean owned) {
        BillingStandIn.owned = owned;
    }
}
