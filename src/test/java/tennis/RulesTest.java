/*
 * Checks the game's scoring, fault, bounce, wall and return rules by calling the canvas's rule
 * methods directly on the test thread. Setup starts one match and keeps its player and ball
 * objects. Each test then writes the fields a case needs, calls one method such as updateScore,
 * gameHandler, moveball or checkhit, and reads the fields it changed. The helpers build on each
 * other: serve builds on rally, which builds on score, and each one resets the state that earlier
 * cases left on the shared canvas.
 */
package tennis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules run on the players and ball of a started match, while the game's thread waits in the menu
public class RulesTest
{
    static TennisCanvas canvas;
    static Player near, far;
    static Ball ball;

    @BeforeClass
    public static void start()
    {
        Phone phone = new Phone();
        canvas = phone.canvas;
        phone.awaitMenu(30000);
        phone.startMatch();
        phone.press(Phone.LEFT_SOFT);
        phone.awaitMenu(5000);
        // Read only after a match has started, since starting one replaces pb[1], which is what
        // Phone.startMatch waits to see.
        near = canvas.pb[0];
        far = canvas.pb[1];
        ball = canvas.ba;
    }

    /**
     * Sets points and games as given, zeroes sets, clears the tie break and the game, set and
     * match flags, and makes the near player server, so each case starts alike.
     */
    static void score(int nearPoints, int farPoints, int nearGames, int farGames)
    {
        near.points = nearPoints;
        far.points = farPoints;
        near.gamesWon = nearGames;
        far.gamesWon = farGames;
        near.setsWon = 0;
        far.setsWon = 0;
        canvas.tieBreak = false;
        canvas.gameWon = false;
        canvas.setWon = false;
        canvas.matchOver = false;
        canvas.server = 0;
    }

    @Test
    public void pointsAreCalledZeroFifteenThirtyFortyWithDeuceAndAdvantage()
    {
        // Each case is near points, far points and the two calls expected; 4-4 shows as 40-40, and
        // one point ahead after deuce shows the advantage text.
        Object[][] cases = {{0, 0, "0", "0"}, {1, 2, "15", "30"}, {3, 1, "40", "15"}, {3, 3, "40", "40"},
            {4, 4, "40", "40"}, {4, 3, "占先", "40"}, {3, 4, "40", "占先"}};
        for (Object[] c : cases)
        {
            score((Integer) c[0], (Integer) c[1], 0, 0);
            canvas.updateScore();
            assertEquals(c[2] + "-" + c[3], near.pointText + "-" + far.pointText);
            assertFalse(canvas.gameWon);
        }
    }

    @Test
    public void aGameGoesToThePlayerTwoPointsAheadAndTheServeChanges()
    {
        // Each case is near points, far points and the game's winner: 4-2 and 2-4 win at once,
        // while 5-3 and 3-5 win after deuce.
        int[][] cases = {{4, 2, 0}, {5, 3, 0}, {2, 4, 1}, {3, 5, 1}};
        for (int[] c : cases)
        {
            score(c[0], c[1], 0, 0);
            canvas.updateScore();
            assertTrue(canvas.gameWon);
            assertEquals(c[2], canvas.gameWinner);
            assertEquals(1, canvas.pb[c[2]].gamesWon);
            // Points go back to zero, and the serve passes from server 0, set by score, to 1.
            assertEquals(0, near.points + far.points);
            assertEquals(1, canvas.server);
        }
    }

    @Test
    public void aTieBreakAtSixAllIsCountedInNumbersToSevenTwoAheadAndWinsTheSet()
    {
        score(0, 0, 6, 6);
        canvas.updateScore();
        assertTrue(canvas.tieBreak);
        // None of these wins: 5-3 has not reached seven, and 7-6 or 6-7 is only one ahead;
        // tie-break points show as plain numbers.
        int[][] open = {{5, 3}, {7, 6}, {6, 7}};
        for (int[] c : open)
        {
            near.points = c[0];
            far.points = c[1];
            canvas.updateScore();
            assertEquals(c[0] + "-" + c[1], near.pointText + "-" + far.pointText);
            assertFalse(canvas.gameWon || canvas.setWon);
        }
        int[][] won = {{7, 5, 0}, {6, 8, 1}};
        for (int[] c : won)
        {
            score(c[0], c[1], 6, 6);
            // Set again because score clears it; a won tie break then resets the games.
            canvas.tieBreak = true;
            canvas.updateScore();
            assertTrue(canvas.setWon);
            assertFalse(canvas.tieBreak);
            assertEquals(1, canvas.pb[c[2]].setsWon);
            assertEquals(0, near.gamesWon + far.gamesWon);
        }
    }

    @Test
    public void aSetGoesAtSixGamesTwoAheadOrSevenFive()
    {
        // Each case is near games, far games and the set's winner, or -1 for none; 6-5 is neither
        // six games two ahead nor 7-5.
        int[][] cases = {{6, 4, 0}, {7, 5, 0}, {4, 6, 1}, {5, 7, 1}, {6, 5, -1}, {5, 6, -1}};
        for (int[] c : cases)
        {
            score(0, 0, c[0], c[1]);
            canvas.updateSetWins();
            assertEquals(c[2] >= 0, canvas.setWon);
            if (c[2] >= 0)
            {
                assertEquals(1, canvas.pb[c[2]].setsWon);
                assertEquals(0, near.gamesWon + far.gamesWon);
            }
            assertFalse(canvas.tieBreak);
        }
    }

    @Test
    public void theThirdSetWonEndsTheMatch()
    {
        // Each case is near sets, far sets and 1 when the match must end; three sets end it, and
        // 2-2 does not.
        int[][] cases = {{3, 0, 1}, {2, 3, 1}, {2, 2, 0}};
        for (int[] c : cases)
        {
            score(0, 0, 0, 0);
            near.setsWon = c[0];
            far.setsWon = c[1];
            canvas.updateMatchWins();
            assertEquals(c[2] == 1, canvas.matchOver);
        }
    }

    // A rally ball at the ground: who hit it last, where it is, whether it has bounced already
    static void rally(int hitter, int x, int y, int z, boolean bounced)
    {
        // Builds on score and sets up rally play: serving off, a point in progress, and only the
        // hitter marked active.
        score(0, 0, 0, 0);
        canvas.serving = false;
        canvas.pointOver = false;
        near.active = hitter == 0;
        far.active = hitter == 1;
        near.phase = 1;
        ball.x = x;
        ball.y = y;
        ball.z = z;
        ball.crossed = bounced;
        canvas.shadow.y = 0;
    }

    @Test
    public void aRallyPointGoesAgainstABallThatBouncesTwiceInItsOpponentsCourtOrLandsOut()
    {
        // hitter, x, y, z, bounced before, winner of the point (-1: play on)
        int[][] cases = {
            {1, 0, 0, -5000, 1, 1}, {0, 0, 0, 5000, 1, 0},   // a second bounce in the opponent's court
            {0, 0, 0, -3000, 0, 1},                          // into the hitter's own court
            {0, 0, 0, 13200, 0, 1}, {1, 3700, 0, -5000, 0, 0}, // long, wide
            {1, 0, 500, -13600, 0, 0},                        // past the baseline in the air
            {1, 0, 0, -5000, 0, -1}};                         // a first bounce in court
        // For example, {1, 0, 0, -5000, 1, 1} is a CPU shot that has already bounced and now lands
        // at z -5000 on the near side, so the point goes to the CPU.
        for (int[] c : cases)
        {
            rally(c[0], c[1], c[2], c[3], c[4] == 1);
            canvas.gameHandler();
            assertEquals(c[5] >= 0, canvas.pointOver);
            assertEquals(c[5] == 0 ? 1 : 0, near.points);
            assertEquals(c[5] == 1 ? 1 : 0, far.points);
        }
        // Left by the last case: a first bounce in court marks the ball as bounced.
        assertTrue(ball.crossed);
    }

    // A serve at its first bounce, served from the right (serveSide 0)
    static void serve(int server, int phase, int x, int z)
    {
        // Starts as a rally shot by the server that has not yet bounced, then marks it as a serve
        // with the phase that the fault test uses as 1 or 2.
        rally(server, x, 0, z, false);
        canvas.serving = true;
        canvas.server = server;
        canvas.serveSide = 0;
        canvas.pb[server].phase = phase;
        canvas.pb[server].state = 1;
    }

    @Test
    public void aFaultGivesASecondServeAndADoubleFaultLosesThePoint()
    {
        // A serve landing at x 1000, z 5000 is in, so play goes on.
        serve(0, 1, 1000, 5000);
        canvas.gameHandler();
        assertFalse(canvas.pointOver);
        // Each case is the server and the landing x and z of its serve; the CPU's case mirrors the
        // near player's across the net.
        int[][] faults = {{0, 1000, 7000}, {1, -1000, -7000}};
        for (int[] c : faults)
        {
            int server = c[0];
            serve(server, 1, c[1], c[2]);
            canvas.gameHandler();
            // The fault ends the attempt but scores nothing, and the server's phase moves to 2.
            assertTrue(canvas.pointOver);
            assertEquals(2, canvas.pb[server].phase);
            assertEquals(0, near.points + far.points);
            // resetPoint is given the receiver; the same player keeps the serve, still at phase 2
            // and with the turn.
            canvas.resetPoint(1 - server);
            assertEquals(server, canvas.server);
            assertEquals(2, canvas.pb[server].phase);
            assertTrue(canvas.pb[server].turn);

            // The same landing on phase 2 is a double fault, and the receiver gets the point.
            serve(server, 2, c[1], c[2]);
            canvas.gameHandler();
            assertTrue(canvas.pointOver);
            assertEquals(1, canvas.pb[1 - server].points);
            assertEquals(0, canvas.pb[server].points);
        }
    }

    @Test
    public void theNetStopsALowBallAndTheWallsSendItBack()
    {
        // In the first case the net stops the low ball: x and z stay the same, vx 40 becomes -10
        // and vz 400 becomes -200. The walls hold the ball at z 14000 or x 6000 and send it back
        // at half speed: 13900 plus 400 stops at 14000, and 5900 plus 400 stops at 6000.
        int[][] cases = {
            // x, y, z, vx, vz; then x, z, vx, vz after the move
            {0, 500, -100, 40, 400, 0, -100, -10, -200},    // low at the net: back to its side
            {0, 2000, -100, 40, 400, 40, 300, 40, 400},     // over the net
            {0, 2000, 13900, 0, 400, 0, 14000, 0, -200},    // the back wall
            {5900, 2000, 0, 400, 0, 6000, 0, -200, 0}};     // the side wall
        canvas.serving = false;
        canvas.pointOver = false;
        for (int[] c : cases)
        {
            ball.x = c[0];
            ball.y = c[1];
            ball.z = c[2];
            ball.vx = c[3];
            ball.vy = 1200;
            ball.vz = c[4];
            ball.crossed = false;
            canvas.moveball();
            assertEquals(c[5] + "," + c[6] + " " + c[7] + "," + c[8], ball.x + "," + ball.z + " " + ball.vx + "," + ball.vz);
        }
    }

    @Test
    public void isEvenTellsEvenFromOdd()
    {
        assertTrue(canvas.isEven(0) && canvas.isEven(2) && canvas.isEven(10));
        assertFalse(canvas.isEven(1) || canvas.isEven(3) || canvas.isEven(7));
    }

    // The near player's return: 1 or Up a fast low shot, 4 or Down a lob, neither the ordinary drive
    @Test
    public void upOrDownChoosesTheNearPlayersReturn()
    {
        // Each case is a keyDown index, or -1 for none, followed by the vz and vy the return must
        // give: 800 and 7000 with no key, 1250 and 450 with KEY1, and 300 and 18000 with index 2.
        int[][] cases = {{-1, 800, 7000}, {Phone.KEY1, 1250, 450}, {2, 300, 18000}};
        for (int[] c : cases)
        {
            // A CPU ball that has bounced, at z -10000, the same value as the near player's posY
            // below, 200 to the side in x and coming at vz -800.
            rally(1, 200, 1000, -10000, true);
            canvas.messageTimer = 0;
            near.swinging = false;
            near.posX = 0;
            near.posY = -10000;
            ball.vz = -800;
            if (c[0] >= 0)
            {
                // The key is marked as held in keyDown directly, without a key event.
                canvas.keyDown[c[0]] = true;
            }
            try
            {
                canvas.checkhit(0);
            }
            finally
            {
                // Cleared in finally so that a held key cannot reach later cases or tests.
                canvas.clearKeys();
            }
            assertTrue(near.active && !far.active);
            assertEquals(c[1], ball.vz);
            assertEquals(c[2], ball.vy);
        }
    }
}
