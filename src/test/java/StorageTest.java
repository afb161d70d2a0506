/*
 * Round-trips GameData's stored records through GameCanvas.dispatchAction codes, as the asserts
 * expect them to behave. Best scores and the last table are written by actions 2 and 4, read back
 * by loadData, and removed by action 5 with record numbers 2, 3 and 1. Action 3 reports whether
 * anything is stored. Settings survive a load when no record holds them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** GameData's record store, through GameCanvas.dispatchAction. */
public class StorageTest {

    @Test
    public void savedDataIsReadBackAfterReopeningAndRemovedByAction5() throws Exception {
        Phone.start();
        GameData.bestScores[1] = 4321;
        GameCanvas.dispatchAction(2, 0);
        GameCanvas.dispatchAction(4, 3);
        GameData.bestScores[1] = 0;
        GameData.loadData();
        assertEquals(4321, GameData.bestScores[1]);
        assertEquals(3, GameData.lastTable);
        // Action 3 answers 1 here while records are stored, and 0 below once action 5 has removed
        // records 2, 3 and 1.
        assertEquals(1, GameCanvas.dispatchAction(3, 0));

        GameCanvas.dispatchAction(5, 2);
        GameData.loadData();
        assertEquals(0, GameData.bestScores[1]);
        assertEquals(3, GameData.lastTable);
        GameCanvas.dispatchAction(5, 3);
        GameCanvas.dispatchAction(5, 1);
        assertEquals(0, GameCanvas.dispatchAction(3, 0));
    }

    @Test
    public void settingsKeepTheirValuesWhenNoneAreStored() throws Exception {
        Phone.start();
        GameCanvas.dispatchAction(5, 1);
        GameCore.leftHanded = true;
        GameData.loadData();
        assertTrue(GameCore.leftHanded);
        // Action 0 is expected to store the current settings, so this load brings leftHanded back
        // to true.
        GameCanvas.dispatchAction(0, 0);
        GameCore.leftHanded = false;
        GameData.loadData();
        assertTrue(GameCore.leftHanded);
    }
}
