/*
 * Mutable holder for one event. Each getter and setter returns or stores its field unchanged, with
 * no checks, so null stays null. Most fields match columns of the events table that DatabaseLayer
 * writes, with id as its autoincrement key, and appPackage and uuid have no column there. Every
 * field except id is a string, including revenue and the timestamps.
 */
package unnamed;

public class EventRecord {
	/**
	 * Stays 0, the Java default for an int field, until setId is called.
	 */
	private int id;
	private String type;
	/**
	 * For TIME_SPENT rows this holds the time spent in milliseconds, not an action name.
	 */
	private String action;
	/**
	 * In rows DatabaseLayer writes, this is System.currentTimeMillis() as text.
	 */
	private String timestamp;
	private String revenue;
	private String purchaseType;
	private String currencyCode;
	private String receiptId;
	private String purchaseData;
	private String downloadTimestamp;
	private String firstTime;
	/**
	 * No add method in DatabaseLayer sets sent_timestamp, so it is null in newly stored rows.
	 */
	private String sentTimestamp;
	private String referrer;
	private String appPackage;
	private String uuid;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getRevenue() {
		return revenue;
	}

	public void setRevenue(String revenue) {
		this.revenue = revenue;
	}

	public String getPurchaseType() {
		return purchaseType;
	}

	public void setPurchaseType(String purchaseType) {
		this.purchaseType = purchaseType;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public String getReceiptId() {
		return receiptId;
	}

	public void setReceiptId(String receiptId) {
		this.receiptId = receiptId;
	}

	public String getPurchaseData() {
		return purchaseData;
	}

	public void setPurchaseData(String purchaseData) {
		this.purchaseData = purchaseData;
	}

	public String getDownloadTimestamp() {
		return downloadTimestamp;
	}

	public void setDownloadTimestamp(String downloadTimestamp) {
		this.downloadTimestamp = downloadTimestamp;
	}

	public String getFirstTime() {
		return firstTime;
	}

	public void setFirstTime(String firstTime) {
		this.firstTime = firstTime;
	}

	public String getSentTimestamp() {
		return sentTimestamp;
	}

	public void setSentTimestamp(String sentTimestamp) {
		this.sentTimestamp = sentTimestamp;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public String getAppPackage() {
		return appPackage;
	}

	public void setAppPackage(String appPackage) {
		this.appPackage = appPackage;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
