/*
 * Stand-in for the PlayHaven SDK 2.x: the screen that shows a placement's content (a plain empty
 * screen here), and the result it ends with.
 */
package com.playhaven.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.playhaven.android.Placement;

import java.util.ArrayList;

public class FullScreen extends Activity {

    public static Intent createIntent(Context context, Placement placement) {
        return new Intent(context, FullScreen.class).putExtra("placementTag", placement.getPlacementTag());
    }

    /**
     * The result the screen started with {@code shown} ends with when the user leaves it the
     * given way; {@code data} holds the purchases or rewards the content hands out.
     */
    public static Intent dismissed(Intent shown, PlayHavenView.DismissType type, ArrayList<? extends Parcelable> data) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(type == PlayHavenView.DismissType.Purchase ? "data.purchase" : "data.reward", data);
        return new Intent().putExtra("placementTag", shown.getStringExtra("placementTag"))
                .putExtra("dismissType", type).putExtra("data", bundle);
    }
}
