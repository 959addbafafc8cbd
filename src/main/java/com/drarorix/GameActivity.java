/*
 * Hosts the game screen and joins the ad view to the payment manager. onCreate first points the
 * shared TransMessageSender at a main-looper Handler and then builds the HuanWangView and the
 * TransPaymentManager, so update events sent from any thread arrive here on the main thread.
 * Progress and status updates are only logged. A finished download's file name goes to the payment
 * manager to install. Lifecycle calls are forwarded to the ad view, and the two setters store
 * results for the game to read later.
 */
package com.drarorix;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class GameActivity extends Activity {
	
	String LogTag = "==Game Activity==";
	IAdView mAdView;
	TransPaymentManager mTransPaymentManager;
	
	// results kept for the game
	boolean mOfferRes;
	boolean mPayItemsRes;
	String  mPayItemsOrder;
	int     mPayItemsItemId;
	String  mPayItemsMsg;
	
	Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TransMessageSender.MSG_UPDATE_PROGRESS:
				Log.i(LogTag, "payment update progress: " + msg.arg1);
				break;
			case TransMessageSender.MSG_UPDATE_FINISHED:
				mTransPaymentManager.installPackage((String) msg.obj);
				break;
			case TransMessageSender.MSG_UPDATE_STATUS:
				Log.i(LogTag, "payment update status: " + msg.arg1);
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is registered before the payment manager is built, because every send goes straight
		// through this Handler.
		TransMessageSender.getInstance().setHandler(mHandler);
		mAdView = new HuanWangView(this);
		mTransPaymentManager = new TransPaymentManager(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mAdView.onResume();
	}
	
	@Override
	protected void onPause() {
		mAdView.onPause();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		mAdView.onDestroy();
		super.onDestroy();
	}
	
	public void setOfferRes(boolean bRes) {
		mOfferRes = bRes;
	}
	
	public void setPayItemsRes(boolean bRes, String order, int nItemID, String msg) {
		mPayItemsRes = bRes;
		mPayItemsOrder = order;
		mPayItemsItemId = nItemID;
		mPayItemsMsg = msg;
	}
}
