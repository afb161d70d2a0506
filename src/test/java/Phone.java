import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host and drives its keys.
 */
public class Phone {

    /** args: MicroEmulator's own, put before the MIDlet's class name. */
    public static synchronized void start(String... args) throws Exception {
        // The emulator starts only once per JVM; later calls only reset the game.
        if (GameData.engine == null) {
            String[] line = new String[args.length + 3];
            // With the system class loader, the tests read the same static fields as the MIDlet.
            line[0] = "--appclassloader";
            line[1] = "system";
            System.arraycopy(args, 0, line, 2, args.length);
            // The MIDlet's class name comes after all of the emulator's own arguments.
            line[line.length - 1] = "GameData";
            org.microemu.app.Headless.main(line);
            waitFor("the main menu", () -> GameCore.canvas != null && GameCore.canvas.isShown());
        }
        GameCore.paused = false;
        GameCanvas.heldKeys = 0;   // no key stays held from a test that failed
        // Each test starts from the main menu with no table left over from the one before.
        GameData.engine.releaseResources();
        GameData.engine.setMenu(GameData.engine.mainMenu);
    }

    public static void press(int keyCode) throws Exception {
        GameCore.canvas.keyPressed(keyCode);
        // The key is held for 3 ticks so the game thread sees the press before the release.
        Thread.sleep(3 * GameCore.TICK);
        GameCore.canvas.keyReleased(keyCode);
        Thread.sleep(3 * GameCore.TICK);
    }

    /** Moves the main menu to option and chooses it with 5. */
    public static void choose(int option) throws Exception {
        // The main menu has 6 options, so more than 8 moves means the selection is stuck.
        for (int i = 0; GameData.engine.currentMenu.selected != option; i++) {
            assertTrue("the menu moves", i < 8);
            press('8');
        }
        press('5');
    }

    public static void playTable(int variant) throws Exception {
        choose(variant);
        waitFor("the table to load", () -> GameCore.world != null && GameCore.world.loaded && !GameCore.loading);
    }

    /** Ends the tour with 5, then holds and releases 5 until the launcher lets the ball go. */
    public static void launch() throws Exception {
        press('5');
        GameCore.canvas.keyPressed('5');
        // 5 is held for a second before release.
        Thread.sleep(1000);
        GameCore.canvas.keyReleased('5');
        waitFor("the launcher to free the ball", () -> GameCore.world.interactor == null);
    }

    /** Drops the last ball into table 1's drain; the game thread ends the game. */
    public static void loseLastBall() throws Exception {
        GameScreen table = GameCore.world;
        // With no balls left, this drain ends the game.
        table.ballsLeft = 0;
        for (int i = 0; i < 10 && GameCore.world != null; i++) {
            // The ball is put back every 500 ms, up to 10 times, in case it bounces out of the
            // drain.
            table.player.position.setXY(150 << 10, 490 << 10);
            table.player.velocity.setXY(0, 5 << 10);
            Thread.sleep(500);
        }
        assertTrue("the game ended", GameCore.world == null);
    }

    public static void waitFor(String what, java.util.function.BooleanSupplier condition) throws Exception {
        // Each wait gives up after 20 s, polling every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
