/*
 * Runs a full-screen 128×128 game canvas that turns key events into action codes, draws every
 * screen and loads images and settings. keyPressed and keyReleased store codes in pressedAction
 * and releasedAction; handleAction (in play) and dispatchMenuAction (in menus) act on them and
 * reset them to -100, so each press is used once. paint picks a screen from inMenu and
 * screenState: the pause notice, the level screen, the loading bar, the menu, or the battlefield.
 * The battlefield pass walks an isometric grid of map cells, drawing terrain, flags and the
 * objects packed into level.objects, then adds the target marker, unit flags, the unit bar, the
 * timer and the minimap. loadImageSet reads length-prefixed image records and advances
 * loadProgress, which the loading bar shows, and settings are kept as five bytes in a record
 * store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas
{
    /**
     * Vibration only runs when vibrationEnabled is set, and any exception from the device call is
     * swallowed, so a device that refuses the vibra does not break the caller.
     */
    public static final void vibrate(int frequency, long duration)
    {
        if (vibrationEnabled) {
            try {
                DeviceControl.startVibra(frequency, duration);
            } catch(IllegalStateException e) {
            } catch(Exception e) {
            }
        }
    }

    public static final void updateLights()
    {
        // Light 0 is set to full level 100 or to 0 according to lightsEnabled.
        DeviceControl.setLights(0, lightsEnabled?100:0);
    }

    /**
     * Builds three tones from a frequency and a duration, each at gain 0xff; playClick and
     * playBeep dereference these static fields, so this must run before either is called, which
     * the constructor does as its last step.
     */
    public static final void initSounds()
    {
        soundBeep = new Sound(580, 200L);
        soundBeep.setGain(0xff);
        soundClick = new Sound(440, 300L);
        soundClick.setGain(0xff);
        soundAlert = new Sound(1865, 100L);
        soundAlert.setGain(0xff);
    }
    
    public static final void playClick()
    {
        if (soundEnabled) {
            // The argument 1 is the loop count, so the tone plays once; nothing plays while
            // soundEnabled is false.
            soundClick.play(1);
        }
    }

    public static final void playBeep()
    {
        if (soundEnabled) {
            soundBeep.play(1);
        }
    }

    /**
     * Holds the mission message while the minimap is shown, so toggling the map off can put the
     * message back.
     */
    public String savedMessage;
    public WCorporations midlet;
    public MenuScreen menu;
    public Battlefield level;
    public ActionThread loaderThread;
    public GameLoop tickerThread;
    /**
     * paint reads this as 2 = level wait, 6 = loading bar, 1 = menu, and any other value = game
     * view; the constructor starts at 6, so the first frames show the loading bar.
     */
    public byte screenState;
    public boolean paused;
    /**
     * Goes false in hideNotify, and paint then shows the three-line pause text; in keyPressed only
     * key 5 or code -5 sets it true again.
     */
    public boolean inMenu;
    public boolean pendingRedraw;
    public boolean showMap;
    public boolean levelReady;
    public boolean busy;
    /**
     * mode is set to 0 in the constructor; the code shown does not read it.
     */
    public byte mode;
    /**
     * Holds a game action from getGameAction or a custom code from 105 to 114 set in keyPressed;
     * -10 is the starting value and -100 marks a press that has already been handled.
     */
    public int pressedAction;
    public int releasedAction;
    /**
     * Loaded from and saved to bytes 0 and 1 of the settings record; both default to 1 when no
     * record exists.
     */
    public byte savedLevel;
    public byte savedDifficulty;
    public static int tickDelay = 20;
    public static Sound soundBeep;
    public static Sound soundClick;
    public static Sound soundAlert;
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;
    public static boolean vibrationEnabled = true;
    public static boolean lightsEnabled = true;
    public final int tileSize = 0x10;
    public final int cellHalf = 8;
    public final int spriteSize = 8;
    public final int borderWidth = 4;
    public final int hudHeight = 24;
    public InputStream streams[];
    /**
     * Indexed by terrain code, the low 7 bits of a terrain cell, so 128 slots cover every code;
     * loadImages makes several codes share one image.
     */
    public Image tileImages[];
    /**
     * Filled in file order by loadImageSet from images.all; loadImages then copies fixed slots of
     * this array into the named image fields.
     */
    public Image allImages[];
    /**
     * Four unit slots of one frame strip each; after loading, all four hold the same image taken
     * from allImages[12].
     */
    public Image unitImages[][];
    public Image digitsImage;
    public Image arrowImage;
    public Image bulletImages[];
    public Image iconImages[];
    public Image soldierImages[];
    public Image towerImages[];
    public Image bigImage;
    public Image cursorImage;
    public Image shadowImage;
    public Image fogImage;
    public Image barImage;
    public Image statusIcons;
    public Image overlayImage;
    public Image flagImage;
    public Image lifeImage;
    public Image markerImage;
    public Image healthImage;
    public Image pennantImage;
    public Image bombImage;
    /**
     * loadImageSet adds one per record read; the loading bar divides it by the fixed value 160,
     * and loadImages sets loadMax to 160 as well.
     */
    public int loadProgress;
    public int loadMax;
    public boolean mapLoaded;
    public boolean autoScroll;
    public boolean fastMode;
    /**
     * These are true while the key is up and false while it is held: keyPressed clears them and
     * keyReleased sets them again, and both start true.
     */
    public boolean movePressed;
    public boolean firePressed;
    /**
     * Two oscillators that paint advances once per game frame. With a start of 1 and step 1,
     * bobPhase runs 1,2,3,4,5 and then turns back down to 0. With step 3, pulsePhase runs
     * 1,4,7,10,13,16, then falls back to -2 and turns again.
     */
    public short bobPhase;
    public short bobStep;
    public short pulsePhase;
    public short pulseStep;
    /**
     * Sets how many columns each grid row walks, from visibleRows-1 down to -2, so 8 gives 10
     * columns; viewRadius sets the rows, lr from -1 to 2*(viewRadius-1)-1, so 20 gives 39 rows.
     */
    public int visibleRows;
    public int viewRadius;
    public int mapCols;
    public int mapRows;
    /**
     * Scratch screen positions that paint computes again for each grid cell and that the object
     * drawing code then reuses.
     */
    public int tileX;
    public int rowY;
    public int screenX;
    public int screenY;
    public int centerX;
    public int spriteX;
    /**
     * Screen positions of each unit drawn this frame, indexed by slotCount; paint later draws a
     * flag above each recorded position.
     */
    public int columnX[];
    public int columnY[];
    /**
     * Slot number of the active unit in columnX/columnY, used to draw its flag from a different
     * frame.
     */
    public int selectedSlot;
    public short spare;
    public short scratch[];
    /**
     * Pixel offsets subtracted in the isometric projection: x shifts by scrollY - scrollX and y by
     * -(scrollX/2 + scrollY/2).
     */
    public int scrollX;
    public int scrollY;
    /**
     * The camera tile that paint moves toward targetX/targetY each frame; in levelType 9 it jumps
     * straight to the target.
     */
    public int smoothX;
    public int smoothY;
    /**
     * Tile the camera aims at; setTarget writes it and paint copies it into viewX/viewY on every
     * game frame.
     */
    public int targetX;
    public int targetY;
    public int viewX;
    public int viewY;
    /**
     * Screen point of the selected unit's target, found during the grid walk and used after it to
     * draw the target marker; if that cell is not drawn in a frame, the last frame's value stays.
     */
    public int cursorX;
    public int cursorY;
    public short slotCount;

    /**
     * The menu and the Battlefield are created before midlet is assigned, so their constructors
     * see this canvas with a null midlet; the two threads get the midlet and start before
     * loadSettings and initSounds run.
     */
    public GameCanvas(WCorporations corporations)
    {
        savedMessage = null;
        menu = new MenuScreen(this);
        level = new Battlefield(this, 1);
        screenState = 6;
        paused = false;
        inMenu = true;
        pendingRedraw = false;
        showMap = false;
        levelReady = false;
        busy = false;
        mode = 0;
        // -10 matches neither a game action nor a custom code, so a handler called before the
        // first key press takes no branch.
        pressedAction = -10;
        releasedAction = -10;
        savedLevel = 1;
        savedDifficulty = 1;
        streams = new InputStream[11];
        tileImages = new Image[128];
        allImages = new Image[44];
        unitImages = new Image[4][1];
        bulletImages = new Image[5];
        iconImages = new Image[9];
        soldierImages = new Image[4];
        towerImages = new Image[3];
        loadProgress = 0;
        loadMax = 1;
        mapLoaded = false;
        autoScroll = true;
        fastMode = false;
        movePressed = true;
        firePressed = true;
        bobPhase = 1;
        bobStep = 1;
        pulsePhase = 1;
        pulseStep = 3;
        visibleRows = 8;
        viewRadius = 20;
        mapCols = 0;
        mapRows = 0;
        tileX = 0;
        rowY = 0;
        screenX = 0;
        screenY = 0;
        centerX = 0;
        spriteX = 0;
        columnX = new int[5];
        columnY = new int[5];
        selectedSlot = 0;
        spare = 0;
        scrollX = 0;
        scrollY = 0;
        targetX = 0;
        targetY = 0;
        viewX = 0;
        viewY = 0;
        cursorX = 0;
        cursorY = 0;
        slotCount = 1;
        midlet = corporations;
        // Both threads are built from the midlet reference assigned just above, so that assignment
        // must stay before them.
        loaderThread = new ActionThread(midlet);
        tickerThread = new GameLoop(midlet);
        loaderThread.start();
        tickerThread.start();
        init();
        loadSettings();
        initSounds();
    }
    /**
     * Cleared by the first key press; nothing shown here sets it back.
     */
    public boolean firstKey = true;

    /**
     * While inMenu is false, every key except 5 and code -5 is ignored, and those two only set
     * inMenu back to true without storing an action. Otherwise the key goes through getGameAction
     * and is then overridden by the custom codes below.
     */
    public void keyPressed(int keyCode)
    {
        if (firstKey) firstKey = false;
        if (!inMenu) {
            if (keyCode == KEY_NUM5 || keyCode == -5) {
                inMenu = true;
            }
        } else {
            pressedAction = getGameAction(keyCode);
            // The overrides win over whatever game action the key also maps to: 1→106 next unit,
            // 7→105 weapon, 3→112, 9→113 map, 5 or -5→108 fire, 0→109 vehicle, -7→110 and -6→114
            // menu, *→111 group, #→107.
            if (keyCode == KEY_NUM1)  pressedAction = 106; else if (keyCode == KEY_NUM7)  pressedAction = 105; else if (keyCode == KEY_NUM3)  pressedAction = 112; else if (keyCode == KEY_NUM9)  pressedAction = 113; else if (keyCode == KEY_NUM5 || keyCode == -5)  pressedAction = 108; else if (keyCode == KEY_NUM0)  pressedAction = 109; else if (keyCode == -7 )  pressedAction = 110; else if (keyCode == -6)  pressedAction = 114; else if (keyCode == KEY_STAR)  pressedAction = 111; else if (keyCode == KEY_POUND)  pressedAction = 107;
            // Only fire and direction presses change the held flags; the custom codes other than
            // 108 leave them as they are.
            if (pressedAction == 108 || pressedAction == FIRE) {
                firePressed = false;
            } else if (pressedAction == UP || pressedAction == DOWN || pressedAction == LEFT || pressedAction == RIGHT) {
                movePressed = false;
            }
        }
    }

    public void keyReleased(int keyCode)
    {
        // This runs even while inMenu is false, and only KEY_NUM5 is remapped, so releasing code
        // -5 goes through getGameAction only.
        releasedAction = getGameAction(keyCode);
        if (keyCode == KEY_NUM5) {
            releasedAction = 108;
        }
        if (releasedAction == 108 || releasedAction == FIRE) {
            firePressed = true;
        } else if (releasedAction == UP || releasedAction == DOWN || releasedAction == LEFT || releasedAction == RIGHT) {
            movePressed = true;
        }
    }

    /**
     * Opens the menu only when the last press was fire or 108; pressedAction is not cleared here.
     */
    public void goToMenu()
    {
        if (pressedAction == FIRE || pressedAction == 108) {
            menu.openMenu((byte)0, (short)1);
            screenState = 1;
        }
    }

    /**
     * Releases are handled first: letting go of a direction calls releaseMove, and letting go of
     * fire clears firing on the selected unit, which must then be non-null. releasedAction is
     * reset before the press is handled, so each release acts once.
     */
    public void handleAction()
    {
        if (releasedAction == UP || releasedAction == DOWN || releasedAction == LEFT || releasedAction == RIGHT) {
            level.releaseMove();
        } else if (releasedAction == 108 || releasedAction == FIRE) {
            level.selectedUnit.firing = false;
        }
        releasedAction = -100;
        switch(pressedAction) {
        case UP:
            // Direction keys become command bytes for the selected unit: up 103, down 101, right
            // 102, left 104.
            applyCommand((byte)103);
            break;

        case DOWN:
            applyCommand((byte)101);
            break;

        case RIGHT:
            applyCommand((byte)102);
            break;

        case LEFT:
            applyCommand((byte)104);
            break;

        case 107:
            level.onPoundKey();
            break;

        case 106:
            // After the selection changes, the camera re-centres on the new unit unless the
            // mission has locked the target.
            level.selectNextUnit();
            if (level.selectedUnit != null && !level.mission.targetLocked) {
                setTarget(level.selectedUnit.tileX, level.selectedUnit.tileY);
            }
            break;

        case 111:
            // Turning group mode off stops every unit except the selected one and clears moving on
            // all units, the selected one included. The camera re-centres here even when the
            // target is locked.
            level.groupMode = !level.groupMode;
            if (!level.groupMode) {
                for (int i = 0; i < level.unitCount; i++) {
                    if (level.units[i] != level.selectedUnit) {
                        level.units[i].stopped = true;
                    }
                    level.units[i].moving = false;
                }
            }
            if (level.selectedUnit != null) {
                setTarget(level.selectedUnit.tileX, level.selectedUnit.tileY);
            }
            break;

        case 113:
            // Opening the map resets lastUpdate and swaps the mission message for a menu text;
            // closing it restores the message saved on opening.
            showMap = !showMap;
            if (showMap) {
                level.lastUpdate = 0L;
                savedMessage = level.mission.message;
                level.mission.message = Texts.menuTexts[4][0];
            } else {
                level.mission.message = savedMessage;
            }
            break;

        case 112:
            level.onKeyThree();
            break;

        // Both menu keys hide the map, rebuild the main menu with its first item enabled and the
        // cursor on row 0, and switch paint to the menu screen.
        case 110:
        case 114:
            showMap = false;
            level.lastUpdate = 0L;
            menu.initEmpty();
            menu.buildMainMenu();
            menu.itemEnabled[0] = true;
            menu.cursorRow = 0;
            menu.selected = 0;
            screenState = 1;
            break;

        case 108:
            // In group mode every unit starts firing, while releasing fire in the release step
            // above clears only the selected unit's flag.
            if (!level.groupMode) {
                level.selectedUnit.firing = true;
            } else {
                for (int i = 0; i < level.unitCount; i++) {
                    level.units[i].firing = true;
                }
            }
            break;

        case FIRE:
            if (!level.groupMode) {
                level.selectedUnit.firing = true;
            } else {
                for (int i = 0; i < level.unitCount; i++) {
                    level.units[i].firing = true;
                }
            }
            break;

        case 109:
            // Case trace: a unit on foot that is not in a vehicle enters one unless it is busy or
            // blocked; a unit in a vehicle leaves it; a unit neither on foot nor in a vehicle
            // stays as it is.
            if (level.selectedUnit == null || !level.selectedUnit.onFoot || level.selectedUnit.inVehicle) {
                if (level.selectedUnit != null && level.selectedUnit.inVehicle) {
                    level.selectedUnit.leaveVehicle();
                }
            } else if (!level.selectedUnit.isBusy() && !level.selectedUnit.isBlocked()) {
                level.selectedUnit.enterVehicle();
            }
            if (level.selectedUnit != null && !level.mission.targetLocked) {
                setTarget(level.selectedUnit.tileX, level.selectedUnit.tileY);
            }
            break;

        case 105:
            // Calls changeWeapon(false) on the selected unit, which must be non-null here.
            level.selectedUnit.changeWeapon(false);
            break;
        }
        // Resetting means a held key acts once per press, not once per call.
        pressedAction = -100;
    }

    /**
     * Menu key handling: FIRE, 108 and 114 all activate the current item, and 110 cancels. After
     * any key, including unmatched ones, the camera target follows the selected unit when there is
     * one.
     */
    public void dispatchMenuAction()
    {
        switch(pressedAction) {
        case UP:
            menu.moveUp();
            break;

        case DOWN:
            menu.moveDown();
            break;

        case RIGHT:
            menu.onShow();
            break;

        case LEFT:
            menu.onHide();
            break;

        case FIRE:
            menu.activateItem();
            break;

        case 110:
            menu.cancel();
            break;
        case 114:
            menu.activateItem();
            break;
        case 108:
            menu.activateItem();
            break;
        }
        if(level != null && level.selectedUnit!=null) {
            setTarget(level.selectedUnit.tileX, level.selectedUnit.tileY);
        }
        pressedAction = -100;

    }
    /**
     * Flipped each time the minimap reaches the selected unit's cell, so that unit's cross appears
     * on every other call; the target and trigger crosses use the same flag.
     */
    public boolean blinkOn = false;

    /**
     * Draws each tile as 2 px and centres the map by translating: a 40×30 map gives x = (128-80)/2
     * = 24 and y = (128-60)/2 = 34. The first pass colours terrain, and the second draws objects
     * in a colour taken from their class bits.
     */
    public void drawMinimap(Graphics g)
    {
        g.setClip(0, 0, 128, 128);
        int cellSize = 2;
        int x = (128 - (level.mapWidth * cellSize)) / 2;
        int y = (128 - (level.mapHeight * cellSize)) / 2;
        g.translate(x, y);
        int terrainColor = 0;
        int typeColor = 0;
        for (int cx = 0; cx < level.mapWidth; cx++) {
            for (int cy = 0; cy < level.mapHeight; cy++) {
                // Only the bits above bit 9 are tested: cells where they are zero are drawn in
                // palette[1].
                int bType = ( level.terrain[cx][cy] & 0xFFFFFC00) >>> 10;
                if (bType > 0) {
                    int bIdx = (short) (level.terrain[cx][cy] & 127);
                    // 5 and 21 are tested before the ranges that contain them; without this, 5
                    // would fall in 0..10 and 21 in 0x14..0x18 and both would get colour 5. A code
                    // that matches no branch keeps the colour of the cell before it.
                    if (bIdx == 5) {
                        terrainColor = 7;
                    } else if (bIdx == 21) {
                        terrainColor = 4;
                    } else if ((bIdx >= 0 && bIdx <= 10) || (bIdx >= 95 && bIdx <= 97)) {
                        terrainColor = 5;
                    } else if (bIdx >= 0x14 && bIdx < 0x19) {
                        terrainColor = 5;
                    } else if (bIdx >= 0x1d && bIdx <= 0x24) {
                        terrainColor = 6;
                    } else if (bIdx == 0x3c || bIdx == 0x3d || bIdx == 0x25 || bIdx == 0x26) {
                        terrainColor = 7;
                    } else if (bIdx >= 0x70 && bIdx <= 0x7f) {
                        terrainColor = 8;
                    } else if (bIdx >= 90 && bIdx <= 93) {
                        terrainColor = 5;
                    }
                    g.setColor(palette[terrainColor]);
                    g.fillRect(cx * cellSize, cy * cellSize, cellSize, cellSize);
                } else {
                    g.setColor(palette[1]);
                    g.fillRect(cx * cellSize, cy * cellSize, cellSize, cellSize);
                }
            }
        }
        for (int cx = 0; cx < level.mapWidth; cx++) {
            for (int cy = 0; cy < level.mapHeight; cy++) {
                int unitVal = level.objects[cx][cy];
                // Because the short is sign-extended, the class bits give these palette indexes:
                // buildings 0x6000 → 3, arrows 0x8000 → 12, bullets 0xC000 → 14, soldiers 0xA000 →
                // 13, units 0xE000 → 15. A rocket, with only bit 12 set, gives 0 and is not drawn.
                typeColor = (unitVal & ~0x1fff) >>> 13 & 15;
                // The selected unit must be non-null; its cell is drawn as a blinking X that
                // reaches 3 px past the cell on each side.
                if(level.selectedUnit.tileX == cx && level.selectedUnit.tileY == cy) {
                    blinkOn = !blinkOn;
                    if (blinkOn) {
                        g.setColor(palette[typeColor]);
                        int mx = cx * cellSize;
                        int my = cy * cellSize;
                        g.drawLine(mx-cellSize-1,my-cellSize-1,mx+cellSize+1,my+cellSize+1);
                        g.drawLine(mx-cellSize-1,my+cellSize+1,mx+cellSize+1,my-cellSize-1);
                    }
                } else {
                if (typeColor != 0) {
                    g.setColor(palette[typeColor]);
                    // 2*5/3 = 3 px squares, so each object spills one pixel into the next cells.
                    g.fillRect(cx * cellSize, cy * cellSize, cellSize * 5 / 3, cellSize * 5 / 3);
                }
                // Before the objective is done, the cross marks the target cell, with targetRow as
                // x and targetCol as y; after it is done, the cross moves to the trigger cell.
                if (cx == level.mission.targetRow && cy == level.mission.targetCol && !level.mission.objectiveDone && blinkOn) {
                    g.setColor(palette[2]);
                    int mx = cx * cellSize;
                    int my = cy * cellSize;
                    g.drawLine(mx-cellSize-1,my-cellSize-1,mx+cellSize+1,my+cellSize+1);
                    g.drawLine(mx-cellSize-1,my+cellSize+1,mx+cellSize+1,my-cellSize-1);
                }
                if (cx == level.mission.triggerX && cy == level.mission.triggerY && level.mission.objectiveDone && blinkOn) {
                    g.setColor(palette[2]);
                    int mx = cx * cellSize;
                    int my = cy * cellSize;
                    g.drawLine(mx-cellSize-1,my-cellSize-1,mx+cellSize+1,my+cellSize+1);
                    g.drawLine(mx-cellSize-1,my+cellSize+1,mx+cellSize+1,my-cellSize-1);
                }
                }
            }
        }
        // Undoes the centring translation so that later drawing is not shifted.
        g.translate(-x, -y);
    }

    /**
     * Only stores the tile; it has effect when paint next copies it into viewX/viewY.
     */
    public void setTarget(short x, short y) {
        targetX = x;
        targetY = y;
    }
    /**
     * ARGB colours indexed by the minimap's terrain codes and object-class values; slots 0 and 1
     * are both black.
     */
    public static final int palette[] = {0xff000000, 0xff000000, 0xffffff00, 0xff00ffff, 0xff00aa00, 0xffaaaaaa,
        0xff444444, 0xffdddddd, 0xff0000aa, 0xffbbbbbb, 0xff0000ff, 0xffffffff, 0xff0000ff, 0xff00ff00,
        0xffff0000, 0xffffffff};

    /**
     * Each branch resets the clip to the whole screen before drawing, because object drawing
     * narrows it many times.
     */
    public void paint(Graphics g)
    {
        g.setClip(0, 0, 128, 128);
        if (menu != null) {
            g.setFont(menu.font);
        }
        if (!inMenu) {
            menu.paintGradient(g, true);
            menu.paintWaves(g);
            g.setColor(MenuScreen.selectedColor);
            // The three pause lines sit one line above centre, one line below, and two lines
            // below.
            g.drawString(Texts.screenTexts[16][0], 64, 64 - menu.lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
            g.drawString(Texts.screenTexts[16][1], 64, 64 + menu.lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
            g.drawString(Texts.screenTexts[16][2], 64, 64 + 2*menu.lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
        } else if (screenState == 2) { // LEVEL WAIT
            g.setClip(0, 0, 128, 128);
            // The level-wait and menu screens drop the reference to loaderThread.
            loaderThread = null;
            if(level != null) {
                menu.paintGradient(g, true);
                level.levelScreen.paint(g);
            }
        } else if (screenState == 6) { // LOADING
            g.setClip(0, 0, 128, 128);
            g.setColor(0xffffffff);
            g.fillRect(0, 0, 128, 128);
            menu.paintGradient(g,true);

            g.setColor(0xff99ff77);
            g.drawString("Loading", 64, 64, Graphics.HCENTER | Graphics.BOTTOM);
            g.fillRect(9, 115, 110, 8);
            g.setColor(0xff000000);
            g.fillRect( 10, 116, 108, 6);

            // The divisor is a fixed 160: 80 records give 80*107/160 = 53 px, and 160 records fill
            // all 107 px inside the frame that starts at x = 11.
            int barWidth = (loadProgress * 107) / 160;
            g.setColor(0xff00ff00);
            g.fillRect(11, 117, barWidth, 4);
            menu.paintWaves(g);
        } else if (screenState == 1) { // MENU
            loaderThread = null;
            g.setClip(0, 0, 128, 128);
            menu.paintGradient(g, true);
            menu.paintMenu(g);
            menu.paintWaves(g);
        } else { // GAME
            // Until loadImages finishes, the game view is only a black screen; the red colour is
            // set but nothing is drawn with it.
            if (!levelReady) {
                g.setClip(0, 0, 128, 128);
                g.setColor(0xff000000);
                g.fillRect(0, 0, 128, 128);
                g.setColor(0xffff0000);
            } else if (level != null && level.selectedUnit != null) {
                g.setClip(0, 0, 128, 128);
                g.setColor(0xff909070);
                g.fillRect(0, 0, 128, 128);

                mapCols = level.mapWidth;
                mapRows = level.mapHeight;

                // Target tile coordinates from game state
                viewX = targetX;
                viewY = targetY;

                // Restarted each frame; the units case adds one per unit it draws, and the flag
                // loop later reads that many slots.
                slotCount = 0;

                // levelType 9 snaps the camera to the target, so the smoothing below finds no gap.
                if (level.levelType == 9) {
                    smoothX = viewX;
                    smoothY = viewY;
                }

                // Follow the target by at most 3 tiles per frame
                if (viewX - smoothX > 1) {
                    // When the gap is more than 1, the camera moves a fixed 3 tiles. Trace: with
                    // smoothX 10 and target 12 it goes to 13, overshooting by one, and next frame
                    // the gap of -1 lets it settle on 12.
                    viewX=smoothX+3;
                    smoothX=viewX;
                } else if (viewX - smoothX < -1) {
                    viewX=smoothX-3;
                    smoothX=viewX;
                } else smoothX=viewX;
                if (viewY - smoothY > 1) {
                    viewY=smoothY+3;
                    smoothY=viewY;
                } else if (viewY - smoothY < -1) {
                    viewY=smoothY-3;
                    smoothY=viewY;
                } else smoothY=viewY;
                // Starts at -8 and grows by 4 before use, so row lr = -1 is at y -4 and each later
                // row sits 4 px lower.
                rowY = -8;
                for (int lr = -1; lr < (viewRadius-1)<<1; lr++) {
                    rowY += 4;
                    
                    screenY = rowY - (scrollX>>1) - (scrollY>>1);
                    
                    // Columns are walked from right to left within each row.
                    for (int iX = visibleRows - 1; iX >= -2; iX--) {
                        int lBottom = 0, lTop = 0;

                        // Maps a screen slot to a map cell. With viewX = viewY = 20, lr = 10 and
                        // iX = 3: rm = -3+5-5 = -3, giving lx = 17, and rn = 5+3+0-12+20 = 16,
                        // giving ly = 16. Terrain is indexed [ly][lx].
                        int rm = -iX + (lr>>1) - 5;
                        int rn = (lr>>1) + iX + (lr&1) - 12 + viewX;

                        int lx = (rm + viewY);
                        int ly = rn;
                        // ─── BOUNDARY CHECK ───
                        if (lx >= 0 && ly >= 0 && lx < level.mapHeight && ly < level.mapWidth &&
                            (((level.terrain[ly][lx] & 127) != 0 && (level.terrain[ly][lx] & 127) != 20 && (level.terrain[ly][lx] & 127) != 1) || level.objects[ly][lx] != 0 ||
                             (lx == level.mission.targetCol && ly == level.mission.targetRow ) ||
                             (lx == level.mission.triggerY && ly == level.mission.triggerX)
                                )) {

                            // Even rows shift half a tile left. Trace with iX = 3 and lr = 10:
                            // tileX = 48-8+16 = 56; with zero scroll, screenX = 56, centerX = 64
                            // and spriteX = 61.
                            tileX = (iX<<4)- 8 * (1 - (lr & 1)) + 16;
                            screenX = tileX - scrollX + scrollY;
                            centerX = screenX + 8;
                            spriteX = centerX-3;

                                // ═══════════════════════════════════
                                // 1. MAIN MAP TILES (back layer)
                                // ═══════════════════════════════════
                            if ((level.terrain[ly][lx] & 127) != 0 &&
                                (level.terrain[ly][lx] & 127) != 20
                                && (level.terrain[ly][lx] & 127) != 1
                                ) {
                                // Each terrain image is clipped to its own 16 px column so that
                                // neighbouring strips do not bleed in.
                                g.setClip(screenX, 0 , 16, 128);

                                if (lx < 0 || lx >= level.mapHeight) lx = -1;
                                if (ly < 0 || ly >= level.mapWidth) ly = -1;
                                int tile = 0;
 
                                if (lx >= 0 && ly >= 0) {
                                    try {
                                        tile = level.terrain[ly][lx] & 127;
                                        // Some tile codes share another tile's image
                                        switch (tile) {
                                        case 85:
                                            tile = 71;
                                            break;
                                        case 86:
                                            tile = 72;
                                            break;
                                        case 87:
                                        case 88:
                                            tile = 70;
                                            break;
                                        case 89:
                                            tile = 75;
                                            break;
                                        case 90:
                                            tile = 76;
                                            break;
                                        case 91:
                                            tile = 70;
                                            break;
                                        case 92:
                                        case 93:
                                            tile = 1;
                                            break;
                                        }
                                    } catch (Exception ig) { tile = 0; }
                                }

                                if (tile < 0) tile = -1;

                                // Code 0 and slots without an image are skipped, and any drawing
                                // error is ignored so the frame goes on.
                                if (tile > 0 && tileImages[tile] != null) {
                                    try {
                                        g.drawImage(tileImages[tile], screenX, screenY, Graphics.LEFT | Graphics.BOTTOM);
                                    } catch (Exception ig) {}
                                }
                            }

                                // ───────────────────────────────────
                                // 2. FLAG PULSE
                                // ───────────────────────────────────
                            if (lx < 0 || lx >= level.mapHeight) lx = 0;
                            if (ly < 0 || ly >= level.mapWidth) ly = 0;

                            // The flag rises 10+pulsePhase px above the tile base, so it bobs over
                            // the pulse range. For the trigger cell the image moves 4 px left
                            // under the same 4 px clip, which shows its second 4 px frame.
                            if (lx == level.mission.targetCol && ly == level.mission.targetRow && !level.mission.objectiveDone) {
                                g.setClip(centerX-2, 0 , 4,128);
                                g.drawImage(flagImage,centerX-2,screenY-(10+pulsePhase),Graphics.LEFT | Graphics.BOTTOM);
                            } else if (lx == level.mission.triggerY && ly == level.mission.triggerX && level.mission.objectiveDone) {
                                g.setClip(centerX-2, 0 , 4,128);
                                g.drawImage(flagImage,centerX-2-4,screenY-(10+pulsePhase),Graphics.LEFT | Graphics.BOTTOM);
                            }

                // ═══════════════════════════════════
                // 3. OBJECT LAYER
                // Each cell of objects[][] is a short:
                //   bits 0-5:   item index
                //   bits 6-9:   icon type
                //   bit 10:     mirrored icon
                //   bit 11:     marker
                //   bit 12:     rocket
                //   bits 13-15: object class
                // ═══════════════════════════════════
                                short objVal = level.objects[ly][lx];
                                // Low 6 bits, so a cell can point at indexes 0 to 63 in the arrays
                                // chosen by the class bits.
                                int itemIndex = objVal & 63;

                            if (objVal != 0) {
                                // ─── 3.1: Icons (bits 6-9) ───
                                if ((objVal & (15 << 6)) != 0 && screenX < 128) {
                                    int mirrored = 0;
                                    // Mirroring adds one to the frame number, which selects the
                                    // next 11 px frame of lifeImage.
                                    if ((objVal & (1 << 10)) != 0) {
                                        mirrored = 1;
                                    }
                                    g.setClip(screenX, 0 , 16 , 128);

                                    int frameOffset = -1;

                                    // frameOffset picks an 11 px frame of lifeImage, and -1 means
                                    // the case has drawn its own image. Example: 576 gives 4, so
                                    // lifeImage is placed at screenX - 44, or at screenX - 55 when
                                    // mirrored.
                                    switch (objVal & (15 << 6)) {

                                    case 256:
                                        frameOffset = 10;
                                        break;
                                    case 320:
                                        frameOffset = 10;
                                        break;
                                    case 384:
                                        frameOffset = 10;
                                        break;
                                    case 448:
                                        frameOffset = 10;
                                        break;
                                    case 512:
                                        frameOffset = 8;
                                        break;
                                    case 576:
                                        frameOffset = 4;
                                        break;
                                    case 640:
                                        frameOffset = level.altIcons ? 12 : 4;
                                        break;
                                    case 704:
                                        frameOffset = -1;
                                        g.setClip(centerX-3, 0 , 7, 128);
                                        // Shifting by 3*7 shows the fourth 7 px frame of
                                        // iconImages[0] through the 7 px clip.
                                        g.drawImage(iconImages[0], centerX-3 - (7 * 3), screenY - 6, Graphics.LEFT | Graphics.BOTTOM);
                                        break;
                                    case 768:
                                        frameOffset = 2;
                                        break;
                                    case 832:
                                        frameOffset = 2;
                                        break;
                                    case 896:
                                        frameOffset = 2;
                                        break;
                                    case 960:
                                        frameOffset = 0;
                                        break;
                                    case 64:
                                        frameOffset = -1;
                                        g.setClip(centerX-8, 0 , 16, 128);
                                        if (level.levelType == 9) {
                                            // Only levelType 9 draws the ninth 16 px frame of
                                            // iconImages[3] here; other levels fall back to
                                            // lifeImage frame 6.
                                            g.drawImage(iconImages[3], centerX-8 - (16*8), screenY - 6, Graphics.LEFT | Graphics.BOTTOM);
                                        } else
                                            frameOffset = 6;
                                        break;
                                    case 128:
                                        frameOffset = -1;
                                        g.setClip(centerX-10, 0 , 20,128);
                                        // Shows the seventh 20 px frame of bigImage (offset 6*20).
                                        g.drawImage(bigImage, centerX-10 - (20*6), screenY - 6, Graphics.LEFT | Graphics.BOTTOM);
                                        break;
                                    case 192:
                                        frameOffset = -1;
                                        // This case sets no new clip, so the 16 px clip set above
                                        // applies, showing the fifth 16 px tower frame (offset
                                        // 64).
                                        g.drawImage(towerImages[0], screenX-(16*4), screenY , Graphics.LEFT | Graphics.BOTTOM);
                                        break;
                                    }
                                    
                                    if (frameOffset >= 0) {
                                        // In levelType 7, frames 0 and 2 are replaced by the ninth
                                        // 14 px frame of cursorImage (112/14 = 8).
                                        if (level.levelType == 7 && (frameOffset == 2 || frameOffset == 0)) {
                                            g.setClip(screenX, 0, 14 , 128);
                                            g.drawImage(
                                                cursorImage, screenX - 112, screenY - 6, Graphics.LEFT | Graphics.BOTTOM);
                                        } else {
                                            g.setClip(screenX, 0, 11 , 128);
                                            g.drawImage(
                                                lifeImage, screenX - ((frameOffset+mirrored)*11), screenY - 6, Graphics.LEFT | Graphics.BOTTOM
                                            );
                                        }
                                    }
                                }

                                // ─── 3.2: Marker (bit 11) ───
                                if ((objVal & 0x800) == 2048) {
                                    // Digit d is shown by shifting digitsImage left by d*6 under a
                                    // 6 px clip, and its height follows bobPhase. In levelType 9,
                                    // digit 6 instead uses a 16 px window that starts at image
                                    // column 42.
                                    Marker marker = level.markerAt((short) ly, (short) lx);
                                    if (marker != null) {
                                        int digit = marker.number;
                                        if (screenX < 128) {
                                            if (digit == 6 && level.levelType == 9) {
                                                g.setClip(centerX-8, 0 , 16,128);
                                                g.drawImage(digitsImage, centerX - (digit+1)*6 - 8, screenY - 4, Graphics.LEFT | Graphics.BOTTOM);
                                            } else {
                                                g.setClip(centerX-3, 0 , 6,128);
                                                g.drawImage(digitsImage, centerX-3 - digit*6, screenY - bobPhase, Graphics.LEFT | Graphics.BOTTOM);
                                            }
                                        }
                                    }
                                }

                                // ─── 3.3: Object class (bits 13-15) ───
                                switch (objVal & ~0x1fff) {

                                // ─── BUILDINGS ───
                                case 24576: {
                                    // Each class checks its index against its list's count, so a
                                    // cell whose index is not below the count draws nothing.
                                    if (itemIndex >= level.buildingCount) break;

                                    // Sub-tile offsets are projected like the grid: x moves by sx
                                    // - sy and y by sx/2 + sy/2, so sx = 4 and sy = 2 give +2 and
                                    // +3.
                                    int sx = level.buildings[itemIndex].offsetX;
                                    int sy = level.buildings[itemIndex].offsetY;
                                    // Direction codes start at 101, so direction 103 selects frame
                                    // 2, which is 32 px into the tower strip.
                                    int frame = (short) (level.buildings[itemIndex].direction - 101);

                                    // Objects whose clip would start at x 128 or more are skipped.
                                    if (screenX+sx - sy >= 128) break;
                                    g.setClip(screenX+sx - sy, 0 , 16,128);
                                    g.drawImage(towerImages[itemIndex%3], screenX+ sx - sy - frame*16, screenY +sx/2 + (sy/2), Graphics.LEFT | Graphics.BOTTOM);
 
                                    // Below 50 health, a damage overlay alternates between the
                                    // second and third 16 px frames as bobStep changes sign.
                                    if (level.buildings[itemIndex].health < 50) {
                                        if (bobStep>0) {
                                            g.drawImage(healthImage, screenX+ sx - sy -16, screenY  +sx/2 + (sy/2) -4, Graphics.LEFT | Graphics.BOTTOM);
                                        } else
                                            g.drawImage(healthImage, screenX+ sx - sy -32, screenY  +sx/2 + (sy/2) -5, Graphics.LEFT | Graphics.BOTTOM);
                                    }
                                    if (level.buildings[itemIndex].underAttack) {
                                        g.drawImage(healthImage, screenX+ sx - sy, screenY  +sx/2 + (sy/2) -4, Graphics.LEFT | Graphics.BOTTOM);
                                    }

                                } break;

                                // ─── ARROWS ───
                                case -32768: {
                                    // Arrow strips hold 3 frames of 7 px per direction, and pad is
                                    // animFrame+1 while moving and 0 at rest. Trace: direction
                                    // 102, moving, animFrame 0 gives frame 1 and pad 1, so column
                                    // (3+1)*7 = 28.
                                    if (itemIndex >= level.arrowCount) break;
 
                                    int sx = level.arrows[itemIndex].offsetX;
                                    int sy = level.arrows[itemIndex].offsetY;
                                    int pad = 0;
                                    int frame = (short) (level.arrows[itemIndex].direction - 101);

                                    if (level.arrows[itemIndex].moving)
                                        pad = (byte) (level.arrows[itemIndex].animFrame+1);
                                    if (centerX+sx - sy >= 128) break;
                                    g.setClip(spriteX+sx - sy, 0 , 7,128);
                                    g.drawImage(arrowImage, spriteX+sx - sy - (7 * frame * 3) - (pad*7), screenY  +sx/2 + (sy/2) -3, Graphics.LEFT | Graphics.BOTTOM);

                                    g.setClip(screenX+ sx - sy, 0 , 16,128);
                                        if (level.arrows[itemIndex].underAttack)
                                            g.drawImage(healthImage, screenX+ sx - sy, screenY  +sx/2 + (sy/2) -4, Graphics.LEFT | Graphics.BOTTOM);

                                    // The pennant side follows facing: frames 0 and 3 show it 5 px
                                    // wide at the left edge, and other frames show it near the
                                    // right, 8 px in.
                                    if (level.arrows[itemIndex].hasFlag) {
                                        if (frame==0 || frame ==3) {
                                            g.setClip(screenX+ sx - sy, 0 , 5,128);
                                            g.drawImage(pennantImage, screenX+ sx - sy, screenY  +sx/2 + (sy/2) -7, Graphics.LEFT | Graphics.BOTTOM);
                                        } else {
                                            g.setClip(screenX+ sx - sy+11, 0 , 7,128);
                                            g.drawImage(pennantImage, screenX+ sx - sy+8, screenY  +sx/2 + (sy/2) -7, Graphics.LEFT | Graphics.BOTTOM);
                                        }
                                    }

                                } break;

                                // ─── BULLETS ───
                                case -16384: {

                                    if (itemIndex >= level.bulletCount) break;
 
                                    int sx = level.bullets[itemIndex].offsetX;
                                    int sy = level.bullets[itemIndex].offsetY;
                                    int frame = (short) (level.bullets[itemIndex].direction - 101);
 
                                    int pad = 0;
                                    // Kinds 1 and 5 use animFrame as pad even at rest; other kinds
                                    // add 1 only while moving.
                                    if (level.bullets[itemIndex].kind == 1 || level.bullets[itemIndex].kind == 5)
                                        pad = level.bullets[itemIndex].animFrame;
                                    else
                                    if (level.bullets[itemIndex].moving)
                                        pad = (byte) (level.bullets[itemIndex].animFrame+1);

                                    
                                    if (screenX+sx - sy >= 128) break;
                                    g.setClip(screenX+sx - sy, 0 , 16,128);

                                    int itemType = level.bullets[itemIndex].kind;

                                    // Bullet sprite by kind
                                    if (itemType-1 == 0) {
                                            g.setClip(centerX-3+ sx - sy, 0 , 7,128);
                                            g.drawImage( iconImages[itemType-1], centerX-3+ sx - sy - (7 + (pad-1)*7), screenY  +sx/2 + (sy/2) -3, Graphics.LEFT | Graphics.BOTTOM );
                                            g.setClip(screenX+ sx - sy, 0 , 16,128);
                                    } else if (itemType-1 == 4) {
                                            g.setClip(centerX-4+ sx - sy, 0 , 9,128);
                                            g.drawImage( iconImages[itemType-1], centerX-4+sx - sy - (9 + (pad-1)*9), screenY  +sx/2 + (sy/2) -3, Graphics.LEFT | Graphics.BOTTOM );
                                            g.setClip(screenX+ sx - sy, 0 , 16,128);

                                    } else if (itemType-1 == 3) {
                                        g.setClip(centerX-8+ sx - sy, 0 , 16,128);

                                        if (level.levelType != 9) {
                                            g.setClip(spriteX+sx - sy, 0 , 7,128);
                                            g.drawImage( iconImages[2], spriteX+ sx - sy - (7 * frame * 3) - (pad*7), screenY  +sx/2 + (sy/2) -3, Graphics.LEFT | Graphics.BOTTOM );
                                            g.setClip(screenX+ sx - sy, 0 , 16,128);
                                        } else {
                                            g.drawImage( iconImages[itemType-1], centerX-8+sx - sy - (16* frame * 2) - ((pad%2)*16), screenY  +sx/2 + (sy/2) -3, Graphics.LEFT | Graphics.BOTTOM );
                                        }
                                        g.setClip(screenX+ sx - sy, 0 , 16,128);

                                    } else if (level.levelType == 9 && itemType-1 == 2) {
                                            g.setClip(spriteX+sx - sy, 0 , 5,128);
                                            g.drawImage( iconImages[itemType-1], spriteX+sx - sy - (5 * frame * 3) - (pad*5), screenY  +sx/2 + (sy/2) -3, Graphics.LEFT | Graphics.BOTTOM );
                                            g.setClip(screenX+ sx - sy, 0 , 16,128);
                                    } else {
                                            g.setClip(spriteX+sx - sy, 0 , 7,128);
                                            g.drawImage( iconImages[1], spriteX+ sx - sy - (7 * frame * 3) - (pad*7), screenY  +sx/2 + (sy/2) -3, Graphics.LEFT | Graphics.BOTTOM );
                                            g.setClip(screenX+ sx - sy, 0 , 16,128);
                                    }

                                    if (level.bullets[itemIndex].underAttack) {
                                        g.drawImage(healthImage, screenX+ sx - sy, screenY  +sx/2 + (sy/2) -4, Graphics.LEFT | Graphics.BOTTOM);
                                    }

                                    if (level.bullets[itemIndex].hasFlag) {
                                        if (frame == 0 || frame == 3) {
                                            g.setClip(screenX+ sx - sy, 0 , 5,128);
                                            g.drawImage(pennantImage, screenX+ sx - sy, screenY  +sx/2 + (sy/2) -7, Graphics.LEFT | Graphics.BOTTOM);
                                        } else {
                                            g.setClip(screenX+ sx - sy+11, 0 , 7,128);
                                            g.drawImage(pennantImage, screenX+ sx - sy+8, screenY  +sx/2 + (sy/2) -7, Graphics.LEFT | Graphics.BOTTOM);
                                        }
                                    }

                                } break;

                                // ─── SOLDIERS ───
                                case -24576: {

                                    // Soldier strips are 5 px wide and pad is always animFrame+1,
                                    // so even a soldier at rest shows a frame past the first one
                                    // for its direction.
                                    if (itemIndex >= level.soldierCount) break;
 
                                    int sx = level.soldiers[itemIndex].offsetX;
                                    int sy = level.soldiers[itemIndex].offsetY;
                                    int pad = 0;
                                    int frame = (short) (level.soldiers[itemIndex].direction - 101);
                                    pad = (byte) (level.soldiers[itemIndex].animFrame + 1);

                                    if (spriteX+sx - sy >= 128) break;
                                    g.setClip(spriteX + sx - sy, 0 , 5,128);
                                    // levelType 9 draws every soldier with bigImage, levelType 4
                                    // does so only for index 11, and other levels use
                                    // soldierImages[itemIndex%4].
                                    if (level.levelType == 4 || level.levelType == 9) {
                                        if (level.levelType == 4 && itemIndex != 11) {
                                            g.drawImage( soldierImages[itemIndex%4], spriteX + sx - sy - (5 * frame * 3) - (pad*5), screenY  +sx/2 + (sy/2) -3, Graphics.LEFT | Graphics.BOTTOM);
                                        } else {
                                            g.drawImage(bigImage, spriteX + sx - sy - (5 * frame * 3) - (pad*5), screenY  +sx/2 + (sy/2) -3, Graphics.LEFT | Graphics.BOTTOM);
                                        }
                                    } else 
                                    g.drawImage( soldierImages[itemIndex%4], spriteX + sx - sy - (5 * frame * 3) - (pad*5), screenY  +sx/2 + (sy/2) -3, Graphics.LEFT | Graphics.BOTTOM);

                                    g.setClip(centerX+sx - sy-2, 0 , 4,128);

                                    // Flag above an aiming soldier
                                    if (level.soldiers[itemIndex].aiming) {
                                        g.drawImage(flagImage, centerX+sx - sy-2, screenY  +sx/2 + (sy/2) -20, Graphics.LEFT | Graphics.BOTTOM);
                                    }

                                    if (level.soldiers[itemIndex].underAttack) {
                                        g.drawImage(healthImage, screenX+ sx - sy, screenY  +sx/2 + (sy/2) -7, Graphics.LEFT | Graphics.BOTTOM);
                                    }
                                } break;

                                // ─── UNITS ───
                                case -8192: {
                                    // The outer try means a failure while drawing one unit ends
                                    // only that unit: slotCount is not advanced and the frame goes
                                    // on.
                                    try{
                                    if (itemIndex < level.unitCount) {

                                    // Track selected unit slot
                                    if (itemIndex == level.activeUnit)
                                        selectedSlot = slotCount;

                                    int sx;
                                    int sy;
                                    int type;
                                    int frame;
                                    try{
                                        sx = level.units[itemIndex].offsetX;
                                        sy = level.units[itemIndex].offsetY;
                                        // The recorded column is the projected sprite base. The
                                        // active unit is pinned to screen y 69 when the target is
                                        // not locked, and later drawing of it uses that pinned
                                        // value.
                                        columnX[slotCount] = screenX+sx - sy;
                                        columnY[slotCount] = screenY  +sx/2 + (sy/2);
                                        if (itemIndex == level.activeUnit && !level.mission.targetLocked) {
                                            columnY[slotCount] = 69;
                                        }
                                        type = 0;
                                        frame = (short) (level.units[itemIndex].direction - 101);
                                        if (level.units[itemIndex].moving) {
                                            type = (byte) (level.units[itemIndex].animFrame + 1);
                                        }
                                    } catch (Exception e) {
                                        // If reading the unit fails, it is drawn with zero offsets
                                        // and frame 1, and its slot is recorded at 0,0.
                                        sx = 0;
                                        sy = 0;
                                        columnX[slotCount] = 0;
                                        columnY[slotCount] = 0;
                                        type = 1;
                                        frame = 1;
                                    }

                                    // levelType 7 draws units from cursorImage: two 14 px frames
                                    // per direction chosen by type%2, and the height follows
                                    // bobPhase.
                                    if (level.levelType == 7) {
                                        g.setClip(spriteX+sx - sy, 0 , 14,128);
                                        g.drawImage(cursorImage, spriteX+sx - sy - (2*frame*14) - ((type%2)*14), screenY  +sx/2 + (sy/2) -4 -  (bobPhase) , Graphics.LEFT | Graphics.BOTTOM);
                                    } else {
                                        g.setClip(spriteX+sx - sy, 0 , 7,128);
                                        g.drawImage(unitImages[0][0], spriteX+sx - sy - (7 * frame * 3) - (type*7), columnY[slotCount] - 3, Graphics.LEFT | Graphics.BOTTOM);
                                    }

                                    g.setClip(columnX[slotCount], 0 , 16,128);
                                    
                                    if (level.units[itemIndex].hasFlag) {
                                        if (frame==0 || frame ==3) {
                                            g.setClip(screenX+ sx - sy, 0 , 5,128);
                                            g.drawImage(pennantImage, screenX+ sx - sy, screenY  +sx/2 + (sy/2) -7, Graphics.LEFT | Graphics.BOTTOM);
                                        } else {
                                            g.setClip(screenX+ sx - sy+11, 0 , 7,128);
                                            g.drawImage(pennantImage, screenX+ sx - sy+8, screenY  +sx/2 + (sy/2) -7, Graphics.LEFT | Graphics.BOTTOM);
                                        }
                                    }
                                    if (level.units[itemIndex].underAttack) {
                                        g.drawImage(healthImage, columnX[slotCount], columnY[slotCount] -7, Graphics.LEFT | Graphics.BOTTOM);
                                    }

                                // Advanced only after a unit is fully drawn, so slot numbers match
                                // the flags drawn after the grid.
                                slotCount++;
                                    }
                                }catch (Exception e) {  }
                                } break;

                                // ─── ROCKETS ───
                                default: {

                                    // A rocket needs bit 12, a valid index and an active entry;
                                    // its posX/posY are truncated to short and projected like the
                                    // other offsets.
                                    if ((objVal & 0x1000) == 4096 && itemIndex < level.rocketCount
                                            && level.rockets[itemIndex].active) {
                                        int sx = (short) level.rockets[itemIndex].posX;
                                        int sy = (short) level.rockets[itemIndex].posY;
                                        if (screenX+sx - sy >= 128) break;

                                        g.setClip(screenX+ sx - sy, 0 , 7,128);
                                        g.drawImage(bombImage, screenX+ sx - sy, screenY  +sx/2 + (sy/2) , Graphics.LEFT | Graphics.BOTTOM);
                                    }
                                } break;

                                } // end switch object class
                            } // end if objVal != 0
 
                            if (level.selectedUnit.target != null) {
                                // The target's tileY is compared with lx and its tileX with ly
                                // because terrain and objects are indexed [x][y]; the +8 centres
                                // the marker on the tile.
                                if (lx == level.selectedUnit.target.tileY && ly==level.selectedUnit.target.tileX) {
                                    int sx = level.selectedUnit.target.offsetX;
                                    int sy = level.selectedUnit.target.offsetY;
                                    cursorX = screenX+sx - sy+8;
                                    cursorY = screenY  +sx/2 + (sy/2);
                                } 
                            }
                        }


                    }
                }
                // Selected unit's target marker

                if (level.selectedUnit.target != null) {
                        // The marker is drawn after the whole grid so it sits on top. A unit that
                        // is not ready shows the second 13 px frame, because the image shifts left
                        // under the same 13 px clip.
                        g.setClip(cursorX-6, 0 , 13,128);
                        if (!level.selectedUnit.ready) {
                            g.drawImage(markerImage, cursorX-6-13, cursorY -5, Graphics.LEFT | Graphics.BOTTOM);
                            
                        } else {
                            g.drawImage(markerImage, cursorX-6, cursorY -5, Graphics.LEFT | Graphics.BOTTOM);
                            
                        }
                }
                pulsePhase += pulseStep;
                // pulsePhase is only checked after a step, so with step 3 it can reach 16 or -2
                // before turning back.
                if(pulsePhase >= 15 || pulsePhase <= 0) pulseStep = (short)-pulseStep;

                bobPhase += bobStep;
                if(bobPhase >= 5 || bobPhase <= 0) bobStep = (short)-bobStep;

                // Draw flags above the units
                for(int i=0; i<slotCount; i++) {
                    // The clip is reset to the full screen before clipRect narrows it, because
                    // clipRect only intersects with the current clip.
                    g.setClip(0,0,128,128);
                    try{
                        g.clipRect(columnX[i]+8-2, 0 , 4,128);
                        // The selected slot's flag is shifted 4 px left under the same 4 px clip,
                        // which shows the flag's second frame.
                        if (i == selectedSlot)
                            g.drawImage(flagImage,columnX[i]+8-4-2,columnY[i]-20,Graphics.LEFT | Graphics.BOTTOM);
                        else
                            g.drawImage(flagImage,columnX[i]+8-2,columnY[i]-20,Graphics.LEFT | Graphics.BOTTOM);
                    }catch(Exception e){}
                }

                // Drawn after the grid and flags, so the bar covers any sprites in the bottom 19
                // rows.
                drawUnitsBar(g);

                // In levelType 3, once the alarm fires, digit frame 6 is shown at the top right:
                // image x 128-42 = 86 under clip 122..127 shows columns 36-41. In levelType 7, the
                // image is right-aligned at 128, so the 7 px clip shows its last 7 columns until
                // the objective is done.
                if (level.levelType == 3) {
                    if (level.mission.alarmTriggered) {
                        g.setClip(128-6, 0 , 6,128);
                        g.drawImage(digitsImage,128-(6+1)*6,0, Graphics.LEFT | Graphics.TOP);
                    }
                } else if (level.levelType == 7) {
                    if (!level.mission.objectiveDone) {
                        g.setClip(128-7, 0 , 7,128);
                        g.drawImage(digitsImage,128,0, Graphics.RIGHT | Graphics.TOP);
                    }
                }

                g.setClip(0, 0, 128, 128);
                g.setColor(0xffffffff);

                g.drawString(level.mission.message, 64, 5, Graphics.HCENTER | Graphics.TOP);

                // Red bars appear while the selected unit is under attack and more than 4 tiles
                // from its leader on one axis; the x test comes first. Example: tileX 20 against a
                // leader at 15 gives 20 > 19, which draws the left and top lines.
                if (level.selectedUnit.underAttack && level.selectedUnit.leader!=null) { 
                    g.setColor(0xffbb0000);
                    if (level.selectedUnit.tileX > level.selectedUnit.leader.tileX + 4) {
                        g.drawLine(0, 0, 0, 176);
                        g.drawLine(1, 0, 1, 176);
                        g.drawLine(0, 0, 176, 0);
                        g.drawLine(0, 1, 176, 1);
                    } else if (level.selectedUnit.tileX < level.selectedUnit.leader.tileX - 4) {
                        g.drawLine(174, 0, 174, 176);
                        g.drawLine(175, 0, 175, 176);
                        g.drawLine(0, 176, 176, 176);
                        g.drawLine(0, 175, 176, 175);
                    } else if (level.selectedUnit.tileY > level.selectedUnit.leader.tileY + 4) {
                        g.drawLine(174, 0, 174, 176);
                        g.drawLine(175, 0, 175, 176);
                        g.drawLine(0, 0, 176, 0);
                        g.drawLine(0, 1, 176, 1);
                    } else if (level.selectedUnit.tileY < level.selectedUnit.leader.tileY - 4) {
                        g.drawLine(0, 0, 0, 176);
                        g.drawLine(1, 0, 1, 176);
                        g.drawLine(0, 176, 176, 176);
                        g.drawLine(0, 175, 176, 175);
                    }
                }
            }

                // This block runs for the game view even before levelReady is set. A timer of -1
                // or less hides the clock. Example: 125000 ms gives minutes 2 and seconds
                // (125000-120000)/1000 = 5, shown as 2:05 with the padding zero.
                if (level.mission.timer > -1L) {
                    g.setColor(0xff000000);
                    g.fillRect(0, 0, 30, 15);

                    int minutes = (int) (level.mission.timer / 60000);
                    int seconds = (int) ((level.mission.timer - (minutes * 60000)) / 1000);

                    g.setColor(0xff00ee00);
                    if (seconds > 9)
                        g.drawString(minutes + "" + ':' + seconds, 4, 4, 0);
                    else
                        g.drawString(minutes + "" + ':' + "0" + seconds, 4, 4, 0);
                }

                // The minimap covers the view except in levelTypes 9 and 31, and it blanks the
                // message on every frame; handleAction restores the saved text when the map
                // closes.
                if (showMap && level.levelType != 9 && level.levelType != 31) {
                    drawMinimap(g);
                    level.mission.message="";
                }
        } //game

    }

    /**
     * Draws four 32 px cells across rows 109..127, one per unit, reading units[0] to units[3]
     * whatever unitCount is, so the units array needs at least four entries. Each live cell shows
     * the selection colour, health or fuel, weapon icon, ammo, experience and a small sprite.
     */
    public void drawUnitsBar(Graphics g)
    {
        g.setClip(0, 0, 128, 128);
        g.setColor(0xff000000);
        g.fillRect(0, 109, 128, 18);

        for (int i = 0; i < 4; i++) {
            int imageX = i*32;
            int imageY = 110;
            g.setClip(imageX, imageY, 32, 18);

            // Colour priority: under attack overrides everything; otherwise the selected unit is
            // bright green, and other live units are mid green in group mode or grey outside it.
            if (level.units[i].alive) {
                if (level.groupMode) {
                    if (level.units[i] == level.selectedUnit) {
                        g.setColor(0xff00ff00);
                    } else {
                        g.setColor(0xff18b300);
                    }
                } else if (level.units[i] == level.selectedUnit) {
                    g.setColor(0xff00ff00);
                } else {
                    g.setColor(0xff494949);
                }

                if (level.units[i].underAttack) {
                    g.setColor(0xff8c2323);
                }
                g.fillRect((i*32)+1,imageY, 30, 18);

                int healthWidth;

                // A full health bar is 14 px, drawn upward from y 126. Unit 0 uses stats[0] and
                // the others use stats[1], with the hard-mode maximum when hardMode is set.
                // Example: health 50 of 100 gives 7 px.
                if (!level.hardMode) {
                    if (i == 0)
                        healthWidth = (level.units[i].health * 14) / level.stats[0].maxHealth;
                    else
                        healthWidth = (level.units[i].health * 14) / level.stats[1].maxHealth;
                } else {
                    if (i == 0)
                        healthWidth = (level.units[i].health * 14) / level.stats[0].maxHealthHard;
                    else
                        healthWidth = (level.units[i].health * 14) / level.stats[1].maxHealthHard;
                }

                g.setColor(0xff000000);
                g.fillRect(imageX+16+4, imageY + 1, 10, 16);
                g.setColor(0xffff0000);
                g.fillRect(imageX+16+5, 126-healthWidth, 8, healthWidth);

                if (level.units[i].hasFuel) { 
                    // Fuel is drawn over the health bar in the same column, scaled so that 400 is
                    // full: fuel 200 gives 7 px.
                    int fuelWidth = (level.units[i].fuel * 14) / 400; 
                    g.setColor(0xff00b6eb);
                    g.fillRect(imageX+16+5, 126-fuelWidth, 8, fuelWidth);
                }

                if (level.units[i].hasBomb) {
                    g.setClip(imageX + 16 , imageY + 3, 3, 15);
                    g.drawImage(bombImage, imageX + 16 + 2, imageY + 15, Graphics.RIGHT | Graphics.BOTTOM);
                }

                int weapon = level.units[i].weapon;

                g.setClip(imageX, imageY, 32, 18);
                if (level.units[i].ready) {
                    g.setColor(0xff00ff00);
                } else {
                    g.setColor(0xff494949);
                }
                g.fillRect(imageX+2, imageY + 1, 13, 8);
                g.setClip(imageX+3, 0, 11, 128);
                // The weapon index selects an 11 px frame of statusIcons, and the same index picks
                // the ammo and experience values below.
                g.drawImage(statusIcons, imageX+ 3 - (weapon * 11), imageY + 7, Graphics.LEFT | Graphics.BOTTOM);

                int ammoWidth;

                // Weapons with maxAmmo 0 get a fixed 15 px bar. Otherwise unit 0 reads
                // weaponState[0] and the others weaponState[1], and a state of 1 empties the bar.
                if (level.maxAmmo[weapon] == 0)
                    ammoWidth = 15;
                else {
                    if (i == 0) {
                        if (level.weaponState[0][weapon] != 1  )
                            ammoWidth = (level.units[i].ammo[weapon]  * 11) / level.maxAmmo[weapon];
                        else ammoWidth=0;
                    } else
                        if (level.weaponState[1][weapon] != 1 && level.maxAmmo[weapon]!=0 )
                            ammoWidth = (level.units[i].ammo[weapon]  * 11) / level.maxAmmo[weapon];
                        else ammoWidth = 0;
                }

                g.setClip(imageX, imageY, 32, 18);
                g.setColor(0xFF000000);
                g.fillRect(imageX+2, imageY + 10, 13, 7);
                g.setColor(0xFFFF7200);
                g.fillRect(imageX+3, imageY + 11, ammoWidth, 2);

                int xpWidth;
                // The +1 on both sides keeps the divisor at least 1. Example: xp 4 with upgradeXp
                // 9 gives 55/10 = 5 px, and xp 9 fills all 11 px.
                xpWidth = ((level.units[i].experience[weapon]  + 1) * 11) / (level.weaponTypes[weapon].upgradeXp + 1);
                // Hidden when the unit is not ready and its experience has reached the upgrade
                // level.
                if (!level.units[i].ready && level.units[i].experience[weapon] >= level.weaponTypes[weapon].upgradeXp)
                    xpWidth = 0;

                g.setColor(0xFFFFD800);
                g.fillRect(imageX+3, imageY + 14, xpWidth, 2);

                int iconXOffset = 0;
                int frame = (short) (level.units[i].direction - 101);
                if (level.units[i].moving) {
                    iconXOffset = (byte) (level.units[i].animFrame + 1);
                }

                // A unit on foot draws unitImages[0][0] and then its own slot image, which
                // loadImages makes the same picture. A unit not on foot shows the third 11 px
                // frame of lifeImage.
                if (level.units[i].onFoot) {
                        g.setClip(imageX + 22 , 0, 7, 128);
                        g.drawImage(unitImages[0][0], imageX + 22 - (frame * 7 * 3) - (iconXOffset * 7), imageY + 14, Graphics.LEFT | Graphics.BOTTOM);
                        g.drawImage(unitImages[i][0], imageX + 22 - (frame * 7 * 3) - (iconXOffset * 7), imageY + 14, Graphics.LEFT | Graphics.BOTTOM);
                } else {
                    g.setClip(imageX + 19, 0, 11, 128);
                        g.drawImage(lifeImage, imageX + 19  - 22, imageY + 13, Graphics.LEFT | Graphics.BOTTOM);
                }
            } else {
                // A dead unit's cell is filled dark grey and shows nothing else.
                g.setColor(0xff202020);
                g.fillRect(imageX, imageY, 32,18);

            }

        }

    }
  

    /**
     * Record layout: level, difficulty, then 1 or 0 for sound, vibration and lights, written under
     * the name "KorpW"; musicEnabled is not part of the record.
     */
    public void saveSettings()
    {
        byte settings[] = new byte[5];
        settings[0] = savedLevel;
        settings[1] = savedDifficulty;
        if (soundEnabled) {
            settings[2] = 1;
        } else {
            settings[2] = 0;
        }
        if (vibrationEnabled) {
            settings[3] = 1;
        } else {
            settings[3] = 0;
        }
        if (lightsEnabled) {
            settings[4] = 1;
        } else {
            settings[4] = 0;
        }
        midlet.writeToRMS(settings, "KorpW");
    }

    public void loadSettings()
    {
        // A null result means no record and leaves the defaults of 1 and 1.
        byte settings[] = midlet.readFromRMS("KorpW");
        if (settings != null) {
            try {
                savedLevel = settings[0];
                savedDifficulty = settings[1];
                // A stored 0 can only switch a flag off; a stored 1 leaves the current value,
                // which starts as true.
                if (settings[2] == 0) {
                    soundEnabled = false;
                }
                if (settings[3] == 0) {
                    vibrationEnabled = false;
                }
                if (settings[4] == 0) {
                    lightsEnabled = false;
                }

            } catch(Exception ex) {
                // A record shorter than five bytes throws here; the fields read before the failure
                // keep their new values.
                System.out.println(" zle odczytane!");
            }
        } else {
            savedLevel = 1;
            savedDifficulty = 1;
        }
    }

    /**
     * Settings are saved before the images are released and the midlet is destroyed, and
     * notifyDestroyed is called last.
     */
    public void quit()
    {
        saveSettings();
        releaseImages();
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public void init()
    {
    }

    /**
     * Drops the references so the images can be reclaimed; anything that draws afterwards needs
     * loadImages to run again.
     */
    public void releaseImages()
    {
        int i;
        for(i = 0; i < 128; i++)
        tileImages[i] = null;

        for (i=0; i < 4; i++)
            unitImages[i][0] = null;
        for (i=0; i < 5; i++)
            bulletImages[i] = null;
        for (i=0; i < 4; i++)
            soldierImages[i] = null;
        for (i=0; i < 3; i++)
            towerImages[i] = null;
        arrowImage = null;
        lifeImage = null;
        overlayImage = null;
        shadowImage = null;
        fogImage = null;
        statusIcons = null;
        barImage = null;
        markerImage = null;
        flagImage = null;
        bombImage = null;
        healthImage = null;
        pennantImage = null;
        digitsImage = null;
    }

    /**
     * Sets the loading range, fills the named image fields from images.all, then fills and aliases
     * the tiles, and sets levelReady last. An exception part way leaves levelReady false, so the
     * game view stays black.
     */
    public void loadImages()
    {
        loadMax = 160;
        loadProgress = 0;
        try {
            loadImageSet(midlet, "/data/", "images.all", allImages);
            // These fixed indexes assume the record order of images.all; a slot whose record had
            // size 0 stays null.
            unitImages[0][0] = allImages[12];
            unitImages[1][0] = unitImages[0][0];
            unitImages[2][0] = unitImages[0][0];
            unitImages[3][0] = unitImages[0][0];
            iconImages[0] = allImages[0];
            iconImages[1] = allImages[1];
            iconImages[2] = allImages[2];
            iconImages[4] = allImages[3];
            iconImages[5] = allImages[4];
            iconImages[3] = null;

            iconImages[6] = allImages[6];
            iconImages[7] = allImages[7];

            iconImages[8] = allImages[17];

            cursorImage = allImages[13];
            for (int i = 0; i < 4; i++) {
                soldierImages[i] = allImages[16];
                // The yields let the two running threads go on while the images are being set up.
                Thread.yield();
            }

            for (int i = 0; i < 3; i++) {
                towerImages[i] = allImages[5];
                Thread.yield();
            }

            arrowImage = allImages[12 + 3];
            lifeImage = allImages[20];
            bigImage = allImages[11];
            Thread.yield();

            Thread.yield();

            statusIcons = allImages[8];
            Thread.yield();
            markerImage = allImages[9];

            Thread.yield();
            flagImage = allImages[19];
            bombImage = allImages[18 ];

            healthImage = allImages[21];
            Thread.yield();
            pennantImage = allImages[14];
            digitsImage = allImages[10];

            loadImageSet(midlet, "/data/", "tiles.all", tileImages);
            // Order matters: 36 takes 34's own image before 34 is replaced with 39's, and 39 is
            // itself replaced with 29's only afterwards.
            tileImages[36] = tileImages[34];
            tileImages[34] = tileImages[39];
            tileImages[71] = tileImages[70];
            tileImages[72] = tileImages[70];
            tileImages[74] = tileImages[70];
            tileImages[75] = tileImages[70];
            tileImages[76] = tileImages[70];
            tileImages[77] = tileImages[70];
            tileImages[78] = tileImages[70];

            tileImages[30] = tileImages[29];
            tileImages[31] = tileImages[29];
            tileImages[32] = tileImages[29];
            tileImages[33] = tileImages[29];
            tileImages[35] = tileImages[29];
            tileImages[39] = tileImages[29];
            tileImages[54] = tileImages[53];
            tileImages[55] = tileImages[53];
            
            Thread.yield();
            // Set only after every image and alias is in place, because paint draws the map only
            // once this is true.
            levelReady = true;

        } catch(Exception ex) {
        }
    }

    /**
     * When the canvas is hidden, inMenu is cleared and a repaint is forced at once, so the pause
     * text is what gets drawn.
     */
    public void hideNotify() {
        inMenu = false;
        repaint();
        serviceRepaints();
    }

    /**
     * Forwards the command byte to the selected unit when there is one; the result is false on
     * every path.
     */
    public boolean applyCommand(byte cmd) {
        boolean actionPerformed = false;
        if (level.selectedUnit != null) {
            level.selectedUnit.command(cmd);
        }
        return actionPerformed;
    }

    /**
     * Reads records that are each a 4-byte big-endian length followed by that many bytes of
     * encoded image, until EOF. Each record advances the slot index and loadProgress, and a size
     * of 0 or less leaves its slot empty. Example: sizes 120, 0, 300 fill slots 0 and 2 and return
     * 3.
     */
    public static int loadImageSet(WCorporations midlet, String path, String file, Image images[]) {
        InputStream is = midlet.getClass().getResourceAsStream(path+file);
        DataInputStream dis = new DataInputStream(is);
 
        int w = 0;
        try {
            do {
                int size = dis.readInt();
                if(size > 0) {
                    byte data[] = new byte[size];
                    for(int j = 0; j < size; j++)
                        data[j] = dis.readByte();

                    Image img = Image.createImage(data, 0, data.length);
                    images[w] = img;
                }
                w++;
                  
                // Progress goes through the midlet's game field, so the bar moves for each image
                // set loaded.
                midlet.game.loadProgress++;
            } while(true);
        }
        catch(EOFException eofexception) {
            try {
                dis.close();
            }
            catch(Exception exception1) { }
        }
        catch(Exception exception) {
            // Any error other than EOF, such as more records than slots, is printed, and the count
            // reached so far is returned.
            System.err.println(exception);
        }
 
        return w;
    }

    /**
     * Skips block records in the same length-prefixed format and returns the bytes of the next
     * one. Example: block 2 skips records 0 and 1. EOF during the skip returns null, and EOF
     * inside the wanted record returns the array filled so far.
     */
    public static byte[] readDataBlock(WCorporations corporations, String path, String file, int block) {
        InputStream is = null;
        try {
            is = corporations.getClass().getResourceAsStream(path+file);
        }
        catch(Exception exception1) { }
        DataInputStream dis = new DataInputStream(is);
 
        short j = 0;
        byte data[] = null;

        try {
            // skip the blocks before the requested one
            for (; j < block; j++) {
                int size = dis.readInt();
                if(size > 0) {
                    for(int j2 = 0; j2 < size; j2++) {
                        dis.readByte();
                    }
                }
            }
            int size = dis.readInt();
            data = new byte[size];
            for(int j2 = 0; j2 < size; j2++)
                data[j2] = dis.readByte();
        }
        catch(EOFException eofexception) {
            try {
                dis.close();
            }
            catch(Exception exception) { }
        }
        catch(Exception exception1) {
            System.err.println(exception1);
        } 
        try {
            is.close();
            // The resource stream is closed and a garbage collection is requested whether or not
            // the read worked.
            System.gc();
        }
        catch(Exception exception1) { }
        return data;
    }
 }
