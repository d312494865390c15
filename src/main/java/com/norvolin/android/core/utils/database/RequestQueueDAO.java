package com.norvolin.android.core.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvolin.android.core.network.RestRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite queue of the RestRequests still to be sent, in the order they were queued. The database
 * is closed after each call, as a DAO is made per service or builder and never closed itself.
 */
public class RequestQueueDAO extends SQLiteOpenHelper {

    private static final String TABLE = "requests";

    public RequestQueueDAO(Context context) {
        super(context.getApplicationContext(), "request_queue.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "id TEXT NOT NULL UNIQUE, "
                + "base_url TEXT, "
                + "endpoint TEXT, "
                + "body TEXT, "
                + "method TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Replaces a queued request with the same id; the new one goes to the end of the queue.
     */
    public void insert(RestRequest request) {
        ContentValues values = new ContentValues();
        values.put("id", request.getId());
        values.put("base_url", request.getBaseUrl());
        values.put("endpoint", request.getEndpoint());
        values.put("body", request.getBody());
        values.put("method", request.getMethod());
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public List<RestRequest> findAll() {
        List<RestRequest> requests = new ArrayList<>();
        try (SQLiteDatabase db = getReadableDatabase(); Cursor cursor = db.query(TABLE,
                new String[]{"id", "base_url", "endpoint", "body", "method"},
                null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                RestRequest request = new RestRequest();
                request.setId(cursor.getString(0));
                request.setBaseUrl(cursor.getString(1));
                request.setEndpoint(cursor.getString(2));
                request.setBody(cursor.getString(3));
                request.setMethod(cursor.getString(4));
                requests.add(request);
            }
        }
        return requests;
    }

    public void deleteById(String id) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.delete(TABLE, "id = ?", new String[]{id});
        }
    }
}
