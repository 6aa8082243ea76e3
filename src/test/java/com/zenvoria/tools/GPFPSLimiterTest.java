/*
 * Checks GPFPSLimiter's drop decision in each mode by calling limate once per frame and spelling
 * out the answers as a string.
 */
package com.zenvoria.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The frame limiter's drop decisions, one frame after another.
 */
public class GPFPSLimiterTest {

    private static String decisions(GPFPSLimiter limiter, int frames) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < frames; i++) {
            // True means the frame is dropped and is written as x; false is written as a dot.
            sb.append(limiter.limate() ? 'x' : '.');
        }
        return sb.toString();
    }

    @Test
    public void dropsEverySecondFrameOrFramesThatComeTooSoon() throws Exception {
        assertEquals("....", decisions(new GPFPSLimiter(GPFPSLimiter.NO_DROP), 4));
        assertEquals(".x.x", decisions(new GPFPSLimiter(GPFPSLimiter.FRAME_DROP), 4));

        GPFPSLimiter delay = new GPFPSLimiter(GPFPSLimiter.DELAY_DROP);
        assertEquals(".xx", decisions(delay, 3));
        Thread.sleep(80);   // past the 66 ms a frame of 15 fps takes
        // After more than one frame period the next frame passes and the one right after is
        // dropped again.
        assertEquals(".x", decisions(delay, 2));
    }
}
