package com.daldarel.ngh.keystone;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Gives SystemClock.sleep its Android meaning back: the calling thread really sleeps (through
 * interrupts, which it re-asserts) and the fake clock does not move, so only the test advances
 * the time that the 400 ms command timeout reads.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepShadow extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        boolean interrupted = false;
        // An interrupt restarts the full sleep, so the total can exceed millis: 400 ms interrupted
        // at 100 ms sleeps 500 ms.
        while (true) {
            try {
                Thread.sleep(millis);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        // Restores the flag that the caught exception cleared, so callers still see the interrupt.
        if (interrupted)
            Thread.currentThread().interrupt();
    }
}
