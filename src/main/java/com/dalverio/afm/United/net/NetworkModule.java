/*
 * Sends a BaseData request as a JSON POST and passes the parsed reply to a NetworkHandler. Every
 * doApi overload ends in the six-argument BaseData version, filling in true for bShowDialog and
 * false for userAgent where they are left out; the Class-based overloads first build the request
 * object through createTrClass. That one object plays three parts: its makeJson builds the body,
 * its conn_url is the address, and its runtime class is the type Gson parses the reply into. Once
 * the post is issued, the result reaches the handler later, through exactly one of its two
 * methods.
 */
package com.dalverio.afm.United.net;

import android.content.Context;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dalverio.afm.United.activity.BaseActivity;
import com.dalverio.afm.United.net.data.BaseData;
import com.dalverio.afm.United.net.data.NetworkHandler;
import com.dalverio.afm.United.net.netutil.JsonLogPrint;
import com.dalverio.afm.United.net.netutil.NetworkUtil;
import com.dalverio.afm.United.view.AfmAlertDialog;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;

public class NetworkModule {
	private static final String TAG = "NetworkModule";
	private static AfmAlertDialog mDialog;

	public static void doApi(final Context context, Class<? extends BaseData> tr_class, Object data, NetworkHandler handler) {
		// This goes to the six-argument Class overload, which builds the instance and then calls
		// the main doApi.
		doApi(context, tr_class, data, true, false, handler);
	}

	public static void doApi(final Context context, Class<? extends BaseData> tr_class, Object data, boolean bShowDialog, NetworkHandler handler) {
		BaseData tr = createTrClass(tr_class, context);
		doApi(context, tr, data, bShowDialog, false, handler);
	}

	public static void doApi(final Context context, BaseData tr, Object data, boolean bShowDialog, NetworkHandler handler) {
		doApi(context, tr, data, bShowDialog, false, handler);
	}
	public static void doApi(final Context context, Class<? extends BaseData> tr_class, Object data, boolean bShowDialog, boolean userAgent, NetworkHandler handler) {
		BaseData tr = createTrClass(tr_class, context);
		doApi(context, tr, data, bShowDialog, userAgent, handler);
	}

	public static void doApi(final Context context, BaseData data, Object obj, NetworkHandler handler) {
		doApi(context, data, obj, true, false, handler);
	}

	// userAgent == true skips sending the WebView User-Agent header
	public static void doApi(final Context context, final BaseData tr, Object data, final boolean bShowDialog, boolean userAgent, final NetworkHandler handler) {
		// The simple class name labels each send, receive and failure log block of this call, for
		// example "AlcoFindCheck".
		final String trCode = tr.getClass().getSimpleName();
		// With no connection, the handler gets statusCode 1 and a fixed message at once, on the
		// caller's thread, and no client or body is built.
		if (!NetworkUtil.getConnectivityStatus(context)) {
			handler.onFailure(1, "Please check your network connection.", null);
			return;
		}

        try{
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(3000); // timeout 3 sec
            client.addHeader("Accept-Charset", "UTF-8");
            if (!userAgent) {
                // The WebView is created only to read its default User-Agent string; Android
                // expects WebViews to be created on the UI thread.
                WebView webView = new WebView(context);
                WebSettings webSettings = webView.getSettings();
                String userAgentString = webSettings.getUserAgentString();
                client.addHeader("User-Agent", userAgentString);
            }

            StringEntity entity = null;
            if(tr != null)
                tr.setContext(context);
            // makeJson gets the raw data object; subclasses build their own body when it is their
            // RequestData type and defer to BaseData otherwise.
            JSONObject jsonBuffer = tr.makeJson(data);

            if(jsonBuffer != null){
                // Android's org.json escapes "/" as "\/", so each "\/" is turned back into "/".
                // Base64 image data contains "/" and depends on this; other escapes stay.
                String data_json_str = jsonBuffer.toString().replace("\\/", "/").replaceAll("\n", "");
                // The body is encoded as UTF-8, matching the Accept-Charset header added above.
                entity = new StringEntity(data_json_str, "UTF-8");
                Log.i(TAG, "┌-------------------------------- Send::" + trCode +" --------------------------------┐");
                JsonLogPrint.printJson(trCode, data_json_str);
                Log.i(TAG, "└-------------------------------- Send::" + trCode +" --------------------------------┘");
            } else
                Log.e(TAG, "############ request data is null " + tr.getClass().getName());

            Log.i(TAG, "url = " + tr.conn_url+"?"+entity.toString());

            // post returns at once, and the handler is called from one of the two callbacks below,
            // not from here.
            client.post(context, tr.conn_url, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String resultString = null;
                    try {
                        resultString = new String(responseBody);

                        // The reply may arrive wrapped, for example
                        // <string>{"result":true}</string>: cutting everything before the first
                        // "{" and deleting "</string>" leaves {"result":true}. With no "{", the
                        // whole text goes to Gson unchanged.
                        int start_json_str = resultString.indexOf("{");
                        if(-1 != start_json_str){
                            resultString = resultString.substring(start_json_str);
                        }

                        resultString = resultString.replaceAll("</string>", "");

                        Log.i(TAG, "┌-------------------------------- Receive::" + trCode +" --------------------------------┐");
                        JsonLogPrint.printJson(trCode, resultString);
                        Log.i(TAG, "└-------------------------------- Receive::" + trCode +" --------------------------------┘");

                        Gson gson = new Gson();
                        // The reply is parsed into the same class as the request, so each request
                        // type also declares its reply fields; context and raw JSON are then set
                        // on this new object, not on tr.
                        BaseData bData = gson.fromJson(resultString, tr.getClass());
                        bData.setContext(context);
                        bData.setJsonString(context, resultString);

                        if(handler != null)
                            handler.onSuccess(bData);
                    } catch (Exception e) {
                        // A parse error or an exception thrown by handler.onSuccess ends here and
                        // is reported as a failure with the HTTP status; resultString is still
                        // null if responseBody was null.
                        e.printStackTrace();
                        if(handler != null)
                            handler.onFailure(statusCode, resultString, e);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    String resultString = null;
                    if(errorResponse != null)
                    {
                        resultString = new String(errorResponse);
                    }

                    Log.e(TAG, "############## onFailure::" + trCode + " ###############");
                    // The request JSON is rebuilt only to log what was sent, and that needs both a
                    // request object and data.
                    if(tr != null && data != null){
                        try {
                            JSONObject jsonBuffer = tr.makeJson(data);
                            JsonLogPrint.printJson(tr.getClass().getSimpleName(), jsonBuffer.toString());
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    e.printStackTrace();

                    // errorResponse is null when no body came back, so the handler may receive a
                    // null resultString.
                    if(handler != null)
                        handler.onFailure(statusCode, resultString, e);
                }
            });
        }catch(Exception e){
            // Setup errors, such as an address that is not a URI, are printed only when the
            // context is a BaseActivity, and reach the handler with statusCode 0.
            if(context instanceof BaseActivity)
            {
                e.printStackTrace();
            }
            if(handler != null)
                handler.onFailure(0, null, e);
        }
    }

	/**
	 * Tries a public no-argument constructor first, then a public one taking Context, because
	 * getConstructor finds only public constructors. If neither exists or construction throws, it
	 * logs and returns null.
	 */
	private static BaseData createTrClass(Class<? extends BaseData> tr_class, Context context) {
		BaseData tr = null;
		Class<?> tr_constructor[] = new Class<?>[] {};
		try {
			Constructor<?> tr_cons = tr_class.getConstructor(tr_constructor);
			tr = (BaseData)tr_cons.newInstance();
		}
		catch (Exception e1) {
			tr_constructor = new Class<?>[] { Context.class };
			try {
				Constructor<?> tr_cons = tr_class.getConstructor(tr_constructor);
				tr = (BaseData)tr_cons.newInstance(context);
			} catch (Exception e2) {
				Log.e(TAG, "createTrClass", e2);
				return null;
			}
		}
		return tr;
	}

}
