package com.ixlavan.callreminder;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.billing.InAppBilling;

/**
 * A user who bought the premium upgrade: the store holds the purchase. For tests of the paid path,
 * with {@code @Config(shadows = PaidUser.class, instrumentedPackages = "stubs.billing")}.
 */
@Implements(InAppBilling.class)
public class PaidUser {

    @Implementation
    protected static boolean isPurchased(Context context, String productId) {
        return true;
    }
}
