/*
 * Checks that Exit, option 5 of the main menu, stops the game loop.
 */
import org.junit.Test;

public class ExitTest {

    @Test
    public void exitFromTheMainMenuEndsTheProgram() throws Exception {
        Phone.start();
        Phone.choose(5);
        Phone.waitFor("the game thread to stop", () -> !GameCore.running);
    }
}
