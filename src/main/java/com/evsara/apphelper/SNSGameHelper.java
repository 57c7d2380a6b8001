/*
 * Connects the native game engine, loaded from the "game" library, to the app's Java services
 * through one lazily created object that initSession registers as the server helper's app delegate
 * and the config manager's game-data listener. Saves are JSON holding "data" (the engine's own
 * string) and "extInfo" (Java-side records such as purchases and total payment), with a hash added
 * by the config manager, and are written to the private file save.dat. Loading verifies that hash
 * and keeps the engine data until the game scene is ready. Purchases are looked up in a CSV raw
 * resource keyed by item ID, credited to the engine through native resource calls and recorded in
 * extraInfo. The remaining methods forward engine requests to the billing, social, offer and
 * config helpers, several of them on short-lived threads.
 */
package com.evsara.apphelper;

import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;

import com.tapjoy.TapjoyConnect;
import com.evsara.slotcasinotm.SlotsCasino;
import com.evsara.snsutils.CSVReader;
import com.evsara.snsutils.SNSApplicationListener;
import com.evsara.snsutils.SNSConfigManager;
import com.evsara.snsutils.SNSFacebookHelper;
import com.evsara.snsutils.SNSFileUtil;
import com.evsara.snsutils.SNSFlurryHelper;
import com.evsara.snsutils.SNSGameDataListener;
import com.evsara.snsutils.SNSGoogleBillingHelper;
import com.evsara.snsutils.SNSServerHelper;
import com.evsara.snsutils.SNSStringUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SNSGameHelper implements  SNSGameDataListener, SNSApplicationListener
{
    public static final int RESOURCE_TYPE_BOOSTER_X3 = 101;
    public static final int RESOURCE_TYPE_BOOSTER_X5 = 102;
    public static final int RESOURCE_TYPE_BOOSTER_X10 = 103;
    public static final int RESOURCE_TYPE_COLLECTION_ITEM = 104;
    public static final int RESOURCE_TYPE_MACHINE_KEY = 105;

	static {
		// the game's native engine, which the natives below call
		System.loadLibrary("game");
	}

	/**
	 * Created by the first getHelper call and returned by every later one.
	 */
	private static SNSGameHelper gHelper = null;
	private SnsLoadingActivity loadingActivity = null;
	private SlotsCasino slotsCasino = null;
	/**
	 * Java-side save data stored under "extInfo"; the keys used here are "totalPay" (in cents),
	 * "iapList" and "pendingIAP". It stays null until a save is loaded or a value is first set.
	 */
	private JSONObject extraInfo = null;
	/**
	 * CSV rows keyed by item ID, each an object whose Price, Quantity and ItemName columns are
	 * read below; null until loadIapItemList succeeds.
	 */
	private JSONObject iapItemList = null;
	/**
	 * Item ID used in place of the test SKU android.test.purchased when billing reports it.
	 */
	public String curItemID = null;
	private SNSConfigManager configMgr = null;
	
	/**
	 * Engine data read from save.dat and held until onGameSceneLoaded hands it to the engine.
	 */
	private String loadedGameData = null;
	static public SNSGameHelper getHelper(){
		if(gHelper == null){
			gHelper = new SNSGameHelper();
		}
		return gHelper;
	}
	
	native public String getGameData();
	native public boolean setGameData(String gameData);
	
	public void setSlotsCasino(SlotsCasino slots){
		slotsCasino = slots;
	}
	
	/**
	 * Must run before loading starts: later methods that read configMgr depend on it, and the
	 * callbacks arrive through the two registrations made here.
	 */
	public void initSession(SnsLoadingActivity act){
		loadingActivity = act;
		SNSServerHelper.getHelper().setAppDelegate(this);
		configMgr = SNSConfigManager.getConfigManager();
		SNSConfigManager.getConfigManager().setGameDataListener(this);
	}

	/**
	 * Reads the raw resource iapitemlist as UTF-8 and replaces iapItemList; any exception leaves
	 * iapItemList as it was.
	 */
	private void loadIapItemList()
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		int resID = mgr.getResourceID("iapitemlist", "raw");
		InputStream in = mgr.getContext().getResources().openRawResource(resID);
		try
		{
			InputStreamReader reader = new InputStreamReader(in,"UTF-8");
			iapItemList = CSVReader.readCSVFileIntoDictionary(reader, ',');
			mgr.logErrorInfo("fileHash:" + iapItemList.toString());
			reader.close();
			in.close();
		}catch(Exception ex){
		}		
	}
	
	@Override
	public ArrayList<String> getIAPItemIDList(){
		// Returns null rather than an empty list when the item table has not been loaded.
		ArrayList<String> retList = null;
		if(iapItemList == null){
		}else{
			retList = new ArrayList<String>();
			Iterator<String>iter = iapItemList.keys();
			while(iter.hasNext()){
				String name = iter.next();
				retList.add(name);
			}
		}
		return retList;
	}
	
	/**
	 * Maps a CSV ItemName to a resource type for addGameResource. Matching is exact and
	 * case-sensitive: "super booster" gives 102, and any unknown name gives 0.
	 */
	public int getIAPItemType(String typeName)
	{
		return typeName.equals("coin") ? SNSConfigManager.RESOURCE_TYPE_COIN :
			typeName.equals("gem")? SNSConfigManager.RESOURCE_TYPE_GEM :
				typeName.equals("booster") ? RESOURCE_TYPE_BOOSTER_X3 :
					typeName.equals("super booster") ? RESOURCE_TYPE_BOOSTER_X5 :
						typeName.equals("ultimate booster") ? RESOURCE_TYPE_BOOSTER_X10 :
							typeName.equals("collection item") ? RESOURCE_TYPE_COLLECTION_ITEM :
								typeName.equals("slot machine key") ? RESOURCE_TYPE_MACHINE_KEY :
									0;
	}

	@Override
	public boolean verifySaveData(String data) 
	{
		return true;
	}
	
	@Override
	public void loadConfigFiles(){
		loadIapItemList();
	}
	
	@Override
	public void loadSaveData()
	{
		// Cleared first so a missing, rejected or unreadable file leaves nothing pending for
		// onGameSceneLoaded.
		loadedGameData = null;
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		
		String fileName = "save.dat";
		if(!mgr.isUserFileExists(fileName)){
			setGameData(null);
		}else{
			InputStream in = null;
			String textData = null;
			try{
				in = mgr.getContext().openFileInput(fileName);
				textData = SNSFileUtil.readTextFromInputStream(in);
				// The config manager checks the hash that exportToString added; on a mismatch the
				// engine gets no data.
				boolean verified = mgr.verifySaveDataWithHash(textData);
				if(!verified){
					mgr.logErrorInfo(fileName + " is corrupt, refuse to read it.");
					setGameData(null);
				}else{
					String gameData = mgr.stripHashFromSaveData(textData);
					JSONObject curData = new JSONObject(gameData);
					// extraInfo is replaced only on a verified load, and a file with no extInfo
					// object sets it to null.
					extraInfo = curData.optJSONObject("extInfo");
					String gameStr = curData.optString("data");
					loadedGameData = gameStr;
					// The engine gets null for now; the saved string is applied once the game
					// scene has loaded.
					setGameData(null);
					mgr.logErrorInfo("load game data ok:" + gameData);
				}
			}catch(Exception ex){
				setGameData(null);
				mgr.logException(ex);
			}
		}		
		
	}
	
	public void onGameSceneLoaded()
	{
		// Applies the data once and then clears it, so later scene loads do not apply it again.
		if(loadedGameData != null){
			setGameData(loadedGameData);
			loadedGameData = null;
		}
	}
	
	@Override
	public void startGameScene()
	{
		loadingActivity.startGameScene();
	}
	
	public void onGoesBackground()
	{
		SNSServerHelper.getHelper().onApplicationGoesBackground();
	}

	public void onGoesForground()
	{
		SNSServerHelper.getHelper().onApplicationGoesForground();
	}
	
	@Override
	public Object getExtraInfo(String key)
	{
		return extraInfo == null || key == null ? null : extraInfo.opt(key);		
	}
	
	public int getExtraInfoInt(String key)
	{
		// A missing key or a non-numeric value gives 0 through optInt.
		return extraInfo == null || key == null ? 0 : extraInfo.optInt(key);
	}
	
	@Override
	public void setExtraInfo(String key, Object obj)
	{
		// A null key is ignored, and the map is created on first use.
		if(key != null){
			if(extraInfo == null){
				extraInfo = new JSONObject();
			}
			try {
				extraInfo.put(key, obj);
			} catch (Exception e) {
			}
		}
	}
	
	public void setExtraInfoInt(String key, int value)
	{
		if(key != null){
			if(extraInfo == null){
				extraInfo = new JSONObject();
			}
			try {
				extraInfo.put(key, value);
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	public void addGameResource(int res, int count){
		addGameResourceNative(res, count);
	}
	
	@Override
	public int getGameResource(int res){
		return getGameResourceNative(res);
	}
	native private int addGameResourceNative(int res, int count);
	native private int getGameResourceNative(int res);
	
	@Override
	public int getIAPCoinCount(int money)
	{
		return 0;
	}
	
	@Override
	public int getIAPLeafCount(int money)
	{
		return 0;
	}
	
	// Java event handler of IAP call back API, process IAP receipt here
	@Override
	public void onBuyIAPItem(String iapItemName, String transactionID)
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		// Loads the item table on demand if a purchase arrives before loadConfigFiles.
		if(iapItemList == null){
			loadIapItemList();
		}
		// Google Play's static test SKU is mapped back to the item the game asked for, which
		// curItemID must hold.
		if(iapItemName.equals("android.test.purchased")){
			iapItemName = curItemID;
		}
		JSONObject itemRec = iapItemList.optJSONObject(iapItemName);
		// Record of this purchase, stored as pending for an unknown SKU and in iapList otherwise.
		JSONObject newRec = new JSONObject();
		try{
			newRec.put("itemID", iapItemName);
			newRec.put("tid", transactionID);
		}catch(Exception ex){
		}
		
		final String btns[] = {"OK",};
		
		// Unknown SKU: the record goes to extraInfo "pendingIAP" and nothing is credited.
		if(itemRec == null){
			if(extraInfo == null){
				extraInfo = new JSONObject();
			}
			JSONArray failureList = extraInfo.optJSONArray("pendingIAP");
			if(failureList == null){
				failureList = new JSONArray();
			}
			try{
				failureList.put(newRec);
				extraInfo.put("pendingIAP",failureList);
			}catch(Exception ex){
			}

			mgr.showAlertDialog("Invalid SKU" + iapItemName, "No item found:" + iapItemName, btns, null);
		}else{
			int price = itemRec.optInt("Price");
			// subtract value by 1 because price is ***.99
			
			int paidBefore = getExtraInfoInt("totalPay");
			
			// Price is in whole dollars, so a Price of 5 adds 5*100-1 = 499 cents ($4.99) to the
			// total. This call also creates extraInfo if it is absent, and the iapList lookup
			// below relies on that.
			setExtraInfoInt("totalPay", price * 100 + paidBefore - 1);
			
			JSONArray iapList = extraInfo.optJSONArray("iapList");
			if(iapList == null){
				iapList = new JSONArray();
			}
			try{
				boolean add = true;
				int len = iapList.length();
				// Only the most recent record is compared, so delivering the last transaction
				// again does not add a duplicate; the resources below are credited either way.
				if(len > 0){
					JSONObject lastRec = iapList.optJSONObject(len - 1);
					String recTid = lastRec.optString("tid");
					if(recTid.equals(transactionID)){
						add = false;
					}
				}
				if(add){
					iapList.put(newRec);
					extraInfo.put("iapList",iapList);
				}
			}catch(Exception ex){
			}
			int itemCount = itemRec.optInt("Quantity");
			String iapName = itemRec.optString("ItemName");
			
			// ItemName chooses the resource type and Quantity the amount, so ItemName "gem" with
			// Quantity 100 credits 100 gems through the engine.
			int iapType = getIAPItemType(iapName);
			addGameResource(iapType, itemCount);
						 
			iapName = SNSStringUtil.getPluralWord(iapName, itemCount);
			mgr.showAlertDialog("Thank You", "You just bought " + itemCount + " " + iapName + " successfully!", btns, null);
		}
	}
	
	public int getIAPItemCount(String itemID){
		if(iapItemList == null){
			loadIapItemList();
		}
		JSONObject itemRec = iapItemList.optJSONObject(itemID);
		// Returns 0 for an item ID not in the table.
		return itemRec == null ?  0 : itemRec.optInt("Quantity");
	}
	
	public String convertAndroidItemID(String itemID)
	{
		// Lower-cases with a fixed locale and then renames the prefix, so "Special_Gems_100"
		// becomes "gem_100".
		String retStr = itemID.toLowerCase(Locale.US);
		if(retStr.startsWith("special_gems")){
			retStr = retStr.replace("special_gems", "gem");
		}
		return retStr;
	}
	
	private HandlerThread pendingThread = null;
	private String pendingParam = null;
	
	public void buyIAPItem(String itemID){
		onBuyIAPItemFinished();
		
		pendingParam = convertAndroidItemID(itemID);
		// The purchase runs off the calling thread and uses the converted ID held in pendingParam.
		Thread thread = new Thread("buyIAPItemThread"){
			@Override
			public void run() {
				SNSGoogleBillingHelper.getHelper().buyItem(pendingParam);
			}
		};
		thread.start();
	}
	
	public void onBuyIAPItemFinished()
	{
		if(pendingThread != null){
			pendingThread.quit();
			pendingThread = null;
		}
	}
	
	public String getIAPItemPrice(String iapName){
		if(iapItemList == null){
			loadIapItemList();
		}
		// Uses the billing helper's display price when it has one; otherwise the CSV Price of 5
		// gives "$4.99", and an unknown item gives null.
		String price = SNSGoogleBillingHelper.getHelper().getItemPrice(iapName);
		configMgr.logErrorInfo("getIAPItemPrice(" + iapName + "):" + price);
		if(price == null){
			JSONObject itemRec = iapItemList.optJSONObject(iapName);
			if(itemRec == null){
				price = null;
			}else{
				int p = itemRec.optInt("Price");
				price = "$" + (p - 1) + ".99";
			}
		}
		return price;
	}
	
	@Override
	public ArrayList<String> getStoredTransactionIDList()
	{
		ArrayList<String> retList = null;
		
		// Transaction IDs in recorded order, or null when none are recorded; non-object entries
		// are skipped, and a record with no tid gives "" through optString.
		JSONArray iapList = extraInfo == null ? null : extraInfo.optJSONArray("iapList");
		
		if(iapList == null){
		}else{
			retList = new ArrayList<String>();
			int len  = iapList.length();
			for(int ind = 0; ind < len; ind++){
				JSONObject itemRec = iapList.optJSONObject(ind);
				if(itemRec != null){
					String tid = itemRec.optString("tid");
					retList.add(tid);
				}
			}			
		}
		return retList;
	}
	
	@Override
	public void onAddItem(String leafItemName, int leafCount)
	{
	}

	@Override
	public void saveGame(){
		// Overwrites save.dat with the hashed JSON from exportToString.
		String saveStr = exportToString();
		saveToLocalFile(saveStr);
	}
	
	public void facebookLogin(){
		SNSFacebookHelper.getHelper().login();
	}
	
	public void facebookPublishFeed(){
		SNSFacebookHelper.getHelper().startAction(SNSFacebookHelper.ACTION_PUBLISH_FEED);
	}
	
	public void facebookLogout(){
		SNSFacebookHelper.getHelper().logout();
	}
	
	public void facebookInviteFriend(){
		SNSFacebookHelper.getHelper().startAction(SNSFacebookHelper.ACTION_INVITE_FRIENDS);
	}
	
	public void facebookInviteOrFeed(){
		SNSFacebookHelper.getHelper().startAction(SNSFacebookHelper.ACTION_INVITE_OR_FEED);
	}
	
	@Override
	public String exportToString()
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		
		String gameStr = getGameData();
		
		JSONObject jsonData = new JSONObject();
		try {
			jsonData.put("data", gameStr);
			// A null extraInfo leaves the key out, and the next load then sets extraInfo to null.
			jsonData.put("extInfo", extraInfo);
		} catch (Exception e) {
			mgr.logException(e);
		}
		String str = jsonData.toString();
		// The added hash lets loadSaveData reject altered or corrupt files.
		return mgr.addHashToSaveData(str);
	}
	
	@Override
	public boolean importFromString(String gameStr)
	{
		// Stores the string exactly as given without adding a hash; loadSaveData verifies it on
		// the next load.
		return saveToLocalFile(gameStr);
	}
	
	public boolean saveToLocalFile(String saveStr){
		boolean result = false;
		
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String savePath = "save.dat";
		OutputStream out = null;
		try {
			// MODE_PRIVATE replaces any existing file; any exception is logged and the method
			// returns false.
			out = mgr.getContext().openFileOutput(savePath,Context.MODE_PRIVATE);
			SNSFileUtil.writeTextToOutputStream(out, saveStr);
			out.close();
			result = true;
		} catch (Exception e) {
			mgr.logException(e);
		}		
		return result;
	}
	
	public void handleActivityResult(int requestCode, int resultCode, Intent data){
		SNSServerHelper.getHelper().onActivityResult(requestCode, resultCode, data);
	}

	public void onDestroy(){
    	// Quits any pending purchase thread, then shuts down the server helper, then tears down
    	// the native engine.
    	onBuyIAPItemFinished();
    	
    	SNSServerHelper.getHelper().onDestroy();
		onDestroyNative();
    }
    
	native private void onDestroyNative();
		@Override
		public String getGoogleLicenseKey()
		{
			return "YOUR_GOOGLE_PLAY_LICENSE_KEY";
		}
		
		public void buyGooglePlayItem(String itemID){
			SNSGoogleBillingHelper.getHelper().buyItem(itemID);
		}
		
		public int getConfigInt(String name){
			return SNSConfigManager.getConfigManager().getConfigInt(name);
		}
		
		public String getConfigString(String name){
			return configMgr.getConfigValue(name);
		}
		
		public String getCurrentUserID(){
			return SNSConfigManager.getConfigManager().getCurrentUserID();
		}
		
		public boolean isAdVisible(){
			return SNSConfigManager.getConfigManager().isAdVisible();
		}
		
		public void showRatingHint(){
			SNSConfigManager.getConfigManager().showRatingHint();
		}
		
		/**
		 * Runs on a new thread so the caller returns at once.
		 */
		public void writeEmailToSupport(){
			Thread thread = new Thread(){
				@Override
				public void run() {
					SNSConfigManager.getConfigManager().writeEmailToSupport();
				}
			};
			thread.start();
		}
		
		public String getClientVersion(){
			return configMgr.getPackageVersion();
		}
		
		public int getCurrentTime(){
			return (int)configMgr.getCurrentTime();
		}
		
		public int getTodayDate(){
			return configMgr.getTodayDate();
		}
		
		public int getTotalPayment(){
			// Running total of purchases in cents, such as 499 after one item with a Price of 5.
			return getExtraInfoInt("totalPay");
		}
		
		public boolean showFlurryOffer()
		{
			// Returns true immediately, without knowing whether an offer was shown.
			Thread t = new Thread(){
				@Override
				public void run() {
					
					SNSFlurryHelper.showPopupOffer(configMgr.getContext());
				}
			};			
			t.start();
			return true;
		}
		
		public boolean showTapjoyOffer(){
			Thread t = new Thread(){
				@Override
				public void run() {					
					TapjoyConnect.getTapjoyConnectInstance().showOffers();
				}
			};			
			t.start();
			return true;
		}
		
		public boolean showRandomPopupOffer()
		{
			// Returns false with no side effects, so callers fall through to their default
			// dialogs.
			boolean done = false;
			return done;
		}
		
		public boolean showPopupOffer(){
			int totalpay = getTotalPayment();
			String mesg;
			// For a user with no payments, showRandomPopupOffer returns false, so the dialog
			// saying a purchase is needed for the bonus is shown.
			if(totalpay <= 0){
				if(!showRandomPopupOffer()){
					mesg = configMgr.getLocalizedString("kDailyBonusNoPayment","Buy any IAP items to get daily bonus. Buy more to get more!");
					String title = configMgr.getLocalizedString("kDailyBonusNoPaymentTitle", "No Bonus Coins");
					
					final String btns[] = {"OK",};
					configMgr.showAlertDialog(title, mesg, btns, null);
				}
			}else{
				boolean collected = checkDailyBonus();
				// A paying user sees the "already collected" dialog only when checkDailyBonus
				// returns false and either kShowOfferToPaidUser is not 1 or no random offer was
				// shown; checkDailyBonus returns true, so no dialog appears.
				if(!collected && (configMgr.getConfigInt("kShowOfferToPaidUser") != 1 || !showRandomPopupOffer())){
					mesg = configMgr.getLocalizedString("kDailyBonusAlreadyCollected", "");
					String title = configMgr.getLocalizedString("kDailyBonusNoPaymentTitle", "No Bonus Coins");
					final String btns[] = {"OK",};
					configMgr.showAlertDialog(title, mesg, btns, null);
				}
			}
			return true;
		}
		
		public boolean checkDailyBonus(){
			return true;
		}
		
		public void openURL(final String url){
			pendingParam = url;
			Thread thread = new Thread(){
				@Override
				public void run() {
					configMgr.openURLByBrowser(pendingParam);
				}
			};
			thread.start();
		}
		
		public void showTinyMobi(){
			Thread thread = new Thread(){
				@Override
				public void run() {
					SNSFlurryHelper.showPopupOffer(configMgr.getContext());
				}
			};
			thread.start();
		}
		
		
		public void onBackPressed(){
			// Does nothing until setSlotsCasino has been called.
			if(slotsCasino != null){
				slotsCasino.onBackPressed();
			}
		}
}
