package com.wellerix.cops.ise.utils.systime;

/**
 * System time implementation whose current time can be set and reset.
 */
public final class DummySystemTime extends SystemTime {
    /**
     * Null means the real clock is used.
     */
    private Long currentMillis = null;

    @Override
    public long currentMillis() {
        return currentMillis == null ? super.currentMillis() : currentMillis;
    }

    @Override
    public void setCurrentMillis(long currentMillis) {
        this.currentMillis = currentMillis;
    }

    @Override
    public void resetCurrentMillis() {
        // After this the real clock is read again.
        this.currentMillis = null;
    }
}
