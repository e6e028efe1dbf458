package stubs.billing;

import android.content.Context;

/**
 * Stand-in for the app store's in-app billing service, which can't be had here (no device, no
 * store). It answers every purchase query with "not purchased", so the app runs as a free user.
 * Tests that need a paying user replace this answer with a Robolectric shadow of their own.
 */
public class InAppBilling {

    /** Whether the store holds a purchase of the given product for this user: never, here. */
    public static boolean isPurchased(Context context, String productId) {
        return false;
    }
}
