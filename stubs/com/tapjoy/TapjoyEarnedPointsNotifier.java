/*
 * Stand-in for the Tapjoy SDK 10.x (not served by any repository): told when the user earns
 * points.
 */
package com.tapjoy;

public interface TapjoyEarnedPointsNotifier {

    void earnedTapPoints(int amount);
}
