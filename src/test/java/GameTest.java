/*
 * Drives the running game through HostTest's key helpers and checks the canvas's own fields after
 * each step: the splash, menu wrapping, the mode and sound options, scoring in both game modes,
 * pausing, game over with its replay choice, the ranking, and the help and about screens. All
 * tests share one running canvas, so each test first returns to the menu through select or newGame
 * instead of assuming a fresh state. Several helpers turn the mode 0 cursor grid into screen
 * positions: columns step 16 pixels from x 8, and rows step 13 pixels from y 94.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

public class GameTest extends HostTest {

    /** The track was loaded and played to its end, where the host closes it. */
    static void assertPlayed(Player track) throws InterruptedException {
        assertNotNull(track);
        // A null track fails at the assertion above instead of throwing inside the poll; otherwise
        // this waits up to 10 s for CLOSED.
        waitFor(() -> track.getState() == Player.CLOSED, 10000);
    }

    static Point[] points(String name) {
        return (Point[]) get(name);
    }

    static void fireAt(int x, int y) {
        moveTo(x, y);
        press(Canvas.FIRE);
    }

    /** A mode 0 cell that holds no difference. */
    static int[] freeCell() {
        // The loop has no upper bound and ends only on a cell that matches no piece slot; cell 13
        // is column 3, row 1, so x 56 and y 107.
        for (int cell = 0; ; cell++) {
            int x = 8 + 16 * (cell % 10);
            int y = 94 + 13 * (cell / 10);
            boolean free = true;
            for (Point slot : points("pieceSlots")) {
                // free stays true only while every slot differs from the cell in x or in y.
                free &= slot.x != x || slot.y != y;
            }
            if (free) {
                return new int[] {x, y};
            }
        }
    }

    /** Find the five differences of each of the given mode 0 rounds. */
    static void playRounds(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            // The round number is read before the hits, so that the wait below can see it change.
            int round = num("roundNumber");
            for (Point slot : points("pieceSlots")) {
                fireAt(slot.x, slot.y);
            }
            // Waiting for both conditions makes the next pass fire on the new round's slots
            // instead of the old ones.
            waitFor(() -> num("roundNumber") != round && (Boolean) get("gameRunning"), 10000);
        }
    }

    static int[] ranked(ScoreBoard board, int mode) {
        // Follows rankIndex so that element 0 holds the mode's best score.
        int[] result = new int[board.entryCount()];
        for (int rank = 0; rank < result.length; rank++) {
            result[rank] = board.scores[mode][board.rankIndex[mode][rank]];
        }
        return result;
    }

    /** Open a menu row's screen, then close it with the given key. */
    static void openAndClose(int row, int screen, int closeAction) throws InterruptedException {
        select(row);
        press(Canvas.FIRE);
        // Screen state 1 is the menu, and the close key must bring it back.
        assertEquals(screen, num("screenState"));
        press(closeAction);
        assertEquals(1, num("screenState"));
    }

    static boolean has(int[] values, int value) {
        boolean found = false;
        for (int each : values) {
            found |= each == value;
        }
        return found;
    }

    @Test
    public void startShowsTheSplashThenTheMenu() {
        // splashMillis runs from the host's start until the menu state appears.
        assertTrue(splashMillis >= 4000);
        assertNotNull(get("menuImage"));
        assertEquals(Player.CLOSED, splashTrackState);
    }

    @Test
    public void menuWrapsAndReachesContinueOnlyDuringAGame() throws Exception {
        select(1);
        // Changing the mode option drops any paused game, so the wrap below runs without the -1
        // row.
        press(Canvas.RIGHT, Canvas.RIGHT);
        select(0);
        // From row 0, UP wraps to the last row, 6, and DOWN wraps back to 0.
        press(Canvas.UP);
        assertEquals(6, num("menuSelection"));
        press(Canvas.DOWN);
        assertEquals(0, num("menuSelection"));
        press(Canvas.FIRE);
        // Pausing a running game returns to the menu on row -1.
        canvas.keyPressed(SOFT1);
        assertEquals(-1, num("menuSelection"));
        press(Canvas.UP);
        assertEquals(6, num("menuSelection"));
        // While a game is paused, the wrap passes through -1: 6, then -1, then 0.
        press(Canvas.DOWN, Canvas.DOWN);
        assertEquals(0, num("menuSelection"));
    }

    @Test
    public void modeOptionSwitchesModeAndDropsThePausedGame() throws Exception {
        newGame(0);
        select(1);
        press(Canvas.RIGHT);
        assertEquals(1, num("gameMode"));
        assertFalse((Boolean) get("canContinue"));
        // Two LEFT presses from mode 1 must leave the mode at 1.
        press(Canvas.LEFT, Canvas.LEFT);
        assertEquals(1, num("gameMode"));
    }

    @Test
    public void soundOptionMutesAndUnmutesTheTracks() throws Exception {
        select(2);
        // HostTest muted the sound, so RIGHT is pressed only when muted, which lets the moves
        // below run with sound on.
        if ((Boolean) get("soundMuted")) {
            press(Canvas.RIGHT);
        }
        Player before = MidiPlayer.player;
        try {
            // With sound on, each menu move loads a new player, which must then play to CLOSED.
            press(Canvas.DOWN, Canvas.UP);
            assertNotSame(before, MidiPlayer.player);
            assertPlayed(MidiPlayer.player);
        } finally {
            press(Canvas.LEFT);
        }
        assertTrue((Boolean) get("soundMuted"));
        before = MidiPlayer.player;
        // While muted, a menu move keeps the same player object.
        press(Canvas.DOWN, Canvas.UP);
        assertSame(before, MidiPlayer.player);
    }

    @Test
    public void modeZeroScoresDifferencesAndMovesToAnUnusedPicture() throws Exception {
        long before = System.currentTimeMillis();
        newGame(0);
        Thread.sleep(300);
        // The tick time was taken after the test began, and 300 ms in, the whole-second counter
        // still reads 0.
        assertTrue(canvas.lastTickMillis >= before);
        assertEquals(0, PuzzleCanvas.elapsedSeconds);
        String[] line = new String[0];
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(getClass().getResourceAsStream("/a.txt")));
        // Reads line pictureIndex, counting from 0, of /a.txt; its first 20 numbers form ten x y
        // pairs relative to the grid origin (8, 94).
        for (int i = 0; i <= num("pictureIndex"); i++) {
            line = reader.readLine().split(" ");
        }
        for (Point slot : points("pieceSlots")) {
            boolean listed = false;
            for (int i = 0; i < 20; i += 2) {
                listed |= slot.x - 8 == Integer.parseInt(line[i])
                    && slot.y - 94 == Integer.parseInt(line[i + 1]);
            }
            assertTrue(listed);
        }

        // LEFT and UP from (8, 94) wrap to (152, 159), which is column 9 of 16 pixels and row 5 of
        // 13 pixels.
        press(Canvas.LEFT, Canvas.UP);
        assertEquals(152, num("cursorX"));
        assertEquals(159, num("cursorY"));
        press(Canvas.RIGHT, Canvas.DOWN);
        assertEquals(8, num("cursorX"));
        assertEquals(94, num("cursorY"));

        int[] free = freeCell();
        fireAt(free[0], free[1]);
        // Two misses raise wrongCount to 2, while the score stays at 0.
        press(Canvas.FIRE);
        assertEquals(0, num("score"));
        assertEquals(2, canvas.wrongCount);
        newGame(0);
        assertEquals(0, canvas.wrongCount);

        Point[] slots = points("pieceSlots");
        fireAt(slots[0].x, slots[0].y);
        assertEquals(100, num("score"));
        assertTrue(((boolean[]) get("pieceFound"))[0]);
        free = freeCell();
        fireAt(free[0], free[1]);
        // After one hit of 100, a single miss brings the score back to 0.
        assertEquals(0, num("score"));
        for (int i = 1; i < 4; i++) {
            fireAt(slots[i].x, slots[i].y);
        }
        int used = num("pictureIndex");
        // At least one second must pass, and the count is read before the last hit, so that the
        // bonus range below holds.
        waitFor(() -> PuzzleCanvas.elapsedSeconds >= 1, 3000);
        int seconds = PuzzleCanvas.elapsedSeconds;
        fireAt(slots[4].x, slots[4].y);
        waitFor(() -> num("roundNumber") == 2 && (Boolean) get("gameRunning"), 10000);
        int bonus = num("score") - 400;
        // The four other hits plus the last one give 400 after the miss, and the rest is the
        // bonus; with seconds at 3 it must lie between 936 and 944, allowing one more second to
        // pass.
        assertTrue(bonus <= 4 * 2 * (120 - seconds) && bonus >= 4 * 2 * (119 - seconds));
        assertNotEquals(used, num("pictureIndex"));
        assertEquals(5, num("piecesRemaining"));
    }

    @Test
    public void modeOneShowsThePiecesThenFindsThemInTheGrid() throws Exception {
        long start = System.currentTimeMillis();
        newGame(1);
        assertTrue(canvas.previewMode);
        // Each preview piece shows the picture rows where it stands; rows are told apart by colour.
        Image picture = Image.createImage(160, 78);
        Graphics pen = picture.getGraphics();
        for (int row = 0; row < 78; row++) {
            pen.setColor(row);
            pen.drawLine(0, row, 159, row);
        }
        PuzzleCanvas.puzzleImage = picture;
        waitFor(() -> num("previewTicks") < 30, 5000);
        Image screen = Image.createImage(176, 208);
        canvas.paintPreview(screen.getGraphics());
        int[] shown = new int[1];
        int[] expected = new int[1];
        for (int i = 1; i < 5; i += 2) {
            Point slot = points("pieceSlots")[i];
            // For slots 1 and 3, the screen pixel one row below the slot's top must come from
            // picture row slot.y + 1 - 7; with slot.y 50, that is screen row 51 against picture
            // row 44.
            screen.getRGB(shown, 0, 1, slot.x + 8, slot.y + 1, 1, 1);
            picture.getRGB(expected, 0, 1, 0, slot.y + 1 - 7, 1, 1);
            assertEquals(expected[0], shown[0]);
        }
        waitFor(() -> !canvas.previewMode, 10000);
        // The preview has to last at least 3 s from the game's start.
        assertTrue(System.currentTimeMillis() - start >= 3000);

        Set<Integer> cells = new HashSet<Integer>();
        for (Point cell : points("gridCells")) {
            // The key y*5+x makes each cell of a 5-wide grid distinct, so 15 means no cell
            // repeats.
            cells.add(cell.y * 5 + cell.x);
        }
        assertEquals(15, cells.size());

        Point real = points("gridCells")[0];
        // Grid cells are 32 by 26 pixels from (8, 94); a real cell scores 100 and stays
        // unrevealed.
        fireAt(8 + 32 * real.x, 94 + 26 * real.y);
        assertEquals(100, num("score"));
        assertFalse(canvas.cellRevealed[real.x][real.y]);
        Point decoy = points("gridCells")[5];
        // Firing on entry 5 of gridCells must cost the 100 again and count one wrong choice.
        fireAt(8 + 32 * decoy.x, 94 + 26 * decoy.y);
        assertEquals(0, num("score"));
        assertEquals(1, canvas.wrongCount);

        // A second decoy is drawn again while it points into the first one's quadrant.
        assertTrue(canvas.signsAgree(12, 15, -11, -14));
        // The five cases hold exactly when the products of the two pairs have the same sign; for
        // example, 12·15 and −11·−14 are both positive, while 12·−15 is not.
        assertTrue(canvas.signsAgree(0, 15, 0, 14));
        assertTrue(canvas.signsAgree(-12, -15, 11, 14));
        assertFalse(canvas.signsAgree(12, -15, -11, -14));
        assertFalse(canvas.signsAgree(12, 15, -11, 14));
    }

    @Test
    public void softKeyPausesAndContinueResumesTheGame() throws Exception {
        newGame(0);
        Point slot = points("pieceSlots")[0];
        fireAt(slot.x, slot.y);
        press(Canvas.RIGHT);
        int x = num("cursorX");
        // The cursor, score and round are noted before pausing, so that continuing can be checked
        // to restore them.
        canvas.keyPressed(SOFT1);
        assertEquals(1, num("screenState"));
        assertEquals(-1, num("menuSelection"));
        press(Canvas.FIRE);
        assertEquals(2, num("screenState"));
        assertEquals(x, num("cursorX"));
        assertEquals(100, num("score"));
        assertEquals(1, num("roundNumber"));
    }

    @Test
    public void gameOverAfterRoundFiveRanksTheScoreAndOffersAReplay() throws Exception {
        newGame(0);
        playRounds(5);
        assertEquals(5, num("screenState"));
        // The sorted copy has distinct neighbours among its first five entries, so no picture
        // repeats in the game.
        int[] used = canvas.usedPictures.clone();
        Arrays.sort(used);
        for (int i = 1; i < 5; i++) {
            assertNotEquals(used[i - 1], used[i]);
        }
        ScoreBoard board = (ScoreBoard) get("scoreBoard");
        int[] best = ranked(board, 0);
        // The first three ranks must not rise, and only mode 0's list may hold the final score.
        assertTrue(best[0] >= best[1] && best[1] >= best[2]);
        assertTrue(has(best, num("score")));
        assertFalse(has(ranked(board, 1), num("score")));

        press(Canvas.RIGHT);
        // RIGHT moves the game-over choice off yes, and LEFT then FIRE starts a new game at round
        // 1.
        assertFalse((Boolean) get("yesSelected"));
        press(Canvas.LEFT, Canvas.FIRE);
        assertEquals(2, num("screenState"));
        assertEquals(1, num("roundNumber"));
        playRounds(5);
        // Choosing no leads to screen 4, the screen that menu row 3 opens.
        press(Canvas.RIGHT, Canvas.FIRE);
        assertEquals(4, num("screenState"));
    }

    @Test
    public void rankingShowsTheBestScoresAndIsReadBackFromTheStore() throws Exception {
        openAndClose(3, 4, Canvas.LEFT);

        ScoreBoard board = (ScoreBoard) get("scoreBoard");
        for (int score : new int[] {300, 100, 500, 200}) {
            // Starting from an empty mode 1, each score replaces the lowest entry: 300, 100, 500,
            // then 200 replaces the 0, which ranks as 500, 300, 200.
            board.submitScore(1, score);
        }
        assertArrayEquals(new int[] {500, 300, 200}, ranked(board, 1));
        ScoreBoard reopened = new ScoreBoard(2, 3);
        // A second board reading the same record store must rank both modes as the live one does.
        reopened.init();
        assertArrayEquals(ranked(board, 0), ranked(reopened, 0));
        assertArrayEquals(new int[] {500, 300, 200}, ranked(reopened, 1));
    }

    @Test
    public void helpAndAboutCloseOnADirectionOrFire() throws Exception {
        // Row 4 opens screen 3, which UP closes; row 5 opens screen 6, which FIRE closes.
        openAndClose(4, 3, Canvas.UP);
        openAndClose(5, 6, Canvas.FIRE);
    }
}
