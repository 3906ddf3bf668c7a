/*
 * Exercises SpriteAnimation directly: box collision, clock-driven frames and palette lookup into
 * an int pixel buffer. The game is loaded once so the canvas palettes and pixel data exist; the
 * last test replaces table 12 in place.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Box collisions, frame timing and looping, and palette drawing into the pixel buffer. */
public class SpriteAnimationTest {
    @BeforeClass
    public static void loadTheGame() {
        Game.start();
        Game.press(Game.FIRE);
        Game.waitState(2);
    }

    /**
     * Builds a sprite on table 11 with its box scaled to percent and placed at x, y; at 100
     * percent the box is 32 wide.
     */
    private static SpriteAnimation box(int x, int y, int percent) {
        SpriteAnimation sprite = new SpriteAnimation(11, 2, Game.canvas);
        sprite.setBoxScale(percent, percent);
        sprite.setOffset(x, y, false);
        return sprite;
    }

    @Test
    public void boxesCollideUpToTouchingEdges() {
        SpriteAnimation a = box(0, 0, 100);
        assertEquals(1, SpriteAnimation.collides(a, box(20, 20, 100)));
        assertEquals("touching edges", 1, SpriteAnimation.collides(a, box(32, 0, 100)));
        assertEquals(1, SpriteAnimation.collides(a, box(0, 32, 100)));
        assertEquals(0, SpriteAnimation.collides(a, box(33, 0, 100)));
        assertEquals(0, SpriteAnimation.collides(a, box(0, -33, 100)));
        SpriteAnimation half = box(0, 0, 50);
        // At 50 percent each box is 16 wide and centred in 32, spanning 8 to 24 from its offset;
        // at offset 25 the second spans 33 to 49 and misses, at 16 it spans 24 to 40 and touches.
        assertEquals("scaled boxes are centred", 0, SpriteAnimation.collides(half, box(25, 0, 50)));
        assertEquals(1, SpriteAnimation.collides(half, box(16, 0, 50)));
    }

    @Test
    public void framesFollowTheClockAndLoop() {
        SpriteAnimation flame = new SpriteAnimation(20, 5, 200, Game.canvas);
        flame.visible = true;
        flame.setTimed(true);
        Game.pause(300);
        flame.draw();
        // The assertions match 200 ms a frame over 5 frames: 300 ms gives frame 1, and about 1100
        // ms gives frame 5, which wraps to 0 and counts one cycle.
        assertEquals(1, Game.read(flame, "frame"));
        Game.pause(800);
        flame.draw();
        assertEquals("past the fifth frame it starts over", 0, Game.read(flame, "frame"));
        assertEquals(1, Game.read(flame, "cycles"));
    }

    @Test
    public void palettePixelsFullAndScaled() {
        SpriteAnimation sprite = box(0, 0, 100);
        int[] palette = Game.canvas.palettes[11];
        sprite.pixels = new int[32 * 32];
        sprite.visible = true;
        sprite.draw();
        assertEquals(palette[0], sprite.pixels[0]);
        assertEquals(0, palette[0] >>> 24);
        assertEquals(palette[1], sprite.pixels[5 * 32 + 5]);
        sprite.setSourceSize(16, 16);
        sprite.draw();
        // With a 16x16 source the image sits centred in 32x32, so (5, 5) lies outside and is
        // cleared to 0 while (10, 10) and (21, 21) are drawn.
        assertEquals("cleared outside the centred 16x16", 0, sprite.pixels[5 * 32 + 5]);
        assertEquals(palette[1], sprite.pixels[10 * 32 + 10]);
        assertEquals(palette[1], sprite.pixels[21 * 32 + 21]);
        assertEquals(palette[0], sprite.pixels[22 * 32 + 22]);

        // A frame of 256 colours: indices from 128 up are negative as bytes.
        int[] colours = new int[256];
        colours[200] = 0xff00ff00;
        byte[] frame = new byte[32 * 32];
        // As a byte, 200 is -56, so the draw must treat it as unsigned to reach colours[200], the
        // only non-zero entry.
        Arrays.fill(frame, (byte) 200);
        Game.canvas.palettes[12] = colours;
        Game.canvas.pixelData[12] = frame;
        SpriteAnimation wide = new SpriteAnimation(12, 2, Game.canvas);
        wide.pixels = new int[32 * 32];
        wide.visible = true;
        wide.draw();
        assertEquals(colours[200], wide.pixels[32 * 32 - 1]);
        wide.setSourceSize(16, 16);
        wide.draw();
        assertEquals(colours[200], wide.pixels[10 * 32 + 10]);
    }
}
