/*
 * Lists what GameActivity needs from its ad and payment view: offers, item purchases, balance
 * queries, the user name and lifecycle forwarding.
 */
package com.drarorix;

public interface IAdView {
	void showOffer(String userName, int price, int iPointsSlogan, int control_type, int bTrigger);
	void showPayItems(String userName, int nItemID, String ItemName, String ItemDesc, float fPrice, int iPointsSlogan);
	void onPause();
	void onResume();
	void onDestroy();
	String getUserName();
	void queryBalance(String userName);
	void PaySuccess();
}
