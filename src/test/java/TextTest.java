/*
 * Checks the help pages, the text screens of the main menu and the level tip by reading the shared
 * text panel's text and page count and the canvas's page number. Setup starts the MIDlet and
 * presses FIRE once. The tests run in name order, and each starts on screen 1 with the cursor
 * where the previous test left it. Page counts are read from the panel, not fixed, because
 * wrapping depends on the machine's fonts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The help menu and its pages, the text screens of the main menu, the level tip, and how TextPanel
 * wraps and pages a section.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TextTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.press(Phone.FIRE);
	}

	static Object panel() {
		return Phone.get(Phone.canvas(), "textPanel");
	}

	static String text() {
		return (String) Phone.get(panel(), "text");
	}

	static int page() {
		// textStage counts pages from 1, so the last page equals pageCount.
		return (Integer) Phone.get(Phone.canvas(), "textStage");
	}

	@Test
	public void a_helpMenuRowsOpenTheirPagesAndGoBack() {
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals(2, Phone.screen());
		Phone.press(Phone.UP);
		// Five help rows: rows 0 to 3 open pages, and row 4 goes back.
		assertEquals(4, ((int[]) Phone.get(Phone.canvas(), "helpCursor"))[0]);
		Phone.press(Phone.DOWN);
		String[] headings = { "按键说明", "游戏规则", "计分方法", "连击说明" };
		for (int row = 0; row < 4; row++) {
			Phone.press(Phone.FIRE);
			// Row r opens screen 6 + r, so row 2 opens screen 8.
			assertEquals(6 + row, Phone.screen());
			assertTrue(text().startsWith(headings[row]));
			int pages = (Integer) Phone.get(panel(), "pageCount");
			// Paging clamps rather than wraps: UP on page 1 stays on page 1, and pages + 1 DOWNs
			// stop at the last page.
			Phone.press(Phone.UP);
			assertEquals(1, page());
			for (int j = 0; j <= pages; j++) {
				Phone.press(Phone.DOWN);
			}
			assertEquals(pages, page());
			Phone.press(Phone.RIGHT_SOFT, Phone.DOWN);
			assertEquals(2, Phone.screen());
		}
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.screen());
	}

	@Test
	public void b_mainMenuTextScreensOpenAndGoBack() {
		// The cursor stayed on row 1 after a_, so two DOWNs reach row 3.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(4, Phone.screen());
		assertTrue(text().startsWith("游戏玩法"));
		// How many pages the section takes depends on the machine's fonts.
		int pages = (Integer) Phone.get(panel(), "pageCount");
		Phone.press(Phone.DOWN);
		assertEquals(Math.min(2, pages), page());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, Phone.screen());
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals(5, Phone.screen());
		assertTrue(text().startsWith("关于"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, Phone.screen());
	}

	@Test
	public void c_levelIntroShowsOneTipThatFitsItsBox() throws Exception {
		// From row 4, two DOWNs wrap to row 0.
		Phone.press(Phone.DOWN, Phone.DOWN);
		Phone.toIntro();
		List<String> lines = Files.readAllLines(Paths.get("src/main/resources/word.txt"), StandardCharsets.UTF_8);
		// The tips are the lines between the "#5" and "#6" markers, read from the source tree, so
		// the test runs from the project root.
		List<String> tips = lines.subList(lines.indexOf("#5") + 1, lines.indexOf("#6"));
		assertTrue(tips.contains(text()));
		assertEquals(1, (int) (Integer) Phone.get(panel(), "pageCount"));
	}

	@Test
	public void d_aSectionLongerThanAPageWrapsIntoPagesInOrder() {
		Object font = Phone.get(Phone.canvas(), "font");
		int height = (Integer) Phone.call(font, "getHeight");
		// The panel is shared with the screens, so it is reset before it is reloaded.
		Phone.call(panel(), "reset");
		Phone.call(panel(), "load", "/word.txt", 8, null);
		// The box is three font lines high, so pageCount rounds up: seven lines give (7 + 2) / 3 =
		// 3 pages.
		Phone.call(panel(), "layout", font, 0, 100, 3 * height);
		Vector<?> wrapped = (Vector<?>) Phone.get(panel(), "lines");
		assertEquals((wrapped.size() + 2) / 3, (int) (Integer) Phone.get(panel(), "pageCount"));
		assertTrue(wrapped.size() > 3);
		StringBuilder joined = new StringBuilder();
		for (Object line : wrapped) {
			assertTrue((Integer) Phone.call(font, "stringWidth", line) <= 100);
			joined.append(line);
		}
		// Joining the wrapped lines gives the text without its newlines, so wrapping neither drops
		// nor reorders characters.
		assertEquals(text().replace("\n", ""), joined.toString());
	}
}
