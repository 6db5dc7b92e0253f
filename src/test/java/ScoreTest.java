/*
 * Drives the high-score screen through tests run in name order: a new phone's empty table, a lost
 * game with name entry, the upload to ScoreServer, the network table, a second lost game, and an
 * upload after the server stops. Each test starts where the one before left off, and the
 * ScoreScreen's fields are read by reflection. The screenState values the tests rely on are 0 for
 * the table, 1 after a lost game with a high score, 4 for a network result and 8 for the note
 * shown when nothing was uploaded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The high-score table on a new phone, the name entry after a lost game, the upload by SMS and
 * HTTP to the score server stand-in, the network table, and what shows without a network.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.press(Phone.FIRE);
	}

	/**
	 * Kept so table() still answers while a Form or an Alert is current.
	 */
	static Object table;

	// The ScoreScreen shown last; the Form and the Alert cover it for a while.
	static Object table() {
		if (Phone.current().getClass().getName().equals("ScoreScreen")) {
			table = Phone.current();
		}
		return table;
	}

	static int state() {
		return (Integer) Phone.get(table(), "screenState");
	}

	static String[] lines() {
		return (String[]) Phone.get(table(), "displayLines");
	}

	// Answers the name Form with OK, as its command would.
	static void enterName(String name) {
		Object form = Phone.get(table(), "nameForm");
		Phone.call(Phone.get(table(), "nameField"), "setString", name);
		Phone.display().commandAction((javax.microedition.lcdui.Command) Phone.get(table(), "okCommand"),
				(javax.microedition.lcdui.Displayable) form);
	}

	@Test
	public void a_newPhoneShowsFiveEmptyRowsThatPage() {
		// Down twice then fire on the main menu opens the score table.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals("ScoreScreen", table().getClass().getName());
		assertArrayEquals(new String[] { "无数据", "无数据", "无数据", "无数据", "无数据" },
				(String[]) Phone.get(table(), "names"));
		assertArrayEquals(new String[] { "0", "0", "0", "0", "0" }, (String[]) Phone.get(table(), "scores"));
		// The fifth row has index 4, so the last page is 4 / rowsPerPage; with 3 rows a page it is
		// page 1.
		int lastPage = 4 / (Integer) Phone.get(table(), "rowsPerPage");
		Phone.press(Phone.DOWN, Phone.DOWN);
		assertEquals(lastPage, Phone.get(table(), "pageIndex"));
		Phone.press(Phone.UP, Phone.UP);
		assertEquals(0, Phone.get(table(), "pageIndex"));
	}

	@Test
	public void b_viewingBeforeAnyUploadSaysThereIsNone() {
		Phone.press(Phone.FIRE);
		assertEquals(8, state());
		Phone.press(Phone.FIRE);
		assertEquals(0, state());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, Phone.screen());
	}

	@Test
	public void c_aHighScoreAsksForAValidNameAndIsSaved() {
		Phone.press(Phone.UP, Phone.UP);
		Phone.toIntro();
		// Two target catches at 10 each make the score of 20 saved below; the four non-target
		// catches then drain the energy.
		Phone.loseGame(2);
		assertEquals(1, state());
		// Left soft on state 1 opens the name Form.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("javax.microedition.lcdui.Form", Phone.current().getClass().getName());
		// An empty name and the seven-character name each bring an Alert, and the four-character
		// one returns to the table.
		enterName("");
		Phone.waitFor(() -> Phone.current().getClass().getName().endsWith("Alert"), 1000);
		enterName("小明abcde");
		Phone.waitFor(() -> Phone.current().getClass().getName().endsWith("Alert"), 1000);
		enterName("小明ab");
		Phone.waitFor(() -> table() == Phone.current(), 1000);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(0, state());
		assertEquals("小明ab", ((String[]) Phone.get(table(), "names"))[0]);
		assertEquals("20", ((String[]) Phone.get(table(), "scores"))[0]);
	}

	@Test
	public void d_uploadSendsTheScoreAndShowsTheNetworkTableWithItsRank() {
		// Fire on the table uploads the saved score and ends in state 4 with the server's answer.
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> state() == 4, 5000);
		assertTrue((Boolean) Phone.get(table(), "uploadSucceeded"));
		assertEquals(Arrays.asList("1", "小明ab", "20", "", "您的排名：", "第 1"), Arrays.asList(lines()).subList(0, 6));
	}

	@Test
	public void e_viewingAfterTheUploadShowsTheBestScoreAndRank() {
		// Right soft leaves the network result for the table.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, state());
		// With an upload saved, fire now shows the best score and rank instead of state 8.
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> state() == 4, 5000);
		assertEquals(Arrays.asList("1", "小明ab", "20", "", "您的最高分:20", "最高网络排名:1"),
				Arrays.asList(lines()).subList(0, 6));
	}

	@Test
	public void f_theSavedTableIsReadAgainAndAScoreBeatingNoRowIsAppended() {
		// Two right soft presses leave the table for the title.
		Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
		Phone.waitFor(() -> Phone.current() == Phone.canvas(), 2000);
		Phone.press(Phone.FIRE);
		Phone.toIntro();
		// A score of 0 beats none of the saved rows, so it is added as a sixth row under its own
		// label.
		Phone.loseGame(0);
		assertEquals("小明ab", ((String[]) Phone.get(table(), "names"))[0]);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(6, Phone.get(table(), "rowCount"));
		assertEquals("你本次积分", ((String[]) Phone.get(table(), "names"))[5]);
	}

	@Test
	public void g_withoutTheServerUploadFailsAndBackReturnsToTheTable() {
		// With the server stopped the HTTP upload fails and the first line shows the failure text.
		Phone.server.stop(0);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> state() == 4, 5000);
		assertEquals("网络连接失败", lines()[0]);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, state());
	}

	@Test
	public void h_aReplyEndingInPOrRIsReadToItsEnd() throws Exception {
		// parseResponse is private, so it is called by reflection on a reply given directly.
		java.lang.reflect.Method parse = table().getClass().getDeclaredMethod("parseResponse", String.class);
		parse.setAccessible(true);
		// The reply ends in the letters P and R after the row, and the row before them is still
		// parsed in full.
		parse.invoke(table(), "S:|20:1|1:\n1|小明ab|20|PR");
		assertEquals(Arrays.asList("1", "小明ab", "20"), Arrays.asList(lines()).subList(0, 3));
	}
}
