/*
 * Sends HTTP requests to a profile service and a web service, each from a newly started background
 * thread, and passes the status code and body text to a ServerAPICallback.ServerResult. The two
 * client-record queries use fixed URLs, while login, queryCredit and queryProfile append paths to
 * a base address passed in, so that base must end with a slash. initialTransaction and
 * reportTransaction both go through a private helper that reads the base address from
 * AppPreferences, builds a JSON record of device and preference data, and POSTs it; a null payload
 * first resets the application's UUID, and later reports carry whatever UUID is current. Callbacks
 * run on the worker thread, so a UI caller must switch threads itself. Local failures are reported
 * as status 400, carrying the exception cause's message or else the exception's own message.
 */
package com.quanonix.mobileinspector.server;

import android.content.Context;
import android.os.Build;

import com.quanonix.mobileinspector.app.AppPreferences;
import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.utility.assistant.Logger;
import com.quanonix.mobileinspector.ui.FuncTestApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ServerAPI {
    /**
     * Uses the runtime class's simple name, so a subclass would log under its own name rather than
     * this one.
     */
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Only queryCredit assigns this field; the other methods declare a local connection that
     * shadows it.
     */
    private HttpURLConnection connection;

    /**
     * Issues a GET to a fixed query URL and returns the status with the body lines joined, without
     * separators, into one string.
     */
    public void queryQASN(final ServerAPICallback.ServerResult callback) {
        Logger.d(TAG, "queryQASN");
        Thread requestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL("http://profiles.example/profiles/clients/_find?criteria=%7B%22_id%22%3A%22QA_CLIENT_ID%22%7D");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    // The status is fetched before choosing a stream because getInputStream throws
                    // for codes of 400 and above; a 404, for example, reads the error stream,
                    // while a 200 reads the normal one.
                    int responseCode = connection.getResponseCode();
                    InputStream body = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(body != null ? body : new ByteArrayInputStream(new byte[0])));
                    StringBuffer sb = new StringBuffer();
                    String inputLine;
                    // readLine strips line terminators, so a multi-line JSON reply arrives as one
                    // line with the breaks removed.
                    while ((inputLine = br.readLine()) != null) {
                        sb.append(inputLine);
                    }
                    br.close();
                    String rtn = sb.toString();
                    callback.onServerResult(responseCode, rtn);
                    return;
                } catch (IllegalArgumentException e) {
                    Logger.e(TAG, "URL is wrong, " + e);
                    // A null cause falls back to the exception's own message, which itself may be
                    // null, so callers must accept a null text.
                    callback.onServerResult(HttpURLConnection.HTTP_BAD_REQUEST, e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    // Connection failures and malformed URLs land here and are reported as 400, so
                    // a caller cannot tell a real server 400 from a local failure by the code
                    // alone.
                    callback.onServerResult(HttpURLConnection.HTTP_BAD_REQUEST, e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
                    return;
                }

            }
        }); // end of network connection thread
        requestThread.start();
    }

    /**
     * Same request flow as queryQASN, differing only in the client criteria embedded in the fixed
     * URL.
     */
    public void querySN(final ServerAPICallback.ServerResult callback) {
        Logger.d(TAG, "querySN");
        Thread requestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL("http://profiles.example/profiles/clients/_find?criteria=%7B%22_id%22%3A%22CLIENT_ID%22%7D");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");

                    int responseCode = connection.getResponseCode();
                    InputStream body = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(body != null ? body : new ByteArrayInputStream(new byte[0])));
                    StringBuffer sb = new StringBuffer();
                    String inputLine;
                    while ((inputLine = br.readLine()) != null) {
                        sb.append(inputLine);
                    }
                    br.close();

                    String rtn = sb.toString();
                    callback.onServerResult(responseCode, rtn);
                    return;
                } catch (IllegalArgumentException e) {
                    Logger.e(TAG, "URL is wrong, " + e);
                    callback.onServerResult(HttpURLConnection.HTTP_BAD_REQUEST, e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onServerResult(HttpURLConnection.HTTP_BAD_REQUEST, e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
                    return;
                }

            }
        }); // end of network connection thread
        requestThread.start();
    }

    /**
     * POSTs a JSON body with username and password to the base address plus "api/auth/"; a base
     * ending ".../v1/" yields ".../v1/api/auth/".
     */
    public void login(final String Url,final String username, final String password, final ServerAPICallback.ServerResult callback) {
        Logger.d(TAG, "login url= " + Url + "username: " + username);
        Thread requestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String loginUrl = Url + "api/auth/";
                try {
                    URL url = new URL(loginUrl);

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // Reads stalling past 15 seconds or connects past 30 seconds throw a timeout
                    // exception, which the catch below reports as 400.
                    connection.setReadTimeout(15000);
                    connection.setConnectTimeout(30000);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Content-Type", "application/json; ; charset=UTF-8");
                    connection.setRequestProperty("Accept","application/json");
                    connection.setRequestMethod("POST");
                    // Every setter above must come before connect(), since changing them
                    // afterwards throws IllegalStateException; doOutput was set first so
                    // getOutputStream still works after connecting.
                    connection.connect();

                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("username", username);
                    jsonObject.put("password", password);

                    OutputStream os = connection.getOutputStream();
                    // No charset is given, so the platform default is used, which is UTF-8 on
                    // Android.
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
                    bw.write(jsonObject.toString());
                    bw.flush();
                    bw.close();
                    os.close();

                    String rtn = "";
                    // Only exactly 200 reads a body; any other status, including other 2xx codes
                    // such as 201, gives an empty string with the real code.
                    int res  = connection.getResponseCode();
                    if (res == HttpURLConnection.HTTP_OK) {
                        InputStream is = connection.getInputStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        StringBuffer sb = new StringBuffer();
                        String inputLine;

                        while ((inputLine = br.readLine()) != null) {
                            sb.append(inputLine);
                            // Each line is followed by a carriage return, so a body "a\nb" becomes
                            // "a\rb\r".
                            sb.append('\r');
                        }
                        rtn = sb.toString();
                    }else{
                        Logger.e(TAG, "login fail: " + res);
                    }
                    callback.onServerResult(res, rtn);

                    Logger.d(TAG, "login, res= " + res + ", rtn= " + rtn);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onServerResult(HttpURLConnection.HTTP_BAD_REQUEST, e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
                }
            }
        }); // end of network connection thread
        requestThread.start();
    }

    /**
     * GETs base plus "api/availablecredit/" then product id and company id, each followed by a
     * slash.
     */
    public void queryCredit(final String Url,final String productid, final String companyid, final ServerAPICallback.ServerResult callback) {
        Logger.d(TAG, "queryCredit, url= " + Url + ", productid= " + productid +", company= " + companyid);
        Thread requestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(Url + "api/availablecredit/" + productid +"/"+companyid +"/");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    // The body is read before the status code; getResponseCode below returns the
                    // code already received for this exchange.
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuffer sb = new StringBuffer();
                    String inputLine;
                    while ((inputLine = br.readLine()) != null) {
                        sb.append(inputLine);
                    }
                    br.close();
                    int responseCode = connection.getResponseCode();
                    String rtn = sb.toString();
                    callback.onServerResult(responseCode, rtn);
                    return;
                } catch (IllegalArgumentException e) {
                    Logger.e(TAG, "URL is wrong, " + e);
                    callback.onServerResult(400, e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onServerResult(400, e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
                    return;
                }

            }
        }); // end of network connection thread
        requestThread.start();
    }


    /**
     * Expects obj to hold a "client" object with string fields productid and company; for "P1" and
     * "C2" the path ends "getfeaturesettings/P1/C2/".
     */
    public void queryProfile(final String Url,final JSONObject obj, final ServerAPICallback.ServerResult callback) {
        Logger.d(TAG, "queryProfile url= " + Url + ", Obj: " + obj);
        Thread requestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String qpUrl = Url + "api/pdt/mobileinspector/getfeaturesettings/";
                try {
                    // A missing "client" key or field throws JSONException, and a null obj throws
                    // NullPointerException; both are caught below and reported as 400.
                    JSONObject clientobj = obj.getJSONObject("client");
                    URL url = new URL(qpUrl + clientobj.getString("productid") +"/" + clientobj.getString("company") +"/");

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");

                    int responseCode = connection.getResponseCode();
                    InputStream body = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(body != null ? body : new ByteArrayInputStream(new byte[0])));
                    StringBuffer sb = new StringBuffer();
                    String inputLine;

                    while ((inputLine = br.readLine()) != null) {
                        sb.append(inputLine);
                    }
                    br.close();
                    String rtn = sb.toString();
                    callback.onServerResult(responseCode, rtn);
                    return;



                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onServerResult(HttpURLConnection.HTTP_BAD_REQUEST, e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
                    return;
                }
            }
        }); // end of network connection thread
        requestThread.start();
    }


    /**
     * Passing a null payload makes the helper reset the UUID and send result 2, starting a new
     * transaction record.
     */
    public void initialTransaction(final Context ctx, final ServerAPICallback.ServerResult callback) {
        reportTransaction("insert/", ctx, null,callback);


    }

    /**
     * obj must contain a RESULT_VALUE object, otherwise getJSONObject throws and the callback
     * receives 400.
     */
    public void reportTransaction(final Context ctx, final JSONObject obj, final ServerAPICallback.ServerResult callback) {
        reportTransaction("updateresult/", ctx, obj,callback);
    }

    /**
     * The url parameter is only a path suffix appended to the stored web service address.
     */
    private void reportTransaction(final String url, final Context ctx, final JSONObject obj, final ServerAPICallback.ServerResult callback) {


        Thread requestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String rtn = "";
                // With no stored address this yields just the suffix, for example "insert/", which
                // has no protocol, so new URL throws and the callback gets 400.
                String rptUrl = AppPreferences.get(ctx, AppPreferences.PREF.WEB_SERVICE_URL, "")  + url;
                Logger.d(TAG, "reportTransaction url= " + rptUrl + ", Obj: " + obj);
                JSONObject jsonObject = new JSONObject();
                try {

                    // a new transaction starts with a fresh UUID
                    if (obj == null) {
                        ((FuncTestApplication) ctx.getApplicationContext()).resetUUID();
                    }

                    // From here on the name url refers to this java.net.URL, shadowing the String
                    // parameter used above.
                    URL url = new URL(rptUrl);

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setReadTimeout(15000);
                    connection.setConnectTimeout(30000);

                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);

                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    connection.setRequestProperty("Accept", "application/json");

                    // The UUID is read after the possible reset, so an insert carries the new id
                    // and each update carries the id then current.
                    String key = ((FuncTestApplication) ctx.getApplicationContext()).getUUID();
                    jsonObject.put("uuid", key);

                    jsonObject.put("productid", AppPreferences.get(ctx, AppPreferences.PREF.PRODUCT, ""));
                    jsonObject.put("solutionid", AppPreferences.get(ctx, AppPreferences.PREF.SOLUTION, ""));
                    jsonObject.put("company", AppPreferences.get(ctx, AppPreferences.PREF.COMPANY, ""));
                    jsonObject.put("operator", AppPreferences.get(ctx, AppPreferences.PREF.OPERATOR, ""));
                    jsonObject.put("site", AppPreferences.get(ctx, AppPreferences.PREF.SITE, ""));

                    jsonObject.put("timeCreated", Assistant.getISOTime());
                    jsonObject.put("sourceMake", Build.MANUFACTURER);
                    jsonObject.put("sourceModel", Build.MODEL);
                    jsonObject.put("osversion", Build.VERSION.RELEASE); // release version
                    // getPackageInfo throws NameNotFoundException if the package cannot be found;
                    // the broad catch reports that as 400.
                    jsonObject.put("clientVer", ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
                    jsonObject.put("MacAddress", Assistant.getMACAddress(ctx));
                    jsonObject.put("errorCode", "1");

                    // On Android 10 and later both the ESN and ocr_deviceid come from stored
                    // preferences; earlier versions read the ESN through Assistant and send no
                    // ocr_deviceid field.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        jsonObject.put("esnNumber", AppPreferences.get(ctx, AppPreferences.PREF.ESN_NUMBER, ""));
                        jsonObject.put("ocr_deviceid", AppPreferences.get(ctx, AppPreferences.PREF.OCR_DEVICE_ID, ""));

                    } else {
                        jsonObject.put("esnNumber", Assistant.getEsnNum(ctx));

                    }


                    // Result codes: 2 for an initial insert, 1 when RESULT equals "SUCCESS"
                    // exactly (case-sensitive), and 0 otherwise, including when RESULT is absent.
                    if (obj != null) {
                        // update_record repeats the uuid, pointing the update at the row the
                        // initial insert created.
                        jsonObject.put("update_record",key);
                        if (obj.has("RESULT") && obj.getString("RESULT").equals("SUCCESS")) {
                            jsonObject.put("result", 1);
                        } else {
                            jsonObject.put("result", 0);
                        }
                        // RESULT_VALUE is sent as its JSON text inside a string field, so the
                        // server receives escaped text rather than a nested object.
                        jsonObject.put("result_value", obj.getJSONObject("RESULT_VALUE").toString());
                    } else {
                        jsonObject.put("result", 2);
                    }

                    Logger.d(TAG, "reportTransaction data= " + jsonObject.toString());

                    OutputStream os = connection.getOutputStream();
                    // Encodes explicitly as UTF-8, matching the charset declared in the
                    // Content-Type header.
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    bw.write(jsonObject.toString());
                    bw.flush();
                    bw.close();
                    os.close();


                    // As in login, only status 200 reads the body, and each line gets a trailing
                    // carriage return.
                    int res = connection.getResponseCode();
                    if (res == HttpURLConnection.HTTP_OK) {
                        InputStream is = connection.getInputStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        StringBuffer sb = new StringBuffer();
                        String inputLine;

                        while ((inputLine = br.readLine()) != null) {
                            sb.append(inputLine);
                            sb.append('\r');
                        }
                        rtn = sb.toString();
                    } else {
                        Logger.e(TAG, "" + res);
                    }
                    callback.onServerResult(res, rtn);

                    Logger.d(TAG, "reportTransaction, res= " + res + ", rtn= " + rtn);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onServerResult(HttpURLConnection.HTTP_BAD_REQUEST, e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
                }
            }
        }); // end of network connection thread
        requestThread.start();
    }

    /**
     * Implemented through JNI; calling it throws UnsatisfiedLinkError unless the native library
     * providing it has been loaded.
     */
    private native String encrypt(String key);
}
