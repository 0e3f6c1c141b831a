/*
 * Sprite builds a picture from up to capacity rectangular fragments cut from one image of the
 * shared GameCanvas, and stores with each fragment the offset where it lands. Fragments are added
 * with addFrame. Then draw paints them in insertion order relative to a given point, and
 * getWidth measures the horizontal span of their source rectangles.
 */
package game.puzzle;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
      private GameCanvas canvas;
      private byte index;
      private byte count;
      private byte capacity;
      /**
       * Each row holds srcX, srcY, width, height, offsetX and offsetY, and only the rows below
       * count are filled.
       */
      private short[][] fragments;

      public Sprite(byte index, byte capacity, GameCanvas canvas) {
            this.canvas = canvas;
            this.index = index;
            this.capacity = capacity;
            this.fragments = new short[capacity][6];
            this.count = 0;
      }

      public final void addFrame(short srcX, short srcY, short width, short height, short offsetX, short offsetY) {
            // When the sprite is full, the fragment is dropped and a message is printed; no
            // exception is thrown.
            if(this.count >= this.capacity) {
                  System.out.println("Error in addFragment()!!! \u041f\u043e\u043f\u044b\u0442\u043a\u0430 \u0437\u0430\u043f\u0438\u0441\u0438 \u0437\u0430 \u0433\u0440\u0430\u043d\u0438\u0446\u044b \u043c\u0430\u0441\u0441\u0438\u0432\u0430!");
            } else {
                  this.fragments[this.count][0] = srcX;
                  this.fragments[this.count][1] = srcY;
                  this.fragments[this.count][2] = width;
                  this.fragments[this.count][3] = height;
                  this.fragments[this.count][4] = offsetX;
                  // count advances only on the last store, so a row is complete before draw or
                  // getWidth can reach it.
                  this.fragments[this.count++][5] = offsetY;
            }
      }

      public final void draw(Graphics g, int x, int y) {
            for(int i = 0; i < this.count; ++i) {
                  // The byte index plus 128 maps the range -128..127 onto image slots 0..255.
                  this.canvas.drawRegion(g, this.canvas.images[this.index + 128], this.fragments[i][0], this.fragments[i][1], this.fragments[i][2], this.fragments[i][3], 0, x + this.fragments[i][4], y + this.fragments[i][5], 0);
            }

      }

      public final int getWidth() {
            if(this.count == 0) {
                  return 0;
            } else {
                  short minX;
                  int maxX;
                  // The span runs from the smallest srcX to the largest srcX + width. Fragments at
                  // srcX 40 with width 20 and at srcX 0 with width 40 give 60 - 0 = 60.
                  maxX = (minX = this.fragments[0][0]) + this.fragments[0][2];

                  for(int i = 1; i < this.count; ++i) {
                        if(this.fragments[i][0] < minX) {
                              minX = this.fragments[i][0];
                        }

                        if(this.fragments[i][2] + this.fragments[i][0] > maxX) {
                              maxX = this.fragments[i][2] + this.fragments[i][0];
                        }
                  }

                  return maxX - minX;
            }
      }
}
