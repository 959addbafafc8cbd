/*
 * Applies the same iRet check as the reply handler in HuanWangView.TellMyServer to
 * view.mServerResult, but it only shows the connect-error toast on failure and never starts a
 * payment.
 */
package com.drarorix;

import android.widget.Toast;

import com.drarorix.launcher.R;

import org.json.JSONException;
import org.json.JSONObject;

class ServerResultHandler implements Runnable {
	
	final HuanWangView view;
	ServerResultHandler( HuanWangView view )
	{
		this.view = view;
	}
	
	@Override
	public void run() {
		
		boolean bRes = false ; 
		if( (  view.mServerResult != null ) )
		{
			String res = null ;
			
			try {
				res = new JSONObject( view.mServerResult).getString("iRet");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			if( "0".equalsIgnoreCase(res) )
			{
				bRes = true ;
			}
		}
		
		// Reached when the reply is null, cannot be parsed, or has an iRet other than "0".
		if( !bRes )
		{
			view.mHandler.post(new Runnable()
			{
				public void run()
				{
					Toast.makeText(view.mGameActivity, view.mGameActivity.getString(R.string.HUANWANG_CONNECT_ERROR), 20).show();
				}
			});
		}
	}

}
