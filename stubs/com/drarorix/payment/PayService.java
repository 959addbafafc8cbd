// Stand-in for the payment app's pay service (billing; package com.drarorix.payment, action
// com.drarorix.service.PayService). It answers unpaid: recharge gives an empty serial and
// queryBalance "0"; only a test's own setPaid(balance) makes it answer paid.
package com.drarorix.payment;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.drarorix.aidl.IPayService;

public class PayService extends Service {
	private static String sBalance = null;

	public static void setPaid(String balance) {
		sBalance = balance;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IPayService.Stub() {
			public String recharge(String appKey, String serial) {
				return sBalance == null ? "" : serial;
			}

			public String queryBalance(String key) {
				return sBalance == null ? "0" : sBalance;
			}
		};
	}
}
