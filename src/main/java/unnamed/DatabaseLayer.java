/*
 * Stores analytics events as rows of one SQLite table. Each add method fills the columns its event
 * type needs, and addEvent adds the type, the current time in milliseconds and the referrer before
 * inserting. init must run before any add method, because helper is null until then.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

public class DatabaseLayer {
	private static SQLiteOpenHelper sHelper;
	private static Context sHelperContext;
	private SQLiteOpenHelper helper;

	// One helper per application, shared with FlushContext. Columns in the order EventFlushTask reads them.
	static synchronized SQLiteOpenHelper helper(Context context) {
		Context app = context.getApplicationContext();
		// Keyed by the application context, so every caller shares one helper, and a new one is
		// built only when none exists or the application context has changed.
		if (sHelper == null || sHelperContext != app) {
			sHelperContext = app;
			// SQLiteOpenHelper calls onCreate only when the database file is first created.
			sHelper = new SQLiteOpenHelper(app, "wappier.db", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, action TEXT,"
							+ " timestamp TEXT, revenue TEXT, purchase_type TEXT, currency_code TEXT, receipt_id TEXT,"
							+ " purchase_data TEXT, download_timestamp TEXT, first_time TEXT, sent_timestamp TEXT,"
							+ " referrer TEXT)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		return sHelper;
	}

	public void init(Context context) {
		helper = helper(context);
	}

	private void addEvent(String type, ContentValues values, String referrer) {
		values.put("type", type);
		values.put("timestamp", String.valueOf(System.currentTimeMillis()));
		values.put("referrer", referrer);
		// getWritableDatabase opens or creates the file on first use, which is when onCreate runs.
		helper.getWritableDatabase().insert("events", null, values);
		WappierLogger.logDebug("Stored " + type + " event");
	}

	public void addAction(String action, String referrer) {
		ContentValues values = new ContentValues();
		values.put("action", action);
		addEvent("INAPP_ACTION", values, referrer);
	}

	public void addFirstRun(String downloadTimestamp, String firstRunTimestamp, String referrer) {
		ContentValues values = new ContentValues();
		values.put("download_timestamp", downloadTimestamp);
		values.put("first_time", firstRunTimestamp);
		addEvent("FIRST_RUN", values, referrer);
	}

	public void addOpen(String referrer) {
		addEvent("OPEN", new ContentValues(), referrer);
	}

	public void addPurchase(double revenue, String currency, String txnId, JSONObject purchaseData, String extra,
			String referrer) {
		ContentValues values = new ContentValues();
		// The revenue is stored as text: 4.99 becomes "4.99".
		values.put("revenue", String.valueOf(revenue));
		values.put("purchase_type", extra);
		values.put("currency_code", currency);
		values.put("receipt_id", txnId);
		// A null purchaseData throws here, before any row is inserted.
		values.put("purchase_data", purchaseData.toString());
		addEvent("PURCHASE", values, referrer);
	}

	// The time spent, in milliseconds, goes in the action column.
	public void addTime(String time, String referrer) {
		ContentValues values = new ContentValues();
		values.put("action", time);
		addEvent("TIME_SPENT", values, referrer);
	}
}
