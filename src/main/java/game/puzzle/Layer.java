/*
 * Layer is the base for drawable grids. It holds a pixel offset, a run of consecutive tile ids and
 * a changed flag that subclasses read to choose between a full and a partial repaint.
 */
package game.puzzle;

public abstract class Layer {
  protected int offsetX = 0;
  protected int offsetY = 0;
  protected byte[] tileIds = null;
  protected byte tileCount;
  /**
   * It starts true so that the first paint covers everything.
   */
  protected boolean changed = true;
  protected GameCanvas canvas = null;

  public Layer(byte firstTile, byte tileCount, GameCanvas canvas) {
    this.tileIds = new byte[tileCount];
    this.tileCount = tileCount;

    for(int i = 0; i < tileCount; ++i) {
      // Ids run firstTile, firstTile + 1 and so on, and the byte cast wraps past 127.
      this.tileIds[i] = (byte)(firstTile + i);
    }

    this.canvas = canvas;
  }

  public final void setPosition(int x, int y) {
    this.changed |= x!= this.offsetX || y!= this.offsetY;
    this.offsetX = x;
    this.offsetY = y;
  }

  public final int getX() {
    return this.offsetX;
  }

  public final int getY() {
    return this.offsetY;
  }
}
