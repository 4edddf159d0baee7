/*
 * Plain holder of package-visible game state with no methods; every field starts at the Java
 * default, so soundOn starts false.
 */
package tennis;

public class GameSettings
{ int speedLevel;
  int score;
  int lives;
  int width;
  int height;
  int posX;
  int posY;
  int level;
  boolean paused;
  boolean running;
  int count;

  String title;
  int delay;
  int timeout;
  int mode;
  boolean soundOn = false;
  boolean visible;
  int offset;
  int rate;
  int limit;
  int index;
  int step;
  boolean hasWon;
  String label;
  int maxValue;
};
