import org.junit.Test;

public class ProbeTest {
    static void place(int x, int y, int vx, int vy) {
        Player b = GameCore.world.player;
        b.velocity.setXY(vx << 10, vy << 10);
        b.position.setXY(x << 10, y << 10);
    }
    @Test
    public void probe() throws Exception {
        Phone.start();
        Phone.playTable(0);
        GameScreen t = GameCore.world;
        System.out.println("followTarget " + t.followTarget + " masks " + t.zoneMaskA + " " + t.zoneMaskB + " speed " + t.speedLevel);
        Phone.launch();
        System.out.println("after launch y=" + (t.player.position.posY >> 10) + " active " + t.active + " cd " + t.countdown);
        t.speedLevel = 9;
        int[][] p = {{150,60,0,5},{255,200,0,2},{70,150,-3,3},{150,380,0,-20},{200,22,-20,0},{235,225,-6,-22}};
        for (int[] q : p) {
            int s = t.score;
            place(q[0], q[1], q[2], q[3]);
            for (int i = 0; i < 60; i++) {
                Thread.sleep(40);
                System.out.println(i + " pos " + (t.player.position.posX >> 10) + "," + (t.player.position.posY >> 10) + " v " + (t.player.velocity.posX >> 10) + "," + (t.player.velocity.posY >> 10) + " score+" + (t.score - s) + " seg " + t.player.segment + " grp " + t.player.group + " st " + t.player.state + " view " + t.viewX + "," + t.viewY + " msg " + (t.messageLines == null ? null : t.messageLines[0]));
                if (t.score != s && i > 40) break;
            }
        }
    }
}
