import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The soft keys' save and load, and the win.
 */
public class SaveTest
{
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void loadBringsBackWhatWasSaved() throws Exception {
        Phone.play();
        CNM.addItem(new Item(0));
        CNM.addScore(123);
        Phone.press(22);
        int x = CNM.player.posX;
        int carrierX = CNM.findEnemy(13, 34).posX;

        Phone.walkTo(26);
        Phone.ticks(20);
        Phone.walkTo(38);
        CNM.player.hitBy(CNM.findEnemy(44, 31), 100);
        Phone.ticks(30);
        assertEquals(0, CNM.tileCode(38, 34));

        Phone.press(21);
        assertEquals(x, CNM.player.posX);
        assertEquals(500, CNM.player.getHealth());
        assertNotNull(CNM.findItemById(0));
        assertNull(CNM.findItemById(15));
        assertEquals(5, CNM.tileCode(38, 34));
        assertEquals(carrierX, CNM.findEnemy(13, 34).posX);
        // The game goes on from there.
        Phone.walkTo(26);
        Phone.ticks(20);
        assertNotNull(CNM.findItemById(15));
    }

    @Test
    public void landingPadWinsWithKeyAndMalwina() throws Exception {
        Phone.play();
        DoctorPlayer p = CNM.player;
        // Put on the pad as a door would, first without the key, then without Malwina.
        p.setPosition(74 << 8, (7 << 8) - p.height);
        Phone.press(50);
        Phone.ticks(20);
        CNM.addItem(new Item(28));
        Phone.press(50);
        Phone.ticks(20);
        Phone.hold(54, 3);
        assertTrue("the game goes on", p.posX > 74 << 8);

        // Trigger 11 brings Malwina along.
        p.setPosition(108 << 8, (14 << 8) - p.height);
        Phone.ticks(300);
        p.setPosition(74 << 8, (7 << 8) - p.height);
        Phone.ticks(1);
        Phone.press(50);
        // The world stops.
        Phone.hold(54, 10);
        assertEquals(74 << 8, p.posX);
        // The load key goes on from there.
        Phone.press(21);
        int x = CNM.player.posX;
        Phone.ticks(250);
        Phone.hold(54, 10);
        assertTrue(CNM.player.posX > x);
    }
}
