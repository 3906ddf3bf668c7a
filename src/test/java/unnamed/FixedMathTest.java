/*
 * Checks FixedMath against hand-worked values: 16.16 multiply and divide, the 8.8 divide and its
 * widening to 16.16, flooring to int, sine folded by quadrant, range wrapping and interpolation.
 * The sine table is the game's own resource, loaded once before any test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** 16.16 arithmetic, the 8.8 conversion behind deltaTime, sine by quadrant and the wrap helpers. */
public class FixedMathTest {
    /**
     * 1.0 in 16.16, so ONE / 2 is 0.5 and ONE + ONE / 2 is 1.5.
     */
    private static final int ONE = 1 << 16;

    @BeforeClass
    public static void loadTheGamesSineTable() throws Exception {
        byte[] table = new byte[180];
        // readFully fails if the resource is shorter than the 180 bytes asked for.
        new DataInputStream(FixedMathTest.class.getResourceAsStream("/S60_HM/Data/tab08.bin")).readFully(table);
        FixedMath.loadSinTable(table);
    }

    @Test
    public void multiplyDivideAndConvert() {
        assertEquals(3 * ONE, FixedMath.fixedMul(2 * ONE, ONE + ONE / 2));
        assertEquals(-3 * ONE, FixedMath.fixedMul(-2 * ONE, ONE + ONE / 2));
        assertEquals(ONE + ONE / 2, FixedMath.fixedDiv(3 * ONE, 2 * ONE));
        // Division by zero returns 0 instead of throwing, for both fixedDiv and divide.
        assertEquals("a zero divisor gives 0", 0, FixedMath.fixedDiv(3 * ONE, 0));
        // divide gives an 8.8 result: 3 / 2 is 1.5, and 1.5 × 256 = 384.
        assertEquals(384, FixedMath.divide(3, 2));
        assertEquals(0, FixedMath.divide(3, 0));
        // normalize widens 8.8 to 16.16, a shift of 8: 0x180 (1.5) becomes 0x18000.
        assertEquals(0x18000, FixedMath.normalize(0x180));
        // toInt floors rather than truncating, so -1.5 gives -2.
        assertEquals(-2, FixedMath.toInt(-ONE - ONE / 2));
        // Traced: 30 << 8 over 20 << 8 gives 384 in 8.8, and normalize turns it into 1.5 in 16.16.
        assertEquals("deltaTime for 30 ticks in 20 frames", ONE + ONE / 2,
                FixedMath.normalize(FixedMath.divide(30 << 8, 20 << 8)));
    }

    @Test
    public void sineByQuadrant() {
        int sin30 = FixedMath.sin(30);
        // Only this value is checked with a tolerance (2 units); the others compare exactly, or
        // against sin30 itself.
        assertEquals(ONE / 2, sin30, 2);
        assertEquals(0, FixedMath.sin(0));
        assertEquals(0, FixedMath.sin(180));
        assertEquals(ONE, FixedMath.sin(90));
        assertEquals(-ONE, FixedMath.sin(270));
        // sin(150), sin(210) and sin(330) all equal ±sin(30), which shows that each quadrant folds
        // onto the first.
        assertEquals(sin30, FixedMath.sin(150));
        assertEquals(-sin30, FixedMath.sin(210));
        assertEquals(-sin30, FixedMath.sin(330));
        // Angles outside 0 to 359 wrap in both directions: 390 acts as 30, and -90 as 270.
        assertEquals(sin30, FixedMath.sin(390));
        assertEquals(-ONE, FixedMath.sin(-90));
        assertEquals(-sin30, FixedMath.sin(-30));
    }

    @Test
    public void wrapIntoRangeAndTowards() {
        assertEquals(8, FixedMath.wrapIntoRange(17, 0, 9));
        assertEquals(52, FixedMath.wrapIntoRange(-17, 35, 108));
        // Equal bounds throw ArithmeticException.
        assertThrows(ArithmeticException.class, () -> FixedMath.wrapIntoRange(5, 3, 3));
        // Interpolating from a to b at t gives a + (b - a) × t: 0 + 100 × 0.25 = 25. At t = 1 the
        // result is b, and when a equals b it stays at a.
        assertEquals(25 * ONE, FixedMath.interpolate(0, 100 * ONE, ONE / 4));
        assertEquals(40 * ONE, FixedMath.interpolate(40 * ONE, 40 * ONE, ONE / 2));
        assertEquals(100 * ONE, FixedMath.interpolate(0, 100 * ONE, ONE));
    }
}
