/*
 * Keeps one shared instance holding a History list, an ongletActif index and a sort string, all
 * stored in the private SharedPreferences file "history". Either getInstance overload must be
 * called first. Each call binds the preferences and reloads every value from storage, so changes
 * made only in memory are lost on the next call. Setters and the list mutators write through at
 * once with apply(), and the list is stored as one Jackson JSON string under "histories".
 */
package com.lanvoza.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.model.History;

import java.io.IOException;
import java.util.ArrayList;

public class HFUtils {
    private static HFUtils instance;
    private Context context;
    private SharedPreferences preferences;
    private ArrayList<History> histories = new ArrayList<>();
    private int ongletActif;
    private String sort;

    private HFUtils() {
    }

    /**
     * Every call rebinds the context and reloads all three values from storage, replacing what is
     * in memory. If the stored JSON does not parse, the previous list is kept.
     */
    public static HFUtils getInstance(Activity activity) {
        if (instance == null) {
            instance = new HFUtils();
        }

        // Only the application context is kept, so the static instance does not hold on to the
        // calling Activity.
        instance.context = activity.getApplicationContext();
        instance.preferences = activity.getSharedPreferences("history", Context.MODE_PRIVATE);
        String histories = instance.preferences.getString("histories", null);
        if(histories != null){
            ObjectMapper mapper = new ObjectMapper();
            try {
                instance.histories = mapper.readValue(histories, new TypeReference<ArrayList<History>>(){});
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        instance.ongletActif = instance.preferences.getInt("ongletActif", 0);
        instance.sort = instance.preferences.getString("sort", "relevance");

        return instance;
    }


    /**
     * Runs the same loading steps as the Activity overload, for callers that only have a Context.
     * The two bodies are duplicated, so an edit to one must be mirrored in the other.
     */
    public static HFUtils getInstance(Context context) {
        if (instance == null) {
            instance = new HFUtils();
        }

        instance.context = context.getApplicationContext();
        instance.preferences = context.getSharedPreferences("history", Context.MODE_PRIVATE);
        String histories = instance.preferences.getString("histories", null);
        if(histories != null){
            ObjectMapper mapper = new ObjectMapper();
            try {
                instance.histories = mapper.readValue(histories, new TypeReference<ArrayList<History>>(){});
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        instance.ongletActif = instance.preferences.getInt("ongletActif", 0);
        instance.sort = instance.preferences.getString("sort", "relevance");

        return instance;
    }

    public void saveHistory() {
        saveHistory(histories);
    }

    /**
     * Serializes the given list but does not assign it to the field, so storage and getHistories()
     * differ until the next getInstance reload.
     */
    public void saveHistory(ArrayList<History> histories) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            String jsonHistories = mapper.writeValueAsString(histories);
            preferences.edit().putString("histories", jsonHistories).apply();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    public int getOngletActif() {
        return ongletActif;
    }

    public void setOngletActif(int ongletActif) {
        this.ongletActif = ongletActif;
        preferences.edit().putInt("ongletActif", ongletActif).apply();
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
        preferences.edit().putString("sort", sort).apply();
    }

    /**
     * Returns the live list, so edits made through it are stored only if saveHistory() is called
     * afterwards.
     */
    public ArrayList<History> getHistories() {
        return histories;
    }

    /**
     * Removes any entry equal under History.equals, inserts at the front, then trims to 20. With
     * 20 entries and a new item the list reaches 21 and the last one is dropped; re-adding an
     * existing item keeps 20.
     */
    public void addHistory(History history) {
        int index = histories.indexOf(history);
        if (index > -1) {
            histories.remove(index);
        }
        histories.add(0, history);

        if (histories.size() > 20) {
            histories.remove(histories.size() - 1);
        }

        saveHistory();
    }

    public void deleteHistory(String product) {
        // A History built from the product name is the lookup key, so a match depends on
        // History.equals. Nothing is saved when no entry matches.
        int index = histories.indexOf(new History(product));
        if (index > -1) {
            histories.remove(index);
            saveHistory();
        }
    }

    public int countHistories() {
        // The null check covers a stored JSON value of null, which Jackson reads back as a null
        // list.
        return histories == null ? 0 : histories.size();
    }

    public void clearHistory() {
        histories = new ArrayList<>();
        saveHistory();
    }

}
