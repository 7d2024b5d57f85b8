package com.nordanix.plugins.anotificationmanager;

import com.amazon.device.messaging.ADMMessageReceiver;

/**
 * This class serves as the receiver for intents relating to Amazon ADM messages that are
 * sent from the Amazon Device Messaging server. This class is called by the Amazon Device
 * Messaging Library to determine which class will be deal with the events of the
 * messaging life-cycle.
 */
public class ADMReceiver extends ADMMessageReceiver {

    /**
     * Tells the ADM library that ADMHandler processes the messaging life-cycle events this
     * receiver gets.
     */
    public ADMReceiver() {
    	super(ADMHandler.class);
    }
    
}
