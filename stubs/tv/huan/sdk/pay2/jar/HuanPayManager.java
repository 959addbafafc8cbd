// Stand-in for Huan TV's pay SDK (billing, not served by any registry): logs each order
// and answers unpaid (state 2) on the given Handler; only a test's own setPaid(true) makes it answer paid.
package tv.huan.sdk.pay2.jar;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

public class HuanPayManager {
	private static boolean sPaid = false;
	private final Handler mHandler;

	private HuanPayManager(Handler handler) {
		mHandler = handler;
	}

	public static HuanPayManager getInstance(Context context, Handler handler) {
		return new HuanPayManager(handler);
	}

	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	public void pay(String order, final HuanCallback callback) throws RemoteException {
		Log.i("HuanPayManager", "pay: " + order);
		final int state = sPaid ? 1 : 2;
		mHandler.post(new Runnable() {
			public void run() {
				callback.callback(state, state == 1 ? "paid" : "not paid");
			}
		});
	}
}
