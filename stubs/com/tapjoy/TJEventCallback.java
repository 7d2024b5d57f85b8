/*
 * Stand-in for the Tapjoy SDK 10.x: what an event tells its callback.
 */
package com.tapjoy;

public interface TJEventCallback {

    void sendEventCompleted(TJEvent event, boolean contentAvailable);

    void contentDidShow(TJEvent event);

    void contentDidDisappear(TJEvent event);
}
