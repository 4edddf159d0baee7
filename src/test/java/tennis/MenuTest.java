package tennis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
    static Phone phone;

    @BeforeClass
    public static void start()
    {
        phone = new Phone();
        phone.awaitMenu(30000);
    }

    @Test
    public void startUpReachesTheMenuWithItsItemsAndSoftKeys()
    {
        assertTrue(phone.canvas.inMenu);
        phone.awaitMenu(2000);
    }

    // The cursor is the ball's image, drawn beside the selected item
    static void awaitCursorAt(int item)
    {
        // Item 0 sits 10 pixels down and each later item a line spacing lower, all counted in
        // hundredths. The ball's colour is looked for 2 rows below that, so item 0 is read at row
        // 12.
        int y = (1000 + phone.canvas.lineSpacing * item) / 100 + 2;
        Phone.await("the cursor stands at item " + item, 2000, () -> phone.pixel(12, y) == 0xe6ff3c);
    }

    @Test
    public void upAndDownMoveTheCursorAndWrapAtTheEnds()
    {
        phone.select(0);
        phone.press(Phone.UP);
        // Up from the first item wraps to the last, index 4.
        assertEquals(4, phone.canvas.menuIndex);
        awaitCursorAt(4);
        phone.press(Phone.DOWN);
        assertEquals(0, phone.canvas.menuIndex);
        phone.press(Phone.DOWN);
        assertEquals(1, phone.canvas.menuIndex);
        awaitCursorAt(1);
    }

    @Test
    public void confirmOnCourtCyclesItAndThePreviewFollows()
    {
        // The preview colour for court styles 0, 1 and 2, all read at pixel (100, 40).
        int[] previews = {0xd65429, 0x5a82c8, 0x50c83c};
        // The left soft key and 0 both confirm the item.
        int[] keys = {Phone.LEFT_SOFT, Phone.KEY0, Phone.LEFT_SOFT};
        phone.select(1);
        for (int key : keys)
        {
            // Read before the press; the modulo follows the wrap from 2 back to 0.
            int next = (phone.canvas.courtStyle + 1) % 3;
            phone.press(key);
            Phone.await("the court is " + next, 2000, () -> phone.canvas.courtStyle == next);
            Phone.await("the court preview follows", 2000, () -> phone.pixel(100, 40) == previews[next]);
        }
    }

    @Test
    public void confirmOnDifficultyCyclesItAndTheMenuShowsOneToThree()
    {
        phone.select(2);
        for (int i = 0; i < 3; i++)
        {
            int next = (phone.canvas.difficulty + 1) % 3;
            phone.press(Phone.KEY0);
            Phone.await("the difficulty is " + next, 2000, () -> phone.canvas.difficulty == next);
            Phone.await("the menu shows difficulty " + (next + 1), 2000,
                    () -> phone.shows(Integer.toString(next + 1), Phone.WHITE, Phone.MENU, 70, phone.menuRow(2)));
        }
    }

    // The text also creeps up by itself, a pixel a frame, and never down; Up and Down move it a line.
    // The frame after a key press is not drawn, so each reading waits half a second after the key.
    @Test
    public void helpScrollsWithUpAndDownAndPoundReturnsToTheMenu()
    {
        String line = "网球锦标赛";
        phone.select(3);
        phone.press(Phone.LEFT_SOFT);
        Phone.await("the help text shows", 3000, () -> phone.rowOf("控制键") >= 0);
        // Up scrolls back from the second line of the text on: down to it, where line 11 stands above row 161
        int row;
        while ((row = phone.rowOf(line)) < 0 || row > 160)
        {
            phone.press(Phone.DOWN);
            Phone.sleep(500);
        }
        phone.press(Phone.UP);
        Phone.sleep(500);
        // Only 10 rows are required, short of a full line, because the text creeps between
        // readings.
        assertTrue("Up scrolls the text down a line", phone.rowOf(line) >= row + 10);
        row = phone.rowOf(line);
        phone.press(Phone.DOWN);
        Phone.sleep(500);
        int higher = phone.rowOf(line);
        // At least 12 rows higher, as the creep adds to the line's move.
        assertTrue("Down scrolls the text up a line", higher >= 0 && higher <= row - 12);
        phone.press(Phone.POUND);
        phone.awaitMenu(3000);
    }

    @Test
    public void aboutShowsItsTextAndTheRightSoftKeyReturnsToTheMenu()
    {
        phone.select(4);
        phone.press(Phone.KEY0);
        Phone.await("the about text shows", 3000, () -> phone.rowOf("示例公司代理发行") >= 0);
        phone.press(Phone.RIGHT_SOFT);
        phone.awaitMenu(3000);
        // The about item stays selected after the return.
        assertEquals(4, phone.canvas.menuIndex);
    }
}
