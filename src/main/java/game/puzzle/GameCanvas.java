package game.puzzle;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Full-screen MIDP canvas that loads the shared images and sprites, lays out text, builds the tile
 * boards, and draws every screen selected by flow.stage. Key presses are latched here and read
 * once through pollKey. Drawing assumes a 240x320 screen throughout.
 */
public final class GameCanvas extends Canvas implements Runnable
{

	public int unlockedLevel = 1; // the highest level that may be chosen
	public int level = 1; // the level being played
	// current level data
	private byte pieceCount, // number of pieces on level
			pieceKinds[], // sprite kind of each piece
			pieceCols[], // column of each piece
			pieceRows[], // row of each piece
			action, // result of the last move [1 - toggle the cursor, 2 - move the cursor, 3 - move the cursor and a piece, 4 - move the cursor, a piece and the hero, 5 - solved]
			pieceShifts[]; // per-piece drawing offsets (0 or 1)
	public byte animSteps = 0; // animation steps left
	// coordinates of the elements in pixels, needed to draw step by step animation
	private int originX, // coordinates of the upper left corner of the game field
			originY,
			cursorX, // coordinates of the cursor before moving
			cursorY,
			pieceX, // coordinates of movable pieces before movement
			pieceY,
			heroX, // coordinates of the hero before moving
			heroY;
	public long deadline; // the time at which the level time runs out
	public int moveCount; // the number of moves were performed when playing in levels
	public boolean needsRedraw = true; // need to redraw the whole scene
	public boolean playing = false; // game in progress
	private AnimatedSprite cursor; // cursor sprite
	private AnimatedSprite[] pieces = null; // puzzle game sprites
	private AnimatedSprite[] decorations = null; // decoration sprites scattered over the background
	private Board board; // tile board of the current level
	public Random random = new Random(); // random generator
	private byte decorationCount; // number of decoration sprites
	public Valentinca midlet = null; // main game class
	public GameFlow flow = null; // game state flow
	public ResourceCache resources = new ResourceCache(); // resource cache
	private int keyAction, // action of the last pressed key (1 - up, 2 - down, 3 - left, 4 - right, 5 - fire, 6 - left soft key or *, 7 - right soft key or #)
			keyPending = 0; // 1 if a key press has not been read yet
	// Data for visualization messages
	private int lastState = -1; // the last state was shown on the screen
	private boolean showHeader = false; // whether the header message is shown
	private boolean showFooter = false; // whether the footer message is shown
	private String headerLine1; // text of the first header line
	private String headerLine2; // second header line
	private String footerText; // footer line
	// Data for formatting text
	public byte phase = 0; // loading stage: 0 - not loaded, 1 - loading, 2 - ready
	private short[][] lineWords = new short[80][35]; // glyph indexes of each formatted line
	private byte[] lineWordCounts = new byte[80]; // number of glyphs in each line
	private short[] lineWidths = new short[80]; // row widths
	private short[] wordBuffer = new short[25]; // glyphs of the current word
	private String[] textLines; // lines of the system font message
	public byte lineCount; // number of text rows
	public byte rowsVisible; // number of lines showing on the screen
	public byte recordRows; // number of lines showing on the records screen
	public byte menuCount = 2; // number of text lines shown on the level selection screen
	public byte scrollOffset; // offset from the top of the scroll text
	public byte linesPerPage; // number of system font lines per page
	public byte textLineCount; // number of system font lines
	public byte slideX = 0; // hero slides along the x coordinate
	public byte animFrame = 0; // tick number for animation elements
	public byte selectBlink = 1; // arrow sprite variant for the selected menu item
	public byte[] bobOffsets = { 1, 2, 3, 4, 2, 0, -2, -4, -1, 2, 5, 8, 4, 0, -4, -8, -2, 4, 10, 16, 8, 0, -8, -16 }; // displacement wiggle element
	public boolean[] itemEnabled = { false, true, true, true, true, true, false, false };// the current state of menu items is opened or closed
	private byte enabledCount = 5; // number of menu items are available
	public byte selectedItem = 1; // current selected menu item
	public byte menuStep = 2; // difficulty setting, also divides the time limit
	private Board background; // menu background board
	private Board water; // element image of the water
	public AnimatedSprite hero;
	public short[][] spriteSlots = new short[6][3]; // coordinates and sprite indexes of the items shown in the animations
	private Font font;
	// base indexes for the appropriate objects in the list of sprites (add 128 for the array index)
	static byte[] frameCounts = { 1, 1, 1, 1, 3, 2, 4, 3, 3, 2, 6, 2, 3 }; // number of frames for the sprites
	Sprite[] sprites; // sprites

	/**
	 * Sprite indexes are stored as bytes offset by -128, so the array slot is base + 128.
	 * frameBase -128 maps to slot 0 and cursorBase -86 to slot 42, which fits the 44-slot sprites
	 * array.
	 */
	byte frameBase = -128;		// first multi-frame sprite
	byte tileBase = -115;		// first tile sprite
	byte decorationBase = -102;			// first decoration sprite
	byte markBase = -98;			// first cursor sprite
	byte heroBase = -96;				// hero sprite
	byte bonusBase = -95;
	byte starBase = -94;
	byte timerBase = -93;
	byte gaugeBase = -92;
	byte fillBase = -91;
	byte coinBase = -90;				// first of four arrow sprites
	byte cursorBase = -86;			// sprite drawn over the hero

	Image[] images; // bitmaps images
	/**
	 * Image indexes use the same -128 offset, so fontBase is images[0] and snowBase is
	 * images[4], in the order of the names in loadResources.
	 */
	byte fontBase = -128; // index of the font image
	byte handBase = -127; // index of the hand image
	byte iceBase = -126; // index of the ice image
	byte boyBase = -125; // index of the boy image
	byte snowBase = -124; // index of the snow image

	public GameCanvas( Valentinca midlet )
	{
		this.midlet = midlet;
		setFullScreenMode( true );
		// Item 7 starts disabled in itemEnabled, so enabling it raises enabledCount from 5 to 6.
		enableItem( (byte) 7 );
	}

	public final void startGame()
	{
		flow = new GameFlow( this ); // launch the animation
		// The configuration must be set up before flow.startLoop runs, because later layout reads
		// Config values.
		Config.init( 240, 320 );
		flow.startLoop();
	}

	private void buildLevelRow( byte width, byte height ) // border tile layout of the menu background
	{
		// This is the number of cells around a width x height rectangle, each corner counted once.
		// For example, 6x5 gives (6+5)*2-4 = 18.
		byte rowLength = (byte) ( ( width + height ) * 2 - 4 ); // circuit depends on dimensions
		LevelData.tileLayouts[14] = new byte[rowLength];
		// The top edge fills indices 1..width-2. The bottom edge is written from the end of the
		// array backwards, so the bottom row is stored right to left.
		for ( byte i = 1; i < width - 1; i++ ) // top and bottom edges
		{
			LevelData.tileLayouts[14][i] = LevelData.TILE_TOP_EDGE;
			LevelData.tileLayouts[14][rowLength - i - 1] = LevelData.TILE_BOTTOM_EDGE;
		}
		// Each inner row contributes a left and a right border cell as an adjacent pair, starting
		// right after the top row at index width.
		for ( byte i = 0; i < height - 2; i++ ) // left and right sides
		{
			LevelData.tileLayouts[14][width + 2 * i] = LevelData.TILE_LEFT_EDGE;
			LevelData.tileLayouts[14][width + 2 * i + 1] = LevelData.TILE_RIGHT_EDGE;
		}
		// The four corners are written last. They overwrite nothing, because the edge loops skip
		// index 0, width-1, rowLength-width and rowLength-1.
		LevelData.tileLayouts[14][0] = LevelData.TILE_TOP_LEFT; // top left corner
		LevelData.tileLayouts[14][width - 1] = LevelData.TILE_TOP_RIGHT;
		LevelData.tileLayouts[14][rowLength - width] = LevelData.TILE_BOTTOM_LEFT;
		LevelData.tileLayouts[14][rowLength - 1] = LevelData.TILE_BOTTOM_RIGHT;
	}

	/**
	 * One-shot initialisation. phase moves 0 -> 1 -> 2, so a second run does nothing. Other code
	 * can check phase == 2 to know loading finished.
	 */
	public final void run()
	{
		if ( phase == 0 )
		{
			phase = 1;
			loadResources();	// load images and sprites
			wrapText( Strings.text[ Strings.INTRO ], Config.textLeft, Config.textRight );	// the intro text, formatted depending on the resolution of the screen
			// The screen holds 320/(glyph line height) rows. Three rows are kept back for the
			// title and the menu line.
			rowsVisible = (byte) ( 320 / ( Config.glyphHeight + Config.lineSpacing ) - 3 ); //  number of lines showing on the screen
			// The font must exist before buildMessage, which measures with it.
			font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
			buildMessage();	// the SMS message, formatted with the system font
			// The records screen keeps two more rows back than the intro screen for its header
			// and the level and moves titles.
			recordRows = (byte) ( 320 / ( Config.glyphHeight + Config.lineSpacing ) - 5 );	// number of lines on the records screen
			// The layout is sized +2 in each direction because the border surrounds the menu
			// field. It must be built before buildBoard(14, ...) reads tileLayouts[14].
			buildLevelRow( (byte) ( Config.menuCols + 2 ), (byte) ( Config.menuRows + 2 ) );	// border layout of the menu background
			background = buildBoard( 14, Config.menuCols, Config.menuRows, true );	// build the background
			hero = new AnimatedSprite( heroBase, (byte) 12, this );	// create a hero sprite
			// make a row of water tiles
			byte waterCols = (byte) ( 239 / Config.cellSize + 2 );
			water = new Board( waterCols, (byte) 1, (byte) ( tileBase + 6 ), (byte) 1, Config.cellSize, Config.cellSize, this );
			for ( byte i = 0; i < waterCols; i++ )
			{
				water.setTile( i, (byte) 0, (byte) 1 );
			}
			phase = 2;
		}
	}

	/**
	 * Loads the five images and builds all 44 sprite slots. A missing image leaves a null entry,
	 * which drawRegion then skips silently.
	 */
	private void loadResources()
	{
		System.gc();
		String[] imageNames = { "font", "hand", "ice", "boy", "snow" }; // image resource files
		images = new Image[ imageNames.length ];
		for ( int imageIndex = 0; imageIndex < imageNames.length; imageIndex++ )
		{
			try
			{
				images[imageIndex] = Image.createImage( "/" + imageNames[imageIndex] + ".png" );
			}
			catch ( Exception ex )
			{
			}
			System.gc();
		}

		int spriteIndex, row, frameNum;
		// 44 slots = 13 multi-frame + 17 tile + 2 cursor + 6 single + 4 arrow + 1 cursorBase + 1
		// spare.
		sprites = new Sprite[ 44 ];
		spriteIndex = frameBase + 128; // index of zero frame
		frameNum = 0;
		// Creates the 13 multi-frame sprites first, so the next loop can append frames to them in
		// order.
		for ( row = 0; row < 13; row++ )
		{
			sprites[spriteIndex + row] = new Sprite( iceBase, frameCounts[ row ], this );
		}
		// The 32 frame rows are dealt out in sequence using frameCounts. The frameCounts values
		// sum to 32, so every sprite receives exactly its frame count.
		for ( row = 0; row < 32; row++ ) // add the frames to the multi-frame sprites
		{
			sprites[ spriteIndex ].addFrame( Config.frameData[ row ][ 0 ], Config.frameData[ row ][ 1 ],
					Config.frameData[ row ][ 2 ], Config.frameData[ row ][ 3 ],
					Config.frameData[ row ][ 4 ], Config.frameData[ row ][ 5 ] );
			frameNum++;
			// frameCounts is indexed by the slot, which equals the sprite row here only because
			// frameBase+128 is 0.
			if ( frameNum >= frameCounts[ spriteIndex ] ) // is about the next sprite
			{
				frameNum = 0;
				spriteIndex++;
			}
		}
		// tile sprites
		for ( row = 0; row < 17; row++ )
		{
			sprites[ tileBase + row + 128 ] = new Sprite( snowBase, (byte) 1, this );
			sprites[ tileBase + row + 128 ].addFrame( Config.tileFrames[ row ][ 0 ], Config.tileFrames[ row ][ 1 ],
					Config.tileFrames[ row ][ 2 ], Config.tileFrames[ row ][ 3 ],
					Config.tileFrames[ row ][ 4 ], Config.tileFrames[ row ][ 5 ] );
		}
		// cursor sprites
		for ( row = 0; row < 2; row++ )
		{
			sprites[ markBase + row + 128 ] = new Sprite( handBase, (byte) 1, this );
			sprites[ markBase + row + 128 ].addFrame( Config.markFrames[ row ][ 0 ], Config.markFrames[ row ][ 1 ],
					Config.markFrames[ row ][ 2 ], Config.markFrames[ row ][ 3 ],
					Config.markFrames[ row ][ 4 ], Config.markFrames[ row ][ 5 ] );
		}
		// Create necessary sprites from the appropriate frame
		sprites[ heroBase + 128 ] = new Sprite( boyBase, (byte) 1, this );
		sprites[ heroBase + 128 ].addFrame( Config.heroFrame[ 0 ], Config.heroFrame[ 1 ],
				Config.heroFrame[ 2 ], Config.heroFrame[ 3 ],
				Config.heroFrame[ 4 ], Config.heroFrame[ 5 ] );
		sprites[ bonusBase + 128 ] = new Sprite( boyBase, (byte) 1, this );
		sprites[ bonusBase + 128 ].addFrame( Config.bonusFrame[ 0 ], Config.bonusFrame[ 1 ],
				Config.bonusFrame[ 2 ], Config.bonusFrame[ 3 ],
				Config.bonusFrame[ 4 ], Config.bonusFrame[ 5 ] );
		sprites[ starBase + 128 ] = new Sprite( boyBase, (byte) 1, this );
		sprites[ starBase + 128 ].addFrame( Config.starFrame[ 0 ], Config.starFrame[ 1 ],
				Config.starFrame[ 2 ], Config.starFrame[ 3 ],
				Config.starFrame[ 4 ], Config.starFrame[ 5 ] );
		sprites[ timerBase + 128 ] = new Sprite( boyBase, (byte) 1, this );
		sprites[ timerBase + 128 ].addFrame( Config.timerFrame[ 0 ], Config.timerFrame[ 1 ],
				Config.timerFrame[ 2 ], Config.timerFrame[ 3 ],
				Config.timerFrame[ 4 ], Config.timerFrame[ 5 ] );
		sprites[ gaugeBase + 128 ] = new Sprite( boyBase, (byte) 1, this );
		sprites[ gaugeBase + 128 ].addFrame( Config.gaugeFrame[ 0 ], Config.gaugeFrame[ 1 ],
				Config.gaugeFrame[ 2 ], Config.gaugeFrame[ 3 ],
				Config.gaugeFrame[ 4 ], Config.gaugeFrame[ 5 ] );
		sprites[ fillBase + 128 ] = new Sprite( boyBase, (byte) 1, this );
		sprites[ fillBase + 128 ].addFrame( Config.fillFrame[ 0 ], Config.fillFrame[ 1 ],
				Config.fillFrame[ 2 ], Config.fillFrame[ 3 ],
				Config.fillFrame[ 4 ], Config.fillFrame[ 5 ] );
		sprites[ cursorBase + 128 ] = new Sprite( boyBase, (byte) 1, this );
		sprites[ cursorBase + 128 ].addFrame( Config.cursorFrame[ 0 ], Config.cursorFrame[ 1 ],
				Config.cursorFrame[ 2 ], Config.cursorFrame[ 3 ],
				Config.cursorFrame[ 4 ], Config.cursorFrame[ 5 ] );
		for ( row = 0; row < 4; row++ )
		{
			sprites[ coinBase + row + 128 ] = new Sprite( boyBase, (byte) 1, this );
			sprites[ coinBase + row + 128 ].addFrame( Config.coinFrames[ row ][ 0 ], Config.coinFrames[ row ][ 1 ],
					Config.coinFrames[ row ][ 2 ], Config.coinFrames[ row ][ 3 ],
					Config.coinFrames[ row ][ 4 ], Config.coinFrames[ row ][ 5 ] );
		}
		System.gc();
	}

	/**
	 * Maps a character to a glyph index in the font image. Any character not listed falls back to
	 * glyph 45.
	 */
	private short charToGlyph( char ch ) // maps a character to its glyph index in the font image
	{
		// Unicode Cyrillic letters to CP1251 codes
		if ( ch > 0x3E8 )
		{
			ch -= 0x350;
		}
		// lowercase to uppercase
		if ( ch > 0xDF || ch >= 0x61 && ch <= 0x7A )
		{
			ch -= 0x20;
		}
		// Cyrillic letters
		if ( ch >= 0xC0 )
		{
			return (short) ( ch - 0xC0 );
		}
		// Latin capitals share glyph indexes 0..25 with the first Cyrillic letters.
		if ( ch >= 0x41 && ch <= 0x5A )
		{
			return (short) ( ch - 0x41 );
		}
		if ( ch >= 0x30 && ch <= 0x39 )
		{
			return (short) ( 32 + ( ch - 0x30 ) );
		}
		if ( ch >= 0x27 && ch <= 0x2B )
		{
			return (short) ( 50 + ( ch - 0x27 ) );
		}
		if ( ch == 0x2E )
		{
			return (short) ( 42 );
		}
		if ( ch == 0x2C )
		{
			return (short) ( 43 );
		}
		if ( ch == 0x3A )
		{
			return (short) ( 44 );
		}
		if ( ch == 0x21 )
		{
			return (short) ( 46 );
		}
		if ( ch == 0x20 )
		{
			return (short) ( 47 );
		}
		if ( ch == 0x3C )
		{
			return (short) ( 48 );
		}
		if ( ch == 0x3E )
		{
			return (short) ( 49 );
		}
		if ( ch == 0x23 )
		{
			return (short) ( 55 );
		}
		if ( ch == 0x25 )
		{
			return (short) ( 56 );
		}
		if ( ch == 0x3F )
		{
			return (short) ( 57 );
		}
		if ( ch == 0x24 )
		{
			return (short) ( 58 );
		}
		if ( ch == 0x7C )
		{
			return (short) ( 59 );
		}
		return (short) ( 45 );
	}

	/**
	 * Draws a single line with the bitmap font and returns its width in pixels. align 0 means x is
	 * the left edge, 1 means x is the centre, and 2 means x is the right edge.
	 */
	private short drawText(
			Graphics graphics, String text,
			short x, short y, byte align,
			boolean highlight )
	{
		// The length is cast to a byte, so strings longer than 127 characters would wrap the
		// count.
		byte length = (byte) text.length();
		int offset = 0;
		if ( highlight )
		{
			// A highlighted string takes its glyphs from a second copy of the font,
			// Config.highlightOffset pixels lower in the image.
			offset = 1;
		}
		// Starting at minus one spacing removes the spacing after the last glyph. For two 8 px
		// glyphs with spacing 1, the width is -1+9+9 = 17.
		short width = (short) ( ( 0 - Config.glyphSpacing ) );
		for ( byte i = 0; i < length; i++ )
		{
			width += Config.glyphWidths[ charToGlyph( text.charAt( i ) ) ] + Config.glyphSpacing;
		}
		if ( align == 1 )
		{
			x -= width / 2;
		}
		else if ( align == 2 )
		{
			x -= width;
		}
		for ( byte i = 0; i < length; i++ )
		{
			short glyph = charToGlyph( text.charAt( i ) );
			short glyphWidth = (short) Config.glyphWidths[ glyph ];
			drawRegion(
					graphics, images[ fontBase + 128 ],	// font image
					Config.glyphX[ glyph ], Config.highlightOffset * offset + Config.glyphY[ glyph ],
					glyphWidth, Config.glyphHeight, // length and height
					0, // transform
					x, // X-coordinate
					y, // Y-coordinate
					0 );
			x += glyphWidth + Config.glyphSpacing;
		}
		return width;
	}

	/**
	 * Draws up to count lines of the wrapped text, starting at scrollOffset. Lines past lineCount
	 * are skipped without moving y.
	 */
	private void drawTextLines(
			Graphics graphics,
			byte count,
			short x,
			short y,
			short width,
			boolean highlight ) // draws the formatted lines, each centered
	{
		short lineY = y;
		int offset = 0;
		if ( highlight )
		{
			offset = 1;
		}
		for ( byte line = 0; line < count; line++ )
		{
			byte lineIndex;
			if ( ( lineIndex = (byte) ( scrollOffset + line ) ) < lineCount )
			{
				// This centres the line in the span from x to x+width. It is not shifted by x
				// again, so it only works out when x is small.
				short wordX = (short) ( ( x + width - lineWidths[ lineIndex ] ) / 2 ); // aligned to the center
				for ( byte word = 0; word < lineWordCounts[ lineIndex ]; word++ )
				{
					short glyph = lineWords[ lineIndex ][ word ];
					short glyphWidth = (short) Config.glyphWidths[ glyph ];
					drawRegion(
							graphics, images[ fontBase + 128 ],
							Config.glyphX[ glyph ], Config.highlightOffset * offset + Config.glyphY[ glyph ],
							glyphWidth, Config.glyphHeight,
							0,
							wordX,
							lineY,
							0 );
					wordX += glyphWidth + Config.glyphSpacing;
				}
				lineY += Config.glyphHeight + Config.lineSpacing;
			}
		}
	}

	private void drawLines( Graphics graphics, short y ) // Visualize text
	{
		for ( byte line = 0; line < linesPerPage; line++ ) // lines that are visible on the screen
		{
			byte index;
			if ( ( index = (byte) ( scrollOffset + line ) ) < textLineCount ) // the text did not end
			{
				graphics.drawString( textLines[ index ], 120, y, Graphics.HCENTER | Graphics.TOP );
				y += font.getHeight();
			}
		}
	}

	/**
	 * Records table renderer. Glyphs before the first space form the left column. The space itself
	 * is skipped, and the rest form the right column.
	 */
	private void drawCenteredLines( Graphics graphics, byte count, short leftCenter, short rightCenter, short startY ) // draws lines split into two centered columns
	{
		short lineY = startY;
		for ( byte line = 0; line < count; line++ ) // lines that are visible on the screen
		{
			byte lineIndex;
			if ( ( lineIndex = (byte) ( scrollOffset + line ) ) < lineCount ) // the text did not end
			{
				if ( lineWordCounts[ lineIndex ] > 0 ) // line not empty
				{
					int splitIndex;
					// Glyph 47 is the space. The level number is assumed to be one or two glyphs
					// long, so the split is at index 1 or 2.
					if ( lineWords[ lineIndex ][ 1 ] == 47 ) // second glyph is a space
					{
						splitIndex = 1;
					}
					else
					{
						splitIndex = 2;
					}
					// calculate the width of the left block
					short leftWidth = (short) ( ( 0 - Config.glyphSpacing ) );
					for ( byte word = 0; word < splitIndex; word++ )
					{
						short glyph = lineWords[ lineIndex ][ word ];
						leftWidth += Config.glyphWidths[ glyph ] + Config.glyphSpacing;
					}
					// draw left block
					short leftX = (short) ( leftCenter - ( leftWidth / 2 ) ); // aligned to the center
					for ( byte word = 0; word < splitIndex; word++ )
					{
						short glyph = lineWords[ lineIndex ][ word ];
						short glyphWidth = (short) Config.glyphWidths[ glyph ];
						drawRegion(
								graphics, images[ fontBase + 128 ],
								Config.glyphX[ glyph ], Config.glyphY[ glyph ],
								glyphWidth, Config.glyphHeight,
								0,
								leftX,
								lineY,
								0 );
						leftX += glyphWidth + Config.glyphSpacing;
					}
					// compute the width of the right block
					short rightWidth = (short) ( ( 0 - Config.glyphSpacing ) );
					// Starts one past splitIndex so the separating space is not drawn.
					for ( byte word = (byte) ( splitIndex + 1 ); word < lineWordCounts[ lineIndex ]; word++ )
					{
						short glyph = lineWords[ lineIndex ][ word ];
						rightWidth += Config.glyphWidths[ glyph ] + Config.glyphSpacing;
					}
					// draw right block
					short rightX = (short) ( rightCenter - ( rightWidth / 2 ) ); // aligned to the center
					for ( byte word = (byte) ( splitIndex + 1 ); word < lineWordCounts[ lineIndex ]; word++ )
					{
						short glyph = lineWords[ lineIndex ][ word ];
						short glyphWidth = (short) Config.glyphWidths[ glyph ];
						drawRegion(
								graphics, images[ fontBase + 128 ],
								Config.glyphX[ glyph ], Config.glyphY[ glyph ],
								glyphWidth, Config.glyphHeight,
								0,
								rightX,
								lineY,
								0 );
						rightX += glyphWidth + Config.glyphSpacing;
					}
				}
				lineY += Config.glyphHeight + Config.lineSpacing;
			}
		}
	}

	/**
	 * Blinking frame in the bottom-right corner. ticks/10 % 2 switches between two stacked source
	 * rows every 10 ticks.
	 */
	private void drawFrame( Graphics graphics )
	{
		int tile = Config.frameSize;
		drawRegion(
				graphics,
				images[ snowBase + 128 ],
				Config.frameX,
				(int) ( Config.frameY + tile * ( flow.lastTick / 10L % 2L ) ),
				2 * tile,
				tile,
				0,
				240 - 2 * tile - 2,
				320 - tile - 2,
				0 );
	}

	private void drawCards( Graphics graphics, byte offset )
	{
		byte count = (byte) Config.cardLayout.length;
		for ( byte card = 0; card < count; card++ )
		{
			// offset rotates which card supplies the y coordinate, so the same sprites appear at
			// shifted heights, as on the records screen.
			sprites[ 128 + decorationBase + Config.cardLayout[ card ][ 2 ] ].draw( graphics, Config.cardLayout[ card ][ 0 ],
					Config.cardLayout[ ( card + offset ) % count ][ 1 ] );
		}
	}

	/**
	 * Renders the screen for flow.stage. Any state change forces a full repaint, because several
	 * states redraw their background only when needsRedraw is set.
	 */
	public final void paint( Graphics gfx )
	{
		if ( flow == null )
		{
			return;
		}
		if ( flow.stage != lastState ) // if the screen status has changed
		{
			lastState = flow.stage;
			needsRedraw = true; // perform full redraw the screen
		}
		switch ( flow.stage ) // visualization of the game depending on the current status
		{
			case 0: // show the logo
			case 15: // show the statement
				//clear the screen to the appropriate color
				if ( flow.stage == 0 )
				{
					gfx.setColor( 50 ); // very dark blue splash
				}
				else
				{
					gfx.setColor( 0xFFFFFF ); // white statement
				}
				gfx.fillRect( 0, 0, 240, 320 );
				int width = flow.image.getWidth();
				int height = flow.image.getHeight();
				drawRegion( gfx, flow.image, 0, 0, width, height, 0,
						( 240 - width ) / 2, ( 320 - height ) / 2, 0 ); // splash\statement screen
				break;
			case 1: // full screen image
				drawRegion( gfx, flow.splashImage, 0, 0, 240, 320, 0, 0, 0, 0 );
				break;
			case 2: // main menu
			{
				if ( needsRedraw )
				{
					gfx.setColor( 0x36CA ); // draw the background
					gfx.fillRect( 0, 0, 240, 320 );
					background.paint( gfx, 0, 0 );
					drawCards( gfx, (byte) 0 );
					sprites[ heroBase + 128 ].draw( gfx, 175, 320 - Config.heroBottomOffset );
				}
				// Vertical gap that spreads the enabled items evenly over menuHeight. With 5 items
				// there are 6 gaps.
				short gap = (short) ( ( Config.menuHeight - enabledCount
						* Config.glyphHeight ) / ( enabledCount + 1 ) );
				// calculation will first output string height
				short rowY = (short) ( ( 320 - (short) ( ( enabledCount )
						* ( Config.glyphHeight + gap ) - gap ) ) / 2 );
				for ( byte item = 0; item < 8; item++ )
				{
					if ( itemEnabled[ item ] ) // MenuItem
					{
						drawText(
								gfx, Strings.text[ Strings.MENU_ITEMS + item ],
								(short) 120,
								rowY,
								(byte) 1,
								item
								== selectedItem ); // label button
						if ( item == selectedItem ) // selected item is drawn arrows
						{
							// The arrow sprite is chosen by glyph height offset from 10 plus the
							// blink phase, so glyphHeight must stay within a range that keeps the
							// index inside the arrow sprites.
							byte arrowIndex = (byte) ( 128 + coinBase
									+ ( Config.glyphHeight - 10 )
									+ selectBlink ); // arrow sprite index depends on the glyph height
							// The arrow x is narrowed to a byte. This holds only while (240 -
							// width)/2 stays within -128..127.
							byte arrowX = (byte) ( ( 240 - sprites[ arrowIndex ].getWidth() )
									/ 2 );
							sprites[ arrowIndex ].draw( gfx, arrowX - Config.arrowSpacing,
									rowY + Config.lineSpacing / 2 ); // draw the arrow left
							sprites[ arrowIndex ].draw( gfx, arrowX + Config.arrowSpacing,
									rowY + Config.lineSpacing / 2 ); // draw the arrow to the right
						}
						rowY += gap + Config.glyphHeight;
					}
				}
				break;
			}
			case 3: // level selection
			{
				gfx.setColor( 0x36CA ); // clear the background
				gfx.fillRect( 0, 0, 240, 320 );
				background.paint( gfx, 0, 0 );
				drawCards( gfx, (byte) 0 );
				drawTextLines(
						gfx, menuCount, (short) 1,
						(short) ( ( 320
						- 3 * ( Config.glyphHeight + Config.lineSpacing ) ) / 2 ),
						(short) ( 239 ), false ); // title
				drawText(
						gfx, "< " + Integer.toString(
								level ) + " >",
						(short) ( 120 ),
						(short) ( ( 320 + ( Config.glyphHeight + Config.lineSpacing ) ) / 2 ),
						(byte) 1, flow.selection == 0 );
				drawText(
						gfx, Strings.text[ Strings.SELECT_BACK ],
						(short) ( 120 ),
						(short) ( 320 - ( Config.glyphHeight ) - ( 1 ) ),
						(byte) 1, flow.selection == 1 );
				break;
			}
			case 4: // show the help
			{
				gfx.setColor( 0x36CA ); // clear the background
				gfx.fillRect( 0, 0, 240, 320 );
				background.paint( gfx, 0, 0 );
				drawCards( gfx, (byte) 0 );
				drawText(
						gfx, Strings.text[ Strings.HELP_TITLE ], //	Header
						(short) ( 120 ), // X
						(short) ( 0 ), // Y
						(byte) 1, false );
				drawTextLines(
						gfx,
						rowsVisible,
						Config.textLeft, Config.textTop, Config.textRight,
						false ); // text with description of the game
				drawText(
						gfx, Strings.text[ Strings.MENU ],
						(short) ( 120 ),
						(short) ( 320 - ( Config.glyphHeight ) - ( 1 ) ),
						(byte) 1, true );
				break;
			}
			case 5: // show "loading ..."
			{
				drawText(
						gfx, "загрузка",
						(short) ( 120 ),
						(short) ( ( Config.glyphHeight + Config.lineSpacing ) ),
						(byte) 1, true );
				break;
			}
			case 6: // game field
			{
				// The game field keeps its static background until needsRedraw. Otherwise only the
				// play area rectangle and the HUD are repainted.
				short timeWidth;
				if ( needsRedraw ) // should be redone to paint background
				{
					gfx.setColor( 0x36CA );
					gfx.fillRect( 0, 0, Config.screenWidth, Config.screenHeight );
					board.paint( gfx, 0, 0 ); // draw the background
					for ( byte t = 0; t < decorationCount; t++ )
					{
						decorations[ t ].paint( gfx );
					}
					// Cleared only here, so the other states that test needsRedraw keep repainting
					// fully until the game screen is shown.
					needsRedraw = false;
				}
				else
				{
					gfx.setColor( 0x36CA );
					// rows and cols are swapped here relative to the field size, and the height
					// includes one extra cell because originY was moved up one cell in loadLevel.
					gfx.fillRect( originX - 2, originY, PuzzleBoard.rows * Config.cellSize + 4,
							( PuzzleBoard.cols + 1 ) * Config.cellSize + 2 ); // clean playing field
					board.paintField( gfx, 0, 0 ); // draw the shape of the game field
				}
				for ( int i = 0; i < pieceCount; i++ )
				{
					// Each piece is offset by its own shift and by the next piece's shift,
					// wrapping around at pieceCount. This needs pieceCount > 0.
					pieces[ i ].paint( gfx, pieceShifts[ ( i + 1 ) % pieceCount ],
							pieceShifts[ i ] );
				}
				byte nextShift = pieceShifts[ ( PuzzleBoard.targetId + 1 ) % pieceCount];
				byte curShift = pieceShifts[ PuzzleBoard.targetId];
				hero.paint( gfx, nextShift, curShift );
				if ( GameFlow.patternPos > -1 && GameFlow.patternIndex == 0 )
				{
					sprites[ cursorBase + 128 ].draw( gfx,
							hero.getX() + nextShift,
							hero.getY() + curShift );
				}
				board.invalidate( originX - 2, originY, PuzzleBoard.rows * Config.cellSize + 4,
						1 );
				// selectedId counts from 1, and 0 means no piece is picked. When a piece is
				// selected, the cursor follows that piece's offsets.
				if ( PuzzleBoard.selectedId > 0 )
				{
					cursor.paint( gfx, pieceShifts[ PuzzleBoard.selectedId % pieceCount ],
							pieceShifts[ ( PuzzleBoard.selectedId + pieceCount - 1 )
							% pieceCount ] );
				}
				else
				{
					cursor.paint( gfx );
				}
				timeWidth = drawText(
						gfx,
						"#" + formatTime( deadline
						- System.currentTimeMillis() ),
						(short) ( Config.timeX + 1 ),
						(short) 0,
						(byte) 0,
						true );
				board.invalidate( Config.timeX, 0, timeWidth, Config.glyphHeight );
				drawText(
						gfx, "$" + padNumber( level, 2 ),
						(short) ( Config.levelX ),
						(short) 0,
						(byte) 0,
						true );
				timeWidth = drawText(
						gfx, "|" + padNumber( moveCount, 4 ),
						(short) ( Config.movesX ),
						(short) 0,
						(byte) 0,
						true );
				board.invalidate( Config.movesX, 0, timeWidth, Config.glyphHeight );
				if ( showHeader )
				{
					drawHeader( gfx );	// message header
				}
				if ( showFooter )
				{
					drawFooter( gfx );	// footer message
				}
				drawFrame( gfx );
				break;
			}
			case 7: // first animation scene
			{
				gfx.setColor( 0xE9EBFF );
				gfx.fillRect( 0, 0, 240, Config.cellSize * Config.skyRows );
				gfx.setColor( 0x36CA );
				gfx.fillRect( 0, Config.cellSize * Config.skyRows, 240,
						320 - Config.cellSize * Config.skyRows ); // clean the background
				water.paint( gfx, 0, Config.cellSize * Config.skyRows ); // paint a pond
				for ( byte slot = 0; slot < 6; slot++ )
				{
					sprites[ 128 + decorationBase + spriteSlots[ slot ][ 2 ]
							].draw( gfx, spriteSlots[ slot ][ 0 ],
							spriteSlots[ slot ][ 1 ] );
				}
				hero.paint( gfx, slideX, 0 );// draw the hero
				sprites[ 128 + timerBase ].draw( gfx, 110,
						4 + Config.cellSize * ( Config.skyRows - 1 ) );
				// The bobbing sprite appears only once the hero's slide is finished. animFrame
				// must stay below 24 to index bobOffsets, and animFrame/8 picks one of three
				// sprites.
				if ( slideX <= 0 )
				{
					sprites[ 129
							+ coinBase
							+ animFrame / 8].draw( gfx, 120 + bobOffsets[ animFrame ],
							Config.cellSize * ( Config.skyRows - 1 ) - animFrame * 2 ); // bobbing animation
				}
				drawTextLines( gfx, (byte) 2,
						(short) 0, (short) 0, (short) 240, true ); // titles above the screen
				drawText(
						gfx, Strings.text[ Strings.SKIP ],
						(short) ( 120 ),
						(short) ( 320 - Config.glyphHeight ),
						(byte) 1, true ); // tail below the screen
				break;
			}
			case 8: // show a centered message
			{
				gfx.setColor( 0xE9EBFF );
				gfx.fillRect( 0, 0, 240, 320 );
				drawText(
						gfx, Strings.text[ Strings.WAIT ],
						(short) ( 120 ),
						(short) ( 160 ),
						(byte) 1, false );
				break;
			}
			case 9: // show the records
			{
				gfx.setColor( 0xE9EBFF );
				gfx.fillRect( 0, 0, 240, 320 );
				drawCards( gfx, (byte) 4 );
				drawText(
						gfx, Strings.text[ Strings.RECORDS_TITLE ], //	Header
						(short) ( 120 ), // X
						(short) ( 1 ), // Y
						(byte) 1, false );
				drawText(
						gfx, Strings.text[ Strings.LEVEL_HEADER ],
						(short) ( 80 ),
						(short) ( 3 * ( Config.glyphHeight + Config.lineSpacing ) / 2 ),
						(byte) 1, false );
				drawText(
						gfx, Strings.text[ Strings.MOVES_HEADER ],
						(short) ( 160 ),
						(short) ( 3 * ( Config.glyphHeight + Config.lineSpacing ) / 2 ),
						(byte) 1, false );
				drawText(
						gfx, Strings.text[ Strings.MENU ],
						(short) ( 120 ),
						(short) ( 320 - ( Config.glyphHeight ) - ( 1 ) ),
						(byte) 1, true );
				drawCenteredLines(
						gfx,
						recordRows,
						(short) 80, (short) 160,
						(short) ( 5 * ( Config.glyphHeight + Config.lineSpacing ) / 2 ) ); // control table
				break;
			}
			case 10: // settings
			{
				gfx.setColor( 0x36CA );
				gfx.fillRect( 0, 0, 240, 320 );
				background.paint( gfx, 0, 0 );
				drawCards( gfx, (byte) 0 );
				drawText(
						gfx, Strings.text[ Strings.SETTINGS_TITLE ],
						(short) ( 120 ), // title
						(short) ( 0 ),
						(byte) 1, false );
				drawText(
						gfx, Strings.text[ Strings.DIFFICULTY ],
						(short) ( 120 ),
						(short) ( ( 320
						- 5 * ( Config.glyphHeight + Config.lineSpacing ) ) / 2 ),
						(byte) 1, false );
				drawText(
						gfx, Strings.text[ Strings.DIFFICULTY + menuStep ],
						(short) ( 120 ),
						(short) ( ( 320
						- 3 * ( Config.glyphHeight + Config.lineSpacing ) ) / 2 ),
						(byte) 1, flow.selection == 0 );	// menu item 1
				drawText(
						gfx, Strings.text[ Strings.SOUND ],
						(short) ( 120 ),
						(short) ( ( 320
						+ 1 * ( Config.glyphHeight + Config.lineSpacing ) ) / 2 ),
						(byte) 1, false );	// label of menu item 2
				drawText(
						gfx, GameFlow.soundLabel,
						(short) ( 120 ),
						(short) ( ( 320
						+ 3 * ( Config.glyphHeight + Config.lineSpacing ) ) / 2 ),
						(byte) 1, flow.selection == 1 );	// menu item 2
				drawText(
						gfx, Strings.text[ Strings.MENU ],
						(short) ( 120 ),
						(short) ( 320 - ( Config.glyphHeight ) - ( 1 ) ),
						(byte) 1, flow.selection + 1 == flow.optionCount );
				break;
			}
			case 11: // second animation scene
			{
				gfx.setColor( 0xE9EBFF );
				gfx.fillRect( 0, 0, 240, Config.cellSize * Config.skyRows );
				gfx.setColor( 0x36CA );
				gfx.fillRect( 0, Config.cellSize * Config.skyRows, 240,
						320 - Config.cellSize * Config.skyRows ); // wipe the background
				water.paint( gfx, 0, Config.cellSize * Config.skyRows ); // paint a pond
				for ( byte slot = 0; slot < 6; slot++ )
				{
					sprites[ 128 + decorationBase + spriteSlots[ slot ][ 2 ]
							].draw( gfx, spriteSlots[ slot ][ 0 ],
							spriteSlots[ slot ][ 1 ] );
				}
				hero.paint( gfx ); // paint the hero
				sprites[ 128 + timerBase ].draw( gfx, 145,
						4 + Config.cellSize * ( Config.skyRows - 1 ) );
				sprites[ 128 + coinBase ].draw( gfx, 100,
						Config.cellSize * ( Config.skyRows - 2 ) );
				drawTextLines( gfx, (byte) 2,
						(short) 0, (short) 0, (short) 240, true ); // titles above the screen
				drawText(
						gfx, Strings.text[ Strings.SKIP ],
						(short) ( 120 ),
						(short) ( 320 - Config.glyphHeight ),
						(byte) 1, true ); // tail below the screen

				break;
			}
			case 12: // show a two-line prompt with two choices
			{
				// The prompt is drawn once per state entry. Later repaints leave it on screen
				// because needsRedraw is not reset here.
				if ( needsRedraw )
				{
					gfx.setColor( 0x36CA ); // draw the background
					gfx.fillRect( 0, 0, 240, 320 );
					background.paint( gfx, 0, 0 );
					drawCards( gfx, (byte) 0 );
					drawText(
							gfx, Strings.text[ Strings.PROMPT_LINE1 ], //	Header
							(short) ( 120 ), // X
							(short) ( 160 - ( Config.glyphHeight + Config.lineSpacing ) ), // Y
							(byte) 1, false );
					drawText(
							gfx, Strings.text[ Strings.PROMPT_LINE2 ],
							(short) ( 120 ),
							(short) ( 160 ),
							(byte) 1, false );
					drawText(
							gfx, Strings.text[ Strings.NO ],
							(short) ( Config.glyphWidths[ 0 ] ),
							(short) ( 320 - ( Config.glyphHeight ) - ( 1 ) ),
							(byte) 0, true );
					drawText(
							gfx, Strings.text[ Strings.YES ],
							(short) ( 240 - ( Config.glyphWidths[ 0 ] ) ),
							(short) ( 320 - ( Config.glyphHeight ) - ( 1 ) ),
							(byte) 2, true );
					break;
				}
				break;
			}
			case 13: // show the formatted text with a title
			{
				gfx.setColor( 0x36CA );
				gfx.fillRect( 0, 0, 240, 320 );
				background.paint( gfx, 0, 0 );
				drawCards( gfx, (byte) 0 );
				drawText(
						gfx, Strings.text[ Strings.STORY_TITLE ],
						(short) ( 120 ),
						(short) ( 0 ),
						(byte) 1, false );
				drawText(
						gfx, Strings.text[ Strings.SKIP ],
						(short) ( 120 ),
						(short) ( 320 - ( Config.glyphHeight ) - ( 1 ) ),
						(byte) 1, true );
				drawTextLines( gfx,
						rowsVisible,
						Config.textLeft, Config.textTop, Config.textRight, false ); // formatted text

				break;
			}
			case 14: // show the quit prompt
			{
				gfx.setColor( 0x36CA );
				gfx.fillRect( 0, 0, 240, 320 );
				background.paint( gfx, 0, 0 );
				drawCards( gfx, (byte) 0 );
				sprites[ heroBase + 128 ].draw( gfx, 175, 320 - Config.heroBottomOffset );
				drawText(
						gfx, Strings.text[ Strings.QUIT_PROMPT ],
						(short) ( 120 ),
						(short) ( ( 320 - ( Config.glyphHeight ) - ( Config.lineSpacing ) ) / 2 ),
						(byte) 1, false );
				drawText(
						gfx, Strings.text[ Strings.NO ],
						(short) ( Config.glyphWidths[ 0 ] ),
						(short) ( 320 - ( Config.glyphHeight ) - ( 1 ) ),
						(byte) 0, true );
				drawText(
						gfx, Strings.text[ Strings.YES ],
						(short) ( 240 - ( Config.glyphWidths[ 0 ] ) ),
						(short) ( 320 - ( Config.glyphHeight ) - ( 1 ) ),
						(byte) 2, true );
				break;
			}
			case 16: // show the SMS message
			{
				gfx.setColor( 0x36CA );
				gfx.fillRect( 0, 0, 240, 320 );
				background.paint( gfx, 0, 0 );
				drawCards( gfx, (byte) 0 );
				sprites[ heroBase + 128 ].draw( gfx, 175, 320 - Config.heroBottomOffset );
				drawText(
						gfx, Strings.text[ Strings.SMS_TITLE ],
						(short) ( 120 ),
						(short) ( 0 ),
						(byte) 1, false );	// header
				gfx.setFont( font );
				gfx.setColor( 0x98D6FF );
				drawLines( gfx, Config.textTop );	// display content
				drawText(
						gfx, Strings.text[ Strings.NO ],
						(short) ( Config.glyphWidths[ 0 ] ),
						(short) ( 320 - ( Config.glyphHeight ) - ( 1 ) ),
						(byte) 0, true );
				drawText(
						gfx, Strings.text[ Strings.YES ],
						(short) ( 240 - ( Config.glyphWidths[ 0 ] ) ),
						(short) ( 320 - ( Config.glyphHeight ) - ( 1 ) ),
						(byte) 2, true );
			}
			default:
				break;

		}
	}

	private void drawHeader( Graphics graphics )
	{
		graphics.setColor( 0xFF0000 );
		graphics.drawString( headerLine1, Config.timeX, Config.marginY + 20, 0 );
		graphics.drawString( headerLine2, Config.timeX, Config.marginY + 40, 0 );
	}

	private void drawFooter( Graphics graphics )
	{
		graphics.setColor( 0xFF0000 );
		graphics.drawString( footerText, Config.timeX, Config.marginY + 60, 0 );
	}

	/**
	 * Reading the key consumes it, so every pressed key is returned at most once. Only the latest
	 * key is kept, and earlier unread presses are lost.
	 */
	public final synchronized int pollKey() // returns the pending key action once, 0 if none
	{
		if ( keyPending > 0 )
		{
			keyPending = 0;
			return keyAction;
		}
		return 0;
	}

	/**
	 * After this call flow is null. Later calls to paint return early, and pauseAudio and
	 * resumeAudio skip the sound.
	 */
	public final void dispose()
	{
		flow.stopLoop();
		flow = null;
		resources.closeStore();
		resources = null;
	}

	/**
	 * Word-wraps text into the glyph line arrays, which hold at most 80 lines and 35 glyphs per
	 * line. Words are limited to 25 glyphs. Longer input overruns the arrays.
	 */
	public final void wrapText(
			String text,
			short left,
			short right )
	{
		// The trailing newline forces the final word and line to be flushed.
		String wrapped = text + '\n';
		short spaceGlyph = charToGlyph( ' ' );
		byte spaceWidth = Config.glyphWidths[ spaceGlyph ];
		short maxWidth = (short) ( right - left );
		lineCount = 0;
		short lineWidth = 0;
		byte wordLen = 0;
		short wordWidth = 0;
		short pos = 0;
		short len = (short) wrapped.length();
		lineWordCounts[ 0 ] = 0;
		for ( ; pos < len; pos++ )
		{
			char charAt;
			if ( ( charAt = wrapped.charAt( pos ) ) != ' '
					&& charAt != '\n' )
			{
				short glyph = charToGlyph( charAt );
				wordWidth +=
						Config.glyphWidths[ glyph ]
						+ Config.glyphSpacing;
				wordBuffer[ wordLen++ ] = glyph;
			}
			else
			{
				if ( lineWidth != 0 )
				{
					// The word's width includes a trailing spacing for every glyph. As a result
					// the fit test slightly overstates the width.
					if ( lineWidth + wordWidth + spaceWidth
							<= maxWidth )
					{
						lineWidth += spaceWidth;
						lineWords[ lineCount ][ lineWordCounts[ lineCount]++ ] = spaceGlyph;
					}
					else
					{
						// When the word does not fit, the current line is closed and the word
						// starts a new line with no leading space.
						lineWidths[ lineCount++ ] = lineWidth;
						lineWordCounts[ lineCount ] = 0;
						lineWidth = 0;
					}
				}
				lineWidth += wordWidth;
				for ( byte i = 0; i < wordLen; i++ )
				{
					lineWords[ lineCount ][ lineWordCounts[ lineCount]++ ] = wordBuffer[ i ];
				}
				wordLen = 0;
				wordWidth = 0;
				// Every newline ends a line, even when the line is empty. This way blank lines in
				// the source stay blank.
				if ( charAt == '\n' )
				{
					lineWidths[ lineCount++ ] = lineWidth;
					lineWordCounts[ lineCount ] = 0;
					lineWidth = 0;
				}
			}
		}
		scrollOffset = 0;
		System.gc();
	}

	/**
	 * Builds the SMS text from JAD properties, wrapped with the system font into at most 15 lines.
	 * If anything in building it throws, textLines is left unset.
	 */
	public final void buildMessage()
	{
		short lineWidth = 0; // width of the current filled line
		short len;
		String text;
		try
		{
			text = Strings.text[ Strings.SMS_PHONE ] + midlet.getAppProperty( "send-phone" ) + " \n" // recipient phone number
					+ Strings.text[ Strings.SMS_TEXT ] + " \n" // message text
					+ midlet.getAppProperty( "send-msg" ) + " ?\n" // description
					+ Strings.text[ Strings.SMS_COST ] + midlet.getAppProperty( "send-cost" ) // price
					+ '\n';
		}
		catch ( Exception ex )
		{
			return;
		}
		// Ten pixels narrower than the bitmap text area to allow for system font metrics.
		short maxWidth = (short) ( Config.textRight - Config.textLeft - 10 ); //  maximum width lines
		short pos = 0;
		String word = "";
		len = (short) ( text.length() );
		linesPerPage = (byte) ( Config.menuHeight / font.getHeight() );//  number of lines per page
		textLines = new String[ 15 ];
		textLineCount = 0;
		textLines[ textLineCount ] = "";

		for ( ; pos < len; pos++ ) // go through all the characters and is breaking them into words
		{
			char charAt;
			if ( ( charAt = text.charAt( pos ) ) != ' '
					&& charAt != '\n' ) // word not finished
			{
				word += charAt; // add the symbol
			}
			else
			{
				// word finished
				if ( lineWidth != 0 ) // current row is not empty
				{
					if ( lineWidth
							+ font.stringWidth( ' ' + word )
							<= maxWidth ) // string fits
					{
						lineWidth += font.charWidth( ' ' );
						textLines[ textLineCount ] += ' ';
					}
					else // string does not fit
					{
						textLineCount++;
						textLines[ textLineCount ] = ""; // make a new empty row
						lineWidth = 0;
					}
				}
				lineWidth += font.stringWidth( word ); // add width
				textLines[ textLineCount ] += word; // add word
				word = "";
				if ( charAt == '\n' ) // EOL
				{
					textLineCount++;
					textLines[ textLineCount ] = ""; // build a new empty row
					lineWidth = 0;
				}
			}
		}

		System.gc();
	}

	/**
	 * Disabling decrements the count on every call, so disabling the same item twice makes
	 * enabledCount wrong.
	 */
	public final void disableItem( byte item )
	{
		enabledCount--;
		itemEnabled[ item ] = false;
		// Moves the selection forward through items 0..5 only. It stops if it comes back to the
		// item just disabled, so the loop cannot run forever.
		while ( !itemEnabled[ selectedItem ] ) // move the selection to an enabled menu item
		{
			selectedItem = (byte) ( ( selectedItem + 1 ) % 6 );
			if ( selectedItem == item )
			{
				break;
			}
		}
	}

	/**
	 * The selection moves to the newly enabled item only when the current selection is disabled.
	 */
	public final void enableItem( byte item )
	{
		enabledCount++;
		itemEnabled[ item ] = true;
		if ( !itemEnabled[ selectedItem ] )
		{
			selectedItem = item;
		}
	}

	/**
	 * Sets up the board, decorations, cursor, hero and pieces for level. It repaints first so the
	 * loading screen shows while the work runs.
	 */
	public final void loadLevel()
	{
		short[][] spots;
		short x, y, w, h;
		byte levelIndex = (byte) ( level - 1 );
		repaint();
		serviceRepaints();
		PuzzleBoard.loadLevel( levelIndex );
		pieceCount = LevelData.pieceCounts[ levelIndex ];
		pieceShifts = new byte[ pieceCount];
		pieceKinds = LevelData.pieceKinds[ levelIndex ];
		// Columns come from pieceRows and rows from pieceCols. This matches the swapped rows and
		// cols used for the board.
		pieceCols = LevelData.pieceRows[ levelIndex ];
		pieceRows = LevelData.pieceCols[ levelIndex ];
// build the level board and scatter decorations over its background
		board = buildBoard( levelIndex, PuzzleBoard.rows, PuzzleBoard.cols, true );
		// One decoration for every three background tiles of kind 13.
		decorationCount = (byte) ( board.countTiles( (byte) 13 ) / 3 );
		spots = new short[ decorationCount][ 4];
		for ( byte t = 0; t < decorationCount; t++ )
		{
			// & 0xff keeps the value non-negative before taking the modulus, so kind is always
			// 0..3.
			byte kind = (byte) ( ( random.nextInt() & 0xff ) % 4 );
			w = Config.tileFrames[ 13 + kind ][ 2 ];
			h = Config.tileFrames[ 13 + kind ][ 3 ];
			do
			{
				// x ranges from -w up to 239, so decorations may hang partly off the left edge. y
				// starts one cell down, below the HUD row.
				x = (short) ( ( random.nextInt()
						& 0xffff ) % ( 240 + w ) - w );
				y = (short) ( ( random.nextInt()
						& 0xffff ) % ( 320 - Config.cellSize ) + Config.cellSize );
			}
			// Keeps retrying until canPlace accepts. If no free spot exists this loop never ends.
			while ( !board.canPlace( x, y,
					w,
					h, (byte) 13 ) ); // until there is an empty space
			spots[ t ][ 0 ] = (short) ( y + h );
			spots[ t ][ 1 ] = (short) kind;
			spots[ t ][ 2 ] = x;
			spots[ t ][ 3 ] = y;
		}
		decorations = new AnimatedSprite[ decorationCount];
		// A selection sort by bottom edge, so sprites lower on the screen are painted later and
		// overlap the ones above.
		for ( byte t = 0; t < decorationCount; t++ )
		{
// pick the remaining decoration with the smallest bottom edge so they are drawn top to bottom
			short minY = spots[ t ][ 0 ];
			short minIndex = (short) t;
			for ( byte u = (byte) ( t + 1 ); u < decorationCount; u++ )
			{
				if ( spots[ u ][ 0 ] < minY )
				{
					minY = spots[ u ][ 0 ];
					minIndex = (short) u;
				}
			}
// create the decoration sprite at the chosen position
			decorations[ t ] = new AnimatedSprite(
					(byte) ( decorationBase + spots[ minIndex ][ 1 ] ), (byte) 1,
					this
					);
			decorations[ t ].setPosition( spots[ minIndex ][ 2 ],
					spots[ minIndex ][ 3 ] );
			// Slot t is consumed. The entry that was in t moves into minIndex, so it stays in the
			// unsorted tail.
			if ( minIndex > t ) // move the unprocessed entry into the freed slot
			{
				spots[ minIndex ][ 0 ] = spots[ t ][ 0 ];
				spots[ minIndex ][ 1 ] = spots[ t ][ 1 ];
				spots[ minIndex ][ 2 ] = spots[ t ][ 2 ];
				spots[ minIndex ][ 3 ] = spots[ t ][ 3 ];
			}
		}
// create the cursor sprite
		cursor = new AnimatedSprite(
				markBase,
				(byte) 2, this
				);
		cursor.setPosition( originX + 2 * Config.spriteInset, originY );
// place the hero
		hero.setPosition( originX + PuzzleBoard.targetPos[ 0] * Config.cellSize
				+ Config.spriteInset, originY + PuzzleBoard.targetPos[ 1] * Config.cellSize + Config.spriteInset * 2 );
		hero.setFrame( (byte) 0 );
// create sprites of the puzzle
		pieces = new AnimatedSprite[ pieceCount];
		for ( int i = 0; i < pieceCount; i++ )
		{
			// pieceKinds counts from 1, so kind 1 maps to frameBase, the first multi-frame sprite.
			pieces[ i ] = new AnimatedSprite( (byte) ( frameBase - 1 + pieceKinds[ i ] ),
					(byte) 1,
					this );
			pieces[ i ].setPosition( originX + pieceCols[ i ] * Config.cellSize,
					originY + pieceRows[ i ] * Config.cellSize );
		}
		System.gc();
		// 4/menuStep is integer division. menuStep 1, 2 or 4 gives 4x, 2x or 1x the limit,
		// menuStep 3 gives 1x, and menuStep 0 would throw.
		deadline = System.currentTimeMillis()
				+ LevelData.timeLimits[ levelIndex ]
				* ( 4 / menuStep ) * 1000; // time limit depends on the level and the difficulty
		moveCount = 0;
		playing = true;
		// This must come after the sprites are positioned, because they use the unshifted origin.
		// Painting uses the shifted origin.
		originY -= Config.cellSize; // shift the origin one cell up
	}

	/**
	 * Builds a screen-covering tile board around a cellCols x cellRows field. It sets originX and
	 * originY as a side effect, and callers rely on them.
	 */
	private Board buildBoard(
			int levelIndex,
			int cellCols,
			int cellRows,
			boolean centered )
	{
		originX = ( Config.screenWidth - cellCols * Config.cellSize ) / 2; // upper left corner of the game field
		if ( centered )
		{
			originY = ( Config.screenHeight - cellRows * Config.cellSize ) / 2;
		}
		else
		{
			originY = ( Config.screenHeight
					- ( cellRows - 1 ) * Config.cellSize ) / 2;
		}
		int centerX = originX + ( cellCols / 2 ) * Config.cellSize;
		int centerY = originY + ( cellRows / 2 ) * Config.cellSize;
		// These spans count whole cells from the field centre to each screen edge, rounding up, so
		// the board covers the screen. For centerX 120 and cell 24 the left span is 5.
		byte leftSpan = (byte) ( ( centerX - 1 ) / Config.cellSize + 1 );
		byte firstCol = (byte) ( leftSpan - cellCols / 2 );
		byte rightSpan = (byte) ( ( Config.screenWidth - centerX - 1 ) / Config.cellSize + 1 );
		byte lastCol = (byte) ( firstCol + cellCols );
		byte upSpan = (byte) ( ( centerY - 1 ) / Config.cellSize + 1 );
		byte firstRow = (byte) ( upSpan - cellRows / 2 );
		byte downSpan = (byte) ( ( Config.screenHeight - centerY - 1 ) / Config.cellSize + 1 );
		byte lastRow = (byte) ( firstRow + cellRows );

		Board result = new Board(
				(byte) ( leftSpan + rightSpan ), (byte) ( upSpan + downSpan ),
				tileBase,
				(byte) 13, Config.cellSize, Config.cellSize, this );
		result.setPosition( centerX - Config.cellSize * leftSpan, centerY - Config.cellSize * upSpan );
// fill the border of the game field from the layout
		int inputIndex = 0;
		// Walks the ring one cell outside the field in row-major order, taking tiles from the
		// layout in sequence. This is why buildLevelRow stores the sides as left-right pairs.
		for ( int row = firstRow - 1; row <= lastRow; row++ )
		{
			for ( int col = firstCol - 1; col <= lastCol; col++ )
			{
				if ( col < firstCol || col == lastCol
						|| row < firstRow || row == lastRow )
				{
					try
					{
						result.setTile( (byte) col, (byte) row,
								LevelData.tileLayouts[ levelIndex ][ inputIndex++
								] );
					}
					catch ( Exception e )
					{
						// A short layout only logs its position here. The rest of the border stays
						// unset.
						System.out.println( "i=" + col + " j=" + row + " nqg=" + inputIndex );
					}
				}
			}
		}
		// extend the border tiles outwards over the rest of the screen
		for ( byte row = 0; row < upSpan + downSpan; row++ )
		{
			for ( byte col = 0; col < leftSpan + rightSpan; col++ )
			{
				int colZone; // outside left, left border, inside, right border, outside right
				if ( col < firstCol - 1 )
				{
					colZone = 0;
				}
				else if ( col == firstCol - 1 )
				{
					colZone = 1;
				}
				else if ( col == lastCol )
				{
					colZone = 3;
				}
				else if ( col > lastCol )
				{
					colZone = 4;
				}
				else
				{
					colZone = 2;
				}
				int rowZone; // outside top, top border, inside, bottom border, outside bottom
				if ( row < firstRow - 1 )
				{
					rowZone = 0;
				}
				else if ( row == firstRow - 1 )
				{
					rowZone = 1;
				}
				else if ( row == lastRow )
				{
					rowZone = 3;
				}
				else if ( row > lastRow )
				{
					rowZone = 4;
				}
				else
				{
					rowZone = 2;
				}
				// A 5x5 zone code of colZone + 5*rowZone. The inside (12) and the border cells
				// themselves (6, 7, 8, 11, 13, 16, 17, 18) are left unchanged.
				switch ( colZone + 5 * rowZone )
				{
					case 0: // upper left corner area
					{
						if ( result.getTile( (byte) ( firstCol - 1 ), (byte) ( firstRow
								- 1 ) ) != 0 )
						{
							result.setTile( col, row, (byte) 13 );
						}
						break;
					}
					case 1:
					{
						byte tile = result.getTile( col, (byte) ( firstRow - 1 ) );
						if ( tile != LevelData.TILE_LEFT_EDGE && tile != 0 )
						{
							tile = 13;
						}
						result.setTile( col, row, tile );
						break;
					}
					case 2: // above the top border
					{
						byte tile = result.getTile( col, (byte) ( firstRow - 1 ) );
						// Join tiles turn into straight edges as they extend outward. Any other
						// non-empty tile becomes filler 13, and empty cells stay empty.
						if ( tile == LevelData.TILE_JOIN_TOP_LEFT )
						{
							tile = LevelData.TILE_LEFT_EDGE;
						}
						else if ( tile == LevelData.TILE_JOIN_TOP_RIGHT )
						{
							tile = LevelData.TILE_RIGHT_EDGE;
						}
						else if ( tile != 0 )
						{
							tile = 13;
						}
						result.setTile( col, row, tile );
						break;
					}
					case 3:
					{
						byte tile = result.getTile( col, (byte) ( firstRow - 1 ) );
						if ( tile != LevelData.TILE_RIGHT_EDGE && tile != 0 )
						{
							tile = 13;
						}
						result.setTile( col, row, tile );
						break;
					}
					case 4: // upper right corner area
					{
						if ( result.getTile( lastCol, (byte) ( firstRow - 1 ) ) != 0 )
						{
							result.setTile( col, row, (byte) 13 );
						}
						break;
					}
					case 5:
					{
						byte tile = result.getTile( (byte) ( firstCol - 1 ), row );
						if ( tile != LevelData.TILE_TOP_EDGE && tile != 0 )
						{
							tile = 13;
						}
						result.setTile( col, row, tile );
						break;
					}
					case 9:
					{
						byte tile = result.getTile( lastCol, row );
						if ( tile != LevelData.TILE_TOP_EDGE && tile != 0 )
						{
							tile = 13;
						}
						result.setTile( col, row, tile );
						break;
					}
					case 10: // left of the left border
					{
						byte tile = result.getTile( (byte) ( firstCol - 1 ), row );
						if ( tile == LevelData.TILE_JOIN_TOP_LEFT )
						{
							tile = LevelData.TILE_TOP_EDGE;
						}
						else if ( tile == LevelData.TILE_JOIN_BOTTOM_LEFT )
						{
							tile = LevelData.TILE_BOTTOM_EDGE;
						}
						else if ( tile != 0 )
						{
							tile = 13;
						}
						result.setTile( col, row, tile );
						break;
					}
					case 14: // right of the right border
					{
						byte tile = result.getTile( lastCol, row );
						if ( tile == LevelData.TILE_JOIN_TOP_RIGHT )
						{
							tile = LevelData.TILE_TOP_EDGE;
						}
						else if ( tile == LevelData.TILE_JOIN_BOTTOM_RIGHT )
						{
							tile = LevelData.TILE_BOTTOM_EDGE;
						}
						else if ( tile != 0 )
						{
							tile = 13;
						}
						result.setTile( col, row, tile );
						break;
					}
					case 15:
					{
						byte tile = result.getTile( (byte) ( firstCol - 1 ), row );
						if ( tile != LevelData.TILE_BOTTOM_EDGE && tile != 0 )
						{
							tile = 13;
						}
						result.setTile( col, row, tile );
						break;
					}
					case 19:
					{
						byte tile = result.getTile( lastCol, row );
						if ( tile != LevelData.TILE_BOTTOM_EDGE && tile != 0 )
						{
							tile = 13;
						}
						result.setTile( col, row, tile );
						break;
					}
					case 20: // lower left corner area
					{
						if ( result.getTile( (byte) ( firstCol - 1 ), lastRow ) != 0 )
						{
							result.setTile( col, row, (byte) 13 );
						}
						break;
					}
					case 21:
					{
						byte tile = result.getTile( col, lastRow );
						if ( tile != LevelData.TILE_LEFT_EDGE && tile != 0 )
						{
							tile = 13;
						}
						result.setTile( col, row, tile );
						break;
					}
					case 22: // below the bottom border
					{
						byte tile = result.getTile( col, lastRow );
						if ( tile == LevelData.TILE_JOIN_BOTTOM_LEFT )
						{
							tile = LevelData.TILE_LEFT_EDGE;
						}
						else if ( tile == LevelData.TILE_JOIN_BOTTOM_RIGHT )
						{
							tile = LevelData.TILE_RIGHT_EDGE;
						}
						else if ( tile != 0 )
						{
							tile = 13;
						}
						result.setTile( col, row, tile );
						break;
					}
					case 23:
					{
						byte tile = result.getTile( col, lastRow );
						if ( tile != LevelData.TILE_RIGHT_EDGE && tile != 0 )
						{
							tile = 13;
						}
						result.setTile( col, row, tile );
						break;
					}
					case 24: // lower right corner area
					{
						if ( result.getTile( lastCol, lastRow ) != 0 )
						{
							result.setTile( col, row, (byte) 13 );
						}
						break;
					}
					default:
						break;
				}
			}
		}
		return result;
	}

	/**
	 * Drops the per-level objects so they can be collected. paint state 6 must not run again until
	 * loadLevel.
	 */
	public final void stopLevel()
	{
		PuzzleBoard.unloadLevel();
		pieceShifts = null;
		cursor = null;
		pieces = null;
		decorations = null;
		board = null;
		playing = false;
		System.gc();
	}

	/**
	 * Returns 0 when idle, 1 when the puzzle is solved, and 2 while a move animation is running.
	 * New input is read only while no animation is running.
	 */
	public final byte processMove( int key )
	{
		if ( animSteps == 0 )
		{
			action = PuzzleBoard.move( key ); // PuzzleBoard.move() interprets gamer moves
			switch ( action )
			{
				case 1:
				{ // toggle the cursor frame
					toggleCursor();
					break;
				}
				case 2:
				{ // move the cursor
					animSteps = 8;
					cursorX = cursor.getX();
					cursorY = cursor.getY();
					break;
				}
				case 4: // move the cursor, the piece and the hero
					// preserve coordinates of the hero to animate it
					heroX = hero.getX();
					heroY = hero.getY();
					// "fall through"
				case 3: // move the cursor and the piece
					// preserve coordinates of the moving piece to animate it
					pieceX = pieces[ PuzzleBoard.selectedId - 1
							].getX();
					pieceY = pieces[ PuzzleBoard.selectedId - 1
							].getY();
					// increase the move counter
					moveCount++;
					// preserve coordinates of the cursor to animate it
					animSteps = 8;
					cursorX = cursor.getX();
					cursorY = cursor.getY();
					break;
				case 5: // solved the puzzle
					return 1;
				default:
					break;
			}
		}
		if ( animSteps > 0 ) // animation in progress
		{
			animateMove(); // animate moving cursor
			return 2;
		}
		return 0;
	}

	/**
	 * One animation tick. Each step uses an absolute offset from the saved start. The offset table
	 * is read backwards from index 7 to 0, and the entry at 0 should give the final position.
	 */
	public final void animateMove() // cursor movement animation
	{
		int newCursorX = 0,
				 newCursorY = 0,
				 newPieceX = 0,
				 newPieceY = 0,
				 newHeroX = 0,
				 newHeroY = 0;
		animSteps--; // removes another step
		// stepRow drives x and stepCol drives y, in line with the swapped row and column naming
		// elsewhere.
		int dx = Config.scaledSizes[ animSteps ]
				* PuzzleBoard.stepRow;
		int dy = Config.scaledSizes[ animSteps ]
				* PuzzleBoard.stepCol;
		switch ( action ) // proposed by PuzzleBoard.move
		{
			// The cases fall through on purpose. Action 4 moves the hero, piece and cursor, and
			// action 3 moves the piece and cursor.
			case 4: // move the hero
				newHeroX = heroX + dx;
				newHeroY = heroY + dy;
				hero.setPosition( newHeroX, newHeroY );
			case 3: // move the puzzle
				newPieceX = pieceX + dx;
				newPieceY = pieceY + dy;
				pieces[ PuzzleBoard.selectedId - 1
						].setPosition( newPieceX,
								newPieceY );
			case 2: // move the cursor
				newCursorX = cursorX + dx;
				newCursorY = cursorY + dy;
				cursor.setPosition( newCursorX,
						newCursorY );
				break;
			default:
				break;
		}
		// The saved starts are replaced by the final positions. For action 2 the hero and piece
		// values are set to 0, which is fine because actions 3 and 4 save them again.
		if ( animSteps <= 0 )
		{
// all the moves should now exist in their final coordinates
			heroX = newHeroX;
			heroY = newHeroY;
			pieceX = newPieceX;
			pieceY = newPieceY;
			cursorX = newCursorX;
			cursorY = newCursorY;
		}
	}

	private void toggleCursor()
	{
		cursor.nextFrame();
	}

	public final void shufflePieces() // random drawing offsets of the pieces
	{
		for ( byte i = 0; i < pieceCount; i++ )
		{
			// & 0xff keeps the value non-negative, so each offset is 0 or 1.
			pieceShifts[ i
					] = (byte) ( ( random.nextInt() & 0xff ) % 2 );
		}
	}

	public final void quit()
	{
		try
		{
			midlet.destroyApp( false );
			midlet.notifyDestroyed(); // tell the agent that we have closed
		}
		catch ( MIDletStateChangeException ex )
		{
		}
	}

	public final void pauseAudio()
	{
		if ( flow != null && flow.player != null )
		{
			flow.player.stop();
		}
	}

	public final void resumeAudio()
	{
		if ( flow != null )
		{
			if ( flow.player != null )
			{
				flow.player.play(); // reinitialize the player
			}
		}
		needsRedraw = true;
	}

	/**
	 * Formats as MM:SS, dropping whole hours. For 754000 ms the result is 12:34. Negative input
	 * gives minus signs.
	 */
	private String formatTime( long millis )
	{
		long totalSeconds;
		long minuteSeconds = ( totalSeconds = millis / 1000 ) % 3600;
		String text = "";
		if ( minuteSeconds < 600 )
		{
			text += "0";
		}
		String value = text + Long.toString( minuteSeconds / 60 )
				+ ":";
		long secs;
		if ( ( secs = minuteSeconds % 60 ) < 10 )
		{
			value += "0";
		}
		value += Long.toString( secs );
		return value;
	}

	/**
	 * Left-pads with zeros up to width. Longer numbers are returned unchanged.
	 */
	private String padNumber( int value, int width )
	{
		String text;
		for ( text = Integer.toString( value ); text.length()
				< width; text = "0" + text )
		{
		}
		return text;
	}

	public final void hideNotify()
	{
		pauseAudio();
	}

	public final void showNotify()
	{
		resumeAudio();
	}

	/**
	 * Soft keys use the common -6 and -7 codes. * (42) and # (35) map to the same actions. Code 0
	 * is treated as fire.
	 */
	protected final synchronized void keyPressed( int keyCode )
	{
		keyPending = 1;
		if ( keyCode == -6 || keyCode == 6 )
		{
			keyAction = 6;
		}
		else if ( keyCode == -7 || keyCode == 7 )
		{
			keyAction = 7;
		}
		else if ( keyCode == 0 )
		{
			keyAction = 5;
		}
		else if ( keyCode == 42 )
		{
			keyAction = 6;
		}
		else if ( keyCode == 35 )
		{
			keyAction = 7;
		}
		else
		{
			// Canvas game actions map to internal codes 1 up, 3 left, 4 right, 2 down and 5 fire.
			switch ( getGameAction( keyCode ) )
			{
				case DOWN:
					keyAction = 2;
					break;
				case UP:
					keyAction = 1;
					break;
				case LEFT:
					keyAction = 3;
					break;
				case RIGHT:
					keyAction = 4;
					break;
				case FIRE:
					keyAction = 5;
					break;
				default:
					keyAction = 0;
					break;
			}
		}
	}

	protected final void keyRepeated( int keyCode )
	{
	}

	protected final void keyReleased( int keyCode )
	{
	}

	/**
	 * Wrapper around Graphics.drawRegion. A null image is skipped and exceptions are ignored, so a
	 * missing image or a bad region draws nothing and does not stop the paint.
	 */
	final void drawRegion(Graphics g, Image src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor)
	{
		try
		{
			if (src == null)
			{
				return;
			}
			g.drawRegion(src, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);

		}
		catch (Exception e)
		{
		}
	}
}
