package tennis;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real MIDlet1 in MicroEmulator inside the test JVM (one MIDlet a JVM: surefire
// forks anew for each test class), presses its keys and reads what its canvas drew.
class Phone
{
    /**
     * MIDP key codes: negative ones for the arrows and soft keys, the character codes for # and
     * the digits.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7, POUND = 35, KEY0 = 48;
    static final int KEY1 = 49, KEY4 = 52, KEY5 = 53, KEY6 = 54, KEY7 = 55;
    static final int WHITE = 0xffffff, BLACK = 0, MENU = 0x143c6e, SCROLLER = 0x323232, SOFT_KEY = 0xffffc8;

    final MIDlet1 midlet;
    final TennisCanvas canvas;
    final Font font;

    Phone()
    {
        // The emulator runs on a daemon thread, so it does not keep the JVM alive once the tests
        // end.
        Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "tennis.MIDlet1"}));
        host.setDaemon(true);
        host.start();
        await("the MIDlet starts", 30000, () -> MIDletBridge.getCurrentMIDlet() instanceof MIDlet1);
        midlet = (MIDlet1) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        // The small bold proportional font the canvas's text is compared against.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /**
     * The condition is tried at least once, even with no time given, and then every 20 ms until
     * the deadline. It fails with the description once the deadline has passed.
     */
    static void await(String what, long millis, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting until " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // The interruption becomes an unchecked failure, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    // A key held for a fifth of a second, and a pause before the next, as a thumb would
    void press(int key)
    {
        hold(key, 200);
    }

    void hold(int key, long millis)
    {
        canvas.keyPressed(key);
        sleep(millis);
        canvas.keyReleased(key);
        // The pause after release lets the game thread see the key go up before the next key
        // comes.
        sleep(100);
    }

    // 开始 from the menu (leaving a match first with the left soft key): a new match, the near player to serve
    void startMatch()
    {
        if (!canvas.inMenu)
        {
            press(LEFT_SOFT);
            awaitMenu(5000);
        }
        Player old = canvas.pb[1];
        select(0);
        press(KEY0);
        // A new far Player object proves the match was built anew. State 6 is the stance ready to
        // serve.
        await("a match starts", 10000, () -> !canvas.inMenu && canvas.pb[1] != old && canvas.pb[0].state == 6);
    }

    // 7 held until the ball leaves the racket
    void serve()
    {
        canvas.keyPressed(KEY7);
        try
        {
            await("the serve leaves the racket", 5000, () -> canvas.pb[0].active);
        }
        finally
        {
            canvas.keyReleased(KEY7);
        }
    }

    int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        canvas.bm.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped so colours compare as plain 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }

    // The text as the canvas draws it, in the ink colour on the paper colour
    static int[] glyphs(String text, Font font, int ink, int paper)
    {
        // The text is drawn off-screen with the same font and colours, giving the exact pixels to
        // look for.
        int w = font.stringWidth(text), h = font.getHeight();
        Image probe = Image.createImage(w, h);
        Graphics g = probe.getGraphics();
        g.setColor(paper);
        g.fillRect(0, 0, w, h);
        g.setColor(ink);
        g.setFont(font);
        g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] want = new int[w * h];
        probe.getRGB(want, 0, w, 0, 0, w, h);
        return want;
    }

    // True when the text stands on the screen at (x, y), or up to 5 pixels beside it, to the pixel
    boolean shows(String text, int ink, int paper, int x, int y)
    {
        return shows(text, font, ink, paper, x, y);
    }

    boolean shows(String text, Font font, int ink, int paper, int x, int y)
    {
        int w = font.stringWidth(text), h = font.getHeight();
        int[] want = glyphs(text, font, ink, paper), seen = new int[w * h];
        for (int dx = -5; dx <= 5; dx++)
        {
            // Offsets that would read past the screen are skipped, as getRGB throws on an area
            // outside the image.
            if (x + dx < 0 || x + dx + w > canvas.width || y < 0 || y + h > canvas.height)
            {
                continue;
            }
            canvas.bm.getRGB(seen, 0, w, x + dx, y, w, h);
            boolean same = true;
            for (int i = 0; i < want.length && same; i++)
            {
                // A single differing pixel rejects this offset.
                same = ((want[i] ^ seen[i]) & 0xffffff) == 0;
            }
            if (same)
            {
                return true;
            }
        }
        return false;
    }

    // The row at which a line of the help or about text stands, or -1 while it is out of view
    // (read again a few times, as a frame that is being drawn may not hold it yet)
    int rowOf(String text)
    {
        for (int tries = 0; tries < 5; tries++, sleep(40))
        {
            // Every row is tried at column 7, where the text lines start.
            for (int y = 0; y + font.getHeight() <= canvas.height; y++)
            {
                if (shows(text, WHITE, SCROLLER, 7, y))
                {
                    return y;
                }
            }
        }
        return -1;
    }

    int menuRow(int item)
    {
        // For example, a line spacing of 1500 puts item 2 at row (3000 + 1500) / 100 = 45.
        return item == 0 ? 10 : (3000 + canvas.lineSpacing * (item - 1)) / 100;
    }

    boolean menuShown()
    {
        String[] items = {"开始", "场地", "难度", "帮助", "关于"};
        // The soft-key labels sit 3 pixels in from each side, on the bottom text line.
        int x = (2000 + canvas.menuOffsetX) / 100, top = canvas.height - font.getHeight();
        for (int i = 0; i < items.length; i++)
        {
            if (!shows(items[i], WHITE, MENU, x, menuRow(i)))
            {
                return false;
            }
        }
        return shows("确认", BLACK, SOFT_KEY, 3, top)
                && shows("退出", BLACK, SOFT_KEY, canvas.width - font.stringWidth("退出") - 3, top);
    }

    void awaitMenu(long millis)
    {
        await("the menu shows", millis, this::menuShown);
    }

    void select(int item)
    {
        // This only steps down and relies on the wrap, so the item must be 0 to 4 or the loop
        // never ends.
        while (canvas.menuIndex != item)
        {
            press(DOWN);
        }
    }
}
