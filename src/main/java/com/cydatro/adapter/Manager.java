/*
 * Exposes static bridge methods that native game code calls to pay, log in, read device and app
 * details, share, show web pages and download updates. It also declares native callbacks, such as
 * notifyPayOver and notifyAccount, that report results back. init must run first: it stores the
 * Activity that nearly every other method uses and creates the Pay instance that pay() forwards
 * to. pay() keeps the order details in the static js_ fields, which checkPay and getNotifyUrl read
 * later. UI work is posted through Handlers or runOnUiThread, and the web page outcome is kept in
 * webState for polling through getWebState.
 */
package com.cydatro.adapter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sinyuee.modules.net.Connect2CS;

import java.io.File;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Manager {
	/**
	 * Set only by init; methods that touch the UI, the package manager or system services
	 * dereference it, so calling them before init throws.
	 */
	private static Activity activity;
	public static Pay pay;

	public static String js_id;
	public static String js_device;
	public static String js_url;
	public static String js_order;
	public static String js_sid; 
	
	/**
	 * Stores the order details for checkPay and getNotifyUrl, then parses pid as a decimal product
	 * id; a non-numeric pid throws NumberFormatException before Pay is reached.
	 */
	public static void pay(String id, String pid, String device, String url, String order, String sid) {
		js_device = device;
		js_id = id;
		js_url = url;
		js_order = order;
		js_sid=sid;
		pay.pay(Integer.parseInt(pid));
	}
	public static void init(Activity act) {
		activity = act;
		pay = new Pay(act);
		
		// shared_prefs is found as the parent of the files directory; if it is missing or not a
		// directory, nothing is deleted.
		File f = new File(act.getFilesDir().getParent()+"/shared_prefs");
		if (!f.exists() || !f.isDirectory()){
			return;
		}
		File[] files = f.listFiles();
		// Deletes only the first file whose name starts with "dc." and contains "preferences.xml",
		// then returns; when several match, the listing order decides which one goes.
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().indexOf("dc.") == 0&&(files[i].getName().contains("preferences.xml"))) {
				files[i].delete();
				return;
			}
		}
	}
	
	public static String login() {
		// Login is reported straight to native code with type 2 and empty strings; the returned
		// null carries no result.
		Manager.notifyAccount(2, "", "", "");
		return null;
	}
	public static String exitGame() {
		return null;
	}
	
	public static String getLanguage() {
		Locale locale = activity.getResources().getConfiguration().locale;
		// Uses the locale's country, not its language: tw or hk gives "2", and every other
		// country, including an empty one, gives "1".
		String language = locale.getCountry().toLowerCase();
		if (language.equals("tw") || language.equals("hk"))
			return "2";

		return "1";
	}
	public static String isLoaded() {
		return "1";
	}
	public static String getVersion() {
		// Fallback used only when the package lookup throws; a null versionName is returned as
		// null.
		String version = "1.0.0";
		try {
			PackageManager manager = activity.getPackageManager();
			PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
	public static String getDevice() {
		return getDeviceInfo(activity);
	}
	/**
	 * Returns JSON with "mac" and "device_id". The id is tried in order: the telephony device id
	 * (only with READ_PHONE_STATE), then the MAC, then Settings.Secure ANDROID_ID. Any exception
	 * gives null rather than partial JSON.
	 */
	public static String getDeviceInfo(Context context) {
		try {
			org.json.JSONObject json = new org.json.JSONObject();
			android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String device_id = null;
			if (checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
				device_id = tm.getDeviceId();
			}
			String mac = getMac(context);
			// Stored before the fallback chain, so "mac" holds the MAC even when device_id ends up
			// reusing it.
			json.put("mac", mac);
			if (TextUtils.isEmpty(device_id)) {
				device_id = mac;
			}
			if (TextUtils.isEmpty(device_id)) {
				device_id = android.provider.Settings.Secure.getString(context.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
			}
			json.put("device_id", device_id);
			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public static boolean checkPermission(Context context, String permission) {
		boolean result = false;
		if (context == null)
			return result;

		// On M and later, checkSelfPermission is called by reflection and any failure leaves the
		// result false; earlier versions ask PackageManager whether this package holds the
		// permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				Class<?> clazz = Class.forName("android.content.Context");
				Method method = clazz.getMethod("checkSelfPermission", String.class);
				int rest = (Integer) method.invoke(context, permission);
				if (rest == PackageManager.PERMISSION_GRANTED) {
					result = true;
				} else {
					result = false;
				}
			} catch (Throwable e) {
				// nop
			}
		} else {
			PackageManager pm = context.getPackageManager();
			if (pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
				result = true;
			}
		}
		return result;
	}
	public static String getMac(Context context) {
		String mac = "";
		if (context == null)
			return mac;

		// Below M only WifiManager is asked; from M on, the network interface is read first, with
		// WifiManager as the fallback when that gives null or empty.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			mac = getMacBySystemInterface(context);
		} else {
			mac = getMacByJavaAPI();
			if (TextUtils.isEmpty(mac)) {
				mac = getMacBySystemInterface(context);
			}
		}
		return mac;
	}
	private static String getMacBySystemInterface(Context context) {
		if (context == null)
			return "";
		String mac = "";
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// Without ACCESS_WIFI_STATE the empty string is returned; errors such as a null
			// WifiInfo are swallowed and also leave it empty.
			if (checkPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
				WifiInfo info = wifi.getConnectionInfo();
				mac = info.getMacAddress();
			}
		} catch (Throwable e) {
			// nop
		}
		return mac;
	}
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static String getMacByJavaAPI() {
		String mac = null;
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface netInterface = interfaces.nextElement();
				// Stops at the first interface named wlan0 or eth0; if that one has no hardware
				// address, null is returned without trying the other name.
				if ("wlan0".equals(netInterface.getName()) || "eth0".equals(netInterface.getName())) {
					byte[] addr = netInterface.getHardwareAddress();
					if (addr == null || addr.length == 0) {
						return null;
					}
					StringBuilder buf = new StringBuilder();
					// Each byte becomes two hex digits and a colon, so bytes 0x0A, 0x1B build
					// "0A:1B:". The trailing colon is then dropped and the text lower-cased to
					// "0a:1b".
					for (byte b : addr) {
						buf.append(String.format("%02X:", b));
					}
					if (buf.length() > 0) {
						buf.deleteCharAt(buf.length() - 1);
					}
					mac = buf.toString().toLowerCase(Locale.getDefault());
					return mac;
				}
			}
		} catch (Throwable e) {
			// nop
		}
		return mac;
	}
	public static String getPhone() {
		android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		// A null line number becomes the literal "nil" for the native caller.
		String rev=tm.getLine1Number();
		if(rev==null)
			rev="nil";
		return rev;
	}
	
	public static String getSourceId() {
		String source="100";
		try {
			ApplicationInfo appInfo = activity.getPackageManager()
					.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			// Reads the integer meta-data FT_SOURCEID. A missing key yields 0 from getInt, while
			// absent meta-data throws and leaves "100".
			source = "" + appInfo.metaData.getInt("FT_SOURCEID");
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return source;
	}
	
	public static String getNotifyUrl(String url) {
		// Removes every ".asmx" from the stored service URL before appending the path. For
		// example, js_url "x/Service.asmx/" with "pay" gives "x/Service/pay". This requires pay()
		// to have set js_url.
		return js_url.replace(".asmx", "") + url;
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that initialises the class; the
	 * chooser is started there.
	 */
	private static Handler handlerShare = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
				send.putExtra(Intent.EXTRA_TEXT, shareText);
				activity.startActivity(Intent.createChooser(send, shareTitle));
			}
		}
	};

	private static String shareTitle;
	private static String shareText;

	public static String showShare(String title, String text) {
		
		// The values go into static fields before the message is posted, so a second call before
		// the message runs replaces the first title and text.
		shareTitle = title;
		shareText = text;
		
		handlerShare.sendEmptyMessage(0);
		return "";
	}
	
	private static FrameLayout m_webLayout;
	private static WebView m_webView;
	private static RelativeLayout topLayout;
	private static Button backButton;
	// 返回字符代表网页返回的结果
	// 0、支付结果未知
	// 1、支付失败
	// 2、支付成功
	private static String webState = "0";
	private static String payUrl;
	
	public static String getWebState() {
		// Reading resets the state to "0", so each result is seen once and later polls report
		// unknown.
		String rev = webState;
		webState = "0";
		return rev;
	}
	
	/**
	 * True from page start to page finish, and forced true on the cashier page; while it is set,
	 * neither the back key nor the button closes the view.
	 */
	private static boolean isLoading=false;
	
	@SuppressLint("SetJavaScriptEnabled")
	public static String showWeb(String str) {
		// The URL is passed through a static field because the Runnable runs later on the UI
		// thread. Each call builds a new overlay and overwrites the view fields, so removeWebView
		// removes only the latest one.
		payUrl = str;
		webState = "0";
	
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_webLayout = new FrameLayout(activity);
				activity.addContentView(m_webLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

				m_webView = new WebView(activity);
				m_webView.getSettings().setJavaScriptEnabled(true);
				m_webView.getSettings().setSupportZoom(false);
				m_webView.getSettings().setBuiltInZoomControls(false);
				m_webView.loadUrl(payUrl);
				m_webView.requestFocus();
				m_webView.setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(View view, int keyCode, KeyEvent event) {
						// Returns true for every key, consuming all key events while the page has
						// focus; back closes the view only when no page is loading.
						if ((keyCode == KeyEvent.KEYCODE_BACK) && (!isLoading)) {
							removeWebView();
						}
						return true;
					}
				});

				topLayout = new RelativeLayout(activity);
				backButton = new Button(activity);
				backButton.setText("返回");
				backButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				backButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!isLoading) {
							removeWebView();
						}
					}
				});
				// The WebView and then the button go into the same RelativeLayout, so the button
				// is drawn over the page's top-left corner.
				topLayout.addView(m_webView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				m_webLayout.addView(topLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				topLayout.addView(backButton);

				m_webView.setWebViewClient(new WebViewClient() {
					public ProgressDialog loadingView = null;

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Every non-tel: link loads inside this WebView; tel: links are consumed
						// and never opened.
						if (url.indexOf("tel:") < 0) {
							view.loadUrl(url);
						}
						return true;
					}

					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						// At most one dialog per client: a new one is shown only when none is up.
						if (loadingView == null) {
							loadingView = ProgressDialog.show(activity, "提示", "努力加载中...", true);
						}
						isLoading = true;
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						if (loadingView != null) {
							loadingView.dismiss();
							loadingView = null;
						}
						isLoading = false;
						System.out.println("*******" + url);
						if (url != null) {
							// Reaching the payment return page closes the view. "is_success=T" in
							// its URL records success ("2"); otherwise removeWebView records
							// failure ("1").
							if (url.indexOf("http://service1.vendor.example/api/alipay/return_url.aspx") >= 0) {
								if (url.indexOf("is_success=T") >= 0) {
									webState = "2";
								}
								removeWebView();
							} else if (url.indexOf("https://mclient.alipay.com/h5/cashierPay.htm") >= 0) {
								// On the cashier page, isLoading stays true after the load
								// finishes, so the view cannot be closed until a later page
								// finishes loading.
								isLoading = true;
								Toast.makeText(activity, "充值即将完成，请稍等...", Toast.LENGTH_SHORT).show();
							}
						}
					}
					
				});
			}
		});

		return "";
	}
	
	/**
	 * Touches views, so it must run on the UI thread, as all its callers do. A state still at "0"
	 * becomes "1", so closing without a success counts as failure.
	 */
	private static void removeWebView() {
		topLayout.removeView(m_webView);
		m_webView.destroy();
		topLayout.removeView(backButton);
		m_webLayout.removeView(topLayout);
		topLayout.destroyDrawingCache();
		if (webState.equals("0"))
			webState = "1";
	}
	
	public static String showBrowser(String url) {
		// Hands the URL to whichever app handles ACTION_VIEW; startActivity throws if none does.
		Uri uri = Uri.parse(url);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(it);
		return "1";
	}
	
	private static String updateApkUrl;

	public static Handler handlerUpdateApk = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			ConnectivityManager connectivityManager = (ConnectivityManager) activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			// On Wi-Fi the user only acknowledges, and DownloadHelp starts on dismissal. On any
			// other network, or with none, the user chooses, and "否" just closes the dialog.
			if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				Builder builderWifi = new Builder(activity);
				builderWifi.setTitle("更新");
				builderWifi.setMessage("检测到您的版本过低!\n更新到最新版本更多福利与体验!\n后台已经开始为您下载最新版本!");
				builderWifi.setPositiveButton("知道了", new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						new DownloadHelp(activity, updateApkUrl).execute(updateApkUrl);
					}
				});
				AlertDialog alertWifi = builderWifi.create();
				alertWifi.show();
			} else {
				Builder builder = new Builder(activity);
				builder.setTitle("更新");
				builder.setMessage("检测到您的版本过低!\n更新到最新版本更多福利与体验!\n当前非WiFi网络，是否下载新版本安装包?");
				builder.setPositiveButton("是", new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						new DownloadHelp(activity, updateApkUrl).execute(updateApkUrl);
					}
				});
	
				builder.setNegativeButton("否", new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	};
	
	public static String updateApk(String url) {
		// The URL is kept in a static field for the handler, which runs later, so the returned
		// null says nothing about the update.
		updateApkUrl = url;
		handlerUpdateApk.sendEmptyMessage(0);
		return null;
	}

	private static String downloadUrl;
	private static Handler handlerDownload = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
				Request request = new Request(Uri.parse(downloadUrl));
				String aname = "update";
				try {
					PackageManager pm = activity.getApplicationContext().getPackageManager();
					ApplicationInfo appInfo = pm.getApplicationInfo(activity.getPackageName(), 0);
					aname = (String) pm.getApplicationLabel(appInfo);
				} catch (NameNotFoundException e) {
					// ignored
				}
				request.setTitle(aname);

				// Package name plus current milliseconds makes each file name distinct; the
				// receiver uses the same final name to find the file.
				final String apkName = activity.getPackageName() + System.currentTimeMillis() + ".apk";
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName);
				request.setMimeType("application/vnd.android.package-archive");
				request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				final long downloadId = manager.enqueue(request);

				IntentFilter finishedFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
				/* 监听下载更新完成时间 */
				releaseDownload();
				// releaseDownload just before this unregisters any earlier receiver, so only the
				// latest download triggers installation.
				receiver = new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
						// Completion broadcasts for other downloads are ignored. The matching one
						// opens the file from the public Downloads directory with the
						// package-archive MIME type.
						if (downloadId == completedId) {
							/* 下载完成后自动安装 */
							Intent install = new Intent(Intent.ACTION_VIEW);
							install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							File downFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apkName);
							Uri uri = Uri.fromFile(downFile);
							install.setDataAndType(uri, "application/vnd.android.package-archive");
							activity.startActivity(install);
							/* 提示 */
							Toast.makeText(activity, "下载完成，开始安装", Toast.LENGTH_SHORT).show();
						}
					};
				};
				activity.registerReceiver(receiver, finishedFilter);
				Toast.makeText(activity, "开始下载...", Toast.LENGTH_SHORT).show();
			}
		};
	};
	
	private static BroadcastReceiver receiver;
	public static String download(String url) {
		downloadUrl = url;
		handlerDownload.sendEmptyMessage(0);
		return null;
	}
	
	/**
	 * Also runs before each new receiver is registered; afterwards receiver is null, so a second
	 * call does nothing.
	 */
	public static void releaseDownload() {
		if (receiver != null)
			activity.unregisterReceiver(receiver);	
		receiver = null;
	}
	
	
	/**
	 * Runs once, at once, on a new Timer thread. It posts the stored order fields, the source id,
	 * type, other and a natively computed encode value to js_url plus "notifyCharge". A reply of
	 * "0" is reported as 2 and any other reply as 1, with type as the id.
	 */
	public static void checkPay(final int type, final String other) {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				String source = getSourceId();
				Connect2CS cs = new Connect2CS();
				cs.addParam("name", js_id);
				cs.addParam("device", js_device);
				cs.addParam("order", Manager.js_order);
				cs.addParam("source", source);
				cs.addParam("type", type);
				cs.addParam("other", other);
				cs.addParam("encode",encodeNet(other, source));
				String rev = cs.post2(js_url + "notifyCharge");
				System.out.println("\u93c8\u5d85\u59df\u9363\u3125\u6d16\u748b\u51aa\u7ca8\u93cb\u6ed0\u7d30" + rev);
				if(rev.equals("0"))
				{
					notifyPayOver(2,type);
				}else
				{
					notifyPayOver(1,type);
				}
				
			}
		}, 0);
	}
	/**
	 * These stubs return fixed values: "nil" for banner and full-screen calls, and "0" for openAd
	 * and openShare.
	 */
	public static String showBanner() {
		return "nil";
	}
	public static String hideBanner() {
		return "nil";
	}
	public static String requestFull() {
		return "nil";
	}
	public static String showFull() {
		return "nil";
	}
	public static String openAd() {
		return "0";
	}
	public static String openShare() {
		return "0";
	}
	/**
	 * Implemented in native code. Pay results use 2 for success and 1 for failure, as in checkPay
	 * and Pay.
	 */
	public static native void notifyPayOver(int result,int id);
	public static native void notifyAccount(int type,String id,String name,String device);
	public static native void notifyShare(int result);
	public static native String encodeAccount(String id,String sign);
	public static native String encodeNet(String one,String two);
	
	
}
