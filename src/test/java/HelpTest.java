import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 13: the info hub (19), the help topics (26), the second info menu (27) and the text pages
 * (20) with UP/DOWN. Job 14: today's message, text 124 + day of the month in dialog 62. Then the
 * rules the pages rest on: word wrapping, scrolling and the font's string width.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpTest {

	/** Turns the carousel with LEFT until the item is in focus, then opens it with FIRE. */
	private static void choose(int item) {
		GameUtil g = GameHarness.game();
		while (g.menuFocus != item) {
			int from = g.menuFocus;
			GameHarness.press(GameHarness.LEFT);
			assertTrue(GameHarness.waitFor(() -> g.menuFocus != from
					&& (GameUtil.pausedSlotBits & 1 << GameUtil.findSlotIndex(1)) != 0, 5000));
		}
		GameHarness.press(GameHarness.FIRE);
	}

	/** The text of the open dialog (group 3), once it shows the given text. */
	private static String dialogText(int textId) {
		// A one-element array, because the lambda cannot assign a local variable.
		Widget[] box = new Widget[1];
		assertTrue(GameHarness.waitFor(() -> {
			int slot = GameUtil.findSlotIndex(3);
			for (int i = 0; slot >= 0 && i < AppLifecycle.slotCounts[slot]; i++)
				if (AppLifecycle.slotSprites[slot][i].textId == textId)
					box[0] = AppLifecycle.slotSprites[slot][i];
			return box[0] != null;
		}, 5000));
		return joined(box[0]);
	}

	private static String joined(Widget w) {
		StringBuffer b = new StringBuffer();
		// Lines are joined with spaces and whitespace is collapsed, so comparisons ignore where
		// wrapping broke.
		for (int i = 0; i < w.lines.length; i++)
			b.append(w.lines[i]).append(' ');
		return words(b.toString());
	}

	private static String words(String s) {
		return s.replace('\n', ' ').trim().replaceAll(" +", " ");
	}

	/** Checks the open text page: the page of the item in focus, every word kept, each line within the width. */
	private static Widget page(int textId) {
		GameHarness.waitState(20, 5000);
		Widget w = AppLifecycle.sprites[AppLifecycle.selected];
		assertEquals(textId, w.textId);
		assertEquals(words(Resources.getText(textId)), joined(w));
		for (int i = 0; i < w.lines.length; i++)
			assertTrue(new String(w.lines[i]), GameUtil.stringWidth(new String(w.lines[i]).trim(), w.fontId) <= w.bounds.width());
		return w;
	}

	private static void back(int state) {
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitState(state, 5000);
	}

	/**
	 * Name order matters: a_ expects today's message on the first hub visit, and b_ closes it if
	 * it is still open.
	 */
	@Test
	public void a_todaysMessageOnFirstHubVisitAndFromItsItem() {
		GameHarness.toMainMenu();
		int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		// % is replaced by text 124 + day; on the 5th of the month that is text 129.
		String expected = words(Resources.getText(62).replace("%", Resources.getText(124 + day)));
		choose(5);
		GameHarness.waitState(19, 5000);
		assertEquals(expected, dialogText(62));
		back(19);
		// Closed, the box leaves the screen.
		assertTrue(GameHarness.waitFor(() -> {
			int slot = GameUtil.findSlotIndex(3);
			// A box counts as on screen while any part lies between y 0 and 160.
			for (int i = 0; i < AppLifecycle.slotCounts[slot]; i++)
				if (AppLifecycle.slotSprites[slot][i].bounds.bottom > 0 && AppLifecycle.slotSprites[slot][i].bounds.top < 160)
					return false;
			return !GameUtil.suspended;
		}, 3000));
		choose(1);
		assertTrue(GameHarness.waitFor(() -> GameUtil.suspended, 3000));
		assertEquals(expected, dialogText(62));
		back(19);
		back(3);
	}

	@Test
	public void b_hubHelpTopicsInfoMenuAndScrollingPages() {
		GameUtil g = GameHarness.toMainMenu();
		choose(5);
		GameHarness.waitState(19, 5000);
		// The hub may open today's message on entry; it is closed before choosing a topic.
		if (GameUtil.suspended)
			back(19);
		choose(3);
		GameHarness.waitState(26, 5000);
		choose(1);
		// A topic's page is its item's text id + 89.
		page(g.activeIds[1] + 89);
		back(26);
		back(19);
		choose(0);
		GameHarness.waitState(27, 5000);
		choose(2);
		page(g.activeIds[2] + 89);
		back(27);
		back(19);
		choose(2);
		Widget text = page(124);
		// UP/DOWN scroll the page between its first and last line; the arrows show where more is.
		Widget up = AppLifecycle.getSprite(2), down = AppLifecycle.getSprite(3);
		assertTrue(GameHarness.waitFor(() -> !up.visible, 3000));
		assertTrue(down.visible);
		// At most 30 presses, so a page that never reaches 100 percent fails on the asserts
		// instead of hanging.
		for (int i = 0; i < 30 && text.scrollPercent < 100; i++)
			GameHarness.press(GameHarness.DOWN);
		// At the bottom, scrollY is the box height minus all the lines' height. Example: 10 lines
		// of 12 px in an 80 px box give -40.
		assertEquals(text.bounds.height() - text.lines.length * text.lineHeight, text.scrollY);
		assertTrue(up.visible);
		assertFalse(down.visible);
		for (int i = 0; i < 30 && text.scrollY < 0; i++)
			GameHarness.press(GameHarness.UP);
		assertEquals(0, text.scrollPercent);
		assertFalse(up.visible);
		back(19);
		back(3);
	}

	@Test
	public void c_mainMenuPagesGiveTheMenuBackItsFonts() {
		GameUtil g = GameHarness.toMainMenu();
		choose(2);
		page(112);
		back(3);
		choose(3);
		page(113);
		back(3);
		// The page's font and bounds end with it: the carousel shows the focused item in font 0.
		for (int i = 0; i < 3; i++) {
			Widget label = AppLifecycle.getSprite(i);
			assertEquals(label.textId == g.activeIds[g.menuFocus] ? 0 : 1, label.fontId);
		}
	}

	@Test
	public void d_stringWidthIsTheDrawnWidth() {
		GameHarness.start();
		Graphics gr = Image.createImage(20, 20).getGraphics();
		// Each character measures the advance drawChar draws it with, a missing glyph included.
		String s = Resources.getText(112) + "\u4e00";
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) > ' ')
				assertEquals(s.substring(i, i + 1), GameUtil.drawChar(s.charAt(i), 0, 0, gr, 4), GameUtil.stringWidth(s.substring(i, i + 1), 4));
		for (int font = 0; font < 6; font++)
			// A space counts the font's space width, as wrapping counts it.
			assertEquals(GameUtil.stringWidth("Tip", font) + GameUtil.charWidth(' ', font) + GameUtil.stringWidth("of", font),
					GameUtil.stringWidth("Tip of", font));
		// Fonts 0 to 2 draw lower case with the upper-case glyphs.
		for (int font = 0; font < 3; font++)
			assertEquals(GameUtil.stringWidth("MEMORY", font), GameUtil.stringWidth("memory", font));
	}
}
