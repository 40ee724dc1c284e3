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

    static void ticks(int n) {
        while (n-- > 0)
            CNM.updateTick();
    }

    static void press(int keyCode) {
        CNM.canvas.keyPressed(keyCode);
        CNM.canvas.keyReleased(keyCode);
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
