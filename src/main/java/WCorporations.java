/*
 * Starts the game as a MIDlet: the constructor gets the Display, builds the GameCanvas and shows
 * it, so startup happens at construction while startApp, pauseApp and destroyApp do nothing. It
 * also holds a static Random seeded from the clock for shared use. The two record-store helpers
 * keep one record per store name: writing replaces the newest record, and reading returns it, or
 * null.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class WCorporations extends MIDlet {
    public volatile GameCanvas game;
    public Display display = null;
    public static final Random random = new Random (System.currentTimeMillis ());
    
    public WCorporations () {
        display = Display.getDisplay (this);
        initGame ();
        startGame ();
    }
    
    public static final int nextPosRndInt () {
        return Math.abs (random.nextInt ());
    }
    
    public void startApp () {
    }    
    
    public void initGame () {
        game = new GameCanvas (this);
    }
    
    public void startGame() {
        display.setCurrent (game);
    }
    
    public void pauseApp () {
    }
    
    public void destroyApp (boolean unconditional) {
    }
    
    /**
     * A null argument throws NullPointerException naming both values; any record-store exception
     * is caught, so the caller gets no sign of a failed write.
     */
    public void writeToRMS (final byte[] b, final String name) {
        if (b == null || name == null) {
            throw new NullPointerException ("byte = " + b + "name = " + name);
        }
        try {
            // Passing true creates the store if it does not exist yet.
            RecordStore recordStoreFile = RecordStore.openRecordStore (name, true);
            // only the newest record is kept
            if (recordStoreFile.getNumRecords () != 0) {
                // The record with ID getNextRecordID()-1 is the one added last; deleting it before
                // adding keeps the store at a single record.
                recordStoreFile.deleteRecord (recordStoreFile.getNextRecordID () - 1);
            }
            recordStoreFile.addRecord (b, 0, b.length);
            recordStoreFile.closeRecordStore ();
        } catch (Exception e) {
        }
    }
    
    public byte[] readFromRMS (final String name) {
        if (name == null) {
            throw new NullPointerException ("name = " + name);
        }
        byte[] b = null;
        try {
            RecordStore recordStoreFile = RecordStore.openRecordStore (name, true);
            if (recordStoreFile.getNumRecords () != 0) {
                // Returns the last-added record; b stays null for an empty store or on any
                // exception.
                b = recordStoreFile.getRecord (recordStoreFile.getNextRecordID () - 1);
            }
            recordStoreFile.closeRecordStore ();
        } catch (Exception e) {
        }
        return b;
    }
    
}
