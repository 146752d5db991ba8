import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * The MIDlet the phone starts: it shows the Game canvas full screen and runs its frame loop.
 */
public final class GameMIDlet extends MIDlet {

    private Game game;

    protected void startApp() {
        // startApp runs again after a pause; the canvas and its thread are made only once.
        if (game == null) {
            game = new Game();
            game.setFullScreenMode(true);
            new Thread(game).start();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Game.running = false;
    }
}
