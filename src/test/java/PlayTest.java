/*
 * Drives one game in the emulator through tests that run in name order, each starting on the
 * screen the one before left: intro and play, moving and catching, pause, the cheat keys, a win,
 * losses on energy and on time, then direct calls on the session. All share the MIDlet that
 * Phone.start launched once and read its fields by reflection, so renaming a game field breaks
 * these tests. The screen numbers used are GameCanvas.screen values: 1 main menu, 11 level intro,
 * 12 play, 13 win, 14 lose, 15 pause.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A game from the main menu through play, pause, win, the cheats and a loss, then the rules of
 * GameSession on the session the game made.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	/**
	 * Fire on the title leaves the class on the main menu, where every test's first key presses
	 * assume they start.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.press(Phone.FIRE);
	}

	/**
	 * score is static on GameCanvas, so it is read from the class as the MIDlet's loader has it.
	 */
	static int score() {
		return (Integer) Phone.get(Phone.game("GameCanvas"), "score");
	}

	static int energy() {
		return (Integer) Phone.get(Phone.session(), "board", "energy");
	}

	/**
	 * The canvas counts this long down in milliseconds while screen 12 runs, so two reads some ms
	 * apart show whether play is going.
	 */
	static long timeLeft() {
		return (Long) Phone.get(Phone.canvas(), "timeLeft");
	}

	// Clears the falling pieces and drops one of type just above the board, to be caught next frame.
	static void dropOnBoard(int type) {
		Object board = Phone.get(Phone.session(), "board");
		// Emptying every slot first keeps any other falling piece from being caught in the 400 ms
		// and changing the counts or energy asserted.
		Arrays.fill(Phone.ints("pieceType"), 0);
		Phone.ints("pieceX")[0] = (Integer) Phone.get(board, "x");
		// update checks the catch before the landing, so a piece at board.x is caught as soon as
		// its bottom passes board.y - 40 and never lands.
		Phone.ints("pieceY")[0] = (Integer) Phone.get(board, "y") - 60;
		Phone.ints("pieceType")[0] = type;
		Phone.sleep(400);
	}

	@Test
	public void a_startGameShowsTheIntroThenPlaysWithTheTimerRunning() {
		// As after a menu track that createPlayer failed to make.
		Phone.set(Phone.canvas(), "player", null);
		// Clearing player first shows that the intro and play run without a menu track.
		Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertEquals(11, Phone.screen());
		assertEquals(2, Phone.ints("targetTypes").length);
		int[] hint = (int[]) Phone.get(Phone.canvas(), "selectionState");
		assertTrue(hint[1] >= 2 && hint[1] <= 4);
		Phone.press(Phone.FIRE);
		// Fire is not taken until the intro's bar fills, which the 2 s sleep then allows.
		assertEquals("the bar is not full yet", 11, Phone.screen());
		Phone.sleep(2000);
		Phone.press(Phone.FIRE);
		assertEquals(12, Phone.screen());
		long before = timeLeft();
		Phone.sleep(300);
		assertTrue(timeLeft() < before);
	}

	@Test
	public void b_holdingMovesTheBoardAndCatchesCountOrCostEnergy() {
		int x = (Integer) Phone.get(Phone.session(), "board", "x");
		Phone.display().keyPressed(Phone.RIGHT);
		Phone.sleep(500);
		Phone.display().keyReleased(Phone.RIGHT);
		// Each held frame moves the board 8 px from its start at 120, so more than 16 px means
		// more than two frames of holding.
		assertTrue((Integer) Phone.get(Phone.session(), "board", "x") > x + 16);

		int type = Phone.ints("targetTypes")[0];
		int count = Phone.ints("targetCounts")[0];
		int score = score();
		dropOnBoard(type);
		assertEquals(count - 1, Phone.ints("targetCounts")[0]);
		assertEquals(score + 10, score());

		dropOnBoard(Phone.wrongType());
		// A non-target catch costs 5 of the 20 energy, leaving 15.
		assertEquals(15, energy());
	}

	@Test
	public void c_pauseStopsTheTimerAndItsMenuContinuesTogglesMusicAndLeaves() {
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(15, Phone.screen());
		long left = timeLeft();
		Phone.sleep(300);
		assertEquals(left, timeLeft());
		// The third row of the pause menu toggles the music off.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertFalse((Boolean) Phone.get(Phone.canvas(), "musicOn"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(12, Phone.screen());
		Phone.sleep(300);
		assertTrue(timeLeft() < left);

		// The cursor stays on the music row; down wraps to continue.
		Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
		assertEquals(12, Phone.screen());
		Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
		// The last row leaves play for the main menu and the score starts again at 0.
		assertEquals(1, Phone.screen());
		assertEquals(0, score());
	}

	@Test
	public void d_cheatCodeUnlocksKeysThatWinAndRefill() {
		// The code GameCanvas compares with, 0x22114343: down down up up right left right left.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.UP, Phone.UP, Phone.RIGHT, Phone.LEFT, Phone.RIGHT);
		assertFalse((Boolean) Phone.get(Phone.canvas(), "unlocked"));
		Phone.press(Phone.LEFT);
		// Only the last key of the sequence completes the code.
		assertTrue((Boolean) Phone.get(Phone.canvas(), "unlocked"));
		Phone.toIntro();
		Phone.press(Phone.FIRE);
		dropOnBoard(Phone.wrongType());
		assertEquals(15, energy());
		// With the code unlocked, '9' refills energy to 20 and '7' wins the level at once.
		Phone.press('9');
		assertEquals(20, energy());
		Phone.press('7');
		assertEquals(13, Phone.screen());
	}

	@Test
	public void e_allCountsAtZeroWinsAndTheNextLevelKeepsTheScore() {
		// The same 800 ms pause that loseGame uses on a result screen before pressing fire.
		Phone.sleep(800);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.screen() == 11, 5000);
		Phone.sleep(2500);
		Phone.press(Phone.FIRE);
		assertEquals(12, Phone.screen());
		Phone.catchAllTargets();
		Phone.waitFor(() -> Phone.screen() == 13, 1000);
		int score = score();
		assertNotEquals(0, score);
		Phone.sleep(800);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.screen() == 11, 5000);
		// Winning moves startLevel on by one, here to 3.
		assertEquals(3, (int) (Integer) Phone.get(Phone.canvas(), "startLevel"));
		assertEquals(score, score());
	}

	@Test
	public void f_noEnergyLosesAndAKeyTakesTheScoreToTheTable() {
		int score = score();
		// The level's Player is kept so its state can be checked once the title has replaced it.
		Object levelTrack = Phone.get(Phone.canvas(), "player");
		Phone.sleep(2500);
		// With no target catches, the four non-target catches take energy from 20 to 0 and lose
		// the game.
		Phone.loseGame(0);
		assertEquals("ScoreScreen", Phone.current().getClass().getName());
		assertEquals(score, (int) (Integer) Phone.get(Phone.current(), "score"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> Phone.current() == Phone.canvas(), 2000);
		// The title brings its own track and closes the level's.
		Phone.waitFor(() -> Phone.get(Phone.canvas(), "player") != levelTrack, 2000);
		assertEquals(Player.CLOSED, ((Player) levelTrack).getState());
	}

	@Test
	public void g_timeOutLoses() {
		Phone.press(Phone.FIRE);
		Phone.toIntro();
		Phone.press(Phone.FIRE);
		// A timeLeft of 0 ends play as a loss.
		Phone.set(Phone.canvas(), "timeLeft", 0L);
		Phone.waitFor(() -> Phone.screen() == 14, 1000);
	}

	@Test
	public void h_combosScoreOnlyInOrder() {
		Object session = Phone.session();
		// With every count at 0, no catch scores its 10, so only combo points change the score.
		Arrays.fill(Phone.ints("targetCounts"), 0);
		int score = score();
		// recent shifts right by four bits and puts each new type in the top field: after 2, 1 it
		// is 0x1200, whose top pair 0x12 is no pattern; after 2, 1, 2 it is 0x2120, and 0x2120 >>>
		// 8 = 0x21 matches the first pair, scoring 2 × 50 = 100.
		Phone.call(session, "catchPiece", 2);
		Phone.call(session, "catchPiece", 1);
		assertEquals("2 then 1 is no pattern", score, score());
		Phone.call(session, "catchPiece", 2);
		assertEquals("1 then 2 is the pair 0x21", score + 100, score());
		Phone.call(session, "catchPiece", 3);
		Phone.call(session, "catchPiece", 4);
		assertEquals("a combo starts afresh, so 3 4 after 1 2 is the pair 0x43", score + 200, score());
	}

	@Test
	public void i_levelSetsTargetsCountsAndTime() throws Exception {
		Class<?> type = Phone.game("GameSession");
		for (int level : new int[] { 1, 3, 5, 30 }) {
			// Sessions are built directly on the game's canvas; only start touches it, by writing
			// timeLeft.
			Object session = type.getConstructor(Phone.game("GameCanvas"), int.class).newInstance(Phone.canvas(), level);
			int[] types = (int[]) Phone.get(session, "targetTypes");
			int[] counts = (int[]) Phone.get(session, "targetCounts");
			assertEquals(Math.min(4, 2 + (level - 1) / 2), types.length);
			// Targets are consecutive types mod 9 from a random start, and at most four of them,
			// so none repeat.
			assertEquals(types.length, Arrays.stream(types).distinct().count());
			for (int j = 0; j < types.length; j++) {
				assertTrue(types[j] >= 1 && types[j] <= 9);
				// Counts are level + 1 or level + 2, capped at 9; level 30 always gives 9.
				assertTrue(counts[j] >= Math.min(9, level + 1) && counts[j] <= Math.min(9, level + 2));
			}
			Phone.call(session, "start");
			// For example counts 2 and 3 give 20000 + 5000 × 5 = 45000 ms.
			assertEquals(20000 + 5000L * Arrays.stream(counts).sum(), timeLeft());
		}
	}
}
