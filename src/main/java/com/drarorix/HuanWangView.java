/*
 * Runs in-app payments through HuanPayManager for a GameActivity and reports the results back to
 * it. showOffer passes a payment string straight to the pay SDK. showPayItems stores the item id,
 * price, name and a new serial, then TellMyServer sends them to the game's server on a worker
 * thread and waits for it. The reply is checked in a Runnable on mHandler; when iRet is "0",
 * ReCallPayRes starts the payment from the stored fields, and its callback calls setOfferRes or
 * setPayItemsRes according to mPayType. Each request overwrites these shared fields, so a later
 * request changes what an earlier callback reports.
 */
package com.drarorix;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.drarorix.launcher.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import tv.huan.sdk.auth.HuanUserAuth;
import tv.huan.sdk.auth.UserAuth;
import tv.huan.sdk.pay2.jar.HuanCallback;
import tv.huan.sdk.pay2.jar.HuanPayManager;

public class HuanWangView implements IAdView {
	
	String LogTag = "==Huan Wang Pay==";
	GameActivity mGameActivity = null;
	HuanPayManager mHuanPayManager;
	String payKey="102";
	
	Timer timer = new Timer();  
    TimerTask task;
	
	/**
	 * Field initializers, including mHandler and the "" URL defaults, run before this body. So
	 * mHandler already exists when it is handed to HuanPayManager.getInstance, and the manifest
	 * meta-data values replace the defaults. If the package lookup fails, both URLs stay "".
	 */
	HuanWangView(GameActivity activity)
	{
		mGameActivity = activity;
	      
		try {
			ApplicationInfo ai = mGameActivity.getPackageManager().getApplicationInfo(mGameActivity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			mHuanWangRecallUrl  = bundle.getString("HuanWangPayRecallUrl");
			mHuanWangTellServerUrl = bundle.getString("HuanWangPayTellServerUrl");
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	      
		mHuanPayManager = HuanPayManager.getInstance(activity, mHandler);
	}
	
	/**
	 * Joins a 14-digit yyyyMMddHHmmss stamp with nextInt(100000) written without zero padding. A
	 * random value of 7 gives a 15-character serial, and 99999 gives 19 characters.
	 */
	public static String getSerialNum() {  
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");  
        Date date = new Date();  
        String strDate = format.format(date);  
        Random rand = new Random();  
        return strDate + String.valueOf(rand.nextInt(100000));
    } 
	
    interface PAYTYPE
    {
    	int PAYOFFER        = 0;
    	int PAYITEMS        = 1;
    }
    boolean mStartPay = false; 
    int     mPayType;
    int     mLastPrice ;
    int     mLastPayItem_itemId;
    String  serialNum;
    /**
     * Created while this object is constructed, so it posts to the looper of the constructing
     * thread; reply checks and toasts run there.
     */
    Handler mHandler = new Handler();
    
    
	public void showAD(int index) {
	}

	public void hideAD() {
		
	}
	
	@Override
	public void showOffer(String userName, int price, int iPointsSlogan, int control_type, int bTrigger) {
		mStartPay = true;
		mPayType = PAYTYPE.PAYOFFER;
		mLastPrice = price;
		serialNum = getSerialNum();
		Log.d(LogTag, "SerialNum:" + serialNum);
		// Key=value pairs joined by &, with noticeUrl set to the meta-data recall URL;
		// ReCallPayRes builds the same layout. The callback below is empty, so unlike ReCallPayRes
		// this path reports nothing to mGameActivity.
		String payParameter = "appSerialNo=" + serialNum + "&appPayKey=" + payKey;
	
		String productName = userName;
	    payParameter +=("&productName=" + productName + "&productCount=1&productDescribe=&productPrice="+mLastPrice  +"&orderType=huan&paymentType=00&productDetailURL=&noticeUrl=" + mHuanWangRecallUrl + "&extension=no");
	    
	    try {
			mHuanPayManager.pay(payParameter, new HuanCallback() {

				@Override
				public void callback(int state, String msg) {
				}
			});
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void showPayItems(String userName, int nItemID,String ItemName, String ItemDesc,	float fPrice, int iPointsSlogan) {
		
		mStartPay = true;
		mPayType = PAYTYPE.PAYITEMS;
		mLastPayItem_itemId = nItemID;
		// The cast truncates, so 4.99 is sent as 4, both to the server and in the later pay
		// string.
		mLastPrice = (int)fPrice;
		serialNum = getSerialNum();
		mProductName = ItemName;
		Log.d(LogTag, "SerialNum:" + serialNum);
		TellMyServer();
	}

	public void onPause() {
	}

	public void onResume() {
		Log.d(LogTag, "**RESUME**");
	}
	
	
	@Override
	public void onDestroy() {
	}

	String  mProductName;
	public void goToLogin(boolean islogin) {
	}
	
	
	@Override
	public String getUserName() {
		UserAuth userauth=HuanUserAuth.getdevicesinfo(mGameActivity, null);
		return userauth.getDeviceNum();
	}
	
	@Override
	public void queryBalance(String userName) {
	}

	@Override
	public void PaySuccess() {
	}
	
	/**
	 * Appends unencoded query parameters to the meta-data URL. A price of 4 gives
	 * "...?action=A1014&strUsername=<device number>&iPrice=4&sSerialNum=<serial>", with the device
	 * number read through HuanUserAuth.
	 */
	public String makeTellMyServerUrl()
	{
		String res = mHuanWangTellServerUrl;
		res += "?action=A1014";
		res += "&strUsername=" +   getUserName() ;
		res += "&iPrice=" +  mLastPrice;
		res += "&sSerialNum=" + serialNum; 
		
		return res ;
	}
	
	
	
	Thread mThreadTellServer;
	/**
	 * join blocks the caller until the HTTP request has returned and mServerResult is set. The
	 * reply check is posted to mHandler, so ReCallPayRes runs on mHandler's thread, not on the
	 * caller's.
	 */
	public void TellMyServer()
	{

		mThreadTellServer = new Thread( null, new Runnable(){
			
			@Override
			public void run() {
				
				String request =  makeTellMyServerUrl() ;
				
				Log.i(LogTag, "Server request:" + request);
				mServerResult = HttpEngine.getStringWith( request) ;
				Log.i(LogTag, "Server returned:" +  mServerResult) ;
				
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						
						// The reply counts as accepted only if it is non-null JSON whose iRet
						// string equals "0", ignoring case. A parse error leaves res null, and
						// "0".equalsIgnoreCase(null) is false, so that case shows the
						// connect-error toast.
						boolean bRes = false ; 
						if( (  mServerResult != null ) )
						{
							String res = null ;
							
							try {
								res = new JSONObject( mServerResult).getString("iRet");
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							
							if( "0".equalsIgnoreCase(res) )
							{
								bRes = true ;
							}
						}
						
						if( bRes )
						{
							ReCallPayRes();
						}
						else
						{
							mHandler.post(new Runnable()
							{
								public void run()
								{
									Toast.makeText(mGameActivity, mGameActivity.getString(R.string.HUANWANG_CONNECT_ERROR), 20).show();
								}
							});
						}
					}
				});
				
			}
			
		}, "tellmyserver");
				
		mThreadTellServer.start();
		

		try {
			mThreadTellServer.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	
	String 	mHuanWangRecallUrl = "";
	String  mHuanWangTellServerUrl = "";
	String mServerResult = null;
	
	void ReCallPayRes()
	{
		String payParameter = "appSerialNo=" + serialNum + "&appPayKey=" + payKey;
		
	    payParameter +=("&productName=" + mProductName + "&productCount=1&productDescribe=&productPrice="+
	    				mLastPrice +   "&orderType=huan&paymentType=00&productDetailURL=&noticeUrl=" + 
	    				mHuanWangRecallUrl + "&extension=no");
	    
		Log.i( LogTag , "pay:" + payParameter ) ;
	    
	    try {
			mHuanPayManager.pay(payParameter, new HuanCallback() {

				@Override
				public void callback(int state, String msg) {
					// State 1 reports success and state 2 failure, passing mLastPayItem_itemId for
					// item purchases; any other state shows and reports nothing.
					if(state == 1)
					{
						ShowMessage(mGameActivity.getString(R.string.HUANWANG_PAYSUCCESS));
						if(mPayType == PAYTYPE.PAYOFFER)
							mGameActivity.setOfferRes(true);
						else	
							mGameActivity.setPayItemsRes( true, "", mLastPayItem_itemId, "");
					}
					else if(state == 2)
					{
						ShowMessage(mGameActivity.getString(R.string.HUANWANG_PAYFAIL));
						if(mPayType == PAYTYPE.PAYOFFER)
							mGameActivity.setOfferRes(false);
						else	
							mGameActivity.setPayItemsRes( false, "", mLastPayItem_itemId, "");
					}
					
				}
			});
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void ShowMessage(final String string)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				Toast.makeText(mGameActivity,string, Toast.LENGTH_SHORT).show();
			}
		});
	}

}
