/*
 * Stand-in for Google Play services' GameRequestBuffer: loaded requests.
 */
package com.google.android.gms.games.request;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public class GameRequestBuffer extends AbstractDataBuffer<GameRequest> {
    GameRequestBuffer(List<GameRequest> requests) {
        super(requests);
    }
}
