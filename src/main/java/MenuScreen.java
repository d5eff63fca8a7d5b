/*
 * Drives and paints a small text menu on a 128 by 128 area, with main, settings, new game and
 * level menus whose texts come from Texts.menuTexts. On construction, loadParams replaces the
 * static colours, gradient values and wave count with values read from the resource /menu_par.dat,
 * and a blank one-item menu is installed so that every array exists before the first paint.
 * moveUp, moveDown, activateItem and cancel change the selection or queue a menu switch through
 * actionPending, actionCode and actionParam; tick then slides the cursor frame outward and, once
 * it is far enough out, calls openMenu to build the new menu, after which the frame slides back
 * in. Each build method calls allocItems, fills itemTexts, calls prepareText and only then
 * disables items, because prepareText enables every item. paintGradient, paintWaves and paintMenu
 * also advance the pulse and wave animations each time they are called.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//menu screen class
public class MenuScreen{
    
    //colors
    
    /**
     * enabled item color
     */
        public static int itemColor = 0xFF00CC00;
    /**
     * title color
     */
        public static int titleColor = 0xFF00FF00;
    /**
     * accent color
     */
        public static int accentColor = 0xFF00AA00;
    /**
     * selected item color
     */
        public static int selectedColor = 0xFF00FF00;
    /**
     * disabled item color
     */
        public static int disabledColor = 0xFF004400;
    //frame and waves
        public static int borderColor = 0xFF88FF88;
        public static int waveColor = 0xFF003300;
    //dark gradient
        public static int greenSpan = 100;
        /**
         * Span values are the channel levels reached at mid-screen before pulsePhase is added, and
         * base values are the levels at the top and bottom edges; see paintGradient.
         */
        public static int redSpan = 0;
        public static int blueSpan = 0;
        public static int greenBase = 0;
        public static int redBase = 0;
        public static int blueBase = 0;
    //screen
        //        screen width in pixels
    public  int screenWidth;
        //        screen height in pixels
    public  int screenHeight;
    //parent
    public GameCanvas owner;
    public short scrollTop = 0;
    //menu
        /**
         * number of items in the menu
         */
    public int itemCount = 0;
        /**
         * items as arrays of characters
         */
    public char[][] itemChars;
        /**
         *  lengths of items
         */
    public short[] itemLengths;
        //
    public boolean[][] charVisible;
        /**
         * array of flags for active items
         */
    public boolean[] itemEnabled;
        /**
         * items as strings
         */
    public String[] itemTexts;
        /**
         * menu title
         */
    public String title;
        /**
         * animation flags
         */
    public short flagCount = 0;
        //
    public boolean[] flags;
        /**
         * spare animation vars
         */
    public short spareCount = 0;
    public short scrollStep = 5;
        /**
         * first disabled item in the level menu
         */
    public short defaultStart = 1;
        /**
         * flag to re-initiate drawing
         */
    public boolean resetPending = true;
    //drawing
        /**
         * row height
         */
    public short rowHeight = 36;
        /**
         * menu font
         */
    public Font font = Font.getFont(Font.FACE_PROPORTIONAL , Font.STYLE_PLAIN, Font.SIZE_SMALL);
        /**
         * width of character in menu font pixels
         */
    public int charWidth = font.charWidth('M');
        /**
         * height of a line of text
         */
    public int lineHeight = font.getHeight() + 2;
        //cursor
        /**
         * posisition of first row on screen
         */
    public int firstRow = 0;
        /**
         * lines of text on a page
         */
    public int pageLines = 0;
        /**
         * characters per screen width
         */
    public int columns = 0;
        /**
         * first item shown on screen
         */
    public short scrollStart = 0;
        /**
         * actual rows on screen
         */
    public short visibleRows = 0;
        /**
         * row under selector
         */
    public short cursorRow = 0;
        /**
         * center line
         */
    public int centerColumn = 0;
        /**
         * longest item
         */
    public short longestIndex = 0;
        /**
         * menu type
         */
    public byte menuType = -1;
        /**
         * selected item
         */
    public short selected = 0;
        /**
         * positioning offset
         */
    public short slideOffset = 0;
    /**
     * Offset that stepSlide moves slideOffset toward while sliding forward; tick sets it to 60 to
     * push the frame out and back to 4 once the new menu has opened.
     */
    public short slideTarget = 4;
        /**
         * slide step per update
         */
    public short slideSpeed = 0;
    /**
     * Direction of the slide: true grows slideOffset toward slideTarget, false shrinks it toward
     * 0.
     */
    public boolean slideForward = true;
    /**
     * Queued menu switch: actionCode is the menu type passed to openMenu and actionParam the item
     * to select there; activateItem, cancel and ActionThread set these, and tick consumes them.
     */
    public boolean actionPending = false;
    public byte actionCode = 0;
    public  short actionParam = 0;
    //waves
    public short waveCount = 4;
        /**
         * wave positions y-axis
         */
    public short[] waveY;
        /**
         * y up-down
         */
    public  boolean[] waveDown;
        /**
         * wave speed
         */
    public  short[] waveSpeed;
        //dark gradient
    public int greenStep;
    public int redStep;
    public int blueStep;
    /**
     * pulsePhase bounces between 6 and 51 in steps of 5 (11, 16 … 51, then 46 … 6, then 11 again)
     * and is added to every span, so the middle of the gradient brightens and dims.
     */
    public int pulseStep = 5;
    public int pulsePhase = 11;
    /**
     * Item picked in the new game menu (0 or 1); it decides whether the level menu limit comes
     * from savedLevel or savedDifficulty, whether hardMode is set, and which item is reselected on
     * going back.
     */
    public short  lastChoice = 0;
    /**
     * Gives wave i a speed of 2 + (2i mod 6), so four waves move at 2, 4, 6 and 2 pixels, a start
     * row of 2i, and a direction that alternates with the parity of i.
     */
    public void initWaves(int maxWaves){
        waveCount = (short)maxWaves;
        waveY = new short[waveCount];
        waveDown = new boolean[waveCount];
        waveSpeed = new short[waveCount];
        for (int index = 0; index < waveCount; index++){
            waveSpeed[index] = (short)(2 + (index*2) % 6);
            waveY[index] = (short)(index*2);
            if ((index & (1)) == 0) 
                waveDown[index] = true;
            else 
                waveDown[index] = false;
        }
    }
    
    //    CONSTRUCTOR
    public MenuScreen(GameCanvas parent){
    //data for menu
        loadParams();
    //parent
        owner = parent;
    // screen
        screenWidth = 128;
        screenHeight = 128;
        pageLines = 12;
    //cursor
        columns = screenWidth/charWidth;
        // Both values count whole 'M' widths, so a proportional font fits at least this many
        // characters.
        centerColumn = (screenWidth/charWidth) /2;
    //empty array
        initEmpty();
        // initEmpty has just set up a blank one-item menu; showAllChars marks its characters
        // visible and updateScroll sets the cursor for it.
        showAllChars();
        updateScroll();
        // waveCount here is the value loadParams read, or the default 4 if the read failed before
        // reaching it.
        initWaves(waveCount);
    }
    /**
     * Reads thirteen ints and then one short, in the fixed order of the assignments below. On any
     * exception, including a missing resource, it returns false; values read before the failure
     * stay, and the rest keep their earlier values. Because these fields are static, every
     * instance shares them.
     */
    public final boolean loadParams(){
        DataInputStream inputStream = null;
        try{
            inputStream = new DataInputStream(getClass().getResourceAsStream("/menu_par.dat"));
            itemColor = inputStream.readInt();    titleColor = inputStream.readInt();    accentColor = inputStream.readInt();    selectedColor = inputStream.readInt();    disabledColor = inputStream.readInt();  
            borderColor = inputStream.readInt();    
            waveColor = inputStream.readInt();  
            greenSpan = inputStream.readInt();    redSpan = inputStream.readInt();    blueSpan = inputStream.readInt();     
            
            greenBase = inputStream.readInt();    redBase = inputStream.readInt();    blueBase = inputStream.readInt();     
            waveCount = inputStream.readShort();             
            inputStream.close();
            return true;
        }catch (Exception ex){
             return false;
        }
    }
    //    SET TITLE
    public void setTitle(String title){
        this.title = title;
    }
    //    SET ITEM COUNT
    public void allocItems(int itemCount){
    //item list
        this.itemCount = itemCount;
        // Replaces all item arrays, discarding the previous menu. visibleRows becomes the screen's
        // line count minus four, capped at itemCount, and firstRow centres those rows one line
        // below the middle. For example, with lineHeight 14 there are 9 lines, so 6 items show 5
        // rows starting at row 4/1 ... 9/2 - 5/2 + 1 = 3.
        itemChars = new char[this.itemCount][];
        itemLengths = new short[this.itemCount];
        itemTexts = new String[this.itemCount];
    //spare structures
        charVisible = new boolean[this.itemCount][];
    //visible rows of text
                visibleRows = (short)(screenHeight/lineHeight - 4);
    //but if less
        if(this.itemCount < visibleRows) 
            visibleRows  =  (short)this.itemCount; 
    //first row
        firstRow = ((screenHeight/lineHeight)/2 - visibleRows/2) + 1;
        // Only the scroll origin is reset here; selected is set afterwards by the build method or
        // by openMenu.
        scrollStart = 0;
        itemEnabled = new boolean[this.itemCount];
    //scroll values
        scrollTop = 0;
        // The new menu starts with the frame 30 pixels out, sliding inward at 10 pixels per
        // update: 30, 20, 10, 0, then single-pixel bobbing.
        slideOffset =30;
        slideForward = false;
        slideSpeed = 10;
    }
    //    PREPARE TEXT
    public void prepareText(){
    //get characters
        //for each item
        for(int index = 0; index < itemCount; index++) {
            // Every itemTexts entry must be assigned before this call, because each one is read
            // here.
            itemLengths[index] = (short)itemTexts[index].length();
            itemChars[index] = new char[itemLengths[index]];
            itemTexts[index].getChars(0,itemLengths[index],itemChars[index],0);
        }
    //prepare visibility array for each item
        for (int index = 0; index < itemCount; index++){
            charVisible[index] = new boolean[itemLengths[index]];
            //the beginning is blank
            for (int newIndex = 0;  newIndex < itemLengths[index] ; newIndex++)
                charVisible[index][newIndex] = false;
        }
    //enable all items and find the longest one
        longestIndex = 0;
        // Enables every item, so build methods must disable items only after calling prepareText.
        // A tie in length keeps the earlier index as the longest.
        for(short newIndex = 0; newIndex < itemCount; newIndex++){
            itemEnabled[newIndex] = true;
            if (itemLengths[newIndex] > itemLengths[longestIndex])
                    longestIndex = newIndex;
        }
    }
    //    SHOW ALL CHARACTERS
    public void showAllChars(){
        for (int index = 0; index < itemCount; index++){
            charVisible[index] = new boolean[itemLengths[index]];
            //all visible by default
            for (int newIndex = 0;  newIndex < itemLengths[index] ; newIndex++)
                charVisible[index][newIndex] = true;
        }
        for (int index = 0; index < flagCount; index++)
            flags[index] = true;
    }
    //    INIT EMPTY
    public void initEmpty(){
        // menuType -1 matches no case in activateItem or cancel, so the blank menu ignores select
        // and back.
        allocItems(1);
        itemTexts[0] = "  ";
        prepareText();
        setTitle("  ");
        menuType = -1;
    }
    //    BUILD MAIN MENU
    public void buildMainMenu(){
        allocItems(6);
        itemTexts[0] = Texts.menuTexts[0][0];
        itemTexts[1] = Texts.menuTexts[0][1];
        itemTexts[2] = Texts.menuTexts[0][2];
        itemTexts[3] = Texts.menuTexts[0][3];
        itemTexts[4] = Texts.menuTexts[0][4];
        itemTexts[5] = Texts.menuTexts[0][5];
        prepareText();
        setTitle(Texts.menuTexts[0][6]);
        // Item 0 (resume) stays enabled only while owner.pendingRedraw is true.
        if (!owner.pendingRedraw) itemEnabled[0] = false;
        // openMenu overrides this with its marker right after the build when it is the caller.
        selected = 1;
        menuType = 0;
    }
    //    BUILD NEW GAME MENU
    public void buildNewGameMenu(){
        allocItems(3);
        itemTexts[0] = Texts.menuTexts[1][0];
        itemTexts[1] = Texts.menuTexts[1][1];
        itemTexts[2] = Texts.menuTexts[1][2];
        prepareText();
        setTitle(Texts.menuTexts[1][3]);
        menuType = 2;
    }
    //    BUILD LEVEL SELECT MENU
    public void buildLevelMenu(){
        allocItems(10);
        itemTexts[0] = Texts.menuTexts[2][0];
        itemTexts[1] = Texts.menuTexts[2][1];
        itemTexts[2] = Texts.menuTexts[2][2];
        itemTexts[3] = Texts.menuTexts[2][3];
        itemTexts[4] = Texts.menuTexts[2][4];
        itemTexts[5] = Texts.menuTexts[2][5];
        itemTexts[6] = Texts.menuTexts[2][6];
        itemTexts[7] = Texts.menuTexts[2][7];
        itemTexts[8] = Texts.menuTexts[2][8];
        itemTexts[9] = Texts.menuTexts[2][9];
        // Items from defaultStart onward are disabled below, using savedLevel after choice 0 and
        // savedDifficulty after choice 1. For example, defaultStart 3 leaves items 0–2 enabled.
        // Item 9, the back entry, is re-enabled whatever the value.
        if (lastChoice == 0) 
            defaultStart = (short)owner.savedLevel;
        else 
            defaultStart = (short)owner.savedDifficulty;
        prepareText();
        setTitle(Texts.menuTexts[2][10]);
        for (short index = defaultStart; index < itemCount; index++){
            itemEnabled[index] = false;
        }
        itemEnabled[9] = true;
        menuType = 3;
    }
    //    BUILD SETTINGS MENU
    public void buildSettingsMenu(){
        allocItems(4);
        // Each toggle item shows one of two texts depending on its flag: vibration uses 0 or 6,
        // lights 1 or 7 in item 1, and sound 2 or 8 in item 2.
        if(owner.vibrationEnabled) 
            itemTexts[0] = Texts.menuTexts[3][0];
        else 
            itemTexts[0] = Texts.menuTexts[3][6];
        if(owner.soundEnabled) 
            itemTexts[2] = Texts.menuTexts[3][2];
        else 
            itemTexts[2] = Texts.menuTexts[3][8];
        if(owner.lightsEnabled) 
            itemTexts[1] = Texts.menuTexts[3][1];
        else 
            itemTexts[1] = Texts.menuTexts[3][7];
        itemTexts[3] = Texts.menuTexts[3][3];
        prepareText();
    //important to enable only after preparation
        for (int index = 0; index < itemCount - 1 ; index++)
            itemEnabled[index] = false;
        // The loop disabled items 0–2 and never reaches item 3, so after these lines all four
        // items are enabled.
        itemEnabled[0] = true;
        itemEnabled[1] = true;
        itemEnabled[2] = true;
        setTitle(Texts.menuTexts[3][4]);
        menuType = 1;
    }
    //    UPDATE
    public void tick(){
    //set to real time 
    //not to accumulate time
        if(owner.level != null) 
            owner.level.lastUpdate = 0;
        // The slide animation advances on every update, whether or not an action is queued.
        stepSlide();
        // While an action is queued, the frame is pushed outward at speed 10 toward 60. Once
        // slideOffset reaches 30, the queued menu is built, the target returns to 4 and the queue
        // clears. If the frame was sliding inward, one update may pass before the direction turns.
        if (actionPending){
            slideSpeed = 10;
            if (slideOffset < 30){
                slideTarget = 60;
                slideForward = true;
            }else{ 
                openMenu(actionCode, actionParam);
                slideTarget = 4;
                // Settings toggles clear resetPending, so after their rebuild every character is
                // marked visible once and the flag is set again.
                if(!resetPending){
                    showAllChars();
                    resetPending = true;
                }
                actionPending = false;
            }
        }
    }
    //    UPDATE POSITION
    public void stepSlide(){
        // A negative slideSpeed counts up toward zero as a pause. Otherwise the offset moves by
        // slideSpeed toward slideTarget or 0, and at either end the speed drops to 1 and the
        // direction flips, so a settled frame bobs between 0 and about slideTarget. A step of 10
        // can overshoot, for example from 0 to 10 against a target of 4.
        if(slideSpeed < 0) 
            slideSpeed++;
        else if (slideForward){ 
            if(slideOffset < slideTarget) 
                slideOffset+= slideSpeed;
            else{
                slideSpeed = 1;
                slideForward = false;
            }
        }else{
            if(slideOffset > 0) 
                slideOffset-= slideSpeed;
            else{
                slideSpeed = 1;
                slideForward = true;
            }
        }
    }
    //    OPEN A NEW MENU
    public void openMenu(byte type, short marker){
    //change menu
        switch (type){
            case 0:
                buildMainMenu();
                break;
            case 1:
                buildSettingsMenu();
                break;
            case 2:
                buildNewGameMenu();
                break;
            case 3:
                buildLevelMenu();
                break;
        }
    //accomodate indicator
        selected = marker;
        updateScroll();
    }
    //    UPDATE SCROLL PARAMS
    public void updateScroll(){
    //reflect selected item
    //doesn't scroll
        if (visibleRows >= itemCount) 
            cursorRow = selected;
        else{
    //scroll when selected item on last row
            if (selected > scrollStart + visibleRows - 1){
                cursorRow = visibleRows;
                // For example, 10 items with 5 visible rows and selected moving to 7 from
                // scrollStart 0 gives scrollStart 3.
                scrollStart =  (short)(selected - visibleRows + 1);
            }else if (selected < scrollStart){
                scrollStart = selected;
                cursorRow = 0;
            }
            // The cursor row is always derived from scrollStart at the end; in the example above
            // it becomes 7 - 3 = 4, the last visible row.
            cursorRow = (short)(selected - scrollStart);
        }
    }
    //    MOVE UP
    public void moveUp(){
    //with wrap
        selected--;
        // Disabled items can still be selected; activateItem simply ignores them.
        if (selected < 0) 
            selected = (short)(itemCount-1);
        updateScroll();
    }
    //    MOVE DOWN
    public void moveDown(){
    //with wrap
        selected++;
        if (selected >= itemCount) 
            selected = 0;
        updateScroll();
    }
    //    TO SHOW MAIN MENU
    public void onShow(){
    }
    //    TO SHOW RESUME MENU
    public void onHide(){
    }
    //    ACTIVATE ITEM
    public void activateItem(){
        // Only enabled items act; on a disabled item, select does nothing.
        if (itemEnabled[selected]){
            switch (menuType){
                case 0:
                    switch (selected){
                        //pick item
                        case 0:
                    //resume game
                            if(owner.level != null){ 
                                // Resume just switches the screen state, and only when a level
                                // already exists.
                                owner.screenState = 3;
                            }
                            break;
                        case 1:
                            // Queues the new game menu (type 2) with its first item selected.
                            actionParam  = 0;
                            actionCode  = 2;
                            actionPending  = true;
                            break;
                        case 2:
                            // Queues the settings menu (type 1) with its first item selected.
                            actionParam  = 0;
                            actionCode  = 1;
                            actionPending  = true;
                            break;
                        case 3:
                            // Items 3 and 4 rebuild the main menu immediately, keeping the cursor
                            // on the same item, then load mission 13 or 10 on the level screen
                            // with pendingReturn set. They use owner.level.levelScreen directly,
                            // so a level must already exist.
                            openMenu((byte)0, (short)3);
                            owner.level.levelScreen.loadMission(13);
                            owner.level.levelScreen.pendingReturn = true;
                            owner.screenState = 2;
                            break;                            
                        case 4:
                            openMenu((byte)0, (short)4);
                            owner.level.levelScreen.loadMission(10);
                            owner.level.levelScreen.pendingReturn = true;
                            owner.screenState = 2;
                            break;
                        case 5:
                            owner.quit();
                            break;
                    }
                    break;
                case 1:
                    switch (selected){
                        case 0:
                    //set vibration
                            owner.vibrationEnabled = !owner.vibrationEnabled;
                            actionParam  = 0;
                            actionCode  = 1;
                            actionPending  = true;
                            resetPending = false;
                            break;
                        case 1:
                            owner.lightsEnabled = !owner.lightsEnabled;
                            owner.updateLights();
                            actionParam  = 1;
                            actionCode  = 1;
                            actionPending  = true;
                            resetPending = false;
                            break;
                        case 2:
                    //set sound
                            owner.soundEnabled = !owner.soundEnabled;
                            actionParam  = 2;
                            actionCode  = 1;
                            actionPending  = true;
                            resetPending = false;
                            break;
                        case 3:
                            // Back from settings queues the main menu with item 2, the settings
                            // entry, selected.
                            actionParam  = 2;
                            actionCode  = 0;
                            actionPending = true;
                            break;
                    }
                    break;
                case 2:
                    switch (selected){
                    //pick item
                        case 0:
                            // Items 0 and 1 both open the level menu and differ only in the
                            // lastChoice they store.
                            actionParam  = 0;
                            actionCode  = 3;
                            actionPending = true;
                            lastChoice = selected;
                            break;
                        case 1:
                            actionParam  = 0;
                            actionCode  = 3;
                            actionPending  = true;
                            lastChoice  = selected;
                            break;
                        case 2:
                            // Back queues the main menu with item 1, the new game entry, selected.
                            actionParam  = 1;
                            actionCode  = 0;
                            actionPending  = true;
                            break;
                    }
                    break;
                case 3:
                    if (selected == 9){
                        // Back from the level menu reselects the earlier new game choice.
                        actionParam  = lastChoice;
                        actionCode  = 2;
                        actionPending  = true;
                    }else{
                        owner.level = null;
                        // The stage number is the item index plus one, so item 0 loads stage 1;
                        // hardMode is set only when the earlier choice was item 1.
                        owner.level = new Battlefield(owner, 1);
                        if (owner.level != null){
                            if (lastChoice == 1)
                                owner.level.hardMode = true;
                            else 
                                owner.level.hardMode = false;
                            owner.level.loadStage(selected+1);
                        }
                        owner.screenState = 2;
                    }
                    break;                
            }
        }
    }
    //    BACK
    public void cancel(){
        // Back does nothing in the main menu or the blank menu. In the other menus it queues the
        // same switch as their own back item.
        switch (menuType){
            case 0:
                break;
            case 1:
                actionParam  = 2;
                actionCode  = 0;
                actionPending  = true;
                break;
            case 2:
            //back to main menu
                actionParam  = 1;
                actionCode  = 0;
                actionPending  = true;
                break;
            case 3:
                actionParam  = lastChoice;
                actionCode  = 2;
                actionPending  = true;
                break;
            default:
                break;
        }
    }
    //    PAINT GRADIENT
    public void paintGradient(Graphics graph, boolean clip){
    //PAINT BACKGROUND
        graph.setFont(font);
        graph.setColor(0x000000);
        // Clipping to the menu area is optional, so callers that already set a clip can skip it.
        if (clip)graph.setClip(0, 0, screenWidth, screenHeight);
        graph.fillRect(0, 0, screenWidth, screenHeight);
    //pulse the gradient
        if (pulsePhase < 50 && pulsePhase > 10) pulsePhase += pulseStep;
        else{
            // Outside the range 10 to 50 the phase steps back once and the step direction
            // reverses, which keeps the phase between 6 and 51.
            pulsePhase -= pulseStep;
            pulseStep = -pulseStep;
        }
    //dark gradient
        greenStep = (greenSpan + pulsePhase - greenBase)*10000/(screenHeight/2);
        // The steps are per-row changes scaled by 10000, so fractional increments survive integer
        // division. With the defaults greenSpan 100, greenBase 0, pulsePhase 11 and height 128,
        // greenStep = 111*10000/64 = 17343, and row 32 gets green 32*17343/10000 = 55.
        redStep = (redSpan + pulsePhase - redBase)*10000/(screenHeight/2);
        blueStep = (blueSpan + pulsePhase - blueBase)*10000/(screenHeight/2);
        int blue = 0;
        int green = 0; 
        int red = 0;
        // Only even rows are drawn, leaving odd rows black from the fill. Each channel rises from
        // its base at the top to span plus pulse at mid-screen, then falls back symmetrically
        // toward the bottom.
        for (int index = 0; index < screenHeight; index += 2){
            blue = green = red = 0;
            if (index < screenHeight/2){
                green = greenBase + index*greenStep/10000;
                red = redBase + index*redStep/10000;
                blue = blueBase + index*blueStep/10000;
            }else{
                green = greenBase + (screenHeight - index)*greenStep/10000;
                red = redBase + (screenHeight - index)*redStep/10000;
                blue = blueBase + (screenHeight - index)*blueStep/10000;
            }
            //draw line of new colour
            graph.setColor(red,green,blue);
            graph.drawLine(0,index,screenWidth,index);
        }
    }
    //    RENDER MENU
    public void paintMenu(Graphics graph){
    //reset arrays for animation
        showAllChars();
    //longest item important because of how
    //strings are printed on the screen
        int longest = font.stringWidth(itemTexts[longestIndex]);
        // The frame is sized and centred on the widest item so that it fits around any row; left
        // is the x at which that item would start.
        int left = (screenWidth/2) - (longest/2);
    //draw cursor
        graph.setColor(borderColor);
        // The frame sits 4 pixels above the cursor row's text and is lineHeight + 4 pixels tall.
        // It is padded by about half a character plus 5 pixels on each side.
        int frameTop = ((cursorRow + firstRow)*lineHeight -4);
        int frameBottom = frameTop + (lineHeight-2) + 6;
        int frameLeft = left-charWidth/2-5;
        // Each of the four corners is two 3-pixel lines, displaced diagonally outward by
        // slideOffset, so a larger offset spreads the corners away from the row.
        int frameRight = frameLeft + longest + charWidth +10;
        //slide in trough slanting
        graph.drawLine(frameLeft-slideOffset,frameTop-slideOffset,
                       frameLeft-slideOffset,frameTop-slideOffset+3);
        graph.drawLine(frameLeft-slideOffset,frameTop-slideOffset,
                       frameLeft-slideOffset+3,frameTop-slideOffset);
        graph.drawLine(frameRight+slideOffset,frameTop-slideOffset,
                       frameRight+slideOffset,frameTop-slideOffset+3);
        graph.drawLine(frameRight+slideOffset,frameTop-slideOffset,
                       frameRight+slideOffset - 3,frameTop-slideOffset);
        
        graph.drawLine(frameLeft-slideOffset,frameBottom+slideOffset,
                       frameLeft-slideOffset,frameBottom+slideOffset-3);
        graph.drawLine(frameLeft-slideOffset,frameBottom+slideOffset,
                       frameLeft-slideOffset+3,frameBottom+slideOffset);
        graph.drawLine(frameRight+slideOffset,frameBottom+slideOffset,
                       frameRight+slideOffset,frameBottom+slideOffset-3);
        graph.drawLine(frameRight+slideOffset,frameBottom+slideOffset,
                       frameRight+slideOffset - 3,frameBottom+slideOffset);
    //PRINT ITEMS
        for (int line = 0;  line < visibleRows; line++){
            // Screen row line shows item line + scrollStart. The cursor row uses selectedColor and
            // the others itemColor, with disabledColor taking precedence in both cases.
            if (line == cursorRow){
                if(itemEnabled[line+scrollStart]) 
                    graph.setColor(selectedColor);
                else 
                    graph.setColor(disabledColor);
            }else{
                if(itemEnabled[line+scrollStart]) 
                    graph.setColor(itemColor);
                else 
                    graph.setColor(disabledColor);
                }
            // Each item is centred on the screen itself, while the frame is centred on the longest
            // item.
            graph.drawString(itemTexts[line+scrollStart], screenWidth/2, (line+firstRow)*lineHeight, Graphics.TOP | Graphics.HCENTER );
        }
    //TITLE
        graph.setColor(titleColor);
        graph.drawString(title, screenWidth/2, 1*lineHeight, Graphics.TOP | Graphics.HCENTER );
    }
    //    RENDER WAVES
    public void paintWaves(Graphics graph){
    //wavy line
        for (int index = 0; index < waveCount; index++){
            graph.setColor(waveColor);
            graph.drawLine(0, waveY[index], (screenWidth), waveY[index]);
            //move
            if (waveDown[index] == true){
                waveY[index] -= waveSpeed[index];
                if (waveY[index] < 3) 
                    waveY[index] = (short)(screenHeight-1);
            }else{
                waveY[index] += waveSpeed[index];
            if( waveY[index] > screenHeight-1)
                waveY[index] = (short)(0);
            }
        }
    }
}
