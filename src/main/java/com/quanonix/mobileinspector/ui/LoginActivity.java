/*
 * Runs the app's sign-in sequence. It checks the typed credentials, fetches server configuration,
 * logs in, stores the enabled test cases from the profile and checks remaining credit, then opens
 * the IMEI screen or initializes a transaction and opens the main screen. Each server request is
 * posted as a message to one Handler; its callback passes the response to the matching *Done
 * method, which posts the next message. The shared map gathers configuration and account fields
 * across these steps, so querySNDone must run before doLogin, loginDone, queryProfile and
 * queryCredit(false). When a username and password are already stored, onCreate goes straight to
 * the credit check using saved preferences.
 */
package com.quanonix.mobileinspector.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.app.AppPreferences;
import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.utility.assistant.Logger;
import com.quanonix.mobileinspector.filesystem.FileAccess;
import com.quanonix.mobileinspector.server.ServerAPI;
import com.quanonix.mobileinspector.server.ServerAPICallback.ServerResult;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    /**
     * Tag passed to Logger for the debug and error lines in the credit and transaction steps.
     */
    private static final String TAG = LoginActivity.class.getSimpleName() ;

    /**
     * Message codes handled by LoginHandler: 1 to 5 and 8 start server requests, 6 and 7 change
     * the progress dialog, and 10 shows the failure alert.
     */
    private static final int MSG_QUERY_SN = 1;
    private static final int MSG_QUERY_QA_SN = 2;
    private static final int MSG_LOGIN = 3;
    private static final int MSG_QUERY_PROFILE = 4;
    private static final int MSG_QUERY_CREDIT = 5;
    private static final int MSG_UPDATE_PROGRESS = 6;
    private static final int MSG_STOP_PROGRESS = 7;
    private static final int MSG_INIT_TRANSACTION = 8;
    private static final int MSG_INIT_TRANSACTION_DONE = 9;
    private static final int MSG_ERROR = 10;

    private Button btnLogin;
    private EditText editName;
    private EditText editPwd;
    private ProgressDialog progressDialog;
    private ServerAPI serverAPI;
    private LoginHandler mHandler;
    private Context mContext;
    /**
     * Filled by querySNDone with "adminconsoleserver", "solution", "webserviceserver" and
     * "product", then by loginDone with "company", "operator" and "site"; it stays null until
     * querySNDone runs.
     */
    private HashMap<String, String> map;
    JSONArray jArray;
    private LoginActivity activity;
    /**
     * Set only when both a saved username and a saved password exist; it makes the credit query
     * read its fields from preferences instead of the map.
     */
    private boolean bPref_exist = false;

    /**
     * Checks the fields in order and stops at the first problem, so an empty name hides any
     * password or network error until the name is filled in.
     */
    private View.OnClickListener login = new View.OnClickListener() {
        final int MODE_QUERY_SN = 0;
        final int MODE_QUERY_QA_SN = 1;

        @Override
        public void onClick(View view) {
            hideSoftKeyboard();

            if (TextUtils.isEmpty(editName.getText().toString())) {
                editName.setError(getString(R.string.error_field_required));
                editName.requestFocus();
            } else if (TextUtils.isEmpty(editPwd.getText().toString())) {
                editPwd.setError(getString(R.string.error_field_required));
                editPwd.requestFocus();
            } else if (!Assistant.checkNetwork(mContext)) {
                networkError(mContext.getString(R.string.check_network));
            } else {
                // The upper-case copy is used only for the prefix test; doLogin sends the field
                // text as typed. For example "mi_tester01" becomes "MI_TESTER01" and selects the
                // QA query.
                String name = editName.getText().toString().toUpperCase();
                // user names with the tester prefix query the QA server
                int mode = name.startsWith("MI_TESTER") ? MODE_QUERY_QA_SN : MODE_QUERY_SN;
                // True for ordinary names, so querySN posts MSG_QUERY_SN; tester names give false
                // and post MSG_QUERY_QA_SN.
                querySN(mode == MODE_QUERY_SN);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        activity = this;
        serverAPI = new ServerAPI();
        // Created before the stored-credential check below, because networkError and queryCredit
        // post to this handler.
        mHandler = new LoginHandler(serverAPI, this);

        // The action bar feature has to be requested before setContentView; on API levels above
        // GINGERBREAD_MR1 the bar is requested and then hidden.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            getActionBar().hide();
        }

        setContentView(R.layout.activity_login);
        btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(login);
        editName = findViewById(R.id.edt_username);
        editPwd = findViewById(R.id.edt_password);

        //check preferences, if exist, don't input again
        String name = AppPreferences.get(mContext, AppPreferences.PREF.USERNAME, "");
        String pass = AppPreferences.get(mContext, AppPreferences.PREF.PASSWORD, "");
        // Both values must be non-empty. No progress dialog exists yet at this point, so
        // queryCredit opens a new one titled with the credit query text.
        if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(pass)){
            editName.setText(name);
            editPwd.setText(pass);
            bPref_exist = true;
            if (!Assistant.checkNetwork(mContext)) {
                networkError(mContext.getString(R.string.check_network));
            } else {
                // Skips the configuration, login and profile steps; queryCredit(true) takes the
                // URL, company and product that savePref stored on an earlier successful login.
                queryCredit(bPref_exist);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any progress dialog that is still showing when the activity is destroyed.
        stopProgress();
        hideSoftKeyboard();
    }

    /**
     * Posts the text as a MSG_ERROR so the alert and the dialog change run inside the handler,
     * which was created on the main thread in onCreate.
     */
    private void networkError(String str) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, str));
    }

    /**
     * Does nothing when no view has focus, because there is then no window token whose keyboard
     * could be hidden.
     */
    private void hideSoftKeyboard() {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Disables the button so repeated taps can't start a second sequence; stopProgress enables it
     * again. Keeping the dialog in the field lets queryCredit later change its title instead of
     * opening a second one.
     */
    private void querySN(boolean bProductMode) {
        btnLogin.setEnabled(false);
        progressDialog = ProgressDialog.show(mContext, mContext.getString(R.string.login), mContext.getString(R.string.please_wait));
        if (bProductMode) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_QUERY_SN));
        } else {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_QUERY_QA_SN));
        }
    }

    /**
     * Only the first element of "results" is used. A non-empty array leads to login, "ok" equal to
     * "0" shows the query-failure text, and an "error" key shows the server's own message.
     */
    private void querySNDone(String result) {
        map = new HashMap<>();

        try {
            JSONObject jObject = new JSONObject(result);
            if (jObject.has("results") && jObject.getJSONArray("results").length() > 0) {
                jArray = jObject.getJSONArray("results");
                JSONObject conf = jArray.getJSONObject(0);

                // Two keys are renamed on the way in: "solutionid" becomes "solution" and
                // "productid" becomes "product". A missing key makes getString throw, so doLogin
                // is not reached.
                map.put("adminconsoleserver", conf.getString("adminconsoleserver"));
                map.put("solution", conf.getString("solutionid"));
                map.put("webserviceserver", conf.getString("webserviceserver"));
                map.put("product", conf.getString("productid"));
                doLogin();
            } else if (jObject.has("ok") && jObject.getString("ok").equals("0")) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, mContext.getString(R.string.login_fail_query_sn)));
            } else if (jObject.has("error")) {
                String error = jObject.getString("error");
                mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, error));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the payload that the MSG_LOGIN case reads back by the same three keys: "url",
     * "username" and "password".
     */
    private void doLogin() {
        String name = editName.getText().toString();
        String pass = editPwd.getText().toString();
        String url = map.get("adminconsoleserver");

        JSONObject loginData = null;
        try {
            loginData = new JSONObject();
            loginData.put("username", name);
            loginData.put("password", pass);
            loginData.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_LOGIN, loginData));
    }

    private void loginDone(String result) {
        try {
            JSONObject jObjects = new JSONObject(result);
            if (jObjects.has("error")) {
                loginFail(mContext.getString(R.string.login_fail_user_error));
            } else {
                // Read before the site check, so a response without "available_products" throws
                // here before the site is looked at.
                JSONArray jProductArray = jObjects.getJSONArray("available_products");
                String productId = map.get("product");
                boolean bExist = false;

                // Rejects the site when the key is absent, when it is empty, or when it is the
                // text "null".
                if (!jObjects.has("site") || jObjects.has("site") && jObjects.getString("site").equals("") || jObjects.has("site") && jObjects.getString("site").equals("null")) {
                    String error = mContext.getString(R.string.login_fail_site_error);
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, error));
                } else {
                    // Linear search for the product from querySNDone among the "id" values. For
                    // example product "P1" against ids ["P0","P1"] matches at index 1 and stops
                    // there.
                    for (int i = 0; i < jProductArray.length(); i++) {
                        JSONObject jObjectProduct = jProductArray.getJSONObject(i);
                        String name = jObjectProduct.getString("id");
                        if (productId.equals(name)) {
                            bExist = true;
                            break;
                        }
                    }

                    if (bExist) {
                        map.put("company", jObjects.getString("company"));
                        map.put("operator", jObjects.getString("id"));
                        map.put("site", jObjects.getString("site"));

                        // Credentials and fields are saved before the profile request, so they
                        // stay stored even if a later step fails, and the next onCreate will take
                        // the stored-credential path.
                        savePref();
                        queryProfile();
                    } else {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR,
                                mContext.getString(R.string.login_fail_product_not_exist, mContext.getString(R.string.app_name))));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the stored credentials so the next launch doesn't start the credit check
     * automatically with a rejected account.
     */
    private void loginFail(String error) {
        AppPreferences.set(mContext, AppPreferences.PREF.USERNAME, "");
        AppPreferences.set(mContext, AppPreferences.PREF.PASSWORD, "");
        mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, error));
    }

    /**
     * Builds an outer object with "url" and "request". The request carries protocol "2.0", a
     * client block with company, product and solution ids, and a sync block whose status is empty.
     */
    private void queryProfile() {
        JSONObject data = null;
        try {
            data = new JSONObject();
            JSONObject request = new JSONObject();
            request.put("protocol", "2.0");
            data.put("url", map.get("adminconsoleserver"));

            JSONObject client = new JSONObject();
            client.put("company", map.get("company"));
            client.put("productid", map.get("product"));
            client.put("solutionid", map.get("solution"));
            request.put("client", client);

            JSONObject syncChecksum = new JSONObject();
            syncChecksum.put("status", "");
            request.put("sync", syncChecksum);
            data.put("request", request);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mHandler.sendMessage(mHandler.obtainMessage(MSG_QUERY_PROFILE, data));
    }

    /**
     * Reads settings.features."Mobile Inspector" and keeps every TEST_CASE whose entry has value
     * "on". For example, with A "on" and B "off" the file gets "A,", with a trailing comma.
     */
    private void queryProfileDone(String result) {
        try {
            JSONObject jObjects = new JSONObject(result);
            if (jObjects.has("settings")) {
                JSONObject settings = jObjects.getJSONObject("settings");
                JSONObject features = settings.getJSONObject("features");
                JSONObject MI = features.getJSONObject("Mobile Inspector");
                // Loops over the enum rather than over the response, so names are written in enum
                // declaration order and response keys that are not enum names are ignored.
                TEST_CASE[] cases = TEST_CASE.values();
                String str = "";
                for (TEST_CASE testCase : cases) {
                    if (MI.has(testCase.name())) {
                        JSONObject item = MI.getJSONObject(testCase.name());
                        if (item.getString("value").equals("on")) {
                            str = str + testCase.name() + ",";
                        }
                    }
                }
                FileAccess.writeFile(mContext, FileAccess.CONFIGURE_FILE, str);
                // False makes queryCredit read from the map filled during this session by
                // querySNDone and loginDone.
                queryCredit(false);
            } else {
                // With neither "settings" nor "error" present this throws, and the catch below
                // shows the generic login failure text instead.
                String error = jObjects.getString("error");
                mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, error));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, mContext.getString(R.string.login_fail)));
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, mContext.getString(R.string.login_fail)));
        }
    }

    /**
     * The dialog is null only on the stored-credential path started from onCreate. Otherwise the
     * update message is posted ahead of the query message, so the title changes before the request
     * is sent.
     */
    private void queryCredit(boolean isPref) {
        JSONObject jObject = null;
        try {
            jObject = new JSONObject();
            if (isPref) {
                jObject.put("url", AppPreferences.get(mContext, AppPreferences.PREF.ADMIN_URL, ""));
                jObject.put("company", AppPreferences.get(mContext, AppPreferences.PREF.COMPANY, ""));
                jObject.put("product", AppPreferences.get(mContext, AppPreferences.PREF.PRODUCT, ""));
            } else {
                jObject.put("url", map.get("adminconsoleserver"));
                jObject.put("company", map.get("company"));
                jObject.put("product", map.get("product"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(mContext, mContext.getString(R.string.query_credit), mContext.getString(R.string.please_wait));
        } else {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_PROGRESS, R.string.query_credit));
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_QUERY_CREDIT, jObject));
    }

    /**
     * The dialog is stopped first, whichever branch follows.
     */
    private void queryCreditDone(String result) {
        Logger.d(TAG, "queryCreditDone, result= " + result);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_PROGRESS));
        try {
            JSONObject jObjects = new JSONObject(result);
            // This exact error text counts as permission to continue. Any other "error" falls to
            // the else branch, where neither count field is present, so it ends in the
            // not-enough-credit message.
            if (jObjects.has("error") && jObjects.getString("error").equals("Credit matching query does not exist.")) {
                String status = jObjects.getString("error");
                if (status.equals("Credit matching query does not exist.")) {
                    initTransaction();
                } else {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, jObjects.get("error")));
                }
            } else {
                boolean hasTranstion = false;
                boolean hasDate = false;
                int transection = -1;
                int day = -1;
                if (jObjects.has("resttransaction")) {
                    transection = Integer.parseInt(jObjects.getString("resttransaction"));
                    hasTranstion = true;
                }

                if (jObjects.has("restdays")) {
                    day = Integer.parseInt(jObjects.getString("restdays"));
                    hasDate = true;
                }

                // When both counts are present, both must be above zero. When only one is present,
                // that one must be above zero. When neither is present, the user sees an error.
                // For example resttransaction "3" with restdays "0" fails, and resttransaction "5"
                // alone passes.
                if (hasTranstion && hasDate && transection > 0 && day > 0) {
                    initTransaction();
                } else if (hasTranstion && !hasDate && transection > 0) {
                    initTransaction();
                } else if (!hasTranstion && hasDate && day > 0) {
                    initTransaction();
                } else {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, mContext.getString(R.string.query_credit_error_not_enough)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the typed credentials and every map field; queryCredit(true) later reads back
     * ADMIN_URL, COMPANY and PRODUCT.
     */
    private void savePref() {
        AppPreferences.set(mContext, AppPreferences.PREF.USERNAME, editName.getText().toString());
        AppPreferences.set(mContext, AppPreferences.PREF.PASSWORD, editPwd.getText().toString());
        AppPreferences.set(mContext, AppPreferences.PREF.OPERATOR, map.get("operator"));
        AppPreferences.set(mContext, AppPreferences.PREF.COMPANY, map.get("company"));
        AppPreferences.set(mContext, AppPreferences.PREF.SITE, map.get("site"));

        AppPreferences.set(mContext, AppPreferences.PREF.SOLUTION, map.get("solution"));
        AppPreferences.set(mContext, AppPreferences.PREF.PRODUCT, map.get("product"));
        AppPreferences.set(mContext, AppPreferences.PREF.ADMIN_URL, map.get("adminconsoleserver"));
        AppPreferences.set(mContext, AppPreferences.PREF.WEB_SERVICE_URL, map.get("webserviceserver"));
    }

    /**
     * The network is checked again before this step. On Android Q and later the flow moves to
     * ImeiActivity and this activity finishes. On older versions a transaction is started through
     * the handler and, if it succeeds, the main screen opens.
     */
    private void initTransaction() {
        if (!Assistant.checkNetwork(mContext)) {
            networkError(mContext.getString(R.string.check_network));
            mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_PROGRESS));
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_PROGRESS));
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, ImeiActivity.class);
                startActivity(intent);
                LoginActivity.this.finish();
            } else {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_PROGRESS, R.string.init_transaction));
                mHandler.sendMessage(mHandler.obtainMessage(MSG_INIT_TRANSACTION));
            }
        }
    }

    /**
     * Success means only that the response has no "error" key; its other contents are not read.
     */
    private void initTransactionDone(String result) {
        try {
            JSONObject jObjects = new JSONObject(result);
            if (!jObjects.has("error")) {
                Logger.d(TAG, "initTransactionDone");
                launchMainActivity();
            } else {
                Logger.e(TAG, "initTransaction fail, error= " + jObjects.getString("error"));
                String msg = mContext.getString(R.string.init_transaction_error);
                mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, msg));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * NEW_TASK with CLEAR_TOP opens the main screen, and finish removes the login screen so Back
     * does not return to it.
     */
    private void launchMainActivity() {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_PROGRESS));
        saveImei();
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        this.finish();
    }

    /**
     * Reached only on the pre-Q path; the identifier returned by TelephonyManager is stored under
     * ESN_NUMBER.
     */
    private void saveImei() {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
        AppPreferences.set(mContext, AppPreferences.PREF.ESN_NUMBER, imei);
        Logger.d(TAG, "before Q, esnNumber IMEI " + imei);
    }

    /**
     * Needs progressDialog to be non-null; it is called only through MSG_UPDATE_PROGRESS after a
     * dialog has been shown.
     */
    private void updateProgress(int resId) {
        progressDialog.setTitle(resId);
        progressDialog.setMessage(mContext.getString(R.string.please_wait));
    }

    /**
     * The null check covers the case where no dialog was ever shown. The login button is enabled
     * again either way, so the user can retry after an error.
     */
    private void stopProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        btnLogin.setEnabled(true);
    }

    /**
     * Static, with a weak reference to the activity, so queued messages and server callbacks don't
     * keep a finished activity in memory. Each request case hands ServerAPI a ServerResult that
     * passes the response to the activity.
     */
    private static final class LoginHandler extends Handler {
        ServerAPI serverAPI;
        private WeakReference<Activity> mActivity;

        LoginHandler(ServerAPI serverAPI, LoginActivity activity) {
            this.serverAPI = serverAPI;
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // In every request case a code other than 200 sends the response body to networkError
            // as the alert text; only a 200 reaches the matching *Done method.
            switch (msg.what) {
                case MSG_QUERY_SN:
                    serverAPI.querySN(new ServerResult() {
                        @Override
                        public void onServerResult(int code, String data) {
                            // The callback ends here when the activity has already been
                            // garbage-collected.
                            LoginActivity activity = (LoginActivity) mActivity.get();
                            if (activity == null) {
                                return;
                            }
                            if (code != HttpURLConnection.HTTP_OK) {
                                activity.networkError(data);
                            } else {
                                activity.querySNDone(data);
                            }
                        }
                    });
                    break;

                case MSG_QUERY_QA_SN:
                    serverAPI.queryQASN(new ServerResult() {
                        @Override
                        public void onServerResult(int code, String data) {
                            LoginActivity activity = (LoginActivity) mActivity.get();
                            if (activity == null) {
                                return;
                            }
                            if (code != HttpURLConnection.HTTP_OK) {
                                activity.networkError(data);
                            } else {
                                activity.querySNDone(data);
                            }
                        }
                    });
                    break;

                case MSG_LOGIN:
                    // The JSONObject built by doLogin.
                    JSONObject jObjectData = (JSONObject) msg.obj;
                    try {
                        serverAPI.login(jObjectData.getString("url"), jObjectData.getString("username"), jObjectData.getString("password"), new ServerResult() {
                            @Override
                            public void onServerResult(int code, String data) {
                                LoginActivity activity = (LoginActivity) mActivity.get();
                                if (activity == null) {
                                    return;
                                }
                                if (code != HttpURLConnection.HTTP_OK) {
                                    activity.networkError(data);
                                } else {
                                    activity.loginDone(data);
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case MSG_QUERY_PROFILE:
                    JSONObject jObject = (JSONObject) msg.obj;
                    try {
                        // The nested "request" object from queryProfile is passed on unchanged,
                        // and its "url" selects the server.
                        serverAPI.queryProfile(jObject.getString("url"), jObject.getJSONObject("request"), new ServerResult() {
                            @Override
                            public void onServerResult(int code, String data) {
                                LoginActivity activity = (LoginActivity) mActivity.get();
                                if (activity == null) {
                                    return;
                                }
                                if (code != HttpURLConnection.HTTP_OK) {
                                    activity.networkError(data);
                                } else {
                                    activity.queryProfileDone(data);
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case MSG_QUERY_CREDIT:
                    // Carries the "url", "product" and "company" keys filled by queryCredit from
                    // either the map or preferences.
                    JSONObject jQueryObject = (JSONObject) msg.obj;
                    try {
                        serverAPI.queryCredit(jQueryObject.getString("url"), jQueryObject.getString("product"), jQueryObject.getString("company"), new ServerResult() {
                            @Override
                            public void onServerResult(int code, String data) {
                                LoginActivity activity = (LoginActivity) mActivity.get();
                                if (code != 200) {
                                    activity.networkError(data);
                                } else {
                                    activity.queryCreditDone(data);
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case MSG_UPDATE_PROGRESS:
                    // The sender passed a string resource ID, which was boxed as an Integer in obj
                    // and is unboxed here.
                    int progress = (int) msg.obj;
                    ((LoginActivity) mActivity.get()).updateProgress(progress);
                    break;

                case MSG_STOP_PROGRESS:
                    ((LoginActivity) mActivity.get()).stopProgress();
                    break;

                case MSG_INIT_TRANSACTION:
                    // The activity is passed to initialTransaction as its context and is also the
                    // target of the result callback.
                    LoginActivity activity = (LoginActivity) mActivity.get();
                    serverAPI.initialTransaction(activity, new ServerResult() {
                        @Override
                        public void onServerResult(int code, String data) {
                            if (code != 200) {
                                activity.networkError(data);
                            } else {
                                activity.initTransactionDone(data);
                            }
                        }
                    });
                    break;

                case MSG_ERROR:
                    // Accepts either a String in obj or a resource ID in arg1 with a format
                    // argument in arg2; a non-null obj wins.
                    String msgStr = null;
                    int resId = -1;
                    int extId = -1;

                    if (msg.obj != null) {
                        msgStr = (String) msg.obj;
                    } else {
                        resId = msg.arg1;
                        extId = msg.arg2;
                    }

                    LoginActivity loginActivity = (LoginActivity) mActivity.get();
                    loginActivity.stopProgress();

                    AlertDialog.Builder builder = new AlertDialog.Builder(loginActivity);
                    builder.setTitle(R.string.login_fail);

                    // check the param is string id or string
                    if (resId != -1) {
                        // extId fills the resource's format placeholder.
                        builder.setMessage(loginActivity.getString(resId, extId));
                    } else {
                        builder.setMessage(msgStr);
                    }

                    builder.setIcon(R.drawable.icono_warning);
                    // OK only closes the alert; the user retries by tapping login again, which
                    // stopProgress has enabled.
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                    break;
            }
        }
    }
}
