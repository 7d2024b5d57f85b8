/*
 * Read-only payout. Cocos2dAdvertising copies all three values before the reward reaches native
 * code.
 */
package com.nordanix.plugins.aads;

/**
 * What a network hands out: an amount of an item, and the network it came from.
 */
public interface Reward {

    String getSource();

    int getAmount();

    String getItem();
}
