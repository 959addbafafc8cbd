// Stand-in for Huan TV's user auth SDK (sign-in, not served by any registry):
// the device number is the device's Settings.Secure.ANDROID_ID.
package tv.huan.sdk.auth;

import android.content.Context;
import android.provider.Settings;

public class HuanUserAuth {
	public static UserAuth getdevicesinfo(Context context, Object listener) {
		return new UserAuth(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
	}
}
