import static org.junit.Assert.*;

import org.junit.Test;

/** GameData's collision and animation rules that the tables rest on, without a phone. */
public class GameDataTest {

    @Test
    public void aSegmentOfNoLengthIsMeasuredFromItsOnePoint() {
        int d = GameData.closestPointDistance(5 << 10, 5 << 10, 5 << 10, 5 << 10, 8 << 10, 9 << 10, true);
        // The squared distance 3² + 4² = 25 is returned at the 1024 scale.
        assertEquals(25 << 10, d);
        assertEquals(0, GameData.closestType);
        assertEquals(0, GameData.closestParam);
    }

    @Test
    public void aReflectingAnimationOfOneCellStaysOnIt() {
        // one cell of 2 ticks, end mode 3
        GameData.frameData = new byte[][][] {{{1, 3, 2, 7, 0}}};
        // Advancing by the cell's full 2 ticks reaches the end, where mode 3 turns back.
        int ref = GameData.advanceFrame(0, 2 << GameData.frameShift, 3);
        assertEquals(0, GameData.getCellIndex(ref));
        assertTrue(GameData.isWrapped(ref));
    }
}
