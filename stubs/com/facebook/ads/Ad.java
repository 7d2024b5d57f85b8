/*
 * Stand-in for the Facebook Audience Network SDK (not served by any repository): an ad.
 */
package com.facebook.ads;

public interface Ad {

    void destroy();
}
