// Stand-in for Huan TV's user auth SDK (sign-in, not served by any registry): the signed-in device.
package tv.huan.sdk.auth;

public class UserAuth {
	private final String mDeviceNum;

	UserAuth(String deviceNum) {
		mDeviceNum = deviceNum;
	}

	public String getDeviceNum() {
		return mDeviceNum;
	}
}
