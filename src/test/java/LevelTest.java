/*
 * Checks the level as a fresh game loads it, with the headless emulator driven through Phone. One
 * test looks up enemies at fixed tiles and checks their kind, health and velocity. The other scans
 * the whole map for door codes whose tile below has flag bit 1 set, then reads the two codes
 * beneath each such door as a target column and row and checks that target.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The real level, as a new game loads it.
 */
public class LevelTest
{
    @BeforeClass
    public static void startPhone() throws Exception {
        // The emulator starts once per class; each test resets its own state with newGame.
        Phone.start();
    }

    @Test
    public void inmatesStandWhereTheScenesLookForThem() throws Exception {
        Phone.newGame();
        int[][] guards = { { 34, 20 }, { 37, 20 }, { 92, 27 }, { 95, 27 }, { 123, 13 }, { 126, 13 },
                           { 51, 6 }, { 53, 6 } };
        for (int i = 0; i < guards.length; i++) {
            int kind = CNM.findEnemy(guards[i][0], guards[i][1]).kind;
            assertTrue(kind == 3 || kind == 4);
        }
        // The poisoned pizza's 300 must knock out both of trigger 1's guards.
        assertEquals(300, CNM.findEnemy(34, 20).getMaxHealth());
        assertEquals(300, CNM.findEnemy(37, 20).getMaxHealth());
        assertEquals(0, CNM.findEnemy(83, 34).getVelocityX());
        assertNotNull(CNM.findEnemy(144, 27));
    }

    @Test
    public void everyDoorLeadsOntoWalkway() throws Exception {
        Phone.newGame();
        int doors = 0;
        for (int row = 0; row < CNM.mapRows; row++)
            for (int col = 0; col < CNM.mapCols; col++) {
                int code = CNM.tileCode(col, row);
                boolean door = code == 49 || code == 50 || code >= 52 && code <= 63 && code != 54
                    && code != 59 && code != 62 || code == 65;
                // Door tiles whose tile below has flag bit 1 clear carry no target and are
                // skipped.
                if (!door || (CNM.tileFlag(col, row + 1) & 1) == 0)
                    continue;
                int toCol = CNM.tileCode(col, row + 1);
                int toRow = CNM.tileCode(col, row + 2);
                assertEquals("floor under " + col + "," + row, 1, CNM.tileFlag(toCol, toRow) & 1);
                // The tile above the target must have all flags clear.
                assertEquals("room at " + col + "," + row, 0, CNM.tileFlag(toCol, toRow - 1));
                doors++;
            }
        assertTrue(doors > 10);

        // And a ride with keys: the first door up from the cells.
        Phone.dayRoom();
        // Phone.dayRoom walks to column 56 and presses 50, which lands the player centred on
        // column 4 with the bottom in row 27.
        assertEquals(4, CNM.player.getCenterTileX());
        assertEquals(27, CNM.player.getBottomTileY());
    }
}
