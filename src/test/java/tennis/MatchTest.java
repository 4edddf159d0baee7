/*
 * Plays parts of real matches on one emulated phone shared by every test. Each test starts a fresh
 * match from the menu and drives it with key events or by setting player and score fields. It then
 * checks the canvas's fields and pixels read from its screen buffer. The game runs on its own
 * thread, so most checks poll against a deadline through Phone.await instead of asserting at once.
 * The drawn helper maps a player's game coordinates to the screen pixel where the middle of its
 * frame should be.
 */
package tennis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class MatchTest
{
    /**
     * Screen colours as 24-bit RGB, to match Phone.pixel, which drops the alpha byte.
     */
    static final int NEAR = 0x5a3214, FAR = 0xf0d23c, BANNER = 0xe67800;
    /**
     * Static because one MIDlet runs per JVM, so the whole class shares one phone and its canvas.
     */
    static Phone phone;
    static TennisCanvas canvas;

    @BeforeClass
    public static void start()
    {
        phone = new Phone();
        canvas = phone.canvas;
        phone.awaitMenu(30000);
    }

    // The middle of the player's frame on the screen
    static boolean drawn(Player player, int colour)
    {
        // Game units become pixels through division by 100 after adding the scroll. For example, X
        // 1200 and Y 2300 with no scroll give pixel (12, 11). The integer division truncates
        // toward zero.
        return phone.pixel((player.X - 1200 + canvas.scrollX) / 100 + 12, (player.Y - 2300 + canvas.scrollY) / 100 + 11) == colour;
    }

    @Test
    public void startingAMatchPlacesBothPlayersAndTheBallWithTheNearPlayerToServe()
    {
        phone.startMatch();
        Player near = canvas.pb[0], far = canvas.pb[1];
        assertEquals(0, canvas.server);
        assertTrue(near.turn && canvas.awaitingServe && !far.turn);
        assertEquals(-11500, near.posY);
        assertEquals(12500, far.posY);
        assertEquals(near.posX, canvas.ba.x);
        Phone.await("both players are drawn", 3000, () -> drawn(near, NEAR) && drawn(far, FAR));
    }

    @Test
    public void keysMoveTheNearPlayerAsTheHelpScreenLists()
    {
        phone.startMatch();
        Player near = canvas.pb[0];
        // Each pair is a key code and the expected sign of the change in posX; only the direction
        // is checked, not the distance.
        int[][] sideways = {{Phone.KEY5, -1}, {Phone.LEFT, -1}, {Phone.KEY6, 1}, {Phone.RIGHT, 1}};
        for (int[] key : sideways)
        {
            int x = near.posX;
            phone.hold(key[0], 300);
            assertEquals("key " + key[0], key[1], Integer.signum(near.posX - x));
        }
        // forward and back once the serve is away
        phone.serve();
        int[][] lengthways = {{Phone.KEY1, 1}, {Phone.UP, 1}, {Phone.KEY4, -1}, {Phone.DOWN, -1}};
        for (int[] key : lengthways)
        {
            int y = near.posY;
            phone.hold(key[0], 300);
            assertEquals("key " + key[0], key[1], Integer.signum(near.posY - y));
        }
    }

    @Test
    public void holdingSevenChargesThePowerBarAndServesTowardTheFarCourt()
    {
        phone.startMatch();
        // Pressed directly rather than through Phone.press, so 7 stays held while the bar charges
        // and the serve goes.
        canvas.keyPressed(Phone.KEY7);
        try
        {
            // Both the charge field and a pixel of the bar near the bottom-left corner must show
            // the charge, so the drawing is checked as well as the state.
            Phone.await("the power bar charges", 2000, () -> canvas.ba.charge >= 2 && phone.pixel(8, canvas.height - 4) == 0x73c203);
            Phone.await("the serve leaves the racket", 3000, () -> canvas.pb[0].active);
        }
        finally
        {
            // Released in finally so that a timeout cannot leave 7 held on the shared canvas for
            // the next test.
            canvas.keyReleased(Phone.KEY7);
        }
        // A positive vz carries the ball toward the far court, where z turns positive once the
        // ball is past the net.
        assertTrue(canvas.ba.vz > 0);
        Phone.await("the ball crosses the net", 5000, () -> canvas.ba.z > 0);
    }

    @Test
    public void theCpuRunsToTheBallAndReturnsTheServe()
    {
        phone.startMatch();
        Player far = canvas.pb[1];
        int x = far.posX, y = far.posY;
        phone.serve();
        Phone.await("the CPU runs toward the ball", 3000, () -> far.posX != x || far.posY != y);
        // Here active marks the CPU as the last hitter, and a negative vz sends the ball back to
        // the near side.
        Phone.await("the CPU returns the ball", 10000, () -> far.active && canvas.ba.vz < 0);
    }

    // The CPU serves once it has won a game; 0 pressed then changes nothing; the near player returns the serve where it lands
    @Test
    public void theCpuServesByItselfTheNearPlayerStaysAndReturnsTheBall()
    {
        phone.startMatch();
        phone.serve();
        Phone.await("the point ends", 30000, () -> canvas.pointOver);
        // Setting the CPU's points while the point is over lets the game score them. Near holds 0
        // or 1, so 4 is two ahead and the game goes to the CPU, which then serves.
        canvas.pb[1].points = 4;
        Phone.await("the game's banner shows the CPU won it", 5000,
                () -> canvas.server == 1 && canvas.gameWon && phone.pixel((9000 + canvas.hudOffsetX) / 100 + 10, canvas.height / 2 - 10) == FAR);
        Phone.await("the CPU stands ready to serve", 10000, () -> canvas.pb[1].state == 6 && canvas.awaitingServe);
        Player near = canvas.pb[0];
        int x = near.posX;
        Phone.await("the CPU serves", 10000, () -> canvas.pb[1].active);
        phone.press(Phone.KEY0);
        Phone.await("the serve crosses the net", 5000, () -> canvas.ba.z < 0);
        assertEquals(x, near.posX);
        // Puts the near player straight at the serve's landing point, 500 less in z, so the return
        // does not depend on running there.
        near.posX = canvas.landingX;
        near.posY = canvas.landingZ - 500;
        Phone.await("the near player returns the ball", 5000, () -> near.active && canvas.ba.vz > 0);
    }

    @Test
    public void aPointShowsTheScoreAndAWonThirdSetEndsTheMatchWithTheMenu()
    {
        // Only two calls are needed because at most one point has been played, as checked below;
        // for example, a point won by the near player gives "15    -    0".
        String[] calls = {"0", "15"};
        phone.startMatch();
        phone.serve();
        Phone.await("the point ends", 30000, () -> canvas.pointOver);
        Player near = canvas.pb[0], far = canvas.pb[1];
        assertTrue(near.points + far.points <= 1);
        String score = calls[near.points] + "    -    " + calls[far.points];
        Font banner = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // The banner uses the medium bold font, not the phone's small one, and for a hudOffsetX of
        // 0 it is read at x = 60.
        Phone.await("the banner shows " + score, 6000,
                () -> phone.shows(score, banner, Phone.WHITE, BANNER, (6000 + canvas.hudOffsetX) / 100, canvas.height / 2 + 1));
        // the CPU at two sets, five games and a game point: its game wins the set, the third, and the match
        far.setsWon = 2;
        far.gamesWon = 5;
        far.points = 4;
        Phone.await("the match ends", 2000, () -> canvas.matchOver);
        phone.awaitMenu(10000);
        assertTrue(canvas.inMenu);
    }

    // A key pressed while the racket winds up leaves the serve to go on
    @Test
    public void aKeyPressedDuringTheWindUpDoesNotStopTheServe()
    {
        int[] keys = {Phone.LEFT, Phone.UP};
        for (int key : keys)
        {
            phone.startMatch();
            // 7 is only tapped here; the arrow held afterwards during the wind-up must not cancel
            // the serve.
            phone.press(Phone.KEY7);
            phone.hold(key, 300);
            Phone.await("the serve leaves the racket", 3000, () -> canvas.pb[0].active);
        }
    }

    // Right after the match starts too, the menu shows
    @Test
    public void poundOrTheLeftSoftKeyLeavesAMatchAndANewOneStarts()
    {
        int[] keys = {Phone.POUND, Phone.LEFT_SOFT};
        for (int key : keys)
        {
            phone.startMatch();
            phone.press(key);
            phone.awaitMenu(5000);
            assertTrue(canvas.inMenu);
        }
        // A final start checks that the menu still leads into a match after leaving one.
        phone.startMatch();
        assertFalse(canvas.inMenu);
    }
}
