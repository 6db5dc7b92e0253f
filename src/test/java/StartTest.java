/*
 * Drives one run of the MIDlet by key presses and checks the canvas's screen number and fields
 * after each step. Phone.start runs once for the whole class, and the tests run in name order, so
 * each begins on the screen and cursor row the previous test left. Changing where one test ends
 * shifts every later test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The start, the main menu, pause and resume by the phone, and the exit, in one run of the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void a_splashLeadsToTitleThenAnyKeyToMainMenu() {
		assertEquals(0, Phone.screen());
		assertSame(Phone.canvas(), Phone.current());
		assertTrue(Phone.get(Phone.canvas(), "player") != null);
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.screen());
	}

	@Test
	public void b_mainMenuCursorWrapsAndRowsOpenTheirScreens() {
		// The array is read once, yet later presses change cursor[0], so the canvas keeps updating
		// this same array.
		int[] cursor = (int[]) Phone.get(Phone.canvas(), "optionCursor");
		// UP on row 0 wraps to row 5, the last row.
		Phone.press(Phone.UP);
		assertEquals(5, cursor[0]);
		Phone.press(Phone.DOWN);
		assertEquals(0, cursor[0]);

		Phone.press(Phone.LEFT_SOFT);
		assertTrue((Boolean) Phone.get(Phone.canvas(), "inMenu"));
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse((Boolean) Phone.get(Phone.canvas(), "inMenu"));

		// The cursor keeps its row across screens. After each return, one DOWN reaches the next
		// row, for example from row 2 to row 3 for screen 4.
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals(2, Phone.screen());
		Phone.press(Phone.RIGHT_SOFT);

		Phone.press(Phone.DOWN, Phone.FIRE);
		// This row replaces the canvas with a separate displayable, so the return is polled for up
		// to 2000 ms rather than asserted at once.
		assertEquals("ScoreScreen", Phone.current().getClass().getName());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> Phone.current() == Phone.canvas(), 2000);

		Phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals(4, Phone.screen());
		Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
		assertEquals(5, Phone.screen());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, Phone.screen());
	}

	@Test
	public void c_hiddenGameGoesToPauseAndResumeShowsTheCanvas() throws Exception {
		// Four UPs take the cursor from row 4 back to row 0.
		Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP);
		Phone.toIntro();
		Phone.press(Phone.FIRE);
		assertEquals(12, Phone.screen());

		MIDletBridge.getMIDletAccess().pauseApp();
		// Showing another displayable after pauseApp hides the canvas, as a call would. The game
		// should then move to screen 15 and end its session.
		Phone.display().setCurrent(new javax.microedition.lcdui.Form("call"));
		Phone.waitFor(() -> Phone.screen() == 15, 2000);
		assertFalse((Boolean) Phone.get(Phone.canvas(), "session", "active"));
		MIDletBridge.getMIDletAccess().startApp();
		Phone.waitFor(() -> Phone.current() == Phone.canvas(), 2000);
	}

	@Test
	public void d_exitRowEndsTheLoopAndDestroysTheMidlet() {
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals(1, Phone.screen());
		Object canvas = Phone.canvas();
		// From row 0, UP wraps to row 5, the exit row.
		Phone.press(Phone.UP, Phone.FIRE);
		assertFalse((Boolean) Phone.get(canvas, "running"));
		// The emulator shows its own launcher once the MIDlet is destroyed.
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet().getClass().getName().endsWith("Launcher"), 3000);
	}
}
