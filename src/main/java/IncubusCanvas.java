/*
 * Runs a menu-driven text adventure on a 104×80 Siemens canvas. A five-mode state machine in
 * screenState decides what paint draws and how keyPressed reacts, while commandAction switches
 * modes and rebuilds the soft-key menu. The constructor only prepares the loading splash;
 * loadResources must run next, since it allocates the line images, scene slots, font, sprites and
 * melodies everything else uses, and it ends by opening the main menu. startScene asks
 * ResourceLoader for scene data, fills textBlocks and eventSlots, picks the first text block whose
 * item conditions hold, composes its picture from a splash chunk and renders the text and choices
 * through the shared textLines buffer into 8-pixel line images. keyPressed then matches the key
 * against the events whose conditions hold and starts the target scene, and a scene that loads
 * without error ends by writing a 31-byte save record.
 */
import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Sprite;
import com.siemens.mp.io.File;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is its own CommandListener, so soft-key commands and the commands other methods pass
 * in directly all land in commandAction.
 */
public class IncubusCanvas extends Canvas implements CommandListener {

    // vertices of the blinking triangle cursor
    int [][]cursorPoints = {{52,78},{46,75},{57,75}};

	/**
	 * The index of a value is the item sprite frame shown for a scene whose picture is that chunk
	 * number followed by "a". In group 0, picture "34a" shows frame 2.
	 */
	public static final int[] itemSlotsA = new int[]  { 36,31, 34,28, 17, 25,23,22};
	/**
	 * Same mapping as itemSlotsA for groups 1 to 5 in order, and loadSceneAssets picks one as
	 * itemMap. In group 3, picture "19a" finds 19 at index 1 of itemSlotsD, so item frame 1 is
	 * drawn.
	 */
	public static final int[] itemSlotsB = new int[]  { 8,10, 15};
	public static final int[] itemSlotsC = new int[]  { 0,1};
	public static final int[] itemSlotsD = new int[]  { 20,19, 26};
	public static final int[] itemSlotsE = new int[]  { 26};
	public static final int[] itemSlotsF = new int[]  { 0};

    /**
     * Receives one splash chunk at a time through setPixels; a chunk is 528 bytes, which is
     * 96×44/8, so one chunk fills the whole picture.
     */
    ExtendedImage sceneImage = new ExtendedImage(Image.createImage(96,44));
    /**
     * Only the first splashChunkCount entries are filled for the current group. The arrays are
     * allocated once and reused across groups, so group 2 with 58 chunks needs the full length.
     */
    byte[][] splashChunks; // 58 max  amount of splash screen fragments (big scenes)
    /**
     * Picture drawn at (2,1) in game and inventory modes. showInventory sets it to null when
     * nothing is owned, and paint then starts the inventory text at the top instead of under the
     * picture.
     */
    Image sceneBuffer = Image.createImage(96,44);
    SceneData sceneData;
    public Sprite  itemSprite;
    /**
     * Up to 3 candidate texts of the current scene, each with its own item conditions;
     * findReadyText picks the one shown.
     */
    public TextHolder[] textBlocks;
    /**
     * Up to 7 choices of the current scene, each with a kind, target scene, target group, key and
     * item conditions.
     */
    public ItemSlot[] eventSlots;
    /**
     * Items granted by the scene; they are marked owned only after the scene is drawn, and a -1
     * entry ends the list.
     */
    public byte[] pendingItems;
    /**
     * Fill levels of textBlocks, eventSlots and pendingItems. startScene zeroes them before
     * rebuilding a scene, and addTextEntry and addEventEntry write into the slot at the current
     * count, the one not yet closed by addTextBlock or addEvent.
     */
    public byte textCount;
    public byte eventCount;
    public byte pendingCount;
    /**
     * Number of valid entries at the front of eventOrder, recomputed by each collectEvents call.
     */
    public int activeEventCount;
    public byte stateByte;
    public Incubus midlet;
    public ResourceLoader resourceLoader;
    public Command mainMenuCommand, exitCommand, continueCommand, helpCommand;
    public Command resumeCommand, newGameCommand, inventoryCommand, soundOffCommand, soundOnCommand;
    public ExtendedImage loadingImage;
    public Sprite menuSprite;
    public Sprite splashSprite;
    public Sprite copyrightSprite;
    /**
     * Used as a one-shot blitter: each caller adds a single sprite, paints into a target image and
     * deletes it again right away.
     */
    public GraphicObjectManager spriteManager;
    /**
     * Off-screen image the loading and menu screens compose before it is copied to the display.
     */
    public Image screenBuffer;
    /**
     * Counts menu repaints. From 0 the menu sprite shows for 0 to 6; at 15 the value resets to 0
     * and is incremented to 1, so later cycles show it on 1 to 6 and hide it on 7 to 15, 6 of
     * every 15 frames.
     */
    public byte animFrame;
    public static short blinkCounter;
    /**
     * Set on each game-mode paint from isScrollDone and reset by startScene; true swaps the
     * blinking triangle for a solid square under the text.
     */
    public static boolean textFinished=false;
    /**
     * 27 slots indexed by item id: markItemOwned stores the id in its own slot, -1 means not
     * owned, and hasItem compares the stored values rather than the indexes.
     */
    public byte[] inventory;
    /**
     * Three 96×8 images for game text. The matching state byte holds the text line index the image
     * shows, -25 marks a blank image, and the image with the smallest state is drawn on top.
     */
    public ExtendedImage[] textImages;
    public byte[] textImageStates;
    /**
     * Same image and state scheme as the game text, with 8 lines for help and 5 for the inventory
     * below.
     */
    public ExtendedImage[] helpImages;
    public byte[] helpStates;
    public ExtendedImage[] inventoryImages;
    public byte[] inventoryStates;
    /**
     * Indexes into eventSlots of events whose conditions currently hold, kept in slot order.
     */
    byte[] eventOrder;

    /**
     * Bytes of the item sprite, 125 per 40×25 frame, so 1000 for the 8 frames of group 0.
     */
    int itemDataLength;
	byte[] itemData;
    /**
     * Low byte of the last pressed key. paint compares it with 0xFFFFFFC4 and 0xFFFFFFC5, which
     * equal -60 and -59, so the sign-extended byte still matches. It stays set until release, so a
     * held key scrolls one line on each repaint.
     */
    public byte keyCode;
    /**
     * Debounce pair: a press less than 100 ms after prevKeyTime is dropped, and prevKeyTime moves
     * only when a press is handled.
     */
    public long lastKeyTime;
    public long prevKeyTime;
    /**
     * Inventory slot indexes; -1 means no item selected, or no owned neighbour in that direction.
     */
    public byte selectedItem;
    public byte nextItem;
    public byte prevItem;
    /**
     * 'L' loading splash, 'S' main menu, 'G' game scene, 'H' help, 'I' inventory; paint and
     * keyPressed branch on it.
     */
    public char screenState;
    /**
     * saveGame writes nothing while this is -1, and the quit key and the help exit use it to
     * choose between menu and game.
     */
    public byte sceneId;
    public byte sceneGroup;
    public boolean soundOn = true;
    /**
     * Queued tune: 'S' menu, 'D' the move tune, 'W' the item tune, ' ' none. The next paint plays
     * it when sound is on.
     */
    public char pendingMusic = ' ';
    public Melody menuMelody;
    public Melody moveMelody;
    public Melody itemMelody;
	/**
	 * Where New Game begins. Loading group 5 assets sets startGroup to 1, so a later New Game
	 * starts in group 1. The field shares its name with the method startScene.
	 */
	public static int startScene = 0;
	public static int startGroup = 0;
	/**
	 * Number of inventory slots that hasItem searches and showInventory steps through; set per
	 * group in loadSceneAssets.
	 */
	public int itemCount;
	public int splashChunkCount;
	/**
	 * Frame count of the current group's item sprite; it also sizes itemData.
	 */
	public int itemFrames;
	/**
	 * The current group's itemSlots table, searched by indexOfItem.
	 */
	public  int[] itemMap;
	/**
	 * 96 frames of 8×8 glyphs; frame n draws character code n+32.
	 */
	public Sprite fontSprite;
	/**
	 * Advance width in pixels for character codes 32 to 127, indexed by code minus 32. A 0 entry
	 * still draws the glyph but does not move the pen, and a character outside 32–127 indexes
	 * outside the table and throws.
	 */
	int[] charWidths = {
                        3, /* */
                        3, /*!*/
                        4, /*"*/
                        0,
                        0,
                        0,
                        0,
                        2, /*'*/
                        0,
                        0,
                        0,
                        0,
                        2, /*,*/
                        4, /*-*/
                        2, /*.*/
                        0, /*/*/
                        5, /*0*/
                        3, /*1*/
                        5, /*2*/
                        5, /*3*/
                        5, /*4*/
                        5, /*5*/
                        5, /*6*/
                        5, /*7*/
                        5, /*8*/
                        5, /*9*/
                        2, /*:*/
                        2, /*;*/
                        0, /*<*/
                        0, /*=*/
                        0, /*>*/
                        4, /*?*/
                        0, /*@*/
                        6, /*A*/
                        5, /*B*/
                        4, /*C*/
                        5, /*D*/
                        4, /*E*/
                        4, /*F*/
                        5, /*G*/
                        5, /*H*/
                        4, /*I*/
                        5, /*J*/
                        5, /*K*/
                        4, /*L*/
                        6, /*M*/
                        5, /*N*/
                        5, /*O*/
                        5, /*P*/
                        5, /*Q*/
                        5, /*R*/
                        5, /*S*/
                        4, /*T*/
                        5, /*U*/
                        5, /*V*/
                        6, /*W*/
                        5, /*X*/
                        5, /*Y*/
                        4, /*Z*/
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        5, /*a*/
                        5, /*b*/
                        4, /*c*/
                        5, /*d*/
                        5, /*e*/
                        4, /*f*/
                        5, /*g*/
                        5, /*h*/
                        2, /*i*/
                        3, /*j*/
                        4, /*k*/
                        2, /*l*/
                        6, /*m*/
                        5, /*n*/
                        5, /*o*/
                        5, /*p*/
                        5, /*q*/
                        4, /*r*/
                        5, /*s*/
                        3, /*t*/
                        5, /*u*/
                        5, /*v*/
                        6, /*w*/
                        4, /*x*/
                        5, /*y*/
                        4, /*z*/
                        0,
                        0,
                        0,
                        0,
                        0 };
	/**
	 * textLines starts with 25 slots and grows by 5 whenever it is full.
	 */
	public static final byte initialLineCapacity = 25;
    public static final byte initialChoiceCount = 5;
    /**
     * Shared line buffer for whichever of the game, help or inventory text was built last; each
     * entry is one display line without its '#'.
     */
    public String[] textLines;
    public int textLineCount;
    public int textLineCapacity;

    /** enables the debugging messages on the console
     */
    static final boolean debugLog = true;

    /**
     * Builds the commands and fixed-size arrays and loads only the loading splash, leaving the
     * canvas in state 'L'; everything scene-related waits for loadResources.
     */
    public IncubusCanvas(Incubus midlet) {

        System.gc();
        if (debugLog)
            System.out.println("debut du constructeur Free: "+ Runtime.getRuntime().freeMemory());

        this.midlet = midlet;

        screenState = 'L';// start waiting to load sprites

        // sprite manager
        spriteManager = new GraphicObjectManager();
        resourceLoader = new ResourceLoader();

        // menu commands
        mainMenuCommand = new Command("Main Menu",Command.SCREEN,0);
        exitCommand = new Command("Exit",Command.SCREEN,0);
        continueCommand = new Command("Continue Game",Command.SCREEN,0);
        helpCommand = new Command("Help",Command.SCREEN,0);
        resumeCommand = new Command("Resume Game",Command.SCREEN,0);
        newGameCommand = new Command("New Game",Command.SCREEN,0);
        inventoryCommand = new Command("Inventory", Command.SCREEN,0);
        soundOffCommand = new Command("Turn Sound Off", Command.SCREEN,0);
        soundOnCommand = new Command("Turn Sound On", Command.SCREEN,0);

        // inventory item slots
        inventory = new byte[27];

        // text
        textImages = new ExtendedImage[3];// 3 lines tall
        textImageStates = new byte[3];
        helpImages = new ExtendedImage[8];// 8 lines of help text
        helpStates = new byte[8];

        // inventory 
        inventoryImages = new ExtendedImage[5];// 5 tall
        inventoryStates = new byte[5];

        eventOrder = new byte[6];// table of indexes of the events in order triggered

        // the buffer to draw stuff
        screenBuffer = Image.createImage(104,80);// same as screen

        // 1040 bytes is 104×80/8, a full-screen image at one bit per pixel.
        byte loadingSplash[]= new byte[1040];// the small splash screen first
        resourceLoader.readResource(loadingSplash,"resource:loadingSplash.bin",1040,0);
        splashSprite = new Sprite(loadingSplash,0,104,80,null, 0,1);
        // The raw bytes are dropped so the gc call below can reclaim them.
        loadingSplash = null;
        System.gc();
        if (debugLog)
            System.out.println("Fin du constructeur Free: "+ Runtime.getRuntime().freeMemory());


    }

    /**
     * Finishes setup in the order the later code needs: line images, text buffer and font, scene
     * slots, small sprites, then melodies. It ends by opening the main menu.
     */
    public void loadResources() {
        int i,j;

        // stuff for scene data
        sceneData=new SceneData();

        // text

        for (j=0;j<3;j++)
        {
            textImages[j] = new ExtendedImage(Image.createImage(96,8));
            // -25 marks a blank image; it is lower than any line index, so the image sorts as the
            // oldest and is drawn first.
            textImageStates[j]=-25;
        }

        // help
        for (j=0;j<8;j++)
        {
            helpStates[j]=-25;
            helpImages[j] = new ExtendedImage(Image.createImage(96,8));
        }

        // inventory 
        for (j=0;j<5;j++)
        {
            inventoryImages[j] = new ExtendedImage(Image.createImage(96,8));
            inventoryStates[j]=-25;
        }

        System.gc();
        if (debugLog)
            System.out.println("LoadRessource Free: "+ Runtime.getRuntime().freeMemory());

        // initTextLines must come before any splitTextLines call, and the font before any line is
        // rendered.
        initTextLines();// allocate journal lines memory
        loadFont();
        // Only the outer array is made here; loadSceneAssets allocates each 528-byte chunk on
        // first use.
        splashChunks = new byte[58][];
        System.gc();
        if (debugLog)
            System.out.println("LoadRessource Free: "+ Runtime.getRuntime().freeMemory());

        System.gc();
        if (debugLog)
            System.out.println("LoadRessource Free$: "+ Runtime.getRuntime().freeMemory());

        System.gc();
        if (debugLog)
            System.out.println("LoadRessource Free: "+ Runtime.getRuntime().freeMemory());

        // Fixed capacities: 3 text blocks, 7 events, 2 pending items and 27 inventory slots, all
        // empty to start.
        textBlocks = new TextHolder[3];
        eventSlots = new ItemSlot[7];
        pendingItems = new byte[2];
        for (j=0;j<3;j++) textBlocks[j] = new TextHolder();
        for (j=0;j<7;j++) eventSlots[j] = new ItemSlot();
        for (j=0;j<2;j++) pendingItems[j] = -1;
        for (j=0;j<27;j++) inventory[j] = -1;

        System.gc();
        if (debugLog)
            System.out.println("LoadRessource Free: "+ Runtime.getRuntime().freeMemory());

        // Counts start at zero so the first scene begins with empty lists.
        textCount=0;
        pendingCount=0;
        eventCount=0;
        activeEventCount=0;
        stateByte=0;

        // load the "small" images

        byte menuBitmaskA[] = new byte[24];
        byte menuBitmaskB[] = new byte[24];

        resourceLoader.readResource(menuBitmaskA,"resource:menu.bin",24,0);
        resourceLoader.readResource(menuBitmaskB,"resource:menumask.bin",24,0);
        menuSprite = new Sprite(menuBitmaskA,0,24,8,menuBitmaskB, 0,1);
        menuBitmaskA = null;
        menuBitmaskB = null;

        // now create the copyright sprite
        byte[] copyrightA = new byte[182];
        byte[] copyrightB = new byte[182];

        resourceLoader.readResource(copyrightA,"resource:copywrite.bin",182,0);
        resourceLoader.readResource(copyrightB,"resource:copywritemask.bin",182,0);
        copyrightSprite = new Sprite(copyrightA,0,104,14,copyrightB,0,1);
        copyrightA = null;
        copyrightB = null;

        // loading splash
        byte loading[]= new byte[207];
        resourceLoader.readResource(loading,"resource:loading.bin",207,0);
        loadingImage = new ExtendedImage(resourceLoader.createSpriteImage(loading, 72, 23));
        loading = null;

        // melodies

        try{
            // Each tune is built with appendNote, taken with getMelody, and the composer reset
            // before the next tune starts.
            MelodyComposer composer = new MelodyComposer();

            int[] menu = { 12, 13, 12, 13, 12, 13, 12,
                            15, 16, 15, 16, 15, 16, 15 ,
                            18, 19, 18, 19, 18, 19, 18,
                            17, 18, 17, 18, 17, 18, 17,  };

            composer.setBPM(132);
            for (i=0; i<menu.length;i++)
                composer.appendNote(menu[i], 5);
            menuMelody=composer.getMelody();
            composer.resetMelody();

            int[] move = {16, 15, 8, 7, 1, 0};

            composer.setBPM(132);
            for (i=0; i<move.length;i++)
                composer.appendNote(move[i], 3);
            moveMelody=composer.getMelody();
            composer.resetMelody();

            int[] item = {0, 1, 7, 8, 12, 13, 19, 20, 24, 25};

            composer.setBPM(132);
            for (i=0; i<item.length;i++)
                composer.appendNote(item[i], 4);
            itemMelody=composer.getMelody();
            composer.resetMelody();

            // garbage
            composer = null;
            menu = null;
            move = null;
            item = null;
        }catch (Exception e) { }


        System.gc();
        if (debugLog)
            System.out.println("Fin de LoadRessource Free: "+ Runtime.getRuntime().freeMemory());


        // show the main menu
        commandAction(mainMenuCommand,this);
    }

    /**
     * Loads the assets of sceneGroup: per-group counts, splash chunks and the item sprite. It
     * clears the inventory first, so any inventory restore must run after it.
     */
    public void loadSceneAssets() {// load the images

        int i;
        InputStream istream;

        // mark no items
        for (i=0;i<inventory.length;i++) inventory[i] = -1;// -1 means not used

        // per group things
        if (this.sceneGroup==0){
            itemCount=8;// how many items in sequence are scene related
            splashChunkCount=44;
            itemFrames=8;// how many frames in item image
            this.itemMap=itemSlotsA;
        } else if (this.sceneGroup==1){
            itemCount=12;
            splashChunkCount=48;
            itemFrames=4;
            this.itemMap=itemSlotsB;
        } else if (this.sceneGroup==2){
            itemCount=16;
            splashChunkCount=58;
            itemFrames=5;
            this.itemMap=itemSlotsC;
            // This runs after the clear above, so each load of group 2 leaves item 11 owned.
            markItemOwned(11);
        } else if (this.sceneGroup==3){
            itemCount=19;
            splashChunkCount=56;
            itemFrames=3;
            this.itemMap=itemSlotsD;
        } else if (this.sceneGroup==4){
            itemCount=27;
            splashChunkCount=35;
            itemFrames=1;
            this.itemMap=itemSlotsE;
        } else if (this.sceneGroup==5){
            itemCount=21;
            splashChunkCount=47;
            itemFrames=1;
            this.itemMap=itemSlotsF;
            // From here on, New Game starts in group 1.
            startGroup=1;
        }
        try {
            // read splash files
            System.gc();
            if (debugLog)
                System.out.println("Free B4: "+ Runtime.getRuntime().freeMemory());
            if (debugLog)
                System.out.println("loading splash" + sceneGroup + ".bin...");
            istream = Connector.openInputStream("resource:splash"+sceneGroup+".bin");
            System.gc();
            if (debugLog)
                System.out.println("Free After: "+ Runtime.getRuntime().freeMemory());

            // skip the chunks offsets
            istream.skip(splashChunkCount * 8);

            System.gc();
            if (debugLog)
                System.out.println("Free B4 reading: "+ Runtime.getRuntime().freeMemory());
            // now read the rest
            for (i=0;i<splashChunkCount;i++){
                // Chunks are allocated once and reused, so a group with fewer chunks leaves the
                // higher ones from an earlier group in place.
                if (splashChunks[i]==null) splashChunks[i] = new byte [528];

                // read may return fewer than 528 bytes; that is only logged, and the rest of the
                // chunk keeps its previous contents.
                if (istream.read(splashChunks[i],0,528)!=528) // read 1 block of 528
                {
                    if (debugLog)
                        System.out.println("problem reading from splash" + sceneGroup + ".bin, read less than asked");
                }
            }

            System.gc();
            if (debugLog)
                System.out.println("Free After reading "+ Runtime.getRuntime().freeMemory());
            istream.close();
            istream = null;
        }catch (IOException e){ e.printStackTrace(); System.out.println(e.toString());}
        catch (Exception e){ e.printStackTrace(); }


        // items
        itemDataLength=1000*itemFrames/8; // 1000 is the native size , 125 byte per image
        itemSprite=null;// reset
        itemData = null;
        itemData = new byte[itemDataLength];
        resourceLoader.readResource(itemData,"resource:items" + sceneGroup + ".bin",itemDataLength,0);
        // No mask; frames are chosen later with setFrame.
        itemSprite = new Sprite(itemData,0,40,25,null, 0,itemFrames);

        System.gc();
        if (debugLog)
            System.out.println("Free fin loadImages: "+ Runtime.getRuntime().freeMemory());

    }

    /**
     * Handles soft-key commands and the commands other methods pass in. It first removes every
     * menu command, then the branch for the label adds the set for the new mode.
     */
    public void commandAction(Command c, Displayable s) {

        String label = c.getLabel();
        int i;

        // all menu commands to remove
        removeCommand(this.mainMenuCommand);
        removeCommand(this.continueCommand);
        removeCommand(this.soundOffCommand);
        removeCommand(this.soundOnCommand);
        removeCommand(this.newGameCommand);
        removeCommand(this.helpCommand);
        removeCommand(this.exitCommand);
        removeCommand(this.resumeCommand);

        if (label=="Main Menu") {

            addCommand(this.newGameCommand);
            addCommand(this.continueCommand);
            addCommand(this.exitCommand);
            addCommand(this.helpCommand);
            if (this.soundOn)addCommand(this.soundOffCommand);
            else addCommand(this.soundOnCommand);
            setCommandListener(this);
            // the main menu mode
            screenState = 'S';
            sceneId = -1; // -1 for main menu, (0 .. item group) for games
            pendingMusic='S';
        } else if (label=="Help") {
            // Help adds no commands back, so key 3 in keyPressed is the way out. The text is split
            // at '#' and its first 8 lines are rendered.
            screenState = 'H';
            clearTextLines();
            splitTextLines("Incubus swoops you#into a fascinating#adventure! At the#bottom of each#screen, choices of#actions are available#to you, press the#key that matches the#action you want to#perform.#");
            splitTextLines("Exit: Press key 3#");
            refreshChoiceImages(helpImages,helpStates,8);
        } else if (label=="Exit") {
            // Saves before leaving; saveGame writes nothing from the main menu.
            saveGame();
            midlet.destroyApp(false);
        } else if (label=="Turn Sound Off") {
            // Rebuilds the menu for where the player is: New Game and Continue when sceneId is -1,
            // Resume and Main Menu inside a game.
            soundOn = false;
            pendingMusic=' ';// stop playing
            if (sceneId==-1) { 
                this.addCommand(this.newGameCommand);
                this.addCommand(this.continueCommand);

            } else {
                this.addCommand(this.resumeCommand);
                this.addCommand(this.mainMenuCommand);              
            }
            this.addCommand(this.helpCommand);
            this.addCommand(this.exitCommand);
            this.addCommand(this.soundOnCommand);
            setCommandListener(this);
        } else if (label=="Turn Sound On") {
            soundOn = true;
            if (sceneId==-1) { 
                this.addCommand(this.newGameCommand);
                this.addCommand(this.continueCommand);
            }else {
                this.addCommand(this.resumeCommand);
                this.addCommand(this.mainMenuCommand);              
            }
            this.addCommand(this.helpCommand);
            this.addCommand(this.exitCommand);
            this.addCommand(this.soundOffCommand);
            setCommandListener(this);
        } else if (label=="Inventory") {
            // Opens the inventory view with the game-side commands.
            this.addCommand(this.resumeCommand);
            addCommand(this.helpCommand);
            this.addCommand(this.mainMenuCommand);
            this.addCommand(exitCommand);
            nextItem=-1;
            prevItem=-1;
            screenState = 'I';// inventory mode
            // Selects the lowest owned slot among 0–20. Each empty slot resets selectedItem to -1,
            // so it ends at -1 when none of them is owned.
            for (i=0;i<21;i++) 
            {
                if (inventory[i]!=-1){
                    selectedItem=(byte)i;
                    break;
                }
                else
                {
                    selectedItem=-1;
                }
            }
            showInventory();
            setCommandListener(this);
        } else {
            // Every other label enters game mode with the in-game commands.
            screenState = 'G';
            addCommand(this.resumeCommand);
            this.addCommand(this.helpCommand);
            this.addCommand(mainMenuCommand);
            this.addCommand(exitCommand);
            if (soundOn) addCommand(soundOffCommand);
            else addCommand(soundOnCommand);
            setCommandListener(this);
            if (label=="Continue Game"){
                // loadGame loads the saved group's assets itself
                loadGame();
                // sceneId and sceneGroup now come from the save, and loadGame has loaded the
                // assets, so no reload here.
                startScene(sceneId,false);
            } else if (label=="New Game"){
                // New Game starts from the static start values and reloads assets, which also
                // clears the inventory.
                sceneId=(byte)startScene;
                sceneGroup =(byte)startGroup;
                startScene(sceneId,true);
            } else if (label=="Resume Game"){
                // Resume re-enters the current scene without reloading and rebuilds its text and
                // choices from scratch.
                startScene(sceneId,false);
            }
        }
    }

    /**
     * Clears the screen, draws the mode given by screenState, then plays any queued tune.
     */
    public void paint(Graphics g) {
        int i,j,l;
        // clear the screen
        g.setColor(0xFFFFFF);
        g.fillRect(0,0,104,80);

        // screen text color
        g.setColor(0x000000);

        if (screenState=='L') {
            // add it to the sprite manager
            spriteManager.addObject(splashSprite);
            splashSprite.setPosition(0,0);

            // blit it
            spriteManager.paint(screenBuffer,0,0);
            // now we can remove it
            spriteManager.deleteObject(splashSprite);

            g.drawImage(screenBuffer,0,0,Graphics.TOP|Graphics.LEFT);
            return;
        } else if (screenState=='S') {

            // add it to the sprite manager
            spriteManager.addObject(splashSprite);
            splashSprite.setPosition(0,0);

            // blit it
            spriteManager.paint(screenBuffer,0,0);
            // now we can remove it
            spriteManager.deleteObject(splashSprite);

            // copyright
            spriteManager.addObject(this.copyrightSprite);
            this.copyrightSprite.setPosition(0,66);

            // blit it
            spriteManager.paint(screenBuffer,0,0);
            // now we can remove it
            spriteManager.deleteObject(copyrightSprite);

            // now we can see if it needs to be switched
            if (animFrame<7){
                // add it to the sprite manager
                spriteManager.addObject(this.menuSprite);
                menuSprite.setPosition(77, 67);

                // blit it
                spriteManager.paint(screenBuffer,0,0);
                // now we can remove it
                spriteManager.deleteObject(menuSprite);
            } else {
                if (animFrame>14) animFrame=0;
            }

            animFrame++;

            g.drawImage(screenBuffer,0,0,Graphics.TOP|Graphics.LEFT);
        } else if (screenState=='G') {
            // Scrolls one line per repaint while an arrow key is held.
            switch (keyCode) {
                case 0xFFFFFFC4 : // key down
                    scrollImages(textImages,textImageStates,'D',3);
                    break;
                case 0xFFFFFFC5 : // key up
                    scrollImages(textImages,textImageStates,'U',3);
                    break;
            }

            // set the textFinished variable
            textFinished=isScrollDone(textImageStates,3);
            // find the oldest
            l=0;
            // The oldest image has the smallest line index, and starting there and wrapping draws
            // the lines top to bottom. With states {3,1,2} the order is images 1, 2, 0 at y 48,
            // 58, 68.
            for (i=1;i<3;i++)
            {
                if (textImageStates[i]<textImageStates[l])
                    l=i;
            }

            // Start from here and blit from oldest to newest
            j=48;
            // A scene with one line has states {0,-25,-25}, so images 1 and 2 are blank on top and
            // the text lands at the bottom, y 68.
            for (i=0;i<3;i++)
            {
                textImages[l].blitToScreen(3,j);
                j+=10;
                if (l==2) l=0;
                else l++;
            }
            g.drawImage(sceneBuffer,2,1,Graphics.TOP|Graphics.LEFT);

            // draw a line
            g.drawLine(1,45,98,45);

            // draw the border
            g.drawRect(1,0,97,79);
            if (textFinished) {

                // draw the square cursor
                g.fillRect(50,76,4,4);
            } else {
                // The triangle shows when the counter modulo 15 is below 7, so 7 of every 15
                // frames while text remains.
                if (blinkCounter++%15<7) {
                    g.drawLine(cursorPoints[0][0],cursorPoints[0][1],cursorPoints[1][0],cursorPoints[1][1]);
                    g.drawLine(cursorPoints[1][0],cursorPoints[1][1],cursorPoints[2][0],cursorPoints[2][1]);
                    g.drawLine(cursorPoints[2][0],cursorPoints[2][1],cursorPoints[0][0],cursorPoints[0][1]);
                }
            }
        } else if (screenState=='H') {
            switch (keyCode) {
                case 0xFFFFFFC4 : // key down
                    scrollImages(helpImages,helpStates,'D',8);
                    break;
                case 0xFFFFFFC5 : // key up
                    scrollImages(helpImages,helpStates,'U',8);
                    break;
            }

            // find the oldest
            l=0;
            // Same ring order as game mode, over eight images from y 2 to 72.
            for (i=1;i<8;i++)
            {
                if (helpStates[i]<helpStates[l])
                    l=i;
            }

            // Start from here and blit from oldest to newest
            j=2;
            for (i=0;i<8;i++)
            {
                helpImages[l].blitToScreen(2,j);
                j+=10;
                if (l==7) l=0;
                else l++;
            }

            // draw the border
            g.drawRect(0,0,89,79);
        } else if (screenState=='I') {
            switch (keyCode) {
                case 0xFFFFFFC4: // key down
                    scrollImages(inventoryImages, inventoryStates, 'D', 5);
                    break;
                case 0xFFFFFFC5: // key up
                    scrollImages(inventoryImages, inventoryStates, 'U', 5);
                    break;
            }

            // find the oldest
            l = 0;
            for (i = 1; i < 5; i++)
            {
                if (inventoryStates[i] < inventoryStates[l]) {
                    l = i;
                }
            }

            // Start from here and blit from oldest to newest
            j = 28;
            // With no item picture the list starts at the top; otherwise it starts below the
            // 25-pixel item image and the divider at y 26.
            if (sceneBuffer == null) {
                j = 2;
            }
            for (i = 0; i < 5; i++)
            {
                inventoryImages[l].blitToScreen(3, j);
                j += 10;
                if (l == 4) {
                    l = 0;
                } else {
                    l++;
                }
            }

            // draw the border
            g.drawRect(1, 0, 97, 79);
            if (sceneBuffer != null) {
                g.drawImage(sceneBuffer, 2, 1, Graphics.TOP | Graphics.LEFT);
                // draw a line
                g.drawLine(2, 26, 97, 26);
            }
        }

        // see if there is a melody to be played
        if (soundOn) {
            if (pendingMusic=='D')
            {
                moveMelody.play();
            } else if (pendingMusic=='W')
            {
                itemMelody.play();
            } else if (pendingMusic=='S')
            {
                menuMelody.play();
            }
            pendingMusic=' ';
        }
    }

    /**
     * Builds and shows a scene of the current group. Callers pass sceneId as sceneNumber; the
     * script lookups use the parameter and loadScene uses the field. Any exception is caught and
     * only logged.
     */
    public void startScene(int sceneNumber, boolean reloadAssets)
    {
        String s="";
        int i, j,k;

        try {

            if (debugLog) System.out.println("loading scene Free: "+ Runtime.getRuntime().freeMemory());

            //mark the text is not finished loading
            textFinished = false;

            // Drawn straight to the screen as a wait indicator while the scene loads.
            loadingImage.blitToScreen(14,28);

            // pick the music cue
            if (soundOn) updateMusicCue();

            // Must run before loadScene and the picture lookup, since a group change needs that
            // group's chunks and item sprite.
            if (reloadAssets) loadSceneAssets();
			
            // loads the scene data
            if (!resourceLoader.loadScene(sceneGroup,sceneId))
            {
                // back to the main menu
                for (j=0;j<2;j++) pendingItems[j] = -1;
                for (j=0;j<27;j++) inventory[j] = -1;
                sceneGroup=0;
                sceneId=0;
                removeCommand(this.resumeCommand);
                removeCommand(this.mainMenuCommand);
                removeCommand(this.continueCommand);
                removeCommand(this.soundOffCommand);
                removeCommand(this.soundOnCommand);
                removeCommand(this.newGameCommand);
                removeCommand(this.helpCommand);
                removeCommand(this.exitCommand);
                removeCommand(this.resumeCommand);

                this.addCommand(this.newGameCommand);
                this.addCommand(this.continueCommand);
                this.addCommand(this.exitCommand);
                this.addCommand(this.helpCommand);
                if (soundOn) addCommand(this.soundOffCommand);
                else addCommand(this.soundOnCommand);
                this.setCommandListener(this);

                // start at the main menu
                screenState = 'S';
                sceneId = -1; // -1 for main menu, (0 .. item group) for games
                pendingMusic='S';
                return;
            }
            // mark that no items are pending yet
            textCount=0;
            eventCount=0;
            pendingCount=0;
            activeEventCount=0;

            // mark scene related things to 0 structs
            for (j=0;j<3;j++) textBlocks[j].length=0;
            for (j=0;j<7;j++) {
                eventSlots[j].kind=0;
                eventSlots[j].targetScene=0;
                eventSlots[j].key=0;
                eventSlots[j].length=0;
            }

            // enter the next scene
            for (j=0;j<sceneData.blockCount;j++)
            {
                // add the required text blocks
                for (k=0;k<sceneData.blockSizes[j];k++)
                {
                    // add_text_entry
                    addTextEntry(sceneData.blockItemIds[j][k], (char)sceneData.blockTags[j][k] );
                }

                // add the textBlock
                s=resourceLoader.readScriptText(sceneGroup,sceneNumber,0,j);

                // add_text_block
                addTextBlock(resourceLoader.readScriptText(sceneGroup,sceneNumber,2,j),s);

            } // end of blockCount loop

            s=null;

            // add the event blocks
            for (j=0;j<sceneData.eventCount;j++)
            {
                // add the required event blocks
                for (k=0;k<sceneData.eventSizes[j];k++)
                {
                    // add event entry
                    addEventEntry(sceneData.eventItemIds[j][k], (char)sceneData.eventTags[j][k] );
                }
                addEvent(sceneData.eventKinds[j], sceneData.eventScenes[j], sceneData.eventGroups[j], sceneData.eventKeys[j]);
            } // end of eventCount loop

            // if the scene grants an item
            if (sceneData.grantedItem!=-1) 
            {
                // queue it for the inventory
                queueItem(sceneData.grantedItem);
            }

            // we have found a text block to display, time to draw the
            // image associated to it

            i = findReadyText();
            String path_start="resource:";

            s=textBlocks[i].picture;

            // handle the item chunks
            if (textBlocks[i].picture.endsWith("a"))
            {
                j = Integer.parseInt(s.substring(0,textBlocks[i].picture.length()-1));

                sceneBuffer = Image.createImage(96,44);
                this.sceneImage.setPixels(this.splashChunks[j],0,0,96,44);
                Graphics g2 = sceneBuffer.getGraphics();
                g2.drawImage(sceneImage.getImage(),0,0,Graphics.LEFT|Graphics.TOP);

                // now draw the item rectangle
                g2.setColor(0xFFFFFF);// paint the rect to white before adding the item
                // The panel covers x 59–98, y 0–24. The frame starts at y -1, so its top edge
                // falls outside and only the sides and bottom show.
                g2.fillRect(59, 0, 40, 25);
                g2.setColor(0x000000);
                g2.drawRect(59, -1, 40, 25);

                // now add the item sprite there and paint it over the rectangle
                itemSprite.setFrame(indexOfItem(j));
                itemSprite.setPosition(58, 0);
                spriteManager.addObject(itemSprite);        
                // paint it
                spriteManager.paint(sceneBuffer, 0, 0);
                spriteManager.deleteObject(itemSprite);

                // free these locks asap
                g2=null;
            }else{ // enter normal scene, not a menu
                // A plain number names the chunk directly, drawn with no panel.
                j = Integer.parseInt(s);
                sceneImage.setPixels(this.splashChunks[j],0,0,96,44);
            
                // assign the image
                sceneBuffer = sceneImage.getImage();
            }

            // garbage
            s=null;

            // clear old stuff
            collectEvents();
            clearTextLines();

            // refresh choices, scene image and text
            if (textBlocks[i].text!="") splitTextLines(textBlocks[i].text);
            // now add the event texts
            for (j=0;j<activeEventCount;j++)
            {
                // Each active event adds one line: its name from script kind 1, indexed by the
                // event kind, prefixed with the key name and ": " unless the kind is 0.
                i=1;
                if (eventSlots[eventOrder[j]].kind==0) i=0;

                // event name
                s=resourceLoader.readScriptText(sceneGroup, eventSlots[eventOrder[j]].kind, 1, 0);
                if (i!=0) s= resourceLoader.keyToString(eventSlots[eventOrder[j]].key)+": "+s;

                splitTextLines(s);
            }

            // Only the first three lines are drawn now; the rest arrive through scrolling.
            refreshChoiceImages(textImages,textImageStates,3);

            // take care of item if needed
            for (j=0; j<pendingCount;j++)
            {
                // store the item id
                if (pendingItems[j]==-1) break;
                markItemOwned(pendingItems[j]);
            }

            // Each scene that loads without error is saved.
            saveGame();


        } catch (Exception  e) {
            if (debugLog) System.out.println("LoadScene Exception : " + e);
        }

    }

    /**
     * Returns the position of a chunk number in the group's itemMap, which is the item frame to
     * show, or -1 when absent.
     */
    int indexOfItem(int id)
    {
        int i;
        for (i=0;i<this.itemMap.length;i++)
        {
            if (itemMap[i]==id) return i;
        }
        return -1;
    }

    /**
     * Layout: byte 0 is the scene, byte 1 the group, byte 2 stays zero, the 27 inventory slots
     * fill bytes 3 to 29 and byte 30 is -1. Nothing is written from the main menu.
     */
    public void saveGame(){
        byte[] bytes = new byte[31];
        File file = new File();
        int fd;
        int i;

        //first byte is scene, second is groups, then the inventory
        if (sceneId!=-1){
            bytes[0]=sceneId;
            bytes[1]=sceneGroup;
            for (i=0;i<27;i++){
                bytes[i+3]=inventory[i];
            }
            bytes[30]=-1;
            // Errors are swallowed, so a failed write leaves no record and no message.
            try {  
                fd=file.open("save_incubus");
                file.write(fd,bytes,0,31);
                file.close(fd);
            }catch (Exception e){}
        }
        bytes = null;
        file = null;

        System.gc();
    }
    /**
     * Restores scene, group and inventory from the save record, or starts a new game when there is
     * no file. It reads 30 bytes, leaving out the trailing -1.
     */
    public void loadGame(){
        byte[] bytes = new byte[30];
        File file = new File();
        int j=0,fd;

        try {
            // exists returns a negative value when the file is absent.
            if (File.exists("save_incubus")<0)// we can't load it! 
            {
                commandAction(this.newGameCommand,this);// nothing saved, start a new game
                return;
            }
        } catch (Exception e){}
        // If reading fails, the bytes keep their zero defaults and scene 0 of group 0 is restored.
        try{
            fd=file.open("save_incubus");
            file.read(fd,bytes,0,30);
            file.close(fd);
        }catch (Exception e){}
            
        // first byte is scene, second is groups
        sceneId=bytes[0];
        sceneGroup=bytes[1];
        // the assets first, since loading them clears the inventory
        loadSceneAssets();
        // Byte i+3 goes back into slot i.
        j=3;
        for (int i=0; i<27;i++){
            inventory[i]=bytes[j];
            j++;
        }

        bytes=null;
        file=null;

        System.gc();
    }

    /**
     * The slot index equals the item id, so ids must lie in 0–26.
     */
    public void markItemOwned(int itemId){
       inventory[itemId]=(byte)itemId;
    }

    /**
     * Stores the key, handles quit and debounce, then acts by mode: event choice in a game, the
     * exit key in help, navigation in the inventory.
     */
    public void keyPressed(int key)
    {
        int j;
        keyCode=(byte)key;// set the keycode

        lastKeyTime = System.currentTimeMillis();
        // 0xFFFFFFF4 is -12; the game is saved only when a scene is active.
        if (key==0xFFFFFFF4)// quit key
        {
            // if we are in ingame, save
            if (sceneId!=-1) saveGame();
            midlet.destroyApp(false);
        }

        // delai between key presses
        if (lastKeyTime-prevKeyTime<100)
        {
            keyCode=0;// do nothing
            return;
        }
        if (screenState=='G') {
            collectEvents();

            // Events are recomputed first so the current inventory counts. Event keys are stored
            // as bytes, so only key codes within byte range can match, and the first matching
            // event wins.
            for (j=0;j<activeEventCount;j++)
            {
                // Target scene 99 opens the inventory. Otherwise the event moves to its target
                // scene in its target group, and a group change reloads that group's assets.
                if (eventSlots[eventOrder[j]].key==key)
                {
                    if (eventSlots[eventOrder[j]].targetScene==99){
                        // jump to inventory menu
                        commandAction(this.inventoryCommand,this);
                        break;
                    }

                    // move to the chosen scene
                    sceneId=eventSlots[eventOrder[j]].targetScene;
                    byte targetGroup = eventSlots[eventOrder[j]].targetGroup;
                    if (targetGroup!=sceneGroup)
                    {
                        // new group: reload the group assets
                        sceneGroup=targetGroup;
                        startScene(sceneId,true);
                        break;
                    } else {
                        // same group, just update current
                        sceneGroup=targetGroup;
                        startScene(sceneId,false);
                        break;
                    }
                }
            }
        } else if (screenState=='H') {// we are in instruction mode 
            // Key names come from keyToString; "3" returns to the menu or the game depending on
            // sceneId.
            if (resourceLoader.keyToString(key).equals("3")){
                if (sceneId==-1) commandAction(this.mainMenuCommand,this);
                else commandAction(this.resumeCommand,this);
            }
        } else if (screenState=='I') {// we are in inventory mode 
            // "1" and "2" move to the neighbours showInventory found, and "3" resumes the game.
            if (resourceLoader.keyToString(key).equals("1")&&selectedItem!=0&&prevItem!=-1){
                selectedItem=prevItem;
                showInventory();
            }
            else if (resourceLoader.keyToString(key).equals("2")&&selectedItem<itemCount&&nextItem!=-1){
                selectedItem=nextItem;
                showInventory();
            }else if (resourceLoader.keyToString(key).equals("3")){
                commandAction(this.resumeCommand,this);
            }
        }
        // Stamped after handling, so the 100 ms window runs from the last handled press.
        prevKeyTime = System.currentTimeMillis();
        System.gc();
    }
 
    public void keyReleased(int key)
    {
        // Stops the held-key scrolling in paint.
        keyCode=0;
    }

    /**
     * Builds the inventory view for selectedItem: item picture, description and navigation
     * choices, rendered into the five inventory line images.
     */
    public void showInventory(){
        int i,j;
        boolean lastOption=true;
        int toOffset=0;
        String s,s2;

        // Slot index minus toOffset gives the frame in the group's item sprite. In group 1, slot 9
        // shows frame 1; groups 0 and 5 use the slot directly.
        if (this.sceneGroup==1) toOffset=8;
        else if (this.sceneGroup==2) toOffset=11;
        else if (this.sceneGroup==3) toOffset=16;
        else if (this.sceneGroup==4) toOffset=19;

        // Drawn straight to the screen as a wait indicator.
        loadingImage.blitToScreen(14,28);

        clearTextLines();
        if (selectedItem!=-1){
            s= resourceLoader.readScriptText(5, inventory[selectedItem], 2, 0);

            sceneBuffer = Image.createImage(40,25);
            itemSprite.setFrame(this.selectedItem-toOffset);
            itemSprite.setPosition(0,0);
            spriteManager.addObject(itemSprite);
            spriteManager.paint(sceneBuffer,0,0);
            spriteManager.deleteObject(itemSprite);

            // there is a journal entry to display?
            clearTextLines();

            j=inventory[selectedItem];
            // Script kind 99 holds item descriptions, keyed by the item id stored in the slot.
            s2=resourceLoader.readScriptText(sceneGroup,j,99,0);// the item description
            splitTextLines(s2);
            s=null;

            // check for left arrow
            prevItem=-1;
            // Searches down for the nearest owned slot; finding one sets prevItem and adds the "1"
            // choice.
            for (i=selectedItem-1;i>=0;i--){
                if (inventory[i]!=-1){
                    prevItem=(byte)i;
                    break;
                }
            }
            if (prevItem!=-1)lastOption=appendChoice(lastOption,"1: Previous item#");
            // check for right arrow
            nextItem=-1;

            // Searches up to itemCount-1 for the next owned slot.
            for (i=selectedItem+1;i<itemCount;i++){
                if (inventory[i]!=-1){
                    nextItem=(byte)i;
                    break;
                }
            }
            if (nextItem!=-1) lastOption=appendChoice(lastOption,"2: Next item#");
        } else {
            // A null picture makes paint start the text at the top.
            sceneBuffer = null;
            splitTextLines("The inventory#is empty#");
        }
        // The exit choice is added in both cases.
        lastOption=appendChoice(lastOption,"3: Exit#");
        // now portion out
        refreshChoiceImages(inventoryImages,inventoryStates,5);
    }

    /**
     * Adds the choice text as lines and returns false; the flag passed in does not change the
     * output.
     */
    public boolean appendChoice(boolean lastOption,String s)
    {
        splitTextLines(s);
        return false;
    }

    /**
     * Sets 'D' or 'W' for the listed scenes of each group; any other scene leaves pendingMusic as
     * it was.
     */
    public void updateMusicCue(){
        // see if we need music for the first time
        if (this.sceneGroup==0){
            if (this.sceneId==4||this.sceneId==5||this.sceneId==21||
                this.sceneId==38||this.sceneId==40){
                pendingMusic='D';
            } else if (this.sceneId==22||this.sceneId==45){
                pendingMusic='W';
            }
        } else if (this.sceneGroup==1){
            if (this.sceneId==4||this.sceneId==8||this.sceneId==9||
                this.sceneId==22||this.sceneId==24||this.sceneId==25){
                pendingMusic='D';
            } else if (this.sceneId==53||this.sceneId==23){
                pendingMusic='W';
            }
        } else if (this.sceneGroup==2){
            if (this.sceneId==4||this.sceneId==5||this.sceneId==7||
                this.sceneId==10||this.sceneId==32||this.sceneId==34||
                this.sceneId==56||this.sceneId==57){
                pendingMusic='D';
            } else if (this.sceneId==11||this.sceneId==35||this.sceneId==61){
                pendingMusic='W';
            }
        } else if (this.sceneGroup==3){
            if (this.sceneId==20||this.sceneId==44||this.sceneId==64){
                pendingMusic='D';
            } else if (this.sceneId==67){
                pendingMusic='W';
            }
        } else if (this.sceneGroup==4){
            if (this.sceneId==8||this.sceneId==13||this.sceneId==15){
                pendingMusic='D';
            }
        } else if (this.sceneGroup==5){
            if (this.sceneId==3||this.sceneId==6||this.sceneId==10||
                this.sceneId==26||this.sceneId==29||this.sceneId==32||
                this.sceneId==34||this.sceneId==39||this.sceneId==40){
                pendingMusic='D';
            } else if (this.sceneId==47){
                pendingMusic='W';
            }
        }
    }

    /**
     * Appends one condition to the text block at textCount, the one still being built.
     */
    public void addTextEntry(byte itemId, char tag)
    {
        this.textBlocks[textCount].ids[textBlocks[textCount].length] = itemId;
        this.textBlocks[textCount].labels[textBlocks[textCount].length] = tag;
        textBlocks[textCount].length++;
    }

    /**
     * Appends one condition to the event at eventCount, the one still being built.
     */
    public void addEventEntry(byte itemId, char tag)
    {
        eventSlots[eventCount].ids[eventSlots[eventCount].length] = itemId;
        eventSlots[eventCount].labels[eventSlots[eventCount].length] = tag;
        eventSlots[eventCount].length++;
    }

    /**
     * Closes the block at textCount with its picture name and text and moves on; blocks past the
     * third are dropped. A null text becomes "".
     */
    public void addTextBlock(String picture, String text)
    {        
        // don't exceed max history
        if (textCount<3){
            textBlocks[textCount].picture = picture;
            if (text==null) textBlocks[textCount].text="";
            else textBlocks[textCount].text = text;
            this.textCount++;
        }
    }

    /**
     * Closes the event at eventCount with its kind, target and key; events past the seventh are
     * dropped.
     */
    public void addEvent(int kind, int targetScene, int targetGroup, int key)
    {
        if (eventCount<7){
            eventSlots[eventCount].kind=(byte)kind;
            eventSlots[eventCount].targetScene=(byte)targetScene;
            eventSlots[eventCount].key=(byte)key;
            eventSlots[eventCount].targetGroup=(byte)targetGroup;
            eventCount++;
        }
    }

    /**
     * Appends to pendingItems; startScene resets pendingCount for each scene.
     */
    public void queueItem(int itemId)
    {
        // queue the item to mark as owned
        pendingItems[pendingCount++]=(byte)itemId;
    }

    /**
     * Returns the first text block that has no conditions or meets all of them, or -1.
     */
    public int findReadyText()
    {
        int i;
        int j;
        int i2=-1;

        // find first text frame that is ready
        for (i=0;i<textCount;i++)
        {
            // choose if there are no events
            if (textBlocks[i].length==0) 
            {
                i2=i;
                break;
            }else {
                // every condition must hold: 'A' needs the item, 'B' needs it missing
                j=1;
                for (int k=0;k<textBlocks[i].length;k++){
                    // A condition fails unless its label is 'A' with the item owned or 'B' with it
                    // not owned; any other label fails. [A:5, B:7] with 5 owned and 7 not passes.
                    if ((textBlocks[i].labels[k]!='A'||!hasItem(textBlocks[i].ids[k]))&&
                        (textBlocks[i].labels[k]!='B'||hasItem(textBlocks[i].ids[k]))){
                        j=0;
                        break;
                    }
                } // end of checking tags

                if (j==1)
                {
                    i2=i;
                    break;// break out of the for i(tems)
                }
            }
        }
        return i2;
    }


    /**
     * Rebuilds eventOrder with the events whose conditions all hold, using the same 'A'/'B' test
     * as findReadyText.
     */
    public void collectEvents()
    {
        int j,k;

        // make list of triggered events from base list
        activeEventCount = 0;

        // otherwise check every event
        for (j=0;j<eventCount;j++)
        {
            if (eventSlots[j].length==0)
            {
                // no conditions, trigger the option
                eventOrder[activeEventCount++] = (byte)j;
                continue;
            }

            k=1;
            // triggered events that have item requirements fulfilled
            for (int i2=0;i2<eventSlots[j].length;i2++){
                if ((eventSlots[j].labels[i2]!='A'||!hasItem(eventSlots[j].ids[i2]))&&
                                   (eventSlots[j].labels[i2]!='B'||hasItem(eventSlots[j].ids[i2]))){                    
                    k=0;
                    break;// we haven't fulfilled the condition, so ignore this event
                }
            }

            // the item is all fulfilled, include it in list
            if (k==1) {
                // add ith in the base event array from which to select the one triggered
                eventOrder[activeEventCount++] = (byte)j;
            }
        }// end of scanning triggered events
    }

    /**
     * Searches slot values 0 to itemCount-1. Group 3 also checks slot 26, which lies past its
     * itemCount of 19.
     */
    public boolean hasItem(int key){
        boolean found=false;
        for (int i=0;i<itemCount;i++) {
            if (key==inventory[i]) found=true;
        }
        if (this.sceneGroup==3)if (inventory[26]==key)found=true;
        return found;
    }

    /**
     * 768 bytes is 96 frames × 8 bytes, one 8×8 one-bit glyph per code from 32 to 127.
     */
    public void loadFont(){
            byte[] font= new byte[768];
            resourceLoader.readResource(font,"resource:01x96_BitmapFont.bin",768,0);
            fontSprite = new Sprite(font,0,8,8,null, 0,96);
            font=null;
    }
    
    /**
     * Advance for character c, from the same table drawGlyph returns.
     */
    int charWidth(char c){
        return this.charWidths[c-32];
    }

    void refreshChoiceImages(ExtendedImage[] images, byte[] states, int count){
        int i, j,k,m;
        for (i=0;i<count;i++)
        {
            states[i]=-25;
            images[i].clear((byte)0);
        }

        for (i=0;i<count && i<textLineCount;i++)
        {
            String tempText=getTextLine(i);
            j=tempText.length();
            states[i]=(byte)i;
            k=0;
            for (m=0;m<j;m++)
            {
                k+= drawGlyph(images[i],tempText.charAt(m),k);

            }
            tempText=null;
        }

    }

    /**
     * Paints one glyph at x k into a line image and returns its advance; callers sum the results,
     * so "Ab" places 'A' at 0 and 'b' at 6.
     */
    int drawGlyph(ExtendedImage glyphImage, char c, int k){
        int j=c-32;
        fontSprite.setFrame(j);
        fontSprite.setPosition(k, 0);
        spriteManager.addObject(fontSprite);

        // paint it
        spriteManager.paint(glyphImage, 0, 0);
        spriteManager.deleteObject(fontSprite);
        return charWidths[j];
    }
    
    /**
     * Moves the ring of line images one line in direction dir by redrawing a single image, and
     * returns true only when already at the bottom going down.
     */
    public boolean scrollImages(ExtendedImage[] images, byte[] states, char dir, int count){
        int i,j,u;
        int f=0;
        int k=0;
        int l=0;
        boolean isFinished=false;
        String s;

        try
        {

            // find oldest item
            k=0;// index of oldest item
            for (i=1;i<count;i++)
            {
                if (states[i]<states[k]) k=i;
            }

            // find newest item
            l=0;
            for (i=1;i<count;i++)
            {
                if (states[i]>states[l]) l=i;
            }

            // reached the bottom
            if (dir=='D' && states[l]==textLineCount-1 || states[l]==999)
            {
                isFinished = true;
                return isFinished;
            }

            // we have uploaded to the top
            if (dir=='U' && states[k]==0)
            {
                isFinished = false;
                return isFinished;
            }

            // okay, we're not done displaying
            isFinished = false;

            // retrieve next line to scroll
            if (dir=='D')
            {
                f=k;
                s= getTextLine(states[l]+1);
                states[k]=(byte)(states[l]+1);
            } else {           
                f=l;
                s= getTextLine(states[k]-1);
                states[l]=(byte)(states[k]-1);
            }

            images[f].clear((byte)0);
            j = s.length();
            k=0;
            for (u=0;u<j;u++)
            {
                k+= drawGlyph(images[f],s.charAt(u),k);
            }
        } catch (Exception e){}

        return isFinished;
    }

    /**
     * True when the newest image shows the last line of the buffer.
     */
    public boolean isScrollDone(byte[] states, int count){
        int i;
        int l=0;

        // find newest item
        for (i=1;i<count;i++)
        {
            if (states[i]>states[l]) l=i;
        }

        // reached the bottom
        if (states[l]==textLineCount-1 || states[l]==999)
        {
            return true;
        }
        return false;
    }

    /**
     * Allocates the 25-slot buffer and starts it empty.
     */
    public void initTextLines()
    {
        // create text lines array
        textLines=new String[initialLineCapacity];
        textLineCapacity=initialLineCapacity;
        // clear the display
        clearTextLines();
    }

    /**
     * Only resets the count; old strings stay in the array until overwritten, and the capacity is
     * kept.
     */
    public void clearTextLines(){
        // clear the array
        textLineCount=0;
    }

    /**
     * Appends one line per '#'-terminated piece, and text after the last '#' is dropped. "Exit:
     * Press key 3#" gives one line; "a##" gives "a" and an empty line.
     */
    public void splitTextLines(String fullText){
        int k=0;
        int m=0;

        // each line ends with '#'
        m=fullText.indexOf('#',k);
        while (m!=-1)
        {
            appendLine(fullText.substring(k,m));
            k=m+1;
            m=fullText.indexOf('#',k);
        }
    }

    /**
     * Grows by 5 when full, copying the old entries: 25 slots become 30 on the 26th line.
     */
    private void appendLine(String newLine)
    {
        int i;
        String[] tempTextLines;

        if (textLineCount>=textLineCapacity)// if we added too many lines, expand memory 
        {
            tempTextLines=new String[textLineCapacity+5];

            for (i=0;i<textLineCapacity;i++){
                tempTextLines[i]=textLines[i];
            }

            textLineCapacity += 5;

            textLines=tempTextLines;
            tempTextLines=null;
        }
        textLines[textLineCount++] = newLine;
    }

    /**
     * Returns null for an index at or past the count.
     */
    public String getTextLine(int index)
    {
        String tempLine=null;
        if (index<textLineCount) tempLine = textLines[index];
        return tempLine;
    }

}
