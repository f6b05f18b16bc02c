package com.wellerix.cops.ise.utils.systime;

/**
 * The base clock reads real time. Subclasses decide whether the time can be pinned and released.
 */
public abstract class SystemTime {
    /**
     * @param currentMillis number of milleseconds since the epoch
     */
    public abstract void setCurrentMillis(long currentMillis);

    /**
     * Reset currentMillis.
     */
    public abstract void resetCurrentMillis();

    /**
     * Return current time in milleseconds.
     *
     * @return current time in millis.
     */
    public long currentMillis() {
        return System.currentTimeMillis();
    }
}
