package BlockBreaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import SellaNia.cMIDlet;

/** Faults mended in the rules the jobs rest on; the game is launched and paused. */
public class RulesTest {
	@BeforeClass
	public static void launchAndPause() throws Exception {
		BlockBreakerKit.start();
		BlockBreakerKit.launch(60000);
		cMIDlet.instance.pauseApp();
		Thread.sleep(200);
	}

	/** A power ball goes on through the brick it breaks; a plain ball bounces off a brick. */
	@Test
	public void powerBallPassesThroughBrokenBricks() {
		// level 1 is the column of cells (5, 6-8), pixels 81-95 by 64-85: plain, two-hit, plain
		Ball power = upwards(3072, 85);
		assertTrue(Game.level.moveBall(power));
		assertEquals(0, Game.level.cells[0][2]);
		assertTrue(power.velY < 0);
		Ball plain = upwards(2304, 76);
		assertTrue(Game.level.moveBall(plain));
		assertEquals(6, Game.level.cells[0][1]);
		assertTrue(plain.velY > 0);
	}

	private static Ball upwards(int type, int centreY) {
		Ball ball = new Ball(88 << 8, centreY << 8, 0, -1024);
		ball.type = type;
		ball.halfSize = type / 2;
		ball.prevY = centreY + 7 << 8;
		return ball;
	}

	/** 8-bit pixels index all 256 palette entries, not only the first 128. */
	@Test
	public void eightBitPixelsReadUnsigned() {
		SpriteSheet sheet = new SpriteSheet();
		sheet.pixelFormat = 22018;
		sheet.palettes = new int[][] { new int[256] };
		sheet.palettes[0][200] = 0xffff0000;
		sheet.frameInfo = new byte[] { 1, 1, 0, 0 };
		sheet.frameData = new byte[][] { { (byte) 200 } };
		Image image = Image.createImage(2, 2);
		SpriteSheet.canvas = image.getGraphics();
		sheet.paintFrame(0, 0, 0, 0);
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(0xffff0000, pixel[0]);
	}
}
