/*
 * Shared base for the app's screens. On creation it registers with ApplicationManager and builds
 * one network helper, one blocking progress dialog and one toast helper, which subclasses reach
 * through wrapper methods. Subclasses send POST requests with postApiNetwork and override
 * parseJson, the ApiCallback hook, to handle the replies. The network helper is given this
 * activity as its callback. On destroy the dialog is dismissed and requests tied to this context
 * are cancelled before the framework teardown runs.
 */
package com.bralalix.game;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;

import com.bralalix.game.api.ApiCallback;
import com.bralalix.game.api.ApiNetworkImpl;
import com.bralalix.game.widgets.SingleToast;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity implements ApiCallback {
    protected LayoutInflater mInflater;
    private ApiNetworkImpl apiNetworkImpl;
    private ProgressDialog mProgressDialog;
    private SingleToast mSingleToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationManager.getAppManager().addActivity(this);
        mInflater = getLayoutInflater();
        apiNetworkImpl = new ApiNetworkImpl(this);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        // The dialog is indeterminate and not cancelable, so back cannot dismiss it. It stays up
        // until hideProgressBar runs.
        mProgressDialog.setCancelable(false);
        mSingleToast = new SingleToast(this);
    }

    @Override
    protected void onDestroy() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        cancelAllRequest(this);
        super.onDestroy();
    }

    /**
     * Does nothing by default. Subclasses override it and tell replies apart by the tag they gave
     * postApiNetwork.
     */
    @Override
    public void parseJson(int code, JSONObject response, String tag, int pos, Object data)throws JSONException {

    }

    protected void showProgressBar() {
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.show();
    }

    protected void showProgressBar(int messageId) {
        mProgressDialog.setMessage(getString(messageId));
        mProgressDialog.show();
    }

    protected void showProgressBar(String message) {
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    /**
     * hide keeps the dialog object so it can be shown again. The null check covers calls after
     * onDestroy has cleared the field.
     */
    protected void hideProgressBar() {
        if (mProgressDialog != null) {
            mProgressDialog.hide();
        }
    }

    /**
     * This shorter form sends -1 as the position and null as the extra data. Any exception from
     * the network helper is printed and swallowed, so the caller gets no signal of it.
     */
    protected void postApiNetwork(String url, Map<String, String> params, String tag) {
        try {
            apiNetworkImpl.loadApiData(url, params, tag, -1, null, ApiNetworkImpl.Request.Post);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void postApiNetwork(String url, Map<String, String> params, String tag, int dataPos, Object data) {
        try {
            apiNetworkImpl.loadApiData(url, params, tag, dataPos, data, ApiNetworkImpl.Request.Post);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void cancelAllRequest(Context context) {
        apiNetworkImpl.cancelAllRequest(context);
    }

    public void showBottomToast(String msg) {
        mSingleToast.showBottomToast(msg);
    }

    public void showBottomToast(int messageId) {
        mSingleToast.showBottomToast(messageId);
    }

    public void showMiddleToast(int id) {
        mSingleToast.showMiddleToast(id);
    }

    public void showMiddleToast(CharSequence msg) {
        mSingleToast.showMiddleToast(msg);
    }
}
