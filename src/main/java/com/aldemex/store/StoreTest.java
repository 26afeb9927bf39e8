/*
 * Runs a fixed sequence of store calls once, half a second after beginTest, on the activity's UI
 * thread, and logs its start and end. The delay uses a Handler bound to the calling thread's
 * looper, so beginTest must be called on a thread that has one, such as the main thread.
 */
package com.aldemex.store;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

public class StoreTest {


	public static void beginTest(final Activity activity){
        Log.d("SCORETEST","begining Test");
        Handler delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() {
            public void run()
            {
            	activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
            			// Order matters for the indices used below: 0 is caliz_set_1, 1 is unlock,
            			// 7 is satur and 9 is coin_set_2.
            			String[] skus = {
            	    			"com.aldemex.aguilaroja.caliz_set_1",
            	    			"com.aldemex.aguilaroja.unlock",
            	    			"com.aldemex.aguilaroja.margarita",
            	    			"com.aldemex.aguilaroja.grailx2",
            	    			"com.aldemex.aguilaroja.multiplierx2",
            	    			"com.aldemex.aguilaroja.multiplierx3",
            	    			"com.aldemex.aguilaroja.pergamino",
            	    			"com.aldemex.aguilaroja.satur",
            	    			"com.aldemex.aguilaroja.coin_set_1",
            	    			"com.aldemex.aguilaroja.coin_set_2",
            	    			"com.aldemex.aguilaroja.coin_set_3"
            	    	};

            			StoreHelper.queryInventoryToConsumeProducts(1, skus);

            			
            			// Across this sequence each call's first argument is distinct, running
            			// from 1 to 7.
            			StoreHelper.purchaseItem(2, skus[0], 2, skus[0], true);					
            			StoreHelper.purchaseItem(3, skus[1], 3, skus[1], false);
            			StoreHelper.purchaseItem(4, skus[7], 7, skus[7], false);
            			StoreHelper.reloadUserInventoryAndConsume(5, skus[1]);
            			StoreHelper.queryInventory(6, new String[] {skus[7]});
            			StoreHelper.queryInventory(7, new String[] {skus[9]});


            			Log.d("SCORETEST","ending Test");
                    }
            	});
            }
        }, 500L);

		
	}
	
}
