package com.fendaren.helper;

import org.json.JSONObject;

/**
 * Receives the stages of a GETAPIRequest.
 */
public interface FetchDataListener {

    void onFetchStart();

    void onFetchComplete(JSONObject data);

    void onFetchFailure(String msg);
}
