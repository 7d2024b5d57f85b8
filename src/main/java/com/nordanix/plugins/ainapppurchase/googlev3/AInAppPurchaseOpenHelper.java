/*
 * Creates database version 1 with a single table of tokens; SQLiteOpenHelper runs onCreate only
 * when the database file is first created.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of purchase tokens still to consume (table "unconsumed").
 */
class AInAppPurchaseOpenHelper extends SQLiteOpenHelper {

    AInAppPurchaseOpenHelper(Context context) {
        super(context, "ainapppurchase.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE means a token is stored at most once; inserting the same token again fails with a
        // constraint error.
        db.execSQL("CREATE TABLE unconsumed (_id INTEGER PRIMARY KEY AUTOINCREMENT, token TEXT NOT NULL UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
