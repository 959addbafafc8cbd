/*
 * A process-wide singleton that turns payment-update events into Messages for one registered
 * Handler, with the progress or status in arg1 and the downloaded file name in obj.
 */
package com.drarorix;

import android.os.Handler;

public class TransMessageSender {
	public final static int MSG_UPDATE_PROGRESS = 1;
	public final static int MSG_UPDATE_FINISHED = 2;
	public final static int MSG_UPDATE_STATUS   = 3;
	
	private static TransMessageSender sInstance = new TransMessageSender();
	private Handler mHandler = null;
	
	public static TransMessageSender getInstance() {
		return sInstance;
	}
	
	/**
	 * This must be set before any send, since each send calls obtainMessage on this Handler; a
	 * later call replaces the earlier Handler.
	 */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	
	public void sendUpdateProgressMessage(int percent) {
		mHandler.obtainMessage(MSG_UPDATE_PROGRESS, percent, 0).sendToTarget();
	}
	
	public void sendUpdateFinishedMessage(String fullFileName) {
		mHandler.obtainMessage(MSG_UPDATE_FINISHED, fullFileName).sendToTarget();
	}
	
	public void sendUpdateStatusMessage(int status) {
		mHandler.obtainMessage(MSG_UPDATE_STATUS, status, 0).sendToTarget();
	}
}
