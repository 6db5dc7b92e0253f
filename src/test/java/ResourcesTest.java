/*
 * Walks one game through every screen in its own start of the emulator and checks at each that
 * paint has run through and that the canvas image slots that screen draws are loaded. It goes
 * title, main menu, the page reached with down, the four pages under it, intro, play, pause, win,
 * the next intro, a loss, then back to the title. It ends by checking the printed output for "lack
 * Image", which SpriteBank prints for any image it could not create.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * A walk through every screen: each one opens with its images and frames, and paints through.
 */
public class ResourcesTest {
	// Waits for the screen, then checks that paint has run through it and that what it draws is there.
	static void drawn(int screen, int... imageSlots) {
		Phone.waitFor(() -> Phone.screen() == screen, 5000);
		Phone.sleep(300);
		Object canvas = Phone.canvas();
		// painting must be false 300 ms after the screen opens, showing the last paint on this
		// screen reached its end.
		assertFalse("paint stopped on screen " + screen, (Boolean) Phone.get(canvas, "painting"));
		for (int slot : imageSlots) {
			assertNotNull("images[" + slot + "] on screen " + screen, ((Object[]) Phone.get(canvas, "images"))[slot]);
		}
	}

	@Test
	public void everyScreenOpensWithItsResources() throws Exception {
		Phone.start();
		drawn(0, 0, 1);
		assertNotNull(Phone.get(Phone.canvas(), "logoImage"));
		Phone.press(Phone.FIRE);
		drawn(1, 1, 2, 3);
		Phone.press(Phone.DOWN, Phone.FIRE);
		drawn(2, 1, 2);
		for (int row = 0; row < 4; row++) {
			Phone.press(Phone.FIRE);
			drawn(6 + row, 2);
			Phone.press(Phone.RIGHT_SOFT, Phone.DOWN);
		}
		Phone.press(Phone.FIRE, Phone.UP);
		Phone.toIntro();
		drawn(11, 4, 5, 6, 7, 8);
		for (String name : new String[] { "frameSprites", "spriteSheet", "sprites", "optionSprites",
				"playerAnimation", "catchAnimation", "landedAnimation" }) {
			assertNotNull(name, Phone.get(Phone.canvas(), name));
		}
		assertNotNull(Phone.get(Phone.game("GameCanvas"), "groundAnimation", "images"));
		// GameSession takes pieceFrames from spriteSheet and indexes it by piece type minus one.
		assertEquals(20, ((short[][]) Phone.get(Phone.canvas(), "spriteSheet")).length);
		Phone.press(Phone.FIRE);
		drawn(12, 5);
		Phone.press(Phone.LEFT_SOFT);
		drawn(15);
		Phone.press(Phone.RIGHT_SOFT);
		// Each catch goes straight to catchPiece, so the win comes without waiting for pieces to
		// fall.
		Phone.catchAllTargets();
		drawn(13, 8);
		Phone.sleep(800);
		Phone.press(Phone.FIRE);
		drawn(11, 4, 5, 6, 7, 8);
		Phone.sleep(2000);
		Phone.loseGame(0);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> Phone.current() == Phone.canvas(), 2000);
		drawn(0, 0, 1);
		// printed holds everything the game wrote to System.out since Phone.start.
		assertFalse(Phone.printed.toString("UTF-8").contains("lack Image"));
	}
}
