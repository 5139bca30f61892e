package com.landatra.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.landatra.webview.errors.BillingHelper;
import com.landatra.webview.errors.BillingResult;
import com.landatra.webview.errors.Inventory;
import com.landatra.webview.errors.Purchase;
import com.landatra.webview.errors.SkuDetails;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Simcountry extends Activity {

	private boolean debugMode = true;

	static BillingHelper billingHelper = null;	// abstracted In-App Billing helper class

//////////////////////////////////////////////////////////////////////////////////////////////////
//
//	INAPP BILLING
//
//////////////////////////////////////////////////////////////////////////////////////////////////

	private boolean billingReady = false;						// is In-App Billing ready to use?
	private boolean deviceTrusted = true;						// is the device trusted?

	private String pendingSku = null;							// currently pending purchase(!), null = no pending purchase
	private String expectedPrice = "";							// price the pending purchase was started with
	private String keyIn = null;								// key passed in by the web page
	private String keyOut = "";									// translated key, part of the purchase payload
	private String expectedPayload = null;						// payload variable used for local validation

	private TreeMap skuPrices = new TreeMap();					// stores product prices for sku


	// A class to hold purchase id / price combos
	private class ProductPrice {
		String code = null;				// the official market product id
		String price = null;			// the best known (latest) price to compare with
	}


	// Listener that's called when we finish retrieving the products from the cloud.
	BillingHelper.QueryInventoryListener priceListener = new BillingHelper.QueryInventoryListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
			Log.d("Simcountry", "mGotProductPricesListener...");
	
			if (billingHelper == null) {
				Log.e("Simcountry", "Oops. Helper disposed?");
				purchaseError(403);	// Internal helper error
				return;
			}

			if (result.isFailure()) {		// failure
				Log.e("Simcountry", "Oops. getInventory failed! result=" + result);
				purchaseError(403);	// Internal helper error
				return;
			}

			Log.d("Simcountry", "Query inventory was successful.");
			if (inventory == null) {
				Log.d("Simcountry", "Okay. Inventory is empty. No product prices to update.");
				return;
			}

			// display items
			dumpInventory(inventory);

			List<SkuDetails> products = inventory.getAllSkuDetails();
			if (products == null || products.size() < 1) {
				Log.e("Simcountry", "Product list empty!");
				missingSkuPrices();
				return;
			} else {
				Log.d("Simcountry", "Products.len=" + products.size());
				Log.d("Simcountry", products.toString());
			}

			JSONObject json = new JSONObject();	// overall json object

			try {
				JSONArray skuArr = new JSONArray();
				skuPrices = new TreeMap();
				for (int i=0; i < products.size(); i++) {
					SkuDetails product = products.get(i);
					JSONObject sku = new JSONObject();
					ProductPrice sp = new ProductPrice();
					String code = product.getSku();
					String price = product.getPrice();
					sku.put("code", code);
					sku.put("price", price);
					skuArr.put(sku);
					sp.code = code;
					sp.price = price;
					skuPrices.put(code, sp);
				}
				json.put("prices", skuArr);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("Simcountry", "JSON Create sku prices");
				Log.e("Simcountry", "JSON Create error msg: " + e.getMessage());
				skuPrices = new TreeMap();
				missingSkuPrices();
				return;
			}

			// send them back to the actual page
			Log.d("Simcountry", "Available Products::");
			Log.d("Simcountry", skuPrices.toString());
			notifyNewPrices(json.toString());
		}
	};


	// Listener that's called when we finish querying the items we own
	BillingHelper.QueryInventoryListener inventoryListener = new BillingHelper.QueryInventoryListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {

			Log.d("Simcountry", "onCheckInventoryFinished()...");

			if (billingHelper == null) {
				Log.e("Simcountry", "Oops. Helper disposed?");
				purchaseError(403);	// Internal helper error
				return;
			}

			if (result.isFailure()) {		// failure
				Log.e("Simcountry", "Oops. getInventory failed! result=" + result);
				purchaseError(403);	// Internal helper error
				return;
			}

			Log.d("Simcountry", "Query inventory was successful.");

			if (inventory == null) {
				Log.d("Simcountry", "Okay. Inventory is empty. Nothing to consume");
				return;
			}

			// display items
			dumpInventory(inventory);

			// consume the first purchase, if there is one
			List<Purchase> p = inventory.getAllPurchases();
			if (p == null || p.size() < 1) {
				Log.d("Simcountry", "Purchase list empty!");
			} else {
				Purchase first = p.get(0);
				if (first != null) {
					billingHelper.consumeAsync(first, consumeListener);
				}
			}
		}
	};


	// Listener that's called when the pending product has been looked up
	BillingHelper.QueryInventoryListener paymentListener = new BillingHelper.QueryInventoryListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
			Log.d("Simcountry", "onPurchaseInventoryFinished()...");

			if (billingHelper == null) {
				Log.e("Simcountry", "Oops. Helper disposed?");
				purchaseError(403);	// Internal helper error
				return;
			}

			if (result.isFailure()) {		// failure
				Log.e("Simcountry", "Oops. getInventory failed! result=" + result);
				purchaseError(403);	// Internal helper error
				return;
			}

			Log.d("Simcountry", "Query inventory was successful.");

			if (inventory == null) {
				Log.d("Simcountry", "...but inventory is empty.");
			} else {
				if (pendingSku != null) {
					SkuDetails product = inventory.getSkuDetails(pendingSku);
					if (product == null) {
						purchaseError(404);	// product not found
						return;
					}

					String itemPrice = product.getPrice();
					if (itemPrice == null) {
						purchaseError(405);	// product price not available
						return;
					}

					startPurchase(pendingSku, itemPrice);
					return;
				}
			}
		}
	};


	// Callback for when a purchase is finished
	BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
		@Override
		public void onPurchaseFinished(BillingResult result, Purchase purchase) {
			Log.d("Simcountry", "Purchase finished: " + result + "; purchase: " + purchase);

			// if helper disposed, run screaming
			if (billingHelper == null) {
				Log.e("Simcountry", "Oops. Helper disposed?");
				purchaseError(403);	// Internal helper error
				setBusy(false);
				return;
			}

			// the purchase failed
			if (result.isFailure()) {
				Log.e("Simcountry", "Oops. purchase failed! result=" + result);
				int response = result.getResponse();
				Log.d("Simcountry", "purchase response=" + response);
				switch (response) {

					case 7:	// item already owned - try to consume
						purchaseError(406);
						queryInventory();
						break;

					// user just cancelled
					case BillingHelper.USER_CANCELLED:
						break;

					// not yet defined error
					default:
						purchaseError(407);
						break;
				}
				setBusy(false);
				return;
			}

			// verify authenticity
			if (!verifyPurchase(purchase)) {
				Log.e("Simcountry", "Error purchasing. Authenticity verification failed.");
				purchaseError(408);
				setBusy(false);
				return;
			}

			Log.d("Simcountry", "Purchase successful.");
			purchaseConfirmed(purchase);

			// Consume the purchase
			billingHelper.consumeAsync(purchase, consumeListener);

			setBusy(false);
		}
	};


	BillingHelper.ConsumeFinishedListener consumeListener = new BillingHelper.ConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, BillingResult result) {
			Log.d("Simcountry", "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if helper disposed, run screaming
			if (billingHelper == null) {
				Log.e("Simcountry", "Oops. Helper disposed?");
				purchaseError(403);	// Internal helper error
				setBusy(false);
				return;
			}

			// only trigger success screen if 100% successful
			if (result.isFailure()) {
				Log.e("Simcountry", "Oops. consumption failed! result=" + result);
				purchaseError(410);
				setBusy(false);
				return;
			}

			purchaseConsumed(purchase);
			updateUi();
			setBusy(false);

			Log.d("Simcountry", "End consumption flow.");

			// check if there's more to consume
			queryInventory();
		}
	};


	// various UI callbacks, report back to javascript
	protected void purchaseError(int errorCode) {
		Log.d("Simcountry", "mPurchaseError(" + errorCode + ")");
		callJavaScript("scjs_StorePurchaseError", errorCode);
	}

	protected void purchaseConfirmed(Purchase purchase) {
		Log.d("Simcountry", "mPurchaseConfirmed(" + purchase.getId() + ")");
		String j = getPurchaseJson(purchase);
		if (j == null) {
			purchaseError(409);		// confirmation failed
		} else {
			callJavaScript("scjs_StorePurchaseConfirmed", j);
		}
	}

	protected void purchaseConsumed(Purchase purchase) {
		Log.d("Simcountry", "mPurchaseConsumed(" + purchase.getId() + ")");
		String j = getPurchaseJson(purchase);
		if (j == null) {
			purchaseError(410);		// consumption failed
		} else {
			callJavaScript("scjs_StorePurchaseConsumed", j);
		}
	}

	protected void storeNotTrusted() {
		Log.d("Simcountry", "mStoreNotTrusted()");
		callJavaScript("scjs_StoreNotTrusted");
	}

	protected void missingSkuPrices() {
		Log.d("Simcountry", "mMissingSkuPrices()");
		callJavaScript("scjs_StoreMissingSkuPrices");
	}

	protected void notifyNewPrices(String json) {
		Log.d("Simcountry", "mNewSkuPrices()");
		Log.d("Simcountry", "Return json=" + json);
		callJavaScript("scjs_StoreNewSkuPrices", json);
	}

	void setBusy(boolean busy) {
		// TODO: disallow start of new purchases as long as one is busy!
	}

	public void updateUi() {
		Log.d("Simcountry", "updateUi()...");
	}


//////////////////////////////////////////////////////////////////////////////////////////////////
//
//	CLASS VARIABLES
//
//////////////////////////////////////////////////////////////////////////////////////////////////

	// anonymous inner class, store newest FCM token for this device
	BroadcastReceiver tokenReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String token = intent.getStringExtra("token");
			Log.d("Simcountry", "Firebase refreshed token");
			if (token != null) {
				Log.d("Simcountry", "Firebase gave token: " + token);
				try {
					saveToken(token);
					sendToken(token);
				} catch (Exception e) {
					Log.e("Simcountry", "Cannot send FCM token to server");
					Log.e("Simcountry", e.toString());
				}
			} else {
				Log.e("Simcountry", "Firebase gave null token");
			}
		}
	};

	final Activity activity = this;		// required to reference outer class from inner class

	private final String cookieDomain = ".landatra.com";	// cookie domain for this activity
	private String subdomain = "www";
	private String host = null;			// front-end host url
	private String baseUrl = null;		// URL of the front-end server
	private String startUrl = null;		// first URL to load into the container
	Intent intent = null;				// intent passed into this activity

	private WebView webView = null;		// the web view showing the site
	CookieManager cookieManager = null;	// cookie manager for cookie persistence

	int versionCode = 0;
	String versionName = "0.0";
	String deviceId = null;

	boolean pageLoaded = false;			// has the last load completed?
	boolean tokenPending = false;		// has a token been received, but not yet send to javascript?


//////////////////////////////////////////////////////////////////////////////////////////////////
//
//	ACTIVITY METHODS
//
//////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		suffix += "";		// TODO: do not remove this suffix line!
		if (!debugMode) {
			subdomain = "alien";
		}
		host = subdomain + cookieDomain;
		baseUrl = "https://" + host;
		startUrl = baseUrl  + "";

		this.intent = getIntent();

		try {
			deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			Toast.makeText(this.activity, e.getMessage() + "!!!", Toast.LENGTH_SHORT).show();
			deviceId = null;
		}

		// retrieve app version
		try
		{
			this.versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
			this.versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.e("Simcountry", "getPackageManager() failed?");
			this.versionCode = 20;
			this.versionName = "1.4.2";
		}

		// Report Intent
		if (!this.debugMode) {
			if (this.intent == null) {
				Log.d("Simcountry", "No Intent");
			} else {
				Log.d("Simcountry", "Found Intent...");
				Bundle extras = this.intent.getExtras();
				if (extras == null) {
					Log.d("Simcountry", "No Extras...");
				} else {
					Log.d("Simcountry", "Found Extras...");
					Set<String> keys = extras.keySet();
					if (keys != null) {
						for (String key : keys) {
							String value = this.intent.getStringExtra(key);
							if (value == null) {
								value = "<null>";
							}
							Log.d("Simcountry", "Found Key " + key +"=" + value);
						}
					}
				}
			}
		}

		boolean useGpIntent = false;
		String action = null;
		String url = null;
		String notificationTitle = null;

		// Process intent-based arguments:
		if (this.intent != null) {
			Log.d("Simcountry", "Found Intent...");

			notificationTitle = this.intent.getStringExtra("title");
			String notificationLink = this.intent.getStringExtra("link");
			if (notificationTitle != null && !notificationTitle.equals("")) {
				Log.d("Simcountry", "Received Notification: " + notificationTitle);
			}
			if (notificationLink != null && !notificationLink.equals("")) {
				Log.d("Simcountry", "Received Link: " + notificationLink);
				action = "android.intent.action.SEND";		// a notification link is opened as jump url
				url = notificationLink;
				useGpIntent = true;
			}

			if (!useGpIntent) {
				action = this.intent.getAction();
				url = this.intent.getStringExtra("url");
			}

			// Process relevant information
			if (action == null) {
				Log.e("Simcountry", "Intent without Action");
				Log.d("Simcountry", "Load main page");
			} else {
				Log.d("Simcountry", "Intent Action:" + action);
				if (action.equals("android.intent.action.MAIN")) {
					Log.d("Simcountry", "Main activity");
					Log.d("Simcountry", "Load main page");
				} else if (action.equals("android.intent.action.VIEW") && url != null) {
					Log.d("Simcountry", "View messages...(" + url + ")");
					String viewUrl = this.baseUrl  + "" + url + "&miDeviceLogin=1";
					if (isSiteUrl(viewUrl)) {
						this.startUrl = viewUrl;
					} else {
						Log.e("Simcountry", "Url outside of site: " + url);
						Log.d("Simcountry", "Load main page");
					}
				} else if (action.equals("android.intent.action.SEND") && url != null) {
					Log.d("Simcountry", "Jump Url...(" + url + ")");
					String jumpUrl = url + "&miDeviceLogin=1";
					if (isSiteUrl(jumpUrl)) {
						this.startUrl = jumpUrl;
					} else {
						Log.e("Simcountry", "Url outside of site: " + url);
						Log.d("Simcountry", "Load main page");
					}
				} else {
					if (url == null) {
						Log.e("Simcountry", "Url missing");
					} else {
						Log.e("Simcountry", "Action(" + action + ") not supported");
					}
					Log.d("Simcountry", "Load main page");
				}
			}
		} else {
			Log.d("Simcountry", "Load main page");
		}

		// start native notification listener
		LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("tokenReceiver"));
		subscribeTopic("all.simcountry");
		if (!this.debugMode) {
			subscribeTopic("test.simcountry");
		}

		// Initialize Billing Helper
		connectBilling();

		// Create Notification Channel
		createNotificationChannel();

		// create view
		try {
			Window window = getWindow();
			window.requestFeature(Window.FEATURE_PROGRESS);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(Color.parseColor("#0D47A1"));
			}

			setContentView(R.layout.main);


//////////////////////////////////////////////////////////////////////////////////////////////////
//
//	WEB VIEW SETTINGS
//
//////////////////////////////////////////////////////////////////////////////////////////////////

			webView = findViewById(R.id.webview);
			cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				cookieManager.setAcceptThirdPartyCookies(webView, true);
				cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
					@Override
					public void onReceiveValue(Boolean value) {
						Log.d("Simcountry", "Cookie removed: " + value);
					}
				});
			} else {
				cookieManager.removeAllCookie();
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
					webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				}
				else {
					webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
			}

			//Debug on Chrome
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				WebView.setWebContentsDebuggingEnabled(true);
			}

			webView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
					Log.d("Simcountry", "Loaded <" + url + ">");
					pageLoaded = true;
					if(cookieManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						cookieManager.flush();
					}

					if (url.contains("logoffRequest")) {
						forgetLogin("dummy");
					}

					// page loaded now, token transfers can resume
					if (tokenPending) {
						Log.d("Simcountry", "Must resend token");
						resendToken();
					}

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						String color = url.contains(host) ? "#0D47A1" : "#424242";
						window.setStatusBarColor(Color.parseColor(color));
					}
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (isSiteUrl(url)) {
						return false;
					}
					// pages outside the site open in the browser, away from the bridge
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						Log.e("Simcountry", "No app for url: " + url);
					}
					return true;
				}

				@Override
				public void onReceivedError(final WebView webView, int errorCode, String error, final String failingUrl) {
					Toast.makeText(activity, error + "", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler,
											   SslError error) {
					Log.d("Simcountry", "SSL Error: URL: " + error.getUrl());
					Log.d("Simcountry", "SSL Error: " + error.toString());
					super.onReceivedSslError(view, handler, error);
				}
			});

			// Enable necessary functionality of the webviewer.
			webView.setWebChromeClient(new WebChromeClient() {

				@Override
				public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
					Log.d("Simcountry", "javascript.alert:" + message);
					return false;
				}

				@Override
				public boolean onJsConfirm(WebView view, String url,String message, final JsResult result) {
					Log.d("Simcountry", "javascript.confirm:" + message);
					return false;
				}

				@Override
				public void onProgressChanged(WebView view, int progress) {
					activity.setProgress(progress * 1000);
				}
			});

			// activate JavaScript
			WebSettings webSettings = webView.getSettings();
			webSettings.setAllowFileAccess(true);
			webSettings.setJavaScriptEnabled(true);
			webView.addJavascriptInterface(new WebAppBridge(this), "Android");
			webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
			webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

			// activate webview database veri storage
			webSettings.setDomStorageEnabled(true);
			webSettings.setDatabaseEnabled(true);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				webSettings.setDatabasePath(getDatabasePath("simcountryDB").getPath());
			}

			// block mixed content: no http script or resource in the site's https pages
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
			}

			// store device ID if known
			if (deviceId == null) {
				saveCookie("ckDeviceID", "");
			} else {
				saveCookie("ckDeviceID", deviceId);
				startUrl += "&miDeviceToken=" + getPref("login.token");
			}
			saveCookie("ckIsMobile", "1");

			Log.d("Simcountry", "Visit simcountry at " + baseUrl);

		} catch (Exception e) {
			Toast.makeText(this.activity,  e.getMessage() + "!!!", Toast.LENGTH_SHORT).show();
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(startUrl);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
		if (billingHelper != null && billingReady) {
			billingHelper.dispose();
		}
		billingHelper = null;
		billingReady = false;
	}

//////////////////////////////////////////////////////////////////////////////////////////////////
//
//	JAVASCRIPT INTERFACE METHODS
//
//////////////////////////////////////////////////////////////////////////////////////////////////


	// checks wether device is trusted, true by default
	protected boolean checkTrust() {
		if (!deviceTrusted) {
			if (!debugMode) {
				Log.d("Simcountry", "Again. Device still not trusted!");
			}
			return deviceTrusted;
		}

		if (hasUntrustedPackage()) {
			if (!debugMode) {
				Log.d("Simcountry", "Oops. Device not trusted!");
			}
			deviceTrusted = false;
		}

		if (!debugMode) {
			Log.d("Simcountry", "Okay. Device trusted");
		}

		return deviceTrusted;
	}


	// writes a log message from the web page
	protected int logFromJs(String json) {
		String type = null;
		String text = null;
		try {
			JSONObject msg = new JSONObject(json);
			type = msg.getString("type");
			text = msg.getString("text");
		} catch (JSONException e) {
			Log.e("Simcountry", "JSON logCat: " + e.getMessage());
			return 500;
		}

		if ("".equals(type)) {
			Log.d("Simcountry", "JavaScript: " + text);
		} else {
			Log.e("Simcountry", "JavaScript: " + text);
		}
		return 200;
	}


	// queries the current prices of the given products
	private int queryProductPrices(String json) {
		Log.d("Simcountry", "getCurrentProductPrices for: " + json);

		ArrayList<String> skuList = new ArrayList<String>();
		try {
			JSONObject request = new JSONObject(json);
			JSONArray products = request.getJSONArray("");
			if (products.length() == 0) {
				Log.e("Simcountry", "product list empty: " + json);
				return 501;
			}
			for (int i = 0; i < products.length(); i++) {
				JSONObject product = products.getJSONObject(i);
				skuList.add(product.getString("code"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("Simcountry", "JSON Parse error product list:" + json);
			Log.e("Simcountry", "JSON Parse error msg: " + e.getMessage());
			return 500;
		}

		Log.d("Simcountry", "Querying inventory for product prices...");
		billingHelper.resetAsyncState();
		billingHelper.queryProductsAsync(true, skuList, priceListener);
		return 200;
	}


	// asks the store for the current product prices
	protected int getCurrentPrices(String json) {
		Log.d("Simcountry", "Asking current product prices...");

		if (!checkTrust()) {
			billingReady = false;		// conservative software design
			billingHelper = null;		// ...at work: don't trust untrusted devides
			storeNotTrusted();
			return 502;					// billing failed (not trusted)
		}

		if (billingHelper == null || billingReady == false) {
			connectBilling();
		}

		if (billingReady == false) {
			return 501;					// billing not ready
		}

		return queryProductPrices(json);	// access Android payment system
	}


	// prepares a purchase of the given product
	protected int requestPurchase(String itemSku, String key) {
		Log.d("Simcountry", "Preparing payment for product..." + itemSku);

		if (!checkTrust()) {
			billingReady = false;		// conservative software design
			billingHelper = null;		// ...at work: don't trust untrusted devides
			storeNotTrusted();
			return 502;					// billing failed (not trusted)
		}

		if (billingHelper == null || billingReady == false) {
			connectBilling();
		}

		if (billingReady == false) {
			return 501;					// billing not ready
		}

		return preparePayment(itemSku, key);	// access Android payment system
	}


	// send hardware specific information to caller
	protected int getDeviceInfo(String json) {
		Log.d("Simcountry", "Asking Device Info...");
		callJavaScript("scjs_GotDeviceInfo", getDeviceJson());
		return 200;
	}


	// used to invoke current app version information
	protected int handleAppVersion(String version) {
		Log.d("Simcountry", "Asking App Version...");
		return getAppVersion(version);
	}


	// send login information to caller
	protected int getLogin(String json) {
		Log.d("Simcountry", "getLogin()");
		callJavaScript("scjs_GotLogin", getLoginJson());
		return 200;
	}


	// stores login token for this device for future use
	public int saveLogin(String json) {
		Log.d("Simcountry", "saveLogin");

		JSONObject j;
		String newPassport;
		String token;
		try {
			j = new JSONObject(json);
			token = j.getString("token");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("Simcountry", "JSON Parse Login");
			Log.e("Simcountry", "JSON Parse error msg: " + e.getMessage());
			return 500;
		}

		try {
			newPassport = j.getString("passport");
		} catch (JSONException e) {
			Log.e("Simcountry", "JSON Parse Login");
			Log.e("Simcountry", "JSON No passport? msg: " + e.getMessage());
			newPassport = getCookie("ckLoginPassport");
		}

		setPref("login.token", token);
		saveCookie("ckLoginToken", token);

		if (newPassport != null && !newPassport.equals("")) {
			Log.d("Simcountry", "New Passport:" + newPassport);
			String oldPassport = getPref("login.passport");
			if (oldPassport != null) {
				Log.d("Simcountry", "Old Passport:" + oldPassport);
				if (!oldPassport.equals("")) {
					if (!oldPassport.equals(newPassport)) {
						unsubscribeTopic("user." + oldPassport + ".simcountry");	// new passport
					}
				}
			}
			subscribeTopic("user." + newPassport + ".simcountry");		// register with new passport
			setPref("login.passport", newPassport);
		}

		return 200;
	}


	public int forgetLogin(String json) {
		Log.d("Simcountry", "forgetLogin()");
		String oldPassport = getPref("login.passport");
		if (oldPassport != null && !oldPassport.equals("")) {
			unsubscribeTopic("user." + oldPassport + ".simcountry");
		}
		setPref("login.token", "");
		setPref("login.passport", "");
		return 200;
	}


	// parses a cookie passed by the web page; the cookie is not stored
	protected int saveCookieJson(String json) {
		Log.d("Simcountry", "Saving Cookie... ");

		String name = null;
		String value = null;
		try {
			JSONObject c = new JSONObject(json);
			name = c.getString("name");
			value = c.getString("value");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("Simcountry", "JSON Parse cookie:" + json);
			Log.e("Simcountry", "JSON Parse error msg: " + e.getMessage());
			return 500;
		}

		Log.d("Simcountry", "IGNORE Cookie(" + name + ":" + value + ")");
		return 200;
	}


//////////////////////////////////////////////////////////////////////////////////////////////////
//
//	all extra stuff required for functionality but not visible from the webview directly
//
//////////////////////////////////////////////////////////////////////////////////////////////////

	// report error state to web application
	private void reportError(int errorCode, String errorString) {
		callJavaScript("scjs_HandleError", getErrorJson(errorCode, errorString));
	}


	protected String getCookie(String key) {
		if (cookieManager == null) {
			Log.d("Simcountry", "ALERT:cookieManager not initialized!");
		} else {
			String cookie = cookieManager.getCookie(cookieDomain);
			for (String c : cookie.split(";")) {
				if (c.contains(key)) {
					return c.split("=", 2)[1];
				}
			}
		}
		return null;
	}


	protected void logAlert(String errorText) {
		Log.e("Simcountry", "ALERT: " + errorText);
	}


	private void dumpInventory(Inventory i) {
		Log.d("Simcountry", "Dumping inventory...");

		if (i == null) {
			Log.d("Simcountry", "Inventory empty!");
			return;
		}

		Log.d("Simcountry", i.toString());

		List<SkuDetails> products = i.getAllSkuDetails();
		if (products == null) {
			Log.d("Simcountry", "Product list empty!");
		} else {
			Log.d("Simcountry", "Products.len=" + products.size());
			Log.d("Simcountry", products.toString());
		}

		List<Purchase> purchases = i.getAllPurchases();
		if (purchases == null) {
			Log.d("Simcountry", "Purchase list empty!");
		} else {
			Log.d("Simcountry", "Purchases.len=" + purchases.size());
			Log.d("Simcountry", purchases.toString());
		}
	}

	
	//	call back to the current page here to get status update
	private void callJavaScript(String methodName, Object... params) {
		StringBuilder js = new StringBuilder();

		js.append("javascript:try{");
		js.append(methodName);
		js.append("(");

		int count = 0;
		for (int i = 0; i < params.length; ++i) {
			Object param = params[i];
			if (param instanceof String) {
				if (count > 0) { js.append(","); }
				js.append(JSONObject.quote((String) param));
				count++;
			} else if (param instanceof Integer) {
				if (count > 0) { js.append(","); }
				js.append(param.toString());
				count++;
			}
		}
		js.append(")}catch(error){Android.onError(error.message);}");

		Log.d("Simcountry", "callJavaScript:" + methodName);
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// TODO: Wait until page loaded or skip load immediately
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							webView.evaluateJavascript(js.toString(), null);
						} else {
							webView.loadUrl("javascript:" + js.toString());
						}
					} catch (Exception e) {
						Log.e("Simcountry", "ALERT: " + js.toString());
						Log.e("Simcountry", "ALERT: " + e.getMessage());
					}
				}
			});
		} catch (Exception e) {
			Log.e("Simcountry", "ALERT: " + e.getMessage());
			Toast.makeText(activity, "Oops", Toast.LENGTH_SHORT).show();
			reportError(500, e.getMessage());
		}
	}


	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
			super.onBackPressed();
		}
	}

	// read value from persistent storage
	public String getPref(String key) {
		SharedPreferences preferences = getSharedPreferences("SimcountrySettings", MODE_PRIVATE);
		String value = preferences.getString(key, null);
		return value == null ? "" : value;
	}

	// store value in persistent storage
	public void setPref(String key, String value) {
		SharedPreferences.Editor preferences = getSharedPreferences("SimcountrySettings", MODE_PRIVATE).edit();
		preferences.putString(key, value);
		preferences.apply();
	}


//////////////////////////////////////////////////////////////////////////////////////////////////
//
//	methods privately used in support for the webview
//
//////////////////////////////////////////////////////////////////////////////////////////////////

	// checks that the url is an https url on the site's own domain
	private boolean isSiteUrl(String url) {
		try {
			URI uri = new URI(url);
			String h = uri.getHost();
			if (h == null || !"https".equalsIgnoreCase(uri.getScheme())) {
				return false;
			}
			h = h.toLowerCase(Locale.ROOT);
			return h.equals(cookieDomain.substring(1)) || h.endsWith(cookieDomain);
		} catch (URISyntaxException e) {
			return false;
		}
	}

	private int saveCookie(String key, String value) {
		String entry = key + "=" + value + "; path=/";
		Log.d("Simcountry", "Saving Cookie(" + key + ")");
		this.cookieManager.setCookie(this.cookieDomain , entry);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			this.cookieManager.flush();
		}
		return 0;
	}

	@TargetApi(Build.VERSION_CODES.O)
	protected void createNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The id of the channel.
			String id = "SimcountryNotificationChannel";
			// The user-visible name of the channel.
			CharSequence name = "Simcountry";
			// The user-visible description of the channel.
			String description = "Simcountry Notification";
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel mChannel = new NotificationChannel(id, name, importance);
			// Configure the notification channel.
			mChannel.setDescription(description);
			mChannel.enableLights(true);
			mNotificationManager.createNotificationChannel(mChannel);
		}
	}

	void showAlert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("", null);
		Log.d("Simcountry", "Showing alert dialog: " + message);
		bld.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("Simcountry", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (billingHelper == null) {
			return;
		}

		// Pass on the activity result to the helper for handling
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			Log.d("Simcountry", "onActivityResult handled by IABUtil.");
		}
	}

	// subscribe to an FCM topic
	private void subscribeTopic(String topic) {
		Log.d("Simcountry", "Subscribe to topic '" + topic + "'");
		try {
			FirebaseMessaging.getInstance().subscribeToTopic(topic);
		} catch (Exception e) {
			Log.d("Simcountry", "ALERT: Subscribe FCM: " + e.getMessage());
		}
	}


	// unsubscribe from an FCM topic
	private void unsubscribeTopic(String topic) {
		Log.d("Simcountry", "Unsubscribe from topic '" + topic + "'");
		try {
			FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
		} catch (Exception e) {
			Log.d("Simcountry", "ALERT: Unsubscribe FCM: " + e.getMessage());
		}
	}


	// store the FCM token locally if it has changed
	private void saveToken(String freshToken) {

		String token = getPref("fcm.token");
		Log.d("Simcountry", "Curr Token: " + token);
		Log.d("Simcountry", "Save Token: " + freshToken);
		if (!token.equals(freshToken)) {
			setPref("fcm.token", freshToken);
		}
	}


	// sends the device info with the token to the page, or marks it pending until the page is loaded
	private void sendToken(String token) {
		Log.d("Simcountry", "Send token: " + token + " to simcountry.com server");
		String deviceInfo = getDeviceJson();
		if (pageLoaded) {
			tokenPending = false;
			callJavaScript("scjs_GotDeviceInfo", deviceInfo);
			subscribeTopics();
		} else {
			Log.e("Simcountry", "Cannot send token to Javascript yet");
			tokenPending = true;
		}
	}

	// subscribe to the general topic and, if known, the user's topic
	private void subscribeTopics() {
		subscribeTopic("all.simcountry");
		String passport = getPref("login.passport");
		if (!passport.equals("")) {
			Log.d("Simcountry", "My Passport:" + passport);
			subscribeTopic("user." + passport + ".simcountry");
		}
	}


	private void resendToken() {
		String token = getPref("fcm.token");
		String fcmToken = FirebaseInstanceId.getInstance().getToken();
		Log.d("Simcountry", "Resend token: to simcountry.com server");
		Log.d("Simcountry", "Cached token: " + token);
		if (fcmToken == null) {
			Log.d("Simcountry", "Firebase token: null");
		} else {
			Log.d("Simcountry", "Firebase token: " + fcmToken);
		}
		if (!token.equals("")) {
			try {
				sendToken(token);
			} catch (Exception e) {
				Log.e("Simcountry", e.toString());
			}
		} else {
			Log.e("Simcountry", "No token to send!");
		}
	}

	// connects billing if needed, then queries the owned items
	protected void queryInventory(){
		if (billingHelper == null || !billingReady) {
			connectBilling();
		}
		if (billingReady) {
			Log.d("Simcountry", "queryInventoryAsync()");
			billingHelper.queryInventoryAsync(inventoryListener);
		}
	}

	// prepares a purchase to make -> check availability and forward reply to webapp
	private int preparePayment(String sku, String key) {
		Log.d("Simcountry", "preparePayment(" + sku + ")");

		billingHelper.resetAsyncState();
		ArrayList<String> skuList = new ArrayList<String> ();
		pendingSku = sku;
		expectedPrice = "";
		keyIn = key;
		keyOut = translateKey(key);
		skuList.add(pendingSku);
		billingHelper.queryProductsAsync(true, skuList, paymentListener);
		return 200;
	}

	// starts the purchase flow once the price has been checked
	protected void startPurchase(String sku, String price) {
		Log.d("Simcountry", "mPurchaseStarted(" + sku + "," + price + ")");
		Log.d("Simcountry", "Received Price: " + price);
		setBusy(true);

		// make sure product parameters have not changed!
		ProductPrice p = (ProductPrice)skuPrices.get(sku);
		if (p == null) {
			Log.e("Simcountry", "Unknown Product '" + sku + "'");
			Log.e("Simcountry", "Purchase Flow aborted!");
			callJavaScript("scjs_StoreUnknownProduct", sku);
			return;
		}
		Log.d("Simcountry", "Expected Price: " + p.price);
		if (!price.equals(p.price)) {
			Log.e("Simcountry", "Price for Product '" + sku + "' has changed!");
			Log.e("Simcountry", "Purchase Flow aborted!");
			callJavaScript("scjs_StoreProductChangedPrice", sku);
			return;
		}

		// an empty, owned or free price aborts the purchase
		if (price.equals("") || price.equals("Purchased") || price.equals("$0.00")) {
			Log.e("Simcountry", "Price for Product '" + sku + "' has changed!");
			Log.e("Simcountry", "Purchase Flow aborted!");
			callJavaScript("scjs_StoreProductChangedPrice", sku);
			return;
		}

		callJavaScript("scjs_StorePurchaseStarted", sku, price);
		expectedPayload = keyOut + "::" + price;
		expectedPrice = price;
		billingHelper.launchPurchaseFlow(this, sku, 10001, purchaseListener, expectedPayload);
		Log.d("Simcountry", "launchPurchaseFlow started (async)");
	}

	// compares the purchase payload with the expected one
	boolean verifyPurchase(Purchase purchase) {
		String s = purchase.getPayload();
		Log.d("Simcountry", "VERIFY:expected.payload=" + this.expectedPayload);
		Log.d("Simcountry", "VERIFY:purchase.payload=" + s);
		return this.expectedPayload.equals(s);
	}

	// sends the current app version to the page
	private int getAppVersion(String version) {
		Log.d("Simcountry", "getAppVersion");
		callJavaScript("scjs_GotAppVersion", getVersionJson());
		return this.versionCode;
	}

	// returns true if one of the listed packages is installed
	private boolean hasUntrustedPackage() {
		char[] secondTail = {};
		char[] secondMiddle = {};
		char[] secondHead = {};
		char[] thirdPart2 = {};
		char[] thirdPart4 = {};
		char[] thirdPart3 = {};
		char[] thirdPart1 = {};
		char[] thirdPart5 = {};
		char[] fourthTail = {};
		char[] fourthHead = {};
		if (isPackageInstalled(new StringBuilder().append(new char[]{}).append(new char[]{}).append(new char[]{}).toString())) {
			return true;
		}
		if (isPackageInstalled(new StringBuilder().append(secondHead).append(secondMiddle).append(secondTail).toString())) {
			return true;
		}
		if (isPackageInstalled(new StringBuilder().append(thirdPart1).append(thirdPart2).append(thirdPart3).append(thirdPart4).append(thirdPart5).toString())) {
			return true;
		}
		if (isPackageInstalled(new StringBuilder().append(fourthHead).append(fourthTail).toString())) {
			return true;
		}
		return false;
	}

	// checks whether the given package is installed
	private boolean isPackageInstalled(String packagename) {
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(packagename, 0);
			if (ai != null) {
				if (!debugMode) {
					showAlert("In-App Purchased disabled by: " + packagename);
				}
				return true;
			}
		} catch (Exception e) {
			// ignore this one
		}
		return false;
	}

	// maps each character of keyIn from keyAlphabet to keyCharset
	private String translateKey(String keyIn) {
		StringBuffer buffer = new StringBuffer();
		String keyOut;

		if (keyIn == null) {					// use default in case no key was specified
			buffer = new StringBuffer(keyAlphabet);
			keyOut = buffer.reverse().toString();
		} else {
			int l = keyIn.length();
			buffer = new StringBuffer();
			for (int i = 0; i < l; i++) {
				final char ch = keyIn.charAt(i);
				final int index = keyAlphabet.indexOf(ch); // returns -1 for characters not in the alphabet
				if (index >= 0) {
					buffer.append(keyCharset.charAt(index));
				}
			}
			keyOut = buffer.toString();
		}

		return keyOut;
	}

	// parameters for translateKey()
	String keyAlphabet = "", keyCharset = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz";

	String suffix = "";

//////////////////////////////////////////////////////////////////////////////////////////////////
//
//	everything related to Inappbilling
//
//////////////////////////////////////////////////////////////////////////////////////////////////

	// sends a json string back to javascript listener privately
	private String getDeviceJson() {

		JSONObject deviceInfo = new JSONObject();

		String brand = Build.BRAND == null ? "" : Build.BRAND;
		String device = Build.DEVICE == null ? "" : Build.DEVICE;
		String hardware = Build.HARDWARE == null ? "" : Build.HARDWARE;
		String host = Build.HOST == null ? "" : Build.HOST;
		String model = Build.MODEL == null ? "" : Build.MODEL;
		String product = Build.PRODUCT == null ? "" : Build.PRODUCT;
		String user = Build.USER == null ? "" : Build.USER;

		try {
			Log.d("Simcountry", "getDeviceJSON(" + deviceId + ")");
			deviceInfo.put("deviceID", deviceId);
			deviceInfo.put("brand", brand);
			deviceInfo.put("hardware", hardware);
			deviceInfo.put("host", host);
			deviceInfo.put("model", model);
			deviceInfo.put("product", product);
			deviceInfo.put("user", user);

			String fcmToken = getPref("fcm.token");
			deviceInfo.put("fcmToken", fcmToken);
			deviceInfo.put("versionCode", versionCode);
			deviceInfo.put("versionName", versionName);

		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("Simcountry", "JSON Create Device Info");
			Log.e("Simcountry", "JSON Message: " + e.getMessage());
			return null;
		}

		return deviceInfo.toString();
	}


	// sends a json string back to javascript listener privately
	private String getVersionJson() {

		Log.d("Simcountry", "getVersionJSON(" + versionCode + ")");

		JSONObject version = new JSONObject();
		try {
			version.put("versionCode", versionCode);
			version.put("versionName", versionName);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("Simcountry", "JSON Create Version");
			Log.e("Simcountry", "JSON Create Version msg: " + e.getMessage());
			return null;
		}

		return version.toString();
	}


	// sends a json string of the login information back to javascript listener privately
	private String getLoginJson() {

		JSONObject loginInfo = new JSONObject();
		String token = getPref("login.token");
		saveCookie("ckLoginToken", token);

		try {
			Log.d("Simcountry", "getLoginJSON()");
			loginInfo.put("status", 200);
			loginInfo.put("token", token);
			loginInfo.put("deviceID", deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("Simcountry", "JSON Create Login Token");
			Log.e("Simcountry", "JSON Message: " + e.getMessage());
			return null;
		}

		return loginInfo.toString();
	}


	// feed into javascript listener privately
	private String getPurchaseJson(Purchase purchase) {
		Log.d("Simcountry", "getPurchaseJSON(" + purchase.getId() + ")");
		Log.d("Simcountry", "expected.price=" + this.expectedPrice);
		Log.d("Simcountry", "expected.payload=" + this.expectedPayload);
		Log.d("Simcountry", "purchase.payload=" + purchase.getPayload());

		if (this.keyIn != null) {
			Log.d("Simcountry", "keyIn=" + this.keyIn);
		} else {
			Log.d("Simcountry", "keyIn=<null>");
		}
		// translate the key if that has not been done yet
		if (this.keyOut.equals("")) {
			this.keyOut = translateKey(this.keyIn);
		}

		JSONObject json = new JSONObject();
		try {
			json.put("source", "");
			json.put("", purchase.getId());
			json.put("", purchase.getToken());

			json.put("price", this.expectedPrice);
			json.put("keyOut", this.keyOut);
			json.put("version", versionCode + "");

			json.put("payload1", this.expectedPayload);
			json.put("payload2", purchase.getPayload());
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("Simcountry", "JSON Create Purchase Confirmation");
			Log.e("Simcountry", "JSON Create Purchase msg: " + e.getMessage());
			return null;
		}

		return json.toString();
	}


	// issues a json string with error information back to javascript listener privately
	private String getErrorJson(int errorCode, String errorString) {
		Log.d("Simcountry", "getErrorJSON(...)");

		JSONObject json = new JSONObject();
		try {
			json.put("errorCode", errorCode);
			json.put("errorString", errorString);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("Simcountry", "JSON Create Error");
			Log.e("Simcountry", "JSON Create Error msg: " + e.getMessage());
			String message = e.getMessage();
			if (message != null) {
				errorString = errorString + ": " + message;
			}
			return errorString;
		}

		return json.toString();
	}


	// connects to the Google play billing system
	protected void connectBilling() {
		Log.d("Simcountry", "mConnectToGooglePlay()");

		if (!checkTrust()) {
			billingReady = false;		// don't trust untrusted devices
			return;
		}

		if (billingHelper != null) {
			billingHelper.dispose();	// end the earlier helper and its connection
		}
		billingHelper = new BillingHelper(this, suffix);

		if (!debugMode) {
			billingHelper.enableDebugLogging(true);
		} else {
			billingHelper.enableDebugLogging(false);
		}

		// start setup. This is asynchronous and the specified listener will be called
		// once setup completes.
		billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
			@Override
			public void onSetupFinished(BillingResult r) {

				// setup failed
				if (!r.isSuccess()) {
					Log.d("Simcountry", "Problem setting up In-app Billing: " + r);
					billingReady = false;
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (billingHelper == null) {
					return;
				}

				// billing is set up, check for items to consume
				Log.d("Simcountry", "Succeeded setting up In-app Billing: " + r);
				billingReady = true;
				queryInventory();
			}
		});
	}

}
