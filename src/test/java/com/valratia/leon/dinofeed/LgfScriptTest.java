package com.valratia.leon.dinofeed;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

import static com.valratia.leon.dinofeed.Host.saved;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules that the game rests on, each script loaded by LgfScript from a test's own res/raw. */
@RunWith(RobolectricTestRunner.class)
public class LgfScriptTest {

    private static final int BLACK = 0xff000000;
    private static final int YELLOW = GameTest.YELLOW;

    private ScriptActivity activity;

    @Before
    public void newProcess() throws ReflectiveOperationException {
        Host.newProcess();
        ScriptActivity.script(new int[]{1, 0}, 0x0001, 0, 0, 0);
        activity = Robolectric.buildActivity(ScriptActivity.class).create().get();
    }

    private LgfScript load(int[] data, int... code) throws Exception {
        ScriptActivity.script(data, code);
        activity.getPreferences(MainActivity.MODE_PRIVATE).edit().clear().commit();
        LgfScript lgf = new LgfScript();
        lgf.loadFromFile(activity, activity.getPreferences(MainActivity.MODE_PRIVATE));
        return lgf;
    }

    /** The slots above the constants, as saveData writes them. */
    private int[] slots(LgfScript lgf, int count) {
        lgf.saveData();
        int[] slots = new int[count];
        for (int i = 0; i < count; i++) {
            slots[i] = saved(activity, i);
        }
        return slots;
    }

    @Test
    public void arithmeticTakesEachOperandModeAndKeeps16Bits() throws Exception {
        // constants: 7, 3, a pointer to data[1], a pointer to data[9]
        LgfScript lgf = load(new int[]{12, 4, 7, 3, 1, 9},
                0x0005, 4, 0, 1,          // data[4] = data[0] + data[1]
                0x1415, 5, 2, 5,          // data[5] = 2 - 5, immediates
                0x2825, 6, 2, 2,          // data[6] = data[data[2]] * data[data[2]]
                0x1035, 7, 0, 2,          // data[7] = data[0] / 2
                0x1045, 8, 0, 6,          // data[8] = data[0] & 6
                0x1255, 3, 0, 8,          // data[data[3]] = data[0] | 8
                0x1425, 10, 0x8001, 3,    // data[10] = 0x8001 * 3
                0x0001, 11, 11, 11);
        assertTrue(lgf.work(0, 0, 0));
        // data[4..10]
        assertArrayEquals(new int[]{10, 0xfffd, 9, 3, 6, 15, 0x8003}, slots(lgf, 7));
    }

    /** Whether op(x, y), jumping to 3 (immediate or data[2]), skips instruction 1 for instruction 3. */
    private boolean jumps(int op, int x, int y) throws Exception {
        LgfScript lgf = load(new int[]{5, 3, 5, 0, 3},
                op, x, y, (op & 0x1000) != 0 ? 3 : 2,
                0x1405, 3, 0, 1,
                0x0001, 4, 4, 4,
                0x1405, 3, 0, 2,
                0x0001, 4, 4, 4);
        lgf.work(0, 0, 0);
        return slots(lgf, 1)[0] == 2;
    }

    @Test
    public void jumpsCompareAndTakeEitherTarget() throws Exception {
        int immediate = 0x1500;
        assertTrue(jumps(immediate | 0x06, 3, 3));
        assertFalse(jumps(immediate | 0x06, 3, 4));
        assertTrue(jumps(immediate | 0x16, 3, 4));
        assertFalse(jumps(immediate | 0x16, 3, 3));
        assertTrue(jumps(immediate | 0x26, 4, 3));
        assertFalse(jumps(immediate | 0x26, 3, 3));
        assertFalse(jumps(immediate | 0x26, 3, 4));
        assertTrue(jumps(immediate | 0x36, 3, 3));
        assertTrue(jumps(immediate | 0x36, 4, 3));
        assertFalse(jumps(immediate | 0x36, 2, 3));
        // data[data[1]] against data[0], both 5, and the target from data[2]
        assertTrue(jumps(0x0206, 1, 0));
        assertTrue(jumps(0x0806, 0, 1));
    }

    @Test
    public void anUnknownEncodingOrModeStopsOnTheSameInstruction() throws Exception {
        int[] unknown = {0x0003, 0x0009, 0x0010, 0x0021, 0x0042, 0x0302, 0x0902, 0x0034, 0x0105, 0x0c05,
                0x3005, 0x0065, 0x0306, 0x0c06, 0x2006, 0x0046, 0x0047, 0x0018};
        for (int op : unknown) {
            LgfScript lgf = load(new int[]{3, 1, 1},
                    0x0005, 1, 1, 0,      // data[1] = data[1] + 1
                    op, 0, 0, 0,
                    0x1405, 1, 0, 100,
                    0x0001, 2, 2, 2);
            assertFalse(lgf.work(0, 0, 0));
            assertFalse(lgf.work(0, 0, 0));
            assertEquals("op " + Integer.toHexString(op), 1, slots(lgf, 1)[0]);
        }
    }

    @Test
    public void imagesDrawWhereTheirBlocksSay() throws Exception {
        // data[0]: img_1, a 64x64 yellow square; data[1..6]: dst 500,300, 20x30, from 54,44 of the
        // image (10x20 of it inside); data[7..10]: 3 columns and 2 rows at 700,100; data[11, 12]: 100,50
        LgfScript lgf = load(new int[]{14, 13, 1, 500, 300, 20, 30, 54, 44, 700, 100, 3, 2, 100, 50},
                0x0002, 11, 12, 0,
                0x0012, 1, 0, 0,
                0x0022, 7, 0, 0,
                0x0502, 900, 600, 0,
                0x0001, 13, 13, 13);
        lgf.work(0, 0, 0);
        assertTrue(lgf.getFlagNewgrf());
        Bitmap screen = lgf.getScreen();
        int[][] yellow = {{100, 50}, {163, 113}, {500, 300}, {509, 319}, {700, 100}, {891, 227}, {900, 600}, {963, 663}};
        int[][] black = {{99, 50}, {164, 50}, {510, 300}, {500, 320}, {892, 100}, {700, 228}, {964, 600}};
        for (int[] p : yellow) {
            assertEquals(p[0] + "," + p[1], YELLOW, screen.getPixel(p[0], p[1]));
        }
        for (int[] p : black) {
            assertEquals(p[0] + "," + p[1], BLACK, screen.getPixel(p[0], p[1]));
        }
    }

    @Test
    public void buffersCopyAndDarkenWhereTheirBlocksSay() throws Exception {
        // data[0]: img_1; data[1..6]: dst 100,100, 64x64, from 600,300; data[7..12]: dst 0,0, 10x10, from 100,100
        LgfScript lgf = load(new int[]{14, 13, 1, 100, 100, 64, 64, 600, 300, 0, 0, 10, 10, 100, 100},
                0x0502, 600, 300, 0,      // the square at 600,300
                0x0004, 1, 0, 0,          // buffer to buffer2
                0x0014, 0, 0, 0,          // darken buffer
                0x0024, 0, 1, 0,          // buffer2's square to 100,100 of buffer
                0x0001, 13, 13, 13,
                0x0024, 1, 7, 0,          // buffer's 100,100 to 0,0 of buffer2
                0x0004, 0, 0, 0,          // buffer2 to buffer
                0x0001, 13, 13, 13);
        lgf.work(0, 0, 0);
        Bitmap screen = lgf.getScreen();
        assertEquals(128f, Color.red(screen.getPixel(600, 300)), 2f);
        assertEquals(YELLOW, screen.getPixel(100, 100));
        assertEquals(YELLOW, screen.getPixel(163, 163));
        assertEquals(BLACK, screen.getPixel(164, 100));
        lgf.work(0, 0, 0);
        assertEquals(YELLOW, screen.getPixel(600, 300));
        assertEquals(YELLOW, screen.getPixel(9, 9));
        assertEquals(BLACK, screen.getPixel(10, 0));
        assertEquals(BLACK, screen.getPixel(100, 100));
    }

    @Test
    public void effectsPlayOnlyWhileSoundIsOn() throws Exception {
        LgfScript lgf = load(new int[]{4, 3, 0, 1, 2},
                0x0007, 0, 0, 0,          // sound off
                0x0037, 0, 0, 0,
                0x0001, 3, 3, 3,
                0x0007, 1, 0, 0,          // sound on
                0x0037, 1, 0, 0,
                0x0037, 2, 0, 0,
                0x0001, 3, 3, 3);
        ShadowSoundPool effects = shadowOf(Host.effects(lgf));
        lgf.work(0, 0, 0);
        assertFalse(effects.wasResourcePlayed(R.raw.sound_0));
        lgf.work(0, 0, 0);
        assertFalse(effects.wasResourcePlayed(R.raw.sound_0));
        assertTrue(effects.wasResourcePlayed(R.raw.sound_1));
        assertTrue(effects.wasResourcePlayed(R.raw.sound_2));
    }

    @Test
    public void instruction08SavesOnlyWithArgument2() throws Exception {
        LgfScript lgf = load(new int[]{3, 1, 5},
                0x1005, 1, 0, 0,          // data[1] = data[0]
                0x0008, 1, 0, 0,
                0x0001, 2, 2, 2,
                0x0008, 2, 0, 0,
                0x0001, 2, 2, 2);
        lgf.work(0, 0, 0);
        assertEquals(-1, saved(activity, 0));
        lgf.work(0, 0, 0);
        assertEquals(5, saved(activity, 0));
    }

    @Test
    public void stopSavesAndGoesToTheReloadEntry() throws Exception {
        LgfScript lgf = load(new int[]{3, 0},
                0x1005, 0, 0, 1,          // data[0] = data[0] + 1
                0x0000, 0, 0, 0,          // stop
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0x1005, 0, 0, 10,         // 9: data[0] = data[0] + 10
                0x0001, 1, 1, 1);
        assertTrue(lgf.work(0, 0, 0));
        assertEquals(1, saved(activity, 0));
        lgf.work(0, 0, 0);
        assertEquals(11, slots(lgf, 1)[0]);
    }
}
