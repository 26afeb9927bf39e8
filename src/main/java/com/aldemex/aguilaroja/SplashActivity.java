/*
 * Shows a splash image from assets for two seconds with the screen kept on, then opens
 * VideoPlayer; a back press skips the wait.
 */
package com.aldemex.aguilaroja;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.ImageView;

import com.aldemex.video.VideoPlayer;

import java.io.IOException;
import java.io.InputStream;

public class SplashActivity extends Activity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_splash);
        
        ImageView imgView = findViewById(R.id.splash_img_view);
        try {
        	// If the image fails to load, the player opens at once with no delay.
        	InputStream ims = getAssets().open("splash_vertical.jpg");
        	Drawable d = Drawable.createFromStream(ims, null);
        	ims.close();
        	imgView.setImageDrawable(d);
        	
        	Handler mHandler = new Handler();
            Runnable mUpdateTimeTask = new Runnable() {
            	public void run() {
            		// A back has already started the video player and finished the splash.
            		if (!isFinishing()) onEndSplashShow();
            	}
            };
            // Runs on the looper of the thread running onCreate, 2000 ms later.
            mHandler.postDelayed(mUpdateTimeTask, 2000);
        	
        } catch (IOException e) {
        	e.printStackTrace();
        	onEndSplashShow();
        }
        
        
    }
	
	@Override
	public void onBackPressed()
	{
		// super finishes the activity first, so the pending delayed task sees isFinishing and does
		// not start the player a second time.
		super.onBackPressed();
		onEndSplashShow();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu.
        return false;
    }
	
	private void onEndSplashShow()
	{
		Intent in = new Intent(this, VideoPlayer.class);
        startActivity(in);
	}

}
