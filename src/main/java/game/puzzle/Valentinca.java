/*
 * MIDlet entry point that creates the game canvas, shows it, and passes lifecycle calls on to it.
 * The first start launches the game, later starts resume audio, pause pauses audio, and destroy
 * disposes the canvas.
 */
package game.puzzle;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Valentinca extends MIDlet {
    private GameCanvas canvas = null;
   
   
    public Valentinca() {
        canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        canvas.dispose();
        canvas = null;
    }

    public final void pauseApp() {
        canvas.pauseAudio();
    }

    public final void startApp() throws MIDletStateChangeException {
        // A null flow means the game has not been started yet.
        if (canvas.flow == null) {
            canvas.startGame();
        } else {
            canvas.resumeAudio();
        }
    }
}
