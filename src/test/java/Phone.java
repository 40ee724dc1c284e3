import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet on MicroEmulator's headless device, then stops its loop so that a test drives
 * the ticks and the keys itself.
 */
final class Phone
{
    static void start() throws Exception {
        if (CNM.canvas == null) {
            Headless.main(new String[] { "--appclassloader", "system", "CNM" });
        }
        CNM.canvas.stop();
        Thread.sleep(200);
    }

    /**
     * A new game, as the load key gives one when nothing is saved.
     */
    static void newGame() throws Exception {
        try {
            RecordStore.deleteRecordStore("cnm");
        } catch (RecordStoreNotFoundException e) {
        }
        CNM.onKeyAction(1);
    }

    /**
     * A new game with the opening scene played through.
     */
    static void play() throws Exception {
        newGame();
        ticks(250);
    }

    /**
     * A new game, then through the first door up from the cells to the day room (storey 27).
     */
    static void dayRoom() throws Exception {
        play();
        walkTo(56);
        press(50);
        ticks(40);
    }

    static void ticks(int n) {
        while (n-- > 0)
            CNM.updateTick();
    }

    static void press(int keyCode) {
        CNM.canvas.keyPressed(keyCode);
        CNM.canvas.keyReleased(keyCode);
    }

    /**
     * Walks with 4 and 6 until the player's centre stands in that column.
     */
    static void walkTo(int col) {
        for (int n = 0; n < 2000 && CNM.player.getCenterTileX() != col; n++) {
            int key = CNM.player.getCenterTileX() < col ? 54 : 52;
            if ((GameScreen.keys & GameScreen.getKeyMask(key)) == 0) {
                CNM.canvas.keyReleased(106 - key);
                CNM.canvas.keyPressed(key);
            }
            CNM.updateTick();
        }
        CNM.canvas.keyReleased(52);
        CNM.canvas.keyReleased(54);
        ticks(1);
    }

    /**
     * Holds a key for n ticks.
     */
    static void hold(int keyCode, int n) {
        CNM.canvas.keyPressed(keyCode);
        ticks(n);
        CNM.canvas.keyReleased(keyCode);
        ticks(1);
    }
}
