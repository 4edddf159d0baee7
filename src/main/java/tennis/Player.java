/*
 * Bare mutable state of one player, read and set directly by canvas code and by tests.
 */
package tennis;

public class Player
{ int posX, posY, prevPosX, prevPosY, X, Y, height, frame, fc, fr, state, timer, phase,
    serveCount, points, gamesWon, setsWon, matchesWon;
  boolean canHit, swinging, active, turn, matchWon;
  String courtZone, pointText;
};
