// Stand-in for Huan TV's pay SDK (not served by any registry): the answer to a pay request.
package tv.huan.sdk.pay2.jar;

public interface HuanCallback {
	// state 1: paid, 2: not paid
	void callback(int state, String msg);
}
