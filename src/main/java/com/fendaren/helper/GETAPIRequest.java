package com.fendaren.helper;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fendaren.R;

import org.json.JSONObject;

/**
 * GETs an end point of the server, relative to the base_url string, and hands the JSON object it
 * answers to the listener.
 */
public class GETAPIRequest {

    public void request(Context context, final FetchDataListener listener, String endPoint) {
        listener.onFetchStart();
        String url = context.getString(R.string.base_url) + endPoint;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onFetchComplete(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley leaves the message null for HTTP errors and for timeouts.
                        if (error.networkResponse != null) {
                            listener.onFetchFailure("The server answered with error " + error.networkResponse.statusCode);
                        } else if (error.getMessage() != null) {
                            listener.onFetchFailure(error.getMessage());
                        } else {
                            listener.onFetchFailure("The server could not be reached");
                        }
                    }
                });
        RequestQueueService.getRequestQueue(context).add(request);
    }
}
