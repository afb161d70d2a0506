/*
 * Tests the demo build's 60 s limit and its end screen, started from the demo descriptor so
 * ms-demoMode and ms-demoUrl are set; requested catches the text MicroEmulator reports when the
 * MIDlet opens a link.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The demo build: started with pinball-demo.jad's properties (ms-demoMode 2, ms-demoUrl). */
public class DemoTest {

    static String requested;

    static void startDemo() throws Exception {
        org.microemu.app.ui.Message.addListener((level, title, text, error) -> requested = text);
        Phone.start("--propertiesjad", "target/pinball-demo.jad");
    }

    @Test
    public void aDemoGameEndsAfter60SecondsOnTheEndScreen() throws Exception {
        startDemo();
        Phone.playTable(0);
        long left = GameCore.timerEnd - System.currentTimeMillis();
        // The limit is set when the table starts, so some of the 60 s may be gone already.
        assertTrue(left > 55000 && left <= 60000);
        Phone.launch();
        assertEquals(20, GameCore.state);
        // Ending the timer now skips the wait.
        GameCore.timerEnd = System.currentTimeMillis();
        Phone.waitFor("the end screen", () -> GameCore.state == 30);
        assertEquals(0, GameData.engine.brandIndex);
        // -6, the left soft key, opens the demo menu without leaving state 30; -7 backs out of it.
        Phone.press(-6);
        assertEquals(30, GameCore.state);
        assertSame(GameData.getDemoComponent(1), GameData.engine.currentMenu);
        Phone.press(-7);
        assertEquals(0, GameData.engine.brandIndex);
    }

    @Test
    public void theDemoMenuOpensTheLinkOrGoesBackToTheMainMenu() throws Exception {
        startDemo();
        Phone.playTable(0);
        Phone.launch();
        GameCore.timerEnd = System.currentTimeMillis();
        Phone.waitFor("the end screen", () -> GameCore.state == 30);
        Phone.press(-6);
        Phone.press('5');
        Phone.waitFor("the link to be opened", () -> requested != null);
        assertTrue(requested, requested.endsWith(GameCore.getAppProp("ms-demoUrl")));
        // 8 then 5 picks the second option, back to the main menu, which drops the demo menu.
        Phone.press('8');
        Phone.press('5');
        assertSame(GameData.engine.mainMenu, GameData.engine.currentMenu);
        assertNull(GameData.getDemoComponent(1));
        Phone.playTable(1);
        assertEquals(20, GameCore.state);
    }
}
