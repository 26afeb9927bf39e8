package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FlushContext {
	// One flush at a time, off the main thread, so that two flushes don't send the same events.
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	public SQLiteOpenHelper dbHelper;
	public PreferenceStore preferences;
	// Events server, from the manifest meta-data "wappier_events_url".
	public String url;

	public void init(Context context) {
		dbHelper = DatabaseLayer.helper(context);
		preferences = new PreferenceStore(context.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE));
		try {
			url = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("wappier_events_url");
		} catch (PackageManager.NameNotFoundException | NullPointerException e) {
			WappierLogger.logError("Failed to load meta-data: " + e);
		}
	}

	public void flush(FlushListener listener) {
		executor.execute(new EventFlushTask(this, listener));
	}
}
