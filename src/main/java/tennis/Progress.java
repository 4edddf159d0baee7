/*
 * Holds match counters; the constructor sets only maxPoints, the others start at zero or false.
 */
package tennis;

public class Progress
{ int hits, misses, points = 0, serves, volleys, winsLeft, 
    setsPlayed, gamesLeft, maxPoints, breaks, aces, faults, rallies;
  boolean active, finished;

  public Progress (int max) { maxPoints = max; }
};
