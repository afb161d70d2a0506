/*
 * Runs the game on a full-screen MIDP canvas that turns key events into bit flags and forwards
 * painting to GameData.engine. It also reports hide and show to GameCore's pause state. A press
 * ORs its bit into pressedKeys and heldKeys, and a release clears it from heldKeys only.
 * dispatchAction maps numeric command codes onto GameData save, query and delete calls. Static
 * tables here include the packed per-type sizes that Enemy reads.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Tickable {

    public static final boolean[] enabledFlags = {true,true,true};

    /**
     * canvasReady is set only after full-screen mode has been requested.
     */
    public GameCanvas() {

        setFullScreenMode(true);
        GameCore.canvasReady = true;
    }

   public static final Font mediumFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
   public static final int mediumFontHeight=mediumFont.getHeight();
   /**
    * Bits of keys pressed; this class only ORs into it and never clears it, unlike heldKeys.
    */
   public static int pressedKeys=0;

   public static final Font smallFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
   public static final int smallFontHeight=smallFont.getHeight();

    /**
     * Bits of keys currently down: set on press, cleared on release.
     */
    public static int heldKeys=0;

    // Key codes of the keypad
    public static int KEY_2 = '2';  // Up
    public static int KEY_8 = '8';  // Down
    public static int KEY_4 = '4';  // Left
    public static int KEY_6 = '6';  // Right
    public static int KEY_1 = '1';
    public static int KEY_3 = '3';
    public static int KEY_7 = '7';
    public static int KEY_9 = '9';
    public static int KEY_5 = '5';  // Fire
    public static int KEY_0 = '0';
    public static int KEY_STAR = '*';
    public static int KEY_HASH = '#';

    /**
     * Not final, so it can be pointed at another key; '5' is still checked as fire on its own line
     * in mapKeyToGameAction.
     */
    public static int FIRE_KEY = KEY_5;
    public static final String[] keyDigits={"2","8","4","6","1","3","7","9"};
    /**
     * Runs a command code with value 0.
     */
    public int runCommand(int cmd) {
        return dispatchAction(cmd, 0);
    }

    /**
     * Code 0 saves settings, 1 saves with true then false, 2 saves with true only, 3 returns 1
     * when saved data exists, 4 saves progress for value and 5 deletes record value. Unknown codes
     * do nothing, and every code but 3 returns 0.
     */
    public static int dispatchAction(int action, int value) {
        switch(action) {
            case 0:
                GameData.saveSettings();
                return 0;
            case 1:
                GameData.saveData(true);
                GameData.saveData(false);
                return 0;
            case 2:
                GameData.saveData(true);
                return 0;
            case 3:
                return GameData.hasSavedData() ? 1 : 0;
            case 4:
                GameData.saveProgress(value);
                return 0;
            case 5:
                GameData.deleteRecord(value);
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Scheme 0 passes url to MIDlet.platformRequest, whose exceptions reach the caller; the result
     * is 0 in every case, and platformRequest's boolean is not passed on.
     */
    public static int openUrl(int scheme, String url) throws Exception {
        switch(scheme) {
            case 0:
                    GameCore.midlet.platformRequest(url);
                break;
            default:
                return 0;
        }
        return 0;
    }

    /**
     * Empty body, so calls have no effect.
     */
    public static void vibrate(int intensity) {
    }

    public void setSoundOn(boolean enabled) {
    }

    /**
     * Both flags are set before updatePause so it sees the paused state.
     */
    public void hideNotify() {
        GameCore.wasHidden = true;
        GameCore.paused = true;
        GameCore.updatePause();
    }

    /**
     * Clears suspended, its tick count and paused before updatePause; wasHidden stays set.
     */
    public void showNotify() {
        GameCore.suspended = false;
        GameCore.suspendTicks=0;
        GameCore.paused = false;
        GameCore.updatePause();
    }

    // Convert real key event to game key bitmask
    public int mapKeyToGameAction(int realKeyCode) {
        // Each key gives one bit: up 1, down 2, left 4, right 8, fire 16, '0' 32, soft keys 64 and
        // 128, '1' 256, '3' 512, '7' 1024, '9' 2048, '*' 4096, '#' 16384. Keys matched nowhere
        // give 8192.
        if (realKeyCode == FIRE_KEY) return 16;
        if (realKeyCode == KEY_5) return 16;
        // Soft keys (-6 and -7 on MicroEmulator's phone), swapped when the device reports them the
        // other way round
        if (realKeyCode == (-21) || realKeyCode == 21 || realKeyCode == -6)
            return GameCore.softKeysSwapped ? 128 : 64;
        // The right soft key always gets whichever of 64 and 128 the left one did not.
        if (realKeyCode == (-22) || realKeyCode == 22 || realKeyCode == -7)
            return GameCore.softKeysSwapped ? 64 : 128;

        // Keypad (0-9, *, #)
        if (realKeyCode == KEY_2) return 1;
        if (realKeyCode == KEY_8) return 2;
        if (realKeyCode == KEY_4) return 4;
        if (realKeyCode == KEY_6) return 8;
        if (realKeyCode == KEY_1) return 256;
        if (realKeyCode == KEY_3) return 512;
        if (realKeyCode == KEY_7) return 1024;
        if (realKeyCode == KEY_9) return 2048;
        if (realKeyCode == KEY_STAR) return 4096;
        if (realKeyCode == KEY_0) return 32;
        if (realKeyCode == KEY_HASH) return 16384;

        // Arrow keys fallback (standard J2ME)
        switch (getGameAction(realKeyCode)) {
            // Keypad codes are matched first, so getGameAction only sees keys not listed above.
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 4;
            case RIGHT: return 8;
            case FIRE: return 16;
        }
        return 8192;
    }

    public void keyPressed(int keyCode) {
        int action = mapKeyToGameAction(keyCode);
        // The bit stays in pressedKeys after release; keyReleased clears only heldKeys, and an
        // unmatched key clears bit 8192.
        pressedKeys |= action;
        heldKeys |= action;
    }

    public void keyReleased(int keyCode) {
        heldKeys &= ~mapKeyToGameAction(keyCode);
    }

    public void paint(Graphics g) {
        GameData.engine.paint(g);
    }

    public static void setColor(Graphics g, int c){g.setColor(c);}

   // Per level: frame size of each object type, height in the high byte, width in the low byte
   public static final int[][] frameData = {
      {5653, 17195, 17195, -1, -1, 5136, 2054, 7967, 3084, -1, 6414, 3609, -1, -1, -1, 12573, 12821, 13340, 13085, 12832, 7705, 7207, 4635, -1, -1, 6425, 5401, 4883, 6167, 17421, 13619},
      {5909, 17195, 17195, -1, -1, 4882, 2054, 7967, 3084, -1, 6414, 3609, -1, -1, -1, 12573, 12821, 13340, 13085, 12832, 7705, 7207, 4635, -1, -1, 5396, 5401, 4883, 7960, 5399, -1},
      {7456, 17195, 17195, -1, -1, 8988, 2054, 7967, 3084, -1, 6414, 3609, -1, -1, -1, 12573, 12821, 13340, 13085, 12832, 7705, 7207, 4635, -1, -1, 6425, 5401, 4883, 6167, 17421, 13619}
   };
   public static final int[][] spawnData = {
       {0, 0, 0, 0, 61, 61, 0, 1, 197, 91, 0, 3, 166, 367, 0, 4, 57, 367, 2, 4, 0, 61, 0, 2, 152, 339, 0, 5, 81, 339, 2, 5},
       {0, 0, 0, 0, 0, 55, 0, 1, 0, 300, 0, 2, 46, 216, 0, 3, 65, 286, 0, 4, 106, 172, 0, 5, 148, 300, 0, 6, 306, 529, 0, 7, 192, 68, 0, 8, 144, 79, 0, 9},
       {0, 0, 0, 0, 36, 41, 0, 1, 0, 41, 0, 2, 0, 222, 0, 3, 0, 299, 0, 4, 79, 153, 0, 5, 215, 68, 0, 6, 195, 224, 0, 7, 181, 301, 0, 8, 144, 374, 0, 9, 161, 350, 0, 10, 68, 332, 0, 11, 137, 332, 2, 11}};

   public static final int [][] rowCache = null;
   public static final short [][] shortGrid = null;
   public static final int [][][] layerGrid = null;
   public static final int [][] tileGrid = null;
   public static final int [][][] layerTiles = null;
   public static final int [][] spriteGrid = null;

}
