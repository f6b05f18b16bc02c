package com.wellerix.cops.ise.utils.systime;

/**
 * System time implementation backed by the real clock.
 * It does not let us set or reset current time.
 */
public final class RealSystemTime extends SystemTime {
    /**
     * Only currentMillis works here. It reads System.currentTimeMillis through the base class.
     */
    @Override
    public void setCurrentMillis(long currentMillis) {
        throw new UnsupportedOperationException("Cannot set real system time.");
    }

    @Override
    public void resetCurrentMillis() {
        throw new UnsupportedOperationException("Cannot reset real system time.");
    }
}
