/*
 * Tests the bonus rooms of tables 2 and 3 through the running game: each test starts a table,
 * steers the ball by writing its position and velocity directly, and polls the game thread's
 * fields with Phone.waitFor. cradle holds key 4 down to park the ball by the room's left flipper.
 * leaveRoom releases the key and checks that the table's actors, ball count and 176 px view came
 * back unchanged.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The bonus rooms of tables 2 and 3: the way in, the room's own play, and the way back. */
public class BonusRoomTest {

    static GameScreen play(int variant) throws Exception {
        Phone.start();
        Phone.playTable(variant);
        Phone.launch();
        GameScreen t = GameCore.world;
        // Waiting for the ball saver ensures the launch is over before a test moves the ball.
        Phone.waitFor("the ball saver", () -> t.ballSaverOn);
        return t;
    }

    /** Puts the ball at once, in the game's fixed point (1024 a world unit). */
    static void put(GameScreen t, int x, int y, int vx, int vy) {
        t.player.velocity.setXY(vx, vy);
        t.player.position.setXY(x, y);
    }

    /** Holds the room's left flipper up and lays the ball in the cradle it makes with the wall. */
    static void cradle(GameScreen t) throws Exception {
        // The key stays down until leaveRoom releases it.
        GameCore.canvas.keyPressed('4');
        Phone.waitFor("the room's left flipper up", () -> (t.activeFlippers & t.leftFlipperMask) != 0);
        put(t, 85 << 10, 172 << 10, 0, 0);
    }

    /** Back from the room: the table's actors, the ball on the launcher, no ball spent. */
    static void leaveRoom(GameScreen t, GameObject[] table, int balls) throws Exception {
        Phone.waitFor("the way back to the table", () -> !t.inBonusRoom);
        GameCore.canvas.keyReleased('4');
        assertSame(t.player, t.interactor);
        assertSame("the table's actors", table, t.entities);
        assertEquals(balls, t.ballsLeft);
        Phone.waitFor("the table's view", () -> t.viewW == 176);
    }

    @Test
    public void table2sRoomFreesItsActorsOneByOneAndEndsByItsTimer() throws Exception {
        GameScreen t = play(1);
        GameObject[] table = t.entities;
        int balls = t.ballsLeft;
        TableTest.place(t, 36, 100, 0, -14);
        Phone.waitFor("the room", () -> t.inBonusRoom);
        assertTrue(t.hasTimer && t.countdownRunning);
        // The countdown is in ms, so just after entry it lies between 19 and 20 seconds.
        assertTrue("20 s", t.countdown > 19000 && t.countdown <= 20000);
        java.util.List<Enemy> frozen = new java.util.ArrayList<>();
        for (GameObject o : t.entities) {
            if (o.frozen) {
                frozen.add((Enemy) o);
            }
        }
        assertEquals(4, frozen.size());
        cradle(t);
        assertEquals("the room's view", 130, t.viewW);

        int[] freedAt = {-1, -1, -1, -1};
        Phone.waitFor("every actor freed", () -> {
            boolean all = true;
            for (int i = 0; i < 4; i++) {
                if (freedAt[i] < 0 && !frozen.get(i).frozen) {
                    // The frame of each release is kept so the gaps can be checked afterwards.
                    freedAt[i] = GameCore.frameCount;
                }
                all &= freedAt[i] >= 0;
            }
            return all || !t.inBonusRoom;
        });
        assertTrue("the ball stays in the room", t.inBonusRoom);
        for (int i = 1; i < 4; i++) {
            // Releases must be at least 5 frames apart: frames 100 and 103 would fail.
            assertTrue("one at a time: " + java.util.Arrays.toString(freedAt), freedAt[i] - freedAt[i - 1] >= 5);
        }

        // the timer's last moments, without waiting out its 20 seconds
        Phone.waitFor("the room's timer to run out", () -> {
            t.countdown = Math.min(t.countdown, 300);
            return !t.inBonusRoom;
        });
        leaveRoom(t, table, balls);
    }

    @Test
    public void table3sEntryLeadsToTheSweeperWhoseHitStopsTheBall() throws Exception {
        GameScreen t = play(2);
        GameObject[] table = t.entities;
        int balls = t.ballsLeft;
        assertTrue("the launch lit the entry", t.exitOpen);
        TableTest.place(t, 95, 380, 0, -29);
        Phone.waitFor("the entry to hold the ball", () -> t.player.state == 3);
        Phone.waitFor("the room", () -> t.inBonusRoom);
        cradle(t);

        int room = t.bonusRoom.position.posX >> 10, top = t.bonusRoom.position.posY >> 10;
        // Sweeper passes repeat until one fires at a point with room for the ball; each pass is
        // followed to its end, phase 3 then -1, so the next starts fresh.
        for (boolean stopped = false; !stopped; ) {
            Phone.waitFor("the sweeper to pick a row", () -> t.bossTargetY > -1 && t.bossPhase == 0 || !t.inBonusRoom);
            assertTrue("the ball stays in the room", t.inBonusRoom);
            Phone.waitFor("the sweeper to slide in", () -> t.bossPhase == 1);
            // where it fires, as updateBonus aims; the ball goes there unless a bumper is near
            int side = t.bossSide, x = room + (t.bossRangeA >> 10) + (side == 0 ? -8 : t.bonusRoom.width + 8);
            int y = top + (t.bossTargetY >> 10) + (GameScreen.spriteSizes[10] >> 8);
            boolean clear = t.timer >= 2;
            for (Enemy e : t.solidActors) {
                int r = e.width >> 11;
                // Any type 0 actor whose circle of radius r comes within 12 px of the point rules
                // the pass out, as does a timer under 2.
                clear &= e.type != 0 || Math.hypot((e.position.posX >> 10) + r - x, (e.position.posY >> 10) + r - y) > r + 12;
            }
            if (clear) {
                // Half a unit sideways toward the room and two units up.
                put(t, x << 10, y << 10, side == 0 ? 512 : -512, -2048);
                Phone.waitFor("the shot", () -> t.bossPhase != 1);
                Phone.waitFor("the ball stopped", () -> t.player.velocity.posX == 0 || t.bossPhase != 2);
                assertEquals("the hit stops the ball", 0, t.player.velocity.posX);
                // Back to the cradle for the drain step.
                put(t, 85 << 10, 172 << 10, 0, 0);
                stopped = true;
            }
            Phone.waitFor("the sweeper to slide out", () -> t.bossPhase == 3);
            Phone.waitFor("the sweeper gone", () -> t.bossPhase == -1);
        }

        put(t, 108 << 10, 200 << 10, 0, 5 << 10);   // into the room's drain
        leaveRoom(t, table, balls);
    }
}
