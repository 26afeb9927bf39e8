/*
 * Drains the local "events" SQLite table to the server in batches of up to 50 rows, oldest id
 * first. Each batch is read into EventRecord objects, stamped with referrer, package and UUID,
 * turned into JSON by EventJsonBuilder and posted through HttpRequestSender. The per-event reply
 * decides which rows are deleted and updates the shared session flags for device registration and
 * resend timing. Nothing is sent until "referrer_set" or "no_gplay" is true. The listener is
 * notified when the loop ends, but not on that early exit or when the request returns null.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.wappier.com.Wappier;

class EventFlushTask implements Runnable {
	final FlushContext flushContext;
	final FlushListener listener;

	EventFlushTask(FlushContext flushContext, FlushListener listener) {
		this.flushContext = flushContext;
		this.listener = listener;
	}

	/**
	 * Counts every row in "events" with a fresh query on each call. The loop uses the count both
	 * as its stop condition and to check whether a reply removed anything.
	 */
	private int countEvents() {
		SQLiteDatabase db = flushContext.dbHelper.getWritableDatabase();
		String countQuery = "SELECT count(*) FROM events";
		Cursor cursor = db.rawQuery(countQuery, null);

		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();

		WappierLogger.logInfo("Total events stored at database: " + String.valueOf(count));
		return count;
	}

	@Override
	public void run() {
		boolean isReferrerSet = flushContext.preferences.getBoolean("referrer_set", false);
		// When "no_gplay" is set, every event carries the "thirdPartyStore" referrer instead of
		// the stored one.
		boolean isAnyStore = flushContext.preferences.getBoolean("no_gplay", false);
		if (!isReferrerSet && !isAnyStore) {
			WappierLogger.logInfo("Referrer not set yet");
			// Returning here skips the listener callback.
			return;
		}
		// The loop runs while rows remain and the last reply was understood. Any unexpected reply
		// shape clears this flag, so rows the server keeps refusing cannot loop forever.
		boolean shouldRetry = true;
		int batchNumber = 0;
		while (countEvents() > 0 && shouldRetry) {
			batchNumber++;
			WappierLogger.logDebug("Batch number " + String.valueOf(batchNumber));
			List<EventRecord> eventsList = new ArrayList<>();

			SQLiteDatabase db = flushContext.dbHelper.getWritableDatabase();
			// The column indexes read below follow the table's column order under this SELECT *,
			// so reordering the columns would shift every field.
			String selectQuery = "SELECT  * FROM events ORDER BY id ASC LIMIT 50";
			Cursor cursor = db.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				do {
					EventRecord eventRecord = new EventRecord();
					eventRecord.setId(Integer.parseInt(cursor.getString(0)));
					eventRecord.setType(cursor.getString(1));
					eventRecord.setAction(cursor.getString(2));
					eventRecord.setTimestamp(cursor.getString(3));
					eventRecord.setRevenue(cursor.getString(4));
					eventRecord.setPurchaseType(cursor.getString(5));
					eventRecord.setCurrencyCode(cursor.getString(6));
					eventRecord.setReceiptId(cursor.getString(7));
					eventRecord.setPurchaseData(cursor.getString(8));

					eventRecord.setDownloadTimestamp(cursor.getString(9));
					eventRecord.setFirstTime(cursor.getString(10));
					eventRecord.setSentTimestamp(cursor.getString(11));

					if (isAnyStore) {
						eventRecord.setReferrer("thirdPartyStore");
					} else {
						eventRecord.setReferrer(flushContext.preferences.getString("referrer", "noReferrer"));
					}
					// Only FIRST_RUN rows that have no stored download timestamp take the
					// utm_content value that the receiver saved under "downloaded timestamp".
					if ("FIRST_RUN".equals(eventRecord.getType()) && eventRecord.getDownloadTimestamp() == null) {
						eventRecord.setDownloadTimestamp(flushContext.preferences.getString("downloaded timestamp"));
					}


					eventsList.add(eventRecord);
				} while (cursor.moveToNext());
			}
			cursor.close();

			WappierLogger.logDebug("Sending database events...");
			if(eventsList != null && eventsList.size() > 0){
				JSONArray eventArray = new JSONArray();
				for (EventRecord loopEventRecord : eventsList) {
					loopEventRecord.setAppPackage(Wappier.sPackageName);
					loopEventRecord.setUuid(Wappier.mUUID);
					eventArray.put(EventJsonBuilder.toJson(loopEventRecord));
				}
				WappierLogger.logDebug(flushContext.url);
				HttpResult networkResponse = HttpRequestSender.send(flushContext.url, eventArray.toString());
				// A null result means the send failed before a response was built. The method then
				// returns without notifying the listener.
				if (networkResponse == null) {
					WappierLogger.logInfo( "Network response is null");
					return;
				}
				if (networkResponse.statusCode == 200) {
					// Taken before the reply is parsed so the check after parsing can tell whether
					// any row was deleted. For example, 50 rows before and 50 after stops the
					// loop.
					int storedEvents = countEvents();
					String strResult = networkResponse.body;
					if (!TextUtils.isEmpty(strResult)) {
						try {
							WappierLogger.logInfo("Response: " + strResult);
							// The reply is expected to be a JSON array with one object per event.
							// Each object holds a "success" or "error" node whose clientId is the
							// row id that was sent as "id".
							JSONArray jsonResult = new JSONArray(strResult);
							for (int i = 0; i < jsonResult.length(); i++) {
								JSONObject item = jsonResult.getJSONObject(i);

								if (item.has("success")) {
									JSONObject successNode = item.getJSONObject("success");
									if (successNode.has("clientId")) {
										String eventId = successNode.getString("clientId");
										if (!TextUtils.isEmpty(eventId)) {
											WappierLogger.logDebug("Deleting event with id: " + eventId);
											db.delete("events", "id = ?", new String[] { eventId });

											// The first successful delivery marks the device
											// registered and persists that flag in the session
											// store.
											if (!Wappier.sDeviceRegistered) {
												Wappier.sDeviceRegistered = true;
												Wappier.sSessionHandler.putBoolean("is device registered", Wappier.sDeviceRegistered);
											}
										} else {
											shouldRetry = false;
										}
									} else {
										shouldRetry = false;
									}

								} else if (item.has("error")) {
									JSONObject errorNode = item.getJSONObject("error");
									if (errorNode.has("code") && errorNode.has("clientId")) {
										int code = errorNode.getInt("code");
										String eventId = errorNode.getString("clientId");
										if (errorNode.has("non_user_allow_events")) {

											// The value is parsed from its string form, so
											// anything other than "true" (in any case) stores
											// false.
											boolean nonUserAllowEvents = Boolean.parseBoolean(errorNode.getString("non_user_allow_events"));
											Wappier.sSessionHandler.putBoolean("store_not_reged", nonUserAllowEvents);
										}
										// 904: user not found on the server
										if (code != 904) {
											WappierLogger.logDebug("Deleting event with id: " + eventId);
											db.delete("events", "id = ?", new String[] { eventId });
										}
										else {
											// On this code the device is marked unregistered, a
											// resend delay is stored along with the current time
											// as "sent timestamp", the row is still deleted, and
											// the batch loop stops.
											WappierLogger.logDebug("User not found. Deleting event with id: " + eventId);
											Wappier.sDeviceRegistered = false;
											Wappier.sSessionHandler.putBoolean("is device registered", Wappier.sDeviceRegistered);

											long resendAfterTime;
											if (errorNode.has("resendAfter")) {
												resendAfterTime = errorNode.getLong("resendAfter");
												Wappier.sSessionHandler.putLong("resend after period", resendAfterTime);
											} else {
												// The default delay is one hour: 1 * 60 * 60 * 1000
												// = 3,600,000 ms.
												resendAfterTime = 1 * 60 * 60 * 1000;
												Wappier.sSessionHandler.putLong("resend after period", resendAfterTime);
											}
											Wappier.sSessionHandler.putLong("sent timestamp", System.currentTimeMillis());
											db.delete("events", "id = ?", new String[] { eventId });
											shouldRetry = false;
										}
									} else {
										shouldRetry = false;
									}
								} else {
									shouldRetry = false;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							shouldRetry = false;
						}
					}
					// A reply that deletes none of the events, such as an empty one, ends the retries.
					if (countEvents() >= storedEvents) {
						shouldRetry = false;
					}
				}
				else {
					WappierLogger.logDebug( "wappier server is unavailable. Is it up?");
					// Any status other than 200 ends the loop, but control still reaches the
					// listener call.
					shouldRetry = false;
				}
			}
			else {
				WappierLogger.logInfo( "No more events to send");
			}

		}

		// Reached once the loop ends, either because every row was sent or because a reply stopped
		// the retries.
		listener.onCompletedFlush();
	}


}
