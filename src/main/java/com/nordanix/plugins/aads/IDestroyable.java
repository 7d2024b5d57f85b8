/*
 * For anything that holds resources its owner releases with a single destroy call.
 */
package com.nordanix.plugins.aads;

public interface IDestroyable {

    void destroy();
}
