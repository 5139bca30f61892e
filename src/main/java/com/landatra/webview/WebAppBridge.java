package com.landatra.webview;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WebAppBridge {
    Context context = null;
	Simcountry activity = null;

    WebAppBridge(Context c) {
        context = c;
		activity = (Simcountry) context;
    }

    /** Show a toast from the web page
	* @param toast
	*/
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }

    /** Receive global Javascript errors <br>
	* <strong>NOTE</strong> Briefly displays a Toast in Android. <br>
	* @param errorMsg
	*/
    @JavascriptInterface
    public void onError(String errorMsg){
        if (activity != null) {
            activity.logAlert(errorMsg);
        }
        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
    }

	/** receive messages for logging
	* @param message
	*/
    @JavascriptInterface
    public int logCat(String message){
		return activity.logFromJs(message);
    }

	/** Get saved credentials <br>
	* <strong>NOTE</strong> Called from the web page <br>
	* @param cookieString
	*/
    @JavascriptInterface
    public int getLogin(String cookieString){
		return activity.getLogin(cookieString);
    }

	/** Save the credentials <br>
	* <strong>NOTE</strong> Called from the web page <br>
	* @param cookieString
	*/
    @JavascriptInterface
    public int saveLogin(String cookieString){
		return activity.saveLogin(cookieString);
    }

	/** Reset saved credentials <br>
	* @param cookieString
	*/
    @JavascriptInterface
    public int forgetLogin(String cookieString){
		return activity.forgetLogin(cookieString);
    }

	/** Get the app version. <br>
	* @param callerFunction
	*/
    @JavascriptInterface
    public  int getAppVersion(String callerFunction){
		return activity.handleAppVersion(callerFunction);
    }

	/** Start the payment purchase call without a callback function <br>
	* @param productIdJson
	*/
    @JavascriptInterface
    public  int preparePayment(String productIdJson){
		return activity.requestPurchase(productIdJson, null);
    }

	/** Start the payment purchase call <br>
	* @param productIdJson
	* @param callerFunction
	*/
    @JavascriptInterface
    public  int preparePayment2(String productIdJson, String callerFunction){
        // Call the app's purchase routine passing in a Javascript
        // callback function to be called when the purchase is processed.
		return activity.requestPurchase(productIdJson, callerFunction);
    }

	/** Get the in-app product prices <br>
	* @param callerFunction
	*/
    @JavascriptInterface
    public  int getCurrentProductPrices(String callerFunction){
		return activity.getCurrentPrices(callerFunction);
    }

	/** Get the device information. <br>
	* @param callerFunction
	*/
    @JavascriptInterface
    public  int getDeviceInfo(String callerFunction){
		return activity.getDeviceInfo(callerFunction);
    }

	/** Set the cookie <br>
	* @param cookieJson
	*/
    @JavascriptInterface
    public  int setCookie(String cookieJson){
		return activity.saveCookieJson(cookieJson);
    }
}
