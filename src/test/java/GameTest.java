/*
 * Plays short scenes through Phone to check the opening scene, wall stops, a swing at a patient, a
 * trade at a trigger tile, and that hiding the screen stops the world. CNM keeps the score
 * private, so savedScore reads it back as the first int of the saved record. The last test runs
 * the screen's own thread and must stop it when done.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest
{
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void openingSceneGivesControlBack() throws Exception {
        Phone.newGame();
        int startX = CNM.player.posX;
        // A new game opens in form 6 and is back to 0 after its scene.
        assertEquals(6, CNM.player.getForm());
        Phone.ticks(250);
        assertEquals(0, CNM.player.getForm());
        assertTrue("he walks off", CNM.player.posX > startX);
    }

    @Test
    public void wallStopsWalk() throws Exception {
        Phone.play();
        Phone.hold(52, 120);
        // He stops with his frame's left edge at 256, facing the wall.
        assertEquals(256, CNM.player.posX + CNM.player.getFrameOffsetX());
        assertTrue(CNM.player.isFlipped());
        // Past the map's last column there is no tile, and that stops him too.
        CNM.player.posX = (CNM.mapCols << 8) - CNM.player.getFrameOffsetX() - CNM.player.getFrameWidth() - 1;
        assertEquals(8, CNM.player.checkCollisions(8, 2, 0));
    }

    /**
     * The score as the save key writes it.
     */
    private static int savedScore() throws Exception {
        Phone.press(22);
        RecordStore store = RecordStore.openRecordStore("cnm", false);
        try {
            // The first int of the save is the score, as onKeyAction writes it.
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void swingKnocksOutPatient() throws Exception {
        Phone.dayRoom();
        int score = savedScore();
        Inmate patient = CNM.findEnemy(32, 27);
        // Close in on him, then swing.
        for (int n = 0; n < 100 && !patient.isStunned(); n++) {
            int key = patient.getCenterX() > CNM.player.getCenterX() ? 54 : 52;
            // Beyond 4096 units he walks toward the patient; closer in, he swings.
            if (CNM.absDiff(patient.getCenterX(), CNM.player.getCenterX()) > 4096)
                Phone.hold(key, 4);
            else
                Phone.press(53);
            Phone.ticks(8);
        }
        assertTrue(patient.isStunned());
        assertTrue(savedScore() > score);
    }

    @Test
    public void tradeNeedsWhatTheTriggerAsksFor() throws Exception {
        Phone.dayRoom();
        int score = savedScore();
        // Without the pizza the Wariat only talks.
        Phone.walkTo(10);
        Phone.ticks(100);
        // The trigger's code 3 remains while nothing has been traded.
        assertEquals(3, CNM.tileCode(10, 27));
        assertNull(CNM.findItemById(22));
        assertEquals(score, savedScore());

        // With it, a second entry trades.
        CNM.addItem(new Item(2));
        Phone.walkTo(8);
        Phone.walkTo(10);
        Phone.ticks(300);
        assertNotNull(CNM.findItemById(22));
        assertNull(CNM.findItemById(2));
        // The trade clears the tile's code to 0 and adds 200 to the score.
        assertEquals(0, CNM.tileCode(10, 27));
        assertEquals(score + 200, savedScore());
    }

    @Test
    public void hiddenScreenHoldsWorldStill() throws Exception {
        Phone.play();
        // The game's own loop, as the MIDlet runs it.
        CNM.canvas.start();
        try {
            CNM.canvas.hideNotify();
            Thread.sleep(200);
            int x = CNM.player.posX;
            CNM.canvas.keyPressed(54);
            // While the screen is hidden, a key held for 500 ms moves nothing.
            Thread.sleep(500);
            assertEquals(x, CNM.player.posX);
            CNM.canvas.showNotify();
            // Polls for up to 10 s for movement once the screen is shown again.
            for (int n = 0; n < 100 && CNM.player.posX == x; n++)
                Thread.sleep(100);
            assertTrue(CNM.player.posX != x);
        } finally {
            // Releases the key and stops the loop so later tests run without it.
            CNM.canvas.keyReleased(54);
            CNM.canvas.showNotify();
            CNM.canvas.stop();
            Thread.sleep(200);
        }
    }
}
