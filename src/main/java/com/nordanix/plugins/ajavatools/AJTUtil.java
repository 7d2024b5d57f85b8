/*
 * Reads and caches the game's settings and counts the game's starts. getProperties decrypts either
 * the downloaded settings file for this version code or the packaged raw resource, parses it as
 * Java properties, and caches the result with the file's modification time. getProperties() and
 * getRunCount both use the environment stored by AJavaTools.init, so init must run first.
 */
package com.nordanix.plugins.ajavatools;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The game's settings and run count. The settings come from the raw resource "properties", or from
 * the newer copy "properties-&lt;versionCode&gt;.dat" that the launcher downloads into the app's files;
 * both are AES-128-CBC encrypted.
 */
public class AJTUtil {

    private static final String PREFERENCES = "ajavatools";
    /**
     * Package-visible so other classes in this package can use the same preference key.
     */
    static final String KEY_RUN_COUNT = "runCount";

    /**
     * Cached settings, plus the modification time of the file they came from, or 0 when they came
     * from the raw resource.
     */
    private static Map<String, String> sProperties;
    private static long sPropertiesStamp;

    /**
     * The settings, read through the current activity of the environment AJavaTools was
     * initialised with.
     */
    public static Map<String, String> getProperties() {
        return getProperties(AJavaTools.sPlatformEnvironment.getCurrentActivity());
    }

    /**
     * The settings; read again only when the downloaded copy changes.
     */
    public static synchronized Map<String, String> getProperties(Context context) {
        // The file name carries the version code, so version 42 reads "properties-42.dat" and a
        // copy made for another version is ignored.
        File downloaded = context.getFileStreamPath("properties-" + getVersionCode(context) + ".dat");
        long stamp = downloaded.isFile() ? downloaded.lastModified() : 0;
        // Reloads on the first call and whenever the stamp moves: a new download changes it, and
        // so does a deleted one that falls back to the resource.
        if (sProperties == null || stamp != sPropertiesStamp) {
            Properties properties = new Properties();
            // The fallback is the raw resource found by name; when it is missing the lookup gives
            // 0, opening it throws, and the catch below is reached.
            try (InputStream in = stamp != 0 ? new FileInputStream(downloaded)
                    : context.getResources().openRawResource(context.getResources().getIdentifier("raw/properties", null, context.getPackageName()))) {
                byte[] key0 = new byte[16];
                // Decryption runs as a stream, so plain text is produced only as Properties reads
                // it.
                final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key0, "AES"),
                            new IvParameterSpec(new byte[] {
                                (byte) -5, (byte) 49, (byte) 4, (byte) -65,
                                (byte) -56, (byte) -37, (byte) 77, (byte) -37,
                                (byte) -69, (byte) -50, (byte) 44, (byte) 56,
                                (byte) -25, (byte) -128, (byte) -42, (byte) 126
                            }));
                properties.load(new CipherInputStream(in, cipher));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A fresh map on each reload, so a map handed out earlier keeps the old values.
            sProperties = new HashMap<>();
            for (String name : properties.stringPropertyNames()) {
                sProperties.put(name, properties.getProperty(name));
            }
            sPropertiesStamp = stamp;
        }
        return sProperties;
    }

    /**
     * How many times the game has started, this start included.
     */
    public static int getRunCount() {
        // Gives 0 if countRun has never run.
        return AJavaTools.sPlatformEnvironment.getCurrentActivity()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(KEY_RUN_COUNT, 0);
    }

    static void countRun(Context context) {
        int runs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(KEY_RUN_COUNT, 0);
        // commit writes synchronously; this runs once per AJavaTools.init.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt(KEY_RUN_COUNT, runs + 1).commit();
    }

    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package yields 0, so the file looked for becomes "properties-0.dat".
            return 0;
        }
    }
}
