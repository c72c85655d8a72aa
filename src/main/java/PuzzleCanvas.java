/*
 * Runs a two-mode picture puzzle on a full-screen MIDP canvas: a splash, a menu, then five rounds
 * in which the player steps a piece-sized cursor and presses FIRE on the pieces of a picture. A
 * find scores 100, a miss costs 100, and finishing a round adds a bonus based on misses and time
 * left. One background thread in run advances the state for each screen about ten times a second
 * and calls refresh, while the platform calls paint and keyPressed; all three branch on the shared
 * static screenState. startGame and nextRound load each round's picture and place the pieces. Mode
 * 0 takes piece positions from a.txt and shows them as overlay tiles, while mode 1 places pieces
 * at random, previews them, then hides them among displaced decoy copies in a grid.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the canvas itself is the body of the loop thread, and Layout, whose
 * screen coordinates and sizes are read as Layout constants throughout.
 */
final class PuzzleCanvas extends Canvas implements Runnable, Layout {

    /**
     * The MIDlet that supplies the soft-key properties and whose destroyApp is called by menu
     * entry 6.
     */
    private Game game;
    /**
     * Receives the final score with the game mode when a game ends, and supplies the scores and
     * rankIndex tables drawn by paintRanking.
     */
    private ScoreBoard scoreBoard;
    /**
     * Static, so one loop thread serves every instance: the constructor starts a thread only while
     * this is null, and run keeps looping only while the running thread is the one stored here.
     */
    private static Thread gameThread;
    /**
     * playSound forwards track numbers here unless muted. Track 0 plays at start-up, 1 for clicks
     * and countdown steps, 2 for a miss, 3 for a find and 4 for the last find of a round.
     */
    private MidiPlayer soundPlayer;

    /**
     * Default soft-key codes, replaced in the constructor when the SOFT_KEY1 and SOFT_KEY2
     * properties parse as integers; keyPressed compares them with the absolute key code.
     */
    public static int softKey1Code = 6;
    public static int softKey2Code = 7;

    /**
     * Selects the screen: 0 splash, 1 menu, 2 playing, 3 help, 4 ranking, 5 game over, 6 about.
     * paint, keyPressed and run each switch on it.
     */
    private static int screenState = 0;
    /**
     * Seconds used in the current round, capped at 120 by the game painters. In the splash state
     * run uses it as a frame counter instead.
     */
    public static int elapsedSeconds = 0;
    /**
     * The sleep run computed for the last frame, never negative.
     */
    public static long frameDelayMillis = 0;

    /**
     * Set once loadImages has run; lets keys in states without their own case open the menu.
     */
    private static boolean splashDone = false;
    private static Image splashImage;

    private static Image digitImage;
    private static Image backgroundImage;

    private static Image menuImage;
    private static Image arrowImage;
    private static Image continueImage;
    /**
     * Menu row: -1 Continue, 0 new game, 1 mode, 2 sound, 3 ranking, 4 help, 5 about, 6 exit. The
     * row is drawn 16 px per step below the Continue row.
     */
    private static int menuSelection = 0;

    /**
     * 0 plays the overlay game (paintGame, checkPieceHit); 1 plays the grid game (paintSimpleGame,
     * checkCellHit).
     */
    public static int gameMode = 0;
    private static boolean soundMuted = false;

    private static Image aboutImage;
    private static Image[] helpImages = new Image[1];
    private static Image playImage;

    /**
     * Holds the current round's picture. It is replaced on every startGame and nextRound, and
     * shufflePieces reads its size.
     */
    public static Image puzzleImage;
    private static Image puzzleOverlayImage;
    private static Image readyImage;
    private static Image hiddenImage;
    private static Image emptyCellImage;
    private static Image countdownImage;

    /**
     * Top-left corner of the yellow cursor rectangle. It moves in steps of pieceWidth and
     * pieceHeight from cursorOrigin.
     */
    private static int cursorX = 8;
    private static int cursorY = 94;

    /**
     * False during a round transition and before the first game, so checkPieceHit and checkCellHit
     * ignore FIRE then.
     */
    private static boolean gameRunning;

    private static Image gameOverImage;
    private static Image againImage;
    /**
     * Game-over choice. True selects yesNoFrames[0] and restarts on FIRE.
     */
    private static boolean yesSelected = true;

    private static Image rankImage;
    /**
     * Its parity picks the round-transition shape: even draws squares, odd draws circles.
     */
    private static int flashShape;

    /**
     * Pieces still to find this round, 5 down to 0. Reaching 0 ends the round in run.
     */
    private static int piecesRemaining = 5;
    /**
     * Current picture, 0 to 14. It selects the files pic(index + 1).png and pic(index + 1)a.png
     * and the row of cellOffsets.
     */
    private static int pictureIndex;
  
    private static int score = 0;
    private Random random = new Random();

    /**
     * One flag per real piece. Set by a hit, cleared for every new round.
     */
    private static boolean[] pieceFound;
    /**
     * Top-left corners of the five real pieces. In mode 0 they come from cellOffsets relative to
     * cursorOrigin; in mode 1 placePieces puts them inside the picture at pictureOrigin.
     */
    private static Point[] pieceSlots;
    /**
     * Picture positions of the fifteen grid entries: 0 to 4 are the real slots and 5 to 14 are two
     * displaced copies of each slot, built by shufflePieces.
     */
    private static Point[] pieceOffsets;
    /**
     * Distinct grid cells, one per pieceOffsets entry. Cells 0 to 4 are the ones checkCellHit
     * scores.
     */
    private static Point[] gridCells;
    /**
     * Ten candidate piece offsets for each of the fifteen pictures, read from a.txt by
     * loadGridLayout.
     */
    private static Point[][] cellOffsets;
    /**
     * Five distinct cell indices, 0 to 9, chosen by layoutPieces. Each picks both a slot's offset
     * and its overlay tile.
     */
    int[] pieceSlotIndex;
    /**
     * Pictures already shown this game. nextRound avoids them.
     */
    int[] usedPictures;
    /**
     * True while a started game can be resumed with menu entry -1. It also widens the menu's
     * UP/DOWN range to include -1.
     */
    private static boolean canContinue = false;

    /**
     * Per grid cell: false marks a cell where a piece was found, which paintGrid covers with
     * emptyCellImage; true leaves it uncovered.
     */
    boolean[][] cellRevealed;
    /**
     * Current round, 1 to 5. It becomes 6 when the game ends.
     */
    private static int roundNumber = 0;
    private static int pieceWidth;
    private static int pieceHeight;

    /**
     * Misses in the current round. Each miss lowers the end-of-round bonus, and five or more
     * cancel it.
     */
    int wrongCount = 0;
    /**
     * Loop frames left in the mode 1 preview. startGame and nextRound set it to 40, and run lowers
     * it by one per frame.
     */
    private int previewTicks = 60;
    /**
     * When the round clock last advanced. It is reset on start and resume so a full second must
     * pass before the next tick.
     */
    long lastTickMillis = 0;
    /**
     * -1 when no transition is running, otherwise the current transition step, 0 to 36 in steps of
     * 4.
     */
    private int animStep = -1;
    /**
     * Loop frames left after a hit or miss during which arrow keys stay silent. run lowers it to
     * 0.
     */
    private int feedbackTimer = -1;
    /**
     * True while mode 1 shows its preview. FIRE and cursor movement are ignored while it is set.
     */
    boolean previewMode = true;

    public PuzzleCanvas(Game game) {
        try {
            // Integer.parseInt throws on an absent or non-numeric property, so each empty catch
            // keeps the default code.
            softKey1Code = Integer.parseInt(game.getAppProperty("SOFT_KEY1"));
        } catch (Exception exception) {
        }
        try {
            softKey2Code = Integer.parseInt(game.getAppProperty("SOFT_KEY2"));
        } catch (Exception exception) {
        }
        setFullScreenMode(true);
        this.game = game;

        soundPlayer = new MidiPlayer();

        // These sizes fix the game's shape: five real pieces, fifteen grid entries (five real plus
        // ten decoys) and fifteen pictures with ten candidate positions each.
        pieceFound = new boolean[5];
        pieceSlots = new Point[5];
        pieceOffsets = new Point[15];
        gridCells = new Point[15];
        cellRevealed = new boolean[Layout.gridCellCount.x][Layout.gridCellCount.y];
        usedPictures = new int[5];
        cellOffsets = new Point[15][10];
        pieceSlotIndex = new int[5];

        for (int i = 0; i < 15; i++) {
            pieceOffsets[i] = new Point(0, 0);
            gridCells[i] = new Point(0, 0);
            for (int col = 0; col < 10; col++) {
                cellOffsets[i][col] = new Point(0, 0);
            }
        }

        // Chosen here so loadImages can load a picture pair before any game starts; startGame
        // picks a new one.
        pictureIndex = Math.abs(random.nextInt()) % 15;
        for (int i = 0; i < 5; i++) {
            // pieceWidth and pieceHeight are static and are only set in startGame, so on a first
            // construction they are 0 and every slot starts at pictureOrigin. These positions are
            // replaced when a game starts.
            pieceSlots[i] = new Point(i * pieceWidth + Layout.pictureOrigin.x,
                i * pieceHeight + Layout.pictureOrigin.y);
            pieceFound[i] = false;
        }

        // Every cell starts uncovered.
        for (int i = 0; i < Layout.gridCellCount.x; i++) {
            for (int row = 0; row < Layout.gridCellCount.y; row++) {
                cellRevealed[i][row] = true;
            }
        }

        scoreBoard = new ScoreBoard(2, 3);
        scoreBoard.init();

        try {
            // Loaded here rather than in loadImages so the splash can be painted while the loop
            // thread loads the rest.
            splashImage = Image.createImage("/images/splash.png");
        } catch (Exception exception1) {
            System.out.println("execption on GameView Constructor");
        }
        screenState = 0;
        try {
            // Only the first construction starts the loop thread; later instances reuse the
            // running one.
            if (gameThread == null) {
                gameThread = new Thread(this);
                gameThread.start();
                return;
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Loads every image the menu and game screens draw inside one try block. The first createImage
     * that fails skips all later loads and leaves those fields null. The run loop calls it from
     * the splash state while menuImage is still null.
     */
    private final void loadImages() {
        try {
            digitImage = Image.createImage("/images/no.png");
            menuImage = Image.createImage("/images/menu.png");
            arrowImage = Image.createImage("/images/arrow.png");
            backgroundImage = Image.createImage("/images/bg_01.png");
            continueImage = Image.createImage("/images/continue.png");
            helpImages[0] = Image.createImage("/images/help.png");
            aboutImage = Image.createImage("/images/about.png");
            playImage = Image.createImage("/images/play.png");
            int picNumber = pictureIndex + 1;
            puzzleImage = Image.createImage(
                "/images/pic" + picNumber + ".png");
            readyImage = Image.createImage("/images/ready.png");
            hiddenImage = Image.createImage("/images/unknown.png");
            emptyCellImage = Image.createImage("/images/unknown1.png");
            countdownImage = Image.createImage("/images/5.png");
            puzzleOverlayImage = Image.createImage(
                "/images/pic" + picNumber + "a.png");
            gameOverImage = Image.createImage("/images/gameover.png");
            againImage = Image.createImage("/images/again.png");
            rankImage = Image.createImage("/images/rank.png");
            return;
        } catch (Exception exception) {
            return;
        }
    }


    /**
     * Returns true exactly when first and second fall on the same side of zero and third and
     * fourth do too, with zero counted as non-negative. The four tests are the four such
     * combinations. For example (12, 18, -15, -11) gives true, while (12, -18, -15, -11) gives
     * false.
     */
    protected final boolean signsAgree(int first, int second, int third,
                                       int fourth) {
        if (first >= 0 && second >= 0 && third >= 0 && fourth >= 0) {
            return true;
        }
        if (first < 0 && second < 0 && third < 0 && fourth < 0) {
            return true;
        }
        if (first >= 0 && second >= 0 && third < 0 && fourth < 0) {
            return true;
        }
        if (first < 0 && second < 0 && third >= 0 && fourth >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Fills the fifteen pieceOffsets and gridCells used by the grid mode. Entries 0 to 4 copy the
     * true slots, and entries 5 to 14 hold two displaced copies of each slot; every entry then
     * gets its own grid cell. placePieces must have run first, and puzzleImage must be loaded,
     * because its size bounds the displacement.
     */
    protected final void shufflePieces() {
        for (int slot = 0; slot < 5; slot++) {
            pieceOffsets[slot].x = pieceSlots[slot].x;
            pieceOffsets[slot].y = pieceSlots[slot].y;
        }

        for (int slot = 0; slot < 5; slot++) {
            int prevX = -1;
            int prevY = -1;
            // Attempt 0 writes entry slot + 5 and attempt 1 writes entry slot + 10. prevX and
            // prevY carry the first copy's final displacement, including any edge correction, into
            // the second attempt.
            for (int attempt = 0; attempt < 2; attempt++) {
                // Each displacement is 10 to 19 px in size with a random sign.
                int dx = Math.abs(random.nextInt()) % 10 + 10;
                if (Math.abs(random.nextInt()) % 2 == 1) {
                    dx = -dx;
                }
                int dy = Math.abs(random.nextInt()) % 10 + 10;
                if (Math.abs(random.nextInt()) % 2 == 1) {
                    dy = -dy;
                }
                // The second offset must not repeat the first or point into the same quadrant.
                if (attempt == 1) {
                    while ((dx == prevX && dy == prevY) ||
                        signsAgree(dx, prevX, dy, prevY)) {
                        dx = Math.abs(random.nextInt()) % 10 + 10;
                        if (Math.abs(random.nextInt()) % 2 == 1) {
                            dx = -dx;
                        }
                        dy = Math.abs(random.nextInt()) % 10 + 10;
                        if (Math.abs(random.nextInt()) % 2 == 1) {
                            dy = -dy;
                        }
                    }
                }
                // A copy pushed past the left edge moves 30 px right, and one pushed so far right
                // that the piece would leave the picture moves 30 px left. For example, a slot at
                // pictureOrigin.x + 5 with dx = -15 would land at pictureOrigin.x - 10, so it is
                // stored at pictureOrigin.x + 20 and prevX becomes 15.
                if (pieceSlots[slot].x + dx < Layout.pictureOrigin.x) {
                    pieceOffsets[attempt * 5 + slot +
                        5].x = pieceSlots[slot].x + dx +
                        30;
                    prevX = dx + 30;
                } else if (pieceSlots[slot].x + dx >
                    puzzleImage.getWidth() - pieceWidth + Layout.pictureOrigin.x) {
                    pieceOffsets[attempt * 5 + slot +
                        5].x = pieceSlots[slot].x + dx -
                        30;
                    prevX = dx - 30;
                } else {
                    pieceOffsets[attempt * 5 + slot +
                        5].x = pieceSlots[slot].x + dx;
                    prevX = dx;
                }
                // The vertical displacement is corrected the same way against the top edge and the
                // picture's height.
                if (pieceSlots[slot].y + dy < Layout.pictureOrigin.y) {
                    pieceOffsets[attempt * 5 + slot +
                        5].y = pieceSlots[slot].y + dy +
                        30;
                    prevY = dy + 30;
                } else if (pieceSlots[slot].y + dy >
                    puzzleImage.getHeight() - pieceHeight + Layout.pictureOrigin.y) {
                    pieceOffsets[attempt * 5 + slot +
                        5].y = pieceSlots[slot].y + dy -
                        30;
                    prevY = dy - 30;
                } else {
                    pieceOffsets[attempt * 5 + slot +
                        5].y = pieceSlots[slot].y + dy;
                    prevY = dy;
                }
            }
        }

        // Assign grid cell 0 a random (x, y) in the grid.
        gridCells[0].x = Math.abs(random.nextInt()) % Layout.gridCellCount.x;
        gridCells[0].y = Math.abs(random.nextInt()) % Layout.gridCellCount.y;
        // Place each subsequent piece in an unused cell.
        for (int cell = 1; cell < 15; cell++) {
            // Rejection sampling: a candidate equal to any earlier cell is discarded and cell is
            // decremented, so the same index is drawn again. The grid must hold at least fifteen
            // cells, or the loop can never find an unused one.
            boolean unique = true;
            int candX = Math.abs(random.nextInt()) % Layout.gridCellCount.x;
            int candY = Math.abs(random.nextInt()) % Layout.gridCellCount.y;
            for (int prev = 0; prev < cell; prev++) {
                if (candX == gridCells[prev].x && gridCells[prev].y == candY) {
                    unique = false;
                    break;
                }
            }
            if (unique == true) {
                gridCells[cell].x = candX;
                gridCells[cell].y = candY;
            } else {
                cell--;
            }
        }
    }

    /**
     * Place the five puzzle piece slots at non-overlapping random positions.
     * Used when gameMode is 1.
     */
    protected final void placePieces() {
        // Slot origins fall in [pictureOrigin.x, pictureOrigin.x + 160 - pieceWidth) by
        // [pictureOrigin.y, pictureOrigin.y + 78 - pieceHeight). pieceWidth must be below 160 and
        // pieceHeight below 78, or the modulo throws. The exception is caught below, which leaves
        // later slots unplaced.
        int count = 1;
        int overlaps = 0;
        int candX = Math.abs(random.nextInt()) %
            (160 - pieceWidth) + Layout.pictureOrigin.x;
        int candY = Math.abs(random.nextInt()) %
            (78 - pieceHeight) + Layout.pictureOrigin.y;
        pieceSlots[0].x = candX;
        pieceSlots[0].y = candY;
        try {
            while (count < 5) {
                candX = Math.abs(random.nextInt()) %
                    (160 - pieceWidth) + Layout.pictureOrigin.x;
                candY = Math.abs(random.nextInt()) %
                    (78 - pieceHeight) + Layout.pictureOrigin.y;
                // Both rectangles have the same size, so any overlap puts at least one corner of
                // the candidate inside the earlier rectangle. Testing the four corners with
                // inclusive bounds therefore rejects both overlapping and edge-touching slots.
                boolean free = true;
                for (int prev = 0; prev < count; prev++) {
                    // Check four corners of the candidate against prev rect.
                    if (candX >= pieceSlots[prev].x &&
                        candX <= pieceSlots[prev].x + pieceWidth &&
                        candY >= pieceSlots[prev].y &&
                        candY <= pieceSlots[prev].y + pieceHeight) {
                        free = false;
                        break;
                    } else if (candX + pieceWidth >= pieceSlots[prev].x &&
                        candX + pieceWidth <=
                        pieceSlots[prev].x + pieceWidth &&
                        candY >= pieceSlots[prev].y &&
                        candY <= pieceSlots[prev].y + pieceHeight) {
                        free = false;
                        break;
                    } else if (candX >= pieceSlots[prev].x &&
                        candX <= pieceSlots[prev].x + pieceWidth &&
                        candY + pieceHeight >= pieceSlots[prev].y &&
                        candY + pieceHeight <=
                        pieceSlots[prev].y + pieceHeight) {
                        free = false;
                        break;
                    } else if (candX + pieceWidth >= pieceSlots[prev].x &&
                        candX + pieceWidth <=
                        pieceSlots[prev].x + pieceWidth &&
                        candY + pieceHeight >= pieceSlots[prev].y &&
                        candY + pieceHeight <=
                        pieceSlots[prev].y + pieceHeight) {
                        free = false;
                        break;
                    } else {
                        free = true;
                    }
                }
                // A rejected candidate leaves count unchanged, so the loop draws again until all
                // five slots are placed.
                if (free != false) {
                    pieceSlots[count].x = candX;
                    pieceSlots[count].y = candY;
                    count++;
                }
            }
        } catch (Exception exception) {
            System.out.println("Sucker:" + count + "x=" + candX + "y" + candY);
        }
    }

    /**
     * Called by the engine whenever the canvas needs painting.
     * Dispatches to a per-screen paint method based on screenState.
     */
    protected final void paint(Graphics graphics) {
        try {
            // Clearing to black first means any area a screen leaves undrawn shows black. Anchor
            // 20 in the drawImage calls is Graphics.TOP | Graphics.LEFT, so images are placed by
            // their top-left corner.
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            switch (screenState) {
                case 0:
                    paintSplash(graphics);
                    break;
                case 1:
                    paintMenu(graphics);
                    break;
                case 2:
                // Game over shares the game painters, which draw the game-over box on top of the
                // board when screenState is 5.
                case 5:
                    if (gameMode == 1) {
                        paintSimpleGame(graphics);
                    } else {
                        paintGame(graphics);
                    }
                    break;
                case 3:
                    // The help screen draws the game background first and the help image over it.
                    graphics.drawImage(playImage, 0, 0, 20);
                    graphics.drawImage(helpImages[0], 0, 0, 20);
                    break;
                case 4:
                    paintRanking(graphics);
                    break;
                case 6:
                    graphics.drawImage(aboutImage, 0, 0, 20);
                    break;
                default:
                    break;
            }

        } catch (Exception exception) {
            System.out.println("Painterror");
        }
    }

    /** Draw the splash image while it is still loaded. */
    protected final void paintSplash(Graphics graphics) {
        // splashImage is null if its load failed in the constructor.
        if (splashImage != null) {
            graphics.drawImage(splashImage, Layout.splashOrigin.x,
                               Layout.splashOrigin.y, 20);
        }
    }

    /** Render the menu. */
    protected final void paintMenu(Graphics graphics) {
        graphics.drawImage(backgroundImage, Layout.backgroundOrigin.x,
                           Layout.backgroundOrigin.y, 20);
        // The box and highlight start at the Continue row. Each entry is 16 px tall and
        // menuSelection + 1 picks the row, so -1 highlights the first row and 6 the eighth; 128 px
        // covers all eight. For example, menuSelection 2 puts the yellow bar at boxY + 48.
        int boxX = Layout.menuOrigin.x;
        int boxY = Layout.menuOrigin.y + Layout.continueOffset.y;
        graphics.setColor(0x00FFFFFF);
        graphics.fillRect(boxX, boxY, menuImage.getWidth(), 128);
        graphics.setColor(0x00FFFF00);
        graphics.fillRect(boxX,
                          boxY + (menuSelection + 1) * 16,
                          menuImage.getWidth(),
                          16);
        graphics.drawImage(menuImage, Layout.menuOrigin.x,
                           Layout.menuOrigin.y, 20);
        // The arrow follows the same 16 px row as the highlight.
        graphics.drawImage(arrowImage,
                           Layout.menuOrigin.x + Layout.arrowOffset.x,
                           Layout.menuOrigin.y + Layout.arrowOffset.y +
                           (menuSelection + 1) * 16, 20);
        // The Continue entry is drawn only after a game has been started, because startGame sets
        // canContinue to true.
        if (canContinue == false) {
            // continueImage is drawn at continueOffset whenever canContinue is false, that is
            // before any game is started, after a mode change and after choosing No at game over.
            graphics.drawImage(continueImage,
                               Layout.menuOrigin.x + Layout.continueOffset.x,
                               Layout.menuOrigin.y + Layout.continueOffset.y, 20);
        }
        // Red frames mark the current option values. The mode frame uses modeFrames[0] or [1] for
        // x by gameMode, the sound frame uses soundFrames[1] when muted and [0] otherwise, and
        // each takes its y from entry 0.
        graphics.setColor(0xCC0000);
        graphics.drawRect(
            gameMode == 0 ? Layout.menuOrigin.x + Layout.modeFrames[0].x :
            Layout.menuOrigin.x + Layout.modeFrames[1].x,
            Layout.menuOrigin.y + Layout.modeFrames[0].y, Layout.modeFrameSize.x,
            Layout.modeFrameSize.y);
        graphics.drawRect(
            soundMuted ? Layout.menuOrigin.x + Layout.soundFrames[1].x :
            Layout.menuOrigin.x + Layout.soundFrames[0].x,
            Layout.menuOrigin.y + Layout.soundFrames[0].y, Layout.soundFrameSize.x,
            Layout.soundFrameSize.y);
    }

    /** Paint the five puzzle pieces at their current fixed slot positions. */
    protected final void paintPieces(Graphics graphics) {
        // Mode 0 only. Each slot is clipped to one piece, and the overlay image is shifted left by
        // pieceWidth * pieceSlotIndex[i], so tile k of a horizontal row of piece-wide tiles shows
        // in the slot. For example, index 3 with pieceWidth 20 draws the overlay at x - 60,
        // exposing its columns 60 to 79.
        for (int i = 0; i < 5; i++) {
            graphics.setClip(pieceSlots[i].x, pieceSlots[i].y, pieceWidth,
                             pieceHeight);
            graphics.drawImage(puzzleOverlayImage,
                               pieceSlots[i].x - pieceWidth * pieceSlotIndex[i],
                               pieceSlots[i].y, 20);
            // Restores the full-screen clip so later drawing is not confined to the slot.
            graphics.setClip(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Paint the grid, draw revealed cells.
     * Used when gameMode is 1.
     */
    protected final void paintGrid(Graphics graphics) {
        // Each of the fifteen entries copies a piece-sized region of puzzleImage into its grid
        // cell. The clip selects the cell, and the image is offset so that the region starting at
        // pieceOffsets[i], measured from pictureOrigin, lands in it. Entries 0 to 4 show the true
        // pieces and only their cells score in checkCellHit.
        for (int i = 0; i < 15; i++) {
            int dx = pieceOffsets[i].x - Layout.pictureOrigin.x;
            int dy = pieceOffsets[i].y - Layout.pictureOrigin.y;
            graphics.setClip(Layout.cursorOrigin.x + pieceWidth * gridCells[i].x,
                             Layout.cursorOrigin.y + pieceHeight * gridCells[i].y,
                             pieceWidth,
                             pieceHeight);
            graphics.drawImage(puzzleImage,
                               Layout.cursorOrigin.x + pieceWidth * gridCells[i].x -
                               dx,
                               Layout.cursorOrigin.y + pieceHeight * gridCells[i].y -
                               dy,
                               20);
            graphics.setClip(0, 0, getWidth(), getHeight());
        }
        // Cells cleared by a find are covered with emptyCellImage.
        for (int col = 0; col < Layout.gridCellCount.x; col++) {
            for (int row = 0; row < Layout.gridCellCount.y; row++) {
                if (cellRevealed[col][row] == false) {
                    graphics.drawImage(emptyCellImage,
                                       Layout.cursorOrigin.x + pieceWidth * col,
                                       Layout.cursorOrigin.y + pieceHeight * row, 20);
                }
            }
        }
        // Six vertical and four horizontal lines, one piece apart, outline the grid across a 160
        // by 78 px area starting at cursorOrigin.
        for (int i = 0; i < 6; i++) {
            graphics.setColor(0);
            graphics.drawLine(Layout.cursorOrigin.x + pieceWidth * i,
                              Layout.cursorOrigin.y,
                              Layout.cursorOrigin.x + pieceWidth * i,
                              Layout.cursorOrigin.y + 78);
        }
        for (int i = 0; i < 4; i++) {
            graphics.setColor(0);
            graphics.drawLine(Layout.cursorOrigin.x,
                              Layout.cursorOrigin.y + pieceHeight * i,
                              Layout.cursorOrigin.x + 160,
                              Layout.cursorOrigin.y + pieceHeight * i);
        }
    }

    /** Countdown preview before the pieces are hidden. */
    protected final void paintPreview(Graphics graphics) {
        // previewTicks falls by one per loop frame from 40. From 40 down to 30 only readyImage is
        // shown, and the method returns before drawing the pieces. From 29 down to 1 a countdown
        // frame and the wobbling pieces are drawn.
        if (previewTicks > 0) {
            // The click plays at ticks 29, 19 and 9, the first tick of each countdown step.
            if (previewTicks % 10 == 9 && previewTicks / 10 < 3) {
                playSound(1);
            }
            if (previewTicks / 10 >= 3) {
                graphics.drawImage(readyImage,
                                   Layout.cursorOrigin.x + 80 -
                                   30,
                                   Layout.cursorOrigin.y + 39 -
                                   12,
                                   20);
                return;
            } else {
                graphics.setClip(Layout.cursorOrigin.x + 80 -
                                 10,
                                 Layout.cursorOrigin.y + 39 -
                                 12,
                                 20, 25);
                // countdownImage is read as a strip of 20 px frames seen through a 20 by 25
                // window. previewTicks / 10 values of 2, 1 and 0 shift it by 40, 60 and 80 px,
                // exposing frames 2, 3 and 4 counted from 0.
                graphics.drawImage(countdownImage,
                                   Layout.cursorOrigin.x + 80 -
                                   20 * (4 - previewTicks / 10) -
                                   10,
                                   Layout.cursorOrigin.y + 39 -
                                   12,
                                   20);
                graphics.setClip(0, 0, getWidth(), getHeight());
            }
            for (int i = 0; i < 5; i++) {
                graphics.setColor(0);
                // shift cycles through -2 to 2 as previewTicks falls. Odd pieces move horizontally
                // and even pieces vertically, by up to 4 px. The image is drawn at pictureOrigin
                // plus the shift, so each clipped slot shows its own region displaced over the
                // unshifted copy paintSimpleGame drew. For example, at tick 25 shift is -2 and odd
                // pieces sit 4 px left.
                int shift = previewTicks % 5 - 2;
                if (i % 2 == 1) {
                    graphics.setClip(pieceSlots[i].x + 2 * shift,
                                     pieceSlots[i].y, pieceWidth, pieceHeight);
                    int offX = pieceSlots[i].x - Layout.pictureOrigin.x;
                    int offY = pieceSlots[i].y - Layout.pictureOrigin.y;
                    graphics.drawImage(puzzleImage,
                                       pieceSlots[i].x + 2 * shift - offX,
                                       pieceSlots[i].y - offY, 20);
                    graphics.setClip(0, 0, getWidth(), getHeight());
                } else {
                    graphics.setClip(pieceSlots[i].x,
                                     pieceSlots[i].y + 2 * shift,
                                     pieceWidth, pieceHeight);
                    int offX = pieceSlots[i].x - Layout.pictureOrigin.x;
                    int offY = pieceSlots[i].y - Layout.pictureOrigin.y;
                    graphics.drawImage(puzzleImage, pieceSlots[i].x - offX,
                                       pieceSlots[i].y + 2 * shift - offY, 20);
                    graphics.setClip(0, 0, getWidth(), getHeight());
                }
            }
        }
    }

    /** Paint the game screen for mode 0, advancing the timer once per second. */
    protected final void paintGame(Graphics graphics) {
        long currentTimeMillis = System.currentTimeMillis();
        // The clock advances only outside the preview and the round transition, at most one second
        // per paint. It stops at 120, which paintCounters shows as 0 seconds left.
        if (currentTimeMillis - lastTickMillis > 1000L && previewMode == false &&
            animStep == -1) {
            lastTickMillis = currentTimeMillis;
            ++elapsedSeconds;
            if (elapsedSeconds > 120) {
                elapsedSeconds = 120;
            }
        }
        graphics.drawImage(playImage, 0, 0, 20);
        // Mode 0 draws the picture twice, at pictureOrigin and at cursorOrigin. The overlay tiles
        // land on the cursorOrigin copy because layoutPieces places the slots relative to
        // cursorOrigin.
        graphics.drawImage(puzzleImage, Layout.pictureOrigin.x, Layout.pictureOrigin.y, 20);
        graphics.drawImage(puzzleImage, Layout.cursorOrigin.x, Layout.cursorOrigin.y, 20);
        paintPieces(graphics);
        graphics.setColor(0xFFFF00);
        graphics.drawRect(cursorX, cursorY, pieceWidth, pieceHeight);
        for (int i = 0; i < 5; ++i) {
            // MIDP's setColor ignores the top byte, so this is plain red.
            graphics.setColor(0xFFFF0000);
            if (pieceFound[i] == true) {
                graphics.drawRect(pieceSlots[i].x, pieceSlots[i].y, pieceWidth,
                                  pieceHeight);
                // A found piece is also outlined on the second copy of the picture, translated by
                // the distance between cursorOrigin and pictureOrigin.
                graphics.drawRect(pieceSlots[i].x - (Layout.cursorOrigin.x - Layout.pictureOrigin.x),
                                  pieceSlots[i].y - (Layout.cursorOrigin.y - Layout.pictureOrigin.y),
                                  pieceWidth, pieceHeight);
            }
        }
        // Step 0 draws nothing, so the first transition frame shows the unchanged board.
        if (animStep > 0) {
            if (flashShape % 2 == 0) {
                paintRectFlash(graphics);
            } else {
                paintArcFlash(graphics);
            }
        }
        paintCounters(graphics);
        if (screenState == 5) {
            // The game-over box covers the board with the background again, draws the final score
            // into the box, and frames the selected yes or no option.
            graphics.drawImage(playImage, 0, 0, 20);
            graphics.drawImage(gameOverImage, Layout.gameOverOrigin.x,
                               Layout.gameOverOrigin.y, 20);
            paintNumber(graphics, score, Layout.gameOverOrigin.x + 70,
                        Layout.gameOverOrigin.y + 48, 0, false);
            graphics.drawImage(againImage, Layout.againOrigin.x, Layout.againOrigin.y, 20);
            int selectX = (yesSelected ? Layout.yesNoFrames[0].x :
                           Layout.yesNoFrames[1].x);
            graphics.setColor(0xFFFF00);
            graphics.drawRect(selectX, Layout.yesNoFrames[0].y, Layout.yesNoFrameSize.x,
                              Layout.yesNoFrameSize.y);
        }
        System.gc();
    }

    /** Expanding rectangles shown between rounds. */
    protected final void paintRectFlash(Graphics graphics) {
        // rings = animStep / 5, so the transition steps 0, 4, ..., 36 give 0, 0, 1, 2, 3, 4, 4, 5,
        // 6, 7 rings. Squares are drawn from the outermost inward so each smaller one paints over
        // the larger: ring 1 white, ring 2 pale yellow, ring 3 yellow, ring 4 orange, and ring 5
        // and above a darker gold.
        int rings = animStep / 5;

        if (rings > 0) {
            for (int ring = rings; ring > 0; --ring) {
                switch (ring) {
                    case 1:
                        graphics.setColor(0x00FFFFFF);
                        break;
                    case 2:
                        graphics.setColor(0xFFFF99);
                        break;
                    case 3:
                        graphics.setColor(0xFFFF33);
                        break;
                    case 4:
                        graphics.setColor(0xFFCC00);
                        break;
                    default:
                        graphics.setColor(0xE2A80C);
                }
                // Ring r is a square of side 32r centred on (88, 90); for r = 2 it spans (56, 58)
                // to (120, 122). Once its corner would pass left of or above pictureOrigin, the
                // fixed 164 by 168 boardArea is filled instead.
                if (88 - 16 * ring >= Layout.pictureOrigin.x &&
                    90 - 16 * ring >= Layout.pictureOrigin.y) {
                    graphics.fillRect(88 -
                                      16 * ring,
                                      90 -
                                      16 * ring,
                                      2 * ring * 16,
                                      2 * ring * 16);
                } else {
                    graphics.fillRect(Layout.boardArea.x, Layout.boardArea.y, 164, 168);
                }
            }
        }
    }

    /** Expanding circles shown between rounds. */
    protected final void paintArcFlash(Graphics graphics) {
        // Uses the same ring count and colours as paintRectFlash, but draws full circles of
        // diameter 32r centred on (88, 90), with the same boardArea fill once a circle would reach
        // past pictureOrigin.
        int rings = animStep / 5;

        if (rings > 0) {
            for (int ring = rings; ring > 0; --ring) {
                switch (ring) {
                    case 1:
                        graphics.setColor(0x00FFFFFF);
                        break;
                    case 2:
                        graphics.setColor(0xFFFF99);
                        break;
                    case 3:
                        graphics.setColor(0xFFFF33);
                        break;
                    case 4:
                        graphics.setColor(0xFFCC00);
                        break;
                    default:
                        graphics.setColor(0xE2A80C);
                }
                if (88 - 16 * ring >= Layout.pictureOrigin.x &&
                    90 - 16 * ring >= Layout.pictureOrigin.y) {
                    graphics.fillArc(88 -
                                     16 * ring,
                                     90 -
                                     16 * ring,
                                     2 * ring * 16,
                                     2 * ring * 16, 0, 360);
                } else {
                    graphics.fillRect(Layout.boardArea.x, Layout.boardArea.y, 164, 168);
                }
            }
        }
    }

    /** Paint the game screen for mode 1: a countdown preview, then the grid. */
    protected final void paintSimpleGame(Graphics graphics) {
        graphics.drawImage(playImage, 0, 0, 20);
        graphics.drawImage(puzzleImage, Layout.pictureOrigin.x, Layout.pictureOrigin.y, 20);
        // During the preview only the picture and paintPreview's output appear. The grid, cursor
        // and counters are drawn once run clears previewMode.
        if (previewMode) {
            paintPreview(graphics);
        } else {
            long currentTimeMillis = System.currentTimeMillis();
            // The clock advances the same way as in paintGame, except that the preview is already
            // excluded by the enclosing branch.
            if (currentTimeMillis - lastTickMillis > 1000L && animStep == -1) {
                ++elapsedSeconds;
                lastTickMillis = currentTimeMillis;
                if (elapsedSeconds > 120) {
                    elapsedSeconds = 120;
                }
            }
            paintGrid(graphics);
            // Every unfound piece is covered by hiddenImage at its slot, while found pieces stay
            // visible. The previewMode test is always false here, because this branch runs only
            // after the preview.
            for (int i = 0; i < 5; i++) {
                if (pieceFound[i] == true || previewMode) {} else {
                    graphics.drawImage(hiddenImage, pieceSlots[i].x,
                                       pieceSlots[i].y, 20);
                }
            }
            graphics.setColor(0xFFFF00);
            graphics.drawRect(cursorX, cursorY, pieceWidth, pieceHeight);
            paintCounters(graphics);
        }
        // The transition flash is drawn over either phase.
        if (animStep > 0) {
            if (flashShape % 2 == 0) {
                paintRectFlash(graphics);
            } else {
                paintArcFlash(graphics);
            }
        }
        if (screenState == 5) {
            graphics.drawImage(playImage, 0, 0, 20);
            graphics.drawImage(gameOverImage, Layout.gameOverOrigin.x,
                               Layout.gameOverOrigin.y, 20);
            paintNumber(graphics, score, Layout.gameOverOrigin.x + 70,
                        Layout.gameOverOrigin.y + 48, 0, false);
            graphics.drawImage(againImage, Layout.againOrigin.x, Layout.againOrigin.y, 20);
            int selectX = (yesSelected ? Layout.yesNoFrames[0].x :
                           Layout.yesNoFrames[1].x);
            graphics.setColor(0xFFFF00);
            graphics.drawRect(selectX, Layout.yesNoFrames[0].y, Layout.yesNoFrameSize.x,
                              Layout.yesNoFrameSize.y);
        }
        System.gc();
    }

    /** Draw the score, round, piece-count, and time counters. */
    protected final void paintCounters(Graphics graphics) {
        paintNumber(graphics, score, Layout.scoreCounter.x, Layout.scoreCounter.y, 0, false);
        paintNumber(graphics, roundNumber, Layout.roundCounter.x, Layout.roundCounter.y, 0,
                    false);
        paintNumber(graphics, piecesRemaining, Layout.piecesCounter.x,
                    Layout.piecesCounter.y, 0, false);
        // Time shows the seconds left, 120 - elapsedSeconds. The game painters cap elapsedSeconds
        // at 120, so this stays at 0 or above during play.
        paintNumber(graphics, 120 - elapsedSeconds,
                    Layout.timeCounter.x,
                    Layout.timeCounter.y, 0, false);
    }

    /** Draw the high score table. */
    protected final void paintRanking(Graphics graphics) {
        Point rankOrigin = new Point(28, 37);
        graphics.drawImage(rankImage, rankOrigin.x, rankOrigin.y, 20);
        // Each scoreBoard row is drawn at rankOffsets[row], with one line per entry 13 px apart.
        // rankIndex maps each rank position to an index into scores, so entries appear in
        // rankIndex order. Each value is right-aligned in an eight-digit field.
        for (int row = 0; row < scoreBoard.modeCount(); row++) {
            for (int col = 0; col < scoreBoard.entryCount(); col++) {
                paintNumber(graphics,
                            scoreBoard.scores[row][scoreBoard.rankIndex[row][col]],
                            rankOrigin.x + Layout.rankOffsets[row].x,
                            rankOrigin.y + Layout.rankOffsets[row].y +
                            col * 13, 8, false);
            }
        }
    }

    /**
     * Flush pending repaints and request a new one.  Any stray exception is
     * swallowed to keep the game loop alive.
     */
    public final void refresh() {
        try {
            // serviceRepaints first waits for any paint queued by the previous call to finish,
            // then repaint queues the next one, so the loop never gets more than one frame ahead
            // of the screen.
            serviceRepaints();
            repaint();
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Render an integer as a row of digit sprites.
     */
    public final void paintNumber(Graphics graphics, int number, int x, int y,
                                  int digitCount, boolean leftPad) {
        // The number is split into decimal digits from the least significant up. Digit pos is
        // drawn in field cell digits - 1 - pos, so the value is right-aligned in a field of
        // digitCount cells, or of its own length when digitCount is 0. Cells past the number's
        // length stay blank. For example, 305 with digitCount 8 puts 5, 0 and 3 in cells 7, 6 and
        // 5.
        String text = String.valueOf(number);
        int digits = digitCount == 0 ? text.length() : digitCount;
        int remaining = number;
        if (leftPad) {
            // With leftPad, tile 10 of the digit strip is drawn in the cell just left of x.
            graphics.setClip(x - Layout.digitSize.x, y,
                             Layout.digitSize.x, Layout.digitSize.y);
            graphics.drawImage(digitImage,
                               x - Layout.digitSize.x -
                               Layout.digitSize.x * 10, y, 20);
        }
        for (int pos = 0; pos < digits; pos++) {
            int digit = remaining % 10;
            remaining /= 10;
            if (pos < text.length()) {
                // digitImage holds tiles 0 to 9 side by side. Shifting it left by digit *
                // digitSize.x under a one-cell clip shows that digit's tile.
                graphics.setClip(x + (digits - 1 - pos) * Layout.digitSize.x, y,
                                 Layout.digitSize.x, Layout.digitSize.y);
                graphics.drawImage(digitImage,
                                   x + (digits - 1 - pos) * Layout.digitSize.x -
                                   Layout.digitSize.x * digit, y, 20);
            }
        }
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    /** Play a sound unless sound is muted. */
    private final void playSound(int trackId) {
        if (soundMuted) {
            return;
        }
        soundPlayer.playTrack(trackId);
    }

    /**
     * Nudge the cursor horizontally, wrapping around the grid's
     * left/right edges.
     */
    protected final void moveCursorX(int delta) {
        // The right wrap fires only when cursorX equals cursorOrigin.x + 160 exactly, one step
        // past a last column ending at the 160 px edge. Moving left past cursorOrigin.x jumps to
        // the column whose right side is that 160 px edge.
        cursorX += delta;
        if (cursorX == 160 + Layout.cursorOrigin.x) {
            cursorX = Layout.cursorOrigin.x;
        } else if (cursorX < Layout.cursorOrigin.x) {
            cursorX = 160 - pieceWidth + Layout.cursorOrigin.x;
        }
    }

    /** Vertical movement with vertical wrapping. */
    protected final void moveCursorY(int delta) {
         // Wraps vertically the same way over the 78 px height.
         cursorY += delta;
        if (cursorY == 78 + Layout.cursorOrigin.y) {
            cursorY = Layout.cursorOrigin.y;
        } else if (cursorY < Layout.cursorOrigin.y) {
            cursorY = 78 + Layout.cursorOrigin.y - pieceHeight;
        }
    }

    /**
     * Handle FIRE in mode 1: check the cursor cell against the hidden pieces.
     */
    protected final void checkCellHit() {
        if (previewMode) {
            return;
        }
        if (gameRunning == false) {
            return;
        }
        try {
            // The cursor's pixel position becomes a grid column and row, which are compared with
            // gridCells 0 to 4, the true pieces. Decoy entries 5 to 14 are not checked, so
            // pressing on a decoy counts as a miss.
            int cellX = (cursorX - Layout.cursorOrigin.x) / pieceWidth;
            int cellY = (cursorY - Layout.cursorOrigin.y) / pieceHeight;
            boolean missed = true;
            int slot = 0;
            while (slot < 5) {
                if (cellX == gridCells[slot].x &&
                    cellY == gridCells[slot].y) {
                missed = false;
                    // Pressing on a piece already found neither scores nor counts as a miss.
                    if (pieceFound[slot] == false) {
                        pieceFound[slot] = true;
                        --piecesRemaining;
                        // Setting the cell to false makes paintGrid cover it with emptyCellImage.
                        cellRevealed[cellX][cellY] = false;
                        score += 100;
                        // feedbackTimer 5 keeps arrow keys silent for the next five loop frames,
                        // about half a second.
                        feedbackTimer = 5;
                        if (piecesRemaining > 0) {
                            playSound(3);
                        } else {
                            playSound(4);
                        }
                    }
                    break;
                } else {
                    ++slot;
                }
            }
            // A miss costs 100 points, with the score clamped at 0, and adds to wrongCount, which
            // shrinks the round's time bonus.
            if (missed == true) {
                score -= 100;
                ++wrongCount;
                if (score < 0) {
                    score = 0;
                }
                feedbackTimer = 5;
                playSound(2);
            }
            System.out.println("Score=" + score);
        } catch (Exception exception) {
            System.out.println("Error");
        }
    }

    /** Handle FIRE in mode 0: check the cursor against the piece slots. */
    protected final void checkPieceHit() {
        if (previewMode) {
            return;
        }
        if (gameRunning == false) {
            return;
        }
        // Steps through the slots until the cursor matches one; a match on a found piece ends the
        // search without scoring or penalty.
        boolean missed = true;
        System.out.println("Current=(" + cursorX + "," + cursorY + ")");
        int slot = 0;
        // A hit requires the cursor's top-left corner to equal the slot's origin exactly. This
        // only lines up when slot positions fall on cursor steps from cursorOrigin.
        while (slot < pieceSlots.length) {
            if (Math.abs(cursorX - pieceSlots[slot].x) == 0 &&
                Math.abs(cursorY - pieceSlots[slot].y) == 0) {
                missed = false;
                if (pieceFound[slot] == false) {
                    System.out.println("Good Answer");
                    pieceFound[slot] = true;
                    --piecesRemaining;
                    // A hit scores 100. The last find plays track 4 instead of track 3.
                    score += 100;
                    feedbackTimer = 5;
                    if (piecesRemaining > 0) {
                        playSound(3);
                    } else {
                        playSound(4);
                    }
                }
                break;
            } else {
                ++slot;
            }
        }
        // A miss applies the same penalty, clamp and silent-arrow period as in checkCellHit.
        if (missed == true) {
            ++wrongCount;
            score -= 100;
            if (score < 0) {
                score = 0;
            }
            feedbackTimer = 5;
            playSound(2);
        }
    }

    /** Allow arrow-key repeats in the game screen. */
    public final void keyRepeated(int keyCode) {
        // Only the arrows repeat, and only while playing, so FIRE acts once per press and the
        // menus move one step per press.
        if (screenState == 2) {
            switch (getGameAction(keyCode)) {
                case UP:
                case LEFT:
                case RIGHT:
                case DOWN:
                    keyPressed(keyCode);
                    break;
            }
        }
    }

    /**
     * General keypress dispatcher.
     */
    protected final void keyPressed(int keyCode) {
        switch (screenState) {
            // The splash ignores keys; it ends on its own timer in run.
            case 0:
            case 8:
                return;
            case 1: {
                int gameAction = getGameAction(keyCode);
                // Every menu key plays the click before its action runs.
                playSound(1);
                    handleMenuAction(gameAction);
                    return;
                }
            case 2:
                // Key codes are compared by absolute value, so a soft key reported with a negative
                // code still matches. A soft key returns to the menu with Continue (-1) selected
                // and leaves the game state in place for resuming.
                if (gameMode == 0 &&
                    (Math.abs(keyCode) == softKey1Code ||
                     Math.abs(keyCode) == softKey2Code)) {
                    menuSelection = -1;
                    screenState = 1;
                }
                if (gameMode == 1 &&
                    Math.abs(keyCode) == softKey1Code ||
                    Math.abs(keyCode) == softKey2Code) {
                    menuSelection = -1;
                    screenState = 1;
                }
                switch (getGameAction(keyCode)) {
                    case UP:
                        // The click sounds only when no hit or miss feedback is pending, and
                        // movement is blocked during the preview. The same rule applies to all
                        // four arrows.
                        if (feedbackTimer == 0 && previewMode == false) {
                            playSound(1);
                        }
                        if (previewMode == false) {
                            moveCursorY( -pieceHeight);
                        }
                        break;
                    case LEFT:
                        if (feedbackTimer == 0 && previewMode == false) {
                            playSound(1);
                        }
                        if (previewMode == false) {
                            moveCursorX( -pieceWidth);
                        }
                        break;
                    case RIGHT:
                        if (feedbackTimer == 0 && previewMode == false) {
                            playSound(1);
                        }
                        if (previewMode == false) {
                            moveCursorX(pieceWidth);
                        }
                        break;
                    case DOWN:
                        if (feedbackTimer == 0 && previewMode == false) {
                            playSound(1);
                        }
                        if (previewMode == false) {
                            moveCursorY(pieceHeight);
                        }
                        break;
                    case FIRE:
                        // FIRE goes to the check that matches the current mode.
                        if (gameMode == 0) {
                            checkPieceHit();
                        } else {
                            checkCellHit();
                        }
                        break;
                }
                return;
            case 3:
            case 6:
                // Any arrow or FIRE leaves the help and about screens.
                switch (getGameAction(keyCode)) {
                    case UP:case LEFT:case RIGHT:case DOWN:case FIRE:
                        screenState = 1;
                        break;
                }
             return;
            case 4:
                // Any key leaves the ranking.
                screenState = 1;
                return;
            case 5: {
                int gameAction = getGameAction(keyCode);
                playSound(1);
                // There are only two options, so either arrow flips the choice.
                switch (gameAction) {
                    case LEFT:
                        yesSelected = !yesSelected;
                        break;
                    case RIGHT:
                        yesSelected = !yesSelected;
                        break;
                    case FIRE:
                        // Yes starts a new game at once. No shows the ranking, clears canContinue
                        // so menu navigation no longer reaches -1, and puts the menu highlight on
                        // entry 0.
                        if (yesSelected) {
                            screenState = 2;
                            lastTickMillis = System.currentTimeMillis();
                            startGame();
                    } else {
                            screenState = 4;
                            canContinue = false;
                            menuSelection = 0;
                        }
                        break;
                }
                return;
            }
            default:
                // States without a case here open the menu on any key once loadImages has run.
                if (splashDone) {
                    screenState = 1;
                    return;
                }
                return;
        }
    }

    /**
     * Execute a game-action (UP/DOWN/LEFT/RIGHT/FIRE) on the menu screen.
     */
    protected final void handleMenuAction(int action) {
        switch (action) {
            // UP and DOWN cycle menuSelection through -1 to 6 when a game can be continued, and
            // through 0 to 6 otherwise. For example, without Continue, UP from 0 gives 6 and DOWN
            // from 6 gives 0; with Continue, DOWN from 6 gives -1 and UP from -1 gives 6.
            case UP:
                --menuSelection;
                if (canContinue) {
                    if (menuSelection < -1) {
                        menuSelection = 6;
                        return;
                    }
             } else {
                    if (menuSelection < 0) {
                        menuSelection = 6;
                        return;
                    }
                }
                break;
            case LEFT:
                // Row 1 toggles between the two game modes, and row 2 toggles sound. Changing the
                // mode drops the paused game by clearing canContinue, which hides Continue.
                if (menuSelection == 1) {
                    --gameMode;
                    if (gameMode < 0) {
                        gameMode = 1;
                    }
                    canContinue = false;
                }
                if (menuSelection == 2) {
                    soundMuted = !soundMuted;
                    return;
                }
                break;
            case RIGHT:
                if (menuSelection == 1) {
                    ++gameMode;
                    // The modulo wraps mode 1 back to 0, the mirror of LEFT's wrap from 0 to 1.
                    // Clearing canContinue has the same effect as in LEFT.
                    gameMode %= 2;
                    canContinue = false;
                }
                if (menuSelection == 2) {
                    soundMuted = !soundMuted;
                    return;
                }
                break;
            case DOWN:
                ++menuSelection;
                if (canContinue) {
                    if (menuSelection >= 7) {
                        menuSelection = -1;
                        return;
                    }
                } else {
                    menuSelection %= 7;
                    return;
                }
                break;
            case FIRE:
                activateMenuItem();
                break;
        }
    }

    /** Run the selected menu item. */
    private final void activateMenuItem() {
        // Entries 1 and 2 have no FIRE action; they change only with LEFT and RIGHT.
        switch (menuSelection) {
            case 0:
                startGame();
                // The clock is reset after startGame has loaded the picture, so loading time does
                // not count toward the first second.
                lastTickMillis = System.currentTimeMillis();
                screenState = 2;
                return;
            case -1:
                // Resuming keeps all game state. Resetting lastTickMillis makes the next tick wait
                // a full second from the resume.
                screenState = 2;
                lastTickMillis = System.currentTimeMillis();
                return;
            case 3:
                screenState = 4;
                return;
            case 4:
                screenState = 3;
                return;
            case 5:
                screenState = 6;
                return;
            case 6:
                game.destroyApp(true);
                return;
        }
    }

    /** Read the piece offsets (300 numbers separated by spaces or newlines) from a.txt. */
private final void loadGridLayout() {
        // A space (32) or newline (10) ends a number. Any other byte is folded in as byte - 48
        // when that is not negative, so bytes below '0', such as a carriage return, are skipped.
        InputStream resourceAsStream = getClass().getResourceAsStream("/a.txt");
        DataInputStream stream = new DataInputStream(resourceAsStream);
        try {
            int value = 0;
            int cellIndex = 0;
            while (cellIndex < 300) {
                byte currentByte;
                if ( (currentByte = stream.readByte()) == 32) {
                    // Number n goes to cellOffsets[n / 20][(n / 2) % 10], as x when n is even and
                    // as y when it is odd: twenty numbers per picture, or ten x,y pairs. For
                    // example, number 47 is the y of picture 2, cell 3.
                    if ( (cellIndex % 2) == 0) {
                        cellOffsets[ (cellIndex / 20)][cellIndex / 2 %
                            10].x = value;
                    } else {
                        cellOffsets[ (cellIndex / 20)][cellIndex / 2 %
                            10].y = value;
                    }
                    // Two separators in a row store a 0 and still advance, and the last number is
                    // stored only if a separator follows it.
                    ++cellIndex;
                    value = 0;
                } else if (currentByte == 10) {
                    if ( (cellIndex % 2) == 0) {
                        cellOffsets[ (cellIndex / 20)][cellIndex / 2 %
                            10].x = value;
                    } else {
                        cellOffsets[ (cellIndex / 20)][cellIndex / 2 %
                            10].y = value;
                    }
                    ++cellIndex;
                    value = 0;
                } else {
                    int digit = currentByte - 48;
                    if (digit >= 0) {
                        value = 10 * value + digit;
                    }
                }
            }
            System.out.println("");
            stream.close();

        } catch (Exception exception) {
            // If the file ends before 300 numbers, readByte throws and the remaining offsets keep
            // their previous values.
            System.out.println("Open error");
        }
    }

    /** Pick five distinct cells of the current picture and place the pieces there. */
private final void layoutPieces(int pictureSlot) {
    // Chooses five distinct cell indices from 0 to 9 by rejection, then puts each slot at that
    // cell's offset for the current pictureIndex, relative to cursorOrigin. The same index picks
    // the overlay tile in paintPieces, so tile k is drawn where cell k's offset points.
    int count = 1;
        pieceSlotIndex[0] = Math.abs(random.nextInt()) %
            10;
    while (count < 5) {
        boolean unique = true;
            int candidate = Math.abs(random.nextInt()) %
            10;
        for (int prev = 0; prev < count; prev++) {
            if (candidate == pieceSlotIndex[prev]) {
                unique = false;
                break;
            }
        }
        if (unique != false) {
            pieceSlotIndex[count] = candidate;
            count++;
        }
    }
    try {
            for (int slot = 0; slot < 5; slot++) {
                pieceSlots[slot].x = cellOffsets[pictureIndex][pieceSlotIndex[slot]].x +
                    Layout.cursorOrigin.x;
                pieceSlots[slot].y = cellOffsets[pictureIndex][pieceSlotIndex[slot]].y +
                    Layout.cursorOrigin.y;
        }
    } catch (Exception exception) {
        System.out.println("><");
    }
}

    /**
     * Begin a fresh game */
private final void startGame() {
    // Resets everything for round 1 of a new game. Both menu entry 0 and the game-over Yes call
    // this method.
    pictureIndex = Math.abs(random.nextInt()) %
        15;
    flashShape = Math.abs(random.nextInt()) %
        2;
        gameRunning = true;
        // usedPictures[0] seeds the list nextRound checks, so this picture is not repeated in
        // later rounds.
        usedPictures[0] = pictureIndex;
        // Clears the found flags and uncovers every grid cell.
        for (int i = 0; i < Layout.gridCellCount.x; i++) {
        pieceFound[i] = false;
            for (int row = 0; row < Layout.gridCellCount.y; row++) {
                cellRevealed[i][row] = true;
        }
    }
    // The old picture pair is released and a collection requested before the new pair is created.
    puzzleImage = null;
    puzzleOverlayImage = null;
    System.gc();
        int picNumber = pictureIndex + 1;
    try {
            puzzleImage = Image.createImage(
            "/images/pic" + picNumber + ".png");
            puzzleOverlayImage =
            Image.createImage(
            "/images/pic" + picNumber + "a.png");
    } catch (Exception exception) {
        System.out.println("error");
    }
    // Only the grid mode has a preview; mode 0 is playable at once.
    if (gameMode == 1) {
            previewMode = true;
    } else {
            previewMode = false;
    }
        score = 0;
        wrongCount = 0;
        roundNumber = 1;
        elapsedSeconds = 0;
    piecesRemaining = 5;
        cursorX = Layout.cursorOrigin.x;
        cursorY = Layout.cursorOrigin.y;
        feedbackTimer = 0;
        // 40 frames give about one second of the ready image (ticks 40 to 30) and three seconds of
        // countdown (29 to 1).
        previewTicks = 40;
        animStep = -1;
        // Enables menu entry -1 to resume this game.
        canContinue = true;
    // Piece size must be set first, because placePieces, shufflePieces and layoutPieces all use
    // pieceWidth and pieceHeight. shufflePieces also needs the slots from placePieces, and
    // layoutPieces needs the offsets loadGridLayout reads.
    if (gameMode == 1) {
            pieceWidth = Layout.memoryPieceSize.x;
            pieceHeight = Layout.memoryPieceSize.y;
        placePieces();
        shufflePieces();
    } else {
            pieceWidth = Layout.differenceSize.x;
            pieceHeight = Layout.differenceSize.y;
            loadGridLayout();
        layoutPieces(pictureIndex);
    }
    }

    /**
     * prepare a new round: pick a picture the player
     * has not seen yet, reload images, and reset pieces.
     */
    protected final void nextRound() {
        // Each round starts with five pieces, no misses, a full 120 seconds and the cursor back at
        // the grid origin.
        wrongCount = 0;
        piecesRemaining = 5;
        elapsedSeconds = 0;
        cursorX = Layout.cursorOrigin.x;
        cursorY = Layout.cursorOrigin.y;
        flashShape = Math.abs(random.nextInt()) % 2;

        boolean found;
        // Draws pictures until one is found outside the first roundNumber entries of usedPictures.
        // With fifteen pictures and at most five used, a fresh one always exists.
        do {
            found = true;
            int candidate = Math.abs(random.nextInt()) % 15;
            for (int prev = 0; prev < roundNumber; prev++) {
                if (candidate == usedPictures[prev]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                pictureIndex = candidate;
            }
        } while (!found);
        // Finishing round 5 raises roundNumber to 6, which ends the game: the game-over screen
        // shows and the score is submitted under gameMode. The picture drawn in that call is
        // loaded but not recorded, since usedPictures holds five entries.
        if (roundNumber < 5) {
            usedPictures[roundNumber] = pictureIndex;
        }
        ++roundNumber;
        if (roundNumber == 6) {
        screenState = 5;
        scoreBoard.submitScore(gameMode, score);
        }

        int picNumber = pictureIndex + 1;
        puzzleImage = null;
        puzzleOverlayImage = null;
        System.gc();

        try {
        puzzleImage =
            Image.createImage(
            "/images/pic" + picNumber + ".png");
        // Only mode 0 draws the overlay, so in mode 1 puzzleOverlayImage stays null.
        if (gameMode == 0) {
            puzzleOverlayImage =
                    Image.createImage(
                        "/images/pic" + picNumber + "a.png");
            }
        } catch (Exception exception) {
            System.out.println("");
        }

    // Mode 1 places new slots, builds new decoys and grid cells, and uncovers every cell. Mode 0
    // reuses the offsets read at startGame and only picks new cells.
    if (gameMode == 1) {
            placePieces();
            shufflePieces();
        for (int col = 0; col < Layout.gridCellCount.x; col++) {
                for (int row = 0; row < Layout.gridCellCount.y; row++) {
                    cellRevealed[col][row] = true;
                }
            }
        } else {
            layoutPieces(pictureIndex);
        }

        for (int i = 0; i < 5; i++) {
            pieceFound[i] = false;
        }
        // The preview restarts for mode 1, and mode 0 is playable at once, as in startGame.
        previewTicks = 40;
    if (gameMode == 1) {
            previewMode = true;
    } else {
            previewMode = false;
    }
    }

    /**
     * Main game loop executed on a background thread.
     * Cycles at roughly 10 frames per second based on current screenState.
     */
    public final void run() {
        // time is an absolute schedule: each frame adds 100 ms and sleeps until that moment, so
        // frames stay about 100 ms apart without drift, and a late frame sleeps 0.
        long time = System.currentTimeMillis();
        Thread current = Thread.currentThread();
        while (current == gameThread) {
            switch (screenState) {
                case 0:
                    {
                        // In the splash state elapsedSeconds counts loop frames, not seconds.
                        ++elapsedSeconds;
                        // The first pass paints the splash, starts track 0 and loads every image
                        // on this thread.
                        if (menuImage == null) {
                            refresh();
                            playSound(0);
                            loadImages();
                            splashDone = true;
                        }
                        // After 50 frames, about five seconds, the splash image is released and
                        // the menu is shown, with the counter reset to 0.
                        if (splashDone && splashImage != null &&
                            elapsedSeconds == 50) {
                            elapsedSeconds = 0;
                            screenState = 1;
                            splashImage = null;
                        }
                    }
                    break;
                case 1:
                    refresh();
                    break;
                case 2:
                    try {
                        // Counts down the silent-arrow period started by a hit or miss.
                        if (feedbackTimer > 0) {
                            --feedbackTimer;
                        }
                        // The round is over once all five pieces are found. The bonus is (5 -
                        // wrongCount) * 2 * the seconds left. For example, 2 misses after 30 s
                        // gives 3 * 2 * 90 = 540, and 5 or more misses give no bonus.
                        if (piecesRemaining == 0) {
                            gameRunning = false;
                            if (wrongCount < 5) {
                                score += (5 - wrongCount) * 2 * (120 - elapsedSeconds);
                            }
                            // Plays the transition synchronously on this thread with animStep 0,
                            // 4, ..., 36, one step per frame. gameRunning stays false, so FIRE
                            // presses are ignored until nextRound has set up the next round.
                            for (int step = 0; step < 40;
                                 step += 4) {
                                animStep = step;
                                refresh();
                                // The animation's sleeps also advance time, so the outer schedule
                                // stays aligned after the transition.
                                time += 100L;
                                Thread.sleep(Math.max(0L, time - System.currentTimeMillis()));
                            }
                            // nextRound runs before animStep and gameRunning are restored, so no
                            // paint or FIRE sees a half-built round. In the last round it switches
                            // screenState to 5.
                            nextRound();
                            animStep = -1;
                            gameRunning = true;
                        }
                        // The preview ends when previewTicks reaches 0. In mode 0 previewMode is
                        // already false, so this countdown has no visible effect there.
                        if (previewTicks > 0) {
                            --previewTicks;
                        } else {
                            previewMode = false;
                        }
                        refresh();
                        }
                        catch (Exception exception) {
                            System.out.println("Run time errer");
                        }
                    break;
                case 3:
                    refresh();
                    break;
                case 4:
                    refresh();
                    break;
                case 5:
                    refresh();
                    break;
                case 6:
                    refresh();
                    break;
                default:
                    break;
            }
            try {
              time += 100L;
              frameDelayMillis =
                Math.max(0L, time - System.currentTimeMillis());
                Thread.sleep(frameDelayMillis);
            }
            catch (InterruptedException exception) {
                // An interrupted sleep only moves on to the next frame.
                ;
            }
        }
    }
}
