/*
 * Tests a table's lifecycle on the engine's side: the loading bar, pause and resume on the soft
 * keys, a hide that freezes the loop, and game over storing the best score and returning to the
 * main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** GameCore's side of a table: loading, the pause menu, hiding the phone and game over. */
public class PlayTest {

    @Test
    public void aTableLoadsBehindTheLoadingScreenAndPausesOnTheLeftSoftKey() throws Exception {
        Phone.start();
        GameCore.loadSteps = 0;
        Phone.playTable(0);
        // finishLoad sets 40, so a lower count means the loading screen never finished.
        assertTrue("the loading screen was painted", GameCore.loadSteps >= 40);
        assertEquals(20, GameCore.state);
        Phone.press(-6);
        assertSame(GameData.engine.pauseMenu, GameData.engine.currentMenu);
        int frame = GameCore.frameCount;
        Phone.press('5');
        assertEquals(20, GameCore.state);
        // Frames count again after 5 resumes.
        assertTrue(GameCore.frameCount > frame);

        GameCore.canvas.hideNotify();
        int paused = GameCore.frameCount;
        Thread.sleep(5 * GameCore.TICK);
        // While hidden, no update runs, so the frame count holds.
        assertEquals(paused, GameCore.frameCount);
        GameCore.canvas.showNotify();
        assertSame(GameData.engine.pauseMenu, GameData.engine.currentMenu);
        Phone.choose(1);
        assertSame(GameData.engine.mainMenu, GameData.engine.currentMenu);
        assertNull(GameCore.world);
        // Quitting from the pause menu frees the table and its frames.
        assertNull(GameData.frameImages);
    }

    @Test
    public void gameOverKeepsTheBestScoreAndGoesBackToTheMainMenu() throws Exception {
        Phone.start();
        Phone.playTable(0);
        Phone.launch();
        // the full build has no demo time limit
        GameCore.timerEnd = 0;
        Thread.sleep(5 * GameCore.TICK);
        assertEquals(20, GameCore.state);
        GameData.bestScores[0] = 700;
        GameCore.world.score = 900;
        Phone.loseLastBall();
        assertEquals(900, GameData.bestScores[0]);
        assertNull(GameData.frameImages);
        // Reloading from storage shows the best score was saved, not only kept in memory.
        GameData.loadData();
        assertEquals(900, GameData.bestScores[0]);
        assertEquals("Score 900\nBest 900", GameData.engine.currentMenu.options[0]);
        Phone.press('5');
        assertSame(GameData.engine.mainMenu, GameData.engine.currentMenu);

        Phone.playTable(0);
        Phone.launch();
        GameCore.world.score = 100;
        Phone.loseLastBall();
        // A lower score leaves the best at 900.
        assertEquals("Score 100\nBest 900", GameData.engine.currentMenu.options[0]);
    }
}
