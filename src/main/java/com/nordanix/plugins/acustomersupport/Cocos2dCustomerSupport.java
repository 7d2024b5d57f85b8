/*
 * Exists only to run setup: its constructor hands the settings and device flags to the factory,
 * which installs the SDK, and keeps nothing afterwards.
 */
package com.nordanix.plugins.acustomersupport;

import com.nordanix.plugins.AbstractPlugin;

import java.util.Map;

/**
 * The customer-support plugin that the native game creates through PluginManager.
 */
public class Cocos2dCustomerSupport extends AbstractPlugin {

    public Cocos2dCustomerSupport(CustomerSupportFactory factory, Map<String, String> properties, boolean debug, boolean rooted) {
        factory.createCustomerSupport(properties, debug, rooted);
    }
}
