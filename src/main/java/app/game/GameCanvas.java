/*
 * Runs a 176x208 MIDP puzzle game canvas. It loads images and sprites, builds the bordered tile
 * maps, wraps text for a bitmap font and for the system font, paints whichever screen Scene.state
 * selects, and turns key presses into small action codes. run does the one-time loading and moves
 * loadStep from 0 to 2. startLevel builds the board, wanderers, cursor and pieces from BoardInfo
 * and LevelData. step and animate then slide the moved objects over eight frames, and stopLevel
 * drops them again. Sprite and image slots are held as byte bases offset by -128, so every array
 * lookup adds 128 back.
 */
package app.game;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Implements Runnable so that the heavy loading in run can happen on whichever thread is started
 * with it. paint and keyPressed are called by the platform, and keyPressed and pollKey share one
 * pending-key slot under the canvas lock.
 */
public final class GameCanvas extends Canvas implements Runnable
{

    public int screenMode;
    public int level;
    /**
     * Piece count of the current level, copied from LevelData.pieceCounts. It is also the length
     * of directions and of pieces, and every wrap-around index in paint takes the modulo of this
     * count.
     */
    private byte segmentCount;
    private byte[] pieceTypes;
    private byte[] pieceCols;
    private byte[] pieceRows;
    /**
     * Result code of the last BoardInfo.move that step accepted. animate replays the same
     * fall-through cases from it on every frame of the slide.
     */
    private byte lastAction;
    /**
     * One 0 or 1 per piece, filled by randomizeDirections. paint uses entry i+1 (wrapping to 0) as
     * the x offset and entry i as the y offset of piece i.
     */
    private byte[] directions;
    /**
     * Frames left in the running slide. step asks BoardInfo for a new move only while this is 0,
     * and animate counts it down from 8.
     */
    public byte animFrames;
    /**
     * Pixel origin of the interior of the most recently built tile map. Each buildBoard call
     * overwrites boardX and boardY, and startLevel later moves boardY up by one tile.
     */
    private int boardX;
    private int boardY;
    private int cursorX;
    private int cursorY;
    /**
     * Piece position when its slide started. animate adds the eased offset to it on each frame.
     */
    private int targetX;
    private int targetY;
    /**
     * Player position when a type-4 move started. It is only read when the player slides too.
     */
    private int startX;
    private int startY;
    /**
     * Absolute time in milliseconds at which the level clock runs out. paint shows deadline minus
     * the current time.
     */
    public long deadline;
    public int moveCount;
    public boolean redraw;
    public boolean playing;
    private Actor cursor;
    private Actor pieces[];
    private Actor wanderers[];
    private TileMap board;
    public Random random;
    private byte wanderCount;
    public Valentinca midlet;
    public Scene scene;
    public SoundManager sound;
    /**
     * Action code of the latest key: 1-4 for directions, 5 for fire, 6 and 7 for soft keys, 0 for
     * anything else.
     */
    private int keyAction;
    /**
     * 1 while keyAction has not yet been read by pollKey. A second press before the poll
     * overwrites keyAction, so only the latest key is delivered.
     */
    private int keyPending;
    /**
     * Starts at -1, which no state matches, so the first paint always counts as a screen change
     * and forces a full redraw.
     */
    private int lastScreen;
    private boolean showSender;
    private boolean showMessage;
    private String infoLine1;
    private String infoLine2;
    private String infoLine3;
    /**
     * 0 before loading, 1 while run is loading, 2 once everything run builds is ready.
     */
    public byte loadStep;
    /**
     * Up to 80 wrapped lines, each holding up to 35 glyph indices, written by wrapText and read by
     * the bitmap text drawers. lineLengths holds the glyph count of each line, and lineWidths
     * holds its pixel width.
     */
    private short lineChars[][];
    private byte lineLengths[];
    private short lineWidths[];
    /**
     * Glyph indices of the word wrapText is reading, copied onto a line when a space or newline
     * ends the word. A word can hold at most 25 glyphs.
     */
    private short wordBuffer[];
    /**
     * Lines of info text for the system font, built by loadInfo. There are 15 slots, and lastLine
     * indexes the last one in use.
     */
    private String textLines[];
    public byte lineCount;
    public byte rowHeight;
    public byte rowStep;
    public byte menuCount;
    /**
     * Index of the first wrapped line to draw. Each line drawer adds its row number to it and
     * skips rows past the end.
     */
    public byte firstLine;
    public byte visibleRows;
    public byte lastLine;
    public byte slideOffset;
    public byte wobbleIndex;
    public byte cursorFrame;
    public byte wobbleOffsets[];
    /**
     * Visibility of the eight main-menu entries. enabledCount must equal the number of true flags,
     * because the menu spacing in paint divides by it.
     */
    public boolean menuEnabled[];
    private byte enabledCount;
    public byte selectedItem;
    public byte variant;
    private TileMap background;
    private TileMap waterMap;
    public Actor player;
    public short decorations[][];
    private Font font;
    /**
     * Number of frames in each of the 13 cell sprites. They add up to 1+1+1+1+3+2+4+3+3+2+6+2+3 =
     * 32, which matches the 32 rows loadSprites reads from GameConfig.cellFrames.
     */
    static byte spriteGroupSizes[] = {
        1, 1, 1, 1, 3, 2, 4, 3, 3, 2, 
        6, 2, 3
    };
    /**
     * 44 sprite slots, addressed as a byte base plus 128 plus an offset within the group.
     */
    Sprite sprites[];
    byte cellBase;
    byte tileBase;
    byte menuBase;
    byte cursorBase;
    byte playerBase;
    byte bubbleBase;
    byte ghostBase;
    byte flagBase;
    byte ringBase;
    byte doorBase;
    byte numberBase;
    byte targetBase;
    /**
     * Five images loaded in the order font, hand, ice, boy, snow. A slot stays null if its file
     * fails to load, and drawRegion then skips it.
     */
    Image images[];
    byte fontImageIndex;
    byte handImageIndex;
    byte iceImageIndex;
    byte boyImageIndex;
    byte snowImageIndex;

    public GameCanvas(Valentinca valentinca)
    {
            screenMode = 1;
            level = 1;
            animFrames = 0;
            redraw = true;
            playing = false;
            pieces = null;
            wanderers = null;
            random = new Random();
            midlet = null;
            scene = null;
            sound = new SoundManager();
            keyPending = 0;
            lastScreen = -1;
            showSender = false;
            showMessage = false;
            loadStep = 0;
            // Fixed-size text buffers allocated once here. wrapText and loadInfo refill them and
            // never grow them.
            lineChars = new short[80][35];
            lineLengths = new byte[80];
            lineWidths = new short[80];
            wordBuffer = new short[25];
            menuCount = 2;
            slideOffset = 0;
            wobbleIndex = 0;
            cursorFrame = 1;
            // 24 horizontal offsets for the animation in state 7. wobbleIndex picks the entry, and
            // wobbleIndex/8 picks one of three number sprites, so wobbleIndex is expected to stay
            // between 0 and 23.
            wobbleOffsets = (new byte[] {
                    1, 2, 3, 4, 2, 0, -2, -4, -1, 2, 
                    5, 8, 4, 0, -4, -8, -2, 4, 10, 16, 
                    8, 0, -8, -16
                });
            // Five entries start enabled, which matches enabledCount = 5. enableItem(7) at the end
            // of the constructor brings the count to 6.
            menuEnabled = (new boolean[] {
                    false, true, true, true, true, true, false, false
                });
            enabledCount = 5;
            selectedItem = 1;
            variant = 2;
            decorations = new short[6][3];
            // Each base is kept as a byte shifted down by 128 and used as sprites[base + 128].
            // That gives cells 0-12, tiles 13-29, cursor 30-31, then player 32, bubble 33, ghost
            // 34, flag 35, ring 36, door 37, numbers 38-41 and target 42. menuBase is 26, so it
            // addresses the last four tile sprites (tiles 13-16).
            cellBase = -128;
            tileBase = -115;
            menuBase = -102;
            cursorBase = -98;
            playerBase = -96;
            bubbleBase = -95;
            ghostBase = -94;
            flagBase = -93;
            ringBase = -92;
            doorBase = -91;
            numberBase = -90;
            targetBase = -86;
            // Image slots use the same -128 shift. -128 to -124 map to indices 0 to 4, in the
            // order of the name list in loadSprites.
            fontImageIndex = -128;
            handImageIndex = -127;
            iceImageIndex = -126;
            boyImageIndex = -125;
            snowImageIndex = -124;
        midlet = valentinca;
        // Full-screen mode lets paint use the whole 176x208 area that all the hard-coded
        // coordinates assume.
        setFullScreenMode(true);
        // enableItem adds one to enabledCount and sets the flag. If the current selection were
        // disabled, it would also move selectedItem to item 7.
        enableItem((byte) 7);
    }

    public final void start()
    {
        // The Scene is created with this canvas before the logical screen size is set and before
        // the scene starts. paint returns at once while scene is still null.
        scene = new Scene(this);
        GameConfig.setScreenSize(176, 208);
        scene.start();
    }

    /**
     * Fills LevelData.borders[14] with the ring of border tiles around a cols x rows rectangle, in
     * the same row-major order that buildBoard reads them. Indices 0..cols-1 are the top row, then
     * one (left, right) pair for each middle row, then the bottom row. For cols=4 and rows=3: len
     * is 10; the top is 0-3, the middle pair is 4 and 5, and the bottom is 6-9 with its corners at
     * 6 and 9.
     */
    private void buildBorder(byte cols, byte rows)
    {
        // Perimeter cell count: the two full rows plus the two side columns, with the four corners
        // counted only once.
        byte len = (byte)((cols + rows) * 2 - 4);
        LevelData.borders[14] = new byte[len];
        int i;
        for (i = 1; i < cols - 1; i++)
        {
            // The top row fills from the front and the bottom row from the back, so index len-i-1
            // is the bottom cell in the same column as top cell i.
            LevelData.borders[14][i] = LevelData.topEdge;
            LevelData.borders[14][len - i - 1] = LevelData.bottomEdge;
        }

        for (i = 0; i < rows - 2; i++)
        {
            // Middle row i starts right after the cols top cells, taking two slots per row: the
            // left edge first, then the right edge.
            LevelData.borders[14][cols + 2 * i] = LevelData.leftEdge;
            LevelData.borders[14][cols + 2 * i + 1] = LevelData.rightEdge;
        }

        // Corners are written last, over the row ends that the loops leave empty.
        LevelData.borders[14][0] = LevelData.topLeftCorner;
        LevelData.borders[14][cols - 1] = LevelData.topRightCorner;
        LevelData.borders[14][len - cols] = LevelData.bottomLeftCorner;
        LevelData.borders[14][len - 1] = LevelData.bottomRightCorner;
    }

    public final void run()
    {
        // Loading runs only on the first call. loadStep becomes 1 during loading and 2 when done,
        // so later calls do nothing.
        if (loadStep == 0)
        {
            loadStep = 1;
            loadSprites();
            // Wraps the intro text into the bitmap-font buffers. The help and message screens
            // (states 4 and 13) show these lines.
            wrapText(Strings.text[Strings.intro], GameConfig.textLeft, GameConfig.textRight);
            // Number of wrapped lines the help and message screens show. For example, with a line
            // height of 13 pixels, 208/13 = 16 rows minus 3 gives 13.
            rowHeight = (byte)(208 / (GameConfig.fontHeight + GameConfig.lineGap) - 3);
            // Creates a proportional, plain, medium system font. It must exist before loadInfo
            // runs, because loadInfo measures with it.
            font = Font.getFont(64, 0, 0);
            loadInfo();
            // Row count for the records screen. It keeps two fewer rows than rowHeight because of
            // the extra headers there.
            rowStep = (byte)(208 / (GameConfig.fontHeight + GameConfig.lineGap) - 5);
            // The ring is built two tiles larger than the interior in each direction, which
            // matches the (boardW+2) x (boardH+2) border that buildBoard reads from slot 14.
            buildBorder((byte)(GameConfig.borderCols + 2), (byte)(GameConfig.borderRows + 2));
            // Builds the menu background from the generated border. As a side effect it sets
            // boardX and boardY, which startLevel recomputes later.
            background = buildBoard(14, GameConfig.borderCols, GameConfig.borderRows, true);
            player = new Actor(playerBase, (byte) 12, this);
            // One tile more than the screen width holds, plus one spare. For example, with
            // 16-pixel tiles, 175/16 = 10 and 10 + 2 = 12 cells.
            byte wLen = (byte)(175 / GameConfig.tileSize + 2);
            waterMap = new TileMap(wLen, (byte)1, (byte)(tileBase + 6), (byte)1, GameConfig.tileSize, GameConfig.tileSize, this);
            // Every cell of the single water row gets the same value 1.
            for (byte k = 0; k < wLen; k++)
            {
                waterMap.setTile(k, (byte)0, (byte)1);
            }

            loadStep = 2;
        }
    }

    private void loadSprites()
    {
        // Garbage collection runs before and between image loads to free heap on small devices
        // before each large allocation.
        System.gc();
        String imgNames[] = {
            "font", "hand", "ice", "boy", "snow"
        };
        images = new Image[imgNames.length];
        String prefix = "/";
        for (int i = 0; i < imgNames.length; i++)
        {
            try
            {
                images[i] = Image.createImage((new StringBuffer()).append(prefix).append(imgNames[i]).append(".png").toString());
            }
            catch(Exception exception)
            {
            }
            System.gc();
        }

        sprites = new Sprite[44];
        // Cell sprites start at slot 0, so sprIdx is both the slot and the index into
        // spriteGroupSizes.
        int sprIdx = cellBase + 128;
        for (int i = 0; i < 13; i++)
        {
            sprites[sprIdx + i] = new Sprite(iceImageIndex, spriteGroupSizes[i], this);
        }

        int grpOffset = 0;
        // Hands out the 32 cell frames in order. Each sprite takes as many as its group size
        // before sprIdx moves on; for example, frames 4, 5 and 6 go to sprite 4, whose group size
        // is 3.
        for (int j = 0; j < 32; j++)
        {
            sprites[sprIdx].addFrame(GameConfig.cellFrames[j][0], GameConfig.cellFrames[j][1], GameConfig.cellFrames[j][2], GameConfig.cellFrames[j][3], GameConfig.cellFrames[j][4], GameConfig.cellFrames[j][5]);
            grpOffset++;
            if (grpOffset >= spriteGroupSizes[sprIdx])
            {
                grpOffset = 0;
                sprIdx++;
            }
        }

        // The 17 tile sprites each hold a single frame from the snow image. The last four (tiles
        // 13-16) are also used through menuBase.
        for (int k = 0; k < 17; k++)
        {
            sprites[tileBase + k + 128] = new Sprite(snowImageIndex, (byte) 1, this);
            sprites[tileBase + k + 128].addFrame(GameConfig.tileFrames[k][0], GameConfig.tileFrames[k][1], GameConfig.tileFrames[k][2], GameConfig.tileFrames[k][3], GameConfig.tileFrames[k][4], GameConfig.tileFrames[k][5]);
        }

        for (int k = 0; k < 2; k++)
        {
            sprites[cursorBase + k + 128] = new Sprite(handImageIndex, (byte) 1, this);
            sprites[cursorBase + k + 128].addFrame(GameConfig.cursorFrames[k][0], GameConfig.cursorFrames[k][1], GameConfig.cursorFrames[k][2], GameConfig.cursorFrames[k][3], GameConfig.cursorFrames[k][4], GameConfig.cursorFrames[k][5]);
        }

        sprites[playerBase + 128] = new Sprite(boyImageIndex, (byte) 1, this);
        sprites[playerBase + 128].addFrame(GameConfig.playerFrame[0], GameConfig.playerFrame[1], GameConfig.playerFrame[2], GameConfig.playerFrame[3], GameConfig.playerFrame[4], GameConfig.playerFrame[5]);
        sprites[bubbleBase + 128] = new Sprite(boyImageIndex, (byte) 1, this);
        sprites[bubbleBase + 128].addFrame(GameConfig.bubbleFrame[0], GameConfig.bubbleFrame[1], GameConfig.bubbleFrame[2], GameConfig.bubbleFrame[3], GameConfig.bubbleFrame[4], GameConfig.bubbleFrame[5]);
        sprites[ghostBase + 128] = new Sprite(boyImageIndex, (byte) 1, this);
        sprites[ghostBase + 128].addFrame(GameConfig.ghostFrame[0], GameConfig.ghostFrame[1], GameConfig.ghostFrame[2], GameConfig.ghostFrame[3], GameConfig.ghostFrame[4], GameConfig.ghostFrame[5]);
        sprites[flagBase + 128] = new Sprite(boyImageIndex, (byte) 1, this);
        sprites[flagBase + 128].addFrame(GameConfig.flagFrame[0], GameConfig.flagFrame[1], GameConfig.flagFrame[2], GameConfig.flagFrame[3], GameConfig.flagFrame[4], GameConfig.flagFrame[5]);
        sprites[ringBase + 128] = new Sprite(boyImageIndex, (byte) 1, this);
        sprites[ringBase + 128].addFrame(GameConfig.ringFrame[0], GameConfig.ringFrame[1], GameConfig.ringFrame[2], GameConfig.ringFrame[3], GameConfig.ringFrame[4], GameConfig.ringFrame[5]);
        sprites[doorBase + 128] = new Sprite(boyImageIndex, (byte) 1, this);
        sprites[doorBase + 128].addFrame(GameConfig.doorFrame[0], GameConfig.doorFrame[1], GameConfig.doorFrame[2], GameConfig.doorFrame[3], GameConfig.doorFrame[4], GameConfig.doorFrame[5]);
        sprites[targetBase + 128] = new Sprite(boyImageIndex, (byte) 1, this);
        sprites[targetBase + 128].addFrame(GameConfig.targetFrame[0], GameConfig.targetFrame[1], GameConfig.targetFrame[2], GameConfig.targetFrame[3], GameConfig.targetFrame[4], GameConfig.targetFrame[5]);

        // Four single-frame number sprites in slots 38-41. paint picks among them by adding an
        // offset to numberBase.
        for (int k = 0; k < 4; k++)
        {
            sprites[numberBase + k + 128] = new Sprite(boyImageIndex, (byte) 1, this);
            sprites[numberBase + k + 128].addFrame(GameConfig.numberFrames[k][0], GameConfig.numberFrames[k][1], GameConfig.numberFrames[k][2], GameConfig.numberFrames[k][3], GameConfig.numberFrames[k][4], GameConfig.numberFrames[k][5]);
        }

        System.gc();
    }

    /**
     * Maps a character to its cell in the bitmap font, whose glyph tables are indexed in
     * GameConfig. Lowercase letters fold to uppercase. Characters above U+03E8 are first shifted
     * down by 848, and anything above U+00DF then drops by 32, so those letters land in the
     * 0xC0-0xDF band and get glyph c-192. Digits map to 32-41 (for example '5' gives 53-16 = 37).
     * Any character not listed becomes glyph 45, and '|' becomes 59.
     */
    private short glyphIndex(char c)
    {
        if (c > '\u03E8')
        {
            c -= 848;
        }
        // After the 848 shift, one more step of 32 folds the lower half of that band onto the
        // upper one, the same way a-z folds onto A-Z.
        if (c > '\u00DF')
        {
            c -= 32;
        } else
        if (c >= 'a' && c <= 'z')
        {
            c -= 32;
        }
        if (c >= '\u00C0')
        {
            return (short)(c - 192);
        }
        if (c >= 'A' && c <= 'Z')
        {
            return (short)(c - 65);
        }
        if (c >= '0' && c <= '9')
        {
            return (short)(c - 16);
        }
        // The characters from apostrophe to plus form a contiguous run, so c+11 maps them to
        // glyphs 50-54.
        if (c >= '\'' && c <= '+')
        {
            return (short)(c + 11);
        }
        if (c == '.')
        {
            return 42;
        }
        if (c == ',')
        {
            return 43;
        }
        if (c == ':')
        {
            return 44;
        }
        if (c == '!')
        {
            return 46;
        }
        if (c == ' ')
        {
            return 47;
        }
        if (c == '<')
        {
            return 48;
        }
        if (c == '>')
        {
            return 49;
        }
        if (c == '#')
        {
            return 55;
        }
        if (c == '%')
        {
            return 56;
        }
        if (c == '?')
        {
            return 57;
        }
        if (c == '$')
        {
            return 58;
        }
        return (short)(c != '|' ? 45 : 59);
    }

    /**
     * Draws a string with the bitmap font and returns its pixel width so callers can mark that
     * area for repaint. align 0 keeps x as the left edge, 1 centres on x and 2 right-aligns at x.
     * highlight draws from a second copy of each glyph, highlightOffset pixels lower in the font
     * image.
     */
    private short drawText(Graphics g, String text, short x, short y, byte align, boolean highlight)
    {
        byte len = (byte)text.length();
        byte rowIdx = 0;
        if (highlight)
        {
            rowIdx = 1;
        }
        // The width starts at minus one spacing so the gap after the last glyph is not counted.
        // For glyphs 5 and 6 pixels wide with spacing 1: -1 + 6 + 7 = 12.
        short totalWidth = (short)(-GameConfig.letterSpacing);
        int j;
        for (j = 0; j < len; j++)
        {
            totalWidth += GameConfig.glyphWidths[glyphIndex(text.charAt(j))] + GameConfig.letterSpacing;
        }

        if (align == 1)
        {
            x = (short)(x - totalWidth / 2);
        } else
        if (align == 2)
        {
            x = (short)(x - totalWidth);
        }
        for (j = 0; j < len; j++)
        {
            short glyph = glyphIndex(text.charAt(j));
            short glyphW = (short)GameConfig.glyphWidths[glyph];
            drawRegion(g, images[fontImageIndex + 128], GameConfig.glyphX[glyph], rowIdx * GameConfig.highlightOffset + GameConfig.glyphY[glyph], glyphW, GameConfig.fontHeight, 0, x, y, 0);
            x = (short)(x + glyphW + GameConfig.letterSpacing);
        }

        return totalWidth;
    }

    /**
     * Draws lines firstLine..firstLine+lines-1 from the wrapBuffers, each centred between x and
     * the width argument, which acts as a right edge. Rows past lineCount are skipped, but y still
     * advances only for drawn rows.
     */
    private void drawTextLines(Graphics g, byte lines, short x, short y, short width, boolean highlight)
    {
        byte rowIdx = 0;
        if (highlight)
        {
            rowIdx = 1;
        }
        for (int i = 0; i < lines; i++)
        {
            byte line;
            if ((line = (byte)(firstLine + i)) >= lineCount)
            {
                continue;
            }
            // Centre position: for x=0, width=176 and a 100-pixel line, (0+176-100)/2 = 38.
            short centerOffset = (short)((x + width - lineWidths[line]) / 2);
            for (int k = 0; k < lineLengths[line]; k++)
            {
                short glyph = lineChars[line][k];
                short glyphW = (short)GameConfig.glyphWidths[glyph];
                drawRegion(g, images[fontImageIndex + 128], GameConfig.glyphX[glyph], rowIdx * GameConfig.highlightOffset + GameConfig.glyphY[glyph], glyphW, GameConfig.fontHeight, 0, centerOffset, y, 0);
                centerOffset = (short)(centerOffset + glyphW + GameConfig.letterSpacing);
            }

            y = (short)(y + (GameConfig.fontHeight + GameConfig.lineGap));
        }

    }

    /**
     * Draws the system-font lines from loadInfo, centred at x=88 with anchor 17 (horizontal centre
     * plus top), starting at row firstLine. Rows at or past lastLine are skipped.
     */
    private void drawTextRows(Graphics g, short y)
    {
        for (int i = 0; i < visibleRows; i++)
        {
            byte row;
            if ((row = (byte)(firstLine + i)) >= lastLine)
            {
                continue;
            }
            g.drawString(textLines[row], 88, y, 17);
            y = (short)(y + font.getHeight());
        }

    }

    /**
     * Draws each wrapped line as two centred columns. The glyphs before the split go around
     * centerX1, and those after it go around centerX2. The glyph at splitIdx is the separator and
     * is never drawn. For "1 ABC" the split is 1, so "1" and "ABC" are drawn; for "12 ABC" the
     * split is 2.
     */
    private void drawWordLines(Graphics g, byte lines, short centerX1, short centerX2, short y)
    {
        for (int i = 0; i < lines; i++)
        {
            byte line;
            if ((line = (byte)(firstLine + i)) >= lineCount)
            {
                continue;
            }
            // An empty line still moves y down one row, keeping the rows aligned with their line
            // indices.
            if (lineLengths[line] > 0)
            {
                // The first column holds one glyph when the second one is a space, otherwise two
                int splitIdx;
                if (lineChars[line][1] == 47)
                {
                    splitIdx = 1;
                } else
                {
                    splitIdx = 2;
                }
                short width1 = (short)(-GameConfig.letterSpacing);
                for (int j = 0; j < splitIdx; j++)
                {
                    short ch = lineChars[line][j];
                    width1 += GameConfig.glyphWidths[ch] + GameConfig.letterSpacing;
                }

                short x1 = (short)(centerX1 - width1 / 2);
                for (int j = 0; j < splitIdx; j++)
                {
                    short ch = lineChars[line][j];
                    short chW = (short)GameConfig.glyphWidths[ch];
                    drawRegion(g, images[fontImageIndex + 128], GameConfig.glyphX[ch], GameConfig.glyphY[ch], chW, GameConfig.fontHeight, 0, x1, y, 0);
                    x1 = (short)(x1 + chW + GameConfig.letterSpacing);
                }

                short width2 = (short)(-GameConfig.letterSpacing);
                // The second column starts one past the split, skipping the separating space
                // glyph.
                for (int j = splitIdx + 1; j < lineLengths[line]; j++)
                {
                    short ch = lineChars[line][j];
                    width2 += GameConfig.glyphWidths[ch] + GameConfig.letterSpacing;
                }

                short x2 = (short)(centerX2 - width2 / 2);
                for (int j = splitIdx + 1; j < lineLengths[line]; j++)
                {
                    short ch = lineChars[line][j];
                    short chW = (short)GameConfig.glyphWidths[ch];
                    drawRegion(g, images[fontImageIndex + 128], GameConfig.glyphX[ch], GameConfig.glyphY[ch], chW, GameConfig.fontHeight, 0, x2, y, 0);
                    x2 = (short)(x2 + chW + GameConfig.letterSpacing);
                }

            }
            y = (short)(y + (GameConfig.fontHeight + GameConfig.lineGap));
        }

    }

    /**
     * Draws a 2-by-1-icon strip in the bottom-right corner. It switches between two source rows
     * every 10 scene ticks, because ticks/10 % 2 alternates between 0 and 1.
     */
    private void drawSnow(Graphics g)
    {
        int size = GameConfig.iconSize;
        drawRegion(g, images[snowImageIndex + 128], GameConfig.iconSrcX, (int)(GameConfig.iconSrcY + (long)size * (scene.ticks / 10L % 2L)), 2 * size, size, 0, 174 - 2 * size, 206 - size, 0);
    }

    /**
     * Draws one sprite per row of GameConfig.iconLayout. The sprite and x come from row i, but y
     * comes from row (i + colOffset) mod the row count, so a non-zero offset places the same icons
     * at rotated heights.
     */
    private void drawIcons(Graphics g, byte colOffset)
    {
        byte s = (byte) GameConfig.iconLayout.length;
        for (int i = 0; i < s; i++)
        {
            sprites[128 + menuBase + GameConfig.iconLayout[i][2]].draw(g, GameConfig.iconLayout[i][0], GameConfig.iconLayout[(i + colOffset) % (int)s][1]);
        }

    }

    /**
     * Paints the screen for Scene.state. A state change since the last paint sets redraw, so
     * states that keep a background between frames repaint it in full once.
     */
    public final void paint(Graphics g)
    {
        if (scene == null)
        {
            return;
        }
        if (scene.state != lastScreen)
        {
            lastScreen = scene.state;
            redraw = true;
        }

        int w;
        int h;
        Graphics graphics = g;
        switch (scene.state)
        {
        default:
            break;

        // States 0 and 15 show the scene logo centred on a dark or white background.
        case 0:
        case 15:
            if (scene.state == 0)
            {
                graphics.setColor(50);
            } else
            {
                graphics.setColor(0xffffff);
            }
            graphics.fillRect(0, 0, 176, 208);
            w = scene.logo.getWidth();
            h = scene.logo.getHeight();

            drawRegion(graphics, scene.logo, 0, 0, w, h, 0, (176 - w) / 2, (208 - h) / 2, 0);
            break;
        case 1:
            drawRegion(graphics, scene.splash, 0, 0, 176, 208, 0, 0, 0, 0);
            break;

        case 2:
            if (redraw)
            {
                graphics.setColor(0x36CA);
                graphics.fillRect(0, 0, 176, 208);
                background.draw(graphics, 0, 0);
                drawIcons(graphics, (byte) 0);
                sprites[playerBase + 128].draw(graphics, 128, 208 - GameConfig.menuPlayerOffset);
            }
            // Spaces the enabled entries evenly over menuHeight and centres the block vertically.
            // For menuHeight 150, five entries and fontHeight 10: the gap is (150-50)/6 = 16, the
            // block is 5*26-16 = 114, and the first y is (208-114)/2 = 47.
            short menuGap = (short)((GameConfig.menuHeight - (short)enabledCount * GameConfig.fontHeight) / ((short)enabledCount + 1));
            short menuY = (short)((208 - (short)((short)enabledCount * (GameConfig.fontHeight + menuGap) - menuGap)) / 2);
            // Walks all eight slots, but only enabled ones are drawn and move y down, so disabled
            // entries leave no gap.
            for (int i = 0; i < 8; i++)
            {
                if (menuEnabled[i])
                {
                    drawText(graphics, Strings.text[Strings.menuFirst + i], (short) 88, menuY, (byte) 1, i == selectedItem);
                    short gemX1;
                    short gemX2;
                    if (i == selectedItem)
                    {
                        // The selected entry gets two copies of a number sprite, markerOffset to
                        // either side of the screen centre. cursorFrame picks the variant.
                        byte frame = (byte)(128 + numberBase + (GameConfig.fontHeight - 10) + cursorFrame);
                        byte cx = (byte)((176 - sprites[frame].getWidth()) / 2);
                        gemX1 = (short)(cx - GameConfig.markerOffset);
                        gemX2 = (short)(cx + GameConfig.markerOffset);
                        sprites[frame].draw(graphics, gemX1, menuY + GameConfig.lineGap / 2);
                        sprites[frame].draw(graphics, gemX2, menuY + GameConfig.lineGap / 2);
                    }
                    menuY = (short)(menuY + (menuGap + GameConfig.fontHeight));
                }
            }

            break;
        case 3:
            graphics.setColor(0x36CA);
            graphics.fillRect(0, 0, 176, 208);
            background.draw(graphics, 0, 0);
            drawIcons(graphics, (byte) 0);
            // Level select: the wrapped intro lines above, then the level number in angle
            // brackets, then one option. Scene.selection 0 or 1 decides which of the two is
            // highlighted.
            drawTextLines(graphics, menuCount, (short) 1, (short)((208 - 3 * (GameConfig.fontHeight + GameConfig.lineGap)) / 2), (short) 175, false);
            drawText(graphics, (new StringBuffer()).append("< ").append(Integer.toString(level)).append(" >").toString(), (short) 88, (short)((208 + (GameConfig.fontHeight + GameConfig.lineGap)) / 2), (byte) 1, scene.selection == 0);
            drawText(graphics, Strings.text[Strings.levelScreenOption], (short) 88, (short)(208 - (GameConfig.fontHeight + 1)), (byte) 1, scene.selection == 1);
            break;

        case 4:
            graphics.setColor(0x36CA);
            graphics.fillRect(0, 0, 176, 208);
            background.draw(graphics, 0, 0);
            drawIcons(graphics, (byte) 0);
            drawText(graphics, Strings.text[Strings.helpTitle], (short) 88, (short) 0, (byte) 1, false);
            drawTextLines(graphics, rowHeight, GameConfig.textLeft, GameConfig.textTop, GameConfig.textRight, false);
            drawText(graphics, Strings.text[Strings.backLabel], (short) 88, (short)(208 - (GameConfig.fontHeight + 1)), (byte) 1, true);
            break;

        case 5:
            drawText(graphics, "\u0437\u0430\u0433\u0440\u0443\u0437\u043A\u0430", (short) 88, (short)(GameConfig.fontHeight + GameConfig.lineGap), (byte)1, true);
            break;

        // Gameplay screen. The first paint after a change draws the whole board and the wanderers,
        // then clears redraw. Later paints clear only the board rectangle (one tile taller,
        // matching boardY having been moved up a tile) and redraw changed tiles.
        case 6:
            if (redraw)
            {
                graphics.setColor(0x36CA);
                graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                board.draw(graphics, 0, 0);
                for (byte b = 0; b < wanderCount; b++)
                {
                    wanderers[b].draw(graphics);
                }

                redraw = false;
            } else
            {
                graphics.setColor(0x36CA);
                graphics.fillRect(boardX - 2, boardY, BoardInfo.width * GameConfig.tileSize + 4, (BoardInfo.height + 1) * GameConfig.tileSize + 2);
                board.drawChanged(graphics, 0, 0);
            }
            // Each piece is drawn with the jitter from directions. The x offset comes from the
            // next entry and the y offset from its own entry.
            for (int i = 0; i < segmentCount; i++)
            {
                pieces[i].drawOffset(graphics, directions[(i + 1) % segmentCount], directions[i]);
            }

            byte playerDirX = directions[(BoardInfo.playerIndex + 1) % segmentCount];
            byte playerDirY = directions[BoardInfo.playerIndex];
            player.drawOffset(graphics, playerDirX, playerDirY);
            // The target marker appears over the player only while a hint is active and in phase
            // 0.
            if (Scene.hintIndex > -1 && Scene.hintPhase == 0)
            {
                sprites[targetBase + 128].draw(graphics, player.getX() + playerDirX, player.getY() + playerDirY);
            }
            // Marks the strip along the top of the board so that the next partial repaint redraws
            // it.
            board.invalidate(boardX - 2, boardY, BoardInfo.width * GameConfig.tileSize + 4, 1);
            // A movedPiece above 0 means a piece is involved, so the cursor takes the same jitter
            // as that piece. movedPiece is 1-based, which is why its own y entry is movedPiece-1.
            if (BoardInfo.movedPiece > 0)
            {
                cursor.drawOffset(graphics, directions[BoardInfo.movedPiece % segmentCount] , directions[(BoardInfo.movedPiece + segmentCount - 1) % segmentCount]);
            } else
            {
                cursor.draw(graphics);
            }
            // The HUD texts are drawn each frame, and their returned widths mark those areas so
            // the next partial repaint covers them. Digits that change every frame are cleared
            // that way.
            short timerW = drawText(graphics, (new StringBuffer()).append("#").append(formatTime(deadline - System.currentTimeMillis())).toString(), (short)(GameConfig.hudX + 1), (short) 0, (byte) 0, true);
            board.invalidate(GameConfig.hudX, 0, timerW, GameConfig.fontHeight);
            drawText(graphics, (new StringBuffer()).append("$").append(padNumber(level, 2)).toString(), (short) GameConfig.levelX, (short) 0, (byte) 0, true);
            short movesW = drawText(graphics, (new StringBuffer()).append("|").append(padNumber(moveCount, 4)).toString(), (short)GameConfig.movesX, (short) 0, (byte) 0, true);
            board.invalidate(GameConfig.movesX, 0, movesW, GameConfig.fontHeight);
            if (showSender)
            {
                drawInfoLines(graphics);
            }
            if (showMessage)
            {
                drawMessage(graphics);
            }
            drawSnow(graphics);
            break;

        // Sky above skyRows tiles of water. The player slides by slideOffset, and once that
        // reaches 0 the number sprite wobbles upward, two pixels per wobbleIndex step.
        case 7:
            graphics.setColor(0xE9EBFF);
            graphics.fillRect(0, 0, 176, GameConfig.tileSize * GameConfig.skyRows);
            graphics.setColor(0x36CA);
            graphics.fillRect(0, GameConfig.tileSize * GameConfig.skyRows, 176, 208 - GameConfig.tileSize * GameConfig.skyRows);
            waterMap.draw(graphics, 0, GameConfig.tileSize * GameConfig.skyRows);
            for (int i = 0; i < 6; i++)
            {
                sprites[128 + menuBase + decorations[i][2]].draw(graphics, decorations[i][0], decorations[i][1]);
            }

            player.drawOffset(graphics, slideOffset, 0);
            sprites[128 + flagBase].draw(graphics, 78, 4 + GameConfig.tileSize * (GameConfig.skyRows - 1));
            if (slideOffset <= 0)
            {
                sprites[129 + numberBase + wobbleIndex / 8].draw(graphics, 88 + (int)wobbleOffsets[wobbleIndex], GameConfig.tileSize * (GameConfig.skyRows - 1) - wobbleIndex * 2);
            }
            drawTextLines(graphics, (byte) 2, (short) 0, (short) 0, (short) 176, true);
            drawText(graphics, Strings.text[Strings.continueLabel], (short) 88, (short)(208 - GameConfig.fontHeight), (byte) 1, true);
            break;

        case 8:
            graphics.setColor(0xE9EBFF);
            graphics.fillRect(0, 0, 176, 208);
            drawText(graphics, Strings.text[Strings.waitText], (short) 88, (short) 104, (byte) 1, false);
            break;

        case 9:
            graphics.setColor(0xE9EBFF);
            graphics.fillRect(0, 0, 176, 208);
            drawIcons(graphics, (byte) 4);
            drawText(graphics, Strings.text[Strings.recordsTitle], (short) 88, (short) 1, (byte) 1, false);
            drawText(graphics, Strings.text[Strings.recordsLeftHeader], (short) 58, (short)((3 * (GameConfig.fontHeight + GameConfig.lineGap)) / 2), (byte) 1, false);
            drawText(graphics, Strings.text[Strings.recordsRightHeader], (short) 117, (short)((3 * (GameConfig.fontHeight + GameConfig.lineGap)) / 2), (byte) 1, false);
            drawText(graphics, Strings.text[Strings.backLabel], (short) 88, (short)(208 - (GameConfig.fontHeight + 1)), (byte) 1, true);
            drawWordLines(graphics, rowStep, (short) 58, (short) 117, (short)((5 * (GameConfig.fontHeight + GameConfig.lineGap)) / 2));
            break;

        // Options screen. The variant text is looked up as variantTitle + variant, so variant must
        // stay within the strings that follow that title. Back is highlighted when the selection
        // is the last of scene.optionCount options.
        case 10:
            graphics.setColor(0x36CA);
            graphics.fillRect(0, 0, 176, 208);
            background.draw(graphics, 0, 0);
            drawIcons(graphics, (byte) 0);
            drawText(graphics, Strings.text[Strings.optionsTitle], (short) 88, (short) 0, (byte) 1, false);
            drawText(graphics, Strings.text[Strings.variantTitle], (short) 88, (short)((208 - 5 * (GameConfig.fontHeight + GameConfig.lineGap)) / 2), (byte) 1, false);
            drawText(graphics, Strings.text[Strings.variantTitle + variant], (short) 88, (short)((208 - 3 * (GameConfig.fontHeight + GameConfig.lineGap)) / 2), (byte) 1, scene.selection == 0);
            drawText(graphics, Strings.text[Strings.extraOptionTitle], (short) 88, (short)((208 + (GameConfig.fontHeight + GameConfig.lineGap)) / 2), (byte) 1, false);
            drawText(graphics, Scene.extraOptionText, (short) 88, (short)((208 + 3 * (GameConfig.fontHeight + GameConfig.lineGap)) / 2), (byte) 1, scene.selection == 1);
            drawText(graphics, Strings.text[Strings.backLabel], (short) 88, (short)(208 - (GameConfig.fontHeight + 1)), (byte) 1, scene.selection + 1 == scene.optionCount);
            break;

        case 11:
            graphics.setColor(0xE9EBFF);
            graphics.fillRect(0, 0, 176, GameConfig.tileSize * GameConfig.skyRows);
            graphics.setColor(0x36CA);
            graphics.fillRect(0, GameConfig.tileSize * GameConfig.skyRows, 176, 208 - GameConfig.tileSize * GameConfig.skyRows);
            waterMap.draw(graphics, 0, GameConfig.tileSize * GameConfig.skyRows);
            for (int i = 0; i < 6; i++)
            {
                sprites[128 + menuBase + decorations[i][2]].draw(graphics, decorations[i][0], decorations[i][1]);
            }

            player.draw(graphics);
            sprites[128 + flagBase].draw(graphics, 113, 4 + GameConfig.tileSize * (GameConfig.skyRows - 1));
            sprites[128 + numberBase].draw(graphics, 68, GameConfig.tileSize * (GameConfig.skyRows - 2));
            drawTextLines(graphics, (byte) 2, (short) 0, (short) 0, (short) 176, true);
            drawText(graphics, Strings.text[Strings.continueLabel], (short) 88, (short)(208 - GameConfig.fontHeight), (byte) 1, true);
            break;
        // The pause screen is drawn only while redraw is set. Other paints leave the previous
        // image in place.
        case 12:
            if (!redraw)
            {
                break;
            }
            graphics.setColor(0x36CA);
            graphics.fillRect(0, 0, 176, 208);
            background.draw(graphics, 0, 0);
            drawIcons(graphics, (byte) 0);
            drawText(graphics, Strings.text[Strings.pausePromptTop], (short) 88, (short)(104 - (GameConfig.fontHeight + GameConfig.lineGap)), (byte) 1, false);
            drawText(graphics, Strings.text[Strings.pausePromptBottom], (short) 88, (short) 104, (byte) 1, false);
            // The soft-key labels are inset by the width of glyph 0. The left one is left-aligned
            // and the right one right-aligned.
            drawText(graphics, Strings.text[Strings.leftSoftLabel], (short) GameConfig.glyphWidths[0], (short)(208 - (GameConfig.fontHeight + 1)), (byte) 0, true);
            drawText(graphics, Strings.text[Strings.rightSoftLabel], (short)(176 - GameConfig.glyphWidths[0]), (short)(208 - (GameConfig.fontHeight + 1)), (byte) 2, true);
            break;

        case 13:
            graphics.setColor(0x36CA);
            graphics.fillRect(0, 0, 176, 208);
            background.draw(graphics, 0, 0);
            drawIcons(graphics, (byte) 0);
            drawText(graphics, Strings.text[Strings.messageTitle], (short) 88, (short) 0, (byte) 1, false);
            drawText(graphics, Strings.text[Strings.continueLabel], (short) 88, (short)(208 - (GameConfig.fontHeight + 1)), (byte) 1, true);
            drawTextLines(graphics, rowHeight, GameConfig.textLeft, GameConfig.textTop, GameConfig.textRight, false);
            break;

        case 14:
            graphics.setColor(0x36CA);
            graphics.fillRect(0, 0, 176, 208);
            background.draw(graphics, 0, 0);
            drawIcons(graphics, (byte) 0);
            sprites[playerBase + 128].draw(graphics, 128, 208 - GameConfig.menuPlayerOffset);
            drawText(graphics, Strings.text[Strings.confirmText], (short) 88, (short)((208 - GameConfig.fontHeight - GameConfig.lineGap) / 2), (byte) 1, false);
            drawText(graphics, Strings.text[Strings.leftSoftLabel], (short) GameConfig.glyphWidths[0], (short)(208 - (GameConfig.fontHeight + 1)), (byte) 0, true);
            drawText(graphics, Strings.text[Strings.rightSoftLabel], (short)(176 - GameConfig.glyphWidths[0]), (short)(208 - (GameConfig.fontHeight + 1)), (byte) 2, true);
            break;

        case 16:
            graphics.setColor(0x36CA);
            graphics.fillRect(0, 0, 176, 208);
            background.draw(graphics, 0, 0);
            drawIcons(graphics, (byte) 0);
            sprites[playerBase + 128].draw(graphics, 128, 208 - GameConfig.menuPlayerOffset);
            drawText(graphics, Strings.text[Strings.infoTitle], (short) 88, (short) 0, (byte) 1, false);
            // The info lines use the system font, set here just before drawTextRows, in a fixed
            // light blue.
            graphics.setFont(font);
            graphics.setColor(0x98D6FF);
            drawTextRows(graphics, GameConfig.textTop);
            drawText(graphics, Strings.text[Strings.leftSoftLabel], (short) GameConfig.glyphWidths[0], (short)(208 - (GameConfig.fontHeight + 1)), (byte) 0, true);
            drawText(graphics, Strings.text[Strings.rightSoftLabel], (short)(176 - GameConfig.glyphWidths[0]), (short)(208 - (GameConfig.fontHeight + 1)), (byte) 2, true);
            break;
        }
    }

    private void drawInfoLines(Graphics g)
    {
        g.setColor(0xff0000);
        g.drawString(infoLine1, GameConfig.hudX, GameConfig.infoY + 20, 0);
        g.drawString(infoLine2, GameConfig.hudX, GameConfig.infoY + 40, 0);
    }

    private void drawMessage(Graphics g)
    {
        g.setColor(0xff0000);
        g.drawString(infoLine3, GameConfig.hudX, GameConfig.infoY + 60, 0);
    }

    /**
     * Returns the latest action code once and clears it. It returns 0 when no key has arrived
     * since the last poll. It is synchronized with keyPressed so a press cannot be lost between
     * the read and the clear.
     */
    public final synchronized int pollKey()
    {
        if (keyPending > 0)
        {
            keyPending = 0;
            return keyAction;
        } else
        {
            return 0;
        }
    }

    /**
     * Stops the scene and closes sound. Both references are then null, so paint returns early and
     * pauseSound or resumeSound skip the music.
     */
    public final void dispose()
    {
        scene.destroy();
        scene = null;
        sound.close();
        sound = null;
    }

    /**
     * Stores one action code per press. Fixed key codes are checked before getGameAction, so they
     * win over any game action the device also gives them. The game actions down, up, right, left
     * and fire become 2, 1, 4, 3 and 5. Every other key stores 0 but still sets keyPending.
     */
    protected final synchronized void keyPressed(int k)
    {
        keyPending = 1;
        // Soft keys and the * / # keys map to actions 6 and 7
        if (k == -6 || k == 6)
        {
            keyAction = 6;
            return;
        }
        if (k == -7 || k == 7)
        {
            keyAction = 7;
            return;
        }
        if (k == 0)
        {
            keyAction = 5;
            return;
        }
        if (k == 42)
        {
            keyAction = 6;
            return;
        }
        if (k == 35)
        {
            keyAction = 7;
            return;
        }
        switch (getGameAction(k))
        {
        case 6:
            keyAction = 2;
            return;

        case 1:
            keyAction = 1;
            return;

        case 5:
            keyAction = 4;
            return;

        case 2:
            keyAction = 3;
            return;

        case 8:
            keyAction = 5;
            return;
        }
        keyAction = 0;
    }

    protected final void keyRepeated(int i)
    {
    }

    protected final void keyReleased(int i)
    {
    }

    /**
     * Wraps Graphics.drawRegion. A null image is skipped, and any exception it throws, such as a
     * source region outside the image, is dropped so one bad frame does not stop painting.
     */
    final void drawRegion(Graphics graphics, Image image, int src_x, int src_y, int width, int height, int transform, int x_dest, int y_dest, int anchor)
    {
        try {
            if (image == null){
                return;
            }
            graphics.drawRegion(image, src_x, src_y, width, height, transform, x_dest, y_dest, anchor);
        } catch (Exception e) {
        }
    }

    /**
     * Greedy word wrap into lineChars for the bitmap font. A word joins the current line if the
     * line width plus the word plus a space fits within rightX-leftX; otherwise the line is closed
     * first. A word on an empty line is always placed, even if it is wider than the limit. Every
     * newline closes a line, and lineCount ends as the number of closed lines.
     */
    public final void wrapText(String text, short leftX, short rightX)
    {
        // The appended newline makes the loop flush and close the last word and line without a
        // separate step after it.
        String src = (new StringBuffer()).append(text).append('\n').toString();
        short spaceIdx = glyphIndex(' ');
        byte spaceW = GameConfig.glyphWidths[spaceIdx];
        short maxWidth = (short)(rightX - leftX);
        lineCount = 0;
        short curLineW = 0;
        byte wordLen = 0;
        short wordW = 0;
        short j = 0;
        short strLen = (short)src.length();
        lineLengths[0] = 0;
        char returnLine;
        for (; j < strLen; j++){
            if ((returnLine = src.charAt(j)) == ' ' || returnLine == '\n')
            {
                // A space is only put in front of a word when the line already has content, so
                // lines never start with a space. For example, with a limit of 100, a line at 80,
                // a space of 4 and a word of 20, 104 is too wide, so the word starts a new line.
                if (curLineW != 0)
                {
                    if (curLineW + wordW + (short)spaceW <= maxWidth)
                    {
                        curLineW += spaceW;
                        byte l = lineLengths[lineCount]++;
                        lineChars[lineCount][l] = spaceIdx;
                    } else
                    {
                        lineWidths[lineCount++] = curLineW;
                        lineLengths[lineCount] = 0;
                        curLineW = 0;
                    }
                }
                curLineW += wordW;
                for (int k = 0; k < wordLen; k++)
                {
                    byte l2 = lineLengths[lineCount]++;
                    lineChars[lineCount][l2] = wordBuffer[k];
                }

                wordLen = 0;
                wordW = 0;
                if (returnLine == '\n')
                {
                    lineWidths[lineCount++] = curLineW;
                    lineLengths[lineCount] = 0;
                    curLineW = 0;
                }
            } else
            {
                short ci = glyphIndex(returnLine);
                // Each glyph adds its width plus one letter spacing, so a word's width includes a
                // trailing gap.
                wordW += GameConfig.glyphWidths[ci] + GameConfig.letterSpacing;
                wordBuffer[wordLen++] = ci;
            }
        }

        // Scrolling goes back to the top of the new text.
        firstLine = 0;
        System.gc();
    }

    /**
     * Builds the info text from the send-phone, send-msg and send-cost application properties,
     * then wraps it by system-font pixel widths into textLines with a 10-pixel margin. If building
     * the string throws, it returns and leaves textLines as it was.
     */
    public final void loadInfo()
    {
        Object obj = null;
        String fullInfo;
        try
        {
            fullInfo = (new StringBuffer()).append(Strings.text[Strings.infoPhonePrefix]).append(((MIDlet) midlet).getAppProperty("send-phone")).append(" \n").append(Strings.text[Strings.infoMessagePrefix]).append(" \n").append(((MIDlet) midlet).getAppProperty("send-msg")).append(" ?\n").append(Strings.text[Strings.infoCostPrefix]).append(((MIDlet) midlet).getAppProperty("send-cost")).append('\n').toString();
        }
        catch(Exception exception)
        {
            return;
        }
        short maxWidth = (short)(GameConfig.textRight - GameConfig.textLeft - 10);
        short curLineW = 0;
        short i = 0;
        short len = (short)fullInfo.length();
        String curWord = "";
        // Rows that fit in menuHeight at the system font's height. drawTextRows shows this many.
        visibleRows = (byte)(GameConfig.menuHeight / font.getHeight());
        char c;
        textLines = new String[15];
        lastLine = 0;
        textLines[0] = "";
        for (; i < len; i++){
            // Characters other than space and newline build up the current word. A space or
            // newline then places that word.
            if ((c = fullInfo.charAt(i)) != ' ' && c != '\n')
            {
                curWord = (new StringBuffer()).append(curWord).append(c).toString();
                continue;
            }
            if (curLineW != 0)
            {
                String spaceWord = (new StringBuffer()).append(' ').append(curWord).toString();
                // The fit test measures the space together with the word. The space counts toward
                // the line only when the word fits; otherwise a new empty line is started.
                if (curLineW + font.stringWidth(spaceWord) <= maxWidth)
                {
                    curLineW += (short)font.charWidth(' ');
                    textLines[lastLine] = (new StringBuffer()).append(textLines[lastLine]).append(' ').toString();
                } else
                {
                    textLines[++lastLine] = "";
                    curLineW = 0;
                }
            }
            curLineW += (short)font.stringWidth(curWord);
            textLines[lastLine] = (new StringBuffer()).append(textLines[lastLine]).append(curWord).toString();
            curWord = "";
            if (c == '\n')
            {
                textLines[++lastLine] = "";
                curLineW = 0;
            }
        }

        System.gc();
    }

    /**
     * Disables a menu item and, if the selection landed on a disabled item, steps it forward
     * modulo 6 until it reaches an enabled item or comes back to itemIdx.
     */
    public final void disableItem(byte itemIdx)
    {
        enabledCount--;
        menuEnabled[itemIdx] = false;
        while (!menuEnabled[selectedItem])
        {
            selectedItem = (byte)((selectedItem + 1) % 6);
            if (selectedItem == itemIdx)
            {
                break;
            }
        }
    }

    /**
     * Enables a menu item. If the current selection is disabled, the new item becomes the
     * selection.
     */
    public final void enableItem(byte itemIdx)
    {
        enabledCount++;
        menuEnabled[itemIdx] = true;
        if (!menuEnabled[selectedItem])
        {
            selectedItem = itemIdx;
        }
    }

    /**
     * Sets up the level given by the 1-based level field. It loads BoardInfo, builds the board
     * map, scatters wanderers, places the cursor, player and pieces, and starts the clock.
     * BoardInfo.load must come before buildBoard, which reads BoardInfo.width and height.
     */
    public final void startLevel()
    {
        byte levelIdx = (byte)(level - 1);
        // Paints the current screen before the slow setup below, so whatever is showing appears
        // while the level loads.
        repaint();
        serviceRepaints();
        BoardInfo.load(levelIdx);
        segmentCount = LevelData.pieceCounts[levelIdx];
        directions = new byte[segmentCount];
        int i = 0;
        pieceTypes = LevelData.pieceTypes[levelIdx];
        pieceCols = LevelData.pieceCols[levelIdx];
        pieceRows = LevelData.pieceRows[levelIdx];
        board = buildBoard(levelIdx, BoardInfo.width, BoardInfo.height, true);
        // One wanderer for every three fill tiles (value 13) in the board map. For example, 31
        // such tiles give 10 wanderers.
        wanderCount = (byte)(board.countTiles((byte) 13) / 3);
        short spawnPos[][] = new short[wanderCount][4];
        for (int j = 0; j < wanderCount; j++)
        {
            // The mask keeps the random value non-negative, so the candidate is 0-3. It selects
            // one of tile frames 13-16, whose sprites menuBase also addresses.
            byte candIdx = (byte)((random.nextInt() & 0xff) % 4);
            short candW = GameConfig.tileFrames[13 + candIdx][2];
            short candH = GameConfig.tileFrames[13 + candIdx][3];
            short cx;
            short cy;
            do
            {
                // x ranges from -candW to 175, so a wanderer may hang off the left edge. y ranges
                // from tileSize to 207. Positions are redrawn until the map accepts the rectangle
                // on fill tiles.
                cx = (short)((random.nextInt() & 0xffff) % (176 + candW) - candW);
                cy = (short)((random.nextInt() & 0xffff) % (208 - GameConfig.tileSize) + GameConfig.tileSize);
            }
            while (!board.canPlace(cx, cy, candW, candH, (byte) 13));
            // Slot 0 holds the bottom edge, used as the sort key. Slots 1-3 hold the candidate, x
            // and y.
            spawnPos[j][0] = (short)(cy + candH);
            spawnPos[j][1] = (short) candIdx;
            spawnPos[j][2] = cx;
            spawnPos[j][3] = cy;
        }

        // Create the wanderers ordered by their bottom edge so lower ones are drawn last
        wanderers = new Actor[wanderCount];
        // Selection sort on the bottom edge. The chosen entry becomes wanderer j, and the entry
        // that was at j is copied into the chosen slot so it stays among those not yet taken.
        for (int j = 0; j < wanderCount; j++)
        {
            short bestY = spawnPos[j][0];
            short pick = (short)j;
            for (int k = j + 1; k < wanderCount; k++)
            {
                if (spawnPos[k][0] < bestY)
                {
                    pick = (short)k;
                    bestY = spawnPos[k][0];
                }
            }

            wanderers[j] = new Actor((byte)(menuBase + spawnPos[pick][1]), (byte) 1, this);
            wanderers[j].setPosition(spawnPos[pick][2], spawnPos[pick][3]);
            if (pick > j){
                spawnPos[pick][0] = spawnPos[j][0];
                spawnPos[pick][1] = spawnPos[j][1];
                spawnPos[pick][2] = spawnPos[j][2];
                spawnPos[pick][3] = spawnPos[j][3];
            }
        }

        int cursorOffX = 0;
        int cursorOffY = 0;
        cursor = new Actor(cursorBase, (byte) 2, this);
        cursor.setPosition(boardX + 2 * GameConfig.actorOffset, boardY);
        // Grid position from BoardInfo.playerStart converted to pixels within the board, with
        // actorOffset insets applied.
        player.setPosition(boardX + (BoardInfo.playerStart[0] * GameConfig.tileSize + GameConfig.actorOffset), boardY + (BoardInfo.playerStart[1] * GameConfig.tileSize + 2 * GameConfig.actorOffset));
        player.setFrame((byte) 0);
        pieces = new Actor[segmentCount];
        for (int j = 0; j < segmentCount; j++)
        {
            // Piece types are 1-based, so type 1 uses cell sprite 0.
            pieces[j] = new Actor((byte)(cellBase - 1 + pieceTypes[j]), (byte) 1, this);
            pieces[j].setPosition(boardX + pieceCols[j] * GameConfig.tileSize, boardY + pieceRows[j] * GameConfig.tileSize);
        }

        System.gc();
        // The limit from LevelData is in seconds and is scaled by the integer 4/variant. Variant 1
        // gives 4x, 2 gives 2x, 3 and 4 give 1x; for example, 60 s with variant 2 gives 120000 ms.
        // The *5/5 leaves the value unchanged.
        deadline = System.currentTimeMillis() + LevelData.timeLimits[levelIdx] * (4 / variant) * 1000 * 5 / 5;
        moveCount = 0;
        playing = true;
        // Runs after all actors are placed at the original origin. The gameplay paint uses the
        // raised boardY for its clearing rectangle, which is one tile taller than the board.
        boardY -= GameConfig.tileSize;
    }

    /**
     * Builds a tile map that covers the whole screen with a boardW x boardH interior centred on
     * it. It first writes the border ring from LevelData.borders[level], then fills everything
     * outside the ring by extending the nearest ring tile outward. It also sets boardX and boardY
     * to the interior's top-left pixel.
     */
    private TileMap buildBoard(int level, int boardW, int boardH, boolean topWall)
    {
        boardX = (GameConfig.screenWidth - boardW * GameConfig.tileSize) / 2;
        if (topWall)
        {
            boardY = (GameConfig.screenHeight - boardH * GameConfig.tileSize) / 2;
        } else
        {
            // Without a top wall, the height is taken one tile shorter, which moves the interior
            // half a tile down.
            boardY = (GameConfig.screenHeight - (boardH - 1) * GameConfig.tileSize) / 2;
        }
        int centerX = boardX + (boardW / 2) * GameConfig.tileSize;
        int centerY = boardY + (boardH / 2) * GameConfig.tileSize;
        // Tiles needed to reach from the screen edge to the board centre, rounded up. For a
        // 176-pixel screen, 16-pixel tiles and boardW 6: boardX = 40, centerX = 88, leftTiles =
        // 87/16+1 = 6, startCol = 3, rightTiles = 6, endCol = 9.
        byte leftTiles = (byte)((centerX - 1) / GameConfig.tileSize + 1);
        byte startCol = (byte)(leftTiles - boardW / 2);
        byte rightTiles = (byte)((GameConfig.screenWidth - centerX - 1) / GameConfig.tileSize + 1);
        byte endCol = (byte)(startCol + boardW);
        byte topTiles = (byte)((centerY - 1) / GameConfig.tileSize + 1);
        byte startRow = (byte)(topTiles - boardH / 2);
        byte bottomTiles = (byte)((GameConfig.screenHeight - centerY - 1) / GameConfig.tileSize + 1);
        byte endRow = (byte)(startRow + boardH);
        TileMap tileMap = new TileMap((byte)(leftTiles + rightTiles), (byte)(topTiles + bottomTiles), tileBase, (byte) 13, GameConfig.tileSize, GameConfig.tileSize, this);
        // Shifts the map so a tile boundary falls on the centre. In the same example the map
        // starts at x = 88-96 = -8, which puts column 3 at x = 40 = boardX.
        tileMap.setPosition(centerX - GameConfig.tileSize * leftTiles, centerY - GameConfig.tileSize * topTiles);
        int k = 0;
        // Walks the (boardW+2) x (boardH+2) ring in row-major order and reads one border entry for
        // each ring cell. That is the order buildBorder writes them in. An index past the end of
        // the border array prints the position instead of stopping.
        for (int j = startRow - 1; j <= endRow; j++)
        {
            for (int i = startCol - 1; i <= endCol; i++)
            {
                if (i < startCol || i == endCol || j < startRow || j == endRow)
                {
                    try
                    {
                        tileMap.setTile((byte)i, (byte)j, LevelData.borders[level][k++]);
                    }
                    catch (Exception e)
                    {
                        System.out.println((new StringBuffer()).append("i=").append(i).append(" j=").append(j).append(" nqg=").append(k).toString());
                    }
                }
            }

        }

        // Extend the border tiles outward to fill the area around the board
        for (byte m = 0; m < topTiles + bottomTiles; m++)
        {
            // Every cell gets a zone per axis: 0 before the ring, 1 on the ring's first line, 2
            // inside, 3 on the ring's last line, 4 after it. The zones combine as colZone +
            // 5*rowZone. Combinations 6-8, 11-13 and 16-18 are the ring and the interior, which
            // fall to the default case and stay unchanged.
            for (byte n = 0; n < leftTiles + rightTiles; n++)
            {
                byte colZone;
                if (n < startCol - 1)
                {
                    colZone = 0;
                } else
                if (n == startCol - 1)
                {
                    colZone = 1;
                } else
                if (n == endCol)
                {
                    colZone = 3;
                } else
                if (n > endCol)
                {
                    colZone = 4;
                } else
                {
                    colZone = 2;
                }
                byte rowZone;
                if (m < startRow - 1)
                {
                    rowZone = 0;
                } else
                if (m == startRow - 1)
                {
                    rowZone = 1;
                } else
                if (m == endRow)
                {
                    rowZone = 3;
                } else
                if (m > endRow)
                {
                    rowZone = 4;
                } else
                {
                    rowZone = 2;
                }
                switch (colZone + 5 * rowZone)
                {
                // The outer corner areas (cases 0, 4, 20, 24) fill with tile 13 when the matching
                // ring corner is non-empty, and stay as they are otherwise.
                case 0:
                    if (tileMap.getTile((byte)(startCol - 1), (byte)(startRow - 1)) != 0)
                    {
                        tileMap.setTile(n, m, (byte) 13);
                    }
                    break;

                // Strips above, below or beside the ring copy the ring tile at the same column or
                // row. An edge tile that continues the line and an empty 0 are kept as they are;
                // any other non-zero tile becomes fill tile 13.
                case 1:
                    byte topTile;
                    if ((topTile = tileMap.getTile(n, (byte)(startRow - 1))) != LevelData.leftEdge && topTile != 0)
                    {
                        topTile = 13;
                    }
                    tileMap.setTile(n, m, topTile);
                    break;

                // Above the interior, a join tile in the top ring row continues outward as the
                // matching edge: the top-left join as a left edge and the top-right join as a
                // right edge.
                case 2:
                    byte interiorTile;
                    if ((interiorTile = tileMap.getTile(n, (byte)(startRow - 1))) == LevelData.topLeftJoin)
                    {
                        interiorTile = LevelData.leftEdge;
                    } else
                    if (interiorTile == LevelData.topRightJoin)
                    {
                        interiorTile = LevelData.rightEdge;
                    } else
                    if (interiorTile != 0)
                    {
                        interiorTile = 13;
                    }
                    tileMap.setTile(n, m, interiorTile);
                    break;

                case 3:
                    byte sideTile;
                    if ((sideTile = tileMap.getTile(n, (byte)(startRow - 1))) != LevelData.rightEdge && sideTile != 0)
                    {
                        sideTile = 13;
                    }
                    tileMap.setTile(n, m, sideTile);
                    break;

                case 4:
                    if (tileMap.getTile(endCol, (byte)(startRow - 1)) != 0)
                    {
                        tileMap.setTile(n, m, (byte) 13);
                    }
                    break;

                case 5:
                    byte leftTile;
                    if ((leftTile = tileMap.getTile((byte)(startCol - 1), m)) != LevelData.topEdge && leftTile != 0)
                    {
                        leftTile = 13;
                    }
                    tileMap.setTile(n, m, leftTile);
                    break;

                case 9:
                    byte rightTile;
                    if ((rightTile = tileMap.getTile(endCol, m)) != LevelData.topEdge && rightTile != 0)
                    {
                        rightTile = 13;
                    }
                    tileMap.setTile(n, m, rightTile);
                    break;

                // Left of the interior, top-left and bottom-left joins in the left ring column
                // extend as top and bottom edges.
                case 10:
                    byte sideLeftTile;
                    if ((sideLeftTile = tileMap.getTile((byte)(startCol - 1), m)) == LevelData.topLeftJoin)
                    {
                        sideLeftTile = LevelData.topEdge;
                    } else
                    if (sideLeftTile == LevelData.bottomLeftJoin)
                    {
                        sideLeftTile = LevelData.bottomEdge;
                    } else
                    if (sideLeftTile != 0)
                    {
                        sideLeftTile = 13;
                    }
                    tileMap.setTile(n, m, sideLeftTile);
                    break;

                case 14:
                    byte sideRightTile;
                    if ((sideRightTile = tileMap.getTile(endCol, m)) == LevelData.topRightJoin)
                    {
                        sideRightTile = LevelData.topEdge;
                    } else
                    if (sideRightTile == LevelData.bottomRightJoin)
                    {
                        sideRightTile = LevelData.bottomEdge;
                    } else
                    if (sideRightTile != 0)
                    {
                        sideRightTile = 13;
                    }
                    tileMap.setTile(n, m, sideRightTile);
                    break;

                case 15:
                    byte outerLeftTile;
                    if ((outerLeftTile = tileMap.getTile((byte)(startCol - 1), m)) != LevelData.bottomEdge && outerLeftTile != 0)
                    {
                        outerLeftTile = 13;
                    }
                    tileMap.setTile(n, m, outerLeftTile);
                    break;

                case 19:
                    byte outerRightTile;
                    if ((outerRightTile = tileMap.getTile(endCol, m)) != LevelData.bottomEdge && outerRightTile != 0)
                    {
                        outerRightTile = 13;
                    }
                    tileMap.setTile(n, m, outerRightTile);
                    break;

                case 20:
                    if (tileMap.getTile((byte)(startCol - 1), endRow) != 0)
                    {
                        tileMap.setTile(n, m, (byte) 13);
                    }
                    break;

                case 21:
                    byte bottomTile;
                    if ((bottomTile = tileMap.getTile(n, endRow)) != LevelData.leftEdge && bottomTile != 0)
                    {
                        bottomTile = 13;
                    }
                    tileMap.setTile(n, m, bottomTile);
                    break;

                case 22:
                    byte insideBottom;
                    if ((insideBottom = tileMap.getTile(n, endRow)) == LevelData.bottomLeftJoin)
                    {
                        insideBottom = LevelData.leftEdge;
                    } else
                    if (insideBottom == LevelData.bottomRightJoin)
                    {
                        insideBottom = LevelData.rightEdge;
                    } else
                    if (insideBottom != 0)
                    {
                        insideBottom = 13;
                    }
                    tileMap.setTile(n, m, insideBottom);
                    break;

                case 23:
                    byte bottomRightTile;
                    if ((bottomRightTile = tileMap.getTile(n, endRow)) != LevelData.rightEdge && bottomRightTile != 0)
                    {
                        bottomRightTile = 13;
                    }
                    tileMap.setTile(n, m, bottomRightTile);
                    break;

                case 24:
                    if (tileMap.getTile(endCol, endRow) != 0)
                    {
                        tileMap.setTile(n, m, (byte) 13);
                    }
                    break;

                default:
                    break;
                }
            }

        }

        return tileMap;
    }

    /**
     * Drops all per-level objects and resets BoardInfo. The menu background, player and water row
     * built by run are kept.
     */
    public final void stopLevel()
    {
        BoardInfo.reset();
        directions = null;
        cursor = null;
        pieces = null;
        wanderers = null;
        board = null;
        playing = false;
        System.gc();
    }

    /**
     * Runs one frame of play. With no slide running, it asks BoardInfo.move for the effect of
     * input i and prepares the slide. It returns 1 for move result 5, 2 while a slide is animating
     * (this frame included), and 0 otherwise.
     */
    public final byte step(int i)
    {
        byte result = 0;
        if (animFrames == 0)
        {
            lastAction = BoardInfo.move(i);
            // The cases fall through on purpose. Result 4 saves the player start, then like 3
            // saves the moved piece and counts a move, then like 2 saves the cursor and starts an
            // eight-frame slide. Result 1 only resets the cursor.
            switch (lastAction)
            {
            case 1:
                resetCursor();
                break;

            case 4:
                startX = player.getX();
                startY = player.getY();
            case 3:
                targetX = pieces[BoardInfo.movedPiece - 1].getX();
                targetY = pieces[BoardInfo.movedPiece - 1].getY();
                moveCount++;
            case 2:
                animFrames = 8;
                cursorX = cursor.getX();
                cursorY = cursor.getY();
                break;

            case 5:
                result = 1;
                break;
            }
        }
        if (animFrames > 0)
        {
            result = 2;
            animate();
        }
        return result;
    }

    /**
     * Advances the slide by one frame. Each moving object is placed at its saved start plus
     * GameConfig.slideSteps[frame] times the BoardInfo direction. The decrement comes first, so
     * the eight frames use slideSteps[7] down to slideSteps[0].
     */
    public final void animate()
    {
        int tmpTX = 0;
        int tmpTY = 0;
        int tmpCX = 0;
        int tmpCY = 0;
        int tmpPX = 0;
        int tmpPY = 0;
        animFrames--;

        final int offsetX = GameConfig.slideSteps[animFrames] * BoardInfo.dirX;
        final int offsetY = GameConfig.slideSteps[animFrames] * BoardInfo.dirY;

        // Falls through like step: type 4 moves the player, piece and cursor, type 3 the piece and
        // cursor, type 2 the cursor alone.
        switch (lastAction)
        {
            case 4:
                tmpPX = startX + offsetX;
                tmpPY = startY + offsetY;
                player.setPosition(tmpPX, tmpPY);
            case 3:
                tmpTX = targetX + offsetX;
                tmpTY = targetY + offsetY;
                pieces[BoardInfo.movedPiece - 1].setPosition(tmpTX, tmpTY);
            case 2:
                tmpCX = cursorX + offsetX;
                tmpCY = cursorY + offsetY;
                cursor.setPosition(tmpCX, tmpCY);
                Math.abs(offsetX);
                Math.abs(offsetY);
                break;

            default:
                break;
        }
        // On the last frame the final positions become the new saved starts. Objects that did not
        // move in this slide get 0.
        if (animFrames <= 0)
        {
            startX = tmpPX;
            startY = tmpPY;
            targetX = tmpTX;
            targetY = tmpTY;
            cursorX = tmpCX;
            cursorY = tmpCY;
        }
    }

    private void resetCursor()
    {
        cursor.reset();
    }

    /**
     * Sets each entry of directions to 0 or 1. The mask keeps the value non-negative before the
     * modulo.
     */
    public final void randomizeDirections()
    {
        for (int i = 0; i < segmentCount; i++)
        {
            directions[i] = (byte)((random.nextInt() & 0xff) % 2);
        }

    }

    /**
     * Calls destroyApp first, and tells the platform the MIDlet is finished only if that
     * completes. If destroyApp throws MIDletStateChangeException, the application keeps running.
     */
    public final void quit()
    {
        try
        {
            midlet.destroyApp(false);
            ((MIDlet) midlet).notifyDestroyed();
            return;
        }
        catch (MIDletStateChangeException midletstatechangeexception)
        {
            return;
        }
    }

    public final void pauseSound()
    {
        if (scene != null && scene.music != null)
        {
            scene.music.pause();
        }
    }

    /**
     * After resuming, redraw is set so the next gameplay paint redraws the whole board instead of
     * only changed tiles.
     */
    public final void resumeSound()
    {
        if (scene != null)
        {
            if (scene.music != null)
            {
                scene.music.resume();
            }
        }
        redraw = true;
    }

    /**
     * Formats milliseconds as MM:SS, dropping whole hours. For 125000 ms: 125 s gives 2 minutes
     * and 5 seconds, so the result is "02:05".
     */
    private String formatTime(long ms)
    {
        long seconds = ms / 1000L;
        long secInHour = seconds % 3600L;
        String result = "";
        // Under 600 seconds the minutes have one digit, so a 0 is added in front.
        if (secInHour < 600L)
        {
            result = (new StringBuffer()).append(result).append("0").toString();
        }
        result = (new StringBuffer()).append(result).append(Long.toString(secInHour / 60L)).append(":").toString();
        long sec = secInHour % 60L;
        if (sec < 10L)
        {
            result = (new StringBuffer()).append(result).append("0").toString();
        }
        result = (new StringBuffer()).append(result).append(Long.toString(sec)).toString();
        return result;
    }

    /**
     * Pads with leading zeros up to len characters. Longer numbers come back unchanged; for
     * example, 7 with len 2 gives "07", and 12345 with len 4 gives "12345".
     */
    private String padNumber(int value, int len)
    {
        String str = Integer.toString(value);
        for (; str.length() < len; str = (new StringBuffer()).append("0").append(str).toString()) { }
        return str;
    }

    /**
     * Called by the platform when the canvas leaves the display, so the music pauses with it.
     */
    public final void hideNotify()
    {
        pauseSound();
    }

    /**
     * Called by the platform when the canvas is shown again. It resumes the music and forces a
     * full repaint.
     */
    public final void showNotify()
    {
        resumeSound();
    }

}
