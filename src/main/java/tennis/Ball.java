/*
 * Ball state kept in package-visible fields; all start at zero or false except imageIndex.
 */
package tennis;

public class Ball
{ int x, y, z, X, Y, vx, vy, vz, prevX, prevY, prevZ, charge, imageIndex;
  boolean visible, crossed;

  public Ball (int image) { imageIndex = image; }
};
