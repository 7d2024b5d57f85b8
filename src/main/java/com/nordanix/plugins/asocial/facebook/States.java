/*
 * Progress markers for login and feed posting, kept in FacebookImpl's mCurrentState.
 */
package com.nordanix.plugins.asocial.facebook;

enum States
{
    Invalid,
    Login,
    LoginComplete,
    PostFeed,
    PostFeedRequestPermissions,
    PostFeedRequestPermissionsComplete,
    PostFeedComplete,
}
