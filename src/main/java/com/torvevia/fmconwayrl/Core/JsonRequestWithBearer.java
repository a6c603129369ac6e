/*
 * Builds a Volley JSON request whose header map holds only an Authorization value. The bearer
 * token is read from the stored sign-in each time Volley asks for headers, not when the request is
 * built, so a token saved after construction still goes out.
 */
package com.torvevia.fmconwayrl.Core;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A JSON request that carries the signed-in user's bearer token.
 */
public class JsonRequestWithBearer extends JsonObjectRequest {

    /**
     * Kept only so getHeaders can reach the stored sign-in; it is never used to show anything.
     */
    private final Context _context;

    public JsonRequestWithBearer(Context context, int method, String url, JSONObject jsonRequest,
                                 Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        _context = context;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + User.getAuthenticationToken(_context).BearerToken);
        return headers;
    }
}
