/*
 * Runs the game: the constructor loads texts and saved settings, builds the main and pause menus,
 * starts the title music and a thread whose loop updates and repaints about every 40 ms. The
 * static state field routes each tick and each paint: 20 goes to the current GameScreen, 30 to
 * GameData's demo end screen, and anything else to the menu code. A menu choice replaces world
 * with a new table, whose load drives the loading screen through beginLoad, updateCycle and
 * endLoad. Game over comes back through reportResult, which frees the table and shows the score.
 * Keys arrive as bits in GameCanvas.pressedKeys, which keyPressed clears as it reads them.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The engine: starts the MIDlet, runs the game thread, the menus, the tables and the pauses.
 * States: 1 a menu or message, 20 a table, 30 the demo's end screen.
 */
public class GameCore implements Runnable {

    public static final int TICK = 40;                 // milliseconds per update
    public static GameScreen world;
    public static GameData midlet;
    public static GameCanvas canvas;
    public static String[] texts;
    /**
     * Counts only ticks that ran update, so it stands still while paused.
     */
    public static int frameCount;
    public static int state;
    public static boolean running;
    public static boolean paused;
    public static boolean wasHidden;
    public static boolean suspended;
    /**
     * Ticks spent paused; past 25 the loop sets suspended and stops repainting.
     */
    public static int suspendTicks;
    public static boolean timeout;
    public static boolean canvasReady;
    public static boolean softKeysSwapped;
    public static boolean soundOn = true;
    public static boolean leftHanded;
    public static boolean inGame;
    public static boolean realTime = true;             // a tick is not the 10 ms the countdowns assume
    public static boolean throttled;
    public static int fontSize;
    public static int fontHeight;
    public static Font font;
    /**
     * Filled by wrapText with each wrapped line's pixel width; it holds 16, and later lines are
     * not measured.
     */
    public static int[] lineWidths = new int[16];
    public static boolean pendingText;
    public static GameObject touchedObject;
    public static byte pendingTrack = -1;
    public static boolean loading;
    public static int loadSteps;
    /**
     * Wall-clock end set by setTimer and checked by canStart; DemoTest expects it about 60 s after
     * a demo table starts.
     */
    public static long timerEnd;
    public static Random random = new Random();

    public int brandIndex;
    public MenuItem mainMenu;
    public MenuItem pauseMenu;
    public MenuItem currentMenu;

    /**
     * The order matters: texts must be read before the menus take their labels, and saved settings
     * must be loaded before soundOn and leftHanded pick the sound and hand labels. The thread
     * starts last, once running is true and the main menu is current.
     */
    public GameCore(GameData midlet) {
        GameCore.midlet = midlet;
        try {
            texts = split(new String(readStream("/texts.txt"), "UTF-8"), '\n');
        } catch (Exception e) {
        }
        GameData.initTrig();
        canvas = new GameCanvas();
        // Command 3 answering 1 means saved data exist; loadData then reads back scores and
        // settings, as MenuTest and PlayTest check.
        if (canvas.runCommand(3) == 1) {
            GameData.loadData();
        }
        GameData.setDemoStage(1);
        mainMenu = new MenuItem(texts[0], new String[]{texts[1], texts[2], texts[3],
                texts[soundOn ? 4 : 5], texts[leftHanded ? 6 : 7], texts[8]}, 0);
        pauseMenu = new MenuItem(texts[11], new String[]{texts[9], texts[10]}, 0);
        setMenu(mainMenu);
        GameData.playMidi(0);
        running = true;
        new Thread(this).start();
    }

    public void run() {
        Display.getDisplay(midlet).setCurrent(canvas);
        while (running) {
            long start = System.currentTimeMillis();
            if (timeout) {
                // The MIDlet was paused by the phone: hold the music and offer the pause menu.
                timeout = false;
                GameData.stopMidi(false);
                openPauseMenu();
            }
            if (paused) {
                // suspended becomes true on the 26th paused tick, about a second, after which no
                // frame is repainted; updatePause clears both on resume.
                suspended = ++suspendTicks > 25;
            } else {
                frameCount++;
                update();
            }
            if (!suspended) {
                repaintNow();
            }
            // Sleeps what is left of the 40 ms tick: an update and paint of 15 ms sleep 25 ms,
            // while one of 45 ms gives -5 and sleeps 1 ms, so the thread still yields.
            long left = TICK - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 1 ? left : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    public void update() {
        switch (state) {
            case 20:
                // The loaded check comes first, so while a table loads the left soft key bit (64,
                // pressed as -6 in PlayTest) is not consumed.
                if (world.loaded && keyPressed(64)) {
                    openPauseMenu();
                    break;
                }
                world.update();
                break;
            case 30:
                GameData.updateDemo();
                break;
            default:
                updateMenu();
                break;
        }
    }

    public void paint(Graphics g) {
        // below the 176 x 204 that the game draws on
        g.setColor(0);
        // Blacks out the strip between the game area and the canvas's real height; on a canvas 204
        // high the rectangle has no height.
        g.fillRect(0, 204, 176, canvas.getHeight() - 204);
        if (loading) {
            fillScreen(g, 0);
            setFontSize(2);
            drawString(g, texts[14], 88, 90, 17);
            // The bar grows 4 px per load step: 40 steps fill 160 px from x 8, and a 41st wraps to
            // 164 mod 161 = 3 px.
            g.fillRect(8, 120, (loadSteps * 4) % 161, 4);
            return;
        }
        switch (state) {
            case 20:
                world.paint(g);
                break;
            case 30:
                GameData.renderDemo(g);
                break;
            default:
                paintMenu(g);
                break;
        }
    }

    /**
     * serviceRepaints blocks until paint has run, so each tick's frame is drawn before the loop
     * measures its time.
     */
    public static void repaintNow() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    // === Menus ===

    public void setMenu(MenuItem menu) {
        currentMenu = menu;
        state = 1;
        // Dropping pending presses keeps the key that opened this menu from also acting on it.
        GameCanvas.pressedKeys = 0;
    }

    /**
     * A message shows its text; 5 or the left soft key goes on to next (or back when next is
     * null), the right soft key goes back.
     */
    public MenuItem createMessage(String title, String text, MenuItem next, MenuItem back) {
        MenuItem message = new MenuItem(title, new String[]{text}, -1);
        message.child = next;
        message.parent = back;
        return message;
    }

    public void updateMenu() {
        MenuItem menu = currentMenu;
        if (menu == null) {
            return;
        }
        // A value of -1 marks a message, which has no selection; its forward key falls back to
        // parent when child is null.
        if (menu.value == -1) {
            if (keyPressed(16 | 64)) {
                setMenu(menu.child != null ? menu.child : menu.parent);
            } else if (keyPressed(128)) {
                setMenu(menu.parent);
            }
            return;
        }
        if (keyPressed(1)) {
            // Moves up with wrap: with 6 options and 0 selected, (0 + 6 - 1) % 6 = 5; adding
            // optionCount first keeps the dividend non-negative.
            menu.selected = (menu.selected + menu.optionCount() - 1) % menu.optionCount();
        } else if (keyPressed(2)) {
            // Moves down with wrap: from 5 of 6, (5 + 1) % 6 = 0.
            menu.selected = (menu.selected + 1) % menu.optionCount();
        } else if (keyPressed(16 | 64)) {
            choose(menu, menu.selected);
        } else if (keyPressed(128)) {
            // On the pause menu, back means resume, the same as choosing its first option.
            if (menu == pauseMenu) {
                choose(menu, 0);
            } else if (menu.parent != null) {
                setMenu(menu.parent);
            }
        }
    }

    public void choose(MenuItem menu, int option) {
        // The checks run in this order for any menu: the demo menu, then the pause menu, and else
        // the option number as a main menu entry, where 0 to 2 start that table, 3 and 4 flip a
        // setting and store it, and any higher one exits.
        if (menu == GameData.getDemoComponent(1)) {
            GameData.handleMenuCommand(1, menu.options[option]);
        } else if (menu == pauseMenu) {
            if (option == 0) {
                // Resuming restores state 20 without reloading; the table is asked for a full
                // redraw since the menu painted over it.
                state = 20;
                world.requestRedraw();
                GameData.ensureMusicPlaying();
            } else {
                // Quitting frees the table before the main menu and its music come back.
                releaseResources();
                setMenu(mainMenu);
                GameData.playMidi(0);
            }
        } else if (option < 3) {
            startTable(option);
        } else if (option == 3) {
            soundOn = !soundOn;
            menu.setSelectedOption(texts[soundOn ? 4 : 5]);
            if (soundOn) {
                GameData.playMidi(0);
            } else {
                GameData.stopMidi(false);
            }
            // The setting is stored at once through command 0, which is why MenuTest finds it on
            // reload.
            saveRecords(0);
        } else if (option == 4) {
            leftHanded = !leftHanded;
            menu.setSelectedOption(texts[leftHanded ? 6 : 7]);
            saveRecords(0);
        } else {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }

    public void openPauseMenu() {
        // Only a loaded table can pause; elsewhere the call does nothing, so the timeout in run
        // changes nothing while a menu shows. Resume is preselected.
        if (state == 20 && world.loaded) {
            pauseMenu.selected = 0;
            setMenu(pauseMenu);
        }
    }

    public void paintMenu(Graphics g) {
        MenuItem menu = currentMenu;
        fillScreen(g, 0);
        if (menu == null) {
            return;
        }
        setFontSize(2);
        drawString(g, menu.label, 88, 8, 17);
        setFontSize(1);
        // Options start under the title, which is drawn in the medium font.
        int y = 16 + GameCanvas.mediumFontHeight;
        if (menu.value == -1) {
            // Message text is wrapped to 168 px, leaving 4 px on each side of the centre line at
            // 88.
            String[] lines = wrapText(menu.options[0], 168, lineWidths);
            for (int i = 0; i < lines.length; i++) {
                drawString(g, lines[i], 88, y, 17);
                y += fontHeight;
            }
            paintButtons(g, 2);
            return;
        }
        for (int i = 0; i < menu.optionCount(); i++) {
            if (i == menu.selected) {
                g.setColor(0x604000);
                // The selected row gets a bar 2 px taller than the text.
                g.fillRect(4, y - 1, 168, fontHeight + 2);
            }
            drawString(g, menu.options[i], 88, y, 17);
            y += fontHeight + 4;
        }
        // The main menu shows no back label; other menus show both.
        paintButtons(g, menu == mainMenu ? 2 : 3);
    }

    /**
     * Soft key labels along the bottom: bit 2 the left one (choose), bit 1 the right one (back).
     */
    public void paintButtons(Graphics g, int buttons) {
        setFontSize(1);
        if ((buttons & 2) != 0) {
            // Anchor 20 is Graphics.LEFT | TOP and 24 is RIGHT | TOP, so the labels hug the left
            // and right edges just above y 204.
            drawString(g, texts[15], 2, 204 - fontHeight, 20);
        }
        if ((buttons & 1) != 0) {
            drawString(g, texts[16], 174, 204 - fontHeight, 24);
        }
    }

    // === Tables ===

    public void startTable(int variant) {
        // The previous table and cached frames are freed first; the new GameScreen then gets this
        // engine, its variant and a number derived from it.
        releaseResources();
        GameData.stopMidi(false);
        GameData.setDemoStage(2);
        world = new GameScreen(this, (byte) variant, 131086 + variant);
    }

    public void beginLoad() {
        // Resets the bar and paints the loading screen at once, since the loop's own repaint waits
        // until the load inside world.update returns.
        loading = true;
        throttled = true;
        loadSteps = 0;
        repaintNow();
    }

    public void endLoad() {
        loading = false;
        throttled = false;
        world.requestRedraw();
    }

    public static void endTransition() {
        // Track 1 + variant: table 0 plays track 1, while track 0 is the menus' music.
        GameData.playMidi(1 + world.variant);
    }

    /**
     * Game over: score -2 means none. Frees the table, keeps the table's best score and shows
     * both, then the main menu.
     */
    public void reportResult(int score, int[] extra) {
        // The variant is read before releaseResources sets world to null; with no world, the score
        // counts for table 0.
        int variant = world != null ? world.variant : 0;
        releaseResources();
        GameData.playMidi(0);
        if (score == -2) {
            setMenu(mainMenu);
            return;
        }
        // Only a strictly higher score replaces the best and is stored, through command 2.
        if (score > GameData.bestScores[variant]) {
            GameData.bestScores[variant] = score;
            saveRecords(2);
        }
        // The message has no child, so 5 leads to its parent, the main menu; with texts 13 and 17,
        // PlayTest expects "Score 900\nBest 900".
        setMenu(createMessage(texts[12], format(13, new String[]{Integer.toString(score)}).concat("\n")
                .concat(format(17, new String[]{Integer.toString(GameData.bestScores[variant])})), null, mainMenu));
    }

    public void releaseResources() {
        // With no table, only the frame and cache release and the loading reset run.
        if (world != null) {
            world.releaseTables();
            world = null;
        }
        GameData.releaseFrames();
        GameData.clearCache();
        loading = false;
    }

    public void pause() {
        paused = true;
        updatePause();
    }

    public void resume() {
        paused = false;
        updatePause();
    }

    /** Applies paused: the music stops while paused and plays again after. */
    public static void updatePause() {
        // While paused only the music stops; the suspend flags are cleared on resume.
        if (paused) {
            GameData.stopMidi(false);
            return;
        }
        suspended = false;
        suspendTicks = 0;
        // wasHidden reopens the pause menu on resume; PlayTest expects it after hideNotify and
        // showNotify.
        if (wasHidden) {
            wasHidden = false;
            GameData.engine.openPauseMenu();
        }
        GameData.ensureMusicPlaying();
    }

    public void openUrl(String url) {
        try {
            GameCanvas.openUrl(0, url);
        } catch (Exception e) {
        }
    }

    public static void saveRecords(int action) {
        canvas.runCommand(action);
    }

    public static void setTimer(int seconds) {
        // The long factor keeps seconds * 1000 from overflowing int.
        timerEnd = System.currentTimeMillis() + seconds * 1000L;
    }

    /** True once the time set by setTimer has run out. */
    public static boolean canStart() {
        return System.currentTimeMillis() >= timerEnd;
    }

    public static String getAppProp(String name) {
        return midlet.getAppProperty(name);
    }

    // === Keys ===

    /** True when a key of mask went down since last asked; the press is consumed. */
    public static boolean keyPressed(int mask) {
        // Any bit of mask counts, and every bit of mask is cleared even if only one was down, so
        // 16 | 64 consumes both keys.
        boolean pressed = (GameCanvas.pressedKeys & mask) != 0;
        GameCanvas.pressedKeys &= ~mask;
        return pressed;
    }

    public static boolean keyHeld(int mask) {
        // Reads without clearing, for keys that act for as long as they are held.
        return (GameCanvas.heldKeys & mask) != 0;
    }

    public static int randomBelow(int n) {
        // n must be positive, as Random.nextInt requires.
        return random.nextInt(n);
    }

    public static int randomSigned(int n) {
        // Returns -n to n inclusive: for n 3, nextInt(7) gives 0 to 6, shifted to -3 to 3; n 0
        // always gives 0.
        return random.nextInt(2 * n + 1) - n;
    }

    // === Resources ===

    /** Bytes of resource id, or null when it is absent. */
    public static byte[] loadResource(int id) {
        // Id 12 reads /res/12.
        return readStream("/res/".concat(Integer.toString(id)));
    }

    /** A frame named in a level's name table is stored under its name's hash. */
    public static int findResource(int hash) {
        // The hash is the id itself, so loadResource(findResource(h)) reads /res/ followed by h in
        // decimal.
        return hash;
    }

    public static byte[] readStream(String path) {
        try {
            InputStream in = GameCore.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads in 1 KB chunks until read returns -1; any exception, close included, returns
            // null like an absent resource.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static void freeMemory() {
        System.gc();
    }

    /** Loading runs inside world.update(): these keep the loading screen painted. */
    public static void updateCycle() {
        // Each step widens the loading bar by 4 px and paints it now, since the loop is busy in
        // the load.
        loadSteps++;
        repaintNow();
    }

    public static void yieldTick() {
        updateCycle();
        Thread.yield();
    }

    public static void finishLoad() {
        // 40 steps is the full 160 px bar.
        loadSteps = 40;
        repaintNow();
    }

    // === Text ===

    public static void setFontSize(int size) {
        fontSize = size;
        // Size 1 is the small font; any other size uses the medium one.
        font = size == 1 ? GameCanvas.smallFont : GameCanvas.mediumFont;
        fontHeight = font.getHeight();
    }

    public static int textWidth(String text) {
        return font.stringWidth(text);
    }

    /** White text in the current font; pendingText adds a black shadow to this one string. */
    public static void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        // The shadow is drawn 1 px right and down first so the white text lands on top; the flag
        // is cleared so only this string gets one.
        if (pendingText) {
            pendingText = false;
            g.setColor(0);
            g.drawString(text, x + 1, y + 1, anchor);
        }
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, anchor);
    }

    /** Lines of text, split at '\n' and wrapped to width; widths gets each line's width. */
    public static String[] wrapText(String text, int width, int[] widths) {
        StringBuffer out = new StringBuffer();
        String[] parts = split(text, '\n');
        for (int p = 0; p < parts.length; p++) {
            String line = "";
            String[] words = split(parts[p], ' ');
            for (int w = 0; w < words.length; w++) {
                // Words are added one at a time; when the line is not empty and the next word
                // would overflow, the line is closed and the word starts the next one. A single
                // word wider than width stays on its own line, unbroken.
                String next = line.length() == 0 ? words[w] : line.concat(" ").concat(words[w]);
                if (line.length() > 0 && textWidth(next) > width) {
                    out.append(line).append('\n');
                    next = words[w];
                }
                line = next;
            }
            // Every paragraph but the last ends with a newline, so the final split gives one entry
            // per wrapped line; empty text gives one empty line.
            out.append(line).append(p < parts.length - 1 ? "\n" : "");
        }
        String[] lines = split(out.toString(), '\n');
        // Only the first widths.length lines are measured.
        for (int i = 0; i < lines.length && i < widths.length; i++) {
            widths[i] = textWidth(lines[i]);
        }
        return lines;
    }

    public static String[] split(String text, char separator) {
        int count = 1;
        // Counting separators first gives one more part than separators: "a\nb" gives a and b,
        // "a\n" gives a and an empty part, and an empty text gives one empty part.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == separator) {
                count++;
            }
        }
        String[] parts = new String[count];
        int from = 0;
        for (int i = 0; i < count; i++) {
            // On the last part indexOf gives -1, so that part runs to the end of text.
            int to = text.indexOf(separator, from);
            parts[i] = text.substring(from, to < 0 ? text.length() : to);
            from = to + 1;
        }
        return parts;
    }

    /** texts[id] with {0}, {1}... replaced by args. */
    public static String format(int id, String[] args) {
        String text = texts[id];
        for (int i = 0; i < args.length; i++) {
            String key = "{".concat(Integer.toString(i)).concat("}");
            int at = text.indexOf(key);
            // Only the first {i} of each index is replaced, and a missing one is skipped: "{0}
            // points" with 900 gives "900 points".
            if (at >= 0) {
                text = text.substring(0, at).concat(args[i]).concat(text.substring(at + key.length()));
            }
        }
        return text;
    }

    public static void fillScreen(Graphics g, int colour) {
        // The clip stays at the 176 x 204 game area for the drawing that follows.
        g.setClip(0, 0, 176, 204);
        g.setColor(colour);
        g.fillRect(0, 0, 176, 204);
    }
}
