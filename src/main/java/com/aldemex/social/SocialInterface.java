/*
 * Lifecycle hooks an activity forwards to a social integration: start, stop, pause, resume, saved
 * state, destroy and activity results.
 */
package com.aldemex.social;

import android.content.Intent;
import android.os.Bundle;

public interface SocialInterface {

	public void onStart();
	public void onSaveInstanceState(Bundle outState);
	public void onStop();
	public void onDestroy();
	public void onPause();
	public void onResume();
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	
}
