import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        assertEquals(6, CNM.player.getForm());
        Phone.ticks(250);
        assertEquals(0, CNM.player.getForm());
        assertTrue("he walks off", CNM.player.posX > startX);
    }

    @Test
    public void wallStopsWalk() throws Exception {
        Phone.play();
        Phone.hold(52, 120);
        assertEquals(256, CNM.player.posX + CNM.player.getFrameOffsetX());
        assertTrue(CNM.player.isFlipped());
    }
}
