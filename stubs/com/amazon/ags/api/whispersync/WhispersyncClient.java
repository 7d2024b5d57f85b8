/*
 * Stand-in for Amazon GameCircle's WhispersyncClient (GameCircle has no served package): the device's game data, synchronized with the
 * cloud copy in GameCircleServer when the game or the service (a test) calls synchronize; the
 * listener hears on the main looper what went up and what came down.
 */
package com.amazon.ags.api.whispersync;

import com.amazon.ags.api.GameCircleServer;
import com.amazon.ags.api.whispersync.migration.MigrationCallback;
import com.amazon.ags.api.whispersync.migration.MigrationResultCode;
import com.amazon.ags.api.whispersync.model.SyncableString;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class WhispersyncClient {
    private final GameDataMap mGameData = new GameDataMap();
    private WhispersyncEventListener mListener;

    public void setWhispersyncEventListener(WhispersyncEventListener listener) {
        mListener = listener;
    }

    public GameDataMap getGameData() {
        return mGameData;
    }

    public void synchronize() {
        int synced = 0;
        Set<String> keys = new HashSet<>(mGameData.mDeveloperStrings.keySet());
        keys.addAll(GameCircleServer.developerStrings.keySet());
        for (String key : keys) {
            synced |= mGameData.getDeveloperString(key).sync(GameCircleServer.developerStrings, key);
        }
        keys = new HashSet<>(mGameData.mLatestStrings.keySet());
        keys.addAll(GameCircleServer.latestStrings.keySet());
        for (String key : keys) {
            synced |= mGameData.getLatestString(key).sync(GameCircleServer.latestStrings, key);
        }
        final int events = synced;
        final WhispersyncEventListener listener = mListener;
        if (listener != null) {
            GameCircleServer.post(() -> {
                if ((events & SyncableString.DOWNLOADED) != 0) {
                    listener.onNewCloudData();
                }
                if ((events & SyncableString.UPLOADED) != 0) {
                    listener.onDataUploadedToCloud();
                }
            });
        }
    }

    /** The stand-in keeps the game data in memory: there is nothing to write. */
    public void flush() {
    }

    public void migrateVersion1GameData(final MigrationCallback callback) {
        final byte[] data = GameCircleServer.version1Data;
        GameCircleServer.post(() -> callback.onComplete(data != null ? MigrationResultCode.SUCCESS : MigrationResultCode.NO_DATA, data));
    }

    /** Writes the files of version 1 data (a zip) into the directory. */
    public void unpackVersion1MultiFileGameData(byte[] data, File directory) throws IOException {
        String base = directory.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(directory, entry.getName());
                if (!file.getCanonicalPath().startsWith(base)) {
                    throw new IOException("Entry outside " + directory + ": " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
