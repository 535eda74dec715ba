/*
 * Holds the latest news articles in memory and falls back to a cached copy of the last good
 * response. update requests up to 30 articles. On success, parseNews rebuilds both the
 * date-ordered list and the id map, and the raw response is stored in App.dataStoreNewsCache under
 * "NewsCache". When the response has no articles array or the request fails, the cached JSON is
 * parsed instead, if there is one. getAllNews and getNewsById read whatever the last parse left,
 * so they return an empty list or null before any parse.
 */
package fr.telbezo.ipansement.controllers;

import android.content.Context;
import android.util.Log;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.listeners.RequestListener;
import fr.telbezo.ipansement.listeners.UpdateListener;
import fr.telbezo.ipansement.models.News;
import fr.telbezo.ipansement.utils.NetworkClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsController {

    final String api = "article/";
    private final String controllerTag = "NewsController";
    private NetworkClient client;
    /**
     * Maps db_id to the same News objects held in news; parseNews clears and fills both together.
     */
    HashMap<Long, News> newsHash;
    List<News> news = new ArrayList<>();

    public NewsController(Context context) {
        client = new NetworkClient(context, "https://app-backend.example/api/v1/");
        news = new ArrayList<>();
        newsHash = new HashMap<>();
    }

    public List<News> getAllNews() {
        // Returns the field itself, so a caller holding it sees later parses clear and refill it.
        return news;
    }

    public News getNewsById(long id) {
        // Returns null for an unknown id or before any parse.
        return newsHash.get(id);
    }

    public void update(boolean async, boolean noCache, final UpdateListener updateStateListener) {
        // The cache argument is -1 when noCache is set and otherwise 15 minutes in milliseconds
        // (15 × 60 × 1000 = 900000).
        client.requestGet(async, true, noCache ? -1 : 15 * 60 * 1000, api, "limit=30", new RequestListener() {
            @Override
            public void onRequestCompleted(JSONObject response) {
                if (response.optJSONArray("articles") != null) {
                    parseNews(response.optJSONArray("articles"));
                    Log.i(controllerTag, "News data updated");
                    // Stored only after a successful parse, so the cache only ever holds a
                    // response that contained an "articles" array.
                    App.dataStoreNewsCache.dataStoreSet("NewsCache", response.toString());
                    if (updateStateListener != null) {
                        updateStateListener.onUpdateCompleted();
                    }
                } else {
                    // Fallback path: a response without articles is replaced by the last cached
                    // response, if any.
                    if (App.dataStoreNewsCache.dataStoreGet("NewsCache") != null) {
                        Log.i(controllerTag, "Reading news data from cache");
                        try {
                            JSONObject fileJSON = new JSONObject(App.dataStoreNewsCache.dataStoreGet("NewsCache"));
                            if (fileJSON.optJSONArray("articles") != null) {
                                parseNews(fileJSON.optJSONArray("articles"));
                                Log.i(controllerTag, "News data got from cache");
                                if (updateStateListener != null) {
                                    updateStateListener.onUpdateCompleted();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(controllerTag, "Error while getting data from cache");
                            if (updateStateListener != null) {
                                // A cache that cannot be parsed is reported with the server's
                                // "message", or "" when it is absent.
                                updateStateListener.onUpdateFailed(response.optString("message"));
                            }
                        }
                    } else {
                        Log.w(controllerTag, "No news data cached");
                        if (updateStateListener != null) {
                            updateStateListener.onUpdateFailed(response.optString("message"));
                        }
                    }
                }
            }

            @Override
            public void onRequestFailed() {
                Log.w(controllerTag, "Request for news failed");
                if (App.dataStoreNewsCache.dataStoreGet("NewsCache") != null) {
                    Log.i(controllerTag, "Reading news data from cache");
                    try {
                        JSONObject fileJSON = new JSONObject(App.dataStoreNewsCache.dataStoreGet("NewsCache"));
                        if (fileJSON.optJSONArray("articles") != null) {
                            parseNews(fileJSON.optJSONArray("articles"));
                            Log.i(controllerTag, "News data got from cache");
                            if (updateStateListener != null) {
                                updateStateListener.onUpdateCompleted();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(controllerTag, "Error while getting data from cache");
                        if (updateStateListener != null) {
                            // With no server response, the fixed connectivity message is used
                            // instead of a server message.
                            updateStateListener.onUpdateFailed("Verifiez votre connexion à internet.");
                        }
                    }
                } else {
                    Log.w(controllerTag, "No news data cached");
                    if (updateStateListener != null) {
                        updateStateListener.onUpdateFailed("Verifiez votre connexion à internet.");
                    }
                }
            }
        });
    }

    /**
     * Clears both collections before filling them, so a null array leaves them empty. The
     * comparator returns 1 when a was published before b, so later articles sort first.
     * Collections.sort is stable, so equal dates keep their server order.
     */
    private void parseNews(JSONArray data) {
        news.clear();
        newsHash.clear();
        if (data != null) {
            int news_count = data.length();
            for (int i = 0; i < news_count; i++) {
                News n = new News(data.optJSONObject(i));
                news.add(n);
                // For a duplicate db_id the later entry replaces the earlier one in the map, but
                // both stay in the list.
                newsHash.put(n.db_id, n);
            }
        }
        Collections.sort(news, new Comparator<News>() {
            @Override
            public int compare(News a, News b) {
                if (a.publishDate.before(b.publishDate)) return 1;
                if (a.publishDate.after(b.publishDate)) return -1;
                return 0;
            }
        });
    }
}
