/*
 * Supplies rewards as an RxJava stream, with a separate confirmation call for each reward handed
 * out.
 */
package com.nordanix.plugins.aads;

import rx.Observable;

public interface IRewardManager {

    void confirmReward(Reward reward);

    Observable<Reward> getRewards();
}
