/*
 * Forwards two events, opening a URL and the P3N fragment being dismissed, from Java into native
 * code through one shared instance whose native methods are bound through JNI.
 */
package com.lormetro.pfgamelibsx.p3n;

public class NativeCommunicator
{
    public static void openURL(String URL)
    {
        sInstance.instanceOpenURL(URL);
    }

    public static void onP3NFragmentDismissed()
    {
        sInstance.instanceOnP3NFragmentDismissed();
    }

    private void instanceOpenURL(String URL)
    {
        nativeOpenURL(URL);
    }

    private void instanceOnP3NFragmentDismissed()
    {
        nativeOnP3NFragmentDismissed();
    }

    private native void nativeOpenURL(String URL);

    private native void nativeOnP3NFragmentDismissed();

    private static NativeCommunicator sInstance = new NativeCommunicator();
}
