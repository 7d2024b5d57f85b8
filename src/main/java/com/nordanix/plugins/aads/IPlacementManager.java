/*
 * Splits ad display into two RxJava steps: the first is keyed by the game's placement name, the
 * second by the object the first one emitted.
 */
package com.nordanix.plugins.aads;

import rx.Observable;

/**
 * preload emits what show takes; show emits the ad's events while it is shown.
 */
public interface IPlacementManager {

    Observable<Object> preload(String placement);

    Observable<Integer> show(Object placement);
}
