/*
 * Hosts the IMEI entry fragment and, once that fragment asks to continue, starts an initial server
 * transaction behind a progress dialog. The server callback never touches the UI directly. It
 * posts stop-progress, error or done messages to a main-thread Handler, which dismisses the
 * dialog, shows an error or opens the main screen. A response succeeds only when it is HTTP 200
 * and its JSON body has no "error" key.
 */
package com.quanonix.mobileinspector.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.quanonix.mobileinspector.R;
import com.quanonix.functiontest.utility.assistant.Logger;
import com.quanonix.mobileinspector.server.ServerAPI;
import com.quanonix.mobileinspector.server.ServerAPICallback;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ImeiActivity extends FragmentActivity {

    private static final String TAG = ImeiActivity.class.getSimpleName();

    /**
     * These message codes are the only values handleMessage acts on; any other code is ignored.
     */
    private static final int MSG_STOP_PROGRESS = 100;
    private static final int MSG_INIT_TRANSACTION_DONE = 200;
    private static final int MSG_ERROR = 500;

    private Handler mHandler;
    private ConstraintLayout mContainer;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imei);

        // Bound to the main looper, so the UI work in these cases runs on the main thread
        // whichever thread sends the message.
        mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_STOP_PROGRESS:
                        stopProgressDialog();
                        break;
                    case MSG_INIT_TRANSACTION_DONE:
                        goToMainActivity();
                        break;
                    case MSG_ERROR:
                        showErrorDialog((String)msg.obj);
                        break;
                }
                // Returning false lets the Handler's own handleMessage run as well; the plain
                // Handler used here does nothing extra there.
                return false;
            }
        });

        mContainer = findViewById(R.id.fragment_container);
        initFragment();
    }

    private void initFragment() {
        ImeiFragment fragment = new ImeiFragment();
        // The fragment's nextAction call is what starts the server transaction; the bundle it
        // passes is not used.
        fragment.setParentCallback(new ParentCallback() {
            @Override
            public void nextAction(Bundle bundle) {
                initialTransaction();
            }
        });

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }

    private void initialTransaction() {
        showProgressDialog();

        ServerAPI server = new ServerAPI();
        // Every result first posts MSG_STOP_PROGRESS, so the progress dialog is dismissed on both
        // success and failure.
        server.initialTransaction(this, new ServerAPICallback.ServerResult() {
            @Override
            public void onServerResult(int responseCode, String message) {
                mHandler.sendEmptyMessage(MSG_STOP_PROGRESS);
                // For a non-200 response, the server's message text itself becomes the error
                // dialog's message.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Message msg = mHandler.obtainMessage(MSG_ERROR, message);
                    mHandler.sendMessage(msg);
                    return;
                }

                initTransactionDone(message);
            }
        });
    }

    /**
     * A 200 response still fails if its body has an "error" key or is not valid JSON. In both
     * cases the user sees the generic init_transaction_error text, and the server's error is only
     * logged.
     */
    private void initTransactionDone(String message) {
        try {
            JSONObject json = new JSONObject(message);
            Message msg;
            if (!json.has("error")) {
                Logger.d(TAG, "initTransactionDone");
                msg = mHandler.obtainMessage(MSG_INIT_TRANSACTION_DONE);
            } else {
                Logger.e(TAG, "initTransaction fail, error= " + json.getString("error"));
                msg = mHandler.obtainMessage(MSG_ERROR, getString(R.string.init_transaction_error));
            }
            mHandler.sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, getString(R.string.init_transaction_error)));
        }
    }

    private void goToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes any activities above an existing MainActivity instance, and finish()
        // then removes this screen so Back does not return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Dismissing the dialog leaves the activity open, so the user can submit from the fragment
     * again.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.login_fail);
        dialog.setMessage(message);

        dialog.setIcon(R.drawable.icono_warning);
        dialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        dialog.show();
    }

    private void showProgressDialog() {
        // The dialog is kept in mMdialog field mProgressDialog so the MSG_STOP_PROGRESS message
        // can dismiss it later.
        mProgressDialog = ProgressDialog.show(this, getString(R.string.login), getString(R.string.please_wait));
    }

    private void stopProgressDialog() {
        // Null only if no transaction has started, since showProgressDialog assigns the field
        // first.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }
}
