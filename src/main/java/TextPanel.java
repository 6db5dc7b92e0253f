import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Pages of wrapped text from a resource. In the file a line "#n" starts section n and, within a
 * section, a line "*n" starts item n.
 */
public final class TextPanel {
	public int pageCount;

	private int lineHeight;
	private int gap;
	private int linesPerPage = 1;
	private String text = "";
	private Vector lines = new Vector();

	public TextPanel(int lineHeight, int gap) {
		this.lineHeight = lineHeight;
		this.gap = gap;
	}

	public void reset() {
		text = "";
		lines.removeAllElements();
		pageCount = 0;
	}

	/**
	 * Keeps the lines of section section, or with item not null only those of that item.
	 */
	public void load(String path, int section, String item) {
		StringBuffer buffer = new StringBuffer();
		try {
			InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream(path), "UTF-8");
			int ch;
			while ((ch = reader.read()) != -1) {
				buffer.append((char) ch);
			}
			reader.close();
		} catch (Exception e) {
		}
		String all = buffer.toString();
		boolean inSection = false;
		boolean inItem = item == null;
		StringBuffer kept = new StringBuffer();
		int start = 0;
		while (start < all.length()) {
			int end = all.indexOf('\n', start);
			if (end < 0) {
				end = all.length();
			}
			String line = all.substring(start, end).trim();
			start = end + 1;
			if (line.startsWith("#")) {
				inSection = line.substring(1).equals(String.valueOf(section));
			} else if (line.startsWith("*")) {
				inItem = item == null || line.substring(1).equals(item);
			} else if (inSection && inItem) {
				kept.append(line).append('\n');
			}
		}
		text = kept.toString().trim();
	}

	/**
	 * Wraps the text by characters into lines no wider than width; a line break in the text starts
	 * a new line. A page holds as many lines as fit in height.
	 */
	public void layout(Font font, int gap, int width, int height) {
		this.gap = gap;
		lineHeight = font.getHeight();
		lines.removeAllElements();
		int start = 0;
		for (int end = 0; end <= text.length(); end++) {
			if (end == text.length() || text.charAt(end) == '\n') {
				lines.addElement(text.substring(start, end));
				start = end + 1;
			} else if (end > start && font.substringWidth(text, start, end - start + 1) > width) {
				lines.addElement(text.substring(start, end));
				start = end;
			}
		}
		linesPerPage = Math.max(1, height / (lineHeight + gap));
		pageCount = (lines.size() + linesPerPage - 1) / linesPerPage;
	}

	/**
	 * Draws page page, counted from 1, in the current colour.
	 */
	public void drawPage(Graphics g, int page, int x, int y) {
		int first = (page - 1) * linesPerPage;
		for (int j = first; j < lines.size() && j < first + linesPerPage; j++) {
			g.drawString((String) lines.elementAt(j), x, y + (j - first) * (lineHeight + gap),
					Graphics.TOP | Graphics.LEFT);
		}
	}
}
