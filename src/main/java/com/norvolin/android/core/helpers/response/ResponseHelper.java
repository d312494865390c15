package com.norvolin.android.core.helpers.response;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Offline store for fetched data: each key holds one map of objects, kept as Gson JSON in the
 * SharedPreferences "ResponseHelper".
 */
public class ResponseHelper {

    private final Context context;
    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    ResponseHelper(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("ResponseHelper", Context.MODE_PRIVATE);
    }

    Context getContext() {
        return context;
    }

    /**
     * Replaces whatever the key held before.
     */
    public void persistMap(Map<String, Object> map, String key) {
        preferences.edit().putString(key, gson.toJson(map)).apply();
    }

    public <T> Map<String, T> getMap(String key, Class<T> cls) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return new HashMap<>();
        }
        return gson.fromJson(json, TypeToken.getParameterized(Map.class, String.class, cls).getType());
    }

    public <T> List<T> getList(String key, Class<T> cls) {
        return new ArrayList<>(getMap(key, cls).values());
    }

    /**
     * The object stored under id in the key's map, or null.
     */
    public <T> T findByIdAndKey(String id, String key, Class<T> cls) {
        return getMap(key, cls).get(id);
    }
}
