/*
 * Stand-in for Amazon GameCircle (no served package): the GameCircle service and its cloud that
 * the other stand-in classes answer from. Nobody is signed in and the service holds nothing
 * unless a test sets it here; answers and events reach the app on the main looper.
 */
package com.amazon.ags.api;

import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.achievements.Achievement;
import com.amazon.ags.api.leaderboards.Score;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.profiles.Player;
import com.amazon.ags.api.whispersync.WhispersyncClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GameCircleServer {
    /** The player signed in to GameCircle on the device, or null. */
    public static Player player;
    /** The game's achievements, by id, as the signed-in player has them. */
    public static final Map<String, Achievement> achievements = new LinkedHashMap<>();
    /** Each leaderboard's best score of each player, by leaderboard id. */
    public static final Map<String, List<Score>> leaderboards = new LinkedHashMap<>();
    /** Whispersync's cloud copy of the game data, by key. */
    public static final Map<String, String> developerStrings = new HashMap<>();
    public static final Map<String, String> latestStrings = new HashMap<>();
    /** Game data saved in the older (version 1) form, a zip of files, or null. */
    public static byte[] version1Data;
    public static PopUpLocation popUpLocation;
    /** The device's Whispersync client and its local game data. */
    public static WhispersyncClient whispersync = new WhispersyncClient();

    public static void reset() {
        player = null;
        achievements.clear();
        leaderboards.clear();
        developerStrings.clear();
        latestStrings.clear();
        version1Data = null;
        popUpLocation = null;
        whispersync = new WhispersyncClient();
    }

    /** A leaderboard holding the given scores. */
    public static void leaderboard(String leaderboardId, Score... scores) {
        leaderboards.put(leaderboardId, new ArrayList<>(List.of(scores)));
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
