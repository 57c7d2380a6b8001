/*
 * The calls the helpers use to read and change the game's state: resources, IAP item ids and their
 * coin and leaf counts, stored transaction ids, extra key-value info, and the save data as a
 * string to export, import and verify.
 */
package com.evsara.snsutils;

import java.util.ArrayList;

/** The game's data, as the helpers read and change it. */
public interface SNSGameDataListener {
	ArrayList<String> getIAPItemIDList();

	boolean verifySaveData(String data);

	Object getExtraInfo(String key);

	void setExtraInfo(String key, Object obj);

	void addGameResource(int res, int count);

	int getGameResource(int res);

	int getIAPCoinCount(int money);

	int getIAPLeafCount(int money);

	void onBuyIAPItem(String iapItemName, String transactionID);

	ArrayList<String> getStoredTransactionIDList();

	void onAddItem(String leafItemName, int leafCount);

	void saveGame();

	String exportToString();

	boolean importFromString(String gameStr);

	String getGoogleLicenseKey();
}
