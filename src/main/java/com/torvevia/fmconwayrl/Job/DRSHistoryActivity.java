/*
 * Screen that lists past DRS entries fetched from the server. Each time it resumes, it posts to
 * the service host's /api/DRS path. It parses the Items array of the reply into DRSHistoryItem
 * objects and hands the list to the adapter. Both listeners print and log failures and leave the
 * list as it was.
 */
package com.torvevia.fmconwayrl.Job;

import android.os.Bundle;
import android.widget.ListView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.torvevia.fmconwayrl.Core.BaseActivity;
import com.torvevia.fmconwayrl.Core.JsonRequestWithBearer;
import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DRSHistoryActivity extends BaseActivity {

    /**
     * Created in onCreate and stopped in onDestroy, so requests are sent only while the screen
     * exists.
     */
    RequestQueue _queue;
    String _server_url;
    DRSHistoryAdapter _adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drshistory);
        _queue = Volley.newRequestQueue(this);
        setupToolbar("DRS History");
        _server_url = super.getResources().getString(R.string.service_host) + "/api/DRS";

        _adapter = new DRSHistoryAdapter(this);
        ListView listView = (ListView) findViewById(R.id.drsHistory);
        listView.setAdapter(_adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so returning to the screen reloads the history. The body is null
        // and the reply is read as a JSON object.
        JsonRequestWithBearer request = new JsonRequestWithBearer(this, Request.Method.POST, _server_url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray dataArr = response.getJSONArray("Items");
                    List<DRSHistoryItem> history = new ArrayList<DRSHistoryItem>();

                    for (int i = 0; i < dataArr.length(); i++) {
                        JSONObject data = dataArr.getJSONObject(i);
                        DRSHistoryItem item = new DRSHistoryItem();
                        // getString throws if any key is missing, so one incomplete entry makes
                        // the catch below skip the whole refresh. Numeric values come through as
                        // their text.
                        item.ID = data.getString("ID");
                        item.JobID = data.getString("JobNo");
                        item.StartDate = data.getString("StartDate");
                        item.EndDate = data.getString("EndDate");
                        history.add(item);
                    }
                    _adapter.refresh(history);
                } catch (Exception respEx) {
                    respEx.printStackTrace();
                    TApplication.LogError(respEx, getApplicationContext());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                TApplication.LogError(error.getCause(), getApplicationContext());
            }
        });

        // 120000 ms is a two-minute timeout. With 0 retries, a slow or failed call is tried only
        // once.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        _queue.add(request);

    }

    /**
     * The queue's dispatcher threads end with the screen.
     */
    @Override
    protected void onDestroy() {
        _queue.stop();
        super.onDestroy();
    }
}
