/*
 * Stand-in for Amazon GameCircle's ProfilesClient (GameCircle has no served package): the signed-in player's profile.
 */
package com.amazon.ags.api.profiles;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.GameCircleServer;

public class ProfilesClient {
    public AGResponseHandle<RequestPlayerProfileResponse> getLocalPlayerProfile() {
        return new AGResponseHandle<>(new RequestPlayerProfileResponse(GameCircleServer.player));
    }
}
