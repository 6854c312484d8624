/*
 * Forwards update and paint to one Game; destroy drops the Game and the static instance, then has
 * the MIDlet close the game and releases it.
 */
package BlockBreaker;

import SellaNia.cMIDlet;

public class BlockBreakerApp {
    public Game game;

    public static BlockBreakerApp instance;

    public static cMIDlet midlet;

    public BlockBreakerApp(cMIDlet midlet) {
        instance = this;
        this.midlet = midlet;

        game = new Game();
    }

    public final void update() {
        game.update();
    }

    public final void paint() {
        game.paint();
    }

    public final void destroy(boolean unconditional) {
        game = null;
        instance = null;

        System.gc();

        midlet.closeGame(unconditional);
        midlet = null;

        System.gc();
    }
}
