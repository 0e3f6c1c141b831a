/*
 * Layer that cycles through tileCount frames and draws the canvas sprite that tileIds[frame]
 * names. It raises changed whenever the frame may differ, and paint clears it.
 */
package game.puzzle;

import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends Layer {

    private byte frame = 0;

    public AnimatedSprite(byte firstTile, byte tileCount, GameCanvas canvas) {
        super(firstTile, tileCount, canvas);
    }

    public final void nextFrame() {
        // Wraps after tileCount - 1, so with 3 tiles the frames run 0, 1, 2, 0. A one-tile sprite
        // never marks itself changed.
        this.frame = (byte) (++this.frame % this.tileCount);
        if (this.tileCount > 1)
            this.changed = true;
    }

    public final void paint(Graphics g, int xOffset, int yOffset) {
        // tileIds holds signed bytes, so +128 maps -128..127 onto sprite slots 0..255.
        this.canvas.sprites[this.tileIds[this.frame] + 128].draw(g, xOffset + this.offsetX, yOffset + this.offsetY);
        this.changed = false;
    }

    public final void paint(Graphics g) {
        this.paint(g, 0, 0);
    }

    public final void setFrame(byte frame) {
        // The |= keeps a change that paint has not yet cleared, even when the new frame equals the
        // old one.
        this.changed |= this.frame != frame;
        this.frame = frame;
    }
}
