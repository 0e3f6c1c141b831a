/*
 * Runs a fixed 128x160 MIDP game screen: a one-time run pass loads images and builds the Animation
 * table, wraps the text buffers and builds the menu board, and paint then draws whichever screen
 * GameState.state selects. Text is laid out by wrapText (glyph indexes into the font image) and
 * buildMessageText (system Font strings), and the drawing helpers read those shared line buffers
 * starting at scrollTop. keyPressed stores one mapped key that consumeKey hands over and clears. A
 * level runs as startLevel (board, falling sprites, path sprites, deadline), then repeated
 * update/moveSprites calls that animate each move over 8 steps, then stopLevel. buildLevelBoard
 * sets boardX/boardY as a side effect, and later positioning and dirty-rectangle code reads them.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameCanvas extends Canvas implements Runnable {
   public int lives = 1;
   public int levelNumber = 1;
   /**
    * Number of path cells in the current level, copied from LevelData.pathLengths in startLevel;
    * paint uses it as a modulus, so it must be set before state 6 is drawn.
    */
   private byte pathLength;
   /**
    * Per-level arrays that are assigned by reference from LevelData, so they are shared with that
    * table and are not copies.
    */
   private byte[] pathTypes;
   private byte[] pathX;
   private byte[] pathY;
   /**
    * Action code that Grid.handleKey returned when the current move began; moveSprites switches on
    * it for every step of that move.
    */
   private byte lastAction;
   /**
    * One 0/1 value per path cell, filled by randomizeDirections; paint passes neighbouring entries
    * to each path sprite's draw.
    */
   private byte[] pathDirs;
   /**
    * Animation steps left in the current move: 8 when a move starts and 0 when idle, and update
    * accepts a new key only at 0.
    */
   public byte moveSteps = 0;
   /**
    * Pixel origin of the board, written by buildLevelBoard; startLevel places sprites from it and
    * then moves boardY up one tile.
    */
   private int boardX;
   private int boardY;
   /**
    * Cursor position at the start of a move; each animation step adds an offset to this base
    * instead of to the sprite's current position.
    */
   private int cursorX;
   private int cursorY;
   /**
    * Start position of the path sprite being pushed, read from pathSprites[Grid.movedIndex - 1].
    */
   private int targetX;
   private int targetY;
   /**
    * Player position at the start of a move, loaded only for action 4.
    */
   private int savedX;
   private int savedY;
   /**
    * Absolute time in milliseconds at which the level's clock reaches zero; the HUD shows this
    * minus the current time.
    */
   public long deadlineMillis;
   public int moveCount;
   public boolean needsRedraw = true;
   public boolean running = false;
   private Sprite cursorSprite;
   private Sprite[] pathSprites = null;
   private Sprite[] fallingSprites = null;
   private TileMap boardMap;
   public Random random = new Random();
   private byte fallingCount;
   public Valentinca midlet = null;
   public GameState gameState = null;
   public ResourceCache cache = new ResourceCache();
   /**
    * Last mapped key code (0 to 7) written by keyPressed; a later press before consumeKey
    * overwrites it, so only the newest key is kept.
    */
   private int pendingKey;
   private int keyPending = 0;
   /**
    * Starts at -1 so that the first paint for any state counts as a state change and forces
    * needsRedraw.
    */
   private int lastState = -1;
   private boolean showInfo = false;
   private boolean showNote = false;
   private String infoLine1;
   private String infoLine2;
   private String infoLine3;
   public byte phase = 0;
   /**
    * Shared layout buffers filled by wrapText: up to 80 lines of up to 35 glyph indexes each, with
    * a count and a pixel width per line; wordBuffer holds the glyphs of one word, at most 25.
    */
   private short[][] lineWords = new short[80][35];
   private byte[] lineWordCounts = new byte[80];
   private short[] lineWidths = new short[80];
   private short[] wordBuffer = new short[25];
   /**
    * Lines of the message text built by buildMessageText with the system font; it holds at most 15
    * lines and lastLine is the index of the last one.
    */
   private String[] textLines;
   public byte lineCount;
   public byte visibleLines;
   public byte menuRows;
   public byte menuCount = 2;
   /**
    * First line of the wrapped text that is drawn; every line-drawing helper adds its row number
    * to this value.
    */
   public byte scrollTop;
   public byte rowsOnScreen;
   public byte lastLine;
   public byte scrollX = 0;
   public byte animFrame = 0;
   public byte pulseFrame = 1;
   /**
    * Horizontal wobble for the rising letter on ending screen 7, indexed by animFrame, so
    * animFrame must stay in 0..23.
    */
   public byte[] waveOffsets = new byte[]{1, 2, 3, 4, 2, 0, -2, -4, -1, 2, 5, 8, 4, 0, -4, -8, -2, 4, 10, 16, 8, 0, -8, -16};
   /**
    * Visibility of the eight main-menu items; items 1 to 5 start enabled, which matches
    * enabledCount 5, and the constructor then enables item 7.
    */
   public boolean[] menuEnabled = new boolean[]{false, true, true, true, true, true, false, false};
   private byte enabledCount = 5;
   public byte selectedIndex = 1;
   public byte speedMultiplier = 2;
   private TileMap background;
   private TileMap wallMap;
   public Sprite player;
   // x, y, type
   public short[][] decorations = new short[6][3];
   private Font font;
   /**
    * Frame counts of the 13 character animations; they add up to 32, the number of
    * Layout.groupFrames rows that loadResources hands out in order.
    */
   static byte[] charCounts = new byte[]{(byte)1, (byte)1, (byte)1, (byte)1, (byte)3, (byte)2, (byte)4, (byte)3, (byte)3, (byte)2, (byte)6, (byte)2, (byte)3};
   Animation[] frames;
   // constants for indexing animation arrays
   byte charBase = -128;
   /**
    * Each base plus 128 gives an index into frames: chars 0..12, blocks 13..29, clouds 30..31,
    * player 32, pipe 33, gem 34, door 35, key 36, ball 37, letters 38..41, coin 42.
    */
   byte blockBase = -115;
   /**
    * spriteBase + 128 is 26, the same entry as block 13, so the decoration and falling-sprite
    * kinds 0..3 reuse the last four block animations.
    */
   byte spriteBase = -102;
   byte cloudBase = -98;
   byte playerBase = -96;
   byte pipeBase = -95;
   byte gemBase = -94;
   byte doorBase = -93;
   byte keyBase = -92;
   byte ballBase = -91;
   byte letterBase = -90;
   byte coinBase = -86;
   /**
    * Loaded images in the order of the names array in loadResources; an entry stays null if its
    * file failed to load.
    */
   Image[] images;

   /**
    * Image bases on the same +128 convention: 0 font, 1 hand, 2 ice, 3 boy, 4 snow, matching the
    * names array.
    */
   byte textureBase = -128;
   byte backgroundBase = -127;
   byte spriteTileBase = -126;
   byte frameTypeBase = -125;
   byte wallBase = -124;


   /**
    * Switching to full screen before the first paint gives the fixed 128x160 coordinates used
    * throughout paint; enabling item 7 raises enabledCount from 5 to 6.
    */
   public GameCanvas(Valentinca midlet) {
      this.midlet = midlet;
      this.setFullScreenMode(true);
      this.enableOption((byte)7);
   }

   /**
    * GameState receives this canvas, and Layout.init is given the same 128x160 size that paint
    * hardcodes; GameState.start runs only after both are set up.
    */
   public final void startGame() {
      this.gameState = new GameState(this);
      Layout.init(128, 160);
      this.gameState.start();
   }

   /**
    * Fills slot 14 of LevelData.borderTiles with a ring of x by y tiles in the same row-major
    * order in which buildLevelBoard reads ring cells. The top row is entries 0..x-1, each middle
    * row adds a left and a right entry, and the bottom row is the last x entries. For example, x=4
    * and y=3 gives 10 entries: top 0..3, middle 4 and 5, bottom 6..9, with corners at 0, 3, 6 and
    * 9.
    */
   private void fillBorder(byte x, byte y) {
      // The ring holds 2x+2y-4 cells, because the four corners would otherwise be counted twice.
      byte numElements = (byte)((x + y) * 2 - 4);
      LevelData.borderTiles[14]=new byte[numElements];
      for(byte i = 1; i < x-1; i++) {
         LevelData.borderTiles[14][i] = LevelData.edgeTop;
         LevelData.borderTiles[14][numElements-i-1] = LevelData.edgeBottom;
      }
      for(byte j = 0; j < y-2; j++) {
         LevelData.borderTiles[14][x + 2*j] = LevelData.edgeLeft;
         LevelData.borderTiles[14][x + 2*j + 1] = LevelData.edgeRight;
      }
      LevelData.borderTiles[14][0] = LevelData.cornerTopLeft;
      LevelData.borderTiles[14][x-1] = LevelData.cornerTopRight;
      LevelData.borderTiles[14][numElements - x] = LevelData.cornerBottomLeft;
      LevelData.borderTiles[14][numElements - 1] = LevelData.cornerBottomRight;
   }

   public final void run() {
      // The phase guard makes this setup run only once: 0 means not started, 1 means loading, 2
      // means ready.
      if (this.phase == 0 ) {
         this.phase = 1;
         this.loadResources();
         // The rules text fills the shared line buffers here, and states 4 and 13 draw them later
         // through drawWrappedLines.
         this.wrapText(StringTable.strings[StringTable.rulesText], Layout.textLeft, Layout.textRight);
         // Screen height divided by line pitch, minus three rows left for the title and footer; a
         // pitch of 10 pixels, for example, gives 16 - 3 = 13 lines.
         this.visibleLines = (byte)(160 / (Layout.glyphHeight + Layout.lineSpacing) - 3);
         // The font has to exist before buildMessageText, which measures every word with it.
         this.font = Font.getFont(64,0,0);
         this.buildMessageText();
         // Rows of the two-column table on screen 9, two fewer than visibleLines because the table
         // also has column headings.
         this.menuRows = (byte)(160 / (Layout.glyphHeight + Layout.lineSpacing) - 5);

         // border tiles of the menu background
            this.fillBorder((byte)(Layout.menuBoardWidth + 2), (byte)(Layout.menuBoardHeight + 2));
         // Index 14 selects the ring that fillBorder just built, two tiles larger than the menu
         // board in each direction to match the ring buildLevelBoard draws around the board.
         this.background = this.buildLevelBoard(14, Layout.menuBoardWidth, Layout.menuBoardHeight,true);
            this.player = new Sprite(this.playerBase,(byte)12,this);

         // one row of tiles drawn under the sky on the ending screens
         byte wallCount = (byte)(127 / Layout.tileSize + 2);
            // A single row of wallCount tiles, enough to cover 128 pixels plus overlap: 16-pixel
            // tiles give 127/16 + 2 = 9 tiles.
            this.wallMap = new TileMap(wallCount, (byte)1, (byte)(this.blockBase + 6), (byte)1, Layout.tileSize, Layout.tileSize,this);
         for (byte i = 0; i<wallCount; i++) {
               this.wallMap.setTile(i, (byte)0, (byte)1);
         }

         // Drawing code that depends on frames, background and wallMap must wait until the phase
         // reaches 2.
         this.phase=2;
      }
   }

   private void loadResources() {
      // Frees memory before the images are loaded one by one, with another collection after each
      // load.
      System.gc();

      String[] names = new String[]{"font", /*0*/ "hand", /*1*/ "ice", /*2*/ "boy", /*3*/ "snow" /*4*/};
      this.images = new Image[names.length];
      String p = "/";
         for(int i=0; i<names.length; i++) {
            try {
            // A failed load is ignored and leaves the entry null; drawImageRegion later skips null
            // images, so missing art draws nothing.
            this.images[i] = Image.createImage(p + names[i] + ".png");
         } catch(Exception e) {}
         System.gc();
      }

      // 44 entries, which covers the highest base index in use (coin at 42).
      this.frames = new Animation[44];

      int sortedImg = this.charBase + 128;
      // Because charBase + 128 is 0, sortedImg is both the frames index and the charCounts index,
      // so animation i is created with charCounts[i] frame slots.
      for(int i = 0; i<13; i++ ) this.frames[sortedImg+i] = new Animation(this.spriteTileBase, charCounts[i], this);

      int f = 0;
      // The 32 group frames are dealt out in order: f counts the frames given to the current
      // animation, and when it reaches that animation's count the next animation takes over. The
      // first four animations get one frame each, the fifth gets three, and so on.
      for(int i=0; i<32; i++) {
         this.frames[sortedImg].addFrame(
            Layout.groupFrames[i][0],
            Layout.groupFrames[i][1],
            Layout.groupFrames[i][2],
            Layout.groupFrames[i][3],
            Layout.groupFrames[i][4],
            Layout.groupFrames[i][5]);
         f++;
         if(f >= charCounts[sortedImg]) {
            f=0;
            sortedImg++;
         }
      }

         // Each of the 17 block animations has one frame taken from the matching
         // Layout.blockFrames row; entries 13..16 are also reached through spriteBase.
         for (int i=0; i<17; i++) {
         this.frames[this.blockBase + i + 128] = new Animation(this.wallBase, (byte)1, this);
         this.frames[this.blockBase +i + 128].addFrame(
            Layout.blockFrames[i][0],
            Layout.blockFrames[i][1],
            Layout.blockFrames[i][2],
            Layout.blockFrames[i][3],
            Layout.blockFrames[i][4],
            Layout.blockFrames[i][5]);
         }

         for (int i=0; i<2; i++) {
         this.frames[this.cloudBase + i + 128] = new Animation(this.backgroundBase, (byte)1, this);
         this.frames[this.cloudBase + i + 128].addFrame(
            Layout.cloudFrames[i][0],
            Layout.cloudFrames[i][1],
            Layout.cloudFrames[i][2],
            Layout.cloudFrames[i][3],
            Layout.cloudFrames[i][4],
            Layout.cloudFrames[i][5]);
         }

         // The single-frame animations from player to coin all take their frames from the image at
         // frameTypeBase.
         this.frames[this.playerBase + 128] =  new Animation(this.frameTypeBase, (byte)1, this);
      this.frames[this.playerBase + 128].addFrame(Layout.playerFrame[0], Layout.playerFrame[1], Layout.playerFrame[2], Layout.playerFrame[3], Layout.playerFrame[4], Layout.playerFrame[5]);

         this.frames[this.pipeBase + 128] =  new Animation(this.frameTypeBase,(byte)1, this);
      this.frames[this.pipeBase + 128].addFrame(Layout.pipeFrame[0], Layout.pipeFrame[1], Layout.pipeFrame[2], Layout.pipeFrame[3], Layout.pipeFrame[4], Layout.pipeFrame[5]);

         this.frames[this.gemBase + 128] = new Animation(this.frameTypeBase, (byte)1, this);
         this.frames[this.gemBase + 128].addFrame(Layout.gemFrame[0], Layout.gemFrame[1], Layout.gemFrame[2], Layout.gemFrame[3], Layout.gemFrame[4], Layout.gemFrame[5]);

         this.frames[this.doorBase + 128] = new Animation(this.frameTypeBase,(byte)1, this);
         this.frames[this.doorBase+128].addFrame(Layout.doorFrame[0], Layout.doorFrame[1], Layout.doorFrame[2], Layout.doorFrame[3], Layout.doorFrame[4], Layout.doorFrame[5]);

         this.frames[this.keyBase + 128] =  new Animation(this.frameTypeBase, (byte)1, this);
         this.frames[this.keyBase+128].addFrame(Layout.keyFrame[0], Layout.keyFrame[1], Layout.keyFrame[2], Layout.keyFrame[3], Layout.keyFrame[4], Layout.keyFrame[5]);

         this.frames[this.ballBase + 128] =  new Animation(this.frameTypeBase, (byte)1, this);
         this.frames[this.ballBase+128].addFrame(Layout.ballFrame[0], Layout.ballFrame[1], Layout.ballFrame[2], Layout.ballFrame[3], Layout.ballFrame[4], Layout.ballFrame[5]);

         this.frames[this.coinBase + 128] =  new Animation(this.frameTypeBase,(byte)1, this);
         this.frames[this.coinBase+128].addFrame(Layout.coinFrame[0], Layout.coinFrame[1], Layout.coinFrame[2], Layout.coinFrame[3], Layout.coinFrame[4], Layout.coinFrame[5]);

         for (int i=0; i<4; i++) {
         this.frames[this.letterBase + i + 128] = new Animation(this.frameTypeBase,(byte)1, this);
         this.frames[this.letterBase + i + 128].addFrame(Layout.letterFrames[i][0], Layout.letterFrames[i][1], Layout.letterFrames[i][2], Layout.letterFrames[i][3], Layout.letterFrames[i][4], Layout.letterFrames[i][5]);
         }

         System.gc();
   }

   /**
    * Maps a character to a glyph index in the font image. Cyrillic code points above 1000 are
    * first shifted by 848, so 1040 becomes 192. Lowercase letters and shifted values above 223
    * then move down by 0x20. Letters map to 0..25 for A..Z and from 0 upward for the shifted range
    * (1072 goes to 224, then 192, then 0). Digits map to 32..41, listed punctuation to fixed
    * slots, space to 47, and any other character to 45.
    */
   private short charToGlyph(char c) {
      if (c > 1000) c-=848;
      if (c > 223 || (c >= 97 && c <= 122) ) c-=0x20;
      if(c >= 192) return (short)(c-192);
      if(c >= 65 && c <= 90) return (short)(c-65);
      if(c >= 48 && c <= 57) return (short)(c-16);
      if(c >= 39 && c <= 43) return (short)(c+11);
      if(c == 46) return 42;
      if(c == 44) return 43;
      if(c == 58) return 44;
      if(c == 33) return 46;
      if(c == 32) return 47;
      if(c == 60) return 48;
      if(c == 62) return 49;
      if(c == 35) return 55;
      if(c == 37) return 56;
      if(c == 63) return 57;
      if(c == 36) return 58;
      if(c == 124) return 59;
      return 45;
   }

   /**
    * Draws s glyph by glyph from the font image and returns its pixel width. align 1 centres the
    * text on col, 2 right-aligns it to col, and any other value starts it at col. When yellow is
    * set, the glyph rows are read Layout.highlightOffset lower in the image. The length is held in
    * a byte, so strings are expected to be shorter than 128 characters.
    */
   private short drawText(Graphics g, String s, short col, short y, byte align, boolean yellow) {
      byte length = (byte)s.length();
      short width = 0;
      byte offset = 0;
      if (yellow) offset = 1;
      // Starting at minus one spacing makes the total count spacing only between glyphs: two
      // glyphs of width 5 with spacing 1 give -1 + 6 + 6 = 11.
      width = (short)(-Layout.glyphSpacing);
      for(byte i = 0; i < length; i++) {
         width += Layout.glyphWidths[charToGlyph(s.charAt(i))] + Layout.glyphSpacing ;
      }

      short col2;
      if (align == 1) col2 = ((short)(col - width / 2));
      else if (align == 2) col2 = (short)(col - width);
      else col2 = col;

      for (byte i = 0; i < length; i++) {
         short glyph = charToGlyph(s.charAt(i));
         short w = (short)Layout.glyphWidths[glyph];
         this.drawImageRegion(g,
                    this.images[this.textureBase+ 128],
                    Layout.glyphX[glyph],
                    Layout.highlightOffset * offset + Layout.glyphY[glyph],
                    w,
                    Layout.glyphHeight,
                    0,
                    col2,
            y,
            0);
         col2 = (short)(col2 + w + Layout.glyphSpacing);
      }

      // paint uses this width to mark the HUD text as dirty so that the next partial redraw clears
      // it.
      return width;
   }

   /**
    * Draws up to lines wrapped lines starting at scrollTop, one line pitch apart. Each line is
    * placed at (x + width - lineWidth) / 2, which centres it when x is 0 and gives an approximate
    * centre for other small x. Lines past lineCount are skipped and do not advance y.
    */
   private void drawWrappedLines(Graphics g, byte lines, short x, short y, short width, boolean yellow) {
      short currentY = y;
      int offset = 0;
      if(yellow) offset = 1;

      for(byte i = 0; i < lines; i++) {
         byte lIndex;
         if((lIndex = (byte)(this.scrollTop + i)) < this.lineCount) {
            short currentX = (short)((x + width - this.lineWidths[lIndex]) / 2);
            for(byte j = 0; j < this.lineWordCounts[lIndex]; j++) {
               short glyph = this.lineWords[lIndex][j];
               short w = (short) Layout.glyphWidths[glyph];
               this.drawImageRegion(g,
                              this.images[this.textureBase + 128],
                              Layout.glyphX[glyph],
                              Layout.highlightOffset * offset + Layout.glyphY[glyph],
                              w,
                              Layout.glyphHeight,
                              0,
                              currentX,
                              currentY,
                              0);
               currentX = (short)(currentX + w + Layout.glyphSpacing);
            }
            currentY = (short)(currentY + Layout.glyphHeight + Layout.lineSpacing);
         }
      }
   }

   /**
    * Draws the system-font lines from buildMessageText, starting at scrollTop and centred on x 64
    * with anchor 17 (HCENTER|TOP); the caller sets the font and colour first.
    */
   private void drawTextLines(Graphics g, short y) {
      for(byte i = 0; i < this.rowsOnScreen; i++) {
         byte lIdx;
         if((lIdx = (byte)(this.scrollTop + i)) < this.lastLine) {
            g.drawString(this.textLines[lIdx], 64, y, 17);
            y += this.font.getHeight();
         }
      }

   }

   /**
    * Draws each wrapped line as two columns centred on x1 and x2. The left part is the first glyph
    * when glyph 1 is a space (index 47) and the first two glyphs otherwise. The glyph at index mid
    * is skipped as the separator, and the rest goes to the right column. For example, "7 ABC" puts
    * "7" on the left and "ABC" on the right.
    */
   private void drawCenteredLines(Graphics g, byte lines, short x1, short x2, short y) {
      short currentY = y;
      for(byte i = 0; i < lines; i++) {
         byte lIndex;
         if((lIndex = (byte)(this.scrollTop + i)) < this.lineCount) {
            if (this.lineWordCounts[lIndex] > 0) {
               int mid;
               if (this.lineWords[lIndex][1] == 47) mid = 1;
               else mid = 2;

               short totalWidth = (short)(-Layout.glyphSpacing);
               byte j;
               short glyph;
               for(j = 0; j < mid; j++) {
                  glyph = this.lineWords[lIndex][j];
                  totalWidth = (short)(totalWidth + Layout.glyphWidths[glyph] + Layout.glyphSpacing);
               }

               short currentX = (short)(x1 - totalWidth / 2);
               for(j = 0; j < mid; j++) {
                  glyph = this.lineWords[lIndex][j];
                  short w = (short) Layout.glyphWidths[glyph];
                  this.drawImageRegion(g,
                                 this.images[this.textureBase + 128],
                                 Layout.glyphX[glyph],
                                 Layout.glyphY[glyph],
                                 w,
                                 Layout.glyphHeight,
                                 0,
                                 currentX,
                                 currentY,
                                 0);
                  currentX = (short)(currentX + w + Layout.glyphSpacing);
               }

               totalWidth = (short)(-Layout.glyphSpacing);
               for(j = (byte)(mid + 1); j < this.lineWordCounts[lIndex]; j++) {
                  glyph = this.lineWords[lIndex][j];
                  totalWidth = (short)(totalWidth + Layout.glyphWidths[glyph] + Layout.glyphSpacing);
               }

               currentX = (short)(x2 - totalWidth / 2);
               for(j = (byte)(mid + 1); j < this.lineWordCounts[lIndex]; j++) {
                  glyph = this.lineWords[lIndex][j];
                  short w = (short) Layout.glyphWidths[glyph];
                  this.drawImageRegion(g,
                                 this.images[this.textureBase + 128],
                                 Layout.glyphX[glyph],
                                 Layout.glyphY[glyph],
                                 w,
                                 Layout.glyphHeight,
                                 0,
                                 currentX,
                                 currentY,
                                 0);
                  currentX = (short)(currentX + w + Layout.glyphSpacing);
               }
            }

            currentY = (short)(currentY + Layout.glyphHeight + Layout.lineSpacing);
         }
      }

   }

   /**
    * Toggles between two source rows every 10 GameState ticks and draws the bar 2 pixels in from
    * the bottom-right corner.
    */
   private void drawBlinkingBar(Graphics g) {
      int size = Layout.blinkSize;
      this.drawImageRegion(g,
                     this.images[this.wallBase + 128],
                     Layout.blinkSrcX,
                     (int)(Layout.blinkSrcY + size * (this.gameState.ticks / 10L % 2L)),
                     2 * size,
                     size,
                     0,
                     128 - 2 * size - 2,
                 160 - size - 2,
                 0);
   }

   /**
    * The x position and animation kind come from row i, but the y position comes from row (i +
    * offset) mod n, so a non-zero offset reorders the heights; screen 9 passes 4 and the menus
    * pass 0.
    */
   private void drawDecorations(Graphics g, byte offset) {
      byte n = (byte)Layout.decorationData.length;
      for(byte i=0; i < n; i++) {
         this.frames[128 + this.spriteBase + Layout.decorationData[i][2]].draw(g,
                                                               Layout.decorationData[i][0],
                                                               Layout.decorationData[(i + offset)%n][1]);
      }
   }

   /**
    * Draws the screen selected by gameState.state. It does nothing until startGame has created
    * gameState, and it returns early again after releaseScreen clears it.
    */
   public final void paint(Graphics g) {
      if (this.gameState == null) return;

      // A change of state forces a full redraw, because the partial paths in states 6 and 12 only
      // draw over what is already on screen.
      if (this.gameState.state != this.lastState) {
         this.lastState = this.gameState.state;
         this.needsRedraw = true;
      }

      switch(this.gameState.state) {
         case 0:
         case 15:
            if (this.gameState.state == 0) {
               g.setColor(50);
            } else {
               g.setColor(16777215);
            }
            g.fillRect(0, 0, 128, 160);
            // The logo is centred on the 128x160 screen using its own size.
            int logoWidth = this.gameState.logo.getWidth();
            int logoHeight = this.gameState.logo.getHeight();
            this.drawImageRegion(g, this.gameState.logo, 0, 0, logoWidth, logoHeight, 0, (128 - logoWidth) / 2, (160 - logoHeight) / 2, 0);
            break;

         case 1:
            this.drawImageRegion(g, this.gameState.splash, 0, 0, 128, 160, 0, 0, 0, 0);
            break;

         case 2:
            // Draw main menu
            if (this.needsRedraw) {
               g.setColor(14026);
               g.fillRect(0, 0, 128, 160);
               this.background.draw(g, 0, 0);
               this.drawDecorations(g, (byte)0);
               this.frames[this.playerBase + 128].draw(g, 93, 160 - Layout.playerBottom);
            }
            // Spreads enabledCount items evenly over Layout.menuHeight with equal gaps above,
            // between and below. For example, a height of 100 with 5 items of height 10 gives gaps
            // of (100 - 50) / 6 = 8.
            short spacing = (short)((Layout.menuHeight - this.enabledCount * Layout.glyphHeight) / (this.enabledCount + 1));
            // The block height leaves out the last gap, so rowY centres exactly the items and the
            // gaps between them.
            short blockHeight = (short)((short)(this.enabledCount * (spacing + Layout.glyphHeight) - spacing));
            short rowY = (short)((160 - blockHeight) / 2);

            // Only enabled items take up a row, so disabling an item closes the gap instead of
            // leaving a hole.
            for(byte item = 0; item < 8; item++) {
               if (this.menuEnabled[item]) {
                  this.drawText(g, StringTable.strings[StringTable.menuItems + item], (short)64, rowY, (byte)1, item == this.selectedIndex);
                  if (item == this.selectedIndex) {
                     // Picks one of the letter animations from the glyph height and pulseFrame,
                     // and draws it on both sides of the selected item, markerOffset pixels either
                     // side of centre.
                     byte markerFrame = (byte)(128 + this.letterBase + (Layout.glyphHeight - 10) + this.pulseFrame);
                     byte markerX = (byte)((128 - this.frames[markerFrame].getWidth()) / 2);
                     this.frames[markerFrame].draw(g, markerX - Layout.markerOffset, rowY + Layout.lineSpacing/2);
                     this.frames[markerFrame].draw(g, markerX + Layout.markerOffset, rowY + Layout.lineSpacing/2);
                  }

                  rowY = (short)(rowY + spacing + Layout.glyphHeight);
               }
            }
            break;

         case 3:
            g.setColor(14026);
            g.fillRect(0, 0, 128, 160);
            this.background.draw(g, 0, 0);
            this.drawDecorations(g, (byte)0);
               this.drawWrappedLines(g, this.menuCount, (short)1, (short)((160 - 3*(Layout.glyphHeight+Layout.lineSpacing)) / 2), (short)127, false);
            // The level number is shown between angle glyphs and highlighted when selection is 0;
            // the play label is highlighted when selection is 1.
            this.drawText(g, "< "+Integer.toString(this.levelNumber)+" >", (short)64, (short)((160 + Layout.glyphHeight+Layout.lineSpacing) / 2), (byte)1, this.gameState.selection == 0);
            this.drawText(g, StringTable.strings[StringTable.playLabel], (short)64, (short)(160 - Layout.glyphHeight - 1), (byte)1, this.gameState.selection == 1);
            break;

         case 4: // drawing rules
            g.setColor(14026);
            g.fillRect(0, 0, 128, 160);
            this.background.draw(g, 0, 0);
            this.drawDecorations(g, (byte)0);
            this.drawText(g, StringTable.strings[StringTable.rulesTitle], (short)64,(short) 0, (byte)1,false);
            this.drawWrappedLines(g, this.visibleLines, Layout.textLeft, Layout.textTop, Layout.textRight, false);
            this.drawText(g, StringTable.strings[StringTable.backLabel], (short)64, (short)(160 - Layout.glyphHeight - 1), (byte)1, true);
            break;

         case 5:
            // Draw "Loading..." message
            this.drawText(g, "загрузка", (short)64, (short)(Layout.glyphHeight+Layout.lineSpacing), (byte)1, true);
            break;

         case 6:
            // A full redraw clears the screen and draws the whole board and the falling sprites;
            // needsRedraw is cleared only in this state.
            if (this.needsRedraw) {
               g.setColor(14026);
               g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
               this.boardMap.draw(g, 0, 0);
               for(byte fi = 0; fi < this.fallingCount; fi++) {
                  this.fallingSprites[fi].draw(g);
               }

               this.needsRedraw = false;
            } else {
               // The partial path clears only the board area, widened 2 pixels on each side and
               // one extra tile tall, and redraws the tiles that were marked dirty; falling
               // sprites are not redrawn here.
               g.setColor(14026);
               g.fillRect(this.boardX - 2, this.boardY, Grid.width * Layout.tileSize + 4, (Grid.height + 1) * Layout.tileSize + 2);
               this.boardMap.drawDirty(g, 0, 0);
            }

            // Each path sprite is given the direction values of its own cell and of the next cell,
            // wrapping at the end of the path; pathLength must be non-zero here.
            for(int pi = 0; pi < this.pathLength; pi++) {
               this.pathSprites[pi].draw(g, this.pathDirs[(pi + 1) % this.pathLength], this.pathDirs[pi]);
            }

            byte dx = this.pathDirs[(Grid.playerIndex + 1) % this.pathLength];
            byte dy = this.pathDirs[Grid.playerIndex];
            this.player.draw(g, dx, dy);
            // The coin is drawn at the player position offset by the player's direction values
            // while bonusCell is set and the bonus has not been taken.
            if (GameState.bonusCell > -1 && GameState.bonusTaken == 0) {
               // draw the bonus while it has not been taken
               this.frames[this.coinBase + 128].draw(g, this.player.getX() + dx, this.player.getY() + dy);
            }
            // Marks the top pixel row of the board area for the next partial redraw.
            this.boardMap.markDirty(this.boardX - 2, this.boardY, Grid.width * Layout.tileSize + 4, 1);
            // While a cell has moved, the cursor is drawn with the directions of that cell and of
            // the previous one; adding pathLength before the modulus keeps the index non-negative
            // when movedIndex is a multiple of it.
            if (Grid.movedIndex > 0) {
               this.cursorSprite.draw(g, this.pathDirs[Grid.movedIndex % this.pathLength], this.pathDirs[(Grid.movedIndex + this.pathLength - 1) % this.pathLength]);
            } else {
               this.cursorSprite.draw(g);
            }

            // The remaining time is recomputed on every paint from deadlineMillis, and its width
            // is marked dirty so the next frame clears the old digits.
            short hudWidth = this.drawText(g, "#"+this.formatTime(this.deadlineMillis - System.currentTimeMillis()), (short)(Layout.hudTimeX + 1),(short)0, (byte)0, true);
            this.boardMap.markDirty(Layout.hudTimeX, 0, hudWidth, Layout.glyphHeight);
            this.drawText(g, "$"+this.padNumber(this.levelNumber, 2), (short)Layout.hudLevelX, (short)0, (byte)0, true);
            // Moves are padded to four digits and the level to two, so the HUD text keeps a steady
            // width.
            hudWidth = this.drawText(g, "|"+this.padNumber(this.moveCount, 4), (short)Layout.hudMovesX, (short)0, (byte)0, true);
            this.boardMap.markDirty(Layout.hudMovesX, 0, hudWidth, Layout.glyphHeight);
            if (this.showInfo) {
               this.drawInfo(g);
            }

            if (this.showNote) {
               this.drawNote(g);
            }

            this.drawBlinkingBar(g);
            break;

         case 7:
            g.setColor(15330303);
            g.fillRect(0, 0, 128, Layout.tileSize * Layout.skyRows);
            g.setColor(14026);
            g.fillRect(0, Layout.tileSize * Layout.skyRows, 128, 160 - Layout.tileSize * Layout.skyRows);
            this.wallMap.draw(g, 0, Layout.tileSize * Layout.skyRows);
            for (byte di = 0; di < 6; di++) {
                  this.frames[this.spriteBase+128 + this.decorations[di][2]].draw(g, this.decorations[di][0], this.decorations[di][1]);
               }
            // On this ending screen the player is drawn with scrollX as its first direction
            // argument, and the rising letter appears only once scrollX is 0 or less.
            this.player.draw(g, this.scrollX, 0);
            this.frames[this.doorBase + 128].draw(g, 54, 4 + Layout.tileSize * (Layout.skyRows - 1));
            // animFrame / 8 picks letter animation 1, 2 or 3 for frames 0..23, and the letter
            // moves up 2 pixels per frame while waveOffsets swings it sideways.
            if (this.scrollX <= 0) this.frames[this.letterBase + 129 + this.animFrame / 8].draw(g, 64 + this.waveOffsets[this.animFrame], Layout.tileSize * (Layout.skyRows - 1) - animFrame * 2 );
            this.drawWrappedLines(g, (byte)2, (short)0, (short)(0), (short)128, true);
            this.drawText(g, StringTable.strings[StringTable.footerLabel], (short)64, (short)(160 - Layout.glyphHeight), (byte)1, true);
            break;

         case 8:
            g.setColor(15330303);
            g.fillRect(0, 0, 128, 160);
            this.drawText(g, StringTable.strings[StringTable.messageText], (short)64, (short)(160/2), (byte)1, false);
            break;

            case 9:
               g.setColor(15330303);
               g.fillRect(0, 0, 128, 160);
               this.drawDecorations(g, (byte)4);
               this.drawText(g, StringTable.strings[StringTable.tableTitle], (short)64, (short)1, (byte)1, false);
               this.drawText(g, StringTable.strings[StringTable.leftColumnTitle], (short)42, (short)(3*(Layout.glyphHeight+Layout.lineSpacing)/2), (byte)1, false);
               this.drawText(g, StringTable.strings[StringTable.rightColumnTitle], (short)85, (short)(3*(Layout.glyphHeight+Layout.lineSpacing)/2), (byte)1, false);
               this.drawText(g, StringTable.strings[StringTable.backLabel], (short)64, (short)(160 - Layout.glyphHeight - 1), (byte)1, true);
               // The two columns are centred on x 42 and x 85, under the column titles drawn at
               // the same positions.
               this.drawCenteredLines(g, this.menuRows, (short)42, (short)85, (short)(5*(Layout.glyphHeight+Layout.lineSpacing)/2));
            break;

         case 10:
            // Drawing settings menu
               g.setColor(14026);
               g.fillRect(0, 0, 128, 160);
               this.background.draw(g, 0, 0);
               this.drawDecorations(g, (byte) 0);
               this.drawText(g, StringTable.strings[StringTable.settingsTitle],(short)64, (short)0, (byte)1, false);
               this.drawText(g, StringTable.strings[StringTable.modeLabel], (short)64,(short)((160 - 5 * (Layout.glyphHeight + Layout.lineSpacing)) / 2), (byte)1, false);
               // The mode text is the string right after modeLabel in StringTable, offset by
               // speedMultiplier.
               this.drawText(g, StringTable.strings[StringTable.modeLabel+this.speedMultiplier], (short)64,(short)((160 - 3 * (Layout.glyphHeight + Layout.lineSpacing)) / 2), (byte)1, this.gameState.selection == 0);
               this.drawText(g, StringTable.strings[StringTable.soundLabel], (short)64,(short)((160 + (Layout.glyphHeight + Layout.lineSpacing)) / 2), (byte)1, false);
               this.drawText(g, GameState.soundText, (short)64,(short)((160 + 3 * (Layout.glyphHeight + Layout.lineSpacing)) / 2), (byte)1, this.gameState.selection == 1);
               // Back is highlighted when selection is the last of itemCount entries.
               this.drawText(g, StringTable.strings[StringTable.backLabel], (short)64, (short)(160 - Layout.glyphHeight - 1), (byte)1, this.gameState.selection + 1 == this.gameState.itemCount);
            break;

         case 11:
            g.setColor(15330303);
            g.fillRect(0, 0, 128, Layout.tileSize * Layout.skyRows);
            g.setColor(14026);
            g.fillRect(0, Layout.tileSize * Layout.skyRows, 128, 160 - Layout.tileSize * Layout.skyRows);
            this.wallMap.draw(g, 0, Layout.tileSize * Layout.skyRows);
            for (byte di = 0; di < 6; di++) {
                  this.frames[this.spriteBase+128 + this.decorations[di][2]].draw(g, this.decorations[di][0], this.decorations[di][1]);
               }
            this.player.draw(g);
            this.frames[this.doorBase + 128].draw(g, 89, 4 + Layout.tileSize * (Layout.skyRows - 1));
            this.frames[this.letterBase + 128].draw(g, 44, Layout.tileSize * (Layout.skyRows-2));
            this.drawWrappedLines(g, (byte)2, (short)0, (short)(0), (short)128, true);
            this.drawText(g, StringTable.strings[StringTable.footerLabel], (short)64, (short)(160 - Layout.glyphHeight), (byte)1, true);
            break;

         case 12:
            if (this.needsRedraw) {
               g.setColor(14026);
               g.fillRect(0, 0, 128, 160);
               this.background.draw(g, 0, 0);
               this.drawDecorations(g, (byte)0);
               // The two question lines sit one line pitch above and at the vertical middle (y
               // 80); the soft labels are inset by the width of glyph 0 from each edge.
               this.drawText(g, StringTable.strings[StringTable.questionLine1], (short)64, (short)(80-(Layout.glyphHeight+Layout.lineSpacing)), (byte)1, false);
               this.drawText(g, StringTable.strings[StringTable.questionLine2], (short)64, (short)(80), (byte)1, false);
               this.drawText(g, StringTable.strings[StringTable.leftSoftLabel], (short)(Layout.glyphWidths[0]), (short)(160 - Layout.glyphHeight - 1), (byte)0, true);
               this.drawText(g, StringTable.strings[StringTable.rightSoftLabel], (short)(128-Layout.glyphWidths[0]), (short)(160 - Layout.glyphHeight - 1), (byte)2, true);
            }
            break;
         case 13: // drawing help in game
            g.setColor(14026);
            g.fillRect(0, 0, 128, 160);
            this.background.draw(g, 0, 0);
            this.drawDecorations(g, (byte)0);
            this.drawText(g, StringTable.strings[StringTable.helpTitle], (short)64, (short)0, (byte)1, false);
            this.drawText(g, StringTable.strings[StringTable.footerLabel], (short)64, (short)(160 - Layout.glyphHeight - 1), (byte)1, true);
            this.drawWrappedLines(g, this.visibleLines, Layout.textLeft, Layout.textTop, Layout.textRight, false);
            break;
         case 14:
            g.setColor(14026);
            g.fillRect(0, 0, 128, 160);
            this.background.draw(g, 0, 0);
            this.drawDecorations(g, (byte)0);
            this.frames[this.playerBase + 128].draw(g, 93, 160 - Layout.playerBottom);
            this.drawText(g, StringTable.strings[StringTable.questionText], (short)64, (short)((160 - Layout.glyphHeight - Layout.lineSpacing) / 2), (byte)1, false);
            this.drawText(g, StringTable.strings[StringTable.leftSoftLabel], (short)(Layout.glyphWidths[0]), (short)(160 - Layout.glyphHeight - 1), (byte)0, true);
            this.drawText(g, StringTable.strings[StringTable.rightSoftLabel], (short)(128 - Layout.glyphWidths[0]), (short)(160 - Layout.glyphHeight - 1), (byte)2, true);
            break;
         case 16:
            g.setColor(14026);
            g.fillRect(0, 0, 128, 160);
            this.background.draw(g, 0, 0);
            this.drawDecorations(g, (byte)0);
            this.frames[this.playerBase + 128].draw(g, 93, 160 - Layout.playerBottom);
            this.drawText(g, StringTable.strings[StringTable.smsTitle], (short)64, (short)0, (byte)1, false);
            g.setFont(this.font);
            g.setColor(10016511);
            // drawTextLines relies on the font and colour set just before it.
            this.drawTextLines(g, Layout.textTop);
            this.drawText(g, StringTable.strings[StringTable.leftSoftLabel], (short)(Layout.glyphWidths[0]), (short)(160 - Layout.glyphHeight - 1), (byte)0, true);
            this.drawText(g, StringTable.strings[StringTable.rightSoftLabel], (short)(128 - Layout.glyphWidths[0]), (short)(160 - Layout.glyphHeight - 1), (byte)2, true);
            break;
         default:
      }

   }

   private void drawInfo(Graphics g) {
      g.setColor(16711680);
      g.drawString(this.infoLine1, Layout.hudTimeX, Layout.hudY+20, 0);
      g.drawString(this.infoLine2, Layout.hudTimeX, Layout.hudY+40, 0);
   }

   private void drawNote(Graphics g) {
      g.setColor(16711680);
      g.drawString(this.infoLine3, Layout.hudTimeX, Layout.hudY+60, 0);
   }

   /**
    * Hands the newest pending key to the caller and clears it, returning 0 if nothing was pressed
    * since the last call. It shares the canvas lock with keyPressed so that key and flag are read
    * and cleared together.
    */
   public final synchronized int consumeKey() {
      if(this.keyPending > 0) {
         this.keyPending = 0;
         return this.pendingKey;
      } else {
         return 0;
      }
   }

   public final void releaseScreen() {
      this.gameState.stop();
      this.gameState = null;
      this.cache.release();
      this.cache = null;
   }

   /**
    * Maps a raw key into the game's codes: 1 up, 2 down, 3 left, 4 right, 5 fire or key 0, 6 for
    * -6/6 and '*' (42), 7 for -7/7 and '#' (35), and 0 for anything else. keyPending is set even
    * when the mapped code is 0.
    */
   protected final synchronized void keyPressed(int key) {
      this.keyPending = 1;
      if(key != -6 && key != 6) {
         if(key != -7 && key != 7) {
            if(key == 0) {
               this.pendingKey = 5;
               return;
            }

            if(key == 42) {
               this.pendingKey = 6;
               return;
            }

            if(key == 35) {
               this.pendingKey = 7;
               return;
            }

            // Any key not handled above goes through the standard game-action mapping, where UP 1,
            // LEFT 2, RIGHT 5, DOWN 6 and FIRE 8 are the MIDP Canvas constants.
            switch(this.getGameAction(key)) {
               case 1:
                  this.pendingKey = 1;
               break;
               case 2:
                  this.pendingKey = 3;
               break;
               case 5:
                  this.pendingKey = 4;
               break;
               case 6:
                  this.pendingKey = 2;
                  break;
                case 8:
                  this.pendingKey = 5;
                break;
               default:
                  this.pendingKey = 0;
            }

         } else {
            this.pendingKey = 7;
         }
      } else {
         this.pendingKey = 6;
      }

   }

   protected final void keyRepeated(int key) {
   }

   protected final void keyReleased(int key) {
   }

   /**
    * Single path for drawing image regions: it skips a null image and ignores exceptions thrown by
    * drawRegion, such as a source region outside the image.
    */
   final void drawImageRegion(Graphics g, Image img, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
      try {
         if(img == null) {
            return;
         }

         g.drawRegion(img, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
      } catch (Exception e) {
      }

   }

   /**
    * Splits txt into lines of glyph indexes no wider than maxX - minX and fills lineWords,
    * lineWordCounts, lineWidths and lineCount. The same buffers serve every text screen, so each
    * call replaces whatever was wrapped before. A word wider than a line is still placed alone on
    * a new line.
    */
   public final void wrapText(String txt, short minX, short maxX) {
      // The added newline makes the loop close the last word and the last line without a special
      // case after the loop.
      txt = txt+'\n';
      short spaceIdx = this.charToGlyph(' ');
      byte spaceW = (byte)Layout.glyphWidths[spaceIdx];
      // Each word's width includes one glyphSpacing per glyph, so a line's measured width is
      // slightly larger than drawText's width for the same glyphs.
      short lineAvW = (short)(maxX - minX);
      this.lineCount = 0;
      byte wordL = 0;
      short lineW;
      short currentWW;
      currentWW = lineW = 0;

      short txtIndex = 0;
      short tl = (short)txt.length();
      this.lineWordCounts[0] = 0;
      char s;

      for(; txtIndex < tl; ++txtIndex) {
         if ((s = txt.charAt(txtIndex)) != ' ' && s != '\n'){ // word is not finished. may be continued/finished below
            short idx = charToGlyph(s);
            currentWW += Layout.glyphWidths[idx] + Layout.glyphSpacing; // glyph width plus spacing
            this.wordBuffer[wordL++] = idx;
         } else { // word is finished here
            // A space is added only between words on the same line; if the next word plus a space
            // would not fit, the current line is closed and the word starts a new one.
            if (lineW != 0) {
               if(lineW + currentWW + spaceW <= lineAvW) {
                  // still space for words: append space
                  lineW += spaceW;
                  this.lineWords[this.lineCount][this.lineWordCounts[this.lineCount]++] = spaceIdx; 
               } else {
                  // no more space for words, finish line
                  this.lineWidths[this.lineCount++] = lineW;
                  this.lineWordCounts[this.lineCount] = 0;
                  lineW = 0;
               }
            }

            // The finished word is always copied into the current line, which is either the line
            // it fits on or the line just opened.
            lineW += currentWW;
            for(byte wi = 0; wi < wordL; ++wi) {
               this.lineWords[this.lineCount][this.lineWordCounts[this.lineCount]++] = this.wordBuffer[wi];
            }

            currentWW = 0;
            wordL = 0;
            if (s == '\n') {
               // force line finish
               this.lineWidths[this.lineCount++] = lineW;
               this.lineWordCounts[this.lineCount] = 0;
               lineW = 0;
            }
         }
      }

      // Drawing starts again from the first line after every new wrap.
      this.scrollTop = 0;
      System.gc();
   }

   // builds the SMS confirmation text from the application properties
   public final void buildMessageText() {
      // Builds the message from three application properties and three strings, with newlines at
      // fixed points, then wraps it by system font width into textLines. The font must be set
      // first, because words are measured with it. If building the string throws, textLines is
      // left as it was.
      String txt = null;
      try {
         txt = StringTable.strings[StringTable.smsPhoneText]
          + ((MIDlet)this.midlet).getAppProperty("send-phone")
          + ' ' + '\n'
          + StringTable.strings[StringTable.smsMessageText]
          + ' ' + '\n' 
          + ((MIDlet)this.midlet).getAppProperty("send-msg")
          + ' ' + '?' + '\n'
          + StringTable.strings[StringTable.smsCostText]
          + ((MIDlet)this.midlet).getAppProperty("send-cost")
          + '\n';
      } catch (Exception e) {
         return;
      }
      // Leaves 10 pixels less than the rules text width as a margin.
      short lineAvW = (short)(Layout.textRight - Layout.textLeft - 10);
      short lineW = 0;

      short idx = 0;
      short tl = (short)txt.length();
      String currentWW= "";
      // rowsOnScreen is the number of font lines that fit in Layout.menuHeight, which
      // drawTextLines uses as its row limit.
      this.rowsOnScreen = (byte)(Layout.menuHeight / font.getHeight());

      this.textLines = new String[15];
      this.lastLine = 0;
      this.textLines[0] = "";
      char s;

      for(; idx < tl; ++idx) {
         if((s = txt.charAt(idx)) != ' ' && s != '\n') {
            currentWW = currentWW+s;
         } else {
            if(lineW != 0) {
               // The check measures the word with a leading space, so the width of the separating
               // space counts toward the limit.
               if(lineW + font.stringWidth(' ' + currentWW) <= lineAvW) {
                  lineW += font.charWidth(' ');
                  this.textLines[this.lastLine] = this.textLines[this.lastLine] + ' ';
               } else {
                  // When the word does not fit, the current line is closed and the word goes on a
                  // fresh empty line.
                  this.textLines[++this.lastLine] = "";
                  lineW = 0;
               }
            }

            lineW += font.stringWidth(currentWW);
            this.textLines[this.lastLine] = this.textLines[this.lastLine] + currentWW;
            currentWW = "";
            // An explicit newline closes the line, so lastLine ends up as the index of an empty
            // line after the final newline.
            if(s == '\n') {
               this.textLines[++this.lastLine] = "";
               lineW = 0;
            }
         }
      }

         System.gc();

   }

   /**
    * Hides menu item opt. If the selection lands on a hidden item, it moves forward modulo 6 until
    * it finds a visible item or comes back to opt. enabledCount stays equal to the number of
    * visible items only if opt was visible before the call.
    */
   public final void disableOption(byte opt) {
      this.enabledCount--;
      this.menuEnabled[opt] = false;
      while(!this.menuEnabled[this.selectedIndex]) {
         this.selectedIndex = (byte)((this.selectedIndex + 1) % 6);
         if(this.selectedIndex == opt) {
            return;
         }
      }

   }

   /**
    * Shows menu item opt and selects it only when the current selection is hidden. As with
    * disableOption, the count stays right only if opt was hidden before.
    */
   public final void enableOption(byte opt) {
      this.enabledCount++;
      this.menuEnabled[opt] = true;
      if(!this.menuEnabled[this.selectedIndex]) {
         this.selectedIndex = opt;
      }

    }

   /**
    * Sets up level levelNumber - 1. It repaints and waits for the repaint to finish so the current
    * screen is on display before the level data is loaded, then builds the board, falling sprites,
    * cursor, player position and path sprites, and starts the clock.
    */
   public final void startLevel() {
      byte level = (byte)(this.levelNumber-1);
      this.repaint();
      this.serviceRepaints();
       Grid.loadLevel(level);
           this.pathLength = LevelData.pathLengths[level];
      this.pathDirs = new byte[this.pathLength];
           this.pathTypes = LevelData.pathTypes[level];
           this.pathX = LevelData.pathX[level];
           this.pathY = LevelData.pathY[level];
      // buildLevelBoard also sets boardX/boardY, and all sprite positions below are computed from
      // them.
      this.boardMap = this.buildLevelBoard(level, Grid.width, Grid.height, true);
           // One falling sprite for every three board tiles of type 13.
           this.fallingCount = (byte)(this.boardMap.countTiles((byte)13) / 3);
      short[][] fallingParams = new short[this.fallingCount][4];
      byte tempB = 0;

      short tempX;
      short tempY;
      short tempW;
      short tempH;
      while(tempB < this.fallingCount) {
              // A random kind 0..3 picks block frames 13..16, which are the same animations that
              // spriteBase + kind selects below.
              byte kind = (byte)((this.random.nextInt() & 255) % 4);
              tempW = Layout.blockFrames[13 + kind][2];
              tempH = Layout.blockFrames[13 + kind][3];
              do {
                 // x spans -tempW to 127, so a sprite may start partly off the left edge; y spans
                 // tileSize to 159, below the top row of tiles.
                 tempX = (short)((this.random.nextInt() & '\uffff') % (128 + tempW) - tempW);
                 tempY = (short)((this.random.nextInt() & '\uffff') % (160 - Layout.tileSize) + Layout.tileSize);
              } while(!this.boardMap.fits(tempX, tempY, tempW, tempH, (byte)13));

              // Entry 0 holds the bottom edge, used as the sort key; entries 1..3 hold kind, x and
              // y.
              fallingParams[tempB][0] = (short)(tempY + tempH);
              fallingParams[tempB][1] = (short)kind;
              fallingParams[tempB][2] = tempX;
              fallingParams[tempB][3] = tempY;
              ++tempB;
      }

      // sort by bottom edge so that lower sprites are drawn later
      this.fallingSprites = new Sprite[this.fallingCount];
      byte bbb = 0;

      // Selection sort by bottom edge: each pass creates the sprite for the smallest remaining
      // entry, then copies the entry at the pass position into the slot it came from, so no entry
      // is lost. Sprites lower on screen end up later in the array and are drawn over higher ones.
      while(bbb < this.fallingCount) {
         byte imax = bbb;
         tempW = fallingParams[imax][0];
         short kmax = (short)bbb;

         for(byte k = (byte)(bbb + 1); k < this.fallingCount; k++) {
              if(fallingParams[k][0] < tempW) {
                 tempW = fallingParams[k][0];
                 kmax = (short)k;
              }
         }

         this.fallingSprites[bbb] = new Sprite((byte)(this.spriteBase + fallingParams[kmax][1]), (byte)1, this);
         this.fallingSprites[bbb].setPosition(fallingParams[kmax][2], fallingParams[kmax][3]);
         if(kmax > imax) {
            fallingParams[kmax][0] = fallingParams[imax][0];
            fallingParams[kmax][1] = fallingParams[imax][1];
            fallingParams[kmax][2] = fallingParams[imax][2];
            fallingParams[kmax][3] = fallingParams[imax][3];
         }
         bbb++;
      }

      // A two-frame cursor from the cloud animations, placed at the board's top-left offset by
      // spriteOffset.
      this.cursorSprite = new Sprite(this.cloudBase, (byte)2, this);
      // Setting starting position
      this.cursorSprite.setPosition(this.boardX + 2 * Layout.spriteOffset, this.boardY);
      // The player is placed on Grid.startCell in board coordinates, with the sprite offset
      // applied.
      this.player.setPosition(this.boardX + Grid.startCell[0] * Layout.tileSize + Layout.spriteOffset, this.boardY + Grid.startCell[1] * Layout.tileSize + Layout.spriteOffset*2);
      this.player.setFrame((byte)0);
      this.pathSprites = new Sprite[this.pathLength];

      for(int i = 0; i < this.pathLength; ++i) {
         // Path type t selects the character animation at index t - 1, so types are expected to
         // start at 1.
         this.pathSprites[i] = new Sprite((byte)(this.charBase - 1 + this.pathTypes[i]), (byte)1, this);
         this.pathSprites[i].setPosition(this.boardX + this.pathX[i] * Layout.tileSize, this.boardY + this.pathY[i] * Layout.tileSize);
      }

      System.gc();

      // The limit scales by the integer 4 / speedMultiplier: speed 1 gives 4, speed 2 gives 2, and
      // speeds 3 or 4 give 1. For example, a limit of 60 at speed 2 gives 60 * 2 * 1000 = 120000
      // ms.
      this.deadlineMillis = System.currentTimeMillis() +
                LevelData.timeLimits[level] *
                    (4 / this.speedMultiplier)
                    * 1000
                    * 5 / 5;
      this.moveCount = 0;
      this.running = true;
      // The shift comes after every sprite is placed, so it only moves the later clearing and
      // dirty rectangles in paint up one tile; buildLevelBoard recomputes boardY on each call, so
      // the shifts do not add up.
      this.boardY-=Layout.tileSize;
   }
   /**
    * Builds a tile map that covers the whole screen. It centres a width by height board, draws the
    * level's border ring around it from LevelData.borderTiles[level], and extends the ring's edges
    * outward to the screen edges. boardX/boardY are set as a side effect.
    */
   private TileMap buildLevelBoard(int level, int width, int height, boolean top) {

         // Centres the board. For example, a 128-pixel screen, 16-pixel tiles and width 6 give
         // boardX = (128 - 96) / 2 = 16.
         this.boardX = (Layout.screenWidth - width * Layout.tileSize) / 2;
         if(top) {
            this.boardY = (Layout.screenHeight - height * Layout.tileSize) / 2;
         } else {
            this.boardY = (Layout.screenHeight - (height-1) * Layout.tileSize) / 2;
         }

         // The map is laid out around the board centre. In the example, cx is 64, so 4 columns lie
         // to its left (nCols1) and 4 to its right, startCol is 4 - 3 = 1, the ring spans columns
         // 0 to 7, and the origin lands at 64 - 64 = 0.
         int cx = this.boardX + width / 2 * Layout.tileSize;
         int cy = this.boardY + height / 2 * Layout.tileSize;
         byte nCols1 = (byte)((cx - 1) / Layout.tileSize + 1);
         byte startCol = (byte)(nCols1 - width / 2);
         byte nCols2 = (byte)((Layout.screenWidth - cx - 1) / Layout.tileSize + 1);
         byte leftCol = (byte)(startCol - 1);
         byte endCol = (byte)(startCol + width);
         byte nRows1 = (byte)((cy - 1) / Layout.tileSize + 1);
         byte startRow = (byte)(nRows1 - height / 2);
         byte nRows2 = (byte)((Layout.screenHeight - cy - 1) / Layout.tileSize + 1);
         byte upRow = (byte)(startRow - 1);
         byte endRow = (byte)(startRow + height);

         // nCols1 and nRows1 round up, so the map covers the screen on both sides of the centre
         // even when the board is off the tile grid.
         TileMap tmap = new TileMap((byte)(nCols1 + nCols2), (byte)(nRows1 + nRows2), this.blockBase, (byte)13, Layout.tileSize, Layout.tileSize,this);
         tmap.setOrigin(cx-Layout.tileSize*nCols1, cy-Layout.tileSize*nRows1);
         int gap = 0;

         int j;
         // Ring cells are visited row by row from upRow to endRow and left to right, the same
         // order fillBorder and LevelData use, so gap counts through the ring entries in sequence.
         for(j = upRow; j <= endRow; ++j) {
            for(int i = leftCol; i <= endCol; ++i) {
               if(i < startCol || i == endCol || j < startRow || j == endRow) {
                  try {
                     // A ring entry missing from the level data is reported and skipped, and the
                     // cell keeps its previous tile.
                     tmap.setTile((byte)i, (byte)j, LevelData.borderTiles[level][(gap++)]);
                  } catch (Exception e) {
                     System.out.println("i=" + i + " j=" + j + " nqg=" + gap);
                  }
               }
            }
         }

         // Every map cell is classified by column and row into before the ring, ring edge, inside,
         // far ring edge and beyond (0 to 4), and the pair is combined into a case nqx + 5 * nqy
         // from 0 to 24. Cases for the ring and the board interior are not handled, so those cells
         // stay as they are.
         for(j = 0; j < nRows1 + nRows2; ++j) {
            for(int i = 0; i < nCols1 + nCols2; ++i) {
               byte nqx;
               if(i < leftCol) {
                  nqx = 0;
               } else if(i == leftCol) {
                  nqx = 1;
               } else if(i == endCol) {
                  nqx = 3;
               } else if(i > endCol) {
                  nqx = 4;
               } else {
                  nqx = 2;
               }

               byte nqy;
               if(j < upRow) {
                  nqy = 0;
               } else if(j == upRow) {
                  nqy = 1;
               } else if(j == endRow) {
                  nqy = 3;
               } else if(j > endRow) {
                  nqy = 4;
               } else {
                  nqy = 2;
               }

               byte tile;
               switch(nqx + 5 * nqy) {
                  // Outer corner areas are filled with tile 13 when the neighbouring ring corner
                  // is not empty.
                  case 0:
                     if(tmap.getTile(leftCol, upRow) != 0) {
                        tmap.setTile((byte)i, (byte)j, (byte)13);
                     }
                     break;
                  case 1:
                     tile = tmap.getTile((byte)i, upRow);
                     if(tile != LevelData.edgeLeft && tile != 0) {
                        tile = 13;
                     }

                     tmap.setTile((byte)i, (byte)j, tile);
                     break;
                  // Cells above the board copy the ring tile below them. Joints turn into straight
                  // left or right edges, any other non-empty tile becomes fill 13, and 0 stays
                  // empty, so the ring's side lines reach the screen edge.
                  case 2:
                     tile = tmap.getTile((byte)i, upRow);
                     if(tile == LevelData.jointTopLeft) {
                        tile = LevelData.edgeLeft;
                     } else if(tile == LevelData.jointTopRight) {
                        tile = LevelData.edgeRight;
                     } else if(tile != 0) {
                        tile = 13;
                     }

                     tmap.setTile((byte)i, (byte)j, tile);
                     break;
                  case 3:
                     tile = tmap.getTile((byte)i, upRow);
                     if(tile != LevelData.edgeRight && tile != 0) {
                        tile = 13;
                     }

                     tmap.setTile((byte)i, (byte)j, tile);
                     break;
                  case 4:
                     if(tmap.getTile(endCol, upRow) != 0) {
                        tmap.setTile((byte)i, (byte)j, (byte)13);
                     }
                     break;
                  // Cells left of the ring in its top row keep a top edge and turn other ring
                  // tiles into fill, so the top line runs out to the left screen edge.
                  case 5:
                     tile = tmap.getTile(leftCol, (byte)j);
                     if(tile != LevelData.edgeTop && tile != 0) {
                        tile = 13;
                     }

                     tmap.setTile((byte)i, (byte)j, tile);
                     break;
                  // Cells left of the board rows copy the ring column: the top-left joint becomes
                  // a top edge, the bottom-left joint a bottom edge, and other non-empty tiles
                  // become fill.
                  case 10:
                     tile = tmap.getTile(leftCol, (byte)j);
                     if(tile == LevelData.jointTopLeft) {
                        tile = LevelData.edgeTop;
                     } else if(tile == LevelData.jointBottomLeft) {
                        tile = LevelData.edgeBottom;
                     } else if(tile != 0) {
                        tile = 13;
                     }

                     tmap.setTile((byte)i, (byte)j, tile);
                     break;
                  case 9:
                     tile = tmap.getTile(endCol, (byte)j);
                     if(tile != LevelData.edgeTop && tile != 0) {
                        tile = 13;
                     }

                     tmap.setTile((byte)i, (byte)j, tile);
                     break;
                  case 14:
                     tile = tmap.getTile(endCol, (byte)j);
                     if(tile == LevelData.jointTopRight) {
                        tile = LevelData.edgeTop;
                     } else if(tile == LevelData.jointBottomRight) {
                        tile = LevelData.edgeBottom;
                     } else if(tile != 0) {
                        tile = 13;
                     }

                     tmap.setTile((byte)i, (byte)j, tile);
                     break;
                  case 15:
                     tile = tmap.getTile(leftCol, (byte)j);
                     if(tile != LevelData.edgeBottom && tile != 0) {
                        tile = 13;
                     }

                     tmap.setTile((byte)i, (byte)j, tile);
                     break;
                  case 19:
                     tile = tmap.getTile(endCol, (byte)j);
                     if(tile != LevelData.edgeBottom && tile != 0) {
                        tile = 13;
                     }

                     tmap.setTile((byte)i, (byte)j, tile);
                     break;
                  // Bottom corners and rows follow the same rules as the top, but read from
                  // endRow.
                  case 20:
                     if(tmap.getTile(leftCol, endRow) != 0) {
                        tmap.setTile((byte)i, (byte)j, (byte)13);
                     }
                     break;
                  case 21:
                     tile = tmap.getTile((byte)i, endRow);
                     if(tile != LevelData.edgeLeft && tile != 0) {
                        tile = 13;
                     }

                     tmap.setTile((byte)i, (byte)j, tile);
                     break;
                  case 22:
                     tile = tmap.getTile((byte)i, endRow);
                     if(tile == LevelData.jointBottomLeft) {
                        tile = LevelData.edgeLeft;
                     } else if(tile == LevelData.jointBottomRight) {
                        tile = LevelData.edgeRight;
                     } else if(tile != 0) {
                        tile = 13;
                     }

                     tmap.setTile((byte)i, (byte)j, tile);
                     break;
                  case 23:
                     tile = tmap.getTile((byte)i, endRow);
                     if(tile != LevelData.edgeRight && tile != 0) {
                        tile = 13;
                     }

                     tmap.setTile((byte)i, (byte)j, tile);
                     break;
                  case 24:
                     if(tmap.getTile(endCol, endRow) != 0) {
                        tmap.setTile((byte)i, (byte)j, (byte)13);
                     }
               }
            }
         }
         return tmap;
   }

   /**
    * Ends the level: it resets Grid and drops the per-level sprites and board so paint and update
    * no longer find them, then collects garbage.
    */
   public final void stopLevel() {
      Grid.reset();
      this.pathDirs = null;
      this.cursorSprite = null;
      this.pathSprites = null;
      this.fallingSprites = null;
      this.boardMap = null;
      this.running = false;
      System.gc();
   }

   /**
    * Advances one frame of play. When no move is animating, it passes the key to Grid.handleKey:
    * action 1 stops the cursor, 2 moves the cursor, 3 also pushes a path sprite, 4 also moves the
    * player, and 5 returns 1 at once. It returns 2 while a move is animating and 0 when idle.
    */
   public final byte update(int key) {
      if(this.moveSteps == 0) {
         this.lastAction = Grid.handleKey(key);
         switch(this.lastAction) {
            case 1:
               this.stopCursor();
               break;
            // A cursor-only move does not count toward moveCount.
            case 2:
               this.moveSteps = 8;
               this.cursorX = this.cursorSprite.getX();
               this.cursorY = this.cursorSprite.getY();
               break;
            case 3:
               // The sprite being pushed is the one just before Grid.movedIndex, so handleKey must
               // return 3 or 4 only with movedIndex at least 1.
               this.targetX = this.pathSprites[Grid.movedIndex - 1].getX();
               this.targetY = this.pathSprites[Grid.movedIndex - 1].getY();
               ++this.moveCount;
               this.moveSteps = 8;
               this.cursorX = this.cursorSprite.getX();
               this.cursorY = this.cursorSprite.getY();
               break;
            case 4:
               this.savedX = this.player.getX();
               this.savedY = this.player.getY();
               this.targetX = this.pathSprites[Grid.movedIndex - 1].getX();
               this.targetY = this.pathSprites[Grid.movedIndex - 1].getY();
               ++this.moveCount;
               this.moveSteps = 8;
               this.cursorX = this.cursorSprite.getX();
               this.cursorY = this.cursorSprite.getY();
               break;
            case 5:
               return 1;
            default:
         }
      }

      // A move started this frame also takes its first step in this frame.
      if(this.moveSteps > 0) {
         this.moveSprites();
         return 2;
      } else return 0;
   }

   /**
    * Plays one step of the current move. Each moved sprite is placed at its start position plus
    * Layout.stepOffsets times Grid's direction, so the offsets give absolute displacement and not
    * per-step increments.
    */
   public final void moveSprites() {
      int cx = 0; // temp current coords
      int cy = 0;
      int tx = 0;
      int ty = 0;
      int px = 0;
      int py = 0;
      // The decrement comes first, so stepOffsets is read from index 7 down to 0 over the 8 steps.
      --this.moveSteps;
      // offset for this animation step
      int dx_fly = Layout.stepOffsets[this.moveSteps]*Grid.dirX;
      int dy_fly = Layout.stepOffsets[this.moveSteps]*Grid.dirY;

      // each case also moves everything handled by the cases below it
      switch(this.lastAction) {
         case 4: // player
            px = this.savedX + dx_fly;
            py = this.savedY + dy_fly;
            this.player.setPosition(px, py);
         case 3: // path
            tx = this.targetX + dx_fly;
            ty = this.targetY + dy_fly;
            this.pathSprites[Grid.movedIndex-1].setPosition(tx, ty);
         case 2: // cursor
            cx = this.cursorX + dx_fly;
            cy = this.cursorY + dy_fly;
            this.cursorSprite.setPosition(cx, cy);
            Math.abs(dx_fly);
            Math.abs(dy_fly);
            break;
         default:
      }

      // After the last step the start fields receive the final positions; fields the action did
      // not move get 0, but each action reloads the fields it uses before its next animation.
      if(this.moveSteps <= 0) {
         this.savedX = px;
         this.savedY = py;
         this.targetX = tx;
         this.targetY = ty;
         this.cursorX = cx;
         this.cursorY = cy;
      }

   }

   /**
    * Stops the cursor sprite for action 1; what that does to the sprite depends on Sprite.stop.
    */
   private void stopCursor() {
      this.cursorSprite.stop();
   }

   /**
    * Gives each path cell a direction of 0 or 1 from the low byte of a random int; pathDirs must
    * already be allocated by startLevel.
    */
   public final void randomizeDirections() {
      for(byte i = 0; i < this.pathLength; i++) {
         this.pathDirs[i] = (byte)((this.random.nextInt() & 255) % 2);
      }
   }

   /**
    * Lets the MIDlet clean up first, then tells the platform it is gone; if destroyApp throws,
    * notifyDestroyed is not called.
    */
   public final void exitApp() {
      try {
         this.midlet.destroyApp(false);
         ((MIDlet)this.midlet).notifyDestroyed();
      } catch (MIDletStateChangeException e) {
      }
   }

   public final void pauseMusic() {
      if (this.gameState != null) {
         this.gameState.music.pause();
      }
   }

   /**
    * Called from showNotify; it sets needsRedraw so the next paint redraws everything instead of
    * only the dirty areas.
    */
   public final void resumeMusic() {
      if (this.gameState != null && this.gameState.music != null) {
         this.gameState.music.resume();
      }

      this.needsRedraw = true;
   }

   /**
    * Formats as MM:SS and drops whole hours. For example, 125000 ms gives 125 s, minutes 2 and
    * seconds 5, so "02:05"; 3725 s shows the same text.
    */
   private String formatTime(long millis) {
      long seconds = millis / 1000L;
      long remainder = seconds % 3600L;
      String result = "";
      // The check is against 600 seconds, the point where the minutes need two digits.
      if(remainder < 10L*60) {
         result = result + "0";
      }

      result = result + String.valueOf(remainder / 60L) + ":";
      remainder %= 60L;
      if(remainder < 10L) {
         result = result + "0";
      }

      result = result + String.valueOf(remainder);
      return result;
   }

   /**
    * Left-pads n with zeros up to targetLength, so 7 with length 2 gives "07"; longer numbers are
    * returned unchanged.
    */
   private String padNumber(int n, int targetLength) {
      String num;
      for(num = Integer.toString(n); num.length() < targetLength; num = "0" + num) {
      }

      return num;
   }

   /**
    * The platform calls this when the canvas goes off screen, and showNotify when it returns; they
    * pause and resume the music.
    */
   public final void hideNotify() {
      this.pauseMusic();
   }

   public final void showNotify() {
      this.resumeMusic();
   }

}
