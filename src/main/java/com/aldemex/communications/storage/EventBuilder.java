/*
 * Encodes analytics events as short byte records and appends each one to a StorageBucket. Each
 * event method resets one shared buffer and writes an event-type byte, then any argument bytes,
 * then one byte holding the time since lastTimeReference. It hands the bytes to the bucket and
 * then moves the reference to the current time. dumpTimestamp writes an absolute 32-bit time that
 * later deltas are measured from. Errors are caught and dropped, so a failed event leaves no
 * record and leaves the reference where it was.
 */
package com.aldemex.communications.storage;

import com.aldemex.communications.time.TimeServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class EventBuilder {
    
    /**
     * Marker for the absolute-time record written by dumpTimestamp, followed by four bytes of
     * time.
     */
    public static final byte _EV_TIMESTAMP =	(byte)1;
    public static final byte _EV_START_APP =	(byte)2;
    public static final byte _EV_STOP_APP = (byte)3;
    public static final byte _EV_START_GAME = (byte)4;
    public static final byte _EV_END_GAME = (byte)5;
    public static final byte _EV_OLD_START_STAGE = (byte)6;
    public static final byte _EV_END_STAGE =	(byte)7;
    public static final byte _EV_KILL_CHARACTER = (byte)8;
    public static final byte _EV_IMPACT = (byte)9;
    public static final byte _EV_USE_WEAPON = (byte)10;
    public static final byte _EV_RUNOUT_AMNO = (byte)11;
    public static final byte _EV_OPEN_SCREEN = (byte)12;
    public static final byte _EV_CLICK_BUTTON = (byte)13;
    public static final byte _EV_BUY_VCASH =	(byte)14;
    public static final byte _EV_GET_FREE_VCASH = (byte)15;
    public static final byte _EV_BUY_ASSET =	(byte)16;
    public static final byte _EV_BE_HIT = (byte)17;
    public static final byte _EV_START_STAGE = (byte)18;
    public static final byte _EV_GO_FOREGROUND =	(byte)19;
    public static final byte _EV_GO_BACKGROUND =	(byte)20;
    public static final byte _EV_RATE_APP =	(byte)20;
    public static final byte _EV_USE_ZCODE =	(byte)21;
    public static final byte _EV_GAME_CENTER_ACCESS = (byte)22;
    public static final byte _EV_BUY_VCASH_WITH_TYPE = (byte)19;
    public static final byte __EV_END_GAME_STREAKS = 23;
    public static final byte __EV_PURCHASE_COUNT_BY_TYPE = 24;
    public static final byte __EV_PURCHASE_AMOUNT_BY_TYPE = 25;
    public static final byte __EV_ACHIEVEMENT_ACCOMPLISHED = 27;
    public static final byte __EV_PURCHASE_EXPENDITURE_BY_TYPE = 26;
    public static final byte __EV_PAUSE = (byte)32;
    public static final byte __EV_RESUME = (byte)33;
    
    public static final byte _EV_USE_ZCODE_AMOUNT = (byte)29;
    public static final byte __EV_PURCHASE_EXPENDITURE_BY_CURRENCY_TYPE = (byte)30;
    public static final byte __EV_TUTORIAL_DURATION = (byte)31;
    
    public static final byte __EV_PURCHASE = (byte)102;
    public static final byte _EV_NOTIFY_USE_OWN_ZCODE = (byte)28;

    /**
     * 149 does not fit in a signed byte; dos.write keeps the low 8 bits, so the record starts with
     * byte 0x95.
     */
    public static final int __EV_PURCHASE_ON_ALERT  = (128 + 21);
    
    public static final char _EV_SEPARATOR =	'|';
    
    public static final int _MAX_BUFFER_SIZE = 1024;
    
    /**
     * Point that each event's one-byte delta is measured from; set by dumpTimestamp and moved
     * forward after each appended event.
     */
    protected long lastTimeReference = 0;
    
    /**
     * Every event method reuses this one buffer and resets it first, so calls on one instance must
     * not overlap.
     */
    protected ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    protected DataOutputStream dos = new DataOutputStream(buffer);
    
    protected StorageBucket _bucket;
    
    
    public EventBuilder(StorageBucket bucket) {
        
        _bucket = bucket;
    }
    
    public void updateTimestamp(long timestamp) {
        lastTimeReference = timestamp;
    }
    
    /**
     * Writes the low byte first: 0x01020304 goes out as 04 03 02 01, unlike setBufferLong, which
     * writes through writeInt with the high byte first.
     */
    public void dosWriteLong(int v) throws IOException {
        
        dos.writeByte(v & 0xFF);
        dos.writeByte((v >> 8) & 0xFF);
        dos.writeByte((v >> 16) & 0xFF);
        dos.writeByte((v >> 24) & 0xFF);
    }
    
    public void dosWriteShort(int v) throws IOException {
        
        dos.writeByte(v & 0xFF);
        dos.writeByte((v >> 8) & 0xFF);
    }
    
    public void resetBuffer() throws IOException {
        
        buffer.reset();
    }
    
    public void setBuffer(byte value) throws IOException {
        
        dos.write(value);
    }
    
    /**
     * The long is cut to its low 32 bits before being written.
     */
    public void setBufferLong(long value) throws IOException {
        
        dos.writeInt((int) value);
    }
    
    public void setBufferShort(short value) throws IOException {
        
        dos.writeShort(value);
    }
    
    public short getBufferShort(int offset) throws IOException {
        return 0;
    }
    
    public String getBufferString() {
        
        return buffer.toString();
    }
    
    public void setLastTimeReference(long ref) {
        lastTimeReference = ref;
    }
    
    public long getLastTimeReference() {
        return lastTimeReference;
    }
    
    /**
     * Writes a five-byte record: the marker and then the time's low 32 bits in low-byte-first
     * order.
     */
    public void dumpTimestamp() {
        
        try {
            
            buffer.reset();
            
            dos.write(_EV_TIMESTAMP);
            
            long currTimestamp = TimeServer.getTimestamp();
            // The reference is moved before the record is written, so the events that follow
            // measure from this time even if the append fails.
            this.updateTimestamp(currTimestamp);
            
            dosWriteLong((int)lastTimeReference);
            
            dos.flush();
            
            _bucket.appendItem(buffer.toByteArray());
        } catch (Exception e) {
        
        }
    }
    
    public void simpleEvent(byte evType) {
        
        try {
            
            // Starting from an empty buffer keeps earlier records out of this one.
            buffer.reset();
            
            long currTimestamp = TimeServer.getTimestamp();
            long diff = currTimestamp - lastTimeReference;
            
            dos.write(evType);
            // Only the low 8 bits of the delta are kept: a delta of 300 is stored as 44 (300 -
            // 256).
            dos.write((byte)diff);
            
            dos.flush();
            
            _bucket.appendItem(buffer.toByteArray());
            // The reference moves only after appendItem returns, so a failed append leaves later
            // deltas measured from the older time.
            this.updateTimestamp(currTimestamp);
            
        } catch (Exception e) {}
    }
    
    /**
     * Layout: type, arg1, delta — three bytes.
     */
    public void simpleEventTwoValues(byte evType, byte arg1) {
        
        try {
            
            buffer.reset();
            
            long currTimestamp = TimeServer.getTimestamp();
            long diff = currTimestamp - lastTimeReference;
            
            dos.write(evType);
            dos.write(arg1);
            dos.write((byte)diff);
            dos.flush();
            
            _bucket.appendItem(buffer.toByteArray());
            this.updateTimestamp(currTimestamp);
        } catch (Exception e) {
            
        }
    }
    
    /**
     * Layout: type, arg1, arg2, delta — four bytes.
     */
    public void simpleEventThreeValues(byte evType, byte arg1, byte arg2) {
        
        try {
            
            buffer.reset();
            
            long currTimestamp = TimeServer.getTimestamp();
            long diff = currTimestamp - lastTimeReference;
            
            dos.write(evType);
            dos.write(arg1);
            dos.write(arg2);
            dos.write((byte)diff);
            dos.flush();
            
            _bucket.appendItem(buffer.toByteArray());
            this.updateTimestamp(currTimestamp);
        } catch (Exception e) {
            
        }
    }
    
    
    /**
     * Layout: type, arg1, arg2, arg3, delta — five bytes.
     */
    public void simpleEventFourValues(byte evType, byte arg1, byte arg2, byte arg3) {
        
        try {
            
            buffer.reset();
            
            long currTimestamp = TimeServer.getTimestamp();
            long diff = currTimestamp - lastTimeReference;
            
            dos.write(evType);
            dos.write(arg1);
            dos.write(arg2);
            dos.write(arg3);
            dos.write((byte)diff);
            dos.flush();
            
            _bucket.appendItem(buffer.toByteArray());
            this.updateTimestamp(currTimestamp);
        } catch (Exception e) {
            
        }
    }
    
    /**
     * Eight-byte record: marker, asset type, a zero byte, asset id, count, price in hundredths,
     * currency code, delta, each cut to its low 8 bits.
     */
    public void purchaseAsset(int assetType, int assetId, int count, float price, int currencyCode) {
        
        try {
            
            buffer.reset();
            
            long currTimestamp = TimeServer.getTimestamp();
            long diff = currTimestamp - lastTimeReference;
            
            dos.write(__EV_PURCHASE);
            dos.write((byte)assetType);
            dos.write(0);
            dos.write((byte)assetId);
            dos.write(count);
            // Price goes into hundredths before being written: 1.99 becomes 199.
            dos.write(Math.round(price * 100));
            dos.write((byte)currencyCode);
            dos.write((byte)diff);
            dos.flush();
            
            _bucket.appendItem(buffer.toByteArray());
            this.updateTimestamp(currTimestamp);
            
        } catch (Exception e) {
            
        }
    }

    /**
     * Same layout as purchaseAsset with a different marker and a popup id byte placed before the
     * delta, nine bytes in all.
     */
    public void purchaseAssetOnPopup(int assetType, int assetId, int count, float price, int currencyCode, int popupId) {
        
        try {
            
            buffer.reset();
            
            long currTimestamp = TimeServer.getTimestamp();
            long diff = currTimestamp - lastTimeReference;
            
            dos.write(__EV_PURCHASE_ON_ALERT);
            dos.write((byte)assetType);
            dos.write(0);
            dos.write((byte)assetId);
            dos.write(count);
            dos.write(Math.round(price * 100));
            dos.write((byte)currencyCode);
            dos.write(popupId);
            dos.write((byte)diff);
            dos.flush();
            
            _bucket.appendItem(buffer.toByteArray());
            this.updateTimestamp(currTimestamp);
            
        } catch (Exception e) {
            
        }
    }
    
    
    /**
     * Writes every byte of list between the type and the delta; a null list gives a two-byte
     * record.
     */
    public void simpleEventArray(byte evType, int length, byte[] list) {
        
        try {

            buffer.reset();

            long currTimestamp = TimeServer.getTimestamp();
            long diff = currTimestamp - lastTimeReference;

            dos.write(evType);
            
            if (list != null) {
                for (int k = 0; k < list.length; k++)
                    dos.write(list[k]);
            }
            
            dos.write((byte)diff);
            
            dos.flush();
            
            _bucket.appendItem(buffer.toByteArray());
            this.updateTimestamp(currTimestamp);
            
        } catch (Exception e) {}
    }
    
    public void startApplication() {
        // Uses the two-byte record layout of simpleEvent.
        this.simpleEvent(_EV_START_APP);
    }
    
    public void rateApplication() {
        this.simpleEvent(_EV_RATE_APP);
    }
    
    public void stopApplication() {
        this.simpleEvent(_EV_STOP_APP);
    }
    
    public void startGame() {
        this.simpleEvent(_EV_START_GAME);
    }
    
    public void endGame() {
        this.simpleEvent(_EV_END_GAME);
    }
    
    public void pauseGame() {
        this.simpleEvent(__EV_PAUSE);
    }
    
    public void resumeGame() {
        this.simpleEvent(__EV_RESUME);
    }
    
    public void goForeground() {
        this.simpleEvent(_EV_GO_FOREGROUND);
    }
    
    public void goBackground() {
        this.simpleEvent(_EV_GO_BACKGROUND);
    }
    
    public void unlockAchievement(int achievementId) {
        // The id is cut to one byte, so 200 is stored as 0xC8.
        this.simpleEventTwoValues(__EV_ACHIEVEMENT_ACCOMPLISHED, (byte) achievementId);
    }
    
    public void shareZCode(int amount) {
        // The amount is cut to one byte, like the id in unlockAchievement.
        this.simpleEventTwoValues(_EV_USE_ZCODE_AMOUNT, (byte) amount);
    }
    
    public void notifyUserOwnZcode() {
        this.simpleEvent(_EV_NOTIFY_USE_OWN_ZCODE);
    }
    
    public void openScreen(byte screenId) {
        // Record: type, screenId, delta.
        this.simpleEventTwoValues(_EV_OPEN_SCREEN, screenId);
    }
    
    public void clickButton(byte screenId, byte itemId) {
        // Record: type, screenId, itemId, delta.
        this.simpleEventThreeValues(_EV_CLICK_BUTTON, screenId, itemId);
    }
    
    /**
     * Any error from the bucket's flush is swallowed, so callers get no sign that it failed.
     */
    public void flush() {
        try {
            _bucket.flush();
        } catch (Exception e) {}
    }
    
    public void cleanup() {
        _bucket.cleanup();
    }
    
    public long bucketSize() {
        return _bucket.bucketSize();
    }
    
    public StorageBucket getBucket() {
        return _bucket;
    }
}
