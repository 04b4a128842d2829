/*
 * Checks, through Robolectric's captured log, that each LogUtil level call lands under the one tag
 * "damoyuan" with the matching Android priority, and that fw splits a long message into ordered
 * pieces.
 */
package com.bz.release.data;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogUtilTest {

    @Test
    public void eachLevelLogsUnderTheAppTag() {
        LogUtil.d("d");
        LogUtil.i("i");
        LogUtil.w("w");
        LogUtil.e("e");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("damoyuan");
        assertEquals(4, logs.size());
        int[] levels = {Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};
        // Entries come back in call order, so index i pairs with levels[i].
        for (int i = 0; i < levels.length; i++) assertEquals(levels[i], logs.get(i).type);
    }

    @Test
    public void longMessageIsLoggedInPieces() {
        char[] message = new char[7000];
        Arrays.fill(message, 'x');
        LogUtil.fw(new String(message));
        LogUtil.fw("");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("damoyuan");
        // 7000 characters cut at 3072 give 3072 + 3072 + 856; the empty fw call adds no entry, so
        // three in all.
        assertEquals(3, logs.size());
        assertEquals(3072, logs.get(0).msg.length());
        assertEquals(3072, logs.get(1).msg.length());
        assertEquals(856, logs.get(2).msg.length());
        assertEquals(Log.WARN, logs.get(2).type);
    }
}
