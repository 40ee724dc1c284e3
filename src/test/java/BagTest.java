/*
 * Drives the game through the Phone helper to check picking up and combining items, how bag items
 * change the doctor's form and health, an alarm that must not disturb a ride or death, and the
 * message queue with its wrapping. Each test begins with Phone.play and then reads or changes
 * CNM's static state directly, such as the bag, objects and the shown message fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Messages, the HUD's bag and the items, played with keys.
 */
public class BagTest
{
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /**
     * True while an item of that kind still lies in the world, that is, sits in CNM.objects.
     */
    private static boolean lying(int kind) {
        for (int i = 0; i < CNM.objects.length; i++)
            if (CNM.objects[i] instanceof Item && ((Item) CNM.objects[i]).getKind() == kind)
                return true;
        return false;
    }

    @Test
    public void standingOnItemPicksItUp() throws Exception {
        Phone.play();
        Phone.walkTo(26);
        Phone.ticks(20);
        // A pickup moves the item from the world into the bag.
        assertNotNull(CNM.findItemById(15));
        assertFalse(lying(15));
    }

    @Test
    public void secondHalfOfPairCombines() throws Exception {
        Phone.play();
        // Holding kind 18 when taking from the storage should give the combined kind 17, with
        // neither part left.
        CNM.addItem(new Item(18));
        Phone.walkTo(50);
        Phone.press(50);
        // Taking it ends in the success pose (13), not the failed one.
        for (int n = 0; n < 100 && CNM.player.state == 10; n++)
            Phone.ticks(1);
        assertEquals(13, CNM.player.state);
        Phone.ticks(30);
        assertNotNull(CNM.findItemById(17));
        assertNull(CNM.findItemById(16));
        assertNull(CNM.findItemById(18));
        // The storage is empty now: a second look finds nothing.
        Phone.press(50);
        Phone.ticks(30);
        assertNull(CNM.findItemById(16));
        assertEquals(1, CNM.findItemById(17).getCount());
    }

    @Test
    public void kindAlreadyHeldGrowsUpToFive() throws Exception {
        Phone.play();
        // Seven uses leave a count of 5, the cap.
        for (int i = 0; i < 7; i++)
            CNM.player.useItem(new Item(8));
        assertEquals(5, CNM.findItemById(8).getCount());
    }

    @Test
    public void coatFromBagChangesForm() throws Exception {
        Phone.play();
        CNM.addItem(new Item(4));
        CNM.addItem(new Item(0));
        Phone.press(35);
        assertEquals(4, CNM.player.getForm());
        Phone.press(54);
        Phone.press(56);
        Phone.press(42);
        assertEquals(2, CNM.player.getForm());
        Phone.press(42);
        // Using the same item again returns him to form 0.
        assertEquals(0, CNM.player.getForm());
    }

    @Test
    public void foodFromBagHeals() throws Exception {
        Phone.play();
        // Damage comes first so the food has something to restore.
        CNM.player.hitBy(CNM.findEnemy(44, 31), 100);
        Phone.ticks(30);
        CNM.addItem(new Item(4));
        Phone.press(42);
        assertEquals(450, CNM.player.getHealth());
        assertNull(CNM.findItemById(4));
    }

    @Test
    public void drinkAlarmSparesRideAndDeath() throws Exception {
        // Each of the alarm's rolls is even odds, so a few rounds make sure some land.
        for (int round = 0; round < 5; round++) {
            Phone.play();
            Inmate inmate = CNM.findEnemy(44, 31);
            Phone.walkTo(56);
            CNM.addItem(new Item(5));
            Phone.press(42);
            // The first roll comes 61 ticks after the drink, during the ride up.
            Phone.ticks(50);
            Phone.press(50);
            Phone.ticks(30);
            // He ends the ride on tile row 27.
            assertEquals(27, CNM.player.getBottomTileY());
            // The other two come while he lies dead.
            CNM.player.hitBy(inmate, 1000);
            // Every one of the 300 ticks checks that he stays stunned.
            for (int n = 0; n < 300; n++) {
                Phone.ticks(1);
                assertTrue(CNM.player.isStunned());
            }
        }
    }

    @Test
    public void disguiseRefusedWithInmateNear() throws Exception {
        Phone.play();
        CNM.addItem(new Item(1));
        Phone.walkTo(16);
        // The pizza carrier walks back past him.
        Inmate carrier = CNM.findEnemy(13, 34);
        // Waits until the carrier is within 1024 units of him.
        while (CNM.absDiff(carrier.getCenterX(), CNM.player.getCenterX()) > 1024)
            Phone.ticks(1);
        Phone.press(42);
        assertEquals(0, CNM.player.getForm());
        // Once it has gone, the cap goes on.
        while (carrier.posX < 100000)
            Phone.ticks(1);
        Phone.press(42);
        assertEquals(1, CNM.player.getForm());
    }

    @Test
    public void linesShowInOrderAndWrap() throws Exception {
        Phone.play();
        // 2000 ticks let earlier messages run out, so the next one shows at once.
        Phone.ticks(2000);
        CNM.addLabeledMessage("Wariat", "Bondziorno!\nTy, Pizza, ja, co\u015b, machniom?!");
        CNM.addMessage("Drugi");
        Phone.ticks(1);
        assertEquals("Wariat", CNM.shownLabel);
        assertEquals("Bondziorno!", CNM.shownLines.elementAt(0));
        // The first text has 42 characters, giving 24 + 42 = 66 ticks, so 70 ticks later the
        // second message is up.
        Phone.ticks(70);
        assertNull(CNM.shownLabel);
        assertEquals("Drugi", CNM.shownLines.elementAt(0));
        // A long description must wrap to several lines, each within 168 px.
        CNM.addMessage(Item.itemDescriptions[29]);
        Phone.ticks(40);
        assertTrue(CNM.shownLines.size() > 1);
        javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getFont(
            javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_PLAIN,
            javax.microedition.lcdui.Font.SIZE_SMALL);
        for (int i = 0; i < CNM.shownLines.size(); i++)
            assertTrue(font.stringWidth((String) CNM.shownLines.elementAt(i)) <= 168);
    }
}
