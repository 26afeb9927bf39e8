/*
 * Bridges in-app billing through IabHelper to native game code: each query, purchase or consume
 * starts an asynchronous call on one singleton and reports its outcome through a native callback.
 * initialize must run first; its setup listener sets _initialized from the result, and the query,
 * purchase and consume methods report failure at once when setup did not succeed.
 * performingOperation works as a one-at-a-time guard, set before each asynchronous call and
 * cleared in its listener, and a request made while it is set returns without any callback.
 * Inventory results are flattened into string arrays, and the prices seen there are cached in
 * mPrices for the consume step to report.
 */
package com.aldemex.store;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.aldemex.communications.apps.ConnectivityFacade;
import com.aldemex.gameengine.GameActivity;
import com.aldemex.gameengine.GameEngine;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class StoreHelper {

    final static boolean DEBUG = false;

    IabHelper helper;
    /**
     * Set true when the setup listener runs, whether setup succeeded or not; isReady reports it.
     */
    boolean setupDone = false;
    /**
     * Activity used to launch purchase flows; set only by getSingleton(Activity) when that call
     * creates the singleton.
     */
    Activity act;

    boolean isInitializing = false;
    /**
     * Single-operation guard, set before each asynchronous billing call and cleared in its
     * listener.
     */
    boolean performingOperation = false;
    /**
     * True only when setup succeeded; this, not setupDone, gates the query, purchase and consume
     * methods.
     */
    boolean _initialized = false;

    /**
     * Constructor private to force singleton usage.
     */
    private StoreHelper() {
        this.setupDone = false;
        this.isInitializing = false;
        this._initialized = false;
        mPrices = new HashMap<String, String>();
    }

    /**
     * Easily, the way to know if we should encode parameters and requesting.
     *
     * @return true or false depending on availability of the billing service from play.
     */
    private boolean canExecuteQuery() {
        return this.setupDone;
    }

    /**
     * Easy extraction of purchase data.
     */
    static final String[] purchaseDetails(Purchase i) {
        // Ten fields in the order the PURCHASE_* indexes give; purchase time and state become
        // decimal strings.
        Vector<String> v = new Vector<String>(10);
        v.add(i.getItemType());
        v.add(i.getOrderId());
        v.add(i.getPackageName());
        v.add(i.getSku());
        v.add(String.valueOf(i.getPurchaseTime()));
        v.add(String.valueOf(i.getPurchaseState()));
        v.add(i.getDeveloperPayload());
        v.add(i.getToken());
        v.add(i.getOriginalJson());
        v.add(i.getSignature());
        return v.toArray(new String[v.size()]);
    }

    private static final void LOGElement(String elem[]) {
        if (elem != null) {
            StringBuffer buf = new StringBuffer();
            for (String str : elem) {
                buf.append(str).append(" ");
            }
        }
    }

    private static final void LOGResult(String method, IabResult res) {
        if (res != null) {
            Log.d("StoreHelper", method + " result:succes->" + res.isSuccess() + " msg:" + res.getMessage());
        }
    }

    /**
     * Price text per SKU, filled by the inventory query and read back by consumeAsync when a
     * consume succeeds; each new instance replaces the map in its constructor.
     */
    static Map<String, String> mPrices;

    static Locale findLocale(String price) {

        Locale locale = null;
        // Returns the first available locale whose currency symbol starts or ends the price, or
        // null if none does; the order follows Locale.getAvailableLocales.
        for (Locale i : Locale.getAvailableLocales()) {
            try {
                // Currency.getInstance throws for locales without a country, such as language-only
                // ones; the empty catch moves on to the next locale.
                final Currency c = Currency.getInstance(i);
                if (price.endsWith(c.getSymbol())) {
                    locale = i;
                    break;
                } else if (price.startsWith(c.getSymbol())) {
                    locale = i;
                    break;
                }
            } catch (Exception e) {
            }
        }

        return locale;
    }

    static String getNumbersOnly(final String param) {
        final StringBuffer f = new StringBuffer();
        final int l = param.length();
        char c;
        // Keeps digits and turns both ',' and '.' into '.', dropping everything else: "€4,99"
        // becomes "4.99".
        for (int a = 0; a < l; ++a) {
            c = param.charAt(a);
            if (Character.isDigit(c)) {
                f.append(c);
            }
            if (c == ',' || c == '.') {
                f.append('.');
            }
        }
        return f.toString();
    }

    public static boolean checkValidPurchase(Purchase purchase) {
        return true;
    }

    public void initialize2(Activity c, String base64EncodedPublicKey) {
        // Once a setup listener has run, whatever its result, later calls do nothing.
        if (setupDone == false) {

            this.isInitializing = true;
            this.performingOperation = true;

            IabHelper hps = new IabHelper(c, base64EncodedPublicKey);
            hps.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    // Both flags and the native notification are set from the listener, so isReady
                    // and isInitializing change only when setup finishes.
                    StoreHelper.getSingleton().setupDone = true;
                    StoreHelper.getSingleton().isInitializing = false;
                    StoreHelper.this.performingOperation = false;
                    StoreHelper.this._initialized = result.isSuccess();

                    onInitializationFinished(result.isSuccess(), result.getResponse(), result.getMessage());
                }
            });
            this.helper = hps;
        }
    }

    /**
     * Start the helper, and asign the activity for onActivityResult and initalizations.
     * Only happends first time is called. In constructor, is only used to asign if
     * wasn't asigned before.
     *
     * @param a          Your activity
     * @param appPbkeys the key
     */
    public static StoreHelper initialize(Activity a, String appPbkeys) {
        // The activity is kept only if this call creates the singleton, so initialize should be
        // the first access for purchaseItem to have an activity.
        StoreHelper sh = StoreHelper.getSingleton(a);
        sh.initialize2(a, appPbkeys);
        return sh;
    }

    public static void queryInventory(final int queryID, final String products[]) {
        final List<String> skuList = new Vector<String>();

        // Empty SKUs and repeats are dropped, keeping first-seen order: {"a", "", "b", "a"} gives
        // [a, b].
        for (final String s : products) {
            if (s.isEmpty() == false) {
                if (skuList.isEmpty() == true || skuList.contains(s) == false) {
                    skuList.add(s);
                }
            }
        }
        final List<String> skuList2 = skuList.subList(0, skuList.size());

        // First make sure we can query
        final StoreHelper singleton = StoreHelper.getSingleton();

        // Without a successful setup the native side gets failure with null message and details
        // and zero items.
        if (singleton._initialized == false) {
            onQueryInventoryFinished(queryID, false, null, null, 0);
        } else if (singleton.performingOperation == false) {
            // The query is started on the main activity's UI thread.
            GameEngine.sharedEngine().mainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _queryInventory(queryID, skuList2);
                }
            });

        }
    }

    private static void _queryInventory(final int queryID, final List<String> skuList2) {
        final StoreHelper singleton = StoreHelper.getSingleton();
        // Set on the UI thread before the asynchronous query; the listener clears it first thing.
        singleton.performingOperation = true;
        try {
            singleton.helper.queryInventoryAsync(true, skuList2,
                    new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    StoreHelper.getSingleton().performingOperation = false;
                    int realElems = 0;
                    String[] details = null;

                    // Each SKU found in the inventory adds five strings in INVENTORY_* order, so
                    // details holds realElems * 5 entries; SKUs the store does not return are
                    // skipped.
                    Vector<String> v = new Vector<String>(5);

                    if (result.isSuccess() == true) {
                        // Here we go again with bussines, we must parse the data and send it to the game.
                        // extract the price
                        boolean checkedCurrency = false;
                        final int numElems = skuList2.size();
                        Locale locale;
                        String price;
                        for (int a = 0; a < numElems; ++a) {
                            String sku = skuList2.get(a);
                            SkuDetails details1 = inv.getSkuDetails(sku);
                            if (details1 != null) {
                                ++realElems; // store the real elements.
                                v.add(details1.getSku());
                                v.add(details1.getType());
                                price = details1.getPrice();
                                // When no currency symbol matches, an empty price string is sent,
                                // while the unparsed store price is still cached in mPrices.
                                locale = findLocale(price);
                                if (locale != null) {
                                    // Only the first matched currency of each query is sent to
                                    // native code.
                                    if (!checkedCurrency) {
                                        setCurrencyCode(Currency.getInstance(locale).getCurrencyCode());
                                        checkedCurrency = true;
                                    }
                                    try {
                                        // The locale's currency format parses the price into a
                                        // Number whose text is sent and cached; if parsing throws,
                                        // getNumbersOnly is used instead.
                                        price = NumberFormat.getCurrencyInstance(locale).parse(price).toString();
                                        v.add(price);
                                    } catch (Exception e) {
                                        price = getNumbersOnly(price); // for others
                                        v.add(price);
                                    }
                                } else {
                                    v.add("");
                                }
                                v.add(details1.getTitle());
                                v.add(details1.getDescription());
                                StoreHelper.mPrices.put(sku, price);
                            }
                        }
                        // Left null when the query fails, so native code then gets null details
                        // and zero items.
                        details = v.toArray(new String[v.size()]);
                    }//if (result == Succes)

                    final int realElemsFinal = realElems;
                    final String[] details2 = details;
                    // The result is handed to the game engine's event queue rather than called
                    // from the billing listener.
                    GameEngine.sharedEngine().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            StoreHelper.onQueryInventoryFinished(queryID, result.isSuccess(), result.getMessage(),
                                    details2, realElemsFinal);
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void queryInventoryToConsumeProducts(final int queryID, final String[] skusToConsume) {
        // Queries owned purchases only, without SKU details, then consumes the ones found and
        // reports each consume result separately.
        List<String> skuList = Arrays.asList(skusToConsume);
        // First make sure we can query
        final StoreHelper singleton = StoreHelper.getSingleton();
        if (singleton._initialized == false) {
            // Without setup, each requested SKU gets its own failed onConsumeFinished.
            for (String x : skusToConsume) {
                StoreHelper.onConsumeFinished(queryID, false, null, x, null);
            }
        } else if (singleton.performingOperation == false) {
            singleton.performingOperation = true;
            singleton.helper.queryInventoryAsync(false, skuList,
                    new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    Vector<String> v = new Vector<String>(5);
                    if (result.isSuccess() == true) {
                        Vector<Purchase> products2Consume = new Vector<Purchase>();

                        Purchase p;
                        for (String skuID : skusToConsume) {
                            p = inv.getPurchase(skuID);
                            // SKUs with no owned purchase are skipped and get no callback.
                            if (p != null) {
                                // Validate purchase:
                                if (StoreHelper.checkValidPurchase(p) == true) {
                                    products2Consume.add(p);
                                }
                            }
                        }
                        // performingOperation stays set across both steps and is cleared only when
                        // the multi-consume finishes or the query fails.
                        StoreHelper.getSingleton().helper.consumeAsync(products2Consume, new IabHelper.OnConsumeMultiFinishedListener() {
                            @Override
                            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                                StoreHelper.getSingleton().performingOperation = false;

                                int len = purchases.size();
                                String[] details = null;

                                Purchase i;
                                IabResult result;
                                for (int a = 0; a < len; ++a) {
                                    i = purchases.get(a);
                                    result = results.get(a);

                                    // A failed consume reports its message with null details; a
                                    // successful one sends the ten purchase fields.
                                    if (result.isSuccess() == false) {
                                        StoreHelper.onConsumeFinished(queryID, false, result.getMessage(), i.getSku(), null);
                                        continue;
                                    }

                                    details = StoreHelper.purchaseDetails(i);

                                    StoreHelper.onConsumeFinished(queryID, result.isSuccess(), result.getMessage(), i.getSku(), details);
                                }
                            }
                        });
                    } else {
                        // A failed query clears the guard but reports nothing to native code.
                        StoreHelper.getSingleton().performingOperation = false;
                    }

                }
            });

        }
    }

    /**
     * Positions within each five-string record of the inventory details array; INVENTORY_LENGTH is
     * the record size.
     */
    public final static int INVENTORY_SKU = 0;
    public final static int INVENTORY_TYPE = 1;
    public final static int INVENTORY_PRICE = 2;
    public final static int INVENTORY_TITLE = 3;
    public final static int INVENTORY_DESCRIPTION = 4;
    public final static int INVENTORY_LENGTH = 5;

    // Indexes of the fields returned by purchaseDetails
    public final static int PURCHASE_ITEMTYPE = 0;
    public final static int PURCHASE_ORDERID = 1;
    public final static int PURCHASE_PACKAGENAME = 2;
    public final static int PURCHASE_SKU = 3;
    public final static int PURCHASE_PURCHASETIME = 4;
    public final static int PURCHASE_PURCHASESTATE = 5;
    public final static int PURCHASE_PAYLOAD = 6;
    public final static int PURCHASE_TOKEN = 7;
    public final static int PURCHASE_ORIG_JSON = 8;
    public final static int PURCHASE_SIGNATURE = 9;
    public final static int PURCHASE_LENGTH = 10;

    /**
     * Request the purchase of an item.
     *
     * @param requestCode Can be anything you want
     * @param queryID     unique id of the query if you want to track the result of this query (ex. store db)
     * @param sku         what you want to buy, of course correspond with your inventory defined in google play
     * @param consumeOnPurchase  true to autoconsume in play
     * @param callerPayload what ever you wan't to send here.
     */
    public static void purchaseItem(final int queryID, final String sku, final int requestCode,
            final String callerPayload, final boolean consumeOnPurchase) {
        final StoreHelper singleton = StoreHelper.getSingleton();
        // Without setup, the failure goes through consumeAsync, which reports it as a failed
        // consume with null details.
        if (singleton._initialized == false) {
            StoreHelper.getSingleton().consumeAsync(queryID, sku, null);
        } else if (singleton.performingOperation == false) {
            singleton.performingOperation = true;
            // Needs the activity stored by getSingleton(Activity); callerPayload is passed to the
            // helper as the flow's extra data.
            singleton.helper.launchPurchaseFlow(singleton.act, sku, requestCode,
                    new IabHelper.OnIabPurchaseFinishedListener() {

                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                    // The guard is cleared before native code is told, so a consume started from
                    // here is not blocked.
                    StoreHelper.getSingleton().performingOperation = false;
                    String[] details = null;

                    if (result.isSuccess() == true) {
                        details = purchaseDetails(info);
                    }
                    // native side returns true if we should consume
                    if (StoreHelper.onPurchaseFinished(queryID, result.isSuccess(), result.getMessage(),
                            consumeOnPurchase, sku, requestCode, callerPayload, details)) {
                        // A consume follows only when the native side returned true and
                        // consumeOnPurchase was set; a failed purchase is then reported as a
                        // failed consume as well.
                        if (consumeOnPurchase) {
                            if (result.isSuccess()) {
                                StoreHelper.getSingleton().consumeAsync(queryID, sku, info);
                            } else {
                                StoreHelper.onConsumeFinished(queryID, false, result.getMessage(), sku, details);
                            }
                        }
                    }
                }

            }, callerPayload);
        }
    }

    /**
     * Reloads the user inventory and consumes the given sku.
     */
    public static void reloadUserInventoryAndConsume(final int queryID, final String sku) {
        // Reloads owned purchases, then consumes the one for sku through consumeAsync, which
        // reports the outcome through onConsumeFinished.
        final StoreHelper helper = StoreHelper.getSingleton();
        // First make sure we can query
        if (!_storeHelper._initialized) {
            helper.consumeAsync(queryID, sku, null); // Easy and automatic failure.
        } else if (!helper.performingOperation) {
            helper.performingOperation = true;
            helper.helper.queryInventoryAsync(
                    new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    StoreHelper.getSingleton().performingOperation = false;
                    helper.consumeAsync(queryID, sku, inv.getPurchase(sku));
                }
            });
        }
    }

    private void consumeAsync(final int queryID, final String sku, Purchase p) {
        if (!this._initialized) {
            StoreHelper.onConsumeFinished(queryID, false, null, sku, null);
        } else if (!this.performingOperation()) {
            this.performingOperation = true;
            helper.consumeAsync(p, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase p, IabResult result) {
                    StoreHelper.this.performingOperation = false;
                    String[] details = null;

                    if (result.isSuccess() == true) {
                        details = purchaseDetails(p);

                        // get price of purchase from the prices stored by the inventory query
                        int price = 0;
                        try {
                            // Cached text such as "2,50" goes through getNumbersOnly to "2.50" and
                            // becomes 250 hundredths; a SKU missing from mPrices throws inside the
                            // try and leaves 0.
                            String s_price=(String)StoreHelper.mPrices.get(p.getSku());
                            float f_price = Float.valueOf(getNumbersOnly(s_price));
                            price = (int) (f_price*100);
                        } catch (Exception e) {
                            // price stays 0 when it can't be parsed
                        }
                        
                        // notify wappier
                        ConnectivityFacade conn = ConnectivityFacade.getInstance();
                        // The transaction id and price are reported to ConnectivityFacade and to
                        // the activity's tracking interface, with the facade's currency code.
                        String myTxnId = getParsedTxnId(p);
                        conn.notifyPurchaseNotification(1, myTxnId, price, p.getSku());
                        GameActivity.instance.wappierInterface.trackPurchase(price, conn.getCurrencyCode(), myTxnId);
                    }

                    StoreHelper.onConsumeFinished(queryID, result.isSuccess(), result.getMessage(), sku, details);
                }
            });
        }
    }

    private String getParsedTxnId(Purchase p) {
        // get txnId and parse
        String myTxnId = p.getOrderId();
        // An order id like "A.12.34" yields "34"; with no dot the id is returned whole.
        int index = myTxnId.lastIndexOf(".");
        if (index != -1) {
            myTxnId = myTxnId.substring(index + 1);
        }
        return myTxnId;
    }

    /**
     * we get if we are initializing
     */
    public static boolean isInitializing() {
        return StoreHelper.getSingleton().isInitializing;
    }

    /**
     * we get if we are ready to handle calls
     */
    public static boolean isReady() {
        return StoreHelper.getSingleton().setupDone;
    }

    /**
     * True if we are waiting some answer.
     */
    public static boolean performingOperation() {
        return StoreHelper.getSingleton().performingOperation;
    }

    ;
    // Create the singleton.
    static StoreHelper _storeHelper = null;

    /**
     * The activity is stored only when this call creates the instance; an existing singleton keeps
     * its activity, even a null one.
     */
    public static StoreHelper getSingleton(Activity activity) {
        if (_storeHelper == null) {
            _storeHelper = new StoreHelper();
            if (activity != null) {
                _storeHelper.act = activity;
            }
        }
        return _storeHelper;
    }

    public static StoreHelper getSingleton() {
        if (_storeHelper == null) {
            _storeHelper = new StoreHelper();
        }
        return _storeHelper;
    }

    /**
     * The billing helper is disposed only if setup succeeded; the next access creates a fresh,
     * uninitialized instance.
     */
    public static void destroySingleton() {
        if (_storeHelper != null) {
            if (_storeHelper._initialized) {
                _storeHelper.helper.dispose();
            }
        }
        _storeHelper = null;
    }

    /**
     * Must be called from activity to handle reponses from it.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when no singleton or helper exists; otherwise the helper decides whether
        // the result belongs to a purchase flow it started.
        boolean result = false;
        if (_storeHelper != null) {
            if (_storeHelper.helper != null) {
                result = _storeHelper.helper.handleActivityResult(requestCode, resultCode, data);
            }
        }
        return result;
    }

    /**
     * Get the public key from the connectivity parameters.
     */
    public static String getKey() {
        // Returns an empty string when no ConnectivityFacade instance exists.
        String key = "";
        ConnectivityFacade conn = ConnectivityFacade.getInstance();
        if (conn != null) {
            key = conn.getParameter("GP_KEY");
        }
        return key;
    }

    /**
     * Implemented in native code through JNI; the array parameters of these callbacks follow the
     * INVENTORY_* and PURCHASE_* layouts.
     */
    public static native void onInitializationFinished(boolean isSuccess, int responseCode, String msg);

    public static native boolean onPurchaseFinished(int queryId, boolean isSuccess, String msg,
            boolean finisTransaction, String sku, int requestCode, String callerPayload, String[] parameters);

    /**
     * numitems is the record count, so parameters holds numitems * INVENTORY_LENGTH strings, or is
     * null on failure.
     */
    public static native void onQueryInventoryFinished(int queryId, boolean success, String msg,
            String[] parameters, int numitems);

    public static native void onConsumeFinished(int queryId, boolean isSuccess, String msg, String sku, String[] parameters);

    public static native void setCurrencyCode(String code);

}
