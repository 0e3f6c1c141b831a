/*
 * Board keeps a rows-by-cols grid of byte cell values and paints each cell above zero with a
 * GameCanvas sprite, shifted by the Layer offset. A value v selects tileIds[v - 1]. Per-cell dirty
 * flags let paintField repaint only the cells touched by setTile or invalidate, while the inherited
 * changed flag forces a full paint. invalidate and canPlace map pixel rectangles to cell ranges
 * through Config.cellSize, so Config.init must have run first.
 */
package game.puzzle;

import javax.microedition.lcdui.Graphics;

public final class Board extends Layer {
      private byte[][] cells = null;
      private byte rows;
      private byte cols;
      private int cellWidth;
      private int cellHeight;
      /**
       * A flag is cleared only when its cell is painted with a value above zero, so empty cells
       * stay flagged.
       */
      private boolean[][] dirty = null;

      public Board(byte rows, byte cols, byte firstTile, byte tileCount, int cellWidth, int cellHeight, GameCanvas canvas) {
            super(firstTile, tileCount, canvas);
            this.cells = new byte[rows][cols];
            this.dirty = new boolean[rows][cols];

            int row;
            int col;
            for(row = 0; row < rows; ++row) {
                  for(col = 0; col < cols; ++col) {
                        this.cells[row][col] = 0;
                        // Every cell starts empty and flagged, so the whole grid begins as needing
                        // paint.
                        this.dirty[row][col] = true;
                  }
            }

            this.rows = rows;
            this.cols = cols;
            this.cellWidth = cellWidth;
            this.cellHeight = cellHeight;
      }

      public final void setTile(byte row, byte col, byte value) {
            this.cells[row][col] = value;
            // Setting changed makes the next paintField repaint the full grid, not just this cell.
            this.dirty[row][col] = super.changed = true;
      }

      public final byte getTile(byte row, byte col) {
            return this.cells[row][col];
      }

      public final void paint(Graphics g, int x, int y) {
            for(int row = 0; row < this.rows; ++row) {
                  for(int col = 0; col < this.cols; ++col) {
                        byte cell;
                        if((cell = this.cells[row][col]) > 0) {
                              this.dirty[row][col] = false;
                              // Tile sprites sit 128 slots above the tile id, so value 3 with
                              // tileIds[2] = 5 uses sprite 133.
                              short spriteId = (short)(this.tileIds[cell - 1] + 128);
                              // The row index times cellWidth becomes the x coordinate and the
                              // column index times cellHeight the y coordinate, so rows run across
                              // the screen.
                              this.canvas.sprites[spriteId].draw(g, row * this.cellWidth + x + super.offsetX, col * this.cellHeight + y + super.offsetY);
                        }
                  }
            }

            // Clearing changed after a full pass lets later paintField calls use the per-cell path.
            this.changed = false;
      }

      public final void paintField(Graphics g, int x, int y) {
            // A pending full-grid change takes priority over the per-cell flags.
            if(this.changed) {
                  this.paint(g, x, y);
            } else {
                  for(int row = 0; row < this.rows; ++row) {
                        for(int col = 0; col < this.cols; ++col) {
                              byte cell;
                              if(this.dirty[row][col] && (cell = this.cells[row][col]) > 0) {
                                    this.dirty[row][col] = false;
                                    short spriteId = (short)(this.tileIds[cell - 1] + 128);
                                    this.canvas.sprites[spriteId].draw(g, row * this.cellWidth + x + super.offsetX, col * this.cellHeight + y + super.offsetY);
                              }
                        }
                  }

            }
      }

      /**
       * Every cell equal to value is counted, including empty cells when value is 0.
       */
      public final short countTiles(byte value) {
            short count = 0;

            for(byte row = 0; row < this.rows; ++row) {
                  for(byte col = 0; col < this.cols; ++col) {
                        if(this.cells[row][col] == value) {
                              ++count;
                        }
                  }
            }

            return count;
      }

      public final void invalidate(int x, int y, int width, int height) {
            x -= super.offsetX;
            y -= super.offsetY;
            // width and height are reused here as the inclusive right and bottom pixel edges.
            width = x + width - 1;
            height = y + height - 1;
            byte fromRow;
            // If any of these four tests fails, the rectangle lies wholly outside the grid and
            // nothing is marked.
            if((fromRow = this.cellIndex(x, Config.cellSize)) >= this.rows) {
            } else {
                  byte fromCol;
                  if((fromCol = this.cellIndex(y, Config.cellSize)) >= this.cols) {
                  } else {
                        byte toRow;
                        if((toRow = this.cellIndex(width, Config.cellSize)) < 0) {
                        } else {
                              byte toCol;
                              if((toCol = this.cellIndex(height, Config.cellSize)) >= 0) {
                                    // Partial overlap is clamped to the grid. With cellSize 22,
                                    // offset 0, x = 30 and width 20, the edges 30 and 49 give rows
                                    // 1 to 2.
                                    if(fromRow < 0) {
                                          fromRow = 0;
                                    }

                                    if(fromCol < 0) {
                                          fromCol = 0;
                                    }

                                    if(toRow >= this.rows) {
                                          toRow = (byte)(this.rows - 1);
                                    }

                                    if(toCol >= this.cols) {
                                          toCol = (byte)(this.cols - 1);
                                    }

                                    for(byte row = fromRow; row <= toRow; ++row) {
                                          for(byte col = fromCol; col <= toCol; ++col) {
                                                this.dirty[row][col] = true;
                                          }
                                    }

                              }
                        }
                  }
            }
      }

      // Cell index of a coordinate; negative coordinates map below zero.
      private byte cellIndex(int coord, int size) {
            // With size 22, a coordinate of 30 gives 1 and -5 gives -1, so an edge just off the
            // grid clamps to 0.
            return (byte)(coord < 0?coord / size - 1:coord / size);
      }

      /**
       * Returns true when every cell under the pixel rectangle holds value, using the same mapping
       * and clamping as invalidate.
       */
      public final boolean canPlace(short x, short y, short width, short height, byte value) {
            int left = x - super.offsetX;
            int top = y - super.offsetY;
            int right = left + width - 1;
            int bottom = top + height - 1;
            byte fromRow;
            // A rectangle wholly outside the grid skips the scan and reaches return true.
            if((fromRow = this.cellIndex(left, Config.cellSize)) >= this.rows) {
            } else {
                  byte fromCol;
                  if((fromCol = this.cellIndex(top, Config.cellSize)) >= this.cols) {
                  } else {
                        byte toRow;
                        if((toRow = this.cellIndex(right, Config.cellSize)) < 0) {
                        } else {
                              byte toCol;
                              if((toCol = this.cellIndex(bottom, Config.cellSize)) < 0) {
                              } else {
                                    if(fromRow < 0) {
                                          fromRow = 0;
                                    }

                                    if(fromCol < 0) {
                                          fromCol = 0;
                                    }

                                    if(toRow >= this.rows) {
                                          toRow = (byte)(this.rows - 1);
                                    }

                                    if(toCol >= this.cols) {
                                          toCol = (byte)(this.cols - 1);
                                    }

                                    for(byte row = fromRow; row <= toRow; ++row) {
                                          for(byte col = fromCol; col <= toCol; ++col) {
                                                // The first differing cell ends the scan with false.
                                                if(this.cells[row][col] != value) {
                                                      return false;
                                                }
                                          }
                                    }

                              }
                        }
                  }
            }
            return true;
      }
}
