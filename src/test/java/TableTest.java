/*
 * Plays table 1 in real time through the Phone harness by pressing keys on GameCore.canvas and
 * polling the shared GameCore.world with Phone.waitFor until the game thread reaches each expected
 * state. place waits for a free-rolling ball, relaunching a drained one, and then sets its
 * position and velocity in world units. hit builds on place and returns the next score change. The
 * remaining helpers read entities by id through entityIndex and read their lit state or the
 * current message line. The last two tests check a timer's event wake-up and a sprite sheet split
 * inside a sub-region.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Table 1 (variant 0) in play: tour, launch, flippers, nudge, the scoring pieces and the balls,
 * and the objects and sheets that a table is built from. */
public class TableTest {

    /** Table 1, launched; the ball saver is running once the launch has ended. */
    static GameScreen play() throws Exception {
        Phone.start();
        Phone.playTable(0);
        Phone.launch();
        GameScreen t = GameCore.world;
        Phone.waitFor("the ball saver", () -> t.ballSaverOn);
        return t;
    }

    /** Waits until the ball has rolled freely for a whole tick (launching it again if it has
     * drained, waiting while the hole holds it, the launcher's push ends or a flipper falls), then
     * puts it at (x, y) world units moving (vx, vy) units a tick. */
    static void place(GameScreen t, int x, int y, int vx, int vy) throws Exception {
        // since holds the frame at which the ball became free and returns to -1 whenever it is
        // held again, so the loop ends only after two frame counts of unbroken freedom; at 20 ms a
        // pass, 1000 passes caps the wait near 20 seconds.
        for (int i = 0, since = -1; since < 0 || GameCore.frameCount < since + 2; i++) {
            assertTrue("the ball rolls free", i < 1000);
            boolean free = t.interactor == null && t.player.state == 0 && t.activeFlippers == 0;
            since = free ? (since < 0 ? GameCore.frameCount : since) : -1;
            // launchStage 0 with an interactor is treated as the ball waiting on the launcher, so
            // holding 5 for a second fires it.
            if (t.interactor != null && t.interactor.launchStage == 0) {
                GameCore.canvas.keyPressed('5');
                Thread.sleep(1000);
                GameCore.canvas.keyReleased('5');
            }
            Thread.sleep(20);
        }
        // Shifting by 10 gives the fixed-point scale the game uses, so 5 units a tick becomes
        // 5120.
        t.player.velocity.setXY(vx << 10, vy << 10);
        t.player.position.setXY(x << 10, y << 10);
    }

    /** Places the ball and returns the first score that follows. */
    static int hit(GameScreen t, int x, int y, int vx, int vy) throws Exception {
        place(t, x, y, vx, vy);
        // got is an array because the lambda may only capture effectively final locals, and the
        // difference is stored inside the condition so it is returned once it is non-zero.
        int before = t.score, got[] = {0};
        Phone.waitFor("a score", () -> (got[0] = t.score - before) != 0);
        return got[0];
    }

    /**
     * entityIndex maps an actor id to its slot in entities.
     */
    static Enemy actor(GameScreen t, int id) {
        return (Enemy) t.entities[t.entityIndex[id]];
    }

    /**
     * Sprite index 1 of the current frame is the lit look, as the flipper and bumper checks use
     * it.
     */
    static boolean lit(Enemy e) {
        return GameData.getSpriteIndex(e.animFrame) == 1;
    }

    static int targetsDown(GameScreen t) {
        int n = 0;
        // Ids 20 to 22 are the three drop targets, and a frozen one counts as down.
        for (int id = 20; id < 23; id++) {
            n += actor(t, id).frozen ? 1 : 0;
        }
        return n;
    }

    static String message(GameScreen t) {
        String[] lines = t.messageLines;
        // null means no message is showing.
        return lines == null ? null : lines[0];
    }

    @Test
    public void theTourLastsUntilFiveAndTheLaunchSendsTheBallUpTheLane() throws Exception {
        Phone.start();
        Phone.playTable(0);
        GameScreen t = GameCore.world;
        // Reaching corner 3 and then corner 0 proves the tour went round a whole circuit.
        Phone.waitFor("the tour's last corner", () -> t.waypointIndex == 3);
        Phone.waitFor("the tour to go round again", () -> t.waypointIndex == 0);
        assertNull(t.followTarget);
        int y = t.player.position.posY;

        Phone.press('5');
        assertSame("the view follows the ball", t.player, t.followTarget);
        assertSame("5 only ended the tour", t.player, t.interactor);
        // The first press only hands the view to the ball, so it has not moved.
        assertEquals(y, t.player.position.posY);
        GameCore.canvas.keyPressed('5');
        Thread.sleep(1000);
        assertTrue("held on the launcher", t.player.position.posY >= y);
        GameCore.canvas.keyReleased('5');
        // The ball must climb more than 150 units, 153600 in fixed point, above its resting
        // height.
        Phone.waitFor("the ball to go up the lane", () -> t.player.position.posY < y - (150 << 10));
        Phone.waitFor("the launcher to let go", () -> t.interactor == null);
    }

    @Test
    public void theFlippersAndTheNudgeAnswerTheirKeys() throws Exception {
        GameScreen t = play();
        int[] masks = {t.leftFlipperMask, t.rightFlipperMask};
        // Each side needs its own bit, and the two masks must not overlap.
        assertTrue(masks[0] != 0 && masks[1] != 0 && (masks[0] & masks[1]) == 0);
        String[] keys = {"417", "639"};
        for (int side = 0; side < 2; side++) {
            int mine = masks[side], other = masks[1 - side];
            // Ids 1 and 2 are the left and right flippers, matching the key strings 417 and 639.
            Enemy flipper = actor(t, 1 + side);
            for (char key : keys[side].toCharArray()) {
                GameCore.canvas.keyPressed(key);
                // the game thread sets activeFlippers a moment before it lights the flipper
                Phone.waitFor("flipper " + side + " up and lit on " + key, () -> (t.activeFlippers & mine) == mine && lit(flipper));
                assertEquals("the other flipper stays down", 0, t.activeFlippers & other);
                GameCore.canvas.keyReleased(key);
                Phone.waitFor("flipper " + side + " down", () -> t.activeFlippers == 0);
                assertFalse(lit(flipper));
            }
        }
        for (int side = 0; side < 2; side++) {
            // the ball resting on the flipper is struck up the table
            place(t, side == 0 ? 120 : 182, 466, 0, 0);
            GameCore.canvas.keyPressed(keys[side].charAt(0));
            // A strike is taken to be an upward speed above 15 units a tick.
            Phone.waitFor("the strike", () -> t.player.velocity.posY < -(15 << 10));
            GameCore.canvas.keyReleased(keys[side].charAt(0));
        }

        // 0 pushes the ball up, then waits for its cooldown
        place(t, 60, 300, 0, 0);
        GameCore.canvas.keyPressed('0');
        Phone.waitFor("the nudge", () -> t.player.position.posY < (290 << 10));
        assertTrue(t.cooldown > 0);
        GameCore.canvas.keyReleased('0');
        Phone.waitFor("the nudge's cooldown", () -> t.cooldown == 0);
    }

    @Test
    public void eachPieceDoesItsPartAndScores() throws Exception {
        GameScreen t = play();
        // Extra balls cover the drains that place relaunches between shots.
        t.ballsLeft = 9;

        Enemy bumper = actor(t, 12);
        assertEquals("bumper", 100, hit(t, 150, 60, 0, 5));
        Phone.waitFor("the bumper to throw the ball back", () -> t.player.velocity.posY < 0);
        assertTrue("the bumper flashes", lit(bumper));

        assertEquals("kicker", 100, hit(t, 150, 380, 0, -20));
        Phone.waitFor("the kick", () -> t.player.velocity.posY < -(22 << 10));
        assertTrue(lit(actor(t, 60)));

        Enemy lamp = actor(t, 70);
        // Waiting for the lamp to go dark first means the lighting below can only come from the
        // trigger.
        Phone.waitFor("the lamp to be dark", () -> !lit(lamp));
        assertEquals("top trigger", 1000, hit(t, 200, 22, -20, 0));
        Phone.waitFor("the trigger to light the lamp", () -> lit(lamp));

        place(t, 235, 225, -6, -22);
        // Segment other than -1 and group 1 mark the ball as running on the rail.
        Phone.waitFor("the ball to ride the rail", () -> t.player.segment != -1 && t.player.group == 1);
        int before = t.score;
        Phone.waitFor("the rail's gate", () -> t.score != before);
        assertEquals(5000, t.score - before);
        Phone.waitFor("the rail's message", () -> GameCore.texts[65].equals(message(t)));
        Phone.waitFor("the rail's end", () -> t.player.segment == -1 && t.player.group == 0);

        assertEquals("hole", 2500, hit(t, 70, 150, -3, 3));
        // State 3 is the hole holding the ball while the hole's message shows.
        assertEquals("the hole holds the ball", 3, t.player.state);
        assertEquals(GameCore.texts[63], message(t));
        Phone.waitFor("the hole to let the ball out", () -> t.player.state == 0);
        Phone.waitFor("the ball to leave the hole", () -> t.player.velocity.posY < 0);

        int down = targetsDown(t);
        assertEquals("target", 1000, hit(t, 255, 200, 0, 2));
        Phone.waitFor("the target to drop", () -> targetsDown(t) > down);
    }

    @Test
    public void theBallSaverThenLostBallsAndAnExtraBallAtAMillion() throws Exception {
        GameScreen t = play();
        // The countdown is in milliseconds, and some of the 7000 has already elapsed since the
        // launch ended.
        assertTrue("a 7 second saver", t.countdown > 5000 && t.countdown <= 7000);
        int balls = t.ballsLeft;
        place(t, 150, 490, 0, 5);
        Phone.waitFor("the ball saved, back on the launcher",
                () -> t.interactor == t.player && GameCore.texts[89].equals(message(t)));
        assertEquals(balls, t.ballsLeft);

        place(t, 150, 60, 0, 5);
        // The ball is heading into the 100-point bumper, so its hit takes 999,999 to at least
        // 1,000,000 and earns the extra ball.
        t.score = 999_999;
        Phone.waitFor("the extra ball's message", () -> GameCore.texts[79].equals(message(t)));
        assertTrue(t.score >= 1_000_000);
        assertEquals("an extra ball", balls + 1, t.ballsLeft);

        // the saver's last moments, without waiting out its 7 seconds
        Phone.waitFor("the saver to run out", () -> {
            // The countdown is clamped to 200 on each poll, so the saver expires within a fraction
            // of a second.
            t.countdown = Math.min(t.countdown, 200);
            return !t.ballSaverOn;
        });
        place(t, 150, 490, 0, 5);
        Phone.waitFor("the ball back on the launcher", () -> t.interactor == t.player);
        assertEquals("a ball lost", balls, t.ballsLeft);
        // Without the saver there is no saved-ball message and a ball is taken.
        assertNotEquals(GameCore.texts[89], message(t));
    }

    @Test
    public void eitherEventWakesAFrozenTimerAndType30FitsTable1() throws Exception {
        Phone.start();
        Phone.playTable(0);
        GameScreen t = GameCore.world;
        GameObject timer = t.entities[t.entityIndex[31]];
        assertEquals(104, timer.type);
        for (int action = 0; action < 2; action++) {
            timer.frozen = true;
            // Both actions are run on id 31 with -1 as the third argument, and each must clear
            // frozen.
            t.runEvent(31, action, -1, true);
            assertFalse("action " + action + " wakes the timer", timer.frozen);
        }
        assertTrue(new Enemy(30, 0, 0, (short) -1, (byte) 0).width > 0);
    }

    @Test
    public void aSheetCutFromAnotherSplitsWithinItsOwnRegion() throws Exception {
        Phone.start();
        // Pixels 0 and 1 are red and pixels 2 and 3 are blue.
        Image strip = Image.createImage(4, 1);
        Graphics g = strip.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 2, 1);
        g.setColor(0x0000ff);
        g.fillRect(2, 0, 2, 1);
        SpriteSheet whole = new SpriteSheet();
        whole.image = strip;
        // The sub-sheet covers x 2 to 3, so cell 1 must be pixel 3, which is blue; a split
        // measured from the whole image's origin would give pixel 1, which is red.
        SpriteSheet[] cells = new SpriteSheet(whole, 2, 0, 2, 1).splitColumns(2);
        Image cell = Image.createImage(1, 1);
        cells[1].draw(cell.getGraphics(), 0, 0);
        int[] rgb = new int[1];
        cell.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // The mask drops the alpha byte so only the colour is compared.
        assertEquals("the right half's pixel", 0x0000ff, rgb[0] & 0xffffff);
    }
}
