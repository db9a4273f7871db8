/*
 * Boots the Incubus MIDlet in headless MicroEmulator and drives it the way a phone would, then
 * checks the canvas fields, the screen text, the commands and the save file. Each test gets its
 * own temporary folder as the phone's file store, resets the static start group and boots a fresh
 * canvas. Every key and command goes through onPhone, which queues the work on the display's
 * serial queue and blocks until it has run, so assertions never race a paint. Scene numbers, texts
 * and key sequences come from the shipped data files, so a change to those files changes what
 * these tests expect.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each test starts the MIDlet as MicroEmulator starts it, on the Siemens device and the shipped data
 * files, and drives it through commandAction and keyPressed as the phone does.
 */
public class IncubusTest {
    /**
     * Negative codes passed to keyPressed for the down, up and red keys; digit keys are passed as
     * their characters, so '1' arrives as 49.
     */
    private static final int DOWN = -60, UP = -59, RED = -12;
    /**
     * A fresh folder per test, so save_incubus written by one test is never seen by the next, and
     * tests can read the save bytes straight from disk.
     */
    private Path files;
    private IncubusCanvas game;

    @Before
    public void start() throws Exception {
        files = Files.createTempDirectory("phone");
        // Set before boot so the file store resolves its folder to this one.
        System.setProperty("siemens.files", files.toString());
        // The field is static and outlives a test in this JVM, so without the reset a group
        // reached earlier would carry into this test's New Game.
        IncubusCanvas.startGroup = 0; // a phone starts each run in a fresh VM
        game = boot();
    }

    private static IncubusCanvas boot() {
        // The system class loader option makes the emulator run the same Incubus class this test
        // sees, so the static canvas read below is the one on screen.
        Headless.main(new String[] {"--usesystemclassloader", "--device", "siemens/device.xml", "Incubus"});
        // Headless.main has returned by now, and the canvas it left in the static field is the one
        // the tests drive.
        return Incubus.canvas;
    }

    /** Runs the action on the phone's event thread, between its paints, and waits for it. */
    private void onPhone(Runnable action) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the action on the event thread between paints.
        game.midlet.display.callSerially(() -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        done.await();
    }

    private void command(Command command) throws InterruptedException {
        onPhone(() -> game.commandAction(command, game));
    }

    /** keyPressed ignores a key that comes within 100 ms of the one before. */
    private void press(int key) throws InterruptedException {
        // 110 ms clears the 100 ms gate, so no press is dropped as a repeat.
        Thread.sleep(110);
        onPhone(() -> {
            // Press and release in one serial call, so no paint ever sees the key held; hold
            // splits them for scrolling.
            game.keyPressed(key);
            game.keyReleased(key);
        });
    }

    private void play(String keys) throws InterruptedException {
        for (char key : keys.toCharArray()) {
            press(key);
        }
    }

    private List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < game.textLineCount; i++) {
            lines.add(game.getTextLine(i));
        }
        return lines;
    }

    private List<String> commands() throws Exception {
        // Displayable keeps its commands in a Vector that is only reachable through reflection
        // with setAccessible; labels come back in the order the commands were added.
        Method method = Displayable.class.getDeclaredMethod("getCommands");
        method.setAccessible(true);
        List<String> labels = new ArrayList<>();
        for (Object command : (Vector<?>) method.invoke(game)) {
            labels.add(((Command) command).getLabel());
        }
        return labels;
    }

    private void newGame() throws InterruptedException {
        command(game.newGameCommand);
    }

    @Test
    public void startLoadsResourcesAndShowsTheMainMenu() throws Exception {
        // 'S' is the main menu screen, and -1 means no scene is loaded.
        assertEquals('S', game.screenState);
        assertEquals(-1, game.sceneId);
        assertTrue(game.fontSprite != null && game.menuMelody != null);
        assertTrue(commands().containsAll(asList("New Game", "Continue Game", "Help", "Exit", "Turn Sound Off")));
    }

    @Test
    public void newGameEntersTheFirstSceneAndSaves() throws Exception {
        newGame();
        assertEquals('G', game.screenState);
        assertEquals(0, game.sceneId);
        assertEquals(asList("You wake up in a", "cold stone cell.", "Wet straw covers", "the floor, and a",
                "heavy door stands", "shut.", "1: Search the straw", "2: Look in your bag", "3: Go to the door"),
                lines());
        // The save's first byte is the scene id, as saveGameWritesSceneGroupAndInventory checks.
        assertEquals(0, Files.readAllBytes(files.resolve("save_incubus"))[0]);
    }

    @Test
    public void choicesLeadThroughEveryGroupToTheEnd() throws Exception {
        newGame();
        // From scene 0, keys 1, 1, 3 end in scene 2; two more 1s reach scene 22, and a third 1
        // moves into group 1.
        play("113");
        assertEquals(2, game.sceneId);
        play("11");
        assertEquals(22, game.sceneId);
        press('1');
        assertEquals(1, game.sceneGroup);
        assertEquals(12, game.itemCount);
        assertEquals("The stairs end in", game.getTextLine(0));
        play("12");
        assertEquals(3, game.sceneGroup);
        play("11");
        assertEquals(5, game.sceneGroup);
        press('1');
        assertEquals('S', game.screenState);
        assertEquals(-1, game.sceneId);
        // Once the last group has ended, the next New Game begins in group 1, not 0.
        newGame();
        assertEquals("after the last group New Game starts in group 1", 1, game.sceneGroup);
    }

    @Test
    public void anItemChangesTextChoicesAndPicture() throws Exception {
        newGame();
        press('3');
        assertEquals(asList("The door is", "locked.", "2: Go back"), lines());
        // With no item in play, the scene image draws straight from sceneBuffer; gaining item 0
        // switches it to another image.
        assertSame(game.sceneImage.getImage(), game.sceneBuffer);
        play("21");
        assertTrue(game.hasItem(0));
        assertNotSame("picture 36a is the chunk with the item over it", game.sceneImage.getImage(), game.sceneBuffer);
        play("13");
        assertEquals(asList("The key fits the", "lock of the door.", "1: Open the door", "2: Go back"), lines());
        press('1');
        assertEquals(4, game.sceneId);
    }

    @Test
    public void downAndUpKeysScrollTheText() throws Exception {
        newGame();
        assertFalse(game.isScrollDone(game.textImageStates, 3));
        // At most nine holds, stopping as soon as the text reports it has reached its end.
        for (int i = 0; i < 9 && !IncubusCanvas.textFinished; i++) {
            hold(DOWN);
        }
        assertTrue(IncubusCanvas.textFinished);
        assertEquals(8, max(game.textImageStates));
        hold(UP);
        assertTrue(max(game.textImageStates) < 8);
        assertFalse(game.isScrollDone(game.textImageStates, 3));
    }

    /** paint scrolls while the key is down. */
    private void hold(int key) throws InterruptedException {
        Thread.sleep(110);
        // The key stays down for about 80 ms so that paints in between scroll; the release comes
        // in a separate call.
        onPhone(() -> game.keyPressed(key));
        Thread.sleep(80);
        onPhone(() -> game.keyReleased(key));
    }

    private static int max(byte[] states) {
        // Starting at the byte minimum means any state replaces it.
        int max = -128;
        for (byte state : states) {
            max = Math.max(max, state);
        }
        return max;
    }

    @Test
    public void inventoryShowsItemsAndPagesWithOneTwoThree() throws Exception {
        newGame();
        press('2');
        assertEquals('I', game.screenState);
        assertEquals(asList("The inventory", "is empty", "3: Exit"), lines());
        // 3 leaves the inventory back to scene 0, and 1, 1, 3, 1 collects the key and the torch
        // and ends in scene 4.
        play("31131");
        press('2');
        assertEquals(asList("An old iron key.", "It is heavy and", "cold.", "2: Next item", "3: Exit"), lines());
        press('2');
        assertEquals(1, game.selectedItem);
        assertEquals(asList("A burning torch.", "1: Previous item", "3: Exit"), lines());
        press('1');
        assertEquals(0, game.selectedItem);
        press('3');
        assertEquals('G', game.screenState);
        assertEquals(4, game.sceneId);
    }

    @Test
    public void helpShowsItsTextAndKeyThreeGoesBack() throws Exception {
        command(game.helpCommand);
        assertEquals('H', game.screenState);
        assertEquals("Incubus swoops you", game.getTextLine(0));
        // The last help line is the exit hint, and key 3 returns to whichever screen help was
        // opened from: the menu here, the game after New Game.
        assertEquals("Exit: Press key 3", game.getTextLine(game.textLineCount - 1));
        press('3');
        assertEquals('S', game.screenState);
        newGame();
        command(game.helpCommand);
        press('3');
        assertEquals('G', game.screenState);
    }

    @Test
    public void soundCommandsSwitchTheMelodiesAndSwapEachOther() throws Exception {
        command(game.soundOffCommand);
        assertFalse(game.soundOn);
        // A space means no melody is queued.
        assertEquals(' ', game.pendingMusic);
        assertTrue(commands().contains("Turn Sound On") && !commands().contains("Turn Sound Off"));
        newGame();
        play("1131");
        assertEquals(4, game.sceneId);
        assertEquals("no cue while the sound is off", ' ', game.pendingMusic);
        command(game.soundOnCommand);
        assertTrue(game.soundOn);
        assertTrue(commands().containsAll(asList("Resume Game", "Main Menu", "Turn Sound Off")));
        // Called from the test thread; with sound back on, scene 4 cues 'D' and scene 22 cues 'W'.
        game.updateMusicCue();
        assertEquals('D', game.pendingMusic);
        game.sceneId = 22;
        game.updateMusicCue();
        assertEquals('W', game.pendingMusic);
    }

    @Test
    public void continueComesBackToTheSavedSceneGroupAndInventory() throws Exception {
        command(game.continueCommand);
        // With no save file yet, Continue behaves like New Game.
        assertEquals("with no save Continue starts a new game", 0, game.sceneId);
        play("113");
        // Exit writes the save, and the next boot reads it from the same folder.
        command(game.exitCommand);
        game = boot();
        command(game.continueCommand);
        assertEquals(2, game.sceneId);
        assertEquals(0, game.sceneGroup);
        assertTrue(game.hasItem(0));
        assertEquals("The key fits the", game.getTextLine(0));
    }

    @Test
    public void exitAndTheRedKeySaveAndCloseTheMidlet() throws Exception {
        newGame();
        press('3');
        Incubus midlet = game.midlet;
        press(RED);
        // The red key saves before closing, so the save's first byte is scene 2, the door scene
        // reached by key 3.
        assertEquals(2, Files.readAllBytes(files.resolve("save_incubus"))[0]);
        // Once closed, this MIDlet is no longer the emulator's current one.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        game = boot();
        command(game.exitCommand);
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void inGameCommandsResumeAndReturnToTheMainMenu() throws Exception {
        newGame();
        press('3');
        MIDletAccess phone = MIDletBridge.getMIDletAccess(game.midlet);
        // Pausing and resuming through MIDletAccess is what the phone does, and startApp must keep
        // the existing canvas rather than build a new one.
        phone.pauseApp();
        phone.startApp();
        assertSame("the phone's resume keeps the game", game, Incubus.canvas);
        command(game.helpCommand);
        command(game.resumeCommand);
        assertEquals('G', game.screenState);
        assertEquals(2, game.sceneId);
        assertEquals("The door is", game.getTextLine(0));
        command(game.mainMenuCommand);
        assertEquals('S', game.screenState);
        assertEquals(-1, game.sceneId);
        assertTrue(commands().contains("New Game"));
    }

    @Test
    public void readScriptTextFollowsTheSevenBitIndexAndTheAtFields() {
        ResourceLoader loader = game.resourceLoader;
        // Records hold fields split by '@' and lines ended by '#'; the last argument picks the
        // field, and group 7 has no script, so it returns null.
        assertEquals("offset past 127", "Stone stairs lead#down into the#deep.#", loader.readScriptText(0, 22, 0, 0));
        assertEquals("The key fits the#lock of the door.#", loader.readScriptText(0, 2, 0, 0));
        assertEquals("The door is#locked.#", loader.readScriptText(0, 2, 0, 1));
        assertEquals("field 2 without a second separator is the whole record",
                "The key fits the#lock of the door.#@The door is#locked.#", loader.readScriptText(0, 2, 0, 2));
        assertEquals("36a", loader.readScriptText(0, 1, 2, 0));
        assertEquals("An oil lamp. It#gives a warm#light.#", loader.readScriptText(3, 11, 99, 0));
        assertNull(loader.readScriptText(7, 0, 0, 0));
    }

    @Test
    public void loadSceneReadsTheRecordAndRefusesGroupSix() {
        // The first argument is the group; scene 2 of group 0 has two blocks and two events, and
        // event 0 leads to scene 4 of group 0 on key '1'.
        assertTrue(game.resourceLoader.loadScene(0, 2));
        SceneData scene = game.sceneData;
        assertEquals(2, scene.blockCount);
        assertEquals('B', scene.blockTags[1][0]);
        assertEquals(2, scene.eventCount);
        assertArrayEquals(new byte[] {4, 0, '1'}, new byte[] {scene.eventScenes[0], scene.eventGroups[0], scene.eventKeys[0]});
        // -1 means the scene grants no item.
        assertEquals(-1, scene.grantedItem);
        assertFalse(game.resourceLoader.loadScene(6, 0));
    }

    @Test
    public void tagANeedsTheItemAndTagBItsAbsence() throws Exception {
        newGame();
        press('3');
        // Without item 0 the door scene shows block 1 with one active event; owning it selects
        // block 0.
        assertEquals(1, game.findReadyText());
        assertEquals(1, game.activeEventCount);
        game.markItemOwned(0);
        assertEquals(0, game.findReadyText());
        // markItemOwned alone leaves the event count at 1, so collectEvents has to run again to
        // reach two.
        game.collectEvents();
        assertEquals(2, game.activeEventCount);
    }

    @Test
    public void hasItemScansTheGroupsItemsAndSlot26InGroupThree() {
        // Item 26 is past itemCount 19, yet hasItem finds it in group 3 and not in group 0.
        game.markItemOwned(26);
        game.itemCount = 19;
        game.sceneGroup = 0;
        assertFalse(game.hasItem(26));
        game.sceneGroup = 3;
        assertTrue(game.hasItem(26));
    }

    @Test
    public void scrollImagesStopsAtTheTopAndTheBottom() throws Exception {
        newGame();
        byte[] states = game.textImageStates;
        // Scrolling up at the top returns false and leaves the states at {0, 1, 2}.
        assertFalse(game.scrollImages(game.textImages, states, 'U', 3));
        assertArrayEquals(new byte[] {0, 1, 2}, states);
        for (int i = 0; i < 6; i++) {
            assertFalse(game.scrollImages(game.textImages, states, 'D', 3));
        }
        // Seven downs in all leave the states at {6, 7, 8}, and the last of them returns true for
        // the bottom.
        assertTrue(game.scrollImages(game.textImages, states, 'D', 3));
        assertArrayEquals(new byte[] {6, 7, 8}, states);
    }

    @Test
    public void splitTextLinesDropsTextAfterTheLastHash() {
        game.clearTextLines();
        // "three" has no closing '#', so it is dropped, and only two lines are made.
        game.splitTextLines("one#two#three");
        assertEquals(asList("one", "two"), lines());
    }

    @Test
    public void saveGameWritesSceneGroupAndInventory() throws Exception {
        game.sceneId = 5;
        game.sceneGroup = 2;
        game.markItemOwned(11);
        game.markItemOwned(26);
        game.saveGame();
        byte[] saved = Files.readAllBytes(files.resolve("save_incubus"));
        // The 31 bytes start with scene 5 and group 2; the owned items 11 and 26 are checked at
        // bytes 14 and 29, and bytes 2 and 3 hold 0 and -1.
        assertEquals(31, saved.length);
        assertArrayEquals(new byte[] {5, 2, 0, -1}, new byte[] {saved[0], saved[1], saved[2], saved[3]});
        assertEquals(11, saved[14]);
        assertEquals("the last inventory slot is kept", 26, saved[29]);
    }
}
