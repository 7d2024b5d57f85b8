/*
 * Reward whose amount is fixed at construction by withdrawing the touchpoint's balance from the
 * TrialpayManager, so creating the object is itself the side effect. The touchpoint name also
 * serves as the item.
 */
package com.nordanix.plugins.aads.trialpay;

import com.nordanix.plugins.aads.Reward;
import com.trialpay.android.base.TrialpayManager;

/**
 * The balance a TrialPay touchpoint has earned, withdrawn from the manager when the reward is
 * made, so each balance is handed out once.
 */
public class TrialPayReward implements Reward {

    private final String mTouchpointName;
    private final int mAmount;

    public TrialPayReward(TrialpayManager manager, String touchpointName) {
        mTouchpointName = touchpointName;
        mAmount = manager.withdrawBalance(touchpointName);
    }

    @Override
    public String getSource() {
        return "trialpay";
    }

    @Override
    public int getAmount() {
        return mAmount;
    }

    @Override
    public String getItem() {
        return mTouchpointName;
    }
}
