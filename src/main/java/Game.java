import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet that the host starts: it shows the one PuzzleCanvas. */
public final class Game extends MIDlet {
    private PuzzleCanvas canvas;

    public final void startApp() {
        // startApp runs again after a pause, so the canvas is built once and its state is kept.
        if (canvas == null) {
            canvas = new PuzzleCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * Nothing is stopped or saved here, so a paused game keeps its state.
     */
    public final void pauseApp() {
    }

    // Ends the MIDlet, so that the host closes it.
    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
