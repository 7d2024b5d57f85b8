/*
 * Single helper that decides a purchase type from a managed flag.
 */
package com.nordanix.plugins.ainapppurchase.util;

import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;

public class MiscUtils {

    /**
     * Decides an undecided INAPPPURCHASE as managed or unmanaged; any other type stays as it is.
     */
    public static InAppPurchaseType adjustType(InAppPurchaseType type, boolean managed) {
        if (type != InAppPurchaseType.INAPPPURCHASE) {
            return type;
        }
        // INAPPPURCHASE with managed true gives INAPPPURCHASE_MANAGED and with false gives
        // INAPPPURCHASE_UNMANAGED; SUBSCRIPTION stays SUBSCRIPTION either way.
        return managed ? InAppPurchaseType.INAPPPURCHASE_MANAGED : InAppPurchaseType.INAPPPURCHASE_UNMANAGED;
    }
}
