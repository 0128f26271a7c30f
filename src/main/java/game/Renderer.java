package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text, clipping and the frame clock. The game's glyph art is absent, so text is drawn with the
 * MIDP font of the chosen size; the tint picks its colour.
 */
public final class Renderer
{
	/** Current text tint; SpriteBank picks its recoloured images by it */
	public static int currentTint;

	/** One counter a tick, for blinking and animation */
	public static int frameCount;

	/** Time of this frame and of the one before, in milliseconds */
	public static long frameTime;
	public static long lastFrameTime;

	/** Every layout steps lines 10 pixels apart */
	private static final int LINE_HEIGHT = 10;

	/**
	 * The starting font is the same one setFont(56) gives.
	 */
	private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Moves the clock on by one frame.
	 */
	public static void refresh()
	{
		// The old time is kept before the new one is read, so their difference is one frame's
		// length.
		lastFrameTime = frameTime;
		frameTime = System.currentTimeMillis();
		frameCount++;
	}

	/**
	 * Selects the font: 55 small, 56 normal, 57 large.
	 */
	public static void setFont(int style)
	{
		// Any style other than 55 and 57 gives the small plain font.
		if (style == 57)
		{
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		}
		else
		{
			font = Font.getFont(Font.FACE_PROPORTIONAL, style == 55 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
	}

	/**
	 * Sets the tint: 0 plain, 4 and 10 greyed, 5 title, 8 better, 9 worse.
	 */
	public static void setTextColor(int tint)
	{
		currentTint = tint;
	}

	public static int getFontHeight()
	{
		// This is fixed at 10 whatever font is chosen.
		return LINE_HEIGHT;
	}

	/**
	 * Width in pixels of the widest line of s in the current font.
	 */
	public static int textWidth(String s)
	{
		int widest = 0;
		int start = 0;
		// The loop runs to i == length so the last line is measured too. An empty string measures
		// 0.
		for (int i = 0; i <= s.length(); i++)
		{
			if (i == s.length() || s.charAt(i) == '|' || s.charAt(i) == '\n')
			{
				widest = Math.max(widest, font.substringWidth(s, start, i - start));
				start = i + 1;
			}
		}
		return widest;
	}

	/**
	 * Lines from..to (inclusive) of an entry whose lines are split by '|', joined again by '|'.
	 */
	public static String selectLines(String s, int from, int to)
	{
		StringBuffer out = new StringBuffer();
		int line = 0;
		int start = 0;
		for (int i = 0; i <= s.length(); i++)
		{
			if (i == s.length() || s.charAt(i) == '|' || s.charAt(i) == '\n')
			{
				if (line >= from && line <= to)
				{
					// '|' goes only between the chosen lines, never before the first.
					if (out.length() > 0)
					{
						out.append('|');
					}
					out.append(s.substring(start, i));
				}
				line++;
				start = i + 1;
			}
		}
		return out.toString();
	}

	/**
	 * Draws every line of s. Anchor 0 puts the left edge at x, 1 the right edge, 2 the centre; y is
	 * the top of the first line.
	 */
	public static void drawText(Graphics g, String s, int x, int y, int anchor)
	{
		drawText(g, s, x, y, 0, Integer.MAX_VALUE, anchor);
	}

	/**
	 * Draws lines fromLine..toLine of s, the first at y, one font height apart.
	 */
	public static void drawText(Graphics g, String s, int x, int y, int fromLine, int toLine, int anchor)
	{
		int line = 0;
		int start = 0;
		g.setFont(font);
		for (int i = 0; i <= s.length(); i++)
		{
			if (i == s.length() || s.charAt(i) == '|' || s.charAt(i) == '\n')
			{
				if (line >= fromLine && line <= toLine)
				{
					// Lines are placed relative to fromLine, so the first line drawn sits at y.
					drawLine(g, s.substring(start, i), x, y + (line - fromLine) * LINE_HEIGHT, anchor);
				}
				line++;
				start = i + 1;
			}
		}
	}

	/**
	 * One line in the tint's colour over a dark outline, so it reads on light and dark screens.
	 */
	private static void drawLine(Graphics g, String s, int x, int y, int anchor)
	{
		int graphicsAnchor = Graphics.TOP | (anchor == 1 ? Graphics.RIGHT : anchor == 2 ? Graphics.HCENTER : Graphics.LEFT);
		// Black copies one pixel left, right, up and down make the outline before the coloured
		// text goes on top.
		g.setColor(0);
		g.drawString(s, x - 1, y, graphicsAnchor);
		g.drawString(s, x + 1, y, graphicsAnchor);
		g.drawString(s, x, y - 1, graphicsAnchor);
		g.drawString(s, x, y + 1, graphicsAnchor);
		switch (currentTint)
		{
		case 4:
		case 10:
			g.setColor(0x808080);
			break;
		case 5:
			g.setColor(0xFFE040);
			break;
		case 8:
			g.setColor(0x40FF40);
			break;
		case 9:
			g.setColor(0xFF4040);
			break;
		default:
			g.setColor(0xFFFFFF);
			break;
		}
		g.drawString(s, x, y, graphicsAnchor);
	}

	public static void setClip(Graphics g, int x, int y, int width, int height)
	{
		g.setClip(x, y, width, height);
	}

	/**
	 * Back to the whole 176x220 screen.
	 */
	public static void resetClip(Graphics g)
	{
		// This uses the fixed 176x220 area, not the canvas size.
		g.setClip(0, 0, 176, 220);
	}

	/**
	 * The level map behind the route that drawRoute draws on it.
	 */
	public static void drawBackground(Graphics g)
	{
		// The map is drawn at y = 23 with anchor 20, its top-left corner.
		SpriteBank.drawFrame(g, SpriteBank.frameSlots[3], GameScreen.mapPanelX, 23, 0, 0, null, 20);
	}

	/**
	 * The debug info, while the menus' key sequence has turned it on: this frame's time in ms.
	 */
	public static void drawEffects(Graphics g)
	{
		if (GameScreen.showDebugInfo)
		{
			// This shows the time between the last two refresh calls.
			drawText(g, (frameTime - lastFrameTime) + " ms", 2, 22, 0);
		}
	}
}
