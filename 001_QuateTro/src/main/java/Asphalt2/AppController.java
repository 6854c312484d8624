/*
 * Owns the single game loop: start2 runs a new Game on its own thread the first time and resumes
 * it afterwards; destroy stops and drops it, then asks the MIDlet to close.
 */
package Asphalt2;

import SellaNia.cMIDlet;

public final class AppController {
  static   long magicNumber = 305419896L; //0x12345678

    static   AppController instance;
    static Game gameLoop = null;
    static   cMIDlet midlet;

    public AppController(cMIDlet midlet) {
        instance = this;
        this.midlet = midlet;
    }


    public final void start2() {
        if (gameLoop == null) {
            gameLoop = new Game();
            new Thread(gameLoop).start();
        } else {
            gameLoop.resume();
        }
    }

    public final void pause() {
    }

    public final void destroy(boolean unconditional) {
        if (gameLoop != null) {
            gameLoop.stop();
            gameLoop = null;
        }

        midlet.closeGame(unconditional);
        midlet = null;

        System.gc();
    }
}
