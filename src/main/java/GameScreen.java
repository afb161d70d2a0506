/*
 * Runs one pinball table screen: it reads a level resource into tiles, decoration rows, game
 * objects and line-segment collision geometry, then plays it. In play, each update moves the
 * camera, runs five physics substeps that move the ball against segments, flippers and solid
 * actors, and sends every hit through runEvent and applyEvent, which score, freeze, count and
 * chain objects. The mode byte chooses the behaviour: 4 loads, 5 and 7 tour the camera, 0 and 2
 * play, and 8 and 9 enter and leave the bonus room. Entering and leaving the bonus room swaps the
 * entity lists, decorations and geometry between primary and alternate sets. The effect slots in
 * explosions and flashes are static arrays shared by every caller. findCollision saves the
 * GameData closest-point results of its best hit and writes them back so that handleCollisions
 * reads them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class GameScreen implements Tickable {

    /**
     * Supplies beginLoad, endLoad and reportResult around loading and at the end of a game.
     */
    private GameCore core;

    /**
     * Current screen mode. 0 and 2 are play, 3 snaps the camera and turns into 2, 4 loads the
     * level, 5 and 7 tour the camera along waypoints, 8 enters and 9 leaves the bonus room, and 10
     * moves the demo on. Mode 6 is left out of the key checks at the top of update and out of the
     * flag that enterMode sets.
     */
    private byte mode;

    // 10 slots of 5 ints: id, anim state, x, y, group
    public static int[] explosions = null;

    // 10 slots of 4 ints: value, ticks left, x, y
    public static int[] flashes = null;

    /**
     * Raised by runEvent actions 3 and 17. Each time it crosses a multiple of one million, a ball
     * is added.
     */
    public int score;
    /**
     * Byte counter set by event action 20 and raised by action 19. notifyResult reports it next to
     * the score when GameCore.inGame is false. Because it is a byte, values above 127 wrap.
     */
    public byte pendingCount;
    /**
     * Starts at 2 in loadLevel. loseBall spends one while any remain and reports the result once
     * it is 0. Key 4096 adds one, up to 6.
     */
    public byte ballsLeft;
    public SpriteSheet[] flashDigitSprites;
    public SpriteSheet[] digitSprites;
    public SpriteSheet roomFrame;
    /**
     * Set at the start of loadLevel, so the load in mode 4 runs only once per screen.
     */
    public boolean loaded = false;
    /**
     * Table variant 0, 1 or 2. It selects resource ids, the world size pair in worldSizes, the
     * cell resource and the bonus room rules.
     */
    public byte variant;
    public int levelId;
    /**
     * Only bit 4 is touched here: enterMode sets it after any switch that does not end in mode 6.
     */
    public int flags = 0;
    public SpriteSheet[] plungerSprites;
    public SpriteSheet plungerStemSprite;
    public SpriteSheet iconA;
    public SpriteSheet iconB;
    public byte lastKey = -1;
    public byte subState = 0;
    /**
     * Shared tick counter with several uses: the charge limit of a launcher interactor that is not
     * the ball, the revive period in bonus variant 1, and the boss wait in bonus variant 2.
     * placeOnLauncher sets it back to 0.
     */
    public int timer;
    /**
     * The value 128 marks the single substep in which applyForces adds a nudge. applyForces then
     * lowers it to 127, and updateKeys counts it down to 0 before key 32 can start it again.
     */
    public short cooldown = 0;
    public static boolean soundOn = false;
    public static boolean vibrate = false;
    /**
     * Ticks the plunger has been pulled during a launch. paintLauncher adds its scaled value to
     * the plunger's y position, and updateInteractor sets it back to 0 when the launcher is freed.
     */
    public int plungerTravel;
    /**
     * Turned on by the first drop after a launch for a 7-second countdown. While it is on,
     * loseBall keeps the ball count and shows a message instead.
     */
    public boolean ballSaverOn;
    /**
     * Key mask passed to GameCore.keyHeld for the left flippers. setMode adds bit 0x10, the launch
     * key, in mode 0 and removes it in modes 2 and 3, so during a launch that key drives only the
     * plunger.
     */
    public int leftFlipperKeys = 1300;
    public int rightFlipperKeys = 2584;
    /**
     * Remaining countdown in milliseconds. It is shared by the ball saver and the bonus room
     * timer, and paintHud shows it in whole seconds.
     */
    public int countdown;
    public boolean countdownRunning;
    /**
     * Wall-clock time of the last countdown tick when GameCore.realTime is set. Zero means the
     * next tick only samples the clock.
     */
    public static long lastTick = 0L;
    /**
     * Fixed-point world position the camera heads for while followTarget is null, such as a tour
     * waypoint.
     */
    public int targetX;
    public int targetY;
    /**
     * When non-null, the camera follows this actor's position instead of targetX and targetY.
     */
    public Enemy followTarget;
    /**
     * Flat pairs of fixed-point x and y that the tour cycles through. loadLevel fills it with the
     * four world corners.
     */
    public int[] waypoints;
    public int waypointIndex;
    /**
     * View origin in screen pixels: scrollX and scrollY shifted right by 10.
     */
    public int viewX;
    public int viewY;
    /**
     * Camera position in screen-scaled fixed point, moved each tick by velX and velY.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Fixed-point world coordinate below which the camera does not scroll. In the bonus room it is
     * the room origin, which also serves as the left and top wall for the ball.
     */
    public int boundMinX;
    public int boundMinY;
    public int velX = 0;
    public int velY = 0;
    /**
     * False once the camera has stopped or been clamped horizontally, true while it still moves
     * vertically. The tour treats false as having arrived at a waypoint.
     */
    public boolean scrolling;
    /**
     * Wrapped lines of the message on screen, or null when no message is shown.
     */
    public String[] messageLines;
    public int messageStartTick = -1;
    public int messageDuration;
    public int messageY;
    /**
     * Pixel x of the reveal edge as the message sweeps in from the left, advanced by messageStep
     * each tick.
     */
    public int messageReveal;
    public int messageStep;
    public byte messageGlyphs;
    /**
     * Height of the score strip at the top of the screen. The play area is drawn below it and
     * clipped to it.
     */
    public int hudHeight;
    /**
     * Frame slot of the main tile layer. It comes from nameHandles, so it points at a level frame
     * slot.
     */
    public byte tileSetIndex;
    public byte tileCols;
    public short tileOffsetX;
    public short tileOffsetY;
    /**
     * Tile frame indices, row-major with tileCols per row. -1 means an empty cell.
     */
    public byte[] tileData;
    public byte tileSetIndexB;
    public byte tileColsB;
    public byte tileRowsB;
    public short tileOffsetXB;
    public short tileOffsetYB;
    public byte[] tileDataB;
    /**
     * Count of objects in the entities array that buildEntityIndex scans.
     */
    public int actorCount = 0;
    /**
     * Up to two type 29 door actors. loseBall unfreezes them.
     */
    public Enemy[] doors;
    /**
     * Objects of the active table, or of the bonus room while inside it. Event ids lead to an
     * index here through entityIndex.
     */
    public GameObject[] entities;
    /**
     * Actors from entities with a category other than -1. handleCollisions tests them against the
     * ball.
     */
    public Enemy[] solidActors;
    /**
     * Objects whose update runs each tick, built by buildEntityIndex.
     */
    public GameObject[] updatables;
    /**
     * Main table lists kept while the bonus room's lists are active. Mode 9 puts them back.
     */
    public GameObject[] savedEntities;
    public Enemy[] savedSolids;
    public GameObject[][] savedLayers;
    /**
     * Objects drawn per layer. The player's group picks the layer the ball is drawn in.
     */
    public GameObject[][] entityLayers = new GameObject[4][];
    /**
     * Per layer, a flat list of 5-short decoration rows read by paintDecorations.
     */
    public short[][] decorations = new short[4][];
    public short[][] savedDecorations;
    public short[][] roomDecorations = new short[4][];
    /**
     * Maps an object's eventId to its index in entities. It is rebuilt whenever entities is
     * replaced.
     */
    public int[] entityIndex = null;
    public GameObject[] roomEntities;
    public Enemy[] roomSolids;
    public GameObject[] roomLayer1Entities;
    /**
     * Size of the active play area in unscaled world pixels. It bounds vertical scrolling, sizes
     * the cell grid and places the tour corners.
     */
    public int worldW;
    public int worldH;
    /**
     * Horizontal and vertical scroll limits in screen pixels, derived from the world size through
     * scaleView.
     */
    public int scrollLimitX;
    public int scrollLimitY;
    /**
     * The bonus room record read from a type 109 object: position, size, entry anchor id and
     * countdown.
     */
    public Enemy bonusRoom;
    /**
     * True between entering (mode 8) and leaving (mode 9) the bonus room. Many checks use it to
     * choose room behaviour.
     */
    public boolean inBonusRoom;
    public boolean exitOpen;
    /**
     * Boss state in bonus variant 2: -1 idle, 0 sliding in, 1 aiming, 2 fired, 3 retracting.
     */
    public int bossPhase;
    /**
     * Fixed-point x offsets of the boss's two drawn parts from the room's left or right edge.
     * updateBonus slides them in and out.
     */
    public int bossOffsetA;
    /**
     * Fixed-point y of the boss inside the room, or -1 while no boss is out.
     */
    public int bossTargetY;
    public int bossSide;
    public int bossOffsetB;
    public int bossRangeA;
    public int bossRangeB;
    public int bossRangeC;
    /**
     * eventId of the type 22 entrance actor, or -1. resetRoomEntrance uses it.
     */
    public int roomEntranceId = -1;
    public boolean hasTimer;
    /**
     * Height in pixels of the fill painted over the room down to the gate row.
     */
    public int mapHorizon;
    /**
     * True while the ball is above the gate row in bonus variant 2. The ball is then drawn as the
     * iconB overlay.
     */
    public boolean ballAboveGate;
    public int savedScrollLimitX;
    public int savedScrollLimitY;
    /**
     * Width and height in pixels of the window the camera centres on: 130 x 140 inside the bonus
     * room, otherwise the full screen under the HUD.
     */
    public int viewW;
    public int viewH;
    /**
     * Raw resource blobs that loadResources holds during loading. unloadResources drops them
     * again.
     */
    public static byte[][] resourceBlobs;
    // low byte: width, high byte: height
    public static final int[] spriteSizes = new int[]{
        -1, 7448, 6425, 12848, 6168, 3084, 4624, 1028, 14159,
        8281, 17967};
    /**
     * One SpriteSheet per sheet index used in spriteLayout, loaded on first use.
     */
    public SpriteSheet[] spriteCache;
    /**
     * Scenery placements taken from GameCanvas.spawnData, four ints each: screen x, screen y,
     * transform and sheet index.
     */
    public int[] spriteLayout;
    /**
     * Height of frame 1. paintLauncher uses half of it to trim the drawn bar.
     */
    public int barHeight;
    /**
     * Width and height pairs per variant, read at variant << 1 and (variant << 1) + 1.
     */
    public static final short[] worldSizes = new short[]{
        321, 519, 331, 544, 321, 521};
    /**
     * Number of tile sections read so far. The first fills the main layer, the second the B layer,
     * and any later ones are discarded.
     */
    public int tileLoads = 0;
    /**
     * Frame slot range for level names: names start at slot 10, after the ten fixed frames loaded
     * by loadLevel.
     */
    public static int tableBase;
    public static int tableEnd;
    public static int tableCursor;
    /**
     * Maps a stored name slot byte to the frame slot that holds that name's frames. It exists only
     * while loadLevelTables runs.
     */
    private static int[] nameHandles;
    public static boolean initialised = true;
    public boolean redraw;
    /**
     * The ball. Every physics, collision and event method here acts on this object.
     */
    public Player player;
    /**
     * The object sitting on the launcher, or null. updateInteractor drives it through launchStage.
     */
    public Player interactor;
    /**
     * Set by bumper and flipper hits. The next applyForces adds impulse to the ball's force, and
     * integrate clears it.
     */
    public boolean impulsePending;
    public byte vibrateCooldown;
    public Vector2 impulse = new Vector2();
    /**
     * Fixed-point start x, y and end x, y of the launcher piece. The ball is placed at the end
     * point.
     */
    public int[] launcherLine = new int[4];
    public Vector2 launchDirection;
    public int launcherLength;
    /**
     * A move request. The next applyForces adds launchDirection scaled by pendingWeight to the
     * force.
     */
    public int pendingWeight;
    public boolean pendingMove;
    /**
     * Four shorts per piece: start x, start y, end x, end y in world pixels, at offset piece << 2.
     * Within a segment each piece starts where the previous one ends.
     */
    public short[] pointXY;
    /**
     * Bits per piece: 1 rail, 2 drain line, 4 flipper, 8 linked actor, 0x10 launcher, 0x20 no
     * gravity or friction, 0x40 event trigger, 0x100 layered rail, 0x200 kicker, 0x400 upper
     * group, 0x800 rail that can be entered at either end.
     */
    public short[] pointFlags;
    /**
     * Unit normal of each piece in fixed point. Flipper pieces have theirs rewritten each substep
     * by updateFlippers.
     */
    public Vector2[] pointNormals;
    /**
     * Per segment, the pointXY offsets of its first piece and of the last short of its last piece.
     * findSegment searches them.
     */
    public int[] segmentRanges;
    /**
     * Per segment, an int array whose layout depends on the segment kind, such as an actor id, a
     * segment kind, or kind plus event id and action. It is null for kinds without data.
     */
    public int[][] segmentData;
    /**
     * pointXY offset of each flipper's piece, in flipper order.
     */
    public int[] flipperOffsets;
    /**
     * Five tip positions per flipper. Index 0 is the resting piece end and index 4 the most raised
     * pose.
     */
    public Vector2[][] flipperTips;
    /**
     * Per flipper and pose, five unit directions. Index 2 is the face normal and the others are
     * tilted by -20, -7, 7 and 20 degrees.
     */
    public Vector2[][][] flipperNormals;
    /**
     * Per flipper, the eventId of the actor drawn for it. It is read as a short and cut to a byte.
     */
    public byte[] flipperActorIds;
    /**
     * Bit i set means flipper i belongs to that side, as decided by the sign of its sweep.
     */
    public int leftFlipperMask;
    public int rightFlipperMask;
    /**
     * Primary table geometry, stored by readPoints when the section's level index is 0.
     * selectGeometry(true) copies it into the working fields.
     */
    public short[] savedPointXY;
    public short[] savedPointFlags;
    public Vector2[] savedPointNormals;
    public int[] savedSegmentRanges;
    public int[][] savedSegmentData;
    public int[] savedFlipperOffsets;
    public Vector2[][] savedFlipperTips;
    public Vector2[][][] savedFlipperNormals;
    public byte[] savedFlipperActorIds;
    public int savedLeftFlipperMask;
    public int savedRightFlipperMask;
    /**
     * Alternate geometry for the bonus room, stored by readPoints when the level index is -2.
     * selectGeometry(false) copies it in when it exists.
     */
    public short[] altPointXY;
    public short[] altPointFlags;
    public Vector2[] altPointNormals;
    public int[] altSegmentRanges;
    public int[][] altSegmentData;
    public int[] altFlipperOffsets;
    public Vector2[][] altFlipperTips;
    public Vector2[][][] altFlipperNormals;
    public byte[] altFlipperActorIds;
    public int altLeftFlipperMask;
    public int altRightFlipperMask;
    /**
     * True while the flipper key is down and that side's flippers were started by this press. It
     * turns false on release, and the pose then runs back.
     */
    public boolean leftHeld;
    public boolean rightHeld;
    /**
     * Swing counter of the left or right flippers: it rises to 7 while held and falls below 0 on
     * release. Values from 5 up draw pose 4.
     */
    public byte leftFlipperPose;
    public byte rightFlipperPose;
    /**
     * Bit 2 is set while the left flippers are still rising and bit 4 while the right ones are.
     * Only a rising flipper kicks the ball.
     */
    public byte risingFlippers;
    /**
     * Flippers whose geometry updateFlippers still moves. A side's bits are cleared once its pose
     * has fully returned.
     */
    public int activeFlippers;
    /**
     * Camera tour trigger: -1 idle, -2 armed by a flipper contact, and positive while counting
     * down to mode 7. Any substep without a hit sets it back to -1.
     */
    public byte tourDelay;
    /**
     * Piece hit in the last collision substep, or -1.
     */
    public int lastHitSegment = -1;
    /**
     * Squared fixed-point distance from the ball to the best piece found by findCollision.
     */
    public int hitDistance;
    /**
     * Index of the flipper whose piece was hit last. It is left unchanged when no flipper offset
     * matches.
     */
    public int hitFlipper;
    /**
     * Cell grid of the primary geometry. selectGeometry copies it into cellW, cellH and cells.
     */
    public short savedCellW;
    public short savedCellH;
    public byte[][] savedCells;
    public short altCellW;
    public short altCellH;
    public byte[][] altCells;
    /**
     * Width and height in world pixels of one broad-phase cell. The grid has 10 columns and 12
     * rows, and each cell lists the pieces that may touch it.
     */
    public short cellW;
    public short cellH;
    public byte[][] cells;

    /**
     * Starts in mode 4, so the first update loads the level.
     */
    public GameScreen(GameCore core, byte variant, int levelId) {
        this.core = core;
        this.variant = variant;
        this.levelId = levelId;
        setMode(4);
    }

    /**
     * Loads the launcher graphics. The plunger sheet is split into two columns, one for charging
     * and one for firing. The icons are used only by variant 2.
     */
    public void loadSprites() {
        plungerStemSprite = new SpriteSheet(131075);
        plungerSprites = new SpriteSheet(131076).splitColumns(2);
        if (variant == 2) {
            iconA = new SpriteSheet(131074);
            iconB = new SpriteSheet(131073);
        }
    }

    public void requestRedraw() {
        redraw = true;
    }

    /**
     * The check reads this.mode after setMode has returned. A switch such as 8 that ends in
     * setMode(0) is therefore judged by its final mode.
     */
    public void enterMode(byte mode, byte arg1) {
        setMode(mode);
        if (this.mode != 6) {
            flags |= 4;
        }
    }

    /**
     * Sets the mode and runs its entry actions. Modes 3, 8 and 9 end by switching again, so the
     * stored mode after the call differs from the argument.
     */
    public void setMode(int mode) {
        this.mode = (byte) mode;

        switch (this.mode) {
        case 0:
            // Play begins with the tour idle, and the launch key bit is added to both flipper
            // masks.
            tourDelay = -1;
            leftFlipperKeys |= 0x10;
            rightFlipperKeys |= 0x10;
            break;
        case 3:
            // Snaps the camera onto its target, then drops into the mode 2 setup below.
            scrollToTarget(true);
            this.mode = 2;
        case 2:
            leftFlipperKeys &= ~0x10;
            rightFlipperKeys &= ~0x10;
            break;
        // Entering the room does nothing if the ball is already inside. In every case the mode
        // ends as 0.
        case 8:
            if (!inBonusRoom) {
                roomFrame = new SpriteSheet(-1);
                if (roomFrame.image == null) {
                    roomFrame = null;
                }
                // Releases the primary table's flippers while its masks and entity index are still
                // active.
                resetFlippers();
                boundMinX = bonusRoom.position.posX;
                boundMinY = bonusRoom.position.posY;
                savedScrollLimitX = scrollLimitX;
                savedScrollLimitY = scrollLimitY;
                // Scroll limits become the room's right and bottom edges in screen pixels. The old
                // limits are saved for mode 9. worldW and worldH become the room's size measured
                // from the world origin.
                scrollLimitX = scaleView((boundMinX >> 10) + bonusRoom.width, false);
                scrollLimitY = scaleView((boundMinY >> 10) + bonusRoom.height, false);
                worldW = unscaleView(scrollLimitX, false);
                worldH = unscaleView(scrollLimitY, false);
                // Drops the ball off any rail of the old geometry before the segment indices
                // change meaning.
                player.segment = -1;
                resetRoomEntrance();
                savedEntities = entities;
                savedSolids = solidActors;
                entities = roomEntities;
                solidActors = roomSolids;
                savedLayers = entityLayers;
                // Three empty layers. Layers 0 and 1 are filled with the room's objects and layer
                // 2 stays empty, so paint draws nothing for layer 3 while inside.
                entityLayers = new GameObject[3][0];
                entityLayers[0] = roomEntities;
                entityLayers[1] = roomLayer1Entities;
                savedDecorations = decorations;
                decorations = roomDecorations;
                actorCount = entities.length;
                // Rebuilds entityIndex and updatables for the room's objects, which the event and
                // update code use from here on.
                buildEntityIndex();
                // A room countdown of -1 means no timer. startCountdown still runs, and
                // updateBonus checks hasTimer before ticking.
                hasTimer = bonusRoom.countdown > -1;
                startCountdown(bonusRoom.countdown);
                inBonusRoom = true;
                // Switches to the alternate geometry before resetFlippers, so the room's flipper
                // masks are the ones reset.
                selectGeometry(false);
                resetFlippers();
                // With an anchor id, the ball starts 12 units right and below the anchor and moves
                // along the anchor's heading. A negative heading picks a random angle from 0 to
                // 359.
                if (bonusRoom.targetId > -1) {
                    player.velocity.setXY(0, 0);
                    player.force.setXY(0, 0);
                    Enemy anchor = (Enemy) entities[entityIndex[bonusRoom.targetId]];
                    player.position.setXY(anchor.position.posX + 12288, anchor.position.posY + 12288);
                    int angle = anchor.heading;
                    if (angle < 0) {
                        angle = GameCore.randomBelow(360);
                    }
                    int radius = GameData.fixedMultiply(15360, 15360);
                    player.velocity.setXY(GameData.fixedMultiply(GameData.sine(angle), radius), GameData.fixedMultiply(GameData.cosine(angle), radius));
                } else {
                    // Without an anchor, the ball is placed at the centre of the room. width << 9
                    // is half the width in fixed point, so a width of 200 gives 100 units.
                    player.position.setXY(boundMinX + (bonusRoom.width << 9), boundMinY + (bonusRoom.height << 9));
                }
                if (variant == 1) {
                    // Variant 1 revives frozen actors: the first after 10 ticks, then every 7, in
                    // updateBonus.
                    timer = 10;
                } else if (variant == 2) {
                    // mapHorizon is the screen-unit height from the top of the room to the gate
                    // row stored in roomDecorations[1][2].
                    mapHorizon = scaleView((roomDecorations[1][2] << 10) - bonusRoom.position.posY, true) >> 10;
                    exitOpen = false;
                    player.setState((short) 0);
                    player.visible = true;
                    // Variant 2 shows the ball and arms the boss: it appears once timer has
                    // counted 4 ticks down to 0.
                    timer = 4;
                    this.bossTargetY = -1;
                }
                clearMessage();
                scrollToTarget(true);
            }
            setMode(0);
            break;
        // Leaving the room: outside it, this only picks the next play mode.
        case 9:
            if (inBonusRoom) {
                roomFrame = null;
                resetFlippers();
                boundMinX = 0;
                boundMinY = 0;
                scrollLimitX = savedScrollLimitX;
                scrollLimitY = savedScrollLimitY;
                worldW = unscaleView(scrollLimitX, false);
                worldH = unscaleView(scrollLimitY, false);
                inBonusRoom = false;
                exitOpen = false;
                clearCountdown();
                // Runs before the lists are swapped back, so it resets the room's own objects for
                // the next visit: actors are shown again in phase 0, and type 100 counters return
                // to stepStart.
                for (int i = 0; i < entities.length; i++) {
                    if (entities[i].type < 100) {
                        Enemy enemy = (Enemy) entities[i];
                        enemy.frozen = false;
                        enemy.phase = 0;
                        enemy.stopAnim();
                    } else if (entities[i].type == 100) {
                        entities[i].stepIndex = entities[i].stepStart;
                    }
                }
                entities = savedEntities;
                solidActors = savedSolids;
                savedEntities = null;
                entityLayers = savedLayers;
                savedLayers = null;
                actorCount = entities.length;
                decorations = savedDecorations;
                savedDecorations = null;
                // The primary geometry and index must be back before resetFlippers, because
                // setFlipperActors resolves flipperActorIds through entityIndex.
                selectGeometry(true);
                buildEntityIndex();
                resetFlippers();
                clearMessage();
                // The ball goes back on the launcher, and mode 3 snaps the camera to it.
                placeOnLauncher(player);
                setMode(3);
                break;
            }
            // Outside the room, a pending launch gets the camera snap of mode 3, otherwise plain
            // play.
            if (interactor != null) {
                setMode(3);
                break;
            }
            setMode(0);
            break;
        case 10:
            GameData.setDemoStage(3);
            break;
        default:
            break;
        }
    }

    /**
     * Resets the entrance actor and its partner, found by the entrance's targetId: the entrance
     * returns to phase 0, and the partner is shown with no delay pending. In variant 0 the event
     * sent to id 93 runs action 7, which resets that object's step counter to stepStart unless the
     * object is a type 101 or 106 that passes the event on.
     */
    public void resetRoomEntrance() {
        if (roomEntranceId > -1) {
            Enemy enemy = (Enemy) entities[entityIndex[roomEntranceId]];
            enemy.phase = 0;
            enemy.stopAnim();
            Enemy partner = (Enemy) entities[entityIndex[enemy.targetId]];
            partner.stopAnim();
            partner.frozen = false;
            partner.delayTicks = -1;
            if (variant == 0) {
                runEvent(93, 7, -1, true);
            }
        }
    }

    /**
     * Marks every flipper active at pose 0, so updateFlippers writes the resting tip and normal
     * into pointXY. Both held flags are then cleared and the flipper actors are set to frame 0, so
     * on the next ticks the poses run below 0 and the bits leave activeFlippers.
     */
    public void resetFlippers() {
        activeFlippers = rightFlipperMask | leftFlipperMask;
        leftFlipperPose = 0;
        rightFlipperPose = 0;
        updateFlippers();
        rightHeld = false;
        setFlipperActors(rightFlipperMask, false);
        leftHeld = false;
        setFlipperActors(leftFlipperMask, false);
    }

    /**
     * One tick. During play it runs the cheat keys, the current mode's logic and the message
     * sweep. Physics runs only in modes 0 and 2.
     */
    public void update() {
        if (mode != 4 && mode != 6 && GameCore.inGame) {
            // Key 4096 adds a ball, up to 6. Key 16384 sends event action 23, which enters the
            // bonus room, while the ball is outside it and in state 0.
            if (GameCore.keyPressed(4096) && ballsLeft < 6) {
                ballsLeft++;
                redraw = true;
            }
            if (!inBonusRoom && GameCore.keyPressed(16384) && player.state == 0) {
                runEvent(0, 23, -1, false);
            }
        }
        switch (mode) {
        case 0:
            // Mode 0 checks the demo and the ball saver countdown, then falls through into the
            // mode 2 work. The bonus room timer is ticked in updateBonus instead.
            if (GameData.isDemoActive() && GameCore.canStart()) {
                enterMode((byte) 10, (byte) 1);
                return;
            }
            if (countdownRunning && !inBonusRoom && !tickCountdown()) {
                ballSaverOn = false;
            }
        case 2:
            // The camera moves before the physics substeps. The world check after updateLoop
            // matters because loseBall can end the game during a substep.
            scrollToTarget(false);
            updateLoop();
            if (GameCore.world != this) {
                // the last ball ended the game, and GameCore has released this table
                return;
            }
            updatePlayerState();
            updateAll();
            if (interactor != null && interactor.launchStage > -1) {
                updateInteractor();
            }
            if (inBonusRoom) {
                updateBonus();
            }
            // When the armed tour count reaches 0, mode 7 starts and the camera leaves the ball
            // for the first corner.
            if (!inBonusRoom && tourDelay > 0) {
                tourDelay--;
                if (tourDelay == 0) {
                    setMode(7);
                    waypointIndex = 0;
                    setFollowTarget(null);
                    setTarget(waypoints[waypointIndex << 1], waypoints[(waypointIndex << 1) + 1]);
                }
            }
            break;
        case 4: {
            GameCore.keyPressed(64);
            // Loading happens in one tick, between core.beginLoad and core.endLoad. It then enters
            // mode 5, whose tour ends with key 16.
            if (!loaded) {
                core.beginLoad();
                loadLevel();
                enterMode((byte) 5, (byte) 0);
                GameCanvas.dispatchAction(4, 1 + variant);
                core.endLoad();
            }
            break;
        }
        case 5:
        case 7:
            // When the camera has arrived, it moves to the next corner. With four pairs, the index
            // cycles 0, 1, 2, 3, 0.
            if (!scrolling) {
                waypointIndex = (waypointIndex + 1) % (waypoints.length >> 1);
                setTarget(waypoints[waypointIndex << 1], waypoints[(waypointIndex << 1) + 1]);
            }
            // Shift 4 moves the camera a sixteenth of the distance per tick, capped at
            // scaleView(15360), about 11 pixels: slower than scrollToTarget.
            scrollToTargetWithShift(false, 4);
            updateAll();
            if (mode == 5) {
                if (GameCore.keyPressed(16)) {
                    setFollowTarget(player);
                    setMode(2);
                    GameCore.endTransition();
                }
                break;
            }
            // The idle tour in mode 7 lasts only while a flipper key mask is held. Once both are
            // released, play and the follow camera resume.
            if (!GameCore.keyHeld(2584) && !GameCore.keyHeld(1300)) {
                setMode(0);
                setFollowTarget(player);
                scrollToTarget(true);
            }
            break;
        default:
            break;
        }

        updateMessage();
    }

    /**
     * Bonus room tick: when the countdown runs out the ball leaves the room, and the variant rules
     * run.
     */
    public void updateBonus() {
        if (hasTimer && !tickCountdown()) {
            enterMode((byte) 9, (byte) 1);
        }
        if (variant == 1) {
            // Variant 1: every 7 ticks, the first frozen object in entities, if any, is shown
            // again. It is placed at a random point around the spot half-way across and a third of
            // the way down the room. Both random offsets use a quarter of the room width.
            timer--;
            if (timer == 0) {
                timer = 7;
                Enemy found = null;
                for (int i = 0; i < entities.length; i++) {
                    if (entities[i].frozen) {
                        found = (Enemy) entities[i];
                        break;
                    }
                }
                if (found != null) {
                    int spanX = bonusRoom.width << 10;
                    int spanY = bonusRoom.height << 10;
                    int baseX = bonusRoom.position.posX + (spanX >> 1);
                    int baseY = bonusRoom.position.posY + spanY / 3;
                    found.position.posX = baseX + GameCore.randomSigned(spanX >> 2);
                    found.position.posY = baseY + GameCore.randomSigned(spanX >> 2);
                    // The screen position is refreshed here because the position was changed
                    // directly.
                    found.screenPos.setXY(scaleView(found.position.posX, true) >> 10, scaleView(found.position.posY, true) >> 10);
                    found.frozen = false;
                }
            }
        }
        if (variant == 2) {
            // Variant 2: on every 20th frame, up to entities.length random picks look for a frozen
            // actor and show the first one found. This can show nothing even when frozen actors
            // exist.
            if (GameCore.frameCount % 20 == 0) {
                for (int i = 0; i < entities.length; i++) {
                    GameObject pick = entities[GameCore.randomBelow(entities.length)];
                    if (pick.type < 100 && pick.frozen) {
                        pick.frozen = false;
                        break;
                    }
                }
            }
            // The ball's top (8 units above its centre) and the gate row are compared in
            // screen-scaled fixed point, so the switch happens as the ball's top crosses the gate.
            int playerY = scaleView(player.position.posY - 8192, true);
            int gateY = scaleView(roomDecorations[1][2] << 10, true);
            // Above the gate row the ball is not drawn itself but through the clip as the iconB
            // overlay.
            if (!ballAboveGate && playerY < gateY) {
                ballAboveGate = true;
                player.visible = false;
            } else if (ballAboveGate && playerY >= gateY) {
                ballAboveGate = false;
                player.visible = true;
            }
            if (timer > 0) {
                timer--;
            }
            // Spawn: a random y from the room top down to the gate row minus the height of sprite
            // 10, a random side, and the widths of sprites 8 and 10 as ranges B and C. Range A,
            // the distance to extend, is between C/2 and half the room width, negated for side 1.
            if (this.bossTargetY == -1 && timer == 0) {
                this.bossTargetY = GameCore.randomBelow(roomDecorations[1][2] - (bonusRoom.position.posY >> 10) - (spriteSizes[10] >> 8)) << 10;
                this.bossSide = GameCore.randomBelow(2);
                bossPhase = 0;
                bossRangeB = (spriteSizes[8] & 0xff) << 10;
                bossRangeC = (spriteSizes[10] & 0xff) << 10;
                bossRangeA = (bossRangeC >> 1) + GameCore.randomBelow((bonusRoom.width << 9) - (bossRangeC >> 1));
                if (this.bossSide == 1) {
                    bossRangeA = -bossRangeA;
                    bossOffsetB = 0;
                    bossOffsetA = 0;
                } else {
                    bossOffsetA = -bossRangeC;
                    bossOffsetB = -bossRangeB;
                }
            } else if (bossPhase == 0) {
                if (this.bossSide == 0 && bossOffsetA < 0 || this.bossSide == 1 && bossOffsetA > -bossRangeC) {
                    if (this.bossSide == 0) {
                        bossOffsetA += 2048;
                        if (bossOffsetA > 0) {
                            bossOffsetA = 0;
                        }
                    } else {
                        bossOffsetA -= 2048;
                        if (bossOffsetA < -bossRangeC) {
                            bossOffsetA = -bossRangeC;
                        }
                    }
                } else {
                    if (this.bossSide == 0) {
                        bossOffsetB += 2048;
                    } else {
                        bossOffsetB -= 2048;
                    }
                    if (this.bossSide == 0 && bossOffsetB >= bossRangeA - bossRangeB || this.bossSide == 1 && bossOffsetB <= bossRangeA) {
                        bossOffsetB = bossRangeA - (this.bossSide == 0 ? bossRangeB : 0);
                        bossPhase = 1;
                        timer = 4;
                    }
                }
            } else if (bossPhase == 1 && timer == 0) {
                // Fires at the tip of part B. If the shot point is within the ball's radius, the
                // ball stops dead, and an effect is shown there either way.
                bossPhase = 2;
                timer = 4;
                Vector2 shot = new Vector2(bonusRoom.position);
                shot.posX += this.bossSide == 0 ? bossRangeA - 8192 : (bonusRoom.width << 10) + bossRangeA + 8192;
                shot.posY += this.bossTargetY + (spriteSizes[10] >> 8 << 10);
                if (GameData.lengthSquared(shot.minus(player.position)) <= Player.BALL_RADIUS_SQUARED) {
                    player.force.setXY(0, 0);
                    player.velocity.setXY(0, 0);
                }
                addEffect(3, shot.posX, shot.posY, 1);
            } else if (bossPhase == 2 && timer == 0) {
                bossPhase = 3;
            } else if (bossPhase == 3) {
                // Phase 3 pulls both parts back by 3 units per tick. Once both are past their
                // edges, bossTargetY returns to -1 and a new boss follows 4 ticks later.
                if (this.bossSide == 0) {
                    bossOffsetA -= 3072;
                    bossOffsetB -= 3072;
                } else {
                    bossOffsetA += 3072;
                    bossOffsetB += 3072;
                }
                if (this.bossSide == 0 && bossOffsetA <= -(GameData.frameWidth[9] << 10) && bossOffsetB <= -bossRangeB
                        || this.bossSide == 1 && bossOffsetA >= 0 && bossOffsetB >= 0) {
                    timer = 4;
                    this.bossTargetY = -1;
                    bossPhase = -1;
                }
            }
        }
    }

    /**
     * Launcher steps: 0 waits for the launch key while the view is still. 1 charges while held:
     * the plunger drops a unit every 10 counts up to 20, and animSpeed grows by 1/8 each tick up
     * to 75. Releasing fires target as velocity. 2 slides the plunger until the drawn bar length
     * is used up, then frees the launcher.
     */
    public void updateInteractor() {
        // Called each play tick while the interactor is in a launch stage.
        switch (interactor.launchStage) {
            case 0:
                if (!scrolling && GameCore.keyHeld(16)) {
                    interactor.launchStage++;
                    // The charge starts as launchDirection scaled by 10240, ten times in fixed
                    // point. animSpeed starts at 10, which is high enough for the 1/8 growth in
                    // stage 1.
                    interactor.force.copyFrom(launchDirection);
                    interactor.force.scaleFixed(10240);
                    interactor.animSpeed = 10;
                }
                break;
            case 1:
                if (GameCore.keyHeld(16)) {
                    // The plunger moves one travel step every second frame, up to 20. The
                    // interactor sinks one unit at travel 10 and again at 20.
                    if (plungerTravel < 20 && GameCore.frameCount % 2 == 0) {
                        plungerTravel++;
                        if (plungerTravel % 10 == 0) {
                            interactor.position.posY += 1024;
                        }
                    }
                    if (interactor.animSpeed < 75) {
                        // The force grows by 1280/1024, a factor of 1.25, on each tick while
                        // animSpeed is below 25. animSpeed runs 10, 11, 12, 13, 14, 15, 16, 18,
                        // 20, 22, 24, 27, so the charge grows on 11 ticks and then holds.
                        if (interactor.animSpeed < 25) {
                            interactor.force.scaleFixed(1280);
                        }
                        // The 1/8 step needs animSpeed of at least 8 to grow at all. It starts at
                        // 10 on entry.
                        interactor.animSpeed = interactor.animSpeed + (interactor.animSpeed >> 3);
                    }
                    // An interactor other than the ball goes to stage 2 after 16 held ticks
                    // without firing, so its velocity is never set from the charge.
                    if (interactor != player) {
                        timer++;
                        if (timer > 15) {
                            interactor.launchStage = 2;
                        }
                    }
                    break;
                }
                // On release, the accumulated force becomes the velocity. State 2 and the effect
                // mark the shot.
                interactor.launchStage++;
                interactor.velocity.copyFrom(interactor.force);
                interactor.setState((short) 2);
                interactor.animSpeed = 1;
                addEffect(3, interactor.position.posX, interactor.position.posY, interactor.group);
                GameCanvas.vibrate(700);
                break;
            case 2:
                plungerTravel++;
                // The subtraction binds before >> 10, so this compares plungerTravel with (worldH -
                // launcherLine[1]) >> 10.
                if (plungerTravel >= worldH - launcherLine[1] >> 10) {
                    interactor.launchStage = -1;
                    interactor = null;
                    plungerTravel = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Per-tick ball bookkeeping by state. Only states 0 and 3 reach the setEnabled(false) at the
     * end. State 1 and any other state return before it.
     */
    public void updatePlayerState() {
        switch (player.state) {
            case 0:
                // While the ball shows sprite 1, the code waits for its animation to wrap and then
                // resets the route. If that happens in mode 2, the first drop after a launch, play
                // switches to mode 0 with a 7-second ball saver.
                if (player.spriteId == 1) {
                    if (GameData.isWrapped(player.animFrame)) {
                        player.setState((short) 0);
                        player.setRoute(0, 0);
                        if (mode == 2) {
                            setMode(0);
                            startCountdown(7);
                            ballSaverOn = true;
                        }
                    }
                    player.updateRoute();
                    break;
                }
                if (player.canMove) {
                    if (player.spriteId == 0) {
                        // With sprite 0, the rolling direction and animation speed are updated
                        // only above a minimum speed (speedSquared above 1024), so a resting ball
                        // keeps its frame.
                        if (player.speedSquared > 1024) {
                            updateRotation(player);
                            player.updateRoute();
                        }
                        break;
                    }
                    player.updateRoute();
                }
                break;
            case 1:
                player.updateRoute();
                return;
            case 3:
                break;
            default:
                return;
        }
        player.setEnabled(false);
    }

    /**
     * Ends a game: the demo moves on; otherwise the result is reported, as -2 with no extras when
     * GameCore.inGame is set, or as the score and pendingCount when it is not.
     */
    public void notifyResult() {
        if (GameData.isDemoActive()) {
            enterMode((byte) 10, (byte) 1);
        } else if (GameCore.inGame) {
            core.reportResult(-2, null);
        } else {
            core.reportResult(score, new int[]{pendingCount});
        }
    }

    /**
     * Called once per physics substep. Pressing starts a side only when none of its flippers are
     * still active. A press while the flipper is still returning is ignored until the return
     * finishes.
     */
    public void updateKeys() {
        if (GameCore.keyHeld(leftFlipperKeys)) {
            if ((activeFlippers & leftFlipperMask) == 0) {
                activeFlippers |= leftFlipperMask;
                leftHeld = true;
                setFlipperActors(leftFlipperMask, true);
            }
        } else if ((activeFlippers & leftFlipperMask) != 0 && leftHeld) {
            // Poses 5 to 7 all draw as pose 4. Dropping to 4 makes the return visible on the next
            // substep instead of after up to three still substeps.
            if (leftFlipperPose >= 5) {
                leftFlipperPose = 4;
            }
            leftHeld = false;
            setFlipperActors(leftFlipperMask, false);
        }
        if (GameCore.keyHeld(rightFlipperKeys)) {
            if ((activeFlippers & rightFlipperMask) == 0) {
                activeFlippers |= rightFlipperMask;
                rightHeld = true;
                setFlipperActors(rightFlipperMask, true);
            }
        } else if ((activeFlippers & rightFlipperMask) != 0 && rightHeld) {
            if (rightFlipperPose >= 5) {
                rightFlipperPose = 4;
            }
            rightHeld = false;
            setFlipperActors(rightFlipperMask, false);
        }
        // Key 32 sets the nudge to 128 only once the previous nudge has counted down to 0.
        if (cooldown == 0 && GameCore.keyHeld(32)) {
            cooldown = 128;
        } else if (cooldown > 0) {
            cooldown--;
        }
    }

    /**
     * Takes whole seconds and stores milliseconds. Zeroing lastTick makes the first tick only
     * sample the clock.
     */
    public void startCountdown(int value) {
        countdown = value * 1000;
        lastTick = 0L;
        countdownRunning = true;
    }

    /**
     * Lowers the countdown and returns whether it is still running. In real time it subtracts the
     * measured milliseconds since the last call; otherwise 10 per call, so startCountdown(7) lasts
     * 700 calls.
     */
    public boolean tickCountdown() {
        if (GameCore.realTime) {
            if (lastTick == 0L) {
                lastTick = System.currentTimeMillis();
            }
            countdown = (int) (countdown - (System.currentTimeMillis() - lastTick));
            lastTick = System.currentTimeMillis();
        } else {
            countdown -= 10;
        }
        if (countdown <= 0) {
            clearCountdown();
        }
        return countdownRunning;
    }

    public void clearCountdown() {
        countdown = 0;
        countdownRunning = false;
    }

    public void setTarget(int x, int y) {
        targetX = x;
        targetY = y;
        scrolling = true;
    }

    public void setFollowTarget(Enemy target) {
        followTarget = target;
        scrolling = true;
    }

    /**
     * Limits value to the range -limit..limit. For example clamp(-5000, 3000) gives -3000, and
     * clamp(-2, 4) returns -2 unchanged.
     */
    public static int clamp(int value, int limit) {
        if (Math.abs(value) > limit) {
            return value >= 0 ? limit : -limit;
        }
        return value;
    }

    /**
     * Fast follow: half the remaining distance per tick, capped at scaleView(30720), about 22
     * pixels. With instant set, the camera jumps straight onto the target.
     */
    public void scrollToTarget(boolean instant) {
        scrollTowardTarget(instant, 1, scaleView(30720, true));
    }

    public void scrollToTargetWithShift(boolean instant, int shift) {
        scrollTowardTarget(instant, shift, scaleView(15360, true));
    }

    /**
     * Moves the camera so the centre of the view window nears the target. A gap of 40 pixels with
     * shift 1 moves 20 pixels this tick, under the cap.
     */
    public void scrollTowardTarget(boolean instant, int shift, int limit) {
        if (inBonusRoom) {
            viewW = 130;
            viewH = 140;
        } else {
            viewW = 176;
            viewH = 204 - hudHeight;
        }
        // The centre is in screen pixels and the target is scaled into screen fixed point, so the
        // deltas are screen-space fixed point.
        int centerX = viewX + (viewW >> 1);
        int centerY = viewY + (viewH >> 1);
        int deltaX;
        int deltaY;
        if (followTarget == null) {
            deltaX = scaleView(targetX, true) - (centerX << 10);
            deltaY = scaleView(targetY, true) - (centerY << 10);
        } else {
            deltaX = scaleView(followTarget.position.posX, true) - (centerX << 10);
            deltaY = scaleView(followTarget.position.posY, true) - (centerY << 10);
        }
        if (instant) {
            velX = deltaX;
            velY = deltaY;
        } else {
            velX = clamp(deltaX >> shift, limit);
            velY = clamp(deltaY >> shift, limit);
        }
        // A dead zone of one pixel stops the camera from jittering around its target.
        if (Math.abs(deltaX) <= 1024) {
            velX = 0;
        }
        if (Math.abs(deltaY) <= 1024) {
            velY = 0;
        }
        scrolling = true;
        // Horizontal movement is clamped to boundMinX and one pixel inside scrollLimitX. Hitting
        // either edge, or not moving, clears scrolling.
        if (velX != 0) {
            scrollX += velX;
            if (scrollX < scaleView(boundMinX, true)) {
                scrollX = scaleView(boundMinX, true);
                velX = 0;
                scrolling = false;
            } else if (scrollX + (viewW << 10) >= scrollLimitX << 10) {
                // Clamp so the right edge of the view stays one unit inside scrollLimitX.
                scrollX = (scrollLimitX << 10) - 1024 - (viewW << 10);
                velX = 0;
                scrolling = false;
            }
        } else {
            scrolling = false;
        }
        // The vertical bottom limit comes from worldH, not scrollLimitY. worldH - 1 << 10 parses
        // as (worldH - 1) << 10. Only free vertical movement sets scrolling back to true.
        if (velY != 0) {
            scrollY += velY;
            if (scrollY < scaleView(boundMinY, true)) {
                scrollY = scaleView(boundMinY, true);
                velY = 0;
            } else if (scrollY + (viewH << 10) >= scaleView(worldH, false) << 10) {
                scrollY = scaleView(worldH - 1 << 10, true) - (viewH << 10);
                velY = 0;
            } else {
                scrolling = true;
            }
        }
        viewX = scrollX >> 10;
        viewY = scrollY >> 10;
    }

    /**
     * The reveal edge advances until it has passed the screen width plus the whole glyph trail.
     * messageStartTick is refreshed on each step, so messageDuration counts from the end of the
     * sweep.
     */
    public void updateMessage() {
        if (messageLines != null) {
            if (messageReveal < 176 + messageGlyphs * messageStep) {
                messageReveal += messageStep;
                messageStartTick = GameCore.frameCount;
            } else if (GameCore.frameCount - messageStartTick >= messageDuration) {
                clearMessage();
            }
        }
    }

    /**
     * Wraps the text at 172 pixels in font size 1 and restarts the reveal sweep from the left
     * edge.
     */
    public void showMessage(String text, int duration) {
        if (GameCore.fontSize != 1) {
            GameCore.setFontSize(1);
        }
        messageLines = GameCore.wrapText(text, 172, GameCore.lineWidths);
        messageReveal = 0;
        messageStartTick = GameCore.frameCount;
        messageDuration = duration;
        messageY = 88;
    }

    /**
     * Draws the play modes in layers 0 to 3. For each layer: decorations, entities, effects and
     * the ball if its group matches. Everything is offset by the view and, in the bonus room, by
     * the 23-pixel room window.
     */
    public void paint(Graphics graphics) {
        switch (mode) {
            case 0:
            case 2:
            case 5:
            case 7: {
                int offsetX;
                int offsetY;
                if (inBonusRoom) {
                    offsetX = 23;
                    offsetY = 23;
                } else {
                    offsetX = 0;
                    offsetY = 0;
                }
                // The play area is clipped below the HUD strip, so scrolled content does not
                // overwrite the score.
                graphics.setClip(0, hudHeight, 176, 204 - hudHeight);
                paintTiles(graphics, 0, -viewX + offsetX, -viewY + offsetY + hudHeight, 176, 204);
                paintDecorations(graphics, -viewX + offsetX, -viewY + offsetY + hudHeight, 176, 204, 0);
                paintScenery(graphics, -viewX + offsetX, -viewY + offsetY + hudHeight, 176, 204);
                if (inBonusRoom && variant == 2) {
                    GameCanvas.setColor(graphics, 8257604);
                    // Variant 2 covers the room from its top down to the gate row with a solid
                    // colour.
                    graphics.fillRect(-viewX + offsetX + bonusRoom.screenPos.posX, -viewY + offsetY + hudHeight + bonusRoom.screenPos.posY, scaleView(bonusRoom.width, false), mapHorizon);
                    if (ballAboveGate) {
                        graphics.setClip(0, hudHeight, 176, scaleView(roomDecorations[1][2] + (roomDecorations[1][4] >> 1), false) + -viewY);
                        iconB.draw(graphics, (scaleView(player.position.posX, true) >> 10) - (iconB.width >> 1) - viewX + offsetX,
                                (scaleView(player.position.posY, true) >> 10) - (iconB.height >> 1) - viewY + offsetY + hudHeight);
                        graphics.setClip(0, hudHeight, 176, 204 - hudHeight);
                    }
                }
                // Ball groups 0 and 1 are drawn between the layers, so group 1 passes over layer 0
                // objects but under layer 2.
                paintLayerEntities(graphics, -viewX + offsetX, -viewY + offsetY + hudHeight, 0);
                paintEffects(graphics, -viewX + offsetX, -viewY + offsetY + hudHeight, 0);
                if (player.group == 0) {
                    paintPlayer(graphics, -viewX + offsetX, -viewY + offsetY + hudHeight, 0);
                }
                paintDecorations(graphics, -viewX + offsetX, -viewY + offsetY + hudHeight, 176, 204, 1);
                paintLayerEntities(graphics, -viewX + offsetX, -viewY + offsetY + hudHeight, 1);
                paintEffects(graphics, -viewX + offsetX, -viewY + offsetY + hudHeight, 1);
                if (player.group == 1) {
                    paintPlayer(graphics, -viewX + offsetX, -viewY + offsetY + hudHeight, 1);
                }
                paintDecorations(graphics, -viewX + offsetX, -viewY + offsetY + hudHeight, 176, 204, 2);
                paintLayerEntities(graphics, -viewX + offsetX, -viewY + offsetY + hudHeight, 2);
                // Each boss part is drawn at the room's left edge plus its offset, or from the
                // room's right edge for side 1. The fired frame is moved down by the height of
                // frame 8.
                if (inBonusRoom && variant == 2 && bossTargetY > -1) {
                    GameData.drawStaticFrame(graphics, bossPhase == 2 ? 8 : 7, bossSide,
                            (scaleView(bonusRoom.position.posX + (bossSide == 1 ? (bonusRoom.width << 10) + bossOffsetB : bossOffsetB), true) >> 10) - viewX + offsetX,
                            (scaleView(bonusRoom.position.posY + bossTargetY, true) >> 10) + (bossPhase == 2 ? GameData.frameHeight[8] : 0) - viewY + offsetY + hudHeight);
                    GameData.drawStaticFrame(graphics, 9, bossSide,
                            (scaleView(bonusRoom.position.posX + (bossSide == 1 ? (bonusRoom.width << 10) + bossOffsetA : bossOffsetA), true) >> 10) - viewX + offsetX,
                            (scaleView(bonusRoom.position.posY + bossTargetY, true) >> 10) - viewY + offsetY + hudHeight);
                }
                // The room frame covers everything drawn so far outside the room window. Group 2
                // balls, their effects and layer 3 are drawn after it and stay visible on top.
                if (inBonusRoom) {
                    if (roomFrame != null) {
                        roomFrame.draw(graphics, 0, 0);
                    } else {
                        graphics.setColor(0);
                        // With no roomFrame image, four black bars mask everything outside the 130
                        // x 140 room window at (23, 23).
                        graphics.fillRect(0, 0, 176, offsetY);
                        graphics.fillRect(0, offsetY + 140, 176, 204 - (offsetY + 140));
                        graphics.fillRect(0, offsetY, offsetX, 140);
                        graphics.fillRect(offsetX + 130, offsetY, offsetX, 140);
                    }
                }
                if (player.group == 2) {
                    paintPlayer(graphics, -viewX + offsetX, -viewY + offsetY + hudHeight, 2);
                    paintEffects(graphics, -viewX + offsetX, -viewY + offsetY + hudHeight, 2);
                }
                paintDecorations(graphics, -viewX + offsetX, -viewY + offsetY + hudHeight, 176, 204, 3);
                paintLayerEntities(graphics, -viewX + offsetX, -viewY + offsetY + hudHeight, 3);
                paintFlashes(graphics, -viewX + offsetX, -viewY + offsetY + hudHeight);
                // The start prompt blinks: it shows for 4 frames and hides for 4, following bit 4
                // of frameCount.
                if (mode == 5 && (GameCore.frameCount & 4) != 0) {
                    GameCore.setFontSize(2);
                    GameCore.pendingText = true;
                    GameCore.drawString(graphics, GameCore.format(46, new String[]{GameCore.texts[47]}), 88, 204 - (GameCore.fontHeight << 1), Graphics.TOP | Graphics.HCENTER);
                }
                if (interactor != null && interactor.launchStage > -1) {
                    paintLauncher(graphics, -viewX + offsetX, -viewY + offsetY + hudHeight);
                }
                paintHud(graphics);
                break;
            }
            default:
                break;
        }
        // The clip is set back to the full screen for whatever draws after this screen.
        graphics.setClip(0, 0, 176, 204);
    }

    /**
     * Draws the static scenery sprites, culled to the given size.
     */
    public void paintScenery(Graphics graphics, int x, int y, int clipW, int clipH) {
        paintSprites(graphics, x, y, clipW, clipH);
    }

    /**
     * Draws the plunger and, before firing, a three-pixel bar up to the launcher's far end. baseX
     * sits 21 pixels left of the launcher x, and baseY moves down with plungerTravel.
     */
    public void paintLauncher(Graphics graphics, int x, int y) {
        int baseX = (scaleView(launcherLine[0], true) >> 10) + x - 19 - 2;
        int baseY = (scaleView(launcherLine[1], true) >> 10) + y + scaleView(plungerTravel, false);
        if (interactor.launchStage < 2) {
            // The bar length is the distance from the plunger down to the scaled launcher end,
            // less half the bar frame height. It is drawn as two dark outer columns and one light
            // centre column.
            int barLength = baseY - scaleView(launcherLine[3] >> 10, false) - y - (barHeight >> 1);
            GameCanvas.setColor(graphics, 4141853);
            graphics.fillRect(baseX + 19, baseY - barLength, 1, barLength);
            graphics.fillRect(baseX + 19 + 1 + 1, baseY - barLength, 1, barLength);
            GameCanvas.setColor(graphics, 9530665);
            graphics.fillRect(baseX + 19 + 1, baseY - barLength, 1, barLength);
        }
        plungerSprites[interactor.launchStage != 2 ? 0 : 1].draw(graphics, baseX, baseY);
        plungerStemSprite.draw(graphics, baseX + 10, baseY + plungerSprites[0].height);
    }

    /**
     * Draws the tile grid starting at the first visible tile and walks row by row until the clip
     * height. Layer 1 draws nothing here.
     */
    public void paintTiles(Graphics graphics, int layer, int x, int y, int clipW, int clipH) {
        byte tileSet = 0;
        byte[] tiles = null;
        byte cols = 0;
        short offX = 0;
        short offY = 0;
        switch (layer) {
            case 0:
                cols = tileCols;
                tileSet = tileSetIndex;
                tiles = tileData;
                offX = tileOffsetX;
                offY = tileOffsetY;
                break;
            case 1:
                return;
            default:
                break;
        }
        short cellWidth = GameData.frameWidth[tileSet];
        short cellHeight = GameData.frameHeight[tileSet];
        int startX = x;
        int startY = y;
        // The first visible tile is found by dividing the negative offset. With 16-pixel tiles and
        // x = -40, firstCol is 2 and drawing starts at -8 plus the layer offset.
        int firstCol = -startX / cellWidth;
        int firstRow = -startY / cellHeight;
        int index = firstCol + firstRow * cols;
        int originX;
        int curX = originX = startX + firstCol * cellWidth + offX;
        int curY = startY + firstRow * cellHeight + offY;
        for (int i = index; i < tiles.length; i++) {
            if (tiles[i] > -1) {
                GameData.drawSpriteTransformed(graphics, tileSet, tiles[i], curX, curY, Sprite.TRANS_NONE);
            }
            curX += cellWidth;
            // Once a row passes the right clip edge, the index jumps to firstCol of the next row.
            // With 20 columns and a wrap at index 12, it becomes 20, then 22, then 21, and the
            // loop's increment lands on 22, which is row 1, column 2.
            if (curX >= clipW) {
                curY += cellHeight;
                if (curY >= clipH) {
                    return;
                }
                curX = originX;
                // jump to the first visible column of the next row
                if (i % cols != 0) {
                    i += cols - i % cols;
                }
                i += firstCol;
                i--;
            }
        }
    }

    /**
     * Claims the first free explosion slot, one with id -1, and stores the top-left corner by
     * subtracting half the sprite's width and height in fixed point. When all 10 slots are busy,
     * the effect is dropped.
     */
    public static void addEffect(int id, int x, int y, int group) {
        for (int i = 0; i < 10; i++) {
            if (explosions[i * 5] == -1) {
                explosions[i * 5] = id;
                explosions[i * 5 + 1] = GameData.makeFrameRef(0);
                explosions[i * 5 + 2] = x - ((spriteSizes[id] & 0xff) >> 1 << 10);
                explosions[i * 5 + 3] = y - (spriteSizes[id] >> 8 >> 1 << 10);
                explosions[i * 5 + 4] = group;
                return;
            }
        }
    }

    /**
     * Claims a free flash slot for 25 ticks. When all 10 are busy, slot 0 is overwritten, so the
     * newest score flash is always shown.
     */
    public static void addFlash(int id, int x, int y, int group) {
        for (int i = 0; i < 10; i++) {
            if (flashes[i * 4] == -1) {
                flashes[i * 4] = id;
                flashes[i * 4 + 1] = 25;
                flashes[i * 4 + 2] = x;
                flashes[i * 4 + 3] = y;
                return;
            }
        }
        flashes[0] = id;
        flashes[1] = 25;
        flashes[2] = x;
        flashes[3] = y;
    }

    /**
     * Advances effects once per tick. An explosion frees its slot once its animation wraps. A
     * flash rises half a unit per tick, 12.5 units over its 25 ticks, and frees its slot when its
     * ticks run out.
     */
    public void updateParticles() {
        for (int i = 0; i < 10; i++) {
            if (explosions[i * 5] != -1) {
                if (GameData.isWrapped(explosions[i * 5 + 1])) {
                    explosions[i * 5] = -1;
                    explosions[i * 5 + 1] = -1;
                    explosions[i * 5 + 2] = -1;
                    explosions[i * 5 + 3] = -1;
                    explosions[i * 5 + 4] = -1;
                } else {
                    explosions[i * 5 + 1] = GameData.advanceFrame(explosions[i * 5], explosions[i * 5 + 1], 1);
                }
            }
        }
        for (int i = 0; i < 10; i++) {
            if (flashes[i * 4] != -1) {
                if (flashes[i * 4 + 1] <= 0) {
                    flashes[i * 4] = -1;
                    flashes[i * 4 + 1] = -1;
                    flashes[i * 4 + 2] = -1;
                    flashes[i * 4 + 3] = -1;
                } else {
                    flashes[i * 4 + 1]--;
                    flashes[i * 4 + 3] -= 512;
                }
            }
        }
    }

    /**
     * Draws the explosions of one group, culled by their sprite size against the screen below the
     * HUD.
     */
    public void paintEffects(Graphics graphics, int x, int y, int group) {
        for (int i = 0; i < 10; i++) {
            if (explosions[i * 5] != -1 && explosions[i * 5 + 4] == group) {
                int drawX = (scaleView(explosions[i * 5 + 2], true) >> 10) + x;
                int drawY = (scaleView(explosions[i * 5 + 3], true) >> 10) + y;
                if (drawX > -(spriteSizes[explosions[i * 5]] & 0xff) && drawX < 176 && drawY > hudHeight + -(spriteSizes[explosions[i * 5]] >> 8) && drawY < 204) {
                    GameData.drawFrame(graphics, explosions[i * 5], explosions[i * 5 + 1], drawX, drawY);
                }
            }
        }
    }

    /**
     * Draws each active flash value centred on its point with the flash digit set, culled by the
     * size of one digit.
     */
    public void paintFlashes(Graphics graphics, int x, int y) {
        for (int i = 0; i < 10; i++) {
            if (flashes[i * 4] != -1) {
                int drawX = (scaleView(flashes[i * 4 + 2], true) >> 10) + x;
                int drawY = (scaleView(flashes[i * 4 + 3], true) >> 10) + y;
                if (drawX > -flashDigitSprites[0].width && drawX < 176 && drawY > hudHeight + -flashDigitSprites[0].height && drawY < 204) {
                    int value = flashes[i * 4];
                    paintNumber(graphics, flashDigitSprites, value, drawX, drawY);
                }
            }
        }
    }

    /**
     * Draws the digits of value from the last one leftwards. Negative values show as 99999999.
     */
    public void paintNumber(Graphics graphics, SpriteSheet[] sprites, long value, int x, int y) {
        if (value < 0L) {
            value = 99999999L;
        }
        char[] digits = Long.toString(value).toCharArray();
        int drawX;
        if (sprites == flashDigitSprites) {
            // centred on x, y
            drawX = x + sprites[0].width * (digits.length >> 1) - (digits.length % 2 != 0 ? sprites[0].width >> 1 : 0);
            y -= sprites[0].height >> 1;
        } else {
            // right-aligned at x
            drawX = x - sprites[0].width;
        }
        for (int i = digits.length - 1; i > -1; i--) {
            // Maps the character '0'..'9' to sprite index 0..9.
            int digit = digits[i] - 48;
            sprites[digit].draw(graphics, drawX, y);
            drawX -= sprites[digit].width;
        }
    }

    /**
     * Counts how many of ten consecutive resources load, then loads ids from the first up to that
     * count. The count matches the ids loaded only when the available resources form an unbroken
     * run from the first id.
     */
    public void loadResources() {
        int count = 0;
        for (int b = 0; b < 10; b++) {
            if (GameCore.loadResource(131072 + b) != null) {
                count++;
            }
        }
        resourceBlobs = new byte[count][];
        for (int b = 0; b < count; b++) {
            resourceBlobs[b] = GameCore.loadResource(131072 + b);
        }
    }

    public void unloadResources() {
        resourceBlobs = null;
    }

    /**
     * Loads each sheet index used by the variant's layout once. The cache has one entry per
     * placement, so a sheet index must be smaller than the number of placements.
     */
    public void loadSpriteCache() {
        spriteLayout = GameCanvas.spawnData[variant];
        spriteCache = new SpriteSheet[spriteLayout.length >> 2];
        int baseId = -1;
        switch (variant) {
            case 0:
                baseId = 131159;
                break;
            case 1:
                baseId = 131165;
                break;
            case 2:
                baseId = 131175;
                break;
            default:
                break;
        }
        for (int i = 0; i < spriteLayout.length >> 2; i++) {
            if (spriteCache[spriteLayout[(i << 2) + 3]] == null) {
                spriteCache[spriteLayout[(i << 2) + 3]] = new SpriteSheet(baseId + spriteLayout[(i << 2) + 3]);
            }
        }
    }

    /**
     * Layout positions are already screen pixels, so no scaleView is applied. Placements off
     * screen or inside the HUD strip are skipped.
     */
    public void paintSprites(Graphics graphics, int x, int y, int clipW, int clipH) {
        for (int i = 0; i < spriteLayout.length >> 2; i++) {
            SpriteSheet sheet = spriteCache[spriteLayout[(i << 2) + 3]];
            int drawX = spriteLayout[i << 2] + x;
            int drawY = spriteLayout[(i << 2) + 1] + y;
            if (drawX > -sheet.width && drawX < clipW && drawY > -sheet.height + hudHeight && drawY < clipH) {
                sheet.drawTransformed(graphics, drawX, drawY, spriteLayout[(i << 2) + 2]);
            }
        }
    }

    /**
     * Load order matters: resources feed the tables, the name table must exist before sections are
     * parsed, and the unload comes after parsing. Geometry sets are read before cells, because
     * loadCells writes the current cells fields, which are then copied into the saved and
     * alternate slots.
     */
    public void loadLevel() {
        if (loaded) {
            return;
        }
        loaded = true;
        loadSprites();
        loadResources();
        loadLevelTables(levelId, this, true);
        unloadResources();
        loadSpriteCache();
        // Frames 0 to 9 are fixed slots for effects, HUD icons, glyphs and boss parts. The level's
        // named frames start at tableBase 10.
        GameData.loadFrame(5, 131079, null, null, null);
        GameData.loadFrame(3, 131081, null, null, null);
        if (variant == 2) {
            GameData.loadFrame(6, 131134, null, null, null);
        }
        GameData.loadFrame(0, 131082, null, null, null);
        GameData.loadFrame(1, 131083, null, null, null);
        barHeight = GameData.frameHeight[1];
        GameData.loadFrame(2, 131084, null, null, null);
        GameData.loadFrame(4, 131085, null, null, null);
        if (variant == 2) {
            GameData.loadFrame(7, 131135, null, null, null);
            GameData.loadFrame(8, 131136, null, null, null);
            GameData.loadFrame(9, 131137, null, null, null);
        }
        // The message sweep moves by the width of frame 5 per tick and draws as many glyphs as the
        // first value of frame 5's data.
        messageStep = GameData.frameWidth[5];
        messageGlyphs = GameData.frameData[5][0][0];
        // All effect and flash slots start at -1, meaning free.
        explosions = new int[50];
        for (int i = 0; i < 50; i++) {
            explosions[i] = -1;
        }
        flashes = new int[40];
        for (int i = 0; i < 40; i++) {
            flashes[i] = -1;
        }
        flashDigitSprites = new SpriteSheet(131077).splitColumns(10);
        digitSprites = new SpriteSheet(131078).splitColumns(10);
        // The HUD strip is one digit high plus 3 pixels.
        hudHeight = digitSprites[0].height + 3;
        selectGeometry(true);
        worldW = worldSizes[variant << 1];
        worldH = worldSizes[(variant << 1) + 1];
        scrollLimitX = scaleView(worldW, false);
        scrollLimitY = scaleView(worldH, false);
        viewW = 176;
        viewH = 204 - hudHeight;
        // The bonus room is made at least 177 x 200 and moved up so it ends one unit above the
        // world bottom. With worldH 519, height 200 and y 400, the room moves to y 318.
        if (bonusRoom != null) {
            if (bonusRoom.width < 177) {
                bonusRoom.width = 177;
            }
            if (bonusRoom.height < 200) {
                bonusRoom.height = 200;
            }
            if ((bonusRoom.position.posY >> 10) + bonusRoom.height > worldH) {
                bonusRoom.position.posY = worldH - bonusRoom.height - 1 << 10;
            }
        }
        actorCount = entities.length;
        buildEntityIndex();
        GameCore.yieldTick();
        player = new Player();
        resetPlayer(player);
        player.releaseVelocity.setXY(0, 0);
        // The alternate cells load only when alternate geometry exists. Each loadCells result must
        // be copied out before the next call replaces cells.
        if (selectGeometry(false)) {
            loadCells(1);
            altCells = cells;
            altCellW = cellW;
            altCellH = cellH;
        }
        selectGeometry(true);
        loadCells(0);
        savedCells = cells;
        savedCellW = cellW;
        savedCellH = cellH;
        solidActors = filterSolids(entities);
        roomSolids = filterSolids(roomEntities);
        score = 0;
        ballsLeft = 2;
        redraw = true;
        // camera tour: the four corners of the world
        waypoints = new int[8];
        waypoints[0] = 0;
        waypoints[1] = 0;
        waypoints[2] = worldW << 10;
        waypoints[3] = 0;
        waypoints[4] = worldW << 10;
        waypoints[5] = worldH << 10;
        waypoints[6] = 0;
        waypoints[7] = worldH << 10;
        waypointIndex = 0;
        boundMinX = 0;
        boundMinY = 0;
        updateAll();
        scrollToTarget(true);
        interactor = null;
        // The first ball starts on the launcher in mode 2. The first drop then switches to mode 0
        // and starts the ball saver.
        placeOnLauncher(player);
        setMode(2);
        GameCore.finishLoad();
        System.gc();
    }

    /**
     * Rebuilds the id-to-index map and the per-tick update list. eventId serves as the object's
     * map id, and ids are assumed to stay below 150, the size of the scratch table. Ids that no
     * object uses map to index 0.
     */
    public void buildEntityIndex() {
        // Scratch map from id to index. Objects with an eventId of -1 are not mapped.
        int[] temp = new int[150];
        short maxIndex = 0;
        Vector list = new Vector();
        for (int i = 0; i < actorCount; i++) {
            // When GameCore is throttled, the scan yields every 10 objects to keep the device
            // responsive during large loads.
            if (GameCore.throttled && i % 10 == 0) {
                GameCore.yieldTick();
            }
            if (entities[i].eventId > -1) {
                temp[entities[i].eventId] = i;
                if (maxIndex < entities[i].eventId) {
                    maxIndex = entities[i].eventId;
                }
            }
            entities[i].listIndex = (short) i;
            if (entities[i].type < 100) {
                // Actor types 7, 10, 11, 27 and 30 are always updated. Type 22 never is. Other
                // actors are updated only if their sprite has a frame with more than one cell.
                switch (entities[i].type) {
                    case 7:
                    case 10:
                    case 11:
                    case 27:
                    case 30:
                        list.addElement(entities[i]);
                        break;
                    case 22:
                        break;
                    default: {
                        // only entities whose sprite set has a multi-frame animation
                        Enemy enemy = (Enemy) entities[i];
                        if (enemy.spriteId > -1) {
                            int animated = 0;
                            for (int f = 0; f < GameData.frameCount(enemy.spriteId); f++) {
                                if (GameData.frameData[enemy.spriteId][f][0] > 1) {
                                    animated = 1;
                                    break;
                                }
                            }
                            if (animated != 0) {
                                list.addElement(entities[i]);
                            }
                        }
                        break;
                    }
                }
            } else if (entities[i].type == 104 || entities[i].type == 101 && entities[i].countdown > 0) {
                list.addElement(entities[i]);
            }
        }
        updatables = new GameObject[list.size()];
        list.copyInto(updatables);
        // The map keeps only ids 0 to maxIndex. The highest id 42, for example, gives a 43-entry
        // map.
        if (maxIndex < temp.length) {
            entityIndex = new int[maxIndex + 1];
            System.arraycopy(temp, 0, entityIndex, 0, entityIndex.length);
        } else {
            entityIndex = temp;
        }
    }

    /**
     * Copies one geometry set into the working fields that physics reads. With primary false and
     * no alternate set, it returns false and leaves the current geometry in place.
     */
    public boolean selectGeometry(boolean primary) {
        if (primary) {
            segmentRanges = savedSegmentRanges;
            segmentData = savedSegmentData;
            pointXY = savedPointXY;
            pointNormals = savedPointNormals;
            pointFlags = savedPointFlags;
            flipperTips = savedFlipperTips;
            flipperNormals = savedFlipperNormals;
            flipperOffsets = savedFlipperOffsets;
            flipperActorIds = savedFlipperActorIds;
            leftFlipperMask = savedLeftFlipperMask;
            rightFlipperMask = savedRightFlipperMask;
            cells = savedCells;
            cellW = savedCellW;
            cellH = savedCellH;
        } else {
            if (altPointNormals == null) {
                return false;
            }
            segmentRanges = altSegmentRanges;
            segmentData = altSegmentData;
            pointXY = altPointXY;
            pointNormals = altPointNormals;
            pointFlags = altPointFlags;
            flipperTips = altFlipperTips;
            flipperNormals = altFlipperNormals;
            flipperOffsets = altFlipperOffsets;
            flipperActorIds = altFlipperActorIds;
            leftFlipperMask = altLeftFlipperMask;
            rightFlipperMask = altRightFlipperMask;
            cells = altCells;
            cellW = altCellW;
            cellH = altCellH;
        }
        return true;
    }

    /**
     * Reads one geometry section: level index, point count, segment count and flipper count, then
     * per segment a kind byte with its data, a point count and the points. A segment of n points
     * gives n - 1 pieces.
     */
    public void readPoints(DataInputStream stream) throws IOException {
        byte levelIndex = stream.readByte();
        short pointCount = stream.readShort();
        short segmentCount = stream.readShort();
        byte flipperCount = stream.readByte();
        segmentRanges = new int[segmentCount << 1];
        segmentData = new int[segmentCount][];
        pointXY = new short[pointCount << 2];
        pointNormals = new Vector2[pointCount];
        pointFlags = new short[pointCount];
        flipperTips = new Vector2[flipperCount][];
        flipperNormals = new Vector2[flipperCount][][];
        flipperOffsets = new int[flipperCount];
        flipperActorIds = new byte[flipperCount];
        int pointIndex = 0;
        int flipperIndex = 0;
        leftFlipperMask = 0;
        rightFlipperMask = 0;
        for (int seg = 0; seg < segmentCount; seg++) {
            byte kind = stream.readByte();
            short flags = 0;
            byte param = 0;
            // A negative kind carries no data and no flags. Kind 10 falls into 8 and 11, so it
            // also gets the rail and layered bits.
            if (kind > -1) {
                switch (kind) {
                    case 1:
                        flags |= 2;
                        break;
                    case 2:
                        // Flipper segment: the signed sweep angle, then the id of the actor drawn
                        // for this flipper.
                        param = stream.readByte();
                        flipperActorIds[flipperIndex] = (byte) stream.readShort();
                        flags |= 4;
                        break;
                    case 3:
                        flags |= 8;
                        segmentData[seg] = new int[]{stream.readShort()};
                        break;
                    case 4:
                        flags |= 1;
                        segmentData[seg] = new int[]{kind};
                        break;
                    case 5:
                        flags |= 0x10;
                        break;
                    case 6:
                        flags |= 0x20;
                        flags |= 1;
                        segmentData[seg] = new int[]{kind};
                        break;
                    case 7:
                        flags |= 0x40;
                        segmentData[seg] = new int[3];
                        segmentData[seg][0] = kind;
                        segmentData[seg][2] = stream.readByte();
                        segmentData[seg][1] = stream.readShort();
                        break;
                    case 10:
                        flags |= 0x400;
                    case 8:
                    case 11:
                        flags |= 1 | 0x100;
                        if (kind == 11) {
                            flags |= 0x800;
                        }
                        segmentData[seg] = new int[]{kind};
                        break;
                    case 9:
                        flags |= 0x200;
                        segmentData[seg] = new int[2];
                        segmentData[seg][0] = stream.readShort();
                        segmentData[seg][1] = stream.readByte();
                        break;
                    default:
                        segmentData[seg] = null;
                        break;
                }
            }
            // The point count is read unsigned, so up to 255 points per segment.
            int pointsInSegment = stream.readByte() & 0xff;
            segmentRanges[seg << 1] = pointIndex << 2;
            short prevX = stream.readShort();
            short prevY = stream.readShort();
            for (int p = 1; p < pointsInSegment; p++) {
                if (pointIndex % 10 == 0) {
                    GameCore.yieldTick();
                }
                pointXY[pointIndex << 2] = prevX;
                pointXY[(pointIndex << 2) + 1] = prevY;
                pointXY[(pointIndex << 2) + 2] = stream.readShort();
                pointXY[(pointIndex << 2) + 3] = stream.readShort();
                // The direction from end back to start, normalised and then turned 90 degrees
                // below, is stored as the piece's normal in pointNormals.
                pointNormals[pointIndex] = new Vector2(prevX - pointXY[(pointIndex << 2) + 2] << 10, prevY - pointXY[(pointIndex << 2) + 3] << 10);
                pointNormals[pointIndex].copyFrom(GameData.normalize(pointNormals[pointIndex]));
                // rotate the direction by 90 degrees to get the segment normal
                int swap = pointNormals[pointIndex].posX;
                pointNormals[pointIndex].posX = -pointNormals[pointIndex].posY;
                pointNormals[pointIndex].posY = swap;
                pointFlags[pointIndex] = flags;
                if ((flags & 0x10) != 0 || (flags & 4) != 0) {
                    int ax = prevX << 10;
                    int ay = prevY << 10;
                    int bx = pointXY[(pointIndex << 2) + 2] << 10;
                    int by = pointXY[(pointIndex << 2) + 3] << 10;
                    int nx = pointNormals[pointIndex].posX;
                    int ny = pointNormals[pointIndex].posY;
                    // Only the primary table's flag 0x10 piece defines the launcher: its endpoints
                    // become launcherLine and its perpendicular becomes the launch direction.
                    if (levelIndex == 0 && (flags & 0x10) != 0) {
                        launcherLine[0] = ax;
                        launcherLine[1] = ay;
                        launcherLine[2] = bx;
                        launcherLine[3] = by;
                        launchDirection = new Vector2(-ny, nx);
                        launcherLength = (int) GameData.vectorLength(new Vector2(bx - ax, by - ay));
                    } else if ((flags & 4) != 0) {
                        // A flipper piece gets five poses. Pose 0 is the resting piece. Poses 1 to
                        // 4 turn the tip around the start point by multiples of param/5 degrees,
                        // so a sweep of -60 gives steps of -12 degrees.
                        flipperOffsets[flipperIndex] = pointIndex << 2;
                        int baseAngle = GameData.angleBetween(ax, ay, bx, by);
                        int radius = GameData.integerSqrt(GameData.dotProduct(bx - ax, by - ay, bx - ax, by - ay));
                        flipperTips[flipperIndex] = new Vector2[5];
                        flipperNormals[flipperIndex] = new Vector2[5][5];
                        int step = param / 5;
                        for (int ring = 0; ring < 5; ring++) {
                            if (ring > 0) {
                                int cosV = GameData.cosine(step * ring + baseAngle - 90);
                                int sinV = GameData.sine(step * ring + baseAngle - 90);
                                flipperTips[flipperIndex][ring] = new Vector2(GameData.fixedMultiply(radius, cosV), GameData.fixedMultiply(radius, sinV));
                                flipperNormals[flipperIndex][ring][2] = new Vector2(-sinV, cosV);
                                flipperTips[flipperIndex][ring].posX += ax;
                                flipperTips[flipperIndex][ring].posY += ay;
                            } else {
                                flipperTips[flipperIndex][ring] = new Vector2(bx, by);
                                flipperNormals[flipperIndex][ring][2] = new Vector2(pointNormals[pointIndex]);
                            }
                            // The four side directions are tilted away from the face normal by 20
                            // and 7 degrees on each side. The order is mirrored for a positive
                            // sweep, so slot 0 stays at the same physical end of the flipper.
                            int baseDir = GameData.angleOf(flipperNormals[flipperIndex][ring][2].posX << 2, flipperNormals[flipperIndex][ring][2].posY << 2) - 90;
                            for (int slot = 0; slot < flipperNormals[flipperIndex][ring].length; slot++) {
                                int offset = 0;
                                switch (slot) {
                                    case 0:
                                        offset = -20;
                                        break;
                                    case 1:
                                        offset = -7;
                                        break;
                                    case 2:
                                        continue;
                                    case 3:
                                        offset = 7;
                                        break;
                                    case 4:
                                        offset = 20;
                                        break;
                                    default:
                                        break;
                                }
                                if (param > 0) {
                                    offset = -offset;
                                }
                                int dir = baseDir + offset;
                                flipperNormals[flipperIndex][ring][slot] = new Vector2(GameData.fixedMultiply(1024, GameData.cosine(dir)), GameData.fixedMultiply(1024, GameData.sine(dir)));
                            }
                        }
                        // The sign of the sweep decides which key drives the flipper: negative
                        // goes into the left mask, otherwise the right one. The flipper index is
                        // the bit number, so more than 32 flippers would not fit in an int mask.
                        if (param < 0) {
                            leftFlipperMask |= 1 << flipperIndex;
                        } else {
                            rightFlipperMask |= 1 << flipperIndex;
                        }
                        flipperIndex++;
                    }
                }
                prevX = pointXY[(pointIndex << 2) + 2];
                prevY = pointXY[(pointIndex << 2) + 3];
                pointIndex++;
            }
            // Stores the last short of the segment's last piece. A segment covering pieces 4 to 6
            // spans offsets 16 to 27.
            segmentRanges[(seg << 1) + 1] = (pointIndex - 1 << 2) + 3;
        }
        // The parsed geometry is kept as primary for level index 0 and as alternate for -2. Any
        // other index leaves it only in the working fields.
        if (levelIndex == 0) {
            savedLeftFlipperMask = leftFlipperMask;
            savedRightFlipperMask = rightFlipperMask;
            savedSegmentRanges = segmentRanges;
            savedSegmentData = segmentData;
            savedPointXY = pointXY;
            savedPointNormals = pointNormals;
            savedPointFlags = pointFlags;
            savedFlipperTips = flipperTips;
            savedFlipperNormals = flipperNormals;
            savedFlipperOffsets = flipperOffsets;
            savedFlipperActorIds = flipperActorIds;
        } else if (levelIndex == -2) {
            altLeftFlipperMask = leftFlipperMask;
            altRightFlipperMask = rightFlipperMask;
            altSegmentRanges = segmentRanges;
            altSegmentData = segmentData;
            altPointXY = pointXY;
            altPointNormals = pointNormals;
            altPointFlags = pointFlags;
            altFlipperTips = flipperTips;
            altFlipperNormals = flipperNormals;
            altFlipperOffsets = flipperOffsets;
            altFlipperActorIds = flipperActorIds;
        }
    }

    /**
     * Reads one object section. Types 200 and above become 5-short decoration rows (sprite, x, y,
     * w, h) placed in decorations or roomDecorations. Lower types become objects appended to
     * entities (slot >= 0), roomEntities (-2) or roomLayer1Entities (-3). When a section contains
     * any decoration, it is stored only as decoration.
     */
    public void readEntities(DataInputStream stream) throws Exception {
        // Section header: level index, item count and target slot. Only level index 0 stores an
        // extra short per item.
        byte levelIndex = stream.readByte();
        byte entityCount = stream.readByte();
        byte targetSlot = stream.readByte();
        int hasDecorations = 0;
        GameObject[] built = null;
        short[] decorationRows = null;
        for (int i = 0; i < entityCount; i++) {
            if (i % 10 == 0) {
                GameCore.yieldTick();
            }
            int type = stream.readShort();
            int posX = stream.readShort();
            int posY = stream.readShort();
            short extra = -1;
            // The extra short is the item's name index. Decorations look it up in nameHandles, so
            // they need a level 0 section.
            if (levelIndex == 0) {
                extra = stream.readShort();
            }
            // Types above 350 keep only their last two digits, so 412 becomes 12.
            if (type > 350) {
                type -= type / 100 * 100;
            }
            Enemy enemy = null;
            GameObject obj = null;
            if (type >= 200) {
                // static decoration: sprite, x, y, width, height
                hasDecorations = 1;
                if (decorationRows == null) {
                    decorationRows = new short[entityCount * 5];
                }
                short spriteId = (short) nameHandles[extra];
                // A decoration whose sprite has no frames gets -1 so that paintDecorations skips
                // it. Its width and height stay 0.
                if (GameData.frameCount(spriteId) == 0) {
                    decorationRows[i * 5] = -1;
                } else {
                    decorationRows[i * 5] = spriteId;
                }
                if (type == 220) {
                    posX -= 5;
                    posY++;
                }
                decorationRows[i * 5 + 1] = (short) posX;
                decorationRows[i * 5 + 2] = (short) posY;
                if (decorationRows[i * 5] != -1) {
                    decorationRows[i * 5 + 3] = GameData.frameWidth[decorationRows[i * 5]];
                    decorationRows[i * 5 + 4] = GameData.frameHeight[decorationRows[i * 5]];
                }
            } else {
                if (type >= 100) {
                    if (built == null) {
                        built = new GameObject[entityCount];
                    }
                    obj = built[i] = new GameObject(type);
                } else {
                    if (built == null) {
                        built = new GameObject[entityCount];
                    }
                    posX <<= 10;
                    posY <<= 10;
                    // A section for slot -2 still gives its actors group 0.
                    enemy = new Enemy(type, posX, posY, extra, targetSlot != -2 ? targetSlot : (byte) 0);
                    built[i] = enemy;
                }
                // Each case reads exactly the fields stored for that type. Order matters, and the
                // fall-throughs share the trailing reads (types 0, 8 and 9 read bounceForce and then
                // everything types 5, 7, 25, 26 and 27 read).
                switch (type) {
                    case 0:
                    case 8:
                    case 9:
                        enemy.bounceForce = stream.readInt();
                    case 5:
                    case 7:
                    case 25:
                    case 26:
                    case 27:
                        enemy.scoreValue = stream.readShort();
                        enemy.eventId = stream.readShort();
                        if (stream.readByte() != 1) {
                            enemy.frozen = true;
                        }
                        enemy.targetId = stream.readShort();
                        enemy.eventAction = stream.readByte();
                        if (type == 27 || type == 7) {
                            enemy.heading = stream.readShort();
                        }
                        break;
                    case 1:
                    case 2:
                    case 6:
                        enemy.bounceForce = stream.readInt();
                        enemy.scoreValue = stream.readShort();
                        enemy.eventId = stream.readShort();
                        if (stream.readByte() != 1) {
                            enemy.frozen = true;
                        }
                        break;
                    // Type 21 starts unarmed and then reads the same fields as types 3, 4 and 22.
                    case 21:
                        enemy.armed = false;
                    case 3:
                    case 4:
                    case 22:
                        enemy.eventId = stream.readShort();
                        if (stream.readByte() != 1) {
                            enemy.frozen = true;
                        }
                        if (type == 22) {
                            enemy.targetId = stream.readShort();
                            // Each type 22 read overwrites roomEntranceId, so the last entrance
                            // read is the one used. It is set only in variant 0 and for a nonzero
                            // id.
                            if (variant == 0 && enemy.eventId != 0) {
                                roomEntranceId = enemy.eventId;
                            } else {
                                roomEntranceId = -1;
                            }
                        }
                        break;
                    case 10:
                    case 11:
                        if (stream.readByte() != 1) {
                            enemy.frozen = true;
                        }
                        enemy.scoreValue = stream.readShort();
                        enemy.eventId = stream.readShort();
                        enemy.targetId = stream.readShort();
                        enemy.eventAction = stream.readByte();
                        break;
                    case 29:
                        // Type 29 doors: the first fills doors[0] and every later one fills
                        // doors[1]. All of them then read the cell fields of types 12 to 14.
                        if (doors == null) {
                            doors = new Enemy[2];
                        }
                        if (doors[0] == null) {
                            doors[0] = enemy;
                        } else {
                            doors[1] = enemy;
                        }
                    case 12:
                    case 13:
                    case 14:
                        enemy.cellIndex = stream.readByte();
                        enemy.eventId = stream.readShort();
                        if (stream.readByte() != 1) {
                            enemy.frozen = true;
                        }
                        break;
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        enemy.animMode = 0;
                        enemy.eventId = stream.readShort();
                        enemy.targetId = stream.readShort();
                        enemy.eventAction = stream.readByte();
                        break;
                    case 20:
                        enemy.scoreValue = 5000;
                        enemy.eventId = stream.readShort();
                        if (stream.readByte() != 1) {
                            enemy.frozen = true;
                        }
                        enemy.targetId = stream.readShort();
                        enemy.eventAction = stream.readByte();
                        break;
                    case 23:
                    case 24:
                        enemy.cellIndex = stream.readByte();
                        if (type == 23) {
                            enemy.eventId = stream.readShort();
                        }
                        break;
                    case 28:
                        if (stream.readByte() != 1) {
                            enemy.frozen = true;
                        }
                        enemy.eventId = stream.readShort();
                        enemy.targetId = stream.readShort();
                        enemy.eventAction = stream.readByte();
                        break;
                    case 30:
                        enemy.scoreValue = stream.readShort();
                        enemy.bounceForce = 1228;
                        enemy.targetId = stream.readShort();
                        enemy.eventAction = stream.readByte();
                        break;
                    case 100:
                        obj.stepLimit = stream.readByte();
                        obj.stepStart = obj.stepIndex = stream.readByte();
                        obj.eventId = stream.readShort();
                        obj.targetId = stream.readShort();
                        obj.eventAction = stream.readByte();
                        obj.eventParam = stream.readShort();
                        break;
                    case 101:
                    case 108: {
                        // Type 108 is stored as a 101 with a delay countdown. A plain 101 gets -1,
                        // which runEvent treats as firing its sequence at once.
                        if (type == 108) {
                            obj.countdown = stream.readByte();
                            obj.type = 101;
                        } else {
                            obj.countdown = -1;
                        }
                        obj.delayTicks = -1;
                        if (stream.readByte() != 1) {
                            obj.frozen = true;
                        }
                        obj.eventId = stream.readShort();
                        byte sequenceLength = stream.readByte();
                        if (sequenceLength > 0) {
                            obj.stepTargets = new short[sequenceLength];
                            for (int f = 0; f < sequenceLength; f++) {
                                obj.stepTargets[f] = stream.readShort();
                            }
                        }
                        obj.stepIndex = 0;
                        break;
                    }
                    case 104:
                        obj.eventId = stream.readShort();
                        if (stream.readByte() != 1) {
                            obj.frozen = true;
                        }
                        obj.delay = stream.readShort();
                        obj.targetId = stream.readShort();
                        obj.eventAction = stream.readByte();
                        obj.countdown = -1;
                        break;
                    case 105:
                        obj.stepLimit = 127;
                        obj.stepStart = obj.stepIndex = stream.readByte();
                        obj.eventId = stream.readShort();
                        obj.targetId = stream.readShort();
                        obj.eventAction = stream.readByte();
                        obj.eventParam = stream.readShort();
                        break;
                    case 106:
                        obj.eventId = stream.readShort();
                        obj.targetId = stream.readShort();
                        obj.eventAction = stream.readByte();
                        obj.eventParam = stream.readShort();
                        break;
                    case 107:
                        obj.eventId = stream.readShort();
                        obj.stepLimit = stream.readByte();
                        obj.stepIndex = 0;
                        obj.stepStart = 0;
                        // The three step arrays take their length from the stream, but stepLimit
                        // entries are read into each.
                        obj.stepTargets = new short[stream.readByte()];
                        for (int f = 0; f < obj.stepLimit; f++) {
                            obj.stepTargets[f] = stream.readShort();
                        }
                        obj.stepActions = new short[stream.readByte()];
                        for (int f = 0; f < obj.stepLimit; f++) {
                            obj.stepActions[f] = stream.readShort();
                        }
                        obj.stepParams = new short[stream.readByte()];
                        for (int f = 0; f < obj.stepLimit; f++) {
                            obj.stepParams[f] = stream.readShort();
                        }
                        break;
                    case 109:
                        // The bonus room is kept as a separate Enemy. The plain object in built
                        // for this item stays in the list.
                        bonusRoom = new Enemy(type, posX << 10, posY << 10, (short) -1, (byte) 0);
                        bonusRoom.width = stream.readShort();
                        bonusRoom.height = stream.readShort();
                        bonusRoom.targetId = stream.readShort();
                        bonusRoom.countdown = stream.readShort();
                        break;
                    case 110:
                        // Type 110 replaces the plain object with an Enemy that has an id and a
                        // heading.
                        enemy = new Enemy(type, posX << 10, posY << 10, (short) -1, (byte) 0);
                        enemy.eventId = stream.readShort();
                        enemy.heading = stream.readShort();
                        built[i] = enemy;
                        break;
                    default:
                        break;
                }
            }
        }
        // A section with any decoration is stored only as decoration rows. Slot -3 goes to room
        // decoration layer 1, and slot -1 is treated as layer 0.
        if (hasDecorations != 0) {
            if (targetSlot == -3) {
                roomDecorations[1] = decorationRows;
            } else {
                if (targetSlot == -1) {
                    targetSlot = 0;
                }
                // The layer array grows to fit the target slot, and rows already in the slot are
                // kept, with the new rows appended after them.
                if (targetSlot > decorations.length - 1) {
                    short[][] old = decorations;
                    decorations = new short[targetSlot + 1][];
                    for (int i = 0; i < old.length; i++) {
                        decorations[i] = old[i];
                    }
                }
                if (decorations[targetSlot] == null) {
                    decorations[targetSlot] = decorationRows;
                } else {
                    short[] previous = decorations[targetSlot];
                    int oldLength = decorations[targetSlot].length;
                    decorations[targetSlot] = new short[oldLength + entityCount * 5];
                    System.arraycopy(previous, 0, decorations[targetSlot], 0, oldLength);
                    System.arraycopy(decorationRows, 0, decorations[targetSlot], oldLength, entityCount * 5);
                }
            }
            return;
        }
        // The section is appended to the list chosen by its slot. Level index 1 sections stop here
        // and skip the layer lists and the sprite mapping.
        byte newCount = entityCount;
        int appendStart = 0;
        GameObject[] appended = null;
        if (targetSlot > -1) {
            if (entities == null) {
                entities = built;
            } else {
                GameObject[] existing = entities;
                appendStart = entities.length;
                entities = new GameObject[appendStart + newCount];
                System.arraycopy(existing, 0, entities, 0, appendStart);
                System.arraycopy(built, 0, entities, appendStart, newCount);
            }
            appended = entities;
        } else if (targetSlot == -2) {
            if (roomEntities == null) {
                roomEntities = built;
            } else {
                GameObject[] existing = roomEntities;
                appendStart = roomEntities.length;
                roomEntities = new GameObject[appendStart + newCount];
                System.arraycopy(existing, 0, roomEntities, 0, appendStart);
                System.arraycopy(built, 0, roomEntities, appendStart, newCount);
            }
            appended = roomEntities;
        } else if (targetSlot == -3) {
            if (roomLayer1Entities == null) {
                roomLayer1Entities = built;
            } else {
                GameObject[] existing = roomLayer1Entities;
                appendStart = roomLayer1Entities.length;
                roomLayer1Entities = new GameObject[appendStart + newCount];
                System.arraycopy(existing, 0, roomLayer1Entities, 0, appendStart);
                System.arraycopy(built, 0, roomLayer1Entities, appendStart, newCount);
            }
            appended = roomLayer1Entities;
        }
        if (levelIndex == 1) {
            return;
        }
        if (targetSlot > entityLayers.length - 1) {
            GameObject[][] oldLayers = entityLayers;
            // Grows the layer array to fit the slot. Existing layers are copied over as Enemy
            // arrays.
            entityLayers = new Enemy[targetSlot + 1][];
            for (int i = 0; i < oldLayers.length; i++) {
                entityLayers[i] = (Enemy[]) oldLayers[i];
            }
        }
        if (targetSlot > -1) {
            if (entityLayers[targetSlot] == null) {
                entityLayers[targetSlot] = built;
            } else {
                GameObject[] oldLayer = entityLayers[targetSlot];
                int oldLength = entityLayers[targetSlot].length;
                entityLayers[targetSlot] = new Enemy[oldLength + newCount];
                System.arraycopy(oldLayer, 0, entityLayers[targetSlot], 0, oldLength);
                System.arraycopy(built, 0, entityLayers[targetSlot], oldLength, newCount);
            }
        }
        // The name index stored in spriteId is replaced by the real sprite slot, with its frame
        // size. Sprites without animations are marked -1 so that drawShape is used. Every appended
        // item must be an Enemy here.
        for (int i = appendStart; i < appendStart + newCount; i++) {
            Enemy item = (Enemy) appended[i];
            item.spriteId = (short) nameHandles[item.spriteId];
            item.boundWidth = GameData.frameWidth[item.spriteId];
            item.boundHeight = GameData.frameHeight[item.spriteId];
            if (GameData.frameCount(item.spriteId) == 0) {
                item.animFrame = -1;
                item.spriteId = -1;
            } else {
                item.stopAnim();
            }
        }
    }

    /**
     * Reads a tile grid: columns, rows, offsets scaled to screen, tile set name, then one byte per
     * cell. Cells outside the set's frame range become -1, meaning empty.
     */
    public void readTiles(DataInputStream stream) throws IOException {
        byte cols = stream.readByte();
        byte rows = stream.readByte();
        short offX = (short) scaleView(stream.readShort(), false);
        short offY = (short) scaleView(stream.readShort(), false);
        byte setIndex = stream.readByte();
        byte[] tiles = new byte[cols * rows];
        byte setId = (byte) nameHandles[setIndex];
        int length = GameData.frameImages[setId].length;
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = stream.readByte();
            if (tiles[i] < -1 || tiles[i] >= length) {
                tiles[i] = -1;
            }
        }
        switch (tileLoads) {
            case 0:
                tileCols = cols;
                tileOffsetX = offX;
                tileOffsetY = offY;
                tileSetIndex = setId;
                tileData = tiles;
                break;
            case 1:
                tileColsB = cols;
                tileRowsB = rows;
                tileOffsetXB = offX;
                tileOffsetYB = offY;
                tileSetIndexB = setId;
                tileDataB = tiles;
                break;
            default:
                break;
        }
        tileLoads++;
    }

    /**
     * Clears the name table range and drops the effect and flash slots.
     */
    public void releaseTables() {
        tableBase = 0;
        tableEnd = 0;
        tableCursor = 0;
        explosions = null;
        flashes = null;
    }

    /**
     * Returns the first unused frame slot, one whose width is -1, in the level name range, or -1.
     * It can only run while nameHandles exists, and loadLevelTables clears that at its end.
     */
    public static int findFreeSlot() {
        int slot = tableCursor;
        int end = slot + stringCount();
        for (; slot < end; slot++) {
            if (GameData.frameWidth[slot] == -1) {
                return slot;
            }
        }
        return -1;
    }

    public static int stringCount() {
        return nameHandles.length;
    }

    /**
     * Parses a level resource: two header shorts, the name table, a short, a section count,
     * skipped bytes, then the sections. Each section starts with a type byte: 1 tiles, 3 objects,
     * 4 geometry.
     */
    public void loadLevelTables(int resourceId, GameScreen target, boolean reload) {
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(GameCore.loadResource(resourceId)));
            stream.readShort();
            stream.readShort();
            byte nameCount = stream.readByte();
            tableBase = 10;
            tableCursor = 10;
            // Frame slots are allocated for the ten fixed frames plus one per name.
            GameData.allocateFrames(nameCount + tableBase);
            tableEnd = 10 + nameCount;
            String[] names = new String[nameCount];
            int[] slots = new int[nameCount];
            nameHandles = new int[nameCount];
            for (int i = 0; i < nameCount; i++) {
                slots[i] = stream.readByte();
                names[i] = stream.readUTF();
                // The name read at position i lands in slot 10 + i, and nameHandles is indexed by
                // the stored slot byte, not by i.
                nameHandles[slots[i]] = i + tableCursor;
            }
            GameData.syncHandles(nameHandles, slots, names);
            stream.readShort();
            byte sectionCount = stream.readByte();
            byte skipCount = stream.readByte();
            for (int i = 0; i < skipCount; i++) {
                stream.readByte();
            }
            while (sectionCount-- > 0) {
                switch (stream.readByte()) {
                    case 1:
                        target.readTiles(stream);
                        continue;
                    case 3:
                        target.readEntities(stream);
                        continue;
                    case 4:
                        target.readPoints(stream);
                        continue;
                    // Unknown section bytes read nothing more, so the next byte is read as another
                    // section type.
                    default:
                        continue;
                }
            }
            nameHandles = null;
        } catch (Exception e) {
        }
    }

    /**
     * Clears the ball's motion and puts it in state 0, group 0, on route 0.
     */
    public void resetPlayer(Player ball) {
        ball.position.setXY(0, 0);
        ball.lastPos.setXY(0, 0);
        ball.force.setXY(0, 0);
        ball.velocity.setXY(0, 0);
        ball.canMove = true;
        ball.setState((short) 0);
        ball.group = 0;
        ball.setRoute(0, 0);
    }

    /**
     * Does nothing while a launch is already in progress. Otherwise it puts the ball at the
     * launcher end of launcherLine and makes it the launcher's interactor.
     */
    public void placeOnLauncher(Player ball) {
        if (this.interactor != null) {
            return;
        }
        // The ball sits still at the launcher end. State 1 keeps it drawn there even while hidden,
        // and stage 0 waits for the launch key.
        ball.position.setXY(launcherLine[2], launcherLine[3]);
        ball.force.setXY(0, 0);
        ball.velocity.setXY(0, 0);
        ball.setState((short) 1);
        ball.animSpeed = 50;
        ball.launchStage = 0;
        ball.visible = true;
        ball.setEnabled(true);
        this.interactor = ball;
        timer = 0;
    }

    /**
     * Draws a layer's visible actors. screenPos is already in screen pixels, frozen actors are
     * hidden, and actors without an animation are drawn by drawShape.
     */
    public void paintLayerEntities(Graphics graphics, int x, int y, int layer) {
        if (layer < entityLayers.length && entityLayers[layer] != null) {
            GameObject[] items = entityLayers[layer];
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null && items[i].type < 100) {
                    Enemy item = (Enemy) items[i];
                    int drawX = item.screenPos.posX + x;
                    int drawY = item.screenPos.posY + y;
                    if (!item.frozen && drawX > -item.boundWidth && drawX < 176 && drawY > -item.boundHeight + hudHeight && drawY < 204) {
                        if (item.spriteId > -1 && item.animFrame > -1) {
                            item.drawSprite(graphics, x, y);
                        } else {
                            item.drawShape(graphics, x, y);
                        }
                        // Type 30 actors in phase 1 get iconA centred on them. iconA is loaded
                        // only for variant 2.
                        if (item.type == 30 && item.phase == 1) {
                            iconA.draw(graphics, item.screenPos.posX + (item.boundWidth - iconA.width >> 1) + x, item.screenPos.posY + (item.boundHeight - iconA.height >> 1) + y);
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the 5-short rows by hand. Positions are in world pixels and are scaled to screen here.
     */
    public void paintDecorations(Graphics graphics, int x, int y, int clipW, int clipH, int layer) {
        if (decorations[layer] != null) {
            short[] rows = decorations[layer];
            for (int i = 0; i < rows.length; i++) {
                short sprite = rows[i++];
                if (sprite == -1) {
                    // For a -1 row, the index is at 1 after the sprite read and moves to 4 here;
                    // the loop's increment then lands on 5, the next row.
                    i += 3;
                } else {
                    int drawX = scaleView(rows[i++], false) + x;
                    int drawY = scaleView(rows[i++], false) + y;
                    short width = rows[i++];
                    short height = rows[i];
                    if (drawX > -width && drawX < 176 && drawY > -height + hudHeight && drawY < 204) {
                        GameData.drawStaticFrame(graphics, sprite, 0, drawX, drawY);
                    }
                }
            }
        }
    }

    /**
     * The ball is drawn only in its own group, and only when movable and visible or sitting on the
     * launcher.
     */
    public void paintPlayer(Graphics graphics, int x, int y, int group) {
        if (player.group != group) {
            return;
        }
        if (player.canMove && player.visible || player.state == 1) {
            drawPlayer(graphics, player, scaleView(player.position.posX >> 10, false) + x, scaleView(player.position.posY >> 10, false) + y, true);
        }
    }

    /**
     * The switch is on the constant 2, so the sprite branch with its centred frame and dark shadow
     * runs.
     */
    public void drawPlayer(Graphics graphics, Player ball, int x, int y, boolean withShadow) {
        switch (2) {
            case 0:
            case 1:
                GameCanvas.setColor(graphics, ball.color);
                graphics.fillArc(x, y, Player.BALL_SIZE, Player.BALL_SIZE, 0, 360);
                break;
            case 2: {
                int offX = -(ball.boundWidth >> 1);
                int offY = -(ball.boundHeight >> 1);
                if (withShadow) {
                    GameCanvas.setColor(graphics, 3355443);
                    int half = Player.BALL_SIZE >> 1;
                    // On the launcher the shadow is flatter and sits half the height of sprite 1
                    // lower. Otherwise it is offset 3 pixels down.
                    if (ball.state == 1) {
                        graphics.fillArc(x - half, y - half + (spriteSizes[1] >> 9), Player.BALL_SIZE, Player.BALL_SIZE - (Player.BALL_SIZE >> 2), 0, 360);
                    } else {
                        graphics.fillArc(x - half, y - half + 3, Player.BALL_SIZE, Player.BALL_SIZE, 0, 360);
                    }
                }
                GameData.drawFrame(graphics, ball.spriteId, ball.animFrame, x + offX, y + offY);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The HUD strip is repainted only when redraw is set. The message and the bonus timer are
     * drawn on every frame.
     */
    public void paintHud(Graphics graphics) {
        if (redraw) {
            graphics.setClip(0, 0, 176, hudHeight);
            GameCanvas.setColor(graphics, 0);
            graphics.fillRect(0, 0, 176, hudHeight);
            short iconH = GameData.frameHeight[0];
            int spacing = GameData.frameWidth[0];
            // More than two ball icons are packed closer: with 12-pixel icons and 4 balls, the
            // spacing is 6.
            if (ballsLeft > 2) {
                spacing = 2 * spacing / ballsLeft;
            }
            for (int i = 0; i < ballsLeft; i++) {
                GameData.drawSprite(graphics, 0, 0, 1 + i * spacing, hudHeight - iconH >> 1);
            }
            paintNumber(graphics, digitSprites, score, 175, hudHeight - digitSprites[0].height >> 1);
            redraw = false;
        }
        if (messageLines != null) {
            graphics.setClip(0, hudHeight, 176, 204);
            if (GameCore.fontSize != 1) {
                GameCore.setFontSize(1);
            }
            // Lines are centred vertically around y 153. A line is shown once the reveal edge
            // reaches its left edge, and the glyph trail follows the reveal edge.
            int lineY = 153 - (GameCore.fontHeight * messageLines.length >> 1);
            short glyphH = GameData.frameHeight[5];
            for (int i = 0; i < messageLines.length; i++) {
                int lineWidth = GameCore.textWidth(messageLines[i]);
                if (messageReveal >= 176 - lineWidth >> 1) {
                    graphics.setClip(0, lineY, messageReveal, GameCore.fontHeight);
                    GameCore.drawString(graphics, messageLines[i], 88, lineY, Graphics.TOP | Graphics.HCENTER);
                    for (int g = 0; g < messageGlyphs; g++) {
                        int glyphX = messageReveal - g * messageStep;
                        int glyphY = lineY + (GameCore.fontHeight - glyphH >> 1);
                        if (glyphX >= -messageStep && glyphX <= 176 + messageStep) {
                            GameData.drawStaticFrame(graphics, 5, g, glyphX, glyphY);
                        }
                    }
                    lineY += GameCore.fontHeight;
                    graphics.setClip(0, hudHeight, 176, 204);
                }
            }
        }
        if (inBonusRoom) {
            graphics.setClip(0, hudHeight, 176, 204);
            int boxW = digitSprites[0].width << 1;
            short boxH = digitSprites[0].height;
            int boxX = GameCore.leftHanded ? 2 : 176 - boxW - 10;
            int boxY = 204 - boxH - 7;
            int corner = 4;
            // Each pass walks the eight edges and returns to its start point. Moving right by one
            // and shrinking the corner then insets the next pass by one pixel on each side.
            for (int pass = 0; pass < 3; pass++) {
                switch (pass) {
                    case 0:
                        GameCanvas.setColor(graphics, 10383140);
                        break;
                    case 1:
                        GameCanvas.setColor(graphics, 15779840);
                        break;
                    case 2:
                        GameCanvas.setColor(graphics, 0);
                        graphics.fillRect(boxX + 1, boxY - 1, boxW + 3, boxH + 3);
                        GameCanvas.setColor(graphics, 5520147);
                        break;
                    default:
                        break;
                }
                // octagonal frame, one pixel smaller on each pass
                int x1 = boxX + corner;
                int y1 = boxY - corner;
                graphics.drawLine(boxX, boxY, x1, y1);
                int x2 = x1 + boxW;
                graphics.drawLine(x1, y1, x2, y1);
                int x3 = x2 + corner;
                int y3 = y1 + corner;
                graphics.drawLine(x2, y1, x3, y3);
                int y4 = y3 + boxH;
                graphics.drawLine(x3, y3, x3, y4);
                int x5 = x3 - corner;
                int y5 = y4 + corner;
                graphics.drawLine(x3, y4, x5, y5);
                int x6 = x5 - boxW;
                graphics.drawLine(x5, y5, x6, y5);
                boxX = x6 - corner;
                int y7 = y5 - corner;
                graphics.drawLine(x6, y5, boxX, y7);
                boxY = y7 - boxH;
                graphics.drawLine(boxX, y7, boxX, boxY);
                boxX++;
                corner--;
            }
            int digitsX = GameCore.leftHanded ? 6 : 176 - boxW - 6;
            int digitsY = 204 - boxH - 6;
            // Seconds are right-aligned in the box, and a leading 0 pads single digits, so 7400 ms
            // shows as 07.
            int seconds = countdown / 1000;
            if (seconds >= 0) {
                paintNumber(graphics, digitSprites, seconds, digitsX + boxW, digitsY);
                if (seconds < 10) {
                    paintNumber(graphics, digitSprites, 0L, digitsX + (boxW >> 1), digitsY);
                }
            }
        }
    }

    /**
     * Five substeps with a step of 204, about a fifth of 1024, so five substeps add up to one full
     * step of motion per tick. A mode change, such as losing the ball or entering the room, ends
     * the loop before the bounce.
     */
    public void updateLoop() {
        GameCore.touchedObject = null;
        for (int i = 0; i < 5; i++) {
            updateKeys();
            applyForces();
            integrate(204);
            updateFlippers();
            handleCollisions();
            if (mode != 0 && mode != 2) {
                return;
            }
            applyBounce();
        }
    }

    /**
     * Forces are accumulated into player.force and only applied to velocity in integrate.
     */
    public void applyForces() {
        // Free movement gets friction of -10/1024 of velocity and gravity of 960 downwards. A ball
        // still in its launch or on a 0x20 piece gets neither.
        if (player.canMove && player.state != 3) {
            if (player.launchStage == -1 && (player.segment == -1 || player.segment != -1 && !hasFlag(player.segment, 32))) {
                // friction and gravity
                player.force.posX += GameData.fixedMultiply(player.velocity.posX, -10);
                player.force.posY += GameData.fixedMultiply(player.velocity.posY, -10);
                player.force.posY += 960;
            }
            if (player.segment != -1) {
                // On a rail, the force is replaced by a pull towards the rail point. Its size is
                // 960 times the cosine of the angle between the force and the rail direction.
                if (!hasFlag(player.segment, 32)) {
                    Vector2 along = new Vector2(player.railPoint);
                    if (player.segmentDir == 1) {
                        along.posX -= pointXY[player.segment << 2] << 10;
                        along.posY -= pointXY[(player.segment << 2) + 1] << 10;
                    } else {
                        along.posX -= pointXY[(player.segment << 2) + 2] << 10;
                        along.posY -= pointXY[(player.segment << 2) + 3] << 10;
                    }
                    GameData.normalize(along);
                    along.scaleFixed(GameData.fixedMultiply(960, GameData.cosine(Math.abs(GameData.angleOf(player.force.posX, player.force.posY) - GameData.angleOf(along.posX, along.posY)))));
                    player.force.copyFrom(along);
                }
                // The nudge pushes 16 units along the rail, or 32 units upwards when the ball is
                // free, only in the substep where cooldown is 128.
                if (cooldown == 128) {
                    Vector2 along = new Vector2(player.railPoint);
                    if (player.segmentDir == 1) {
                        along.posX -= pointXY[player.segment << 2] << 10;
                        along.posY -= pointXY[(player.segment << 2) + 1] << 10;
                    } else {
                        along.posX -= pointXY[(player.segment << 2) + 2] << 10;
                        along.posY -= pointXY[(player.segment << 2) + 3] << 10;
                    }
                    GameData.normalize(along);
                    along.scaleFixed(16384);
                    player.force.posX += along.posX;
                    player.force.posY += along.posY;
                    addEffect(3, player.position.posX, player.position.posY, player.group);
                }
            } else if (cooldown == 128) {
                player.force.posY -= 32768;
                addEffect(3, player.position.posX, player.position.posY, player.group);
            }
        }
        if (cooldown == 128) {
            cooldown--;
        }
        // pendingMove is consumed exactly once. impulsePending is added here and cleared at the end
        // of integrate, so an impulse acts for one substep.
        if (pendingMove) {
            player.force.copyFrom(GameData.addVectors(player.force, GameData.scaleVector(launchDirection, pendingWeight)));
            pendingMove = false;
        }
        if (impulsePending) {
            player.force.copyFrom(GameData.addVectors(player.force, impulse));
        }
    }

    /**
     * Velocity takes force times step, then position takes velocity times step. The force is
     * cleared except during a launch, where it holds the charge.
     */
    public void integrate(int step) {
        if (player.canMove && player.state != 3) {
            player.lastPos.copyFrom(player.position);
            player.velocity.posX += GameData.fixedMultiply(player.force.posX, step);
            player.velocity.posY += GameData.fixedMultiply(player.force.posY, step);
            if (player.launchStage == -1) {
                player.force.setXY(0, 0);
            }
            // Falling speed is capped at 25 units. Total speed is then capped at 30720, whose
            // squared value is 921600, by rescaling the direction.
            if (player.velocity.posY > 25600) {
                player.velocity.posY = 25600;
            }
            player.speedSquared = GameData.lengthSquared(player.velocity);
            if (player.speedSquared > 921600) {
                player.velocity = GameData.normalize(player.velocity);
                player.velocity = GameData.scaleVector(player.velocity, 30720);
                player.speedSquared = 921600;
            }
            // Contact results are cleared before handleCollisions fills them for this substep.
            player.bounceFlags = 0;
            player.contactSide = -1;
            player.location.setXY(0, 0);
            player.bounceStrength = 0;
            player.position.posX += GameData.fixedMultiply(player.velocity.posX, step);
            player.position.posY += GameData.fixedMultiply(player.velocity.posY, step);
            if (Math.abs(player.velocity.posX) >= 32 || Math.abs(player.velocity.posY) >= 32) {
                player.moved = true;
            }
        }
        if (impulsePending) {
            impulsePending = false;
        } else if (!inBonusRoom && (Math.abs(player.velocity.posX) < 32 || Math.abs(player.velocity.posY) < 32) && tourDelay == -2) {
            tourDelay = 36;
        }
    }

    /**
     * Takes a piece index, not a segment number.
     */
    public boolean hasFlag(int segment, int flag) {
        return (pointFlags[segment] & flag) != 0;
    }

    /**
     * Moves the ball along rail pieces and sets railPoint, the piece end it heads for. Layered
     * rails (0x100 or 0x800) accept a ground ball only at an entry end, and then lift it to group
     * 2 for 0x400 or group 1 otherwise.
     */
    public void attachToRail(Player ball, int segment) {
        if (hasFlag(segment, 256) || hasFlag(segment, 2048)) {
            if (ball.group == 0 && (isSegmentStart(segment) || hasFlag(segment, 2048) && isSegmentEnd(segment))) {
                ball.group = (byte) (hasFlag(segment, 1024) ? 2 : 1);
            } else if (ball.group == 0) {
                return;
            }
        }
        int oldDir = ball.segmentDir;
        int oldSegment = ball.segment;
        int startX = pointXY[segment << 2] << 10;
        int startY = pointXY[(segment << 2) + 1] << 10;
        int endX = pointXY[(segment << 2) + 2] << 10;
        int endY = pointXY[(segment << 2) + 3] << 10;
        // On first contact, the ball heads for whichever end its velocity points to.
        if (ball.segment == -1) {
            ball.segment = segment;
            if (GameData.dotProduct(ball.velocity, new Vector2(endX - startX, endY - startY)) <= 0) {
                ball.railPoint.setXY(startX, startY);
                ball.segmentDir = -1;
            } else {
                ball.railPoint.setXY(endX, endY);
                ball.segmentDir = 1;
            }
        } else if (ball.segment != segment) {
            if (ball.segmentDir == 1) {
                if (!isSegmentEnd(ball.segment)) {
                    ball.segment += ball.segmentDir;
                    ball.railPoint.setXY(endX, endY);
                }
            } else if (ball.segmentDir == -1 && !isSegmentStart(ball.segment)) {
                ball.segment += ball.segmentDir;
                ball.railPoint.setXY(startX, startY);
            }
        } else {
            int dot = GameData.dotProduct(ball.velocity, new Vector2(endX - startX, endY - startY));
            if (dot < 0 && ball.segmentDir != -1) {
                ball.railPoint.setXY(startX, startY);
                ball.segmentDir = -1;
            } else if (dot > 0 && ball.segmentDir != 1) {
                ball.railPoint.setXY(endX, endY);
                ball.segmentDir = 1;
            }
        }
        // When the piece or direction changed, the velocity is turned towards railPoint at the
        // same speed.
        if (ball.segmentDir != oldDir || ball.segment != oldSegment) {
            Vector2 toPoint = new Vector2(ball.railPoint.minus(ball.position));
            GameData.normalize(toPoint);
            toPoint.scaleFixed(GameData.integerSqrt(ball.speedSquared));
            ball.velocity.copyFrom(toPoint);
        }
    }

    /**
     * A piece starts a segment when it is piece 0, or when both its start coordinates differ from
     * the previous piece's end.
     */
    public boolean isSegmentStart(int segment) {
        return segment == 0 || pointXY[(segment << 2) - 2] != pointXY[segment << 2] && pointXY[(segment << 2) - 1] != pointXY[(segment << 2) + 1];
    }

    /**
     * A piece ends a segment when it is the last piece, or when both its end coordinates differ
     * from the next piece's start.
     */
    public boolean isSegmentEnd(int segment) {
        return segment == pointNormals.length - 1 || pointXY[segment + 1 << 2] != pointXY[(segment << 2) + 2] && pointXY[(segment + 1 << 2) + 1] != pointXY[(segment << 2) + 3];
    }

    /**
     * Losing the ball in the bonus room only leaves the room. With no balls left (ballsLeft 0)
     * the result is reported. Otherwise a ball is spent unless the ball saver is on, and the ball
     * is put back on the launcher.
     */
    public void loseBall(Player ball) {
        if (inBonusRoom) {
            enterMode((byte) 9, (byte) 1);
        } else if (ballsLeft == 0) {
            notifyResult();
        } else {
            if (!ballSaverOn) {
                ballsLeft--;
                redraw = true;
            } else {
                showEventMessage(33, -1);
            }
            placeOnLauncher(ball);
            // Doors closed by a hit are shown again with an effect when a ball is lost.
            if (doors != null) {
                if (doors[0] != null && doors[0].frozen) {
                    doors[0].frozen = false;
                    addEffect(3, doors[0].position.posX + (doors[0].width >> 1), doors[0].position.posY + (doors[0].height >> 1), 0);
                }
                if (doors[1] != null && doors[1].frozen) {
                    doors[1].frozen = false;
                    addEffect(3, doors[1].position.posX + (doors[1].width >> 1), doors[1].position.posY + (doors[1].height >> 1), 0);
                }
            }
            enterMode((byte) 3, (byte) 1);
        }
    }

    /**
     * Probes along the velocity signs by 7.5 units on each axis for the nearest piece. It handles
     * a drain, a rail, a bounce or a kick, then the room walls, then at most one solid actor.
     */
    public void handleCollisions() {
        Vector2 stepX = new Vector2();
        Vector2 stepY = new Vector2();
        if (player.canMove && player.state != 3) {
            stepX.setXY(7680, 0);
            stepY.setXY(0, 7680);
            stepX.posX = player.velocity.posX < 0 ? -stepX.posX : stepX.posX;
            stepY.posY = player.velocity.posY < 0 ? -stepY.posY : stepY.posY;
            int hit = findCollision(player, stepX, stepY);
            switch (hit) {
                case -2:
                    loseBall(player);
                    return;
                case -1:
                    // With no piece in reach, the ball leaves any rail and drops to ground group
                    // 0, and the tour is disarmed.
                    if (player.segment != -1) {
                        if (player.group != 0) {
                            player.group = 0;
                        }
                        player.segment = -1;
                    }
                    tourDelay = -1;
                    break;
                default:
                    if (hasFlag(hit, 1) || player.segment != -1) {
                        attachToRail(player, hit);
                    }
                    if (!hasFlag(hit, 1) && player.group == 0) {
                        if (hasFlag(hit, 512)) {
                            // bumper: kick the ball away from the wall
                            Vector2 dir = new Vector2(player.velocity);
                            GameData.normalize(dir);
                            if (GameData.dotProduct(dir.posX, dir.posY, -pointNormals[hit].posY, pointNormals[hit].posX) > 512) {
                                impulse.setXY(-pointNormals[hit].posY, pointNormals[hit].posX);
                                impulse.scaleFixed(GameData.integerSqrt(player.speedSquared) << 1);
                                impulsePending = true;
                                int seg = findSegment(hit << 2);
                                if (segmentData[seg] != null && segmentData[seg][0] > -1) {
                                    runEvent(segmentData[seg][0], segmentData[seg][1], -1, true);
                                }
                                if (vibrateCooldown == 0) {
                                    GameCanvas.vibrate(350);
                                    vibrateCooldown = 10;
                                }
                            }
                        } else {
                            boolean isFlipper = hasFlag(hit, 4);
                            int rising = 0;
                            byte position = -1;
                            if (isFlipper) {
                                // A flipper's side is found from the masks. Its pose and rising
                                // bit choose the pose tables.
                                if ((leftFlipperMask & 1 << hitFlipper) != 0) {
                                    position = leftFlipperPose;
                                    rising = (risingFlippers & 2) != 0 ? 1 : 0;
                                } else if ((rightFlipperMask & 1 << hitFlipper) != 0) {
                                    position = rightFlipperPose;
                                    rising = (risingFlippers & 4) != 0 ? 1 : 0;
                                }
                                // The pose index read from the key timer is clamped to 0..4 to fit
                                // the 5-ring flipper tables.
                                if (position > 4) {
                                    position = 4;
                                } else if (position < 0) {
                                    position = 0;
                                }
                                if (tourDelay == -1) {
                                    tourDelay = -2;
                                }
                            }
                            if (GameData.closestType == 2) {
                                if (isFlipper && rising != 0) {
                                    // closestParam, the contact point on the flipper, selects one
                                    // of the five spread directions, so the tip and the base send
                                    // the ball at different angles. Negative slots are clamped to
                                    // 0.
                                    int slot = clamp(GameData.fixedDivide(GameData.closestParam, 204) >> 10, 4);
                                    player.location.copyFrom(flipperNormals[hitFlipper][position][slot < 0 ? 0 : slot]);
                                } else {
                                    player.location.copyFrom(pointNormals[hit]);
                                }
                            } else {
                                // An end-point contact uses the direction from the ball to that
                                // end, normalised, as the contact normal.
                                if (GameData.closestType == 0) {
                                    player.location.setXY((pointXY[hit << 2] << 10) - player.position.posX,
                                            (pointXY[(hit << 2) + 1] << 10) - player.position.posY);
                                } else {
                                    player.location.setXY((pointXY[(hit << 2) + 2] << 10) - player.position.posX,
                                            (pointXY[(hit << 2) + 3] << 10) - player.position.posY);
                                }
                                GameData.normalize(player.location);
                            }
                            int startX = pointXY[hit << 2] << 10;
                            int startY = pointXY[(hit << 2) + 1] << 10;
                            int endX = pointXY[(hit << 2) + 2] << 10;
                            int endY = pointXY[(hit << 2) + 3] << 10;
                            // If the normal points away from the ball's side of the piece, it is
                            // flipped, so the push-out always moves the ball back to where it came
                            // from.
                            if (GameData.compareAngles(startX, startY, endX, endY, player.position.posX, player.position.posY)
                                    != GameData.compareAngles(startX, startY, endX, endY, startX + player.location.posX, startY + player.location.posY)) {
                                player.location.posX = -player.location.posX;
                                player.location.posY = -player.location.posY;
                            }
                            // Only a held, rising flipper kicks. Its impulse grows with
                            // closestParam, so tip hits throw harder than hits near the pivot, and
                            // the bounce keeps 75 percent.
                            if (isFlipper && (activeFlippers & 1 << hitFlipper) != 0 && rising != 0) {
                                player.bounceFlags = 64;
                                impulse.copyFrom(player.location);
                                impulse.scaleFixed(GameData.fixedMultiply(1966080, GameData.closestParam));
                                impulsePending = true;
                                player.bounceStrength = 768;
                            } else {
                                player.bounceFlags = 2;
                                player.bounceStrength = 256;
                            }
                            // Pushes the ball out along the normal by about the overlap: 8 units
                            // less the distance to the piece, plus 10.
                            player.position.copyFrom(GameData.addVectors(player.position, GameData.scaleVector(player.location, 8192 - GameData.integerSqrt(hitDistance) + 10)));
                            // A piece with flag 8 plays the linked actor's frame 1. The actor id
                            // is the first value of its segment's data.
                            if (!isFlipper && hasFlag(hit, 8)) {
                                int seg = findSegment(hit << 2);
                                if (seg > -1) {
                                    int linked = segmentData[seg][0];
                                    if (linked != -1) {
                                        ((Enemy) entities[entityIndex[linked]]).animFrame = GameData.makeFrameRef(1);
                                    }
                                }
                            }
                        }
                    }
                    lastHitSegment = hit;
                    break;
            }
            // The room walls are the left, right and top edges. The else-if chain applies at most
            // one wall per substep.
            if (inBonusRoom) {
                int roomWidth = bonusRoom.width << 10;
                if (player.position.posX - 8192 < boundMinX) {
                    player.position.posX = boundMinX + 8192 + 1024;
                    player.bounceFlags = 2;
                    player.bounceStrength = 256;
                    player.location.setXY(1024, 0);
                } else if (player.position.posX + 8192 > boundMinX + roomWidth) {
                    player.position.posX = boundMinX + roomWidth - 8192 - 1024;
                    player.bounceFlags = 2;
                    player.bounceStrength = 256;
                    player.location.setXY(-1024, 0);
                } else if (player.position.posY - 8192 < boundMinY) {
                    player.position.posY = boundMinY + 8192 + 1024;
                    player.bounceFlags = 2;
                    player.bounceStrength = 256;
                    player.location.setXY(0, 1024);
                }
            }
            // Only actors currently on screen are tested. The first one touched is handled,
            // recorded in lastTouched and ends the method, so a repeat contact can be ignored
            // until the ball separates.
            for (int i = 0; i < solidActors.length; i++) {
                Enemy item = solidActors[i];
                if (!item.frozen && item.category != -1) {
                    int drawX = item.screenPos.posX + -viewX;
                    int drawY = item.screenPos.posY + -viewY + hudHeight;
                    if (drawX > -item.boundWidth && drawX < 176 && drawY > -item.boundHeight + hudHeight && drawY < 204 && item.collidesWith(player)) {
                        switch (item.type) {
                            case 30:
                                if (player.lastTouched == i) {
                                    break;
                                }
                                // A fast hit, above speedSquared 640000, captures the ball in the
                                // type 30 actor and hides it. A slower hit adds a small effect and
                                // falls through to the bumper behaviour below.
                                if (player.speedSquared > 640000) {
                                    item.startAnim();
                                    item.delayTicks = 0;
                                    addEffect(3, player.position.posX, player.position.posY, player.group);
                                    item.phase = 1;
                                    for (int n = 0; n < 2; n++) {
                                        addEffect(6, player.position.posX + 1024 * GameCore.randomSigned(4), player.position.posY + 1024 * GameCore.randomSigned(4), player.group);
                                    }
                                    runEvent(item.listIndex, 10, 0, false);
                                    player.visible = false;
                                    break;
                                }
                                addEffect(6, player.position.posX, player.position.posY, player.group);
                            case 0:
                                if (player.lastTouched == i) {
                                    break;
                                }
                                addEffect(3, player.position.posX, player.position.posY, player.group);
                                addFlash(item.scoreValue, player.position.posX, player.position.posY, player.group);
                                item.startAnim();
                                runEvent(0, 3, item.scoreValue, false);
                            // Bumper rebound: the ball goes back to its previous position and is
                            // pushed out along the actor's direction with bounce flag 0x10. The
                            // strength is the actor's bounceForce, or 1280 for type 6.
                            case 6:
                                player.bounceFlags |= 0x10;
                                player.bounceStrength = item.type == 6 ? 1280 : item.bounceForce;
                                if (item.type == 6) {
                                    item.location.posY -= 1024;
                                }
                                player.location.copyFrom(GameData.normalize(item.location));
                                item.delayTicks = 0;
                                player.moved = true;
                                player.position.copyFrom(player.lastPos);
                                GameCanvas.vibrate(300);
                                if (item.type == 0 && item.targetId > -1) {
                                    runEvent(item.targetId, item.eventAction, -1, true);
                                }
                                break;
                            case 5:
                            case 25:
                            case 26:
                            case 28: {
                                // Targets of these types are hidden by action 2 and score their
                                // value, or 5000 for type 28 and 2000 for the rest when the value
                                // is not set.
                                runEvent(item.listIndex, 2, -1, false);
                                short points = item.scoreValue;
                                if (points <= 0) {
                                    points = item.type == 28 ? (short) 5000 : (short) 2000;
                                }
                                runEvent(0, 3, points, false);
                                addFlash(points, item.position.posX, item.position.posY, item.group);
                                if (item.targetId > -1) {
                                    runEvent(item.targetId, item.eventAction, -1, true);
                                }
                                break;
                            }
                            case 7:
                                if (player.lastTouched != i) {
                                    runEvent(item.listIndex, 10, 0, false);
                                    if (item.targetId > -1) {
                                        runEvent(item.targetId, item.eventAction, -1, true);
                                    }
                                    if (item.scoreValue > 0) {
                                        runEvent(0, 3, item.scoreValue, false);
                                        addFlash(item.scoreValue, player.position.posX, player.position.posY, player.group);
                                    }
                                }
                                break;
                            case 8:
                            case 9:
                                // The first hit runs action 12, which moves the actor to phase 1
                                // and fires its target. Later hits score half. The ball is then
                                // placed outside the actor along the contact direction.
                                if (item.phase != 1) {
                                    runEvent(item.listIndex, 12, -1, false);
                                    addEffect(3, item.position.posX + (item.width >> 1), item.position.posY + (item.height >> 1), item.group);
                                    addFlash(item.scoreValue, player.position.posX, player.position.posY, player.group);
                                    runEvent(0, 3, item.scoreValue, false);
                                } else {
                                    addFlash(item.scoreValue >> 1, player.position.posX, player.position.posY, player.group);
                                    runEvent(0, 3, item.scoreValue >> 1, false);
                                }
                                player.bounceFlags |= 0x10;
                                player.bounceStrength = item.bounceForce;
                                player.location.copyFrom(GameData.normalize(item.location));
                                player.position.setXY(item.position.posX + (item.width >> 1), item.position.posY + (item.height >> 1));
                                player.position.copyFrom(GameData.addVectors(player.position, GameData.scaleVector(player.location, (item.width >> 1) + 8192 + 256)));
                                break;
                            case 10:
                            case 11: {
                                if (player.lastTouched == i) {
                                    break;
                                }
                                boolean flip = false;
                                // A gate whose countdown has reached 0 always turns. Otherwise it
                                // turns when the ball's approach side disagrees with its facing. A
                                // turn scores, default 2500, and holds for 45 ticks.
                                if (item.countdown == 0) {
                                    flip = true;
                                }
                                boolean behind;
                                if (item.type == 10) {
                                    behind = GameData.dotProduct(player.velocity.posX, player.velocity.posY, item.position.posX + item.width, item.position.posY) < 0;
                                    boolean facing = GameData.getDirection(item.animFrame) == 0;
                                    if (!flip) {
                                        flip = behind != facing;
                                    }
                                } else {
                                    behind = GameData.dotProduct(player.velocity.posX, player.velocity.posY, item.position.posX, item.position.posY + item.height) < 0;
                                    boolean facing = GameData.getDirection(item.animFrame) == 0;
                                    if (!flip) {
                                        flip = behind != facing;
                                    }
                                }
                                if (flip) {
                                    item.startAnim();
                                    item.animFrame = GameData.withDirection(item.animFrame, behind ? 0 : 1);
                                    item.countdown = 45;
                                    if (player.lastTouched != i) {
                                        short points = item.scoreValue <= 0 ? 2500 : item.scoreValue;
                                        runEvent(0, 3, points, false);
                                        addFlash(points, item.position.posX, item.position.posY, item.group);
                                        if (item.targetId > -1) {
                                            runEvent(item.targetId, item.eventAction, -1, true);
                                        }
                                        addEffect(3, item.position.posX + (item.width >> 1), item.position.posY + (item.height >> 1), item.group);
                                    }
                                }
                                break;
                            }
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                                // Each of these switches toggles its frame between cell 0 and 1
                                // once, then stays in phase 1.
                                if (player.lastTouched != i && item.phase != 1) {
                                    item.animFrame = GameData.withFrameIndex(item.spriteId, item.animFrame, (GameData.getCellIndex(item.animFrame) + 1) % 2);
                                    item.phase = 1;
                                    if (item.targetId > -1) {
                                        runEvent(item.targetId, item.eventAction, item.eventParam, true);
                                    }
                                }
                                break;
                            case 20:
                                // The first hit only bounces and cracks the target into phase 1.
                                // The second scores it and hides it.
                                if (item.phase == 0) {
                                    player.bounceFlags |= 0x10;
                                    player.bounceStrength = 840;
                                    player.location.copyFrom(GameData.normalize(item.location));
                                    item.animFrame = GameData.makeFrameRef(1);
                                    item.delayTicks = 0;
                                    player.moved = true;
                                    player.position.copyFrom(player.lastPos);
                                    item.startAnim();
                                    item.phase = 1;
                                    addEffect(3, player.position.posX, player.position.posY, player.group);
                                    break;
                                }
                                if (item.targetId > -1) {
                                    runEvent(item.targetId, item.eventAction, -1, true);
                                }
                                runEvent(0, 3, item.scoreValue, false);
                                addFlash(item.scoreValue, item.position.posX, item.position.posY, item.group);
                                item.frozen = true;
                                addEffect(3, item.position.posX + (item.width >> 1), item.position.posY + (item.height >> 1), item.group);
                                break;
                            case 21:
                                // delayTicks holds the frame of the last hit, so a hit within 10
                                // frames of the previous one is ignored.
                                if (player.lastTouched != i && !item.armed && (item.delayTicks <= 0 || GameCore.frameCount - item.delayTicks > 10)) {
                                    // Each hit moves to the next cell for 3000 points. The hit on
                                    // the last cell hides the actor for 6000.
                                    if (GameData.getCellIndex(item.animFrame) < GameData.frameData[item.spriteId][0][0] - 1) {
                                        item.animFrame = GameData.withFrameIndex(item.spriteId, item.animFrame, GameData.getCellIndex(item.animFrame) + 1);
                                        addEffect(3, item.position.posX + (item.width >> 1), item.position.posY + (item.height >> 1), item.group);
                                        runEvent(0, 3, 3000, false);
                                        addFlash(3000, item.position.posX, item.position.posY, item.group);
                                    } else {
                                        item.frozen = true;
                                        addEffect(3, item.position.posX + (item.width >> 1), item.position.posY + (item.height >> 1), item.group);
                                        runEvent(0, 3, 6000, false);
                                        addFlash(6000, item.position.posX, item.position.posY, item.group);
                                    }
                                    player.bounceFlags |= 0x10;
                                    player.bounceStrength = 1024;
                                    player.location.copyFrom(item.location);
                                    item.delayTicks = GameCore.frameCount;
                                    player.moved = true;
                                    player.position.copyFrom(player.lastPos);
                                }
                                item.armed = false;
                                break;
                            case 22:
                                // The entrance reacts only while its partner is hidden. In phase 1
                                // outside the room it sends action 23, which enters the room;
                                // otherwise it shows a message and bounces the ball.
                                if (entities[entityIndex[item.targetId]].frozen && player.lastTouched != i) {
                                    if (item.phase == 1 && !inBonusRoom) {
                                        runEvent(item.listIndex, 23, -1, false);
                                        break;
                                    }
                                    showEventMessage(22, -1);
                                    addEffect(3, item.position.posX + (item.width >> 1), item.position.posY + (item.height >> 1), item.group);
                                    player.bounceFlags |= 0x10;
                                    player.bounceStrength = 1024;
                                    player.location.copyFrom(item.location);
                                    item.delayTicks = GameCore.frameCount;
                                    player.position.copyFrom(player.lastPos);
                                }
                                break;
                            case 27:
                                if (player.lastTouched != i && player.lastTouched != item.listIndex) {
                                    runEvent(item.listIndex, 10, 0, false);
                                    item.eventParam = 0;
                                }
                                break;
                            case 29:
                                if (item.targetId > -1) {
                                    runEvent(item.targetId, item.eventAction, item.eventParam, true);
                                }
                                // A door bounces with flag 0x20 at strength 1200. Balls slower
                                // than speedSquared 57600 get their push scaled by 1.25, and the
                                // door is then hidden until loseBall shows it again.
                                player.bounceFlags |= 0x20;
                                player.bounceStrength = 1200;
                                player.location.copyFrom(GameData.normalize(item.location));
                                if (player.speedSquared < 57600) {
                                    player.location.scaleFixed(1280);
                                }
                                player.moved = true;
                                addEffect(3, player.position.posX, player.position.posY, player.group);
                                player.position.copyFrom(player.lastPos);
                                item.frozen = true;
                                addEffect(3, item.position.posX + (item.width >> 1), item.position.posY + (item.height >> 1), item.group);
                                break;
                            default:
                                break;
                        }
                        player.lastTouched = i;
                        return;
                    }
                    if (player.lastTouched == i) {
                        player.lastTouched = -1;
                    }
                }
            }
        }
    }

    /**
     * Finds the nearest piece within the ball radius among those listed for the ball's cell. It
     * returns -2 for a drain crossing and -1 for no hit.
     */
    public int findCollision(Player ball, Vector2 stepX, Vector2 stepY) {
        int bestDistance = -1;
        int best = -1;
        int bestType = -1;
        int bestRatio = -1;
        int bestX = -1;
        int bestY = -1;
        hitDistance = -1;
        int touchedTrigger = 0;
        // The cell is row * 10 + column. With 32 x 40 pixel cells, a ball at (70, 90) is in cell
        // 22.
        int cell = (ball.position.posY >> 10) / cellH * 10 + (ball.position.posX >> 10) / cellW;
        if (cells[cell] == null) {
            return -1;
        }
        int length = cells[cell].length;
        for (int i = 0; i < length; i++) {
            int seg = 0xff & cells[cell][i];
            // While riding a layered rail, only layered pieces count. Off a rail, two-ended pieces
            // need an end and layered pieces need a start.
            if ((player.segment == -1 || !hasFlag(player.segment, 256) || hasFlag(seg, 256))
                    && (player.segment != -1 || (hasFlag(seg, 2048) ? isSegmentStart(seg) || isSegmentEnd(seg) : !hasFlag(seg, 256) || isSegmentStart(seg)))) {
                int startX = pointXY[seg << 2] << 10;
                int startY = pointXY[(seg << 2) + 1] << 10;
                int endX = pointXY[(seg << 2) + 2] << 10;
                int endY = pointXY[(seg << 2) + 3] << 10;
                if (GameData.boxesIntersect(ball.position.posX, ball.position.posY, ball.position.posX + stepX.posX + stepY.posX, ball.position.posY + stepX.posY + stepY.posY,
                        startX, startY, endX, endY, true)) {
                    // A drain only counts when the segment separates this position from the last
                    // one, so touching its line alone does nothing.
                    if (hasFlag(seg, 2)) {
                        // drain line: crossing it loses the ball
                        if (GameData.compareAngles(startX, startY, endX, endY, ball.position.posX, ball.position.posY)
                                != GameData.compareAngles(startX, startY, endX, endY, ball.lastPos.posX, ball.lastPos.posY)) {
                            return -2;
                        }
                    } else {
                        int distance = GameData.closestPointDistance(startX, startY, endX, endY, ball.position.posX, ball.position.posY, hasFlag(seg, 4));
                        if (distance <= Player.BALL_RADIUS_SQUARED) {
                            // A trigger runs its segment's event once per entry: lastTrigger holds
                            // it until a substep passes without touching any trigger. The data is
                            // kind 7, event id and action.
                            if (hasFlag(seg, 64)) {
                                if (ball.lastTrigger != seg << 2) {
                                    int range = findSegment(seg << 2);
                                    if (range > -1 && segmentData[range][0] == 7 && segmentData[range][1] > -1) {
                                        runEvent(segmentData[range][1], segmentData[range][2], -1, true);
                                    }
                                }
                                ball.lastTrigger = seg << 2;
                                touchedTrigger = 1;
                            } else if ((bestDistance == -1 || distance < bestDistance) && (ball.segment <= -1 || seg == ball.segment + ball.segmentDir || seg == ball.segment)
                                    && (ball.segment != -1 || (!hasFlag(seg, 256) && !hasFlag(seg, 32) || hasFlag(seg, 2048) || isSegmentStart(seg))
                                    && (!hasFlag(seg, 2048) || isSegmentEnd(seg) || isSegmentStart(seg))) && (!inBonusRoom || !hasFlag(seg, 256))) {
                                bestDistance = distance;
                                hitDistance = distance;
                                best = seg;
                                bestType = GameData.closestType;
                                bestRatio = GameData.closestParam;
                                bestX = GameData.closestX;
                                bestY = GameData.closestY;
                            }
                        }
                    }
                }
            }
        }
        if (touchedTrigger == 0) {
            ball.lastTrigger = -1;
        }
        // Every closestPointDistance call in the loop overwrites the GameData closest fields, so
        // the values saved for the best hit are put back before returning.
        GameData.closestType = bestType;
        GameData.closestParam = bestRatio;
        GameData.closestX = bestX;
        GameData.closestY = bestY;
        // For a flipper hit, hitFlipper is set to the flipper whose point offset matches. If no
        // flipper matches, hitFlipper keeps its old value.
        if (best != -1 && hasFlag(best, 4)) {
            for (int i = 0; i < flipperOffsets.length; i++) {
                if (flipperOffsets[i] == best << 2) {
                    hitFlipper = i;
                    return best;
                }
            }
            return best;
        }
        return best;
    }

    /**
     * Splits the velocity into a part along the contact normal and the rest. A wall bounce keeps
     * the tangent and rescales the normal part.
     */
    public void applyBounce() {
        if (player.canMove && player.bounceFlags != 0) {
            int dot = GameData.dotProduct(player.location, player.velocity);
            Vector2 normalPart = GameData.scaleVector(player.location, dot);
            Vector2 tangentPart = GameData.subtractVectors(player.velocity, normalPart);
            if ((player.bounceFlags & 2) != 0 || (player.bounceFlags & 0x20) != 0 || (player.bounceFlags & 0x40) != 0) {
                // A ball moving into the wall has its normal part flipped and scaled by
                // bounceStrength. Strength 256 sends it out at 25 percent of its incoming normal
                // speed, and 768 at 75 percent.
                int factor = 1024 - player.bounceStrength;
                if (GameData.dotProduct(player.location, normalPart) < 0) {
                    normalPart = GameData.scaleVector(normalPart, -1024);
                    factor = 1024 - factor;
                }
                player.velocity = GameData.addVectors(tangentPart, GameData.scaleVector(normalPart, factor));
                player.contactSide = -1;
                player.bounceFlags = 0;
            }
            // A kick subtracts the normal part times strength. A ball moving in at 10 leaves at
            // 12.5 with strength 1280.
            if ((player.bounceFlags & 0x10) != 0) {
                normalPart.scaleFixed(player.bounceStrength);
                player.velocity = GameData.subtractVectors(tangentPart, normalPart);
                player.contactSide = -1;
                player.bounceFlags = 0;
            }
            // Only strengths above 1024 can add speed, so only those need the speed cap again.
            if (player.bounceStrength > 1024) {
                player.speedSquared = GameData.lengthSquared(player.velocity);
                if (player.speedSquared > 921600) {
                    player.velocity = GameData.normalize(player.velocity);
                    player.velocity = GameData.scaleVector(player.velocity, 30720);
                    player.speedSquared = 921600;
                }
            }
        }
    }

    /**
     * Writes each active flipper's pose into the geometry, then advances the poses. A held side
     * rises to 7 and a released side falls. Poses from 5 up use the last tip, index 4.
     */
    public void updateFlippers() {
        boolean anyLeft = (activeFlippers & leftFlipperMask) != 0;
        boolean anyRight = (activeFlippers & rightFlipperMask) != 0;
        byte position = -1;
        risingFlippers = 0;
        for (int i = 0; i < flipperActorIds.length; i++) {
            if ((leftFlipperMask & 1 << i) != 0) {
                position = leftFlipperPose;
                // Flag bit 2 (left) and bit 4 (right) mean "flipper still swinging up". A timer at or
                // below 5 with the key held (or no flipper of that side active) counts as rising,
                // and only a rising flipper kicks in handleCollisions.
                if (position <= 5 && (!anyLeft || leftHeld)) {
                    risingFlippers |= 2;
                } else {
                    risingFlippers &= ~2;
                }
            } else if ((rightFlipperMask & 1 << i) != 0) {
                position = rightFlipperPose;
                if (position <= 5 && (!anyRight || rightHeld)) {
                    risingFlippers |= 4;
                } else {
                    risingFlippers &= ~4;
                }
            }
            // The rising test above used the raw pose up to 5. Only the table index is capped
            // here.
            if (position >= 5) {
                position = 4;
            }
            if ((activeFlippers & 1 << i) != 0) {
                // The geometry is edited in place: the flipper's endpoint and normal in pointXY
                // and pointNormals are overwritten each tick, so collision tests always see the
                // current pose.
                pointXY[flipperOffsets[i] + 2] = (short) (flipperTips[i][position].posX >> 10);
                pointXY[flipperOffsets[i] + 3] = (short) (flipperTips[i][position].posY >> 10);
                pointNormals[flipperOffsets[i] >> 2].copyFrom(flipperNormals[i][position][2]);
            }
        }
        if (anyLeft) {
            if (leftHeld) {
                // The pose stops at 7, so after a press the return takes up to 8 substeps unless
                // updateKeys drops it to 4 on release.
                if (leftFlipperPose <= 6) {
                    leftFlipperPose++;
                }
            } else {
                leftFlipperPose--;
                if (leftFlipperPose < 0) {
                    // When the release has fully run back, the side's bits leave activeFlippers so the
                    // flipper stops being moved.
                    leftFlipperPose = 0;
                    activeFlippers &= ~leftFlipperMask;
                }
            }
        }
        if (anyRight) {
            if (rightHeld) {
                if (rightFlipperPose <= 6) {
                    rightFlipperPose++;
                }
            } else {
                rightFlipperPose--;
                if (rightFlipperPose < 0) {
                    rightFlipperPose = 0;
                    activeFlippers &= ~rightFlipperMask;
                }
            }
        }
    }

    /**
     * flipperActorIds maps each flipper to the id of the actor drawn for it. Ids outside the map, or
     * mapped outside entities, are skipped.
     */
    public void setFlipperActors(int mask, boolean on) {
        // Shows frame 1 of each flipper actor while held and frame 0 when released. Phase follows
        // the same state even for actors without an animation.
        for (int i = 0; i < flipperActorIds.length; i++) {
            if ((mask & 1 << i) != 0 && flipperActorIds[i] > -1 && flipperActorIds[i] < entityIndex.length && entityIndex[flipperActorIds[i]] > -1 && entityIndex[flipperActorIds[i]] < entities.length) {
                Enemy flipper = (Enemy) entities[entityIndex[flipperActorIds[i]]];
                if (flipper.spriteId > -1 && flipper.animFrame > -1) {
                    flipper.animFrame = GameData.makeFrameRef(on ? 1 : 0);
                }
                flipper.phase = on ? 1 : 0;
            }
        }
    }

    /**
     * Ticks every updatable object, then the effects and the vibration cooldown. These run once
     * per tick, not once per substep.
     */
    public void updateAll() {
        for (int i = 0; i < updatables.length; i++) {
            if (updatables[i].type < 100) {
                ((Enemy) updatables[i]).update();
            } else {
                updatables[i].update();
            }
        }
        updateParticles();
        if (vibrateCooldown > 0) {
            vibrateCooldown--;
        }
    }

    /**
     * Picks one of 8 route directions in 45-degree sectors (46080 is 45 in fixed point), rounded
     * to the nearest sector. An angle of 100 gives (100 + 22.5) / 45, which is 2.
     */
    public void updateRotation(Player ball) {
        int angle = GameData.angleOf(ball.velocity.posX, ball.velocity.posY) << 10;
        int sector = 46080;
        int direction = (GameData.fixedDivide(angle + (sector >> 1), sector) >> 10) % 8;
        if (direction != ball.direction) {
            ball.direction = direction;
            // The current frame index is kept across the route change, so the rolling animation
            // does not restart.
            int frame = GameData.getCellIndex(ball.animFrame);
            ball.setRoute(ball.spriteId, direction);
            ball.animFrame = GameData.withFrameIndex(ball.spriteId, ball.animFrame, frame);
        }
        // Animation speed is 225 times speed over 30720, capped at 100, so any speed from about
        // 13.6 units upward animates at full rate.
        ball.animSpeed = (GameData.fixedMultiply(76800, GameData.fixedDivide((int) GameData.vectorLength(ball.velocity), 30720)) >> 10) * 3;
        if (ball.animSpeed > 100) {
            ball.animSpeed = 100;
        }
    }

    /**
     * Shows text 56 + id. Id 0 adds a value and an exclamation mark on a new line, and ids 1 and 2
     * show text 67 instead.
     */
    public void showEventMessage(int id, int value) {
        String text = GameCore.texts[56 + id];
        switch (56 + id) {
            case 56:
                if (value > 0) {
                    text = text.concat("\n").concat(Integer.toString(value)).concat("!");
                }
                break;
            case 57:
            case 58:
                text = GameCore.texts[67];
                break;
            default:
                break;
        }
        showMessage(text, 15);
    }

    public void clearMessage() {
        messageLines = null;
    }

    /**
     * Dispatches one event. Actions from 100 up are messages. Type 101 and 106 targets redirect
     * the event, score and room actions run here, and the rest go to applyEvent.
     */
    public void runEvent(int targetId, int action, int param, boolean byId) {
        if (targetId < 0) {
            return;
        }
        // Actions read as signed bytes are taken as 0..255, so -100 becomes 156, message 56.
        if (action < 0) {
            action = 0xff & action;
        }
        if (action >= 100) {
            showEventMessage(action - 100, param);
            return;
        }
        GameObject target = null;
        if (byId && targetId > -1 && targetId < entityIndex.length) {
            target = entities[entityIndex[targetId]];
        }
        // Id 0 is never redirected. A 101 sequence fires all its targets at once, or with a
        // countdown stores the action until the countdown runs out. A 106 forwards its own event.
        if (target != null && targetId != 0) {
            switch (target.type) {
                case 101:
                    if (target.countdown <= 0) {
                        if (target.stepTargets != null && target.stepTargets.length > 0) {
                            for (int i = 0; i < target.stepTargets.length; i++) {
                                runEvent(target.stepTargets[i], action, param, true);
                            }
                        }
                    } else {
                        // delayed: remember the action until the countdown runs out
                        target.stepIndex = 0;
                        target.delayTicks = target.countdown;
                        target.eventAction = (byte) action;
                        target.eventParam = (short) param;
                    }
                    return;
                case 106:
                    runEvent(target.targetId, target.eventAction, target.eventParam, true);
                    return;
                default:
                    break;
            }
        }
        int scored = 0;
        int previousScore = this.score;
        switch (action) {
            case 3:
                this.score += param;
                redraw = true;
                scored = 1;
                break;
            case 17:
            case 20:
                // These actions work on a list index. A byId call converts the id first, and any
                // other call must already pass an index.
                if (byId && targetId > -1) {
                    targetId = entityIndex[targetId];
                }
                if (action == 17) {
                    this.score += param * entities[targetId].stepIndex;
                    redraw = true;
                    scored = 1;
                    break;
                }
                // Action 20 sets the counter to (step + 1) * param, cut to a byte.
                pendingCount = (byte) ((entities[targetId].stepIndex + 1) * param);
                break;
            case 19:
                pendingCount += param;
                break;
            case 22: {
                if (byId && targetId > -1) {
                    targetId = entityIndex[targetId];
                }
                // Arms a gate: it captures the ball as a hole, then plays its animation from its
                // last frame facing direction 1.
                runEvent(targetId, 10, 0, false);
                Enemy item = (Enemy) entities[targetId];
                item.armed = true;
                item.startAnim();
                if (item.spriteId != -1) {
                    item.animFrame = GameData.withDirection(item.animFrame, 1);
                    item.animFrame = GameData.withFrameIndex(item.spriteId, item.animFrame, GameData.frameData[item.spriteId][GameData.getSpriteIndex(item.animFrame)][0] - 1);
                }
                break;
            }
            case 23:
                enterMode((byte) 8, (byte) 1);
                break;
            case 24:
                enterMode((byte) 9, (byte) 1);
                break;
            case 25:
                exitOpen = true;
                break;
            default:
                // By id, id 0 is ignored. A call that is not byId passes targetId straight through
                // as a list index.
                if (byId && targetId > 0 || !byId) {
                    applyEvent(targetId, action, param, byId);
                }
                break;
        }
        // an extra life every million points
        if (scored != 0 && this.score / 1000000 != previousScore / 1000000) {
            ballsLeft++;
            redraw = true;
            showEventMessage(23, -1);
        }
    }

    /**
     * Performs actions 0 to 18 on one object. By id, targetId is mapped through entityIndex.
     * Otherwise it is used directly as the list index. Actions 13, 14 and 18 use enemy, which is
     * only set when an id resolves to an actor.
     */
    public void applyEvent(int targetId, int action, int param, boolean byId) {
        Enemy enemy = null;
        GameObject obj = null;
        int index = targetId;
        int resolved = 0;
        if (byId && targetId > -1 && targetId < entityIndex.length) {
            index = entityIndex[targetId];
            obj = entities[index];
            if (entities[index].type < 100) {
                enemy = (Enemy) entities[index];
            }
            resolved = 1;
        }
        switch (action) {
            // Activate: a hidden object is shown, with an effect for actors. Otherwise an actor
            // animates and scores, a 104 timer starts its delay, a 106 forwards its event and a
            // 107 fires its current step.
            case 0: {
                GameObject item = entities[index];
                if (item.frozen) {
                    item.frozen = false;
                    if (item.type < 100) {
                        enemy = (Enemy) item;
                        addEffect(3, enemy.position.posX + (enemy.width >> 1), enemy.position.posY + (enemy.height >> 1), enemy.group);
                    }
                    break;
                }
                if (item.type < 100) {
                    Enemy actor = (Enemy) item;
                    actor.startAnim();
                    if (actor.scoreValue > 0) {
                        runEvent(0, 3, actor.scoreValue, false);
                    }
                    break;
                }
                if (item.type == 104) {
                    item.countdown = item.delay;
                    break;
                }
                if (item.type == 106) {
                    runEvent(item.targetId, item.eventAction, item.eventParam, true);
                    break;
                }
                if (item.type == 107) {
                    // Counter objects (107) pick the event of their current step, with the step
                    // clamped to 0..stepLimit - 1.
                    int slot = clamp(item.stepIndex, item.stepLimit - 1);
                    if (item.stepTargets[slot] > -1) {
                        runEvent(item.stepTargets[slot], item.stepActions[slot], item.stepParams[slot], true);
                    }
                }
                break;
            }
            // Like action 0, but type 100 and 105 counters step up through action 5, and actors do
            // not animate.
            case 1:
                if (resolved == 0) {
                    obj = entities[index];
                }
                if (obj.frozen) {
                    obj.frozen = false;
                    if (obj.type < 100) {
                        Enemy actor = (Enemy) obj;
                        addEffect(3, actor.position.posX + (actor.width >> 1), actor.position.posY + (actor.height >> 1), actor.group);
                    }
                    break;
                }
                if (obj.type == 104) {
                    obj.countdown = obj.delay;
                    break;
                }
                if (obj.type != 100 && obj.type != 105) {
                    if (obj.type == 107) {
                        int slot = clamp(obj.stepIndex, obj.stepLimit - 1);
                        if (obj.stepTargets[slot] > -1) {
                            runEvent(obj.stepTargets[slot], obj.stepActions[slot], obj.stepParams[slot], true);
                        }
                        break;
                    }
                    if (obj.type == 106) {
                        runEvent(obj.targetId, obj.eventAction, obj.eventParam, true);
                    }
                    break;
                }
                applyEvent(index, 5, -1, false);
                break;
            case 2:
                if (resolved == 0) {
                    enemy = (Enemy) entities[index];
                }
                // Hides the actor with effect 2, once.
                if (!enemy.frozen) {
                    enemy.frozen = true;
                    addEffect(2, enemy.position.posX + (enemy.width >> 1), enemy.position.posY + (enemy.height >> 1), enemy.group);
                }
                break;
            case 5:
                if (resolved == 0) {
                    obj = entities[index];
                }
                // Type 100 counters step up to stepLimit and fire their target once when they reach
                // it exactly. Type 107 just stops at stepLimit, and every other type forwards its
                // event on each step.
                obj.stepIndex++;
                if (obj.type == 100) {
                    if (obj.stepIndex > obj.stepLimit) {
                        obj.stepIndex = obj.stepLimit;
                        break;
                    }
                    if (obj.stepIndex == obj.stepLimit && obj.targetId > -1) {
                        runEvent(obj.targetId, obj.eventAction, obj.eventParam, true);
                    }
                    break;
                }
                if (obj.type == 107) {
                    if (obj.stepIndex > obj.stepLimit) {
                        obj.stepIndex = obj.stepLimit;
                    }
                    break;
                }
                runEvent(obj.targetId, obj.eventAction, obj.eventParam, true);
                break;
            case 6:
                if (resolved == 0) {
                    obj = entities[index];
                }
                // Stepping down onto stepLimit fires the target and resets the counter to
                // stepStart through action 7. A 107 stops at 0.
                obj.stepIndex--;
                if (obj.stepIndex == obj.stepLimit && obj.targetId > -1) {
                    runEvent(obj.targetId, obj.eventAction, obj.eventParam, true);
                    applyEvent(index, 7, -1, false);
                    break;
                }
                if (obj.type == 107) {
                    if (obj.stepIndex < 0) {
                        obj.stepIndex = 0;
                    }
                    break;
                }
                runEvent(obj.targetId, obj.eventAction, obj.eventParam, true);
                break;
            case 7:
                entities[index].stepIndex = entities[index].stepStart;
                break;
            case 10: {
                // capture the ball in this hole
                Enemy hole = (Enemy) entities[index];
                if (hole.type == 7) {
                    addEffect(3, player.position.posX, player.position.posY, player.group);
                }
                player.position.setXY(hole.position.posX + (hole.width >> 1), hole.position.posY + (hole.width >> 1));
                player.setState((short) 3);
                player.lastTouched = hole.listIndex;
                hole.countdown = 30;
                break;
            }
            case 11:
                // release the ball back the way it came
                player.setState((short) 0);
                player.visible = true;
                player.velocity.posX = -player.velocity.posX;
                player.velocity.posY = -player.velocity.posY;
                // The released ball leaves in reverse of its incoming direction at a speed from
                // fixedMultiply(15360, 15360).
                player.velocity.copyFrom(GameData.scaleVector(GameData.normalize(player.velocity), GameData.fixedMultiply(15360, 15360)));
                addEffect(3, player.position.posX, player.position.posY, player.group);
                if (player.lastTouched == -1) {
                    player.lastTouched = index;
                }
                break;
            case 12:
                if (resolved == 0) {
                    enemy = (Enemy) entities[index];
                }
                // Shows the hit frame if animated, enters phase 1, and fires the actor's target.
                if (enemy.spriteId != -1) {
                    enemy.animFrame = GameData.makeFrameRef(2);
                }
                enemy.phase = 1;
                if (enemy.targetId > -1) {
                    runEvent(enemy.targetId, enemy.eventAction, enemy.eventParam, true);
                }
                break;
            case 13:
                if (enemy.phase != 1) {
                    enemy.startAnim();
                    enemy.phase = 1;
                }
                break;
            case 14:
                enemy.stopAnim();
                enemy.phase = 0;
                break;
            case 18:
                enemy.stopAnim();
                if (enemy.phase != 0) {
                    enemy.phase = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Finds the segment whose offset range contains a pointXY offset. A piece offset of 20 lies in
     * a range of 16 to 27.
     */
    public int findSegment(int pointOffset) {
        for (int i = 0; i < segmentRanges.length >> 1; i++) {
            if (pointOffset >= segmentRanges[i << 1] && pointOffset <= segmentRanges[(i << 1) + 1]) {
                return i;
            }
        }
        return -1;
    }

    // world units are scaled by 768/1024 on screen
    public static int scaleView(int value, boolean fixed) {
        // 200 world pixels become 150 screen pixels. In fixed point it is the same ratio applied
        // to a value with 10 fractional bits.
        return fixed ? GameData.fixedMultiply(value, 768) : value * 768 >> 10;
    }

    public static int unscaleView(int value, boolean fixed) {
        // Inverse of scaleView: 150 screen pixels become 200 world pixels.
        return fixed ? GameData.fixedDivide(value, 768) : GameData.fixedDivide(value << 10, 768) >> 10;
    }

    /**
     * Loads a 10-column by 12-row broad-phase grid, so a 320-pixel-wide world has 32-pixel cells.
     * The resource holds a cell count, then per cell a piece count and that many piece bytes.
     * Empty cells stay null.
     */
    public void loadCells(int set) {
        cellW = (short) (worldW / 10);
        cellH = (short) (worldH / 12);
        int baseId = 0;
        switch (variant) {
            case 0:
                baseId = 131187;
                break;
            case 1:
                baseId = 131188;
                break;
            case 2:
                baseId = 131190;
                break;
            default:
                break;
        }
        byte[] data = GameCore.loadResource(baseId + set);
        cells = new byte[data[0] & 0xff][];
        int offset = 1;
        for (int i = 0; i < cells.length; i++) {
            int count = data[offset++] & 0xff;
            if (count > 0) {
                cells[i] = new byte[count];
                for (int n = 0; n < count; n++) {
                    cells[i][n] = data[offset++];
                }
            }
        }
    }

    /**
     * Collects the actors whose category is not -1, the ones handleCollisions tests. It yields
     * every 5 items during loading.
     */
    public Enemy[] filterSolids(GameObject[] items) {
        Vector list = new Vector();
        for (int i = 0; i < items.length; i++) {
            if (i % 5 == 0) {
                GameCore.yieldTick();
            }
            if (items[i].type < 100 && ((Enemy) items[i]).category != -1) {
                list.addElement(items[i]);
            }
        }
        Enemy[] solids = new Enemy[list.size()];
        list.copyInto(solids);
        return solids;
    }
}
