/*
 * Holds one prize, made of coins, leaves, experience and an item list. When the first dialog
 * button is pressed, it grants each positive amount through the game-data listener and then runs
 * the finish command. Other button indexes do nothing.
 */
package com.evsara.snsutils;

public class SNSPrizeDialogHandler implements SNSDialogListener {
	
	private int prizeCoin = 0;
	private int prizeLeaf = 0;
	private int prizeEXP = 0;
	private String finishAction = null;
	private String prizeItems = null;

	public SNSPrizeDialogHandler(int coin, int leaf, int exp, String action, String items) {
		prizeCoin = coin;
		prizeLeaf = leaf;
		prizeEXP = exp;
		finishAction = action;
		prizeItems = items;
	}
	
	@Override
	public void onButtonClick(int btnIndex) {
		// 点击了"确定"按钮
		if( btnIndex == 0 ) {
			// give the prize
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			SNSGameDataListener theListener = mgr.getGameDataListener();
			
			
			if( prizeCoin > 0 ) theListener.addGameResource(SNSConfigManager.RESOURCE_TYPE_COIN, prizeCoin);
			if( prizeLeaf > 0 ) theListener.addGameResource(SNSConfigManager.RESOURCE_TYPE_LEAF, prizeLeaf);
			if( prizeEXP > 0 ) theListener.addGameResource(SNSConfigManager.RESOURCE_TYPE_EXP, prizeEXP);
			// Items are written as "id:count" entries joined by commas. For example, "12:3,7:1"
			// adds 3 of resource 12 and 1 of resource 7. Entries with fewer than two parts or with
			// a non-positive id or count are skipped. A non-numeric id or count throws
			// NumberFormatException, which is not caught here.
			if( prizeItems != null && prizeItems.length() > 0 ) {
				String[] itemList = prizeItems.split(",");
				for(int i=0; i<itemList.length; i++) {
					String item = itemList[i];
					String[] itemInfo = item.split(":");
					if( itemInfo.length >= 2 ) {
						int id = Integer.valueOf(itemInfo[0]);
						int count = Integer.valueOf(itemInfo[1]);
						if( id > 0 && count > 0 ) {
							theListener.addGameResource(id, count);
						}
					}
				}
			}
			
			// run finish actions
			if( finishAction != null && finishAction.length() > 0 ) {
				// here run the command
				SNSConfigManager.getConfigManager().runCommand(finishAction);
			}
		}
	}

}
