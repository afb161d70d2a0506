/*
 * Tests the main menu's wrapping selection, the stored settings and a message's back key on the
 * running MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** GameCore's start, main menu, settings and exit, driven by the phone's keys. */
public class MenuTest {

    @Test
    public void mainMenuAnswersItsKeys() throws Exception {
        Phone.start();
        MenuItem menu = GameData.engine.currentMenu;
        assertEquals(GameCore.texts[0], menu.label);
        assertEquals(1, GameCore.state);
        Phone.press('8');
        assertEquals(1, menu.selected);
        Phone.press('2');
        // From option 1, two presses of 2 wrap past 0 to the last option; 8 then wraps to 0.
        Phone.press('2');
        assertEquals(menu.optionCount() - 1, menu.selected);
        Phone.press('8');
        assertEquals(0, menu.selected);
    }

    @Test
    public void switchedSettingsAreReadBackAtStart() throws Exception {
        Phone.start();
        boolean sound = GameCore.soundOn;
        boolean left = GameCore.leftHanded;
        Phone.choose(3);
        Phone.choose(4);
        assertEquals(!sound, GameCore.soundOn);
        assertEquals(GameCore.texts[left ? 7 : 6], GameData.engine.mainMenu.options[4]);
        // Resetting the flags in memory shows that the toggled values come back from storage.
        GameCore.soundOn = sound;
        GameCore.leftHanded = left;
        // what GameCore's constructor does at start
        assertEquals(1, GameCore.canvas.runCommand(3));
        GameData.loadData();
        assertEquals(!sound, GameCore.soundOn);
        assertEquals(!left, GameCore.leftHanded);
    }

    @Test
    public void aMessageGoesBackWhereItWasToldTo() throws Exception {
        Phone.start();
        MenuItem message = GameData.engine.createMessage("t", "a\nb", null, GameData.engine.mainMenu);
        GameData.engine.setMenu(message);
        // -7 is the right soft key, which follows parent.
        Phone.press(-7);
        assertSame(GameData.engine.mainMenu, GameData.engine.currentMenu);
    }
}
