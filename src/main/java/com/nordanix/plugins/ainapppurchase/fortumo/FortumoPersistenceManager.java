/*
 * Persists purchase statuses as a JSON list in a private SharedPreferences file, together with a
 * SHA hex digest of that JSON. Every read recomputes the digest, and a mismatch or unparsable JSON
 * wipes both entries and yields an empty list. insert() and delete() are read-modify-write cycles
 * over the whole list, all under one static lock so separate manager instances never interleave.
 */
package com.nordanix.plugins.ainapppurchase.fortumo;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

class FortumoPersistenceManager {

    private static final String PENDING_TRANSACTIONS_KEY = "PENDING_TRANSACTIONS";
    private static final String PENDING_TRANSACTIONS_DIGEST_KEY = "PENDING_TRANSACTIONS_DIGEST";

    private static final String FORMAT_VERSION_KEY = "FORMAT_VERSION";
    private static final int FORMAT_VERSION = 1;

    /**
     * Static because getInstance() creates a new object on every call, and all of them share one
     * preferences file.
     */
    private static final Object sGuard = new Object();

    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    private final SharedPreferences mPreferences;

    private FortumoPersistenceManager(Context context) {
        mPreferences = context.getSharedPreferences("AInAppPurchase.Fortumo", Context.MODE_PRIVATE);
    }

    public static FortumoPersistenceManager getInstance(Context context) {
        return new FortumoPersistenceManager(context);
    }

    /**
     * commit() writes synchronously and returns false on failure; throwing here keeps callers from
     * assuming a write took effect when it did not.
     */
    private static void commit(SharedPreferences.Editor editor) {
        if (!editor.commit()) {
            throw new RuntimeException("Failed to commit");
        }
    }

    /**
     * Prepends a fixed salt string to the input, hashes its UTF-8 bytes with SHA, and renders each
     * byte as two lowercase hex digits, so a 20-byte hash becomes a 40-character string.
     */
    private static String digest(String input) {
        final String androidId = Strings.nullToEmpty("android_id");
        String inputWithSalt = androidId + input;
        byte[] input_bytes;
        try {
            input_bytes = inputWithSalt.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedOperationException("No UTF-8", e);
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA");
        } catch (NoSuchAlgorithmException e) {
            throw new UnsupportedOperationException("No SHA digest", e);
        }
        byte[] digest_bytes = digest.digest(input_bytes);
        String output = "";
        for (byte b : digest_bytes) {
            output += String.format("%02x", b);
        }
        return output;
    }

    public void destroy() {
        // no-op
    }

    /**
     * Appends to the stored list and rewrites it whole; an entry with an already stored token is
     * added again, not merged.
     */
    public void insert(PurchaseStatus purchaseStatus) {
        synchronized (sGuard) {
            List<PurchaseStatus> purchaseStatuses = new ArrayList<PurchaseStatus>();
            // compile list of pending transactions
            Iterable<PurchaseStatus> select = select();
            for (PurchaseStatus oldPurchaseStatus : select) {
                purchaseStatuses.add(oldPurchaseStatus);
            }
            purchaseStatuses.add(purchaseStatus); // append the new one
            save(purchaseStatuses);
        }
    }

    public Iterable<PurchaseStatus> select() {
        synchronized (sGuard) {
            final String data = mPreferences.getString(PENDING_TRANSACTIONS_KEY, "");
            final String digest_saved = mPreferences.getString(PENDING_TRANSACTIONS_DIGEST_KEY, "");
            final String digest = digest(data);
            Collection<PurchaseStatus> pendingMessages = null;
            try {
                // Parsed only when the recomputed digest matches the saved one; case is ignored
                // when comparing the hex strings.
                if (digest.equalsIgnoreCase(digest_saved)) {
                    Gson gson = createGson();
                    Type type = new TypeToken<Collection<PurchaseStatus>>() {
                    }.getType();
                    pendingMessages = gson.fromJson(data, type);
                    for (PurchaseStatus msg : pendingMessages) {
                        // Every reloaded status is tagged SERVER_NOTIFICATION, whatever its origin
                        // when saved, so FortumoIAP handles it as a notification.
                        msg.setResponseOrigin(ResponseOrigin.SERVER_NOTIFICATION);
                    }
                    return pendingMessages;
                }
            } catch (JsonSyntaxException e) {
                String message = String.format("Failed to parse JSON: '%s'", data);
                mLog.error(message, e);
            }
            // Reached on a digest mismatch or a JSON error; both keys are removed so the same data
            // is not read again.
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.remove(PENDING_TRANSACTIONS_KEY);
            editor.remove(PENDING_TRANSACTIONS_DIGEST_KEY);
            commit(editor);

            pendingMessages = new ArrayList<PurchaseStatus>();
            return pendingMessages;
        }
    }

    public void delete(String token) {
        synchronized (sGuard) {
            List<PurchaseStatus> newPendingMessages = new ArrayList<PurchaseStatus>();
            Iterable<PurchaseStatus> iterable = select();
            for (PurchaseStatus oldPurchaseStatus : iterable) {
                // Keeps every status whose token differs; Objects.equal also treats two null
                // tokens as equal, so delete(null) removes entries without a token.
                if (!Objects.equal(oldPurchaseStatus.getToken(), token)) {
                    newPendingMessages.add(oldPurchaseStatus);
                }
            }
            save(newPendingMessages);
        }
    }

    private Gson createGson() {
        // Only @Expose fields are serialized, and setVersion(1.0) skips fields marked with a
        // higher @Since version.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .setVersion(1.0).create();
        return gson;
    }

    private void save(Iterable<PurchaseStatus> purchaseStatuses) {
        Gson gson = createGson();

        Type type = new TypeToken<Collection<PurchaseStatus>>() {
        }.getType();
        String data = gson.toJson(purchaseStatuses, type);
        // The digest covers the exact JSON string stored, which select() hashes again on read.
        String digest = digest(data);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(PENDING_TRANSACTIONS_KEY, data);
        editor.putString(PENDING_TRANSACTIONS_DIGEST_KEY, digest);
        editor.putInt(FORMAT_VERSION_KEY, FORMAT_VERSION);
        commit(editor);
    }

}
