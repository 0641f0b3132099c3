/*
 * MIDlet that shows one shared GameView when constructed and passes lifecycle calls to it: start
 * runs its loop, pause stops it, destroy asks it to quit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Metalslug extends MIDlet {

    private static GameView gameScreen;

    public Metalslug() {
        gameScreen = new GameView();
        Display.getDisplay(this).setCurrent(gameScreen);
    }

    public void startApp() {
        // A true result from the loop makes the MIDlet end itself.
        if (gameScreen.runGameLoop()) {
            notifyDestroyed();
        }
    }

    public void pauseApp() {
        gameScreen.stopLoop();
    }

    public void destroyApp(boolean unconditional) {
        gameScreen.requestQuit();
    }
}
