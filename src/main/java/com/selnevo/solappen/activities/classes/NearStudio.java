/*
 * Holds one nearby facility. Of the eight values it is built with, it keeps only the reader group
 * id, the start method and the close-to message.
 */
package com.selnevo.solappen.activities.classes;

/** A facility (reader group) near the user, from the server's nearby answer. */
public class NearStudio {
    private final int readergroupID;
    private final int startMethod;
    private final String closeToMessage;

    /**
     * Callers still pass every argument in this order, but only the first, sixth and seventh are
     * stored.
     */
    public NearStudio(int readergroupID, String readergroupName, String distance, double gpsLat, double gpsLong,
                      int startMethod, String closeToMessage, int maxDistance) {
        this.readergroupID = readergroupID;
        this.startMethod = startMethod;
        this.closeToMessage = closeToMessage;
    }

    public int getReadergroupID() {
        return readergroupID;
    }

    public int getStartMethod() {
        return startMethod;
    }

    public String getCloseToMessage() {
        return closeToMessage;
    }
}
