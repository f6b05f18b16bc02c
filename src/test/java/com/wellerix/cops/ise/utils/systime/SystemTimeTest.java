/*
 * Checks that the settable clock returns an injected time until it is reset and then follows the
 * system clock again, and that the real clock refuses both setting and resetting while tracking
 * the system clock.
 */
package com.wellerix.cops.ise.utils.systime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SystemTimeTest {

    @Test
    void dummyTimeIsSetAndResetToTheRealClock() {
        SystemTime time = new DummySystemTime();
        time.setCurrentMillis(1000L);
        assertEquals(1000L, time.currentMillis());
        time.resetCurrentMillis();
        // This passes within one second of System.currentTimeMillis, which allows for the gap
        // between the two reads.
        assertTrue(Math.abs(time.currentMillis() - System.currentTimeMillis()) < 1000);
    }

    @Test
    void realTimeRefusesToBeSet() {
        SystemTime time = new RealSystemTime();
        assertThrows(UnsupportedOperationException.class, () -> time.setCurrentMillis(1000L));
        assertThrows(UnsupportedOperationException.class, time::resetCurrentMillis);
        assertTrue(Math.abs(time.currentMillis() - System.currentTimeMillis()) < 1000);
    }
}
