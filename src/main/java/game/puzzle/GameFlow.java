/*
 * Game thread that shows splash screens, waits for the canvas loader, and then runs a loop that
 * polls a key on each pass and acts on it according to stage, the number of the current screen. It
 * reads and writes many GameCanvas fields, including level, unlockedLevel, selectedItem,
 * scrollOffset and spriteSlots, and repaints the canvas after each pass. A 100 ms tick drives timed
 * effects: hero tile patterns, piece shuffling, the solved-level slide and menu blinking. Start the
 * thread through startLoop, since that sets running; stopLoop ends the loop and closes the sound
 * player.
 */
package game.puzzle;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class GameFlow extends Thread {
   /**
    * Current screen number, which selects a branch of the main loop; it is -1 until run begins.
    */
   public int stage = -1;   
   private GameCanvas canvas = null;
   public Image image = null;
   public Image splashImage = null;
   public byte selection;
   /**
    * Number of rows on the options screen, where the last row is back; it is set to 3 once loading
    * starts.
    */
   public byte optionCount = 2;
   public long lastTick;
   public long now;
   private volatile boolean running;
   SoundPlayer player = null;
   /**
    * Sound volume from 0 to 5, kept together with soundLabel, which shows it as a bar.
    */
   public static byte soundLevel = 0;
   public static String soundLabel = "<  >";
   /**
    * Passed to the sound player as its loop count.
    */
   int loopCount = 1000;
   /**
    * Hero tile sequences, each played from its last entry to its first, one tile every 200 ms
    * during play.
    */
   private final byte[][] heroPatterns = {{0,0,0,0,0},{0,1,2,1},{0,1,2,1,2,1,2},{0,1,2,1,2,1,2,1,2,1,2}};
   public static byte patternIndex = 0;
   /**
    * Index of the next tile in the current pattern; -1 means no pattern is playing and a new one
    * may be picked.
    */
   public static byte patternPos = -1;

   public GameFlow(GameCanvas canvas) {
      this.canvas = canvas;
   }

   /**
    * running must be true before start so that the loop in run executes.
    */
   public final void startLoop() {
      this.running = true;
      this.start();
   }

   public final void run() {
      System.gc();
      // All splash waits are measured from this start time, so time spent loading images shortens
      // the sleeps.
      long tStart = System.currentTimeMillis();
      try {
         this.image = Image.createImage("/splash0_gg.png");
      } catch (IOException ex) {
         System.out.println(ex);
      }
      this.stage = 15; // first splash screen
      this.canvas.repaint();
      this.canvas.serviceRepaints();
      long lGameGenSplash;
      // Keeps the first splash up until 1000 ms after tStart. If loading took 300 ms, it sleeps
      // 700 ms; waits of 2 ms or less are skipped.
      if ((lGameGenSplash = (1000 + tStart - System.currentTimeMillis())) > 2) {
         try {
            Thread.sleep(lGameGenSplash);
         } catch (Exception ex) {
            System.out.println(ex);
         }
      }
      try {
         this.image = Image.createImage("/logo.png");
         System.gc();
      } catch (IOException ex) {
         System.out.println(ex);
      }
      // Logo screen; splash.png loads while it is shown.
      this.stage = 0;
      this.canvas.repaint();
      this.canvas.serviceRepaints();
      try {
         this.splashImage = Image.createImage("/splash.png");
      } catch (IOException ex) {
         System.out.println(ex);
      }
      long lSplash;
      // The logo stays until 2000 ms after tStart, counting the time already spent on the first
      // splash.
      if ((lSplash = (2000 + tStart - System.currentTimeMillis())) > 2) {
         try {
            Thread.sleep(lSplash);
         } catch (Exception ex) {
            System.out.println(ex);
         }
      }
      this.stage = 1;
      this.image = null;
      this.canvas.repaint();
      this.canvas.serviceRepaints();
      // The player is created here, before the loader thread starts. Sound begins muted at level
      // 0, and stage 12 later offers to turn it up.
      player = new SoundPlayer("entry.mid", "audio/midi");
      player.setLoopCount(loopCount);
      soundLevel = 0;
      player.setVolume(0);
      this.optionCount = 3;
      // Resources load on a separate thread through the canvas's run method, while this thread
      // keeps repainting the loading screen.
      Thread loader = new Thread(this.canvas);      
      loader.start();
      // Exits only when the loader has reached phase 2 and at least 5000 ms have passed since
      // tStart, checking every 300 ms.
      while (this.canvas.phase < 2 || ((System.currentTimeMillis() - tStart) < 5000)) {
         this.canvas.repaint();
         this.canvas.serviceRepaints();
         try {
            Thread.sleep(300L);
         } catch (InterruptedException ex) {
            System.out.println(ex);
         }
      }
      int idx = 0;
      // Key -1 holds the highest unlocked level. When present, it becomes canvas.unlockedLevel,
      // which bounds level selection.
      if ((idx = this.canvas.resources.findRecordId(-1, false)) > -1) {
         this.canvas.resources.loadScore(idx);
         if (this.canvas.resources.score > -1) {
            this.canvas.unlockedLevel = this.canvas.resources.score;
         }
      }
      this.stage = 13;
      this.splashImage = null;
      // Drains keys pressed during loading so they do not act on the first screen.
      while (this.canvas.pollKey() != 0) {}
      while (this.running) {
         int anyKey = this.canvas.pollKey();
         // Negative key values are treated as no key.
         if (anyKey < 0) {
            anyKey = 0;
         }
         switch (this.stage) {
            // Main menu: confirm (5) opens the screen for the selected item, and keys 1 and 2 move
            // the selection.
            case 2:
               if (anyKey == 5) {
                  switch (this.canvas.selectedItem) {
                     case 0:
                        // Item 0 only returns to a level that is still playing.
                        if (this.canvas.playing) {
                           this.stage = 6;
                        }
                        break;
                     case 1:
                        // Stage 8 is painted first, so it shows while the running level stops. The
                        // resume item is then disabled because no level remains to resume.
                        this.stage = 8;
                        this.canvas.repaint();
                        this.canvas.serviceRepaints();
                        if (this.canvas.playing) {
                           this.canvas.stopLevel();
                           this.canvas.disableItem((byte) 0);
                        }
                        this.canvas.wrapText(Strings.text[Strings.codeChooseLevel], (short) 10, (short) 230);
                        this.stage = 3;
                        this.selection = 0; // 0: level, 1: back
                        break;
                     case 2:
                        this.canvas.wrapText(
                                Strings.text[Strings.codeRulesTitle]
                                + Strings.text[Strings.codeRules]
                                + Strings.text[Strings.codeControlsTitle]
                                + Strings.text[Strings.codeControls],
                                Config.textLeft, Config.textRight);
                        this.stage = 4;
                        break;
                     case 3:
                        this.stage = 10;
                        this.selection = 0; // 0: step, 1: sound, 2: back
                        break;
                     case 4:
                        this.canvas.wrapText(this.canvas.resources.listScores(), (short) 1, (short) 239);
                        this.stage = 9;
                        break;
                     case 5:
                        this.stage = 14;
                        break;
                     case 6:
                        this.stage = 16;
                        this.canvas.scrollOffset = 0;
                        break;
                     case 7:
                     try {
                        this.canvas.midlet.platformRequest("http://wap.portal.example");
                     } catch (Exception ex) {}
                  }
               }
               else if (anyKey == 1) {
                  do {
                     // Adding 7 modulo 8 steps back one of eight items with wrap-around, so 0
                     // becomes 7. The loop skips disabled items.
                     this.canvas.selectedItem = (byte) ((this.canvas.selectedItem + 7) % 8);
                  } while(this.canvas.itemEnabled[this.canvas.selectedItem] == false);
               }
               else if (anyKey == 2) {
                  do {
                     // Steps forward one item, with 7 wrapping to 0, skipping disabled items.
                     this.canvas.selectedItem = (byte) ((this.canvas.selectedItem + 1) % 8);
                  } while(this.canvas.itemEnabled[this.canvas.selectedItem] == false);
               }
               break;
            // Level select, where selection 0 is the level row and 1 is back. Keys 4 and 3 move
            // level between 1 and canvas.unlockedLevel; with unlockedLevel 3 and level 3, key 4 does
            // nothing.
            case 3:
               if (anyKey == 5) {
                  if (this.selection == 1) {
                     this.stage = 2;
                  } else {
                     // Stage 5 holds while loadLevel runs; then play starts and the resume item is
                     // enabled.
                     this.stage = 5;
                     this.canvas.loadLevel();
                     this.stage = 6;
                     this.canvas.enableItem((byte) 0);
                  }
               } else if (anyKey == 4) {
                  if (this.selection == 0) {
                     if (this.canvas.level < this.canvas.unlockedLevel) {
                        this.canvas.level++;
                     }
                  }
               } else if (anyKey == 3) {
                  if (this.selection == 0) {
                     if (this.canvas.level > 1) {
                        this.canvas.level--;
                     }
                  }
               } else if ((anyKey == 2) || (anyKey == 1)) {
                  // There are only two rows, so keys 1 and 2 both toggle between them.
                  this.selection = (byte) ((this.selection + 1) % 2);
               }
               break;
            // Help text scrolls while the last visible row lies before lineCount; confirm returns
            // to the menu.
            case 4:
               if (anyKey == 5) {
                  this.stage = 2;
               } else if (anyKey == 1) {
                  if (this.canvas.scrollOffset > 0) {
                     this.canvas.scrollOffset--;
                  }
               } else if (anyKey == 2) {
                  if ((this.canvas.scrollOffset + this.canvas.rowsVisible) < this.canvas.lineCount) {
                     this.canvas.scrollOffset++;
                  }
               }
               break;
            // The time limit is checked before any key, so an expired level ends even while keys
            // arrive.
            case 6: {
               if (System.currentTimeMillis() >= this.canvas.deadline) {
                  this.canvas.stopLevel();
                  this.canvas.disableItem((byte) 0);
                  this.canvas.wrapText(Strings.text[Strings.codeTimeUp], (short) 0, (short) 240);
                  // reset the scene's sprite slots to their initial layout
                  for (byte i = 0; i < 6; i++) {
                     this.canvas.spriteSlots[i][0] = Config.initialSlots[i][0];
                     this.canvas.spriteSlots[i][1] = Config.initialSlots[i][1];
                     this.canvas.spriteSlots[i][2] = Config.initialSlots[i][2];
                  }
                  this.canvas.scrollOffset = 0;
                  // The hero goes back to tile 5 on the bottom row before the time-up screen,
                  // stage 11, appears.
                  this.canvas.hero.setFrame((byte) 5);
                  this.canvas.hero.setPosition(80, Config.cellSize * (Config.skyRows - 1));
                  this.stage = 11;
               } else if (anyKey == 7) {
                  this.stage = 2;
               } else {
                  // processMove returns 1 when the move solves the level and 2 when it starts an
                  // animation; other values need no action here.
                  byte moveResult = this.canvas.processMove(anyKey);
                  if (moveResult == 1) {
                     // level solved
                     this.canvas.stopLevel();
                     this.canvas.disableItem((byte) 0);
                     int moves = this.canvas.moveCount;
                     // best stays -1 when no score is saved for this level, and it then becomes
                     // 100000000 so that any move count counts as a record. With 40 moves against
                     // a saved 35, the old record stays and nothing is saved.
                     long best = -1L;
                     int recordId;
                     if ((recordId = this.canvas.resources.findRecordId(this.canvas.level, false)) > -1) {
                        this.canvas.resources.loadScore(recordId);
                        if (this.canvas.resources.score > -1) {
                           best = this.canvas.resources.score;
                        }
                     }
                     String bestText;
                     if (best > -1L) {
                        bestText = Integer.toString(this.canvas.resources.score) + Strings.text[Strings.codeUnit];
                     } else {
                        bestText = "-";
                        best = 100000000L;
                     }
                     String resultText = Strings.text[Strings.codeResultPrefix]
                             + Strings.text[Strings.codeResultLabel]
                             + Integer.toString(moves)
                             + Strings.text[Strings.codeUnit];
                     String recordText = Strings.text[Strings.codeNoRecord];
                     // Only a strictly lower count is saved, so a tie keeps the old record.
                     if (moves < best) {
                        recordText = Strings.text[Strings.codeNewRecord];
                        this.canvas.resources.saveScore(this.canvas.level, moves);
                     }
                     // Passing the highest unlocked level raises it and saves it under key -1;
                     // solving level 3 with unlockedLevel 3 stores 4.
                     this.canvas.level++;
                     if (this.canvas.level > this.canvas.unlockedLevel) {
                        this.canvas.resources.saveScore(-1, this.canvas.level);
                        this.canvas.unlockedLevel = this.canvas.level;
                     }
                     this.canvas.wrapText(resultText + recordText + bestText, (short) 0, (short) 240);
                     this.canvas.scrollOffset = 0;
                     for (byte i = 0; i < 6; i++) {
                        this.canvas.spriteSlots[i][0] = Config.initialSlots[i][0];
                        this.canvas.spriteSlots[i][1] = Config.initialSlots[i][1];
                        this.canvas.spriteSlots[i][2] = Config.initialSlots[i][2];
                     }
                     this.canvas.hero.setFrame((byte) 5);
                     // slideX counts down from 80 on the 100 ms tick and drives the solved
                     // animation below.
                     this.canvas.slideX = 80;
                     this.canvas.animFrame = 0;
                     this.canvas.hero.setPosition(120, Config.cellSize * (Config.skyRows - 1));
                     this.stage = 7;
                  } else if (moveResult == 2) {
                     // run the move animation at about 50 ms per frame
                     while (this.canvas.animSteps > 0) {
                        long frameStart = System.currentTimeMillis();
                        this.canvas.repaint();
                        this.canvas.serviceRepaints();
                        long wait;
                        // The wait subtracts the paint time, so a 20 ms paint leaves 30 ms, and it
                        // never drops below 2 ms.
                        if ((wait = 50L + frameStart - System.currentTimeMillis()) < 2L) {
                           wait = 2L;
                        }
                        try {
                           Thread.sleep(wait);
                        } catch (InterruptedException ex) {}
                        // animateMove must lower animSteps for this loop to end; it runs
                        // after each frame is shown.
                        this.canvas.animateMove();
                     }
                  }
               }
               break;
            }
            // Solved screen: confirm goes to level select with the next level already chosen,
            // since level was raised above. Two text rows are visible when scrolling.
            case 7:
               if (anyKey == 5) {
                  this.canvas.wrapText(Strings.text[Strings.codeChooseLevel], (short) 10, (short) 230);
                  this.stage = 3;
                  this.selection = 0;
               } else if (anyKey == 1) {
                  if (this.canvas.scrollOffset > 0) {
                     this.canvas.scrollOffset--;
                  }
               } else if (anyKey == 2) {
                  if ((this.canvas.scrollOffset + 2) < this.canvas.lineCount) {
                     this.canvas.scrollOffset++;
                  }
               }
               break;
            // Score list scrolling stops once the offset plus recordRows reaches lineCount minus
            // one.
            case 9:
               if (anyKey == 5) {
                  this.stage = 2;
               } else if (anyKey == 1) {
                  if (this.canvas.scrollOffset > 0) {
                     this.canvas.scrollOffset--;
                  }
               } else if (anyKey == 2) {
                  if ((this.canvas.scrollOffset + this.canvas.recordRows) < (this.canvas.lineCount - 1)) {
                     this.canvas.scrollOffset++;
                  }
               }
               break;
            // Options: row 0 is step, row 1 is sound, and the last row (optionCount - 1) is back.
            case 10:
               if (anyKey == 5) {
                  if ((this.selection + 1) == this.optionCount) {
                     this.stage = 2;
                  } else if (this.selection == 0) {
                     // Confirm cycles menuStep through 1, 2, 3, 1, while keys 4 and 3 move it
                     // within 1 to 3 without wrapping.
                     this.canvas.menuStep = (byte) ((this.canvas.menuStep % 3) + 1);
                  } else if (this.selection == 1) {
                     // Confirm wraps the sound from 5 to 0. The label keeps the first soundLevel +
                     // 2 characters of the bar string plus " >", so level 3 keeps five characters.
                     soundLevel = (byte) ((soundLevel + 1) % 6);
                     soundLabel = "< '()*+".substring(0,soundLevel+2)+" >";
                     this.player.setVolume(soundLevel);
                  }
               } else if (anyKey == 4) {
                  if (this.selection == 0) {
                     if (this.canvas.menuStep < 3) {
                        this.canvas.menuStep = (byte) (this.canvas.menuStep + 1);
                     }
                  } else if (this.selection == 1) {
                     if (soundLevel < 5) {
                        soundLevel++;
                     }
                     soundLabel = "< '()*+".substring(0,soundLevel+2)+" >";
                     this.player.setVolume(soundLevel);
                  }
               } else if (anyKey == 3) {
                  if (this.selection == 0) {
                     if (this.canvas.menuStep > 1) {
                        this.canvas.menuStep = (byte) (this.canvas.menuStep - 1);
                     }
                  } else if (this.selection == 1) {
                     if (soundLevel > 0) {
                        soundLevel--;
                     }
                     soundLabel = "< '()*+".substring(0,soundLevel+2)+" >";
                     this.player.setVolume(soundLevel);
                  }
               } else if (anyKey == 2) {
                  this.selection = (byte) ((this.selection + 1) % this.optionCount);
               } else if (anyKey == 1) {
                  // Adding optionCount - 1 steps back with wrap-around, so 0 becomes 2 when there
                  // are three rows.
                  this.selection = (byte) ((this.selection + this.optionCount - 1) % this.optionCount);
               }
               break;
            // Time-up screen, with the same keys as the solved screen, leading to level select.
            case 11:
               if (anyKey == 5) {
                  this.canvas.wrapText(Strings.text[Strings.codeChooseLevel], (short) 10, (short) 230);
                  this.stage = 3;
                  this.selection = 0; // 0: level, 1: back
               } else if (anyKey == 1) {
                  if (this.canvas.scrollOffset > 0) {
                     this.canvas.scrollOffset--;
                  }
               } else if (anyKey == 2) {
                  if ((this.canvas.scrollOffset + 2) < this.canvas.lineCount) {
                     this.canvas.scrollOffset++;
                  }
               }
               break;
            // Sound prompt: keys 7 and 5 start the music at level 2, and key 6 continues muted.
            case 12:
               if ((anyKey == 7) || (anyKey == 5)) {
                  soundLevel = 2;
                  // This is the same label the substring formula gives for level 2.
                  soundLabel = "< '( >";
                  this.player.setVolume(soundLevel);
                  this.player.play();
                  this.stage = 2;
               } else if (anyKey == 6) {
                  this.stage = 2;
               }
               break;
            // Intro text shown after loading; confirm moves on to the sound prompt, stage 12.
            case 13:
               if (anyKey == 5) {
                  this.stage = 12;
               } else if (anyKey == 1) {
                  if (this.canvas.scrollOffset > 0) {
                     this.canvas.scrollOffset--;
                  }
               } else if (anyKey == 2) {
                  if ((this.canvas.scrollOffset + this.canvas.rowsVisible) < this.canvas.lineCount) {
                     this.canvas.scrollOffset++;
                  }
               }
               break;
            // Quit confirmation: key 7 quits through the canvas, and key 6 returns to the menu.
            case 14:
               if (anyKey == 7) {
                  this.canvas.quit();
               } else if (anyKey == 6) {
                  this.stage = 2;
               }
               break;
            // Message screen that scrolls by linesPerPage against textLineCount. Key 7 sends the
            // message and returns to the menu; key 6 returns without sending.
            case 16:
               if (anyKey == 1) {
                  if (this.canvas.scrollOffset > 0) {
                     this.canvas.scrollOffset--;
                  }
               } else if (anyKey == 2) {
                  if ((this.canvas.scrollOffset + this.canvas.linesPerPage) < this.canvas.textLineCount) {
                     this.canvas.scrollOffset++;
                  }
               } else if (anyKey == 7) {
                  this.sendSms();
                  this.stage = 2;
               } else if (anyKey == 6) {
                  this.stage = 2;
               }
               break;
            default:
               break;
         }
         this.now = System.currentTimeMillis();
         // now / 100 changes once every 100 ms, so this block runs at most once per tick however
         // fast the loop spins.
         if (this.now / 100 != this.lastTick) { // 10 Hz
            this.lastTick = this.now / 100;
            // Every 130 ticks (13 s) of play, a new pattern starts if none is running. Masking
            // with 0xFF keeps the random value non-negative before the modulo.
            if ((this.stage == 6) && ((this.lastTick % 130) == 0)) {
               if (patternPos == -1) {
                  patternIndex = (byte) ((this.canvas.random.nextInt()&0xFF) % heroPatterns.length);
                  patternPos = (byte) (heroPatterns[patternIndex].length-1);
               }
            }
            // During play, one pattern tile shows every 2 ticks and the pieces shuffle every 5
            // ticks.
            if ((this.stage == 6) && ((this.lastTick % 2) == 0)) {
               this.showPatternTile();
            }
            if ((this.stage == 6) && ((this.lastTick % 5) == 0)) {
               this.canvas.shufflePieces();
            }
            if (this.stage == 7) {
               // While slideX counts down, the hero alternates between tiles 4 and 5 by parity;
               // afterwards animFrame cycles from 0 to 23.
               if (this.canvas.slideX > 0) {
                  this.canvas.hero.setFrame((byte) ((this.canvas.slideX % 2) + 4));
                  this.canvas.slideX--;
               } else {
                  this.canvas.slideX = 0;
                  this.canvas.animFrame = (byte) ((this.canvas.animFrame + 1) % 24);
               }
            }
            if (this.stage == 2) {
               if ((this.lastTick % 6) == 0) {
                  // Subtracting from 3 swaps selectBlink between two values, such as 1 and 2,
                  // every 600 ms.
                  this.canvas.selectBlink = (byte) (3 - this.canvas.selectBlink);
               }
            }
         }
         this.canvas.repaint();
         this.canvas.serviceRepaints();
         try {
        	 // A short sleep gives up the CPU while keeping key polling responsive.
        	 Thread.sleep(2L);
         } catch (InterruptedException ex) {}
      }
   }

   /**
    * Stops and closes the player, once run has made it, before clearing running, so the loop ends
    * after its current pass.
    */
   public final void stopLoop() {
      if (this.player != null) {
         this.player.stop();
         this.player.close();
      }
      this.running = false;
   }

   /**
    * Shows the tile at patternPos and moves back one entry. After entry 0 the position is -1, and
    * nothing shows until a new pattern is picked.
    */
   public final void showPatternTile() {
      if (patternPos>=0){
         this.canvas.hero.setFrame(heroPatterns[patternIndex][patternPos--]);
      }
   }

   /**
    * Reads the number and text from the application properties send-phone and send-msg. Any
    * failure is ignored, and the caller still returns to the menu.
    */
   final void sendSms() {
      try {
         SmsSender sendMsg = new SmsSender();
         sendMsg.phoneNumber = this.canvas.midlet.getAppProperty("send-phone");
         sendMsg.messageText = this.canvas.midlet.getAppProperty("send-msg");
         sendMsg.send();
      } catch(Exception ex) {}
   }

}
