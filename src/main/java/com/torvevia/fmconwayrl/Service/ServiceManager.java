/*
 * Connects the app to its HTTP API: it signs in, downloads reference data and crew jobs into the
 * local SQLite database, uploads finished days with their images, and sends checklists, stored
 * error logs and device metrics. Two transports are used side by side. Volley requests go on the
 * shared _queue, and their listeners parse the response, persist it inside a database transaction
 * and then call a ServiceRequest callback. HttpURLConnection calls block, so Android requires them
 * to run off the main thread, and they report through return values, exceptions or callbacks.
 * syncDatabase chains the pull methods and counts completions in shared fields to report progress.
 * synchronize posts each ready TodayEntity and then deletes what it sent.
 */
package com.torvevia.fmconwayrl.Service;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvevia.fmconwayrl.Core.DateFormatters;
import com.torvevia.fmconwayrl.Core.DeviceStatsTask;
import com.torvevia.fmconwayrl.Core.JsonRequestWithBearer;
import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Core.User;
import com.torvevia.fmconwayrl.Core.Utils;
import com.torvevia.fmconwayrl.Database.Checklists.ChecklistEntity;
import com.torvevia.fmconwayrl.Database.Checklists.ChecklistQuestionEntity;
import com.torvevia.fmconwayrl.Database.Crew.CrewEntity;
import com.torvevia.fmconwayrl.Database.Crew.CrewStaffEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSLocationEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSLocationItemEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSMaterialBrandsEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSUnproductiveTimeEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSWagonEntity;
import com.torvevia.fmconwayrl.Database.DatabaseManager;
import com.torvevia.fmconwayrl.Database.GlobalsEntity;
import com.torvevia.fmconwayrl.Database.Images.ImageEntity;
import com.torvevia.fmconwayrl.Database.IncidentEntity;
import com.torvevia.fmconwayrl.Database.Jobs.BofQEntity;
import com.torvevia.fmconwayrl.Database.Jobs.JobEntity;
import com.torvevia.fmconwayrl.Database.Jobs.JobStaffEntity;
import com.torvevia.fmconwayrl.Database.Jobs.JobVehicleEntity;
import com.torvevia.fmconwayrl.Database.LogEntity;
import com.torvevia.fmconwayrl.Database.Lookups.DisclaimerEntity;
import com.torvevia.fmconwayrl.Database.Lookups.FacetActionEntity;
import com.torvevia.fmconwayrl.Database.Lookups.FacetApplicationEntity;
import com.torvevia.fmconwayrl.Database.Lookups.FacetColourEntity;
import com.torvevia.fmconwayrl.Database.Lookups.FacetDescriptionEntity;
import com.torvevia.fmconwayrl.Database.Lookups.FacetMaterialEntity;
import com.torvevia.fmconwayrl.Database.Lookups.FacetMeasurementEntity;
import com.torvevia.fmconwayrl.Database.Lookups.LocationStatusEntity;
import com.torvevia.fmconwayrl.Database.Lookups.MaterialBrandEntity;
import com.torvevia.fmconwayrl.Database.Lookups.OperationalTypesEntity;
import com.torvevia.fmconwayrl.Database.Lookups.SurfaceConditionEntity;
import com.torvevia.fmconwayrl.Database.Lookups.SurfacePreparationEntity;
import com.torvevia.fmconwayrl.Database.Lookups.SurfaceTypeEntity;
import com.torvevia.fmconwayrl.Database.Lookups.TrafficManagementEntity;
import com.torvevia.fmconwayrl.Database.Lookups.UnitEntity;
import com.torvevia.fmconwayrl.Database.Lookups.UnproductiveReasonEntity;
import com.torvevia.fmconwayrl.Database.Lookups.WeatherEntity;
import com.torvevia.fmconwayrl.Database.RiskAssessments.RiskAssessmentAnswerEntity;
import com.torvevia.fmconwayrl.Database.RiskAssessments.RiskAssessmentEntity;
import com.torvevia.fmconwayrl.Database.RiskAssessments.RiskAssessmentQuestionEntity;
import com.torvevia.fmconwayrl.Database.RiskAssessments.RiskAssessmentSignatureEntity;
import com.torvevia.fmconwayrl.Database.RoadLiningItemEntity;
import com.torvevia.fmconwayrl.Database.StaffEntity;
import com.torvevia.fmconwayrl.Database.Today.TodayCrewEntity;
import com.torvevia.fmconwayrl.Database.Today.TodayEntity;
import com.torvevia.fmconwayrl.Database.VehicleChecklists.VehicleChecklistAnswerEntity;
import com.torvevia.fmconwayrl.Database.VehicleChecklists.VehicleChecklistEntity;
import com.torvevia.fmconwayrl.Database.VehicleChecklists.VehicleChecklistQuestionsEntity;
import com.torvevia.fmconwayrl.Database.VehicleChecklists.VehicleChecklistSignatureEntity;
import com.torvevia.fmconwayrl.Database.Vehicles.VehicleEntity;
import com.torvevia.fmconwayrl.Database.Vehicles.VehicleTypeEntity;
import com.torvevia.fmconwayrl.Job.BriefingQuestionEntity;
import com.torvevia.fmconwayrl.Job.JobBriefingSheet;
import com.torvevia.fmconwayrl.Job.JobDocument;
import com.torvevia.fmconwayrl.Job.OrderDocument;
import com.torvevia.fmconwayrl.R;
import com.torvevia.fmconwayrl.Utils.FMLogger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance builds its own Volley queue and reaches the database through TApplication, so
 * requests queued by one instance can only be cancelled through that same instance's _queue.
 */
public class ServiceManager {


    /**
     * onLogin receives a Token built from the response's access_token. onFailure is called when
     * that JSON cannot be parsed and on every Volley error, after any error_description has been
     * shown as a toast.
     */
    public interface OnLoginListener { void onLogin(Token token); void onFailure();}
    /**
     * Called with no arguments when a syncDatabase step fails. syncDatabase uses it to cancel its
     * remaining queued requests.
     */
    public interface OnErrorListener { void onError(); }
    /**
     * Completion callback for a single operation. For the Volley-based pulls it runs on Volley's
     * delivery thread, which is the main thread by default. For the blocking HttpURLConnection
     * methods it runs on the caller's thread.
     */
    public interface ServiceRequest { void onComplete(); void onError(Throwable error); }
    /**
     * Adds a percentage to ServiceRequest. syncDatabase feeds progress from setProgress and the
     * pullJobs wrapper reports fixed values, so receivers should expect integers from 0 to 100.
     */
    public interface ServiceRequestWithStatus { void onComplete(); void onError(Throwable error); void progress(int progress);}

    /**
     * Every Volley request in this class goes through this queue, including the fire-and-forget
     * document downloads and the error report sent by sendError.
     */
    RequestQueue _queue;
    /**
     * Built from the service_host resource. The host alone is used for the APK download and the
     * OAuth token endpoint, while API calls append an endpoint name to _server_url, so a host
     * value H gives H + "/api/sync".
     */
    String _server_url;
    String _server_host;
    DatabaseManager _databaseManager;
    Context _context;
    /**
     * Total number of syncDatabase steps. It is compared with _firstRunRequestsProgress in
     * setProgress to decide when the whole sync is complete.
     */
    int _syncRequests = 0;
    /**
     * Count of completed syncDatabase steps, incremented by each step's onComplete. It is reset by
     * every syncDatabase call, so two overlapping syncs would share one counter.
     */
    int _firstRunRequestsProgress = 0;
    /**
     * Formats dates in the device's default time zone with no zone suffix, so the server receives
     * local wall-clock time such as the pattern yyyy-MM-ddTHH:mm:ss. Every date sent in sync
     * payloads and checklists goes through this formatter.
     */
    SimpleDateFormat _serverDateFormat;
    /**
     * Globals key under which setSyncDate stores the sync time in milliseconds. A non-empty value
     * under this key is what isDatabasePopulated treats as a populated database.
     */
    final String _populatedDateKey = "PopulatedData";

    /**
     * Reads the host resource once, so changing the server needs a new ServiceManager. Creating
     * the Volley queue also starts its dispatcher threads.
     */
    public ServiceManager(Context context) {
        _context = context;
        _queue = Volley.newRequestQueue(context);
        _server_host = context.getResources().getString(R.string.service_host);
        _server_url = _server_host + "/api/";
        _databaseManager = TApplication.getDatabase(context);
        _serverDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        VolleyLog.v("TAG", "Message");
    }

    /**
     * True only when the global row exists and its value is non-empty. The value is written only
     * by setSyncDate, so the database counts as populated after the first recorded sync, not after
     * data arrives.
     */
    public boolean isDatabasePopulated() {

        GlobalsEntity syncData = GlobalsEntity.getGlobal(_populatedDateKey, _databaseManager.getReadableDatabase());

        return syncData != null && syncData.Value.length() > 0;
    }

    /**
     * Gets the date of the last database sync.
     */
    public Date getSyncDate() {
        // Returns null when no row exists, which syncDatabase turns into a full download request.
        // A stored value that is not a number makes Long.parseLong throw NumberFormatException to
        // the caller.
        SQLiteDatabase db = _databaseManager.getReadableDatabase();

        GlobalsEntity entity = GlobalsEntity.getGlobal(_populatedDateKey, db);
        if(entity == null)
            return null;

        // The stored string is epoch milliseconds as written by setSyncDate; for example the value
        // 1000 becomes a Date one second after the epoch.
        long milliseconds = Long.parseLong(entity.Value);
        return new Date(milliseconds);
    }

    /**
     * Sets the date of the last database sync to the current date time.
     */
    public void setSyncDate() {
        // Records the current time under _populatedDateKey. Nothing in this class calls it, so the
        // code that starts syncDatabase must call it after a successful sync for the next sync to
        // send a LastSynchroniseDate.
        SQLiteDatabase db = _databaseManager.getWritableDatabase();

        GlobalsEntity entity = new GlobalsEntity();
        entity.Key = _populatedDateKey;
        // Milliseconds as decimal text, which is the exact form getSyncDate parses back.
        entity.Value = String.valueOf(new Date().getTime());
        entity.persist(db);
    }

    /**
     * Downloads the application apk file to the provided directory with provided file name.
     * @param downloadDirectory The directory to download the file to.
     * @param fileName The name of the file.
     * @throws Exception Thrown when the download fails.
     */
    public void downloadAPK(String downloadDirectory, String fileName, Activity activity) throws Exception {
        // The APK is served from the host root, not under /api/, so _server_host is used rather
        // than _server_url.
        URL url =new URL(_server_host + "/application/app.apk");

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        // requestPermissions is asynchronous and returns before the user answers, so the download
        // below proceeds in the same call either way.
        if (_context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        try {
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            // 15 seconds to connect and 3 minutes between reads. A stalled transfer throws
            // SocketTimeoutException, which propagates after the finally block disconnects.
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(180000);
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();

            // Only a 200 response writes a file. Any other code is turned into an IOException
            // carrying the status, the URL and the server's error body.
            if(responseCode == HttpURLConnection.HTTP_OK) {
                File directory = new File(downloadDirectory);

                directory.mkdirs();
                File file = new File(directory, fileName);
                // Any earlier download with the same name is removed so the new bytes replace it
                // completely.
                if(file.exists()) {
                    file.delete();
                    file = new File(directory, fileName);
                }

                FileOutputStream outputStream = new FileOutputStream(file);
                InputStream inputStream = urlConnection.getInputStream();

                try {
                    // Copies in 1 KB chunks until read returns -1 at end of stream. A partial file
                    // is left on disk if a read fails midway.
                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count=inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, count);
                    }
                } finally {
                    // Both streams are closed even when a write fails. The exception still
                    // propagates to the caller.
                    outputStream.close();
                    inputStream.close();
                }
            } else {
                //Fetches the error message
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                StringBuilder builder = new StringBuilder();

                builder.append("Bad response (" + responseCode + ")\r\n");
                builder.append("URL " + _server_host + "/application/app.apk\r\n");

                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                reader.close();

                // Thrown inside the outer try, so the finally below still disconnects before the
                // caller sees the exception.
                throw new IOException(builder.toString());
            }

        } finally {
            // Runs on every path, including after the IOException for a bad response.
            urlConnection.disconnect();
        }
    }

    /**
     * Requests the server application version.
     * @return integer representing version number.
     */
    public int getServerVersion() throws IOException, JSONException {
        // Version is fetched with an authenticated POST. User.getAuthenticationToken must return a
        // token here, because BearerToken is read without a null check.
        URL url = new URL(_server_url + "version");
        HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

        try {
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Authorization", "Bearer " + User.getAuthenticationToken(_context).BearerToken);
            urlConnection.setDoInput(true);
            urlConnection.setReadTimeout(180000);
            // Asks the server to close the connection after this response instead of keeping it
            // pooled.
            urlConnection.setRequestProperty("connection", "close");
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();

            if(responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder jsonBuilder = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    jsonBuilder.append(line);
                }

                reader.close();

                JSONObject json = new JSONObject(jsonBuilder.toString());

                // The body must be a JSON object with an integer Version. A missing key or a
                // non-numeric value throws JSONException to the caller.
                return json.getInt("Version");
            }
        } finally {
            urlConnection.disconnect();
        }

        // Reached only for non-200 codes, after the finally block has already disconnected.
        throw new IOException("Bad response");
    }

    /**
     * Authenticates with the server by sending the username and password to the token end point of the server.
     */
    public void login(final String username, final String password, final OnLoginListener loginListener) {
        // Volley sends getParams as a form-encoded body. The success listener runs only for 2xx
        // responses and the error listener for everything else, including timeouts.
        StringRequest request = new StringRequest(Request.Method.POST, _server_host + "/oauth2/token", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {

                //Don't need to check response code. If not a 200 then this method won't
                //get called anyway
                Log.i("LOGIN", "Token response received");
                try {
                    JSONObject response = new JSONObject(s);

                    // A body without access_token throws JSONException, which becomes onFailure,
                    // so the caller gets exactly one of onLogin or onFailure.
                    Token token = new Token(response.getString("access_token"));
                    loginListener.onLogin(token);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // The parse failure is only printed. The listener gets no detail about why
                    // login failed.
                    loginListener.onFailure();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                //Get the error message
                if(volleyError != null && volleyError.networkResponse != null) {
                    // Wrapping the raw body in a VolleyError just makes getMessage return that
                    // body as text. It is then parsed as JSON to look for error_description.
                    VolleyError errorMessage = new VolleyError(new String(volleyError.networkResponse.data));
                    String message = errorMessage.getMessage();

                    Log.e("LOGIN", message);
                    try {
                        JSONObject json = new JSONObject(message);
                        if(json.has("error_description")){
                            String er_mess = json.getString("error_description");
                            // Volley delivers on the main thread, so the toast can be shown
                            // directly. A body that is not JSON skips the toast through the catch
                            // below.
                            Toast.makeText(_context,er_mess, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Called for every error, with or without a network response, so a timeout reaches
                // the caller as onFailure too.
                loginListener.onFailure();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("username", username);
                map.put("password", password);
                // grant_type password makes this a resource-owner password request, with the
                // username and password sent as form fields.
                map.put("grant_type", "password");

                return map;
            }
        };

        // 30-second timeout with Volley's default retry count and backoff. A retry resends the
        // same credentials.
        request.setRetryPolicy(new DefaultRetryPolicy(30000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        _queue.add(request);
    }

    /**
     * Pulls jobs for the provided crew id and notify the request listener as the progress increases or when error occures.
     */
    public void pullJobs(final ServiceRequestWithStatus request, int crewID) {

        // Reports 50 before the request is queued and 100 only on success. An error leaves the
        // last reported value at 50 and passes the error through unchanged.
        request.progress(50);
        pullJobs(new ServiceRequest() {

            @Override
            public void onComplete() {
                request.progress(100);
                request.onComplete();
            }

            @Override
            public void onError(Throwable error) {
                request.onError(error);
            }
        }, crewID);
    }

    /**
     * Pulls the server data into the local database.
     */
    public void syncDatabase(final ServiceRequestWithStatus status, final int crewID) {

        // Ten steps, each calling setProgress once on success: lookups, checklists, risk
        // assessments, vehicle checklist, EOD vehicle checklist, road lining, vehicles and types,
        // crew and staff, jobs, and briefing checklist. Adding or removing a step means changing
        // this count, or status.onComplete will fire early or never.
        _syncRequests = 10;
        _firstRunRequestsProgress = 0;

        // Cancels every queued request tagged syncDatabase so the other branches stop after one
        // fails. Requests already delivered are not undone, and each failing branch calls
        // status.onError separately, so a listener may be told about more than one error.
        final OnErrorListener errorListener = new OnErrorListener() {
            @Override
            public void onError() {
                _queue.cancelAll(new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        return request.getTag() == "syncDatabase";
                    }
                });
            }
        };

        // Read before any pull runs. Every request in this sync therefore sends the same
        // LastSynchroniseDate, even though writes land in the database as responses arrive.
        final Date syncDate = this.getSyncDate();

        try {
            final JSONObject data = new JSONObject();

            // With no stored sync date an empty string is sent; otherwise the date is formatted
            // with _serverDateFormat.
            data.put("LastSynchroniseDate", syncDate == null ? "" : _serverDateFormat.format(syncDate));

            Log.d("SYNC", "Lookups");

            // Lookups runs alone first. When it succeeds, checklists, risk assessments, both
            // vehicle checklists and road lining are queued together. Road lining's success then
            // starts the serial chain of vehicles and types, crew and staff, jobs, and briefing
            // checklist. Parallel completions can arrive in any order, and the tenth increment,
            // from whichever step finishes last, triggers status.onComplete inside setProgress.
            this.pullLookups(data, new FirstRunServiceRequest(status, errorListener) {
                @Override
                public void onComplete() {
                    Log.d("SYNC", "Lookups complete");
                    // Each step overrides only onComplete, so onError is inherited from
                    // FirstRunServiceRequest and routes into status.onError and errorListener.
                    setProgress(status, ++_firstRunRequestsProgress, _syncRequests);

                    Log.d("SYNC", "Checklists");

                    final Request checklistsRequest = ServiceManager.this.pullChecklists(data, new FirstRunServiceRequest(status, errorListener) {
                        @Override
                        public void onComplete() {
                            Log.d("SYNC", "Checklists complete");
                            setProgress(status, ++_firstRunRequestsProgress, _syncRequests);

                        }
                    });

                    // The tag is set right after the request is queued. cancelAll reads tags when
                    // it runs, so a later failure still finds this request if it has not yet been
                    // delivered.
                    checklistsRequest.setTag("syncDatabase");

                    Log.d("SYNC", "Risk Assessments");

                    final Request riskAssessmentsRequest = ServiceManager.this.pullRiskAssessmentItems(data, new FirstRunServiceRequest(status, errorListener) {
                        @Override
                        public void onComplete() {
                            Log.d("SYNC", "Risk Assessments complete");
                            setProgress(status, ++_firstRunRequestsProgress, _syncRequests);
                        }
                    });

                    riskAssessmentsRequest.setTag("syncDatabase");

                    Log.d("SYNC", "Vehicle checklist");

                    final Request vehicleChecklistRequest = ServiceManager.this.pullVehicleChecklist(data, new FirstRunServiceRequest(status, errorListener){
                        @Override
                        public void onComplete() {
                            Log.d("SYNC", "Vehicle checklistcomplete");
                            setProgress(status, ++_firstRunRequestsProgress, _syncRequests);
                        }
                    });

                    vehicleChecklistRequest.setTag("syncDatabase");

                    Log.d("SYNC", "Vehicle eod checklist");

                    final Request eodVehicleChecklistRequest = ServiceManager.this.pullEodVehicleChecklist(data, new FirstRunServiceRequest(status, errorListener){
                        @Override
                        public void onComplete() {
                            Log.d("SYNC", "Vehicle eod checklist complete");
                            setProgress(status, ++_firstRunRequestsProgress, _syncRequests);
                        }
                    });

                    eodVehicleChecklistRequest.setTag("syncDatabase");

                    Log.d("SYNC", "Road Lining");

                    final Request roadLiningRequest = ServiceManager.this.pullRoadLiningItems(data, new FirstRunServiceRequest(status, errorListener) {
                        @Override
                        public void onComplete() {
                            setProgress(status, ++_firstRunRequestsProgress, _syncRequests);

                            Log.d("SYNC", "Road Lining complete");
                            Log.d("SYNC", "Vehicles And Types");

                            // Started only from road lining's success, so vehicle and type rows
                            // are written after road lining items.
                            final Request vehiclesAndTypesRequest = ServiceManager.this.pullVehiclesAndTypes(data, new FirstRunServiceRequest(status, errorListener) {
                                @Override
                                public void onComplete() {
                                    setProgress(status, ++_firstRunRequestsProgress, _syncRequests);

                                    Log.d("SYNC", "Vehicles And Types complete");
                                    Log.d("SYNC", "Crew And Staff");

                                    final Request crewAndStaffRequest = ServiceManager.this.pullCrewAndStaff(data, new FirstRunServiceRequest(status, errorListener) {
                                        @Override
                                        public void onComplete() {
                                            setProgress(status, ++_firstRunRequestsProgress, _syncRequests);

                                            Log.d("SYNC", "Crew And Staff complete");
                                            Log.d("SYNC", "Jobs");

                                            // Uses the overload that returns the Request so it can
                                            // be tagged. Jobs send no body, so the shared data
                                            // object and its LastSynchroniseDate are not sent with
                                            // them.
                                            final Request jobsRequest = ServiceManager.this.pullJobs(new FirstRunServiceRequest(status, errorListener) {
                                                @Override
                                                public void onComplete() {
                                                    Log.d("SYNC", "Jobs Complete");

                                                    setProgress(status, ++_firstRunRequestsProgress, _syncRequests);
                                                    Log.d("SYNC", "BriefingChecklis");

                                                    final Request briefingChecklistRequest = ServiceManager.this.pullBriefingChecklist(data, new FirstRunServiceRequest(status, errorListener) {
                                                        @Override
                                                        public void onComplete() {
                                                            Log.d("SYNC", "BriefingChecklis complete");

                                                            setProgress(status, ++_firstRunRequestsProgress, _syncRequests);
                                                        }
                                                    });
                                                    briefingChecklistRequest.setTag("syncDatabase");

                                                }
                                            }, crewID);

                                            jobsRequest.setTag("syncDatabase");
                                        }
                                    });

                                    crewAndStaffRequest.setTag("syncDatabase");
                                }
                            });

                            vehiclesAndTypesRequest.setTag("syncDatabase");
                        }
                    });

                    roadLiningRequest.setTag("syncDatabase");
                }
            });

        } catch (Exception ex) {
            // Catches failures that happen synchronously, such as JSONException from building the
            // request body. Failures inside response listeners arrive later through
            // FirstRunServiceRequest.onError instead.
            Log.e("FMCONWAYRL", ex.toString());
            status.onError(ex);
        }
    }

    /**
     * Sends vehicle checklist to server and returns true if successful
     */
    public boolean sendStartChecklist(int id, ServiceRequest request) {

        // Blocking call: stored error reports are flushed first, then the checklist JSON is posted
        // to startofdaychecklist. The result is reported twice, once through the boolean return
        // and once through the callback.
        SQLiteDatabase db = _databaseManager.getWritableDatabase();
        JSONObject json = new JSONObject();

        try {
            json = getJSONForChecklist(id, db);
        } catch (JSONException e) {
            // an empty object is sent if the checklist cannot be built
        }

        try {
            Log.d("SYNC", "Sending Start Vehicle Checklist");

            // sendErrorReport swallows its own failures, so the checklist is still sent when the
            // error log endpoint is down.
            sendErrorReport(db);
            Log.d("DB", "Open: " + db.isOpen());

            URL url = new URL(_server_url + "startofdaychecklist");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Authorization", "Bearer " + User.getAuthenticationToken(_context).BearerToken);
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            // Five-minute read timeout. Timeouts surface as exceptions caught below and are
            // reported through onError.
            conn.setReadTimeout(300000);
            conn.connect();

            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8));

            writer.write(json.toString());

            writer.flush();
            writer.close();

            // getResponseCode waits for the response after the body has been written and the
            // writer closed.
            int statusCode = conn.getResponseCode();

            Log.d("SYNC", "ResponseCode: " + statusCode);

            // A non-200 code becomes an exception carrying the code and the error body. The outer
            // catch turns it into onError and a false return.
            if (statusCode != HttpURLConnection.HTTP_OK) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                StringBuilder builder = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                Log.e("SYNC", builder.toString());

                reader.close();
                conn.disconnect();

                throw new Exception("Failed to communicate with server. Response Code: " + statusCode
                        + " Response: " + builder.toString());
            }

            conn.disconnect();
            // Success is reported only for HTTP 200, not for other 2xx codes.
            request.onComplete();
            return true;

        } catch (Exception e) {
            request.onError(e);
            return false;
        }
    }

    /**
     * Builds the start-of-day checklist payload: VehicleID, Date, StartMileage, StartFuel, a
     * Signatures array and an Answers array. It is the same shape as the start part of
     * getJSONfor(DRSWagonEntity). The checklist row for the id must exist, because its fields are
     * read without a null check.
     */
    private JSONObject getJSONForChecklist(int vehicleChecklistId, SQLiteDatabase db) throws JSONException {

        VehicleChecklistEntity vehicleChecklistEntity = VehicleChecklistEntity.get(vehicleChecklistId, db);
        JSONObject checklist = new JSONObject();

        checklist.put("VehicleID", vehicleChecklistEntity.VehicleID);
        checklist.put("Date", _serverDateFormat.format(vehicleChecklistEntity.Date));
        checklist.put("StartMileage", vehicleChecklistEntity.StartMileage);
        checklist.put("StartFuel", vehicleChecklistEntity.StartFuel);

        List<VehicleChecklistSignatureEntity> checklistSignatures = VehicleChecklistSignatureEntity.getSignatures(vehicleChecklistEntity.ID, db);

        JSONArray signatures = new JSONArray();

        for (int j = 0; j < checklistSignatures.size(); j++) {
            VehicleChecklistSignatureEntity s = checklistSignatures.get(j);

            // Each signature goes through Gson and back into a JSONObject, so its keys follow
            // Utils.getGson's field naming rather than hand-picked names.
            JSONObject sig = new JSONObject(Utils.getGson().toJson(s));
            signatures.put(sig);
        }

        checklist.put("Signatures", signatures);

        // Answers are sent as QuestionID, Reason and Answer only; other columns of the answer row
        // are left out.
        List<VehicleChecklistAnswerEntity> answers = VehicleChecklistAnswerEntity.get(vehicleChecklistEntity.ID, db);

        JSONArray checklistAnswers = new JSONArray();

        for (int j = 0; j < answers.size(); j++) {
            VehicleChecklistAnswerEntity answer = answers.get(j);

            JSONObject a = new JSONObject();

            a.put("QuestionID", answer.QuestionID);
            a.put("Reason", answer.Reason);
            a.put("Answer", answer.Answer);

            checklistAnswers.put(a);
        }

        checklist.put("Answers", checklistAnswers);
        return checklist;
    }

    /**
     * Synchronize local entity data for the provided crew ID.
     * @param crewID The local crew ID.
     * @param request listeners to request status
     */
    public boolean synchronize(int crewID, final ServiceRequest request) {

        // One JSONObject is reused for every entry. All eight keys are put again on each pass, so
        // no values carry over from the previous day.
        final JSONObject json = new JSONObject();
        SQLiteDatabase db = _databaseManager.getWritableDatabase();

        try {
            Log.d("SYNC", "Sending error report");

            sendErrorReport(db);
            Log.d("DB", "Open: " + db.isOpen());

            // Blocking loop over each ready day for the crew, in the order getReadyForSync returns
            // them. Processing stops at the first failure. Days already sent stay deleted, while
            // the failing day and any after it remain for the next run.
            List<TodayEntity> entries = TodayEntity.getReadyForSync(crewID, db);
            Log.d("DB", "Open: " + db.isOpen());
            for(int j = 0; j < entries.size(); j++) {

                TodayEntity today = entries.get(j);

                Log.d("SYNC", "Syncing " + today.SyncID);

                // SID carries the day's SyncID. StaffID identifies the staff member, and the crew
                // list follows under Crew.
                json.put("SID", today.SyncID);
                // StartDate comes from the Today field and Date from EndDate. Both must be
                // non-null, or the formatter throws and the day fails before anything is sent.
                json.put("StartDate", _serverDateFormat.format(today.Today));
                json.put("Date", _serverDateFormat.format(today.EndDate));
                json.put("StaffID", today.StaffID);

                //Get crew
                JSONArray crew = syncCrew(today, db);
                json.put("Crew", crew);

                //Get vehicle
                JSONArray vehicles = syncVehicle(today, db);
                json.put("Vehicles", vehicles);

                //Get incidents
                JSONArray incidents = syncIncidents(today.ID, db);
                json.put("Incidents", incidents);

                //Get DRS
                JSONArray sheets = syncSheets(today.ID, db);
                json.put("Sheets", sheets);

                //Send to server.
                URL url = new URL(_server_url + "sync");
                // Each day is posted on its own connection to the sync endpoint, and images follow
                // as separate requests afterwards.
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Authorization", "Bearer " + User.getAuthenticationToken(_context).BearerToken);
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept-Charset", "UTF-8");
                // Five minutes per read, because one day's payload can carry every sheet, location
                // and risk assessment.
                conn.setReadTimeout(300000);
                conn.connect();

                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));

                writer.write(json.toString());

                writer.flush();
                writer.close();

                int statusCode = conn.getResponseCode();

                Log.d("SYNC", "ResponseCode: " + statusCode);

                // On rejection, the error body and the sent JSON are logged and thrown together.
                // The day is left untouched locally so it is retried.
                if(statusCode != HttpURLConnection.HTTP_OK){
                    BufferedReader reader =  new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    StringBuilder builder = new StringBuilder();

                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }

                    try {
                        // Stripping works in place on json. The later throw means the modified
                        // object is never sent.
                        builder.append("\r\n\r\nSENDING DATA\r\n\r\n");

                        // Strip risk assessment signatures from the data that gets logged
                        JSONArray sheet = json.getJSONArray("Sheets");

                        // The catch below ends stripping at the first location without a
                        // RiskAssessment key, which syncSheets omits when none exists. Signatures
                        // in later locations then stay in the log.
                        for(int a = 0; a < sheet.length(); a++) {

                            JSONArray locations = sheet.getJSONObject(a).getJSONArray("Locations");

                            for(int b = 0; b < locations.length(); b++) {
                                // org.json's put with a null value removes the key, so Signature
                                // disappears from the logged text rather than showing as null.
                                locations.getJSONObject(b).getJSONObject("RiskAssessment").put("Signature", null);
                            }
                        }

                    } catch(Exception e) { }

                    builder.append(json.toString());

                    Log.e("SYNC", builder.toString());

                    reader.close();
                    conn.disconnect();

                    throw new Exception("Failed to communicate with server. Response Code: " + statusCode
                            + " Response: " + builder.toString());
                }

                // From here the server has accepted the day. Local cleanup and image uploads
                // follow inside one transaction.
                conn.disconnect();
                // Setting Synced before persisting means a rollback below also reverts the flag.
                today.Synced = true;

                // The transaction spans network image uploads. If any upload throws,
                // setTransactionSuccessful is never reached and the row changes and deletions roll
                // back, although the server already holds the day's data.
                db.beginTransaction();

                today.persist(db);

                // Incident images are uploaded by local ID lookup and tagged with the incident's
                // SID so the server can attach them.
                for(int i = 0; i < incidents.length(); i++){

                    JSONObject jObj = incidents.getJSONObject(i);
                    Log.d("SYNC", "Sending incident file...");
                    postImagesFor(jObj.getInt("ID"), IncidentEntity.Entity, "Incident Image", "", DataType.IncidentImage, jObj.getString("SID"), db);
                }

                // Sheet images go before location images and signatures, and each postImagesFor
                // call sends its images in sequence.
                for(int i = 0; i < sheets.length(); i++){
                    JSONObject jObj = sheets.getJSONObject(i);
                    Log.d("SYNC", "Sending sheet file...");
                    postImagesFor(jObj.getInt("ID"), DRSEntity.Entity, "DRS Image", "", DataType.DRSImage, jObj.getString("SID"), db);
                }

                // Locations come from the JSON built earlier, so their local IDs and SIDs match
                // what was just sent.
                for(int i = 0; i < sheets.length(); i++){
                    JSONObject jObj = sheets.getJSONObject(i);
                    Log.d("SYNC", "Sending sheet location file...");

                    JSONArray locations = jObj.getJSONArray("Locations");

                    for(int l = 0; l < locations.length(); l++) {
                        JSONObject locationObj = locations.getJSONObject(l);

                        int locationId = locationObj.getInt("ID");
                        String sid = locationObj.getString("SID");

                        //Send disclaimer images
                        if(locationObj.getBoolean("Disclaimer1Required")) {
                            // Only sent when the location required the disclaimer and a signature
                            // is stored; a null blob is skipped silently.
                            byte[] signature = DRSLocationEntity.getDisclaimer1Signature(locationId, db);
                            // Numbered by the location's position within its sheet, so the second
                            // location gets Proceed_Signature_2.png.
                            String filename = "Proceed_Signature_" + (l + 1) + ".png";
                            String desc = locationObj.getString("Disclaimer1Name");
                            if(signature != null) {

                                Bitmap bitmap = BitmapFactory.decodeByteArray(signature, 0, signature.length);
                                sendImage(bitmap, filename, "Proceed Signature", desc, DataType.ProceedSignature, sid);
                            }
                        }

                        // Same handling as the first disclaimer, using the second disclaimer's
                        // flag, blob, name and data type.
                        if(locationObj.getBoolean("Disclaimer2Required")) {
                            byte[] signature = DRSLocationEntity.getDisclaimer2Signature(locationId, db);
                            String filename = "Work_Complete_Signature_" + (l + 1) + ".png";
                            String desc = locationObj.getString("Disclaimer2Name");
                            if(signature != null) {

                                Bitmap bitmap = BitmapFactory.decodeByteArray(signature, 0, signature.length);
                                sendImage(bitmap, filename, "Work Complete Signature", desc, DataType.WorkCompleteSignature, sid);
                            }
                        }

                        // Location images go after both signatures and share the location's SID.
                        postImagesFor(locationId, DRSLocationEntity.Entity, "DRS Location Image", "", DataType.DRSLocationImage, sid, db);
                    }
                }

                //Delete images for incidents
                for(int i = 0; i < incidents.length(); i++){
                    // Cleanup runs only after every upload for the day has succeeded, so images
                    // are never removed before they are sent.
                    JSONObject jObj = incidents.getJSONObject(i);
                    Log.d("SYNC", "Deleting incident file...");

                    List<ImageEntity> images = ImageEntity.get(jObj.getInt("ID"), IncidentEntity.Entity, db);

                    for(int l = 0; l < images.size(); l++){
                        ImageEntity image =  images.get(l);

                        // The row is deleted before the file. A failed File.delete is ignored, and
                        // if the transaction later rolls back, the row returns but the file does
                        // not.
                        ImageEntity.delete(images.get(l).ID, db);

                        // ImagePath is treated as an absolute or process-relative path to the
                        // stored image.
                        File toDelete = new File(image.ImagePath);
                        toDelete.delete();
                    }
                }

                //Delete image for sheets
                for(int i = 0; i < sheets.length(); i++){
                    // Same cleanup for DRS sheet images.
                    JSONObject jObj = sheets.getJSONObject(i);
                    Log.d("SYNC", "Deleting sheet file...");

                    List<ImageEntity> images = ImageEntity.get(jObj.getInt("ID"), DRSEntity.Entity, db);

                    for(int l = 0; l < images.size(); l++){
                        ImageEntity image = images.get(l);

                        ImageEntity.delete(image.ID, db);

                        File toDelete = new File(image.ImagePath);
                        toDelete.delete();
                    }
                }

                //Remove today entry
                TodayEntity.delete(today.ID, db);
                // Once the day's row is deleted, jobs that no longer have a DRS are removed as
                // well.
                JobEntity.deleteJobsWithoutDRS(db);

                // Marks the work to commit. endTransaction then writes it, and the guard keeps the
                // finally block from ending the transaction a second time.
                db.setTransactionSuccessful();
                if(db.inTransaction())
                    db.endTransaction();
            }

            // Queued once after all days, including when none were ready, so device metrics are
            // refreshed on every successful call.
            new DeviceStatsTask(_context).execute();

            // Reached only when every ready day was sent and cleaned up.
            request.onComplete();
            return true;

        }
        catch (Exception ex) {
            // Ending without setTransactionSuccessful rolls back the current day's local changes.
            // Earlier days were already committed.
            if(db.inTransaction())
                db.endTransaction();

            request.onError(ex);
            return false;
        }
        finally {
            // Covers exceptions not caught above; inTransaction prevents a double end after the
            // catch.
            if(db.inTransaction())
                db.endTransaction();
        }
    }

    public void sendDeviceStats(String deviceKey) {
        try {
            // Blocking metrics upload. Any failure, including a missing token or external storage,
            // is only logged, and the caller learns nothing.
            SQLiteDatabase db = TApplication.getDatabase(_context).getReadableDatabase();
            int crewID = User.getAuthenticationToken(_context).CrewID;

            // The device key is stored through User before any network work, so it is kept even
            // when the upload fails.
            User.setDeviceKey(deviceKey);

            // Supplies versionCode for the APP Version metric.
            PackageInfo info = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);

            //Storage information
            String internalDir = _context.getFilesDir().getAbsolutePath();
            StatFs statsInteral = new StatFs(internalDir);
            // Available bytes on the internal files partition, converted to MiB below.
            long internalAvailible = statsInteral.getAvailableBytes();
            statsInteral.getTotalBytes();

            // getExternalFilesDir returns null when shared storage is unavailable. getAbsolutePath
            // then throws, the catch below takes it, and no metrics are sent.
            String externalDir = _context.getExternalFilesDir(null).getAbsolutePath();

            StatFs statsExternal = new StatFs(externalDir);
            long externalAvailible = statsExternal.getAvailableBytes();
            statsExternal.getTotalBytes();

            //Network
            URL url = new URL(_server_url + "device");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Authorization", "Bearer " + User.getAuthenticationToken(_context).BearerToken);
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setReadTimeout(180000);
            conn.connect();

            // writeBytes writes only the low byte of each char, so the body is exact only for
            // characters below 256.
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

            JSONObject data = new JSONObject();
            data.put("DeviceKey", deviceKey);
            // For example, a model M on release R with SDK 30 becomes "M R (30)".
            data.put("OS", android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE + " (" + android.os.Build.VERSION.SDK_INT + ")");

            JSONObject metrics = new JSONObject();
            data.put("Metrics", metrics);

            metrics.put("APP Version", info.versionCode);
            // GPS Access is true only when both fine and coarse location are granted.
            metrics.put("GPS Access", ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            metrics.put("Read External", ActivityCompat.checkSelfPermission(_context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            metrics.put("Write External", ActivityCompat.checkSelfPermission(_context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            // Metric names embed the crew, so crew 7 yields keys like "EODS Ready (7)". Counts
            // come from the same ready-for-sync query synchronize uses.
            metrics.put("EODS Ready (" + crewID + ")", TodayEntity.getReadyForSyncCount(crewID, db));
            metrics.put("DRSs Not Synced (" + crewID + ")", DRSEntity.getDRSNotSyncedCount(crewID, db));
            // Integer division truncates to whole MiB; 5,368,709,120 bytes becomes 5120.
            metrics.put("InternalStorageAv", internalAvailible / 1024 / 1024);
            metrics.put("ExternalStorageAv",  externalAvailible / 1024 / 1024);

            // Metrics is filled after it was put into data. org.json stores the reference, so the
            // late entries are included.
            wr.writeBytes(data.toString());
            wr.flush();
            wr.close();

            // A rejected upload is logged and the method returns. Nothing retries it.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                StringBuilder builder = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                Log.e("SDS", builder.toString());

                reader.close();
                conn.disconnect();
                return;
            }

            conn.disconnect();
        }
        catch (Exception ex) {
            // Logs the exception text only, so a caller cannot tell that the upload failed.
            Log.e("SDS", ex.toString());
        }
    }

    public void sendError(String message, String exceptionStack) {
        try {
            // Error posts go to a separate endpoint from the app_key resource and carry no bearer
            // header of their own beyond what JsonRequestWithBearer adds.
            String appKey = _context.getResources().getString(R.string.app_key);
            String logUrl = _context.getResources().getString(R.string.error_log_endpoint);

            PackageInfo info = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);

            JSONObject json = new JSONObject();
            json.put("appKey", appKey);
            // The username comes from the stored token, so a missing token throws here and the
            // catch below drops the report.
            json.put("message", "User: " + User.getAuthenticationToken(_context).Username + " Version: " + info.versionCode + " OS: " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")\r\n\r\n" + message);
            json.put("exception", exceptionStack);

            // The success listener ignores the reply and the error listener is null, so failed
            // sends disappear without a trace.
            JsonRequestWithBearer request = new JsonRequestWithBearer(_context, Request.Method.POST, logUrl, json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                }
            }, null);

            _queue.add(request);
        } catch(Exception e) { }
    }

    /**
     * Sends any error reports to the application error log.
     */
    private void sendErrorReport(SQLiteDatabase db) {
        HttpURLConnection httpclient = null;
        try {
            // Sends stored LogEntity rows one per connection and deletes each row only after its
            // 200. The first failure stops the loop.
            String appKey = _context.getResources().getString(R.string.app_key);
            String logUrl = _context.getResources().getString(R.string.error_log_endpoint);

            PackageInfo info = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);

            // Rows are sent in the order getLogs returns them, so a failing row blocks the rows
            // after it until it succeeds.
            List<LogEntity> entries = LogEntity.getLogs(db);
            // Only used for the human-readable info line; it does not affect what the server
            // stores as dates.
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            for(int i = 0; i < entries.size(); i++) {

                // The connection from the previous entry is closed before a new one is opened for
                // this entry.
                if(httpclient != null)
                    httpclient.disconnect();

                URL url = new URL(logUrl);
                httpclient = (HttpURLConnection)url.openConnection();
                httpclient.setRequestMethod("POST");
                httpclient.setRequestProperty("Content-Type", "application/json");
                httpclient.setDoOutput(true);
                httpclient.connect();

                LogEntity entry = entries.get(i);

                JSONObject json = new JSONObject();
                json.put("appKey", appKey);
                // The message carries the user, app version and OS header ahead of the stored
                // message, matching sendError's format.
                json.put("message", "User: " + User.getAuthenticationToken(_context).Username + " Version: " + info.versionCode + " OS: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")\r\n\r\n" + entry.Message);
                json.put("exception", entry.Exception);
                // For example, an entry logged at 14:05:09 on the fifth day of March yields "Error
                // logged at 05/03/… 14:05:09", with the year in four digits.
                json.put("info", "Error logged at " + format.format(entry.Date));

                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(httpclient.getOutputStream(), "UTF-8"));

                writer.write(json.toString());

                writer.flush();
                writer.close();

                if(httpclient.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Only a 200 removes the entry, so reports that were not accepted are retried
                    // on later calls.
                    LogEntity.delete(entry.ID, db);
                } else {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(httpclient.getErrorStream()));

                    String line;
                    String errorMessage = "";
                    while ((line = reader.readLine()) != null) {
                        errorMessage += line;
                    }

                    reader.close();

                    // Thrown to leave the loop; the catch below swallows it.
                    throw new IOException(errorMessage);
                }
            }
        }
        catch (Exception e) {
            // A failed report ends this send but not its caller's; the reports not sent stay
            // stored and go with the next send.
        }
        finally {
            // Closes the last connection whether the loop finished or stopped early.
            if(httpclient != null)
                httpclient.disconnect();
        }
    }

    private void postImagesFor(int id, String dbName, String filetype, String description, int serverTypeId, String serverID, SQLiteDatabase db) throws IOException {
        // Images are looked up by owning row ID and entity name, so the same ID under different
        // entity names never mixes.
        List<ImageEntity> images = ImageEntity.get(id, dbName, db);

        for(int i = 0; i < images.size(); i++){
            ImageEntity ent = images.get(i);
            // Each upload is named from the entity name and its 1-based position; the third image
            // for name X is sent as X_3.png. One failing upload stops the rest.
            sendImage(ent.ImagePath, dbName + "_" + (i + 1) + ".png" , filetype, description, serverTypeId, serverID);
        }
    }

    private JSONArray syncIncidents(int todayID, SQLiteDatabase db) throws JSONException {

        //Get incidents
        JSONArray incidents = new JSONArray();

        // One object per incident for the day. ID is local and used afterwards for image lookup,
        // while SID carries ServerID.
        List<IncidentEntity> incidentsList = IncidentEntity.getAll(todayID, db);

        for(int k = 0; k < incidentsList.size(); k++){
            IncidentEntity incidentEntity = incidentsList.get(k);

            JSONObject incident = new JSONObject();

            // synchronize reads ID and SID back from these objects, so both keys must stay.
            incident.put("ID", incidentEntity.ID);
            incident.put("SID", incidentEntity.ServerID);
            incident.put("JobID", incidentEntity.JobID);
            incident.put("Date", _serverDateFormat.format(incidentEntity.Date));
            incident.put("Description", incidentEntity.Description);

            incidents.put(incident);
        }

        return incidents;
    }

    private JSONArray syncCrew(TodayEntity todayEntity, SQLiteDatabase db) throws JSONException {

        JSONArray crewArray = new JSONArray();

        // Crew rows are reached through the day entity, and each contributes only StaffID,
        // WorkMins and BreakMins.
        List<TodayCrewEntity> crew = todayEntity.getTodaysCrew(db);
        for (int j = 0; j < crew.size(); j++) {
            crewArray.put(getJSONfor(crew.get(j), db));
        }

        return crewArray;
    }

    private JSONArray syncVehicle(TodayEntity todayEntity, SQLiteDatabase db) throws JSONException {
        JSONArray vehicleArray = new JSONArray();

        // One payload entry per wagon attached to the day, each built from its start and end
        // checklists.
        List<DRSWagonEntity> vehicles = todayEntity.getVehicles(db);
        for (int j = 0; j < vehicles.size(); j++) {
            vehicleArray.put(getJSONfor(vehicles.get(j), db));
        }

        return vehicleArray;
    }

    private JSONObject getJSONfor(TodayCrewEntity crew, SQLiteDatabase db) throws JSONException {
        JSONObject json = new JSONObject();

        // Only these three fields are sent for a crew member.
        json.put("StaffID", crew.StaffID);
        json.put("WorkMins", crew.WorkMins);
        json.put("BreakMins", crew.BreakMins);

        return json;
    }

    private JSONObject getJSONfor(DRSWagonEntity vehicle, SQLiteDatabase db) throws JSONException {

        // The start checklist must exist, because its fields are read without a null check. A
        // missing row fails the day's sync before anything is posted.
        VehicleChecklistEntity vehicleChecklistEntity = VehicleChecklistEntity.get(vehicle.checklistStartID, db);

        JSONObject json = new JSONObject();
        json.put("VehicleID", vehicleChecklistEntity.VehicleID);
        json.put("Date", _serverDateFormat.format(vehicleChecklistEntity.Date));
        json.put("StartMileage", vehicleChecklistEntity.StartMileage);
        json.put("StartFuel", vehicleChecklistEntity.StartFuel);

        // Signatures reuse the Gson round-trip used by getJSONForChecklist, so both payloads name
        // fields the same way.
        List<VehicleChecklistSignatureEntity> checklistSignatures = VehicleChecklistSignatureEntity.getSignatures(vehicleChecklistEntity.ID, db);

        JSONArray signatures = new JSONArray();

        for (int j = 0; j < checklistSignatures.size(); j++) {
            VehicleChecklistSignatureEntity s = checklistSignatures.get(j);

            // Re-parsing Gson's output gives an org.json object that can sit in the payload.
            JSONObject sig = new JSONObject(Utils.getGson().toJson(s));
            signatures.put(sig);
        }

        json.put("Signatures", signatures);

        List<VehicleChecklistAnswerEntity> answers = VehicleChecklistAnswerEntity.get(vehicleChecklistEntity.ID, db);

        JSONArray checklistAnswers = new JSONArray();

        for (int j = 0; j < answers.size(); j++) {
            VehicleChecklistAnswerEntity answer = answers.get(j);

            JSONObject a = new JSONObject();

            a.put("QuestionID", answer.QuestionID);
            a.put("Reason", answer.Reason);
            a.put("Answer", answer.Answer);

            checklistAnswers.put(a);
        }

        json.put("Answers", checklistAnswers);

        // The end-of-day checklist is optional. The start/end split means a vehicle still in use
        // can be synced with start data only.
        VehicleChecklistEntity vehicleEodChecklistEntity = VehicleChecklistEntity.get(vehicle.checklistEndID, db);

        // Without an end checklist, EndMileage, EndFuel, EodAnswers and EodSignatures are left out
        // of the object entirely.
        if(vehicleEodChecklistEntity != null) {
            List<VehicleChecklistAnswerEntity> eodAnswers = VehicleChecklistAnswerEntity.get(vehicleEodChecklistEntity.ID, db);

            JSONArray eodChecklistAnswers = new JSONArray();
            for (VehicleChecklistAnswerEntity answer : eodAnswers) {
                JSONObject a = new JSONObject();

                a.put("QuestionID", answer.QuestionID);
                a.put("Reason", answer.Reason);
                a.put("Answer", answer.Answer);

                eodChecklistAnswers.put(a);
            }

            // End mileage and fuel come from the EOD checklist row, not from the start row.
            json.put("EndMileage", vehicleEodChecklistEntity.EndMileage);
            json.put("EndFuel", vehicleEodChecklistEntity.EndFuel);
            json.put("EodAnswers", eodChecklistAnswers);

            List<VehicleChecklistSignatureEntity> checklistEodSignatures = VehicleChecklistSignatureEntity.getSignatures(vehicleEodChecklistEntity.ID, db);

            JSONArray eodSignatures = new JSONArray();

            for (int j = 0; j < checklistEodSignatures.size(); j++) {
                VehicleChecklistSignatureEntity s = checklistEodSignatures.get(j);

                JSONObject sig = new JSONObject(Utils.getGson().toJson(s));
                eodSignatures.put(sig);
            }

            json.put("EodSignatures", eodSignatures);
        }

        return json;
    }

    private JSONArray syncSheets(int todayId, SQLiteDatabase db) throws JSONException {
        JSONArray sheetsArray = new JSONArray();

        // Builds one object per DRS sheet for the day with its locations, items, material,
        // unproductive time and wagons. ID and SID are read back by synchronize for image uploads.
        List<DRSEntity> sheets = DRSEntity.getTodaysSheets(todayId, db);

        for(int j = 0; j < sheets.size(); j++) {

            DRSEntity sheet = sheets.get(j);

            // The job may already be gone locally. OrderID then becomes -1 instead of failing the
            // sheet.
            JobEntity job = JobEntity.get(sheet.JobID, db);

            JSONObject jSheet = new JSONObject();

            // For example, a sheet whose job row was deleted is sent with OrderID -1 and its
            // original JobID.
            int orderId = job != null ? job.OrderID : -1;
            jSheet.put("ID", sheet.ID);
            jSheet.put("OrderID", orderId);
            jSheet.put("JobID", sheet.JobID);
            jSheet.put("SID",  sheet.ServerID);
            // EndDate, StartDate and TodayDate must all be set; a null one throws and fails the
            // whole day.
            jSheet.put("EndDate", _serverDateFormat.format(sheet.EndDate));
            jSheet.put("StartDate", _serverDateFormat.format(sheet.StartDate));
            jSheet.put("TodayDate", _serverDateFormat.format(sheet.TodayDate));
            jSheet.put("Notes", sheet.Notes);
            jSheet.put("Bonus", sheet.Bonus);
            jSheet.put("DRSType", sheet.drsType);
            jSheet.put("CustomerOrderNo", sheet.CustomerOrderNo);

            // Each location carries its own SID, which synchronize uses to tag signatures and
            // location images.
            List<DRSLocationEntity> locations = DRSLocationEntity.getAll(sheet.ID, db);

            JSONArray jLocations = new JSONArray();

            for(int k = 0; k < locations.size(); k++) {
                DRSLocationEntity loc = locations.get(k);

                JSONObject jLoc = new JSONObject();

                jLoc.put("ID", loc.ID);
                jLoc.put("SID", loc.ServerID);
                jLoc.put("Name", loc.Location);
                jLoc.put("StartDate", _serverDateFormat.format(loc.StartDate));
                jLoc.put("EndDate", _serverDateFormat.format(loc.EndDate));
                // Putting null removes the key, so a location with no arrival time simply has no
                // ArrivedTime in the JSON.
                if(loc.ArrivedTime != null)
                    jLoc.put("ArrivedTime", _serverDateFormat.format(loc.ArrivedTime));
                else
                    jLoc.put("ArrivedTime", null);

                if(loc.LeftTime != null)
                    jLoc.put("LeftTime", _serverDateFormat.format(loc.LeftTime));
                else
                    jLoc.put("LeftTime", null);

                // The temperature fields are renamed on the way out: MST, MET, GST, GET, AST and
                // AET become the MaterialTemp, GroundTemp and AirTemp start and end keys.
                jLoc.put("Latitude", loc.Latitude);
                jLoc.put("Longitude", loc.Longitude);
                jLoc.put("SurfaceTypeID", loc.SurfaceTypeID);
                jLoc.put("AMWeatherID", loc.AmWeatherID);
                jLoc.put("PMWeatherID", loc.PmWeatherID);
                jLoc.put("MaterialTempStart", loc.MST);
                jLoc.put("MaterialTempEnd", loc.MET);
                jLoc.put("GroundTempStart", loc.GST);
                jLoc.put("GroundTempEnd", loc.GET);
                jLoc.put("AirTempStart", loc.AST);
                jLoc.put("AirTempEnd", loc.AET);
                jLoc.put("Notes", loc.Notes);
                jLoc.put("PreparationOnSite", loc.PreparationOnSite);
                jLoc.put("SpreadRate", loc.SpreadRate);
                jLoc.put("IsBallotini", loc.isBallotini);
                jLoc.put("LocationStatusID", loc.locationStatusID);
                jLoc.put("StatusReason", loc.statusReason);
                jLoc.put("Ref1", loc.Ref1);
                jLoc.put("Ref2", loc.Ref2);
                jLoc.put("Ref3", loc.Ref3);
                jLoc.put("Ref4", loc.Ref4);
                jLoc.put("Ref5", loc.Ref5);
                // Both disclaimer flags and names are read back in synchronize to decide which
                // signature images to upload.
                jLoc.put("Disclaimer1Required", loc.Disclaimer1Required);
                jLoc.put("Disclaimer1Name", loc.Disclaimer1Name);
                jLoc.put("Disclaimer2Required", loc.Disclaimer2Required);
                jLoc.put("Disclaimer2Name", loc.Disclaimer2Name);
                jLoc.put("SurfaceConditionID", loc.SurfaceConditionID);
                jLoc.put("SurfacePreparationID", loc.SurfacePreparationID);
                jLoc.put("TrafficManagementID", loc.TrafficManagementID);
                jLoc.put("DewPoint", loc.DewPoint);
                jLoc.put("AdhesionTestLocation1", loc.AdhesionTestLocation1);
                jLoc.put("AdhesionTestLocation2", loc.AdhesionTestLocation2);
                jLoc.put("AdhesionTestLocation3", loc.AdhesionTestLocation3);
                jLoc.put("FailureMode1", loc.FailureMode1);
                jLoc.put("FailureMode2", loc.FailureMode2);
                jLoc.put("FailureMode3", loc.FailureMode3);
                jLoc.put("FailureStress1", loc.FailureStress1);
                jLoc.put("FailureStress2", loc.FailureStress2);
                jLoc.put("FailureStress3", loc.FailureStress3);


                //Get risk assessment
                RiskAssessmentEntity riskAssessment = RiskAssessmentEntity.get(loc.ID, db);

                // The RiskAssessment key is only present when an assessment exists. The log
                // stripping in synchronize depends on this key.
                if(riskAssessment != null) {
                    // Answers and signatures are attached to the entity before serialisation so
                    // Gson includes them in the nested object.
                    riskAssessment.Answers = RiskAssessmentAnswerEntity.getAnswersFor(riskAssessment.ID, db);

                    //Get signatures for risk assessment
                    riskAssessment.signatures = RiskAssessmentSignatureEntity.getSignatures(riskAssessment.ID, db);
                    // Serialised with Utils.getGson, so the key names follow the entity's fields
                    // and Gson settings.
                    jLoc.put("RiskAssessment", new JSONObject(Utils.getGson().toJson(riskAssessment)));
                }

                //Get items for location
                List<DRSLocationItemEntity> items = DRSLocationItemEntity.getAll(loc.ID, db);

                JSONArray jItems = new JSONArray();

                for(int l = 0; l < items.size(); l++) {
                    DRSLocationItemEntity item = items.get(l);

                    JSONObject jItem = new JSONObject();

                    // The item's ItemID is sent, not the location item row's own ID.
                    jItem.put("ID", item.ItemID);
                    jItem.put("Quantity", item.Quantity);
                    jItem.put("SOR", item.SOR);

                    jItems.put(jItem);
                }

                // Empty lists still produce an empty Items array, so the key is always present.
                jLoc.put("Items", jItems);

                jLocations.put(jLoc);
            }

            jSheet.put("Locations", jLocations);

            //Get material
            List<DRSMaterialBrandsEntity> material = DRSMaterialBrandsEntity.getAll(sheet.ID, db);

            // Material entries send MaterialID, Quantity, BatchNo and SpreadRate for each brand
            // used on the sheet.
            JSONArray jMaterial = new JSONArray();

            for(int k = 0; k < material.size(); k++) {
                DRSMaterialBrandsEntity mat = material.get(k);

                JSONObject jMat = new JSONObject();

                jMat.put("ID", mat.MaterialID);
                jMat.put("Quantity", mat.Quantity);
                jMat.put("BatchNo", mat.BatchNo);
                jMat.put("SpreadRate", mat.SpreadRate);

                jMaterial.put(jMat);
            }

            jSheet.put("Material", jMaterial);

            //Get unproductive
            List<DRSUnproductiveTimeEntity> unproductiveTime = DRSUnproductiveTimeEntity.getAll(sheet.ID, db);

            JSONArray jUnproductiveTime = new JSONArray();

            for(int k = 0; k < unproductiveTime.size(); k++) {
                DRSUnproductiveTimeEntity unp = unproductiveTime.get(k);

                JSONObject jUnp = new JSONObject();

                // Unproductive time is split into separate Hours and Minutes with the reason's ID.
                jUnp.put("ID", unp.ReasonID);
                jUnp.put("Hours", unp.Hours);
                jUnp.put("Minutes", unp.Minutes);

                jUnproductiveTime.put(jUnp);
            }

            jSheet.put("Unproductive", jUnproductiveTime);

            //Get wagon
            List<DRSWagonEntity> wagons = DRSWagonEntity.getAll(todayId, db);

            // Wagons are fetched by todayId, not by sheet, so every sheet of the same day carries
            // the same Wagon list.
            JSONArray jWagons = new JSONArray();

            for(int k = 0; k < wagons.size(); k++){
                DRSWagonEntity wagon = wagons.get(k);

                JSONObject jWagon = new JSONObject();

                // Only the WagonID is sent. Mileage and checklists for the wagon go under Vehicles
                // in the day payload.
                jWagon.put("WagonID", wagon.WagonID);
                jWagons.put(jWagon);
            }

            jSheet.put("Wagon", jWagons);

            sheetsArray.put(jSheet);
        }

        return sheetsArray;
    }

    private void setProgress(ServiceRequestWithStatus request, int step, int steps) {

        // Divides before multiplying, in integers. With 10 steps, step 4 gives 10 × 4 = 40. With 3
        // steps it would give 33 × 3 = 99, never 100.
        int progress = 100 / steps * step;
        request.progress(progress);

        // Completion is tied to the counter, not to any particular request, so the step that
        // finishes last triggers onComplete.
        if(step == steps)
            request.onComplete();
    }

    /**
     * Pulls information about available vehicles.
     * @param request Listeners for successful or failed request.
     */
    public Request pullVehiclesAndTypes(JSONObject json, final ServiceRequest request) {
        // Sends the shared sync body to the vehicle endpoint. The request is returned so
        // syncDatabase can tag it for cancellation.
        final JsonRequestWithBearer r = new JsonRequestWithBearer(_context, Request.Method.POST, _server_url + "vehicle", json, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // The writable handle is fetched on the delivery thread. Parsing happens first, so
                // bad JSON leaves the database untouched.
                SQLiteDatabase db = _databaseManager.getWritableDatabase();

                try {

                    // Both arrays are required; a missing one throws JSONException before any row
                    // is written.
                    JSONArray jsonVehicles = response.getJSONArray("Vehicles");
                    JSONArray jsonVehicleTypes = response.getJSONArray("VehicleTypes");

                    List<VehicleEntity> vehicles = new ArrayList<>();
                    List<VehicleTypeEntity> types = new ArrayList<>();

                    // Types are collected and persisted before vehicles, so every vehicle's TypeID
                    // has a matching type row by the time the transaction commits.
                    for(int j = 0; j < jsonVehicleTypes.length(); j++) {
                        JSONObject obj = jsonVehicleTypes.getJSONObject(j);

                        VehicleTypeEntity type = new VehicleTypeEntity();
                        type.ID = obj.getInt("VehicleTypeID");
                        type.VehicleType = obj.getString("VehicleTypeName");
                        type.Active = obj.getBoolean("IsActive");

                        types.add(type);
                    }

                    for(int i = 0; i < jsonVehicles.length(); i++) {
                        JSONObject jObj = jsonVehicles.getJSONObject(i);

                        VehicleEntity entity = new VehicleEntity();
                        entity.ID = jObj.getInt("VehicleID");
                        entity.Reg = jObj.getString("VehicleReg");
                        entity.TypeID = jObj.getInt("VehicleTypeID");
                        entity.Mileage = jObj.getInt("Mileage");
                        entity.Active = jObj.getBoolean("IsActive");

                        vehicles.add(entity);
                    }

                    // All writes for this response commit together or not at all.
                    db.beginTransaction();

                    for(int j = 0; j < types.size(); j++) {
                        types.get(j).persist(db);
                    }

                    for(int i = 0; i < vehicles.size(); i++) {
                        vehicles.get(i).persist(db);
                    }

                    db.setTransactionSuccessful();
                } catch (JSONException e) {
                    e.printStackTrace();
                    request.onError(e);
                    // The return skips onComplete, and the finally below still ends the open
                    // transaction.
                    return;
                } finally {
                    if(db.inTransaction())
                        db.endTransaction();
                }

                // Called only after the transaction has been committed.
                request.onComplete();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A null error is replaced with an exception so listeners always receive a
                // Throwable.
                if(error == null)
                    request.onError(new Exception("Error on pullVehiclesAndTypes"));
                else
                    request.onError(error);
            }
        });

        // 30-second timeout with Volley's default retries and backoff.
        r.setRetryPolicy(new DefaultRetryPolicy(30000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        _queue.add(r);

        return r;
    }

    /**
     * Pulls the road lining items and notifies the request listener.
     * @param request listeners for successful and failed request.
     */
    public Request pullRoadLiningItems(JSONObject json, final ServiceRequest request) {
        final JsonRequestWithBearer r = new JsonRequestWithBearer(_context, Request.Method.POST, _server_url + "roadlining", json, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                SQLiteDatabase db = _databaseManager.getWritableDatabase();

                try {

                    List<RoadLiningItemEntity> items = new ArrayList<>();
                    // Required key; rows are built fully before any database write.
                    JSONArray roadLining = response.getJSONArray("RoadLiningItems");

                    for(int j = 0; j < roadLining.length(); j++) {

                        JSONObject obj = roadLining.getJSONObject(j);

                        RoadLiningItemEntity e = new RoadLiningItemEntity();
                        e.ID = obj.getInt("RoadLiningItemID");
                        e.Code = obj.getString("Code");
                        e.Definition = obj.getString("Definition");
                        e.ActionID = obj.getInt("ActionID");
                        e.ApplicationID = obj.getInt("ApplicationID");
                        e.ColourID = obj.getInt("ColourID");
                        e.DescriptionID = obj.getInt("DescriptionID");
                        e.MaterialID = obj.getInt("MaterialID");
                        e.MeasurementID = obj.getInt("MeasurementID");
                        e.UnitID = obj.getInt("UnitID");
                        e.UpliftTypeID = obj.getInt("UpliftTypeID");
                        e.BonusRate = obj.getDouble("BonusRate");
                        e.IsActive = obj.getBoolean("IsActive");

                        items.add(e);
                    }

                    // Items go in through insertLarge in one transaction rather than persisting
                    // each row.
                    db.beginTransaction();

                    // Bulk insert of every parsed item. The whole list is written even when the
                    // server returns only changes since LastSynchroniseDate.
                    RoadLiningItemEntity.insertLarge(items, db);

                    db.setTransactionSuccessful();
                } catch (JSONException e) {
                    request.onError(e);
                    return;
                } finally {
                    if(db.inTransaction())
                        db.endTransaction();
                }

                request.onComplete();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.onError(error);
            }
        });

        // Two minutes and zero retries. A timed-out road lining pull fails at once and blocks the
        // serial chain behind it.
        r.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        _queue.add(r);

        return r;
    }

    /**
     * Pulls all the global lookup values and notifies the request listeners.
     * @param request listeners for successful and failed request.
     */
    public Request pullLookups(JSONObject json, final ServiceRequest request) {
        final JsonRequestWithBearer r = new JsonRequestWithBearer(_context, Request.Method.POST, _server_url + "lookup", json, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                SQLiteDatabase db = _databaseManager.getWritableDatabase();

                try {

                    // All seventeen arrays are required. Any missing key fails the whole lookup
                    // step before any writes, and in syncDatabase that stops every other step from
                    // starting.
                    JSONArray actions = response.getJSONArray("FacetActions");
                    JSONArray applications = response.getJSONArray("FacetApplications");
                    JSONArray colours = response.getJSONArray("FacetColours");
                    JSONArray descriptions = response.getJSONArray("FacetDescriptions");
                    JSONArray facetMaterials = response.getJSONArray("FacetMaterials");
                    JSONArray materialBrands = response.getJSONArray("MaterialBrands");
                    JSONArray measurements = response.getJSONArray("FacetMeasurements");
                    JSONArray surfaceTypes = response.getJSONArray("SurfaceTypes");
                    JSONArray weatherTypes = response.getJSONArray("WeatherTypes");
                    JSONArray unproductiveReasons = response.getJSONArray("UnproductiveReasons");
                    JSONArray disclaimers = response.getJSONArray("Disclaimers");
                    JSONArray units = response.getJSONArray("Units");
                    JSONArray locationStatuses = response.getJSONArray("LocationStatuses");
                    JSONArray surfaceConditions = response.getJSONArray("SurfaceConditions");
                    JSONArray surfacePreparations = response.getJSONArray("SurfacePreparations");
                    JSONArray operationTypes = response.getJSONArray("OperationTypes");
                    JSONArray tmsTypes = response.getJSONArray("TMS");

                    // Each list holds parsed entities until every array has been read, which is
                    // what keeps failed parses away from the database.
                    List<FacetActionEntity> actionList = new ArrayList<>();
                    List<FacetApplicationEntity> applicationList = new ArrayList<>();
                    List<FacetColourEntity> colourList = new ArrayList<>();
                    List<FacetDescriptionEntity> descriptionList = new ArrayList<>();
                    List<FacetMaterialEntity> materialList = new ArrayList<>();
                    List<MaterialBrandEntity> materialBrandList = new ArrayList<>();
                    List<FacetMeasurementEntity> measurementList = new ArrayList<>();
                    List<SurfaceTypeEntity> surfaceTypeList = new ArrayList<>();
                    List<WeatherEntity> weatherTypeList = new ArrayList<>();
                    List<UnproductiveReasonEntity> unproductiveReasonList = new ArrayList<>();
                    List<DisclaimerEntity> disclaimerList = new ArrayList<>();
                    List<UnitEntity> unitList = new ArrayList<>();
                    List<LocationStatusEntity> locationStatusList = new ArrayList<>();
                    List<SurfaceConditionEntity> surfaceConditionList = new ArrayList<>();
                    List<SurfacePreparationEntity> surfacePreparationList = new ArrayList<>();
                    List<OperationalTypesEntity> operationalTypesList = new ArrayList<>();
                    List<TrafficManagementEntity> trafficManagementList = new ArrayList<>();

                    for(int i = 0; i < surfaceConditions.length(); i++){

                        JSONObject jObj = surfaceConditions.getJSONObject(i);

                        SurfaceConditionEntity entity = new SurfaceConditionEntity();
                        entity.ID = jObj.getInt("ID");
                        // Lookup responses use short keys: N for name, C for code, D for
                        // description, U for unit, O for order.
                        entity.Name = jObj.getString("N");
                        entity.Active = jObj.getBoolean("IsActive");

                        surfaceConditionList.add(entity);
                    }

                    for(int i = 0; i < surfacePreparations.length(); i++){

                        JSONObject jObj = surfacePreparations.getJSONObject(i);

                        SurfacePreparationEntity entity = new SurfacePreparationEntity();

                        entity.ID = jObj.getInt("ID");
                        entity.Name = jObj.getString("N");
                        entity.Active = jObj.getBoolean("IsActive");

                        surfacePreparationList.add(entity);
                    }

                    for(int i = 0; i < tmsTypes.length(); i++) {

                        JSONObject jObj = tmsTypes.getJSONObject(i);

                        TrafficManagementEntity entity = new TrafficManagementEntity();
                        entity.ID = jObj.getInt("ID");
                        entity.Name = jObj.getString("N");
                        entity.Active = jObj.getBoolean("IsActive");

                        trafficManagementList.add(entity);
                    }

                    for(int i = 0; i < locationStatuses.length(); i++) {

                        JSONObject ls = locationStatuses.getJSONObject(i);

                        LocationStatusEntity entity = new LocationStatusEntity();
                        // Location statuses carry three extra flags read from single-letter keys.
                        entity.ID = ls.getInt("ID");
                        entity.description = ls.getString("D");
                        entity.reasonRequired = ls.getBoolean("R");
                        entity.needsItems = ls.getBoolean("I");
                        entity.needsMaterials = ls.getBoolean("M");
                        entity.isActive = ls.getBoolean("IsActive");

                        locationStatusList.add(entity);
                    }

                    for(int i = 0; i < units.length(); i++){

                        JSONObject jObj = units.getJSONObject(i);

                        UnitEntity entity = new UnitEntity();
                        entity.ID = jObj.getInt("ID");
                        entity.name = jObj.getString("N");
                        entity.isActive = jObj.getBoolean("IsActive");

                        unitList.add(entity);
                    }

                    for(int i = 0; i < operationTypes.length(); i++) {

                        JSONObject jsonObject = operationTypes.getJSONObject(i);

                        OperationalTypesEntity entity = new OperationalTypesEntity();
                        entity.ID = jsonObject.getInt("ID");
                        entity.Name = jsonObject.getString("N");
                        entity.Order = jsonObject.getInt("O");
                        entity.Active = jsonObject.getBoolean("IsActive");

                        operationalTypesList.add(entity);
                    }

                    for(int i = 0; i < disclaimers.length(); i++) {
                        JSONObject jDis = disclaimers.getJSONObject(i);

                        DisclaimerEntity disclaimer = new DisclaimerEntity();

                        disclaimer.ID = jDis.getInt("ID");
                        disclaimer.DisclaimerText = jDis.getString("D");

                        disclaimerList.add(disclaimer);
                    }

                    for(int i = 0; i < unproductiveReasons.length(); i++){

                        JSONObject jObj = unproductiveReasons.getJSONObject(i);

                        UnproductiveReasonEntity entity = new UnproductiveReasonEntity();
                        entity.ID = jObj.getInt("ID");
                        entity.Name = jObj.getString("R");
                        // Unproductive reasons, weather types and surface types are stored as
                        // active when Archived is false. The other lookups read IsActive directly.
                        entity.Active = !jObj.getBoolean("Archived");

                        unproductiveReasonList.add(entity);
                    }

                    for(int i = 0; i < weatherTypes.length(); i++){

                        JSONObject jObj = weatherTypes.getJSONObject(i);

                        WeatherEntity entity = new WeatherEntity();
                        entity.ID = jObj.getInt("ID");
                        entity.Name = jObj.getString("N");
                        entity.Active = !jObj.getBoolean("Archived");

                        weatherTypeList.add(entity);
                    }

                    for(int i = 0; i < surfaceTypes.length(); i++){

                        JSONObject jObj = surfaceTypes.getJSONObject(i);

                        SurfaceTypeEntity entity = new SurfaceTypeEntity();
                        entity.ID = jObj.getInt("ID");
                        entity.Name = jObj.getString("N");
                        entity.Active = !jObj.getBoolean("Archived");

                        surfaceTypeList.add(entity);
                    }

                    for(int i = 0; i < measurements.length(); i++){

                        JSONObject jObj = measurements.getJSONObject(i);

                        FacetMeasurementEntity entity = new FacetMeasurementEntity();
                        entity.ID = jObj.getInt("ID");
                        entity.MeasurementCode = jObj.getString("C");
                        entity.MeasurementDescription = jObj.getString("D");
                        entity.IsActive = jObj.getBoolean("IsActive");

                        measurementList.add(entity);
                    }

                    for(int i = 0; i < facetMaterials.length(); i++){

                        JSONObject jObj = facetMaterials.getJSONObject(i);

                        FacetMaterialEntity entity = new FacetMaterialEntity();
                        entity.ID = jObj.getInt("ID");
                        entity.MaterialCode = jObj.getString("C");
                        entity.MaterialDescription = jObj.getString("D");
                        entity.Unit = jObj.getString("U");
                        entity.IsActive = jObj.getBoolean("IsActive");

                        materialList.add(entity);
                    }

                    for(int i = 0; i < materialBrands.length(); i++){

                        JSONObject jObj = materialBrands.getJSONObject(i);

                        MaterialBrandEntity entity = new MaterialBrandEntity();
                        entity.ID = jObj.getInt("ID");
                        entity.Name = jObj.getString("N");
                        entity.Unit = jObj.getString("U");
                        entity.IsActive = jObj.getBoolean("IsActive");

                        materialBrandList.add(entity);
                    }

                    for (int i = 0; i < descriptions.length(); i++) {

                        JSONObject jObj = descriptions.getJSONObject(i);

                        FacetDescriptionEntity entity = new FacetDescriptionEntity();
                        entity.ID = jObj.getInt("ID");
                        entity.DescriptionCode = jObj.getString("C");
                        entity.DescriptionDescription = jObj.getString("D");
                        entity.IsActive = jObj.getBoolean("IsActive");

                        descriptionList.add(entity);
                    }

                    for(int i = 0; i < colours.length(); i++) {

                        JSONObject jColour = colours.getJSONObject(i);

                        FacetColourEntity entity = new FacetColourEntity();
                        entity.ID = jColour.getInt("ID");
                        entity.ColourCode = jColour.getString("C");
                        entity.ColourDescription = jColour.getString("D");
                        entity.IsActive = jColour.getBoolean("IsActive");

                        colourList.add(entity);
                    }

                    for(int i = 0; i < applications.length(); i++) {

                        JSONObject jApplication = applications.getJSONObject(i);

                        FacetApplicationEntity entity = new FacetApplicationEntity();
                        entity.ID = jApplication.getInt("ID");
                        entity.ApplicationCode = jApplication.getString("C");
                        entity.ApplicationDescription = jApplication.getString("D");
                        entity.IsActive = jApplication.getBoolean("IsActive");

                        applicationList.add(entity);
                    }

                    for(int i = 0; i < actions.length(); i++) {

                        JSONObject jAction = actions.getJSONObject(i);

                        FacetActionEntity entity = new FacetActionEntity();
                        entity.ID = jAction.getInt("ID");
                        entity.ActionCode = jAction.getString("C");
                        entity.ActionDescription = jAction.getString("D");
                        entity.IsActive = jAction.getBoolean("IsActive");

                        actionList.add(entity);
                    }

                    // The persist order differs from the parse order. Every list is written in one
                    // transaction, so only the final committed state matters.
                    db.beginTransaction();

                    for(int i = 0; i < actionList.size(); i++) {
                        actionList.get(i).persist(db);
                    }

                    for(int i = 0; i < applicationList.size(); i++) {
                        applicationList.get(i).persist(db);
                    }

                    for(int i = 0; i < colourList.size(); i++) {
                        colourList.get(i).persist(db);
                    }

                    for(int i = 0; i < descriptionList.size(); i++) {
                        descriptionList.get(i).persist(db);
                    }

                    for(int i = 0; i < materialBrandList.size(); i++) {
                        materialBrandList.get(i).persist(db);
                    }

                    for(int i = 0; i < materialList.size(); i++) {
                        materialList.get(i).persist(db);
                    }

                    for(int i = 0; i < measurementList.size(); i++) {
                        measurementList.get(i).persist(db);
                    }

                    for(int i = 0; i < surfaceTypeList.size(); i++) {
                        surfaceTypeList.get(i).persist(db);
                    }

                    for(int i = 0; i < weatherTypeList.size(); i++) {
                        weatherTypeList.get(i).persist(db);
                    }

                    for(int i = 0; i < unproductiveReasonList.size(); i++) {
                        unproductiveReasonList.get(i).persist(db);
                    }

                    for(int i = 0; i < disclaimerList.size(); i++){
                        disclaimerList.get(i).persist(db);
                    }

                    for(int i = 0; i < unitList.size(); i++){
                        unitList.get(i).persist(db);
                    }

                    for(int i = 0; i < locationStatusList.size(); i++) {
                        locationStatusList.get(i).persist(db);
                    }

                    for(int i = 0; i < surfaceConditionList.size(); i++) {
                        surfaceConditionList.get(i).persist(db);
                    }

                    for(int i = 0; i < surfacePreparationList.size(); i++) {
                        surfacePreparationList.get(i).persist(db);
                    }

                    for(int i = 0; i < operationalTypesList.size(); i++) {
                        operationalTypesList.get(i).persist(db);
                    }

                    for(int i = 0; i < trafficManagementList.size(); i++) {
                        trafficManagementList.get(i).persist(db);
                    }

                    // Marks all seventeen lists for commit; the finally block performs the commit.
                    db.setTransactionSuccessful();

                } catch (JSONException e) {
                    e.printStackTrace();
                    request.onError(e);
                    return;
                } finally {
                    if(db.inTransaction())
                        db.endTransaction();
                }

                // Called only after commit; syncDatabase's lookups onComplete then queues the next
                // five requests.
                request.onComplete();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error is printed before being forwarded. The other pull methods forward
                // without printing.
                error.printStackTrace();
                request.onError(error);
            }
        });

        // Same 30-second policy as most pulls.
        r.setRetryPolicy(new DefaultRetryPolicy(30000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        _queue.add(r);

        return r;
    }

    /**
     * Pull the crew and staff details to be replaced in the local database.
     */
    public Request pullCrewAndStaff(JSONObject json, final ServiceRequest request) {
        final JsonRequestWithBearer r = new JsonRequestWithBearer(_context, Request.Method.POST, _server_url + "crew", json, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                SQLiteDatabase db = _databaseManager.getWritableDatabase();

                try {
                    // Crew, Staff and CrewStaff are all required arrays in the response.
                    JSONArray jsonCrew = response.getJSONArray("Crew");
                    JSONArray jsonStaff = response.getJSONArray("Staff");
                    JSONArray jsonCrewStaff = response.getJSONArray("CrewStaff");

                    List<CrewEntity> crewList = new ArrayList<>();
                    List<StaffEntity> staffList = new ArrayList<>();
                    List<CrewStaffEntity> crewStaffList = new ArrayList<>();

                    for(int i = 0; i < jsonCrew.length(); i++){

                        JSONObject jObj = jsonCrew.getJSONObject(i);

                        CrewEntity crew = new CrewEntity();
                        crew.ID = jObj.getInt("ID");
                        crew.Name = jObj.getString("Name");
                        crew.Active = jObj.getBoolean("IsActive");

                        crewList.add(crew);

                    }

                    for(int i = 0; i < jsonStaff.length(); i++){

                        JSONObject jObj = jsonStaff.getJSONObject(i);

                        StaffEntity staff = new StaffEntity();
                        staff.ID = jObj.getInt("ID");
                        staff.Forename = jObj.getString("FN");
                        staff.Surname = jObj.getString("SN");
                        staff.Active = jObj.getBoolean("IsActive");

                        staffList.add(staff);

                    }

                    for(int i = 0; i < jsonCrewStaff.length(); i++) {

                        JSONObject jObj = jsonCrewStaff.getJSONObject(i);

                        CrewStaffEntity cs = new CrewStaffEntity();
                        // CID and SID map to CrewID and StaffID for the crew-to-staff link rows.
                        cs.CrewID = jObj.getInt("CID");
                        cs.StaffID = jObj.getInt("SID");
                        cs.Active = jObj.getBoolean("IsActive");

                        crewStaffList.add(cs);
                    }

                    // Crews and staff are written before the link rows that reference them.
                    db.beginTransaction();

                    for(int i = 0; i < crewList.size(); i++) {
                        crewList.get(i).persist(db);
                    }

                    for(int i = 0; i < staffList.size(); i++) {
                        staffList.get(i).persist(db);
                    }

                    for(int i = 0; i < crewStaffList.size(); i++) {
                        crewStaffList.get(i).persist(db);
                    }

                    db.setTransactionSuccessful();

                    Log.d("SYNC", "Crew And Staff Finish");
                } catch (JSONException e) {
                    e.printStackTrace();
                    request.onError(e);
                    return;
                } finally {
                    if(db.inTransaction()) {
                        db.endTransaction();
                    }
                }

                // In syncDatabase this leads directly to the jobs request.
                request.onComplete();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.onError(error);
            }
        });

        r.setRetryPolicy(new DefaultRetryPolicy(30000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        _queue.add(r);

        return r;
    }

    /**
     * Each checklist in the response carries its own questions. Both are flattened into two lists
     * and persisted in one transaction.
     */
    public Request pullChecklists(JSONObject json, final ServiceRequest request) {

        final JsonRequestWithBearer r = new JsonRequestWithBearer(_context, Request.Method.POST, _server_url + "checklist", json, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                SQLiteDatabase db = _databaseManager.getWritableDatabase();

                try {

                    List<ChecklistEntity> checklists = new ArrayList<>();
                    List<ChecklistQuestionEntity> checklistQuestions = new ArrayList<>();

                    JSONArray jChecklists = response.getJSONArray("Checklists");

                    for(int i = 0; i < jChecklists.length(); i++) {

                        JSONObject jChecklist = jChecklists.getJSONObject(i);

                        ChecklistEntity checklist = new ChecklistEntity();
                        checklist.ID = jChecklist.getInt("ChecklistID");
                        checklist.Name = jChecklist.getString("Name");
                        checklist.IsVehicleChecklist = jChecklist.getBoolean("IsVehicleChecklist");
                        checklist.IsRiskAssessment = jChecklist.getBoolean("IsRiskAssessment");
                        checklist.IsActive = jChecklist.getBoolean("IsActive");
                        checklists.add(checklist);

                        // Every checklist must have a ChecklistQuestions array, even if empty, or
                        // the whole response fails.
                        JSONArray jQuestions = jChecklist.getJSONArray("ChecklistQuestions");

                        for(int j = 0; j < jQuestions.length(); j++) {

                            JSONObject jQuestion = jQuestions.getJSONObject(j);

                            ChecklistQuestionEntity checklistQuestion = new ChecklistQuestionEntity();
                            checklistQuestion.ID = jQuestion.getInt("ChecklistQuestionID");
                            // ChecklistID is read from the question itself rather than the
                            // enclosing checklist.
                            checklistQuestion.ChecklistID = jQuestion.getInt("ChecklistID");
                            checklistQuestion.Question = jQuestion.getString("Question");
                            checklistQuestion.IsActive = jQuestion.getBoolean("IsActive");

                            checklistQuestions.add(checklistQuestion);
                        }
                    }

                    // Checklists are persisted before their questions.
                    db.beginTransaction();

                    for(int i = 0; i < checklists.size(); i++)
                        checklists.get(i).persist(db);

                    for(int i = 0; i < checklistQuestions.size(); i++)
                        checklistQuestions.get(i).persist(db);

                    db.setTransactionSuccessful();
                } catch (JSONException e) {
                    e.printStackTrace();
                    request.onError(e);
                    return;
                } finally {
                    if(db.inTransaction())
                        db.endTransaction();
                }

                request.onComplete();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.onError(error);
            }
        });

        // Returned for syncDatabase to tag.
        r.setRetryPolicy(new DefaultRetryPolicy(30000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        _queue.add(r);

        return r;
    }

    /**
     * Get risk assessment questions from server
     */
    public Request pullRiskAssessmentItems(JSONObject json, final ServiceRequest serviceRequest) {
        // Risk assessment questions are parsed with a plain Gson instance, so the JSON keys must
        // match the entity's field names exactly.
        final JsonRequestWithBearer r = new JsonRequestWithBearer(_context, Request.Method.POST, _server_url + "riskassessment",
                json, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                List<RiskAssessmentQuestionEntity> riskAssessmentQuestions = new ArrayList<>();

                try {
                    // A missing Items array reports an error before the database is touched.
                    riskAssessmentQuestions = new Gson().fromJson(response.getJSONArray("Items").toString(), new TypeToken<ArrayList<RiskAssessmentQuestionEntity>>(){}.getType());
                } catch (JSONException e) {
                    Log.e("FMCONWAYRL", e.toString());
                    serviceRequest.onError(e);
                    return;
                }

                SQLiteDatabase db = _databaseManager.getWritableDatabase();
                // The transaction starts after parsing succeeds. Exceptions thrown by persist are
                // not caught here.
                db.beginTransaction();

                // IDs returned by the server, used below to find local questions that are no
                // longer sent.
                List<Integer> riskAssessmentQuestionIds = new ArrayList<>();
                for (RiskAssessmentQuestionEntity riskAssessmentQuestionEntity : riskAssessmentQuestions) {
                    riskAssessmentQuestionEntity.persist(db);
                    riskAssessmentQuestionIds.add(riskAssessmentQuestionEntity.ID);
                }

                // Deactivate local questions that the server no longer returns
                List<RiskAssessmentQuestionEntity> riskAssessmentQuestionEntities = RiskAssessmentQuestionEntity.get(db);
                // The scan runs only when the counts differ. For example, with 12 local rows and
                // 10 returned, the 2 IDs missing from the response are set inactive. With equal
                // counts, nothing is checked.
                if (riskAssessmentQuestionEntities.size() != riskAssessmentQuestions.size()) {
                    for (RiskAssessmentQuestionEntity riskAssessmentQuestionEntity : riskAssessmentQuestionEntities) {
                        if (!riskAssessmentQuestionIds.contains(riskAssessmentQuestionEntity.ID)) {
                            // Rows are deactivated, not deleted, so answers that refer to them
                            // stay linked.
                            riskAssessmentQuestionEntity.Active = false;
                            riskAssessmentQuestionEntity.persist(db);
                        }
                    }
                }

                // Commits both the upserts and the deactivations together.
                db.setTransactionSuccessful();
                db.endTransaction();

                // Called after commit; in syncDatabase this only advances progress.
                serviceRequest.onComplete();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                serviceRequest.onError(error);
            }
        });

        r.setRetryPolicy(new DefaultRetryPolicy(30000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        _queue.add(r);

        return r;
    }

    /**
     * Gets the briefing checklist questions from the server
     */
    public  Request pullBriefingChecklist (JSONObject json, final ServiceRequest serviceRequest) {
        // Briefing questions come from the briefingchecklist endpoint and are persisted without
        // any deactivation pass.
        final JsonRequestWithBearer r = new JsonRequestWithBearer(_context, Request.Method.POST, _server_url + "briefingchecklist",
                json, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                SQLiteDatabase db = _databaseManager.getWritableDatabase();
                // Here the transaction is opened before parsing, and a JSONException inside it
                // rolls back nothing because nothing was written yet.
                db.beginTransaction();

                try {
                    // Uses a plain Gson instance, so JSON keys must match the field names.
                    List<BriefingQuestionEntity> briefingQuestions = new Gson().fromJson(response.getJSONArray("Items").toString(), new TypeToken<ArrayList<BriefingQuestionEntity>>(){}.getType());

                    for(BriefingQuestionEntity briefingQuestionEntity : briefingQuestions) {
                        briefingQuestionEntity.persist(db);
                    }

                    db.setTransactionSuccessful();
                    // onComplete runs before the finally block commits. A listener that reads the
                    // questions straight away may not see them yet.
                    serviceRequest.onComplete();

                } catch (JSONException e) {
                    Log.e("FMCONWAYRL", e.toString());
                    serviceRequest.onError(e);
                } finally {
                    // Ends the transaction on every path and commits only if
                    // setTransactionSuccessful was reached.
                    db.endTransaction();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                serviceRequest.onError(error);
            }
        });

        r.setRetryPolicy(new DefaultRetryPolicy(30000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        _queue.add(r);

        return r;
    }

    /**
     * Gets the EOD vehicle checklist questions from the server
     */
    public Request pullEodVehicleChecklist(JSONObject json, final ServiceRequest serviceRequest) {
        // Same flow as pullVehicleChecklist, except that each question is marked isEod and the
        // deactivation check compares against get(db, true).
        final JsonRequestWithBearer r = new JsonRequestWithBearer(_context, Request.Method.POST, _server_url + "vehicleeodchecklist",
                json, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                List<VehicleChecklistQuestionsEntity> vehicleChecklistQuestions = new ArrayList<>();

                try {
                    // A missing Items array reports an error before the database is touched.
                    vehicleChecklistQuestions = new Gson().fromJson(response.getJSONArray("Items").toString(), new TypeToken<ArrayList<VehicleChecklistQuestionsEntity>>(){}.getType());
                } catch (JSONException e) {
                    Log.e("FMCONWAYRL", e.toString());
                    serviceRequest.onError(e);
                    return;
                }

                SQLiteDatabase db = _databaseManager.getWritableDatabase();
                db.beginTransaction();

                List<Integer> vehicleChecklistQuestionIds = new ArrayList<>();
                for (VehicleChecklistQuestionsEntity vehicleChecklistQuestionsEntity : vehicleChecklistQuestions) {
                    // isEod is set on every parsed question before persisting, so rows from this
                    // endpoint are stored with the flag.
                    vehicleChecklistQuestionsEntity.isEod = true;
                    vehicleChecklistQuestionsEntity.persist(db);
                    vehicleChecklistQuestionIds.add(vehicleChecklistQuestionsEntity.ID);
                }

                // Deactivate local questions that the server no longer returns
                List<VehicleChecklistQuestionsEntity> vehicleChecklistQuestionsEntities = VehicleChecklistQuestionsEntity.get(db, true);
                // The count comparison uses the list from get(db, true). Deactivation runs only
                // when that count differs from the response size.
                if (vehicleChecklistQuestionsEntities.size() != vehicleChecklistQuestions.size()) {
                    for (VehicleChecklistQuestionsEntity vehicleChecklistQuestionsEntity : vehicleChecklistQuestionsEntities) {
                        if (!vehicleChecklistQuestionIds.contains(vehicleChecklistQuestionsEntity.ID)) {
                            vehicleChecklistQuestionsEntity.Active = false;
                            vehicleChecklistQuestionsEntity.persist(db);
                        }
                    }
                }

                // Commits the upserts and deactivations together before reporting completion.
                db.setTransactionSuccessful();
                db.endTransaction();

                serviceRequest.onComplete();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                serviceRequest.onError(error);
            }
        });

        r.setRetryPolicy(new DefaultRetryPolicy(30000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        _queue.add(r);

        return r;
    }

    /**
     * Gets the vehicle checklist questions from the server
     */
    public Request pullVehicleChecklist(JSONObject json, final ServiceRequest serviceRequest) {
        // Start-of-day vehicle checklist questions; the same upsert-then-deactivate pattern as
        // risk assessment questions.
        final JsonRequestWithBearer r = new JsonRequestWithBearer(_context, Request.Method.POST, _server_url + "vehiclechecklist",
                json, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                List<VehicleChecklistQuestionsEntity> vehicleChecklistQuestions = new ArrayList<>();

                try {
                    // Parsed with a plain Gson instance, so the entity's field names must match
                    // the JSON keys.
                    vehicleChecklistQuestions = new Gson().fromJson(response.getJSONArray("Items").toString(), new TypeToken<ArrayList<VehicleChecklistQuestionsEntity>>(){}.getType());
                } catch (JSONException e) {
                    Log.e("FMCONWAYRL", e.toString());
                    serviceRequest.onError(e);
                    return;
                }

                SQLiteDatabase db = _databaseManager.getWritableDatabase();
                db.beginTransaction();

                List<Integer> vehicleChecklistQuestionIds = new ArrayList<>();
                for (VehicleChecklistQuestionsEntity vehicleChecklistQuestionsEntity : vehicleChecklistQuestions) {
                    vehicleChecklistQuestionsEntity.persist(db);
                    vehicleChecklistQuestionIds.add(vehicleChecklistQuestionsEntity.ID);
                }

                // Deactivate local questions that the server no longer returns
                List<VehicleChecklistQuestionsEntity> vehicleChecklistQuestionsEntities = VehicleChecklistQuestionsEntity.get(db);
                // Compares against get(db) without the EOD flag. The scan runs only when the
                // counts differ.
                if (vehicleChecklistQuestionsEntities.size() != vehicleChecklistQuestions.size()) {
                    for (VehicleChecklistQuestionsEntity vehicleChecklistQuestionsEntity : vehicleChecklistQuestionsEntities) {
                        if (!vehicleChecklistQuestionIds.contains(vehicleChecklistQuestionsEntity.ID)) {
                            vehicleChecklistQuestionsEntity.Active = false;
                            vehicleChecklistQuestionsEntity.persist(db);
                        }
                    }
                }

                db.setTransactionSuccessful();
                db.endTransaction();

                serviceRequest.onComplete();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                serviceRequest.onError(error);
            }
        });

        r.setRetryPolicy(new DefaultRetryPolicy(30000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        _queue.add(r);

        return r;
    }

    public void sendVehicleChecklistFailureEmail(JSONObject checklistFailureJson, ServiceRequest request) throws JSONException {

        // Blocking post of a caller-built JSON body. Every exception is caught and passed to
        // onError, so the declared JSONException is never thrown.
        try {
            Log.d("SYNC", "Sending Vehicle Checklist Failure Email");

            // Posts to vehiclechecklistemail with the same headers and five-minute timeout as the
            // other JSON posts.
            URL url = new URL(_server_url + "vehiclechecklistemail");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Authorization", "Bearer " + User.getAuthenticationToken(_context).BearerToken);
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setReadTimeout(300000);
            conn.connect();

            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8));

            writer.write(checklistFailureJson.toString());

            writer.flush();
            writer.close();

            int statusCode = conn.getResponseCode();

            Log.d("SYNC", "ResponseCode: " + statusCode);

            // A non-200 code becomes an exception carrying the code and the body, which the catch
            // routes to onError.
            if (statusCode != HttpURLConnection.HTTP_OK) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                StringBuilder builder = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                Log.e("SYNC", builder.toString());

                reader.close();

                throw new Exception("Failed to communicate with server. Response Code: " + statusCode
                        + " Response: " + builder.toString());
            }

            // Completion is reported only for HTTP 200.
            request.onComplete();

        } catch (Exception e) {
            // Also receives network exceptions, including a missing token.
            request.onError(e);
        }
    }

    public Request pullJobs(final ServiceRequest request, final int crewID) {

        // Jobs are requested with no body. The Authorization header is also set explicitly in
        // getHeaders below.
        JsonObjectRequest r = new JsonRequestWithBearer(_context, Request.Method.POST, _server_url + "job", null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                SQLiteDatabase db = _databaseManager.getWritableDatabase();

                try {
                    // The Jobs array is required before the transaction begins.
                    JSONArray jsonJobs = response.getJSONArray("Jobs");

                    // One transaction covers the cleanup and every job's writes, so a failure
                    // partway restores the previous jobs.
                    db.beginTransaction();

                    // Jobs without a DRS are cleared first, so jobs the server no longer returns
                    // disappear unless a DRS still refers to them.
                    JobEntity.deleteJobsWithoutDRS(db);

                    //Loop through jobs
                    for(int j = 0; j < jsonJobs.length(); j++) {
                        JSONObject jsonJob = jsonJobs.getJSONObject(j);

                        JobEntity job = new JobEntity();
                        job.ID = jsonJob.getInt("ID");
                        Log.d("Job", "" + job.ID);
                        // CrewID comes from the argument, not the response, tying every returned
                        // job to the requesting crew.
                        job.CrewID = crewID;

                        // BriefingSheet is a JSON string inside the job and is parsed separately
                        // with Utils.getGson.
                        JobBriefingSheet briefingSheet = Utils.getGson()
                                .fromJson(jsonJob.getString("BriefingSheet"), JobBriefingSheet.class);

                        //Briefing Sheet
                        briefingSheet.setID(job.ID);
                        // The sheet takes the job's ID before being persisted, keying briefing
                        // data one-to-one with jobs.
                        briefingSheet.persist(db);

                        job.Customer = jsonJob.getString("Customer");
                        // Start and End are parsed through DateFormatters.getServerTime.
                        job.StartDate = DateFormatters.getServerTime(jsonJob.getString("Start"));
                        job.EndDate = DateFormatters.getServerTime(jsonJob.getString("End"));
                        job.OrderID = jsonJob.getInt("OrderID");
                        job.OrderNo = jsonJob.getString("OrderNo");
                        job.Site = jsonJob.getString("Site");
                        job.TelNo = jsonJob.getString("Tel");
                        job.MaterialSpec = jsonJob.getString("Material");
                        job.Info = jsonJob.getString("Info");
                        job.VisitsRequired = jsonJob.getString("Visits");
                        job.CustomerOrderNo = jsonJob.getString("CustomerOrderNo");

                        // TermMaintenance is optional; when absent the job keeps its default
                        // TermOfMaintenance.
                        if(jsonJob.has("TermMaintenance"))
                            job.TermOfMaintenance = jsonJob.getBoolean("TermMaintenance");

                        //Get job documents and order documents
                        List<JobDocument> jobDocuments = Utils.getGson()
                                .fromJson(jsonJob.getString("JobDocuments"), new TypeToken<ArrayList<JobDocument>>() {}.getType());

                        // Both document lists arrive as JSON strings and are parsed with Gson into
                        // lists.
                        List<OrderDocument> orderDocuments = Utils.getGson()
                                .fromJson(jsonJob.getString("OrderDocuments"), new TypeToken<ArrayList<OrderDocument>>() {}.getType());

                        // Each document is fetched by its own queued request, outside this
                        // transaction. onComplete can fire before any document has been
                        // downloaded.
                        for (JobDocument jobDocument : jobDocuments) {
                            pullJobDocument(jobDocument.getId(), job.ID);
                        }

                        for (OrderDocument orderDocument : orderDocuments) {
                            pullOrderDocument(orderDocument.getId(), job.OrderID);
                        }

                        // These three fields are fixed values, not taken from the response.
                        job.Surface = "[surface]";
                        job.AccessOnSite = "Yes";
                        job.EmailOnStart = false;

                        // Read before the staff and vehicle writes so a missing BOQ fails the job
                        // before any of its rows are touched.
                        JSONArray jsonBoq = jsonJob.getJSONArray("BOQ");

                        //Staff
                        JobStaffEntity.delete(job.ID, db);
                        // Staff links are replaced wholesale: the delete above clears the job's
                        // rows, then each staff ID from the array is inserted.
                        JSONArray jsonStaff = jsonJob.getJSONArray("Staff");
                        for(int l = 0; l < jsonStaff.length(); l++) {
                            JobStaffEntity js = new JobStaffEntity();
                            js.jobID = job.ID;
                            js.staffID = jsonStaff.getInt(l);
                            js.persist(db);
                        }

                        //Vehicles
                        JobVehicleEntity.delete(job.ID, db);
                        // Vehicle links are replaced the same way, each with its start and end
                        // mileage.
                        JSONArray jsonVehicles = jsonJob.getJSONArray("Vehicles");
                        for(int l = 0; l < jsonVehicles.length(); l++) {
                            JobVehicleEntity js = new JobVehicleEntity();
                            js.jobID = job.ID;
                            js.vehicleID = jsonVehicles.getJSONObject(l).getInt("VehicleID");
                            js.StartMileage = jsonVehicles.getJSONObject(l).getInt("StartMileage");
                            js.EndMileage = jsonVehicles.getJSONObject(l).getInt("EndMileage");
                            js.persist(db);
                        }

                        // The job row is written after its links, all inside the same transaction.
                        job.persist(db);

                        //Save BoQ ids
                        List<Integer> boqs = new ArrayList<>();
                        for(int k = 0; k < jsonBoq.length(); k++) {
                            boqs.add(jsonBoq.getInt(k));
                        }

                        // BoQ IDs are replaced by deleting the job's existing rows and
                        // bulk-inserting the new list.
                        BofQEntity.deleteAll(job.ID, db);
                        BofQEntity.insertLarge(job.ID, boqs, db);
                    }

                    // Marks everything for commit. The listener below runs before the finally
                    // block commits it.
                    db.setTransactionSuccessful();
                    request.onComplete();
                } catch (Exception e) {
                    // Catches every exception, including Gson runtime errors, so one bad job rolls
                    // back the whole pull.
                    request.onError(e);
                } finally {
                    // Ends the transaction on every path; it commits only when
                    // setTransactionSuccessful was reached.
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                request.onError(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Reads the token when Volley builds the headers, so a token refreshed after
                // queueing is still used.
                headers.put("Authorization", "Bearer " + User.getAuthenticationToken(ServiceManager.this._context).BearerToken);
                return headers;
            }
        };

        // Two minutes and zero retries; a timeout fails the jobs step at once.
        r.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        _queue.add(r);

        return r;
    }

    private void pullOrderDocument(int documentId, final int orderID) {

        // Downloads one order document by ID with GET. Failures are only logged, and the caller
        // has no way to learn about them.
        JsonObjectRequest r = new JsonRequestWithBearer(_context, Request.Method.GET, _server_url + "orderdocument/" + documentId, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                SQLiteDatabase db = _databaseManager.getWritableDatabase();

                try {
                    // The document arrives as a JSON string under Document, including its file
                    // bytes, and the row is persisted before the file is written.
                    OrderDocument fileDocument = Utils.getGson().fromJson(response.getString("Document"), OrderDocument.class);
                    fileDocument.setOrderID(orderID);
                    fileDocument.persist(db);

                    // Files go under the app's private files directory plus the job_documents_path
                    // resource, shared with job documents.
                    String downloadDirectory = _context.getFilesDir() + _context.getString(R.string.job_documents_path);
                    File directory = new File(downloadDirectory);

                    // mkdirs is tried only when the directory is missing, and writing is skipped
                    // when it cannot be created.
                    boolean directoryExists = directory.exists();
                    if (!directoryExists) {
                        directoryExists = directory.mkdirs();
                    }

                    if (directoryExists) {
                        // The stored filename from the server decides the file's name within the
                        // documents directory.
                        File file = new File(_context.getFilesDir() + _context.getString(R.string.job_documents_path), fileDocument.getStoredFilename());

                        // A name that resolves outside the directory is skipped, and so is an
                        // existing file. For example, a stored name of ../x.pdf is not written,
                        // and a document fetched twice keeps its first file.
                        if (isInDirectory(directory, file) && !file.exists()) {
                          // createNewFile returns false if the file appeared in the meantime, so
                          // the data is then not written.
                          if (file.createNewFile()) {
                              BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                              try {
                                  bos.write(fileDocument.getData());
                                  bos.flush();
                              } finally {
                                  bos.close();
                              }
                          }
                        }
                    }

                } catch (JSONException | IOException e) {
                    // A failed write leaves the document row persisted without its file.
                    Log.e("FMCONWAYRL", "Error downloading order document: " + documentId + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("FMCONWAYRL", "Error downloading order document: " + documentId + error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + User.getAuthenticationToken(ServiceManager.this._context).BearerToken);
                return headers;
            }
        };

        r.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        _queue.add(r);
    }

    private void pullJobDocument(int documentId, final int jobID) {

        // Same flow as pullOrderDocument, keyed by job instead of order, writing into the same
        // directory.
        JsonObjectRequest r = new JsonRequestWithBearer(_context, Request.Method.GET, _server_url + "jobdocument/" + documentId, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                SQLiteDatabase db = _databaseManager.getWritableDatabase();

                try {
                    JobDocument fileDocument = Utils.getGson().fromJson(response.getString("Document"), JobDocument.class);
                    fileDocument.setJobID(jobID);
                    // The job ID is set on the document before it is persisted.
                    fileDocument.persist(db);

                    String downloadDirectory = _context.getFilesDir() + _context.getString(R.string.job_documents_path);
                    File directory = new File(downloadDirectory);

                    boolean directoryExists = directory.exists();
                    if (!directoryExists) {
                        directoryExists = directory.mkdirs();
                    }

                    if (directoryExists) {
                        // Job and order documents share one directory, so their stored filenames
                        // must not collide.
                        File file = new File(_context.getFilesDir() + _context.getString(R.string.job_documents_path), fileDocument.getStoredFilename());

                        // Same containment and no-overwrite checks as for order documents.
                        if (isInDirectory(directory, file) && !file.exists()) {
                            if (file.createNewFile()) {
                                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                                try {
                                    bos.write(fileDocument.getData());
                                    bos.flush();
                                } finally {
                                    bos.close();
                                }
                            }
                        }
                    }

                } catch (JSONException | IOException e) {
                    Log.e("FMCONWAYRL", "Error downloading job document: " + documentId + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("FMCONWAYRL", "Error downloading job document: " + documentId + error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + User.getAuthenticationToken(ServiceManager.this._context).BearerToken);
                return headers;
            }
        };

        r.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        _queue.add(r);
    }

    private static boolean isInDirectory(File directory, File file) throws IOException {
        // Canonical paths resolve .. segments and symbolic links before comparison.
        String base = directory.getCanonicalPath();
        String path = file.getCanonicalPath();
        // A trailing separator is added to the base so that /a/docs2/f is not treated as inside
        // /a/docs.
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Send an image to the server.
     */
    private void sendImage(Bitmap bitmap, String filename, String fileType, String description, int serverTypeId, String serverID) throws IOException {
        // Uploads one bitmap as a hand-written multipart form. On a non-200 reply it throws
        // IOException with the server's error text, and the bitmap is recycled on success and on
        // failure alike.
        URL connectURL = new URL(_server_url + "file");

        // The header carries the boundary, and the body uses "--" + boundary to separate parts.
        final String CONTENT_TYPE = "multipart/form-data;boundary=";
        // The boundary must not appear in any field value or in the PNG bytes, or the server will
        // split the body wrongly.
        final String BOUNDARY = "*****";

        HttpURLConnection conn =(HttpURLConnection)connectURL.openConnection();
        try {
            // Caching is disabled so the POST is never answered from a cache.
            conn.setUseCaches(false);
            conn.setDoOutput(true);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "Bearer " + User.getAuthenticationToken(_context).BearerToken);
            conn.setRequestProperty("Cache-Control", "no-cache");
            // The boundary in this header must match the one written into the body.
            conn.setRequestProperty("Content-Type", CONTENT_TYPE+BOUNDARY);
            conn.setReadTimeout(180000);

            conn.connect();


            // writeBytes keeps only the low byte of each char, so text fields are exact only for
            // characters below 256.
            DataOutputStream dos=new DataOutputStream( conn.getOutputStream() );
            // Four text parts come first: serverID, serverTypeID, fileType and description, each
            // with the part header, a blank line, the value and CRLF.
            dos.writeBytes("--" + BOUNDARY + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"serverID\"" + "\r\n");
            dos.writeBytes("\r\n");
            // serverID is the SID taken from the synced JSON, linking the file to the server
            // record.
            dos.writeBytes(serverID);
            dos.writeBytes("\r\n");
            dos.flush();

            dos.writeBytes("--" + BOUNDARY + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"serverTypeID\"" + "\r\n");
            dos.writeBytes("\r\n");
            dos.writeBytes(String.valueOf(serverTypeId));
            dos.writeBytes("\r\n");
            dos.flush();

            dos.writeBytes("--" + BOUNDARY + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"fileType\"" + "\r\n");
            dos.writeBytes("\r\n");
            dos.writeBytes(fileType);
            dos.writeBytes("\r\n");
            dos.flush();

            dos.writeBytes("--" + BOUNDARY + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"description\"" + "\r\n");
            dos.writeBytes("\r\n");
            dos.writeBytes(description);
            dos.writeBytes("\r\n");
            dos.flush();

            dos.writeBytes("--" + BOUNDARY + "\r\n");
            // The file part uses the upload filename both as the field name and as the filename
            // attribute.
            dos.writeBytes("Content-Disposition: form-data; name=\"" + filename + "\";filename=\"" + filename + "\"\r\n");
            dos.writeBytes("\r\n");
            dos.flush();

            Log.d("SYNC", "Sending bytes...");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

            Log.d("SYNC", "Sending " + baos.toByteArray().length + " bytes.");
            dos.write(baos.toByteArray());
            dos.flush();
            Log.d("SYNC", "Bytes sent.");

            // CRLF ends the file part, and the closing boundary with a trailing "--" ends the
            // form.
            dos.writeBytes("\r\n");

            dos.writeBytes("--" + BOUNDARY + "--\r\n");
            dos.flush();

            dos.close();
            baos.close();
            // The bitmap is unusable after this, so callers must pass one they no longer need.
            // synchronize decodes a fresh bitmap for each signature.
            bitmap.recycle();

            Log.d("SYNC", "Waiting for response.");
            // Reading the code waits for the server to finish processing the upload.
            int responseCode = conn.getResponseCode();
            Log.d("SYNC", "File send status: " + responseCode);
            // Any code other than 200 throws, which stops the caller's loop for the remaining
            // images.
            if(responseCode != HttpURLConnection.HTTP_OK) {
                //Fetches the error message
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                String errorMessage = "";

                String line;
                while ((line = reader.readLine()) != null) {
                    errorMessage += line;
                }

                reader.close();

                throw new IOException(errorMessage);
            }

        } finally {
            // conn is assigned before the try, so the null check always passes; the connection is
            // closed on every path.
            if(conn != null)
                conn.disconnect();
        }

    }

    /**
     * Loads the image at the file path and sends it to the server. If the image cannot be loaded,
     * the failure is logged and nothing is sent.
     */
    private void sendImage(String filePath, String filename, String fileType, String description, int serverTypeId, String serverID) throws IOException {
        // Loads the file downsampled toward 600×600 and uploads it. When loading fails, a
        // diagnostic error is logged through TApplication and the method returns without throwing,
        // so callers go on with the next image.
        Bitmap image = null;
        // Keeps any decode failure so its message can be added to the diagnostic.
        Throwable ex = null;

        try {
            BitmapFactory.Options bo = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile only fills in the dimensions and allocates
            // no pixel memory.
            bo.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, bo);

            // Target bounds passed to Utils.calculateInSampleSize, which picks the subsampling
            // factor.
            int MAX_HEIGHT = 600;
            int MAX_WIDTH = 600;

            // inSampleSize decimates the image during decode. For example, a factor of 4 turns a
            // 2400×1600 photo into 600×400.
            bo.inSampleSize = Utils.calculateInSampleSize(bo, MAX_WIDTH, MAX_HEIGHT);

            bo.inJustDecodeBounds = false;
            // The second decode allocates pixels at the reduced size. It returns null when the
            // file cannot be decoded.
            image = BitmapFactory.decodeFile(filePath, bo);
        } catch(Throwable e) {
            // Catches Throwable so an OutOfMemoryError during decode is also reported as a load
            // failure.
            ex = e;
        }

        // A null image, from a missing file, unreadable data or a caught error, takes the
        // diagnostic branch instead of uploading.
        if(image != null) {
            sendImage(image, filename, fileType, description, serverTypeId, serverID);
        } else {

            // File facts are collected only for the error text, to show why the load failed.
            File file = new File(filePath);
            boolean exists = file.exists();
            boolean canRead = file.canRead();
            long length = file.length();
            long lastModified = file.lastModified();

            boolean hasReadExternal = ActivityCompat.checkSelfPermission(_context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            // The message lists the path, existence, readability, size and modification time in
            // one line, followed by the permission state.
            String genericError = "Failed to load image at " + filePath + " [Exists: " + exists + ", Can read: " + canRead + ", File size: " + length + ", Last modified: " + lastModified + "]";
            genericError += "\n\n-- permissions --\n";
            genericError += "ReadExternalStorage Granted: " + hasReadExternal +"\n";

            if(ex != null) {
                genericError += "\n-- decodeFile exception --\n" + ex.getMessage();
            }

            // Wrapped in a NullPointerException only to pass the text through
            // TApplication.LogError. Nothing is thrown to the caller.
            TApplication.LogError(new NullPointerException(genericError), _context);
        }
    }

    /**
     * Sets up first run requests
     */
    public class FirstRunServiceRequest implements ServiceRequest {

        /**
         * Holds the sync's status listener so any step's failure reaches it. Inner class, so each
         * instance is tied to its ServiceManager.
         */
        final ServiceRequestWithStatus _request;
        /**
         * May be null; firstRunError checks before calling it.
         */
        OnErrorListener _errorListener;

        /**
         * syncDatabase passes one status listener and one error listener to every step it creates.
         */
        public FirstRunServiceRequest(ServiceRequestWithStatus request, OnErrorListener errorListener) {
            _request = request;
            _errorListener = errorListener;
        }

        /**
         * Intentionally empty; each syncDatabase step overrides it to log and advance progress.
         */
        @Override
        public void onComplete() {
        }

        /**
         * Logs the error, then forwards it through firstRunError.
         */
        @Override
        public void onError(Throwable error) {
            FMLogger.Error(error);
            firstRunError(error);
        }

        /**
         * Tells the status listener about the failure first, then cancels the remaining tagged
         * sync requests.
         */
        private void firstRunError(final Throwable error) {
            FMLogger.Error(error);
            _request.onError(error);
            // Runs on every failing step, so the cancel may run several times during one sync.
            if(_errorListener != null)
                _errorListener.onError();
        }
    }
}
