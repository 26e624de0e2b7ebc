/*
 * Holds the product table, launches the payment activity for a product id, and passes the outcome
 * to native code through Manager.notifyPayOver. pay() stores the id and posts message 0 to
 * handlerPay, which builds the intent from the tables and Manager.js_order. callback, paySuccess
 * or payCancel later report using that same stored pid.
 */
package com.cydatro.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;

public class Pay {
	private Activity activity;
	
	/**
	 * Parallel arrays indexed by pid - 1, so pid 3 gives id 3 and price "108". A pid outside 1 to
	 * 6, including the 0 set by login, makes the getters throw ArrayIndexOutOfBoundsException.
	 */
	private static int[] ids = new int[]{1,2,3,4,5,6};
	private static String[] money = new String[]{"6", "30","108", "388", "648", "0"};
	private static String[] descs = new String[] { "60元宝", "300元宝", "1080元宝赠送10元宝", "3880元宝赠送88元宝", "6480元宝赠送200元宝", "1元宝" };
	
	public Pay(Activity act) {
		activity = act;
	}

	private int result = 0;
	/**
	 * Static so the static callback can report the id from the last pay() call.
	 */
	private static int pid;
	private String uid = null;

	/**
	 * 当需要支付时调用
	 * 
	 * @param id
	 *            计费代码，就是商品Id
	 */
	public void pay(int id) {
		pid = id;
		result = 0;
		handlerPay.sendEmptyMessage(0);
	}

	public void login() {
		pid = 0;
		handlerPay.sendEmptyMessage(1);
	}
	
	
	private boolean isShow=false;

	public void showMoreGames() {
	}

	public void showExitGame() {
		handlerPay.sendEmptyMessage(2);
	}

	public void showVideo() {
		handlerPay.sendEmptyMessage(3);
	}

	public void paySuccess() {
		Manager.notifyPayOver(2, pid);
	}

	public void payCancel() {
		Manager.notifyPayOver(1, pid);

	}

	/**
	 * 1 is reported as success (2); every other value is reported as failure (1).
	 */
	public static void callback(int back) {
		if (back == 1)
			Manager.notifyPayOver(2, pid);
		else {
			Manager.notifyPayOver(1, pid);
		}
	}


	public String getPayDes() {
		return descs[pid - 1];
	}

	public String getPayMoney() {
		return money[pid - 1];
	}

	public int getPayId() {
		return ids[pid - 1];
	}
	
	
	public Handler handlerPay = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Intent it = new Intent();
				it.setClass(activity,DangBeiPayActivity.class);
				it.putExtra("PID",""+pid);
				it.putExtra("Pname",getPayDes());
				it.putExtra("Pprice",getPayMoney());
				it.putExtra("Pdesc",getPayDes());
				it.putExtra("Pchannel","zxh");		
				it.putExtra("order",""+Manager.js_order);
				// The payment outcome arrives through the Activity's onActivityResult with request
				// code 0, not through this handler.
				activity.startActivityForResult(it,0);
			} else if (msg.what == 1) {

			} else if (msg.what == 2) {

			} else if (msg.what == 3) {
				if (!isShow) {
				}
			}
		}
	};
}
