/*
 * Stand-in for Google Play's in-app billing service. It answers every purchase unpaid
 * (RESULT_CANCELED); only a test's own call to setPaying(true) makes it pay. A paid purchase stays
 * owned by the account, as an unconsumed one does in the store. It knows no prices until a test
 * sets one. Nothing reaches a network.
 */
package playstore;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class PlayStore {
	/** The extra of the result that holds the purchase, as JSON with orderId and productId. */
	public static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	/** Receives the purchase screen's result, as an activity receives onActivityResult. */
	public interface ResultListener {
		boolean onResult(int requestCode, int resultCode, Intent data);
	}

	private static boolean paying = false;
	private static int lastOrder = 0;
	private static final Map<String, String> prices = new HashMap<String, String>();
	private static final List<String> owned = new ArrayList<String>();

	/** Forgets the account's purchases and the prices, and answers unpaid again. */
	public static void reset() {
		synchronized (owned) {
			owned.clear();
		}
		prices.clear();
		paying = false;
	}

	public static void setPaying(boolean pay) {
		paying = pay;
	}

	public static void setPrice(String sku, String price) {
		prices.put(sku, price);
	}

	public static PlayStore connect() {
		return new PlayStore();
	}

	public void launchPurchaseFlow(String sku, final int requestCode, final ResultListener listener) {
		final Intent data = new Intent();
		int result = Activity.RESULT_CANCELED;
		synchronized (owned) {
			if (paying) {
				String purchase = new JSONObject(Map.of("orderId", "GPA.0000-" + (++lastOrder), "productId", sku)).toString();
				owned.add(purchase);
				data.putExtra(PURCHASE_DATA, purchase);
				result = Activity.RESULT_OK;
			}
		}
		final int resultCode = result;
		new Handler(Looper.getMainLooper()).post(() -> listener.onResult(requestCode, resultCode, data));
	}

	public String getPrice(String sku) {
		return prices.get(sku);
	}

	public List<String> getOwnedPurchases() {
		synchronized (owned) {
			return new ArrayList<String>(owned);
		}
	}
}
