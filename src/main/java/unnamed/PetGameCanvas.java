/*
 * Runs a pet-collecting RPG on one full-screen canvas. A background thread started in the
 * constructor loops in run(): it reads keys through handleInput, steps the script, actors, camera
 * pans and timers for the current screen, then repaints and sleeps out the rest of the frame.
 * paint() and drawGame() choose what to draw from the same screenId value, so the integer in
 * screenId, with previousScreen as the return target, is the state machine that input, update and
 * drawing share. The item, sprite, enemy and skill tables are read from resource files into static
 * arrays that other classes index. Progress goes to record stores: one per save slot, one for
 * stored pets, one for settings and purchases, and one that marks the game as cleared.
 */
package unnamed;

import com.dorvotro.client.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * 游戏主画布
 */
public final class PetGameCanvas extends FullCanvas implements Runnable {
    //<editor-fold defaultstate="collapsed" desc="精灵动画">
    /**开场动画图片资源*/
    private Image[] introLayers;
    /**
     * Title art for the intro cutscene. It slides down 3 px per frame while introStage is 3 and
     * then stays at y 70.
     */
    private Image introTitle;
    /**
     * Foreground cover layer, drawn over coverBack while the cover slides in and stays up in intro
     * stage 4.
     */
    private Image coverFront;
    /**
     * Background of the title screen and of the cover. releaseCgAssets drops it and startIntro
     * loads it again if it is null.
     */
    private Image coverBack;
    /**开场动画精灵*/
    private ActionSprite introAnim;
    /**
     * Title animation. drawTitleScreen plays its actions 0 to 2 once, and then shows action
     * menuIndex + 3 to mark the selected title entry.
     */
    private ActionSprite coverAnim;
    /**
     * Animation for the system page of the pet menu. Action 0 is the cursor and action menuIndex +
     * 1 is the art for the selected option.
     */
    private ActionSprite systemAnim;
    /**
     * Step within the current introAnim action during the cutscene. It is reset to 0 each time
     * introAction advances.
     */
    private int introFrame;
    /**
     * Index of the introAnim action now playing. When it reaches actionCount, the intro moves on
     * to stage 4.
     */
    private int introAction;
    /**
     * Step counter for the title animation. drawSystemPage reuses it for the system page
     * animation.
     */
    private int titleFrame;
    /**
     * Counts the three opening title actions. Title menu keys only work once it reaches 3.
     */
    private int titleStep;
    /**
     * Intro phase: 0 first logo, 1 second logo, 2 music prompt, 3 cutscene, 4 cover waiting for
     * any key. advanceLogo and handleInput move it forward.
     */
    private byte introStage = 0;
    //</editor-fold>

    static int previousScreen;
    /**
     * Current screen. Values used here: 0 intro, 1 title, 2 loading, 3 help text, 5 save slots, 6
     * pet menu, 7 dialog, 8/14/15 message popups, 9 battle, 10 map, 11 camera pan, 12 sound, 13
     * party status, 16 to 18 shop, 19 ending, 20 bonus, 21 choice list, 22 promotion, 27 buy menu.
     * -1 is used while a scene loads, and neither switch handles it.
     */
    public static int screenId = -1;
    /**
     * True when the promotion screen was opened with the back key from the title menu. Key 10
     * there then returns to the title instead of quitting.
     */
    private static boolean moreGamesFromMenu = false;
    /**
     * Selected title menu entry, 0 to 6 with wrap-around. The system page of the pet menu reuses
     * it with the range 0 to 4.
     */
    private int menuIndex;
    /**
     * Index into promoTexts and promoImages. Left and right wrap it over 0 to 2.
     */
    private int moreGamesIndex;
    /**
     * Pet menu tab: 0 pet details, 1 items, 2 skills, 3 system. Up and down wrap it over 0 to 3.
     */
    private byte menuPage;
    /**
     * Panel animation state: 1 plays the opening frames forward, 2 plays them backward and then
     * switches to 1, 0 stops.
     */
    private byte popupState = 0;
    /**
     * Cursor in the item list or the skill slot list. enterSubMenu resets it to 0 when the tab
     * changes.
     */
    private int selectedIndex;
    /**
     * Horizontal map scroll, zero or negative: the screen x of a world point is world x + cameraX.
     * centerCamera and the pan in screen 11 keep it between 240 - map width and 0.
     */
    static int cameraX;
    /**
     * Vertical map scroll with the same sign rule as cameraX; the bounds are 320 - map height and
     * 0.
     */
    static int cameraY;
    /**
     * Remaining horizontal pan in screen 11. A positive value moves cameraX down and a negative
     * value moves it up, panStep pixels per frame.
     */
    int panX;
    /**
     * Remaining vertical pan in screen 11, with the same sign rule as panX.
     */
    int panY;
    /**
     * Pixels the camera moves per frame while panX or panY is not zero.
     */
    int panStep;
    /**
     * Tile index under the player's centre on the previous movePlayer call. A trigger script fires
     * only when this index changes.
     */
    private int lastTileIndex;
    /**
     * Detour direction chosen when the way ahead is blocked, or -1 when there is none. It is
     * chosen once per key hold.
     */
    private int slideDirection;
    int[][] playerTrail = new int[13][3];
    static boolean controlsReversed;
    /**
     * Dialog typing progress: 0 types the first line, 1 types the second, 2 shows both lines in
     * full.
     */
    byte linesShown;
    /**
     * Number of characters of the current dialog line already shown. It grows by one per frame.
     */
    int charIndex;
    /**
     * Index in talkLines of the first of the two visible lines. Each confirmed page adds 2.
     */
    int dialogIndex = 0;
    private int dialogTick;
    /**
     * Milliseconds after which a screen 8 popup closes by itself. Zero or less means it waits for
     * a key and shows the soft keys.
     */
    int popupTime;
    /**
     * Milliseconds the popup has been shown, accumulated from frameDelay each frame.
     */
    int popupElapsed;
    /**
     * Byte written into the save and read back by loadGame.
     */
    private byte progressLevel = 1;
    /**是否已有 "crowd" 记录*/
    public static boolean gameCleared;
    /**
     * Holds ValueHolder entries; removeEffect takes out the first one whose slot matches.
     */
    static Vector effectList = new Vector(5);
    /**游戏提示文本*/
    public static String[] petTipList = {"宠物队列只允许携带五只或以下的宠物!",
            "训练师的宠物不能进行捕捉。",
            "战斗时,注意敌我的技能相克,体型相克。",
            "宠物只携带四个技能,领悟后会替换原有技能,宠物进化后重置技能。",
            "初级宠物到达一定等级后，会发生进化，进化后宠物等级归为1级。",
            "敌人野性度越低，利用精灵球捕捉成功的概率越高。",
            "不要只专注一个宠物的修炼，自我修炼进化的宠物要比野外捕捉的进化宠物属性高。",
            "给宠物入魂会提供相对应的属性，提高入魂品阶的层级,使之成为极品宠物。",
            "商店购买各属性神石，给宠物入魂会提供相对应的属性，使之成为极品宠物。"};
    /**
     * Index into petTipList.
     */
    public static int tipIndex = 0;
    /**
     * Lines drawn at the top of the loading screen once the script counter is past 0.
     */
    public static String[] loadingLines = null;
    private int[] screenOrigin = new int[2];
    /**
     * In screen 15, steps 0, 1, 2, 3 every 200 ms.
     */
    private static int sceneCounter;
    /**
     * Time of the last sceneCounter step.
     */
    private long lastTickTime;
    /**
     * Time of the last flashCounter step.
     */
    private long lastFlashTime;
    /**
     * Steps 0 to 3 every 150 ms on every screen. drawSortedEntities uses it as the frame of the
     * task marker icons.
     */
    private static int flashCounter;
    /**
     * Set per screen in run(): false on the save list and in battle, true on the title and the
     * map.
     */
    static boolean autoSaveAllowed = true;
    /**音量档位索引*/
    static byte volumeLevel;
    /**
     * Left margin of the play area, set to 32 in the constructor.
     */
    static int marginLeft;
    /**
     * Top margin of the play area, set to 56 in the constructor.
     */
    static int marginTop;
    /**
     * Width of the play area, 176. The item description overlay uses areaWidth - 10 as its width.
     */
    static int areaWidth;
    /**
     * Height of the play area, 208.
     */
    static int areaHeight;
    /**清屏背景色*/
    private static int bgColor = 0xffffff;
    /**
     * Colour set before the money line is drawn.
     */
    private static int textColor = 0xffff00;
    /**
     * Shortest frame time in milliseconds; run() sleeps off whatever is left of it.
     */
    private static int frameDelay;
    /**
     * Vertical offset of the help text. It is 0 or negative and changes by 3 px per step.
     */
    private int textScroll = 0;
    /**
     * One short per row of the sprite table, filled by loadSpriteTable.
     */
    private static short[] frameData;
    /**
     * One row per species from /enemy.tbd with enemyStatCount ints; column 0 is the id read first.
     */
    static int[][] enemyTable;
    /**道具数据表*/
    static short[][] itemMatrix;
    /**
     * Row count of the item table. It also sizes petLevels, petExps and the shop arrays.
     */
    private int itemKindCount;
    /**
     * Columns per enemy row: the id plus 11 values.
     */
    private static byte enemyStatCount = 12;
    /**
     * Columns per item row: the id plus 12 values.
     */
    private static byte itemStatCount = 13;
    /**
     * Columns per skill row: the id plus 6 values.
     */
    private static byte skillStatCount = 7;
    /**
     * Counter shared by many screens: logo timing, intro timeline, title, map cycle of 0 to 3,
     * loading, dialog typing and the marquee hints. Handlers reset it to 0 when a screen or focus
     * changes so their animation restarts.
     */
    static int frameTick;
    /**
     * Promotion screen timer that wraps after 50. Its value mod 3 shifts the arrows by 0, 2 or 4
     * px.
     */
    private static int moreGamesTimer;
    /**
     * Title icon timer that wraps after 100. iconFrame advances on its odd values.
     */
    private static int iconTimer;
    /**
     * Frame 1 to 6 of the strip of icons drawn at the bottom right of the title screen.
     */
    private static int iconFrame = 1;
    /**
     * Scroll offset of the promotion text. It starts at -220 and grows 2 px per frame.
     */
    private static int moreGamesScrollY = -220;
    /**
     * Frames left of a screen flash. Flashing shows on frames where the value is even.
     */
    int blinkTimer;
    /**
     * Flash colour: 1 for red, anything else for white. It is reset to 0 when the flash ends.
     */
    int blinkColor;
    /**
     * Quantity typed into the trade dialog. Buying accepts 1 to 99; selling accepts 1 up to the
     * stack count.
     */
    public static short tradeAmount = 0;
    static int[][] skillMatrix = new int[6][14];
    /**
     * Names of party actors that setMap creates again behind the player, starting from index 1.
     */
    String[] partyNames;
    /**
     * Types for partyNames, at the same indexes.
     */
    int[] partyTypes;
    /**
     * Ending image, loaded the first time screen 19 draws. Any key clears it and opens the title.
     */
    public static Image endImage = null;
    /**
     * Player money. Purchases, the shop and saves change it, and the script variable "money"
     * copies it after a scene loads.
     */
    int money = 0;
    /**
     * Index into petList of the pet shown in the menu. It wraps over petList.getCount() when the
     * pet changes.
     */
    private byte activePetIndex;
    /**
     * Sized to itemKindCount and recreated empty for each new game.
     */
    static int[] petLevels;
    /**
     * Sized to itemKindCount and recreated empty for each new game.
     */
    private static int[] petExps;
    /**
     * Item id for each shop list row. The buy and description paths index it by menu.listIndex.
     */
    static byte[] shopItemIds;
    /**
     * Unit price for each shop list row. The cost of a purchase is amount times this price.
     */
    static int[] shopPrices;
    /**
     * True once a detour has been chosen for the current key hold. A successful straight move or a
     * key release clears it.
     */
    private boolean hasPlannedMove;
    /**
     * Set when the player touches or faces an actor that can be talked to. The select key then
     * starts that actor's script.
     */
    boolean isBlocked;
    /**
     * Set when the player and a trainer actor meet. While it is set, canMoveTo refuses all moves,
     * and run() starts the battle transition.
     */
    boolean trainerBattle;
    /**
     * Battle transition: 1 normal map, 0 bars closing, 2 and 3 battle drawn, 4 bars opening.
     */
    byte battleTransition;
    /**
     * Width of the transition bars: +15 per frame while closing until 255, -15 per frame while
     * opening until -15.
     */
    int fadeProgress;
    /**
     * Set when the dialog has typed everything it can show. The next key then turns the page or
     * closes the dialog.
     */
    boolean needScroll;
    /**
     * Ends the run() loop, which then exits the application.
     */
    private boolean quitting;
    /**
     * False while the help text is still scrolling on its own; after that the up and down keys
     * scroll it.
     */
    private boolean textAtEnd;
    /**
     * While true, paint() draws nothing.
     */
    private boolean paintSuspended;
    /**
     * Makes the popup screens clear to black before the popup is drawn.
     */
    boolean clearBackground;
    /**
     * Set by the up key on the map and cleared by any key release. run() moves the player each
     * frame while it is set.
     */
    private static boolean upHeld;
    /**
     * Down counterpart of upHeld.
     */
    private static boolean downHeld;
    /**
     * Left counterpart of upHeld.
     */
    private static boolean leftHeld;
    /**
     * Right counterpart of upHeld.
     */
    private static boolean rightHeld;
    /**
     * While true, the direction queries return false and run() does not move the player. The
     * new-game story sets it.
     */
    static boolean inputLocked;
    /**
     * True when the party is empty, which stops the confirm key from opening the pet menu.
     */
    private static boolean petMenuLocked;
    /**
     * While true, run() counts down mapView.shakeTimer and clears the flag when it reaches zero.
     */
    boolean shaking;
    /**
     * Screen flash flag, counted down through blinkTimer.
     */
    boolean blink;
    /**
     * Item names read from /item.tbd, at the same indexes as itemMatrix.
     */
    static String[] itemNames;
    /**
     * Item descriptions. The shop description overlay reads them through shopItemIds.
     */
    static String[] itemDescriptions;
    /**
     * Script name saved with the game. loadGame passes it to loadScript to rebuild the map.
     */
    private String mapName;
    /**
     * Label of the last actor that blocked the player. It is drawn at the top right of the map.
     */
    String chatText;
    /**当前播放的音乐文件名*/
    static String bgmFile;
    /**
     * Chapter title written into each save and shown in the save slot list.
     */
    String chapter;
    /**
     * When the scripted walk of the actor with this name ends, run() sets the script state to 3.
     */
    String waitActorName;
    /**
     * Name drawn above the dialog box.
     */
    String speakerName;
    /**
     * Options of the script choice list opened by openChoiceList.
     */
    String[] menuItems;
    /**
     * Help text wrapped to 180 px, drawn by drawTextPage.
     */
    private String[] helpLines;
    /**
     * Lines of the current popup. The popup is drawn only when this array is not empty.
     */
    static String[] textLines;
    /**
     * Dialog text lines, shown two at a time.
     */
    static String[] talkLines;
    /**
     * Pet storage of 15 places, packed from index 0; the first null marks the end of the stored
     * pets.
     */
    static Pet[] petSlots;
    /**游戏帮助说明文本*/
    private static String[] helpText;
    /**
     * Quest text, written into and read from saves.
     */
    static String questText;
    /**
     * Label of the sound settings row. updateVolumeLabel overwrites it before use.
     */
    private static String[] menuLabels;
    /**各档位对应的音量*/
    static final byte[] volumeSteps;
    /**
     * The two rows of the save slot list, filled by loadSaveSlots.
     */
    private static String[] saveInfo;
    private static String[] saveSlotLabels;
    static final String[] buyLabels;
    static final String[] shopTabs;
    static final String[] petActions;
    private static String[] petMenuTexts;
    private static String[] itemMenuTexts;
    private static String[] rankNames;
    /**
     * Shared by every canvas instance and loaded only while null.
     */
    private static Image[] loadingImages;
    private static ActionSprite loadingAction;
    /**
     * Counts how often the loading sprite has left the screen. Its parity picks the sprite action,
     * and any non-zero value makes it walk left.
     */
    static int loadingDirection;
    static int loadingSpriteY;
    static int loadingTick;
    static int loadingSpriteX;
    /**
     * Corner tile that drawFrame draws at each corner of a dialog box. It must be loaded before
     * drawFrame runs.
     */
    static Image frameTile;
    /**
     * Animated portrait in the dialog box. drawDialogText shows frame frameTick mod frameCount.
     */
    static ActionSprite portraitSprite;
    /**
     * Frames since the dialog opened. For the first 5 frames the box slides in 48 px per remaining
     * step.
     */
    static int dialogSlideFrame;
    /**
     * Puts the portrait on the left and the speaker name on the right, and indents the first text
     * line by 20 px.
     */
    static boolean portraitOnLeft;
    /**
     * Index 0 is the digit strip, 1 the HP icon, 2 the MP icon.
     */
    static Image[] hudIcons;
    /**
     * Volume bar image: its lower half is drawn full width and its upper half over it, cut to
     * volumeLevel quarters. drawBackButton also uses its height for a clip.
     */
    private static Image volumeImage;
    /**
     * Every actor on the map. setMap adds the player first, so index 0 is the player and
     * resetResources releases only from index 1.
     */
    static Vector entities;
    static Vector partyActors;
    /**
     * Trainers beaten recently. run() sets each back to patrol mode 1 once more than 50 whole
     * seconds have passed since its finishTime.
     */
    static Vector defeatedTrainers;
    /**界面图片资源缓存*/
    public static Hashtable imageCache;
    private ListMenu choiceList;
    private ListMenu popupMenu;
    private ListMenu optionsMenu;
    ListMenu popup;
    private ListMenu saveList;
    ScriptRunner scriptRunner;
    BattleScreen battleScreen;
    Menu menu;
    /**
     * Null until the first setMap; code that draws or moves on the map checks it or expects it to
     * be loaded.
     */
    MapView mapView;
    private MenuScreen bonusScreen;
    static Actor player;
    /**
     * Scrolling text box for the item description. run() calls scrollStep on it every frame while
     * it is set.
     */
    private Animator overlay;
    /**
     * Current music player, or null when nothing plays.
     */
    public static MidiPlayer audioPlayer;
    public static final Font smallFont;
    public static int charWidth;
    public static final int fontHeight;
    /**
     * Party pet list, read through getInstance.
     */
    static EntityList petList;
    /**
     * Item bag, read through getInstance. Its count is the static ItemBag.size.
     */
    static ItemBag itemBag;
    /**
     * Set by title entry 4. Confirming stops the loop and opens the app property URL; showNotify
     * then exits if the flag is still set.
     */
    private boolean confirmConnect;
    private boolean confirmExit;
    /**
     * Set by hideNotify. paint() then shows only the "any key" message, and the next key clears it
     * and starts the music again.
     */
    private boolean anyKeyPrompt;
    private Image logoImage;
    /**
     * Horizontal strip of six 33-px icon frames.
     */
    private Image moreGamesIcon;
    private static String[] promoTexts;
    private String[] promoLines;
    private Image[] promoImages;
    public static String currentMapPath;
    private String leftLabel;
    private String rightLabel;
    /**
     * While true, the pet menu shows only the confirm-return prompt, and confirm goes back to the
     * title.
     */
    private static boolean confirmReturn;
    private static String promoTitle;
    /**
     * Sprite set of the new-game story creatures. Its actions are used by index.
     */
    private ActionSprite cgSprite;
    private Image backdrop;
    /**
     * Story phase: 0 scrolling text with the pet parade, 1 hero arrives, 2 scroll to the creature,
     * 3 fight, 4 finished.
     */
    private int storyStage;
    /**
     * Sixteen pet sprites shown in pairs during story stage 0.
     */
    private ActionSprite[] actionList;
    /**
     * First sprite of the pair shown now. It grows by 2 every 50 ticks up to 14.
     */
    private int actionIndex;
    /**
     * True while the new-game story plays over the map. It hides the menu label and blocks the pet
     * menu message.
     */
    private boolean storyRunning;
    private int storyTick;
    private String[] storyTextLines;
    /**
     * Backdrop scroll of the story in pixels. It climbs to 91 over stages 2 and 3.
     */
    private int storyScrollX;
    private int enemyIndexFrame;
    private int enemyIndex;
    private int enemyFrame;
    private int enemyAnim;
    private int heroFrame;
    private ActionSprite heroSprite;
    /**
     * Frame counter of the pet sprite in the menu. The frame shown is animTick / 2, so the sprite
     * runs at half speed.
     */
    private int animTick;
    /**
     * Trainer whose collision started the pending battle. It is handed to battleScreen.setTrainer.
     */
    private Actor challenger;
    private Image panelImage;
    private Image[] buttonImages;
    private Image mpIcon;
    private Image hpIcon;
    private Image optionsImage;
    private Image buffImage;
    private ActionSprite menuSprite;
    private ActionSprite[] petSprites;
    private ActionSprite popupSprite;
    private int popupFrame;
    /**
     * Focus on the pet menu tabs: 0 tab bar, 1 pet picker, 2 item or skill list.
     */
    private byte focusArea;
    /**
     * Pet index at the last arrow hint, so an arrow shows only on the frame the index changes.
     */
    private int lastPetIndex;
    private int[] spriteOffsets;
    /**
     * Purchase kind acted on by applyPurchase: 0 story unlock, 1 quadruple experience, 2 money, 3
     * stones.
     */
    public static int pendingAction;
    public static int purchaseState;
    /**
     * When set, the back key on the map opens the buy menu, and the last script variable is forced
     * to 1.
     */
    static boolean storyUnlocked;
    /**
     * Byte persisted in the settings record.
     */
    public static byte storyPurchased;
    /**
     * Blocks buying entry 0 of the buy menu a second time.
     */
    static boolean quadExpBought;
    /**
     * Selected entry of the buy menu, wrapping over buyMenuTexts.
     */
    private int buyMenuIndex;
    /**
     * While true, run() sleeps 100 ms per pass and skips input, updates and painting.
     */
    public static boolean purchaseScreenOpen;
    /**
     * Set when buying fails for lack of money and the story is unlocked. The next key on the popup
     * opens the money purchase.
     */
    private boolean moneyOfferPending;
    /**
     * Last constructed canvas.
     */
    public static PetGameCanvas instance;
    public static final byte[] offerCodes;
    /**
     * Buy menu entries; their index is the argument to setNextState: entry 0 → 1, 1 → 2, 2 → 3.
     */
    private final String[] buyMenuTexts;
    /**
     * Purchase screen that setNextState starts.
     */
    private GameCanvas smsCanvas;
    /**
     * Name of the actor found by checkInteraction. The select key looks it up to run its script.
     */
    String targetName;
    static int frameCounter;
    int npcIndex;

    static {
        // One help string whose "\n" characters become line breaks in wrapText.
        helpText = new String[]{" \n\n- 操作方法 -\n人物移动：\n    导航键 及 2,4,6,8键\n\n游戏菜单及确定： \n    左软键\n\n取消：\n    右软键\n 按“0”键查看任务提示。\n 在每个镇子精灵中心的商店处可以进行手动存档。\n宠物的最高魂阶为“炉火纯青”，当宠物魂阶达到“炉火纯青”后，不会再提升魂阶。\n\n关于\n发行商：示例传媒\n开发商:示例工作室。\n客服电话：000-00000000\n客服Email:service@mail.example\n"};
        questText = "暂无任务";
        String[] pauseMenu = {"继续游戏", "保存游戏", "读取游戏",
                "游戏设置", "返回主菜单"};
        menuLabels = new String[]{"音效："};
        String[] mainTabs = {"属性", "物品", "技能", "任务", "系统"};
        // Percentages for volumeLevel 0 to 4.
        volumeSteps = new byte[]{0, 25, 50, 75, 100};
        saveInfo = new String[2];
        saveSlotLabels = new String[]{"自动:", "记录:"};
        buyLabels = new String[]{"购买道具", "卖出道具"};
        shopTabs = new String[]{"商店", "仓库", "存储"};
        petActions = new String[]{"存入宠物", "取出宠物"};
        String[] buyOptions = {"购买", "说明", "取消"};
        String[] sellOptions = {"卖出", "说明", "取消"};
        String[] shopOptions = {"购买", "说明", "返回"};
        petMenuTexts = new String[]{"设为队长", "丢弃宠物"};
        itemMenuTexts = new String[]{"使用物品", "丢弃物品"};
        rankNames = new String[]{"初学乍练", "初窥门径", "略有小成",
                "驾轻就熟", "融会贯通", "心领神会",
                "炉火纯青"};
        // Loading sprite start: x -240 off the left edge, walking right 8 px per frame.
        loadingDirection = 0;
        loadingSpriteY = 50;
        loadingTick = 0;
        loadingSpriteX = -240;
        dialogSlideFrame = 0;
        portraitOnLeft = false;
        entities = new Vector(30);
        partyActors = new Vector(1);
        defeatedTrainers = new Vector(30);
        imageCache = new Hashtable();
        // Small system font used for all text.
        smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
        // Width of one CJK character. Labels use it as a unit, for example 240 - 2 * charWidth for
        // a two-character label at the right edge.
        charWidth = smallFont.charWidth('你');
        fontHeight = smallFont.getHeight();
        promoTexts = new String[]{"超越经典游戏《斗神》手游之作,气势磅礴的异界大陆,上演着属于英雄们的史诗传奇.五百余种装备与强化、镶嵌的完美结合,打造属于自己的史诗神装.极具挑战的战斗评价,丰富的英雄成就,续写属于自己的旷世传奇.",
                "超人气连连看闪亮登场！华丽的场景与爆炸效果,振奋背景音乐与连击音效。剧情模式、快速模式、趣味模式.另有多种游戏主题可供玩家任意选择,至尊达人快来连连看,挑战连连看的极限,争做连连看的至尊达人！",
                "魔幻游戏史诗巨作震撼登场！震撼的打斗效果、绚丽的技能特效、特色的自由连击、多系天赋发展、武器强化、宝石镶嵌等游戏玩法多种多样.“神”真的就是这个世界的主宰吗？让我们一步一步的解开这个神秘的世界！"};
        currentMapPath = "";
        confirmReturn = false;
        promoTitle = null;
        offerCodes = new byte[]{1, 15, 6, 3};
    }

    /**
     * 构造函数，初始化游戏主要数据并加载游戏资源
     */
    public PetGameCanvas(MIDlet midlet) {
        // 1 means no battle transition is in progress.
        battleTransition = 1;
        fadeProgress = 0;
        chapter = "";
        anyKeyPrompt = false;
        frameTick = 0;
        bgmFile = "/chengzhen.mid";
        introAnim = null;
        // previousScreen is static, so music starts here only when an earlier screen left it
        // non-zero.
        if (previousScreen != 0) {
            playMusic(1, volumeSteps[volumeLevel]);
        }
        frameTick = 0;
        paintSuspended = false;
        menuIndex = 0;
        promoImages = new Image[3];
        cgSprite = null;
        backdrop = null;
        storyStage = 0;
        storyTick = 0;
        enemyIndexFrame = 0;
        enemyIndex = 0;
        enemyFrame = 0;
        enemyAnim = 0;
        heroFrame = 0;
        heroSprite = null;
        animTick = 0;
        lastPetIndex = 0;
        spriteOffsets = new int[]{88, 95};
        buyMenuTexts = new String[]{"四倍经验", "金钱十万", "属性石"};
        // The script runner, battle screen and menu all keep a reference back to this canvas.
        scriptRunner = new ScriptRunner(this);
        battleScreen = new BattleScreen(this);
        menu = new Menu(this);
        // Play area is 176 x 208 at offset 32, 56 inside the 240 x 320 screen.
        marginLeft = 32;
        marginTop = 56;
        areaWidth = 176;
        areaHeight = 208;
        screenOrigin[0] = marginLeft;
        screenOrigin[1] = marginTop;
        spriteOffsets[0] += marginLeft;
        spriteOffsets[1] += marginTop;
        frameDelay = 50;
        // The game loop starts here. screenId stays -1 until it is set to 0 below, and neither
        // switch in run() or drawGame() handles -1.
        new Thread(this).start();
        // The four tables load before anything reads EnemyData, Monster or the item arrays.
        loadItemTable();
        loadSpriteTable();
        loadEnemyTable();
        loadSkillTable();
        introStage = 0;
        // Cutscene animation for introStage 3. Each name becomes one image of the sprite.
        introAnim = ActionSprite.loadImages("/action/cg_action.act", new String[]
                {
                        "cg_1",
                        "cg_2",
                        "cg_5",
                        "cg_6",
                        "cg_7"
                }, null);
        // Layer 0 is the cutscene background; layer 1 slides down over it in the first 106 frames.
        introLayers = new Image[2];
        introLayers[0] = loadImage("cg_3", 3, null);
        introLayers[1] = loadImage("cg_4", 3, null);
        introTitle = loadImage("cg_6l", 3, null);
        coverFront = loadImage("cg_2l", 3, null);
        coverBack = loadImage("cg_7l", 3, null);
        volumeImage = loadImage("yinliang", 3, null);
        frameTick = 0;
        bgmFile = "/mune.mid";
        // Starts at the first logo. advanceLogo moves on at frames 30 and 55.
        screenId = 0;
        introAction = 0;
        introFrame = 0;
        try {
            logoImage = Image.createImage("/logo/qqlogo.png");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        try {
            //打开购买记录存储
            RecordStore rs = RecordStore.openRecordStore("jlwg_sms", true);
            if (rs.getNumRecords() == 0) {
                //	尚无记录，使用默认值
                storyUnlocked = false;
                quadExpBought = false;
                storyPurchased = 0;
                rs.closeRecordStore();
            } else {
                byte[] buf = rs.getRecord(1);
                ByteArrayInputStream inputbs = new ByteArrayInputStream(buf);
                DataInputStream stream = new DataInputStream(inputbs);
                storyUnlocked = stream.readBoolean();
                quadExpBought = stream.readBoolean();
                storyPurchased = stream.readByte();
                // Stored as an int and narrowed to the 0 to 4 index.
                volumeLevel = (byte) stream.readInt();
                stream.close();
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        instance = this;
        smsCanvas = new GameCanvas();
        // The loading images are static and loaded only once per process.
        if (loadingImages == null) {
            loadingImages = new Image[1];
            loadingImages[0] = loadImage("loding", 3, null);
        }
        if (loadingAction == null) {
            loadingAction = ActionSprite.loadResource("/action/loding.act", loadingImages);
        }
        //检查是否已有 "crowd" 记录
        try {
            // The store is created if missing. Only whether it has a record counts, not what the
            // record holds.
            RecordStore rs = RecordStore.openRecordStore("crowd", true);
            if (rs.getNumRecords() <= 0) {
                gameCleared = false;
            } else {
                gameCleared = true;
            }
            rs.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the canvas loses the display. It shows the "any key" message and closes the
     * music player if sound is on.
     */
    protected final void hideNotify() {
        //失去焦点时，关闭声音播放
        anyKeyPrompt = true;
        if (volumeLevel != 0) {
            if (audioPlayer != null) {
                audioPlayer.close();
                audioPlayer = null;
            }
        }

    }

    /**
     * Coming back after confirming the network link ends the application.
     */
    protected final void showNotify() {
        if (confirmConnect) {
            GameMidlet.gameExit();
        }
    }

    /**
     * 从数据文件中加载道具相关数据
     */
    private void loadItemTable() {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(this.getClass().getResourceAsStream("/item.tbd"));
            itemKindCount = stream.readInt();
            itemMatrix = new short[itemKindCount][itemStatCount];
            itemNames = new String[itemKindCount];
            itemDescriptions = new String[itemKindCount];
            // These arrays take the item count as their size, so shop rows and pet records share
            // the item index range.
            petLevels = new int [itemKindCount];
            petExps = new int [itemKindCount];
            shopItemIds = new byte [itemKindCount];
            shopPrices = new int [itemKindCount];

            for (int n = 0; n < itemKindCount; n++) {
                itemMatrix[n][0] = stream.readShort();	        //Item ID
                itemNames[n] = stream.readUTF();					        //Item name
                for (int i = 1; i < itemStatCount; i++) {
                    itemMatrix[n][i] = stream.readShort();	    //Item attribute values
                }
                itemDescriptions[n] = stream.readUTF();		        //Item description
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 从 /sprite.tbd 读取精灵表
    private void loadSpriteTable() {
        DataInputStream dis = null;
        try {
            int count = (dis = new DataInputStream(getClass()
                    .getResourceAsStream("/sprite.tbd"))).readInt();

            frameData = new short[count];
            Actor.spriteNames = new String[count];
            Actor.imageTable = new String[count];
            Actor.scriptTable = new String[count];
            Actor.kindTable = new byte[count];

            for (int index = 0; index < count; ++index) {
                frameData[index] = dis.readShort();
                Actor.spriteNames[index] = dis.readUTF();
                Actor.imageTable[index] = dis.readUTF();
                Actor.scriptTable[index] = dis.readUTF();
                Actor.kindTable[index] = dis.readByte();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    // 从 /enemy.tbd 读取敌人表
    private void loadEnemyTable() {
        DataInputStream dis = null;
        try {
            // The count is stored in EnemyData.speciesCount and also sizes the table, in one
            // expression.
            enemyTable = new int[EnemyData.speciesCount = (dis = new DataInputStream(
                    getClass().getResourceAsStream("/enemy.tbd"))).readInt()][enemyStatCount];

            EnemyData.names = new String[EnemyData.speciesCount];
            EnemyData.actionNames = new String[EnemyData.speciesCount];
            EnemyData.actionArgs = new String[EnemyData.speciesCount];
            EnemyData.descriptions = new String[EnemyData.speciesCount];
            for (int index = 0; index < EnemyData.speciesCount; ++index) {
                enemyTable[index][0] = dis.readInt();
                EnemyData.names[index] = dis.readUTF();
                for (int column = 1; column < enemyStatCount; ++column) {
                    enemyTable[index][column] = dis.readInt();
                }
                EnemyData.descriptions[index] = dis.readUTF();
                // The action name and the ';'-separated arguments are later turned into a sprite
                // by loadActionSprite.
                EnemyData.actionNames[index] = dis.readUTF();
                EnemyData.actionArgs[index] = dis.readUTF();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 操作完成后关闭流
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    // 从 /skill.tbd 读取技能表
    private void loadSkillTable() {
        DataInputStream dis = null;
        try {
            // The count goes into Monster.skillCount and sizes BattleScreen.skillTable.
            BattleScreen.skillTable = new short[Monster.skillCount = (dis = new DataInputStream(
                    getClass().getResourceAsStream("/skill.tbd"))).readInt()][skillStatCount];

            Monster.names = new String[Monster.skillCount];
            Monster.descriptions = new String[Monster.skillCount];
            Monster.actionNames = new String[Monster.skillCount];
            Monster.actionArgs = new String[Monster.skillCount];
            for (int index = 0; index < Monster.skillCount; ++index) {
                BattleScreen.skillTable[index][0] = dis.readShort();
                Monster.names[index] = dis.readUTF();
                for (int column = 1; column < skillStatCount; ++column) {
                    BattleScreen.skillTable[index][column] = dis.readShort();
                }
                Monster.descriptions[index] = dis.readUTF();
                Monster.actionNames[index] = dis.readUTF();
                Monster.actionArgs[index] = dis.readUTF();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 操作完成后关闭流
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Drops every intro asset and resets the cutscene counters, so startIntro loads fresh title
     * art.
     */
    private void clearResources() {
        introAnim = null;
        introLayers = null;
        introTitle = null;
        coverFront = null;
        coverBack = null;
        coverAnim = null;

        frameTick = 0;
        introAction = 0;
        introFrame = 0;
    }

    /**
     * Frees the title animation and cover before a scene loads. startIntro reloads them if the
     * title is shown again.
     */
    private void releaseCgAssets() {
        this.titleStep = 0;
        this.titleFrame = 0;

        if (coverAnim != null) {
            // Clearing the images lets them be collected even if something still holds the sprite.
            coverAnim.images = null;
            this.coverAnim = null;
        }

        if (coverBack != null) {
            this.coverBack = null;
        }
    }

    /**
     * Opens the title screen: it loads any title asset that is null, frees the cutscene animation,
     * restarts the title animation and the menu music, and sets screenId 1.
     */
    public final void startIntro() {
        this.titleStep = 0;
        this.titleFrame = 0;

        bgmFile = "/mune.mid";

        // Action layout used by drawTitleScreen: actions 0 to 2 are the opening, and actions 3
        // onward mark the menu entries.
        if (coverAnim == null) {
            this.coverAnim = ActionSprite.loadImages(
                    "/action/cg_jingling1.act", new String[]{"cg_3l", "cg_4l",
                            "cg_5l", "cg_6l", "cg_8l", "ui_kaishi", "cg_10l"}, null);
        }

        if (coverBack == null) {
            this.coverBack = loadImage("cg_7l", 3, null);
        }

        if (volumeImage == null) {
            volumeImage = loadImage("yinliang", 3, null);
        }

        if (frameTile == null) {
            frameTile = loadImage("duihuakuang", 3, null);
        }

        if (this.introAnim != null) {
            this.introAnim.images = null;
            this.introAnim = null;
        }

        playMusic(1, volumeSteps[volumeLevel]);
        frameTick = 0;
        paintSuspended = false;

        menuIndex = 0;

        screenId = 1;
    }

    /**
     * Leaves the title and loads a scene. The saved path loads from the slot numbered partnerPet;
     * the new path first gives the script a new line buffer.
     */
    private void restartScene(boolean loadSaved, int partnerPet) {
        releaseCgAssets();
        this.paintSuspended = false;
        // -1 keeps both the update and draw switches idle while the scene loads on this thread.
        screenId = -1;
        GameUtil.collectGarbage();

        if (loadSaved) {
            this.loadScene(loadSaved, partnerPet);
        } else {
            ScriptRunner.lines = new Vector<>(90);

            ScriptRunner.state = 5;
            this.textScroll = 0;
            this.textAtEnd = false;

            loadScene(false, partnerPet);
            frameTick = 0;
        }
    }

    /**
     * Builds a scene from the start. It empties the party and bag, zeroes every script variable
     * and runs the script until it goes idle. After that it plays the new-game story or reads the
     * save slot numbered partnerPet, and opens the map.
     */
    private void loadScene(boolean loadSaved, int partnerPet) {
        confirmReturn = false;
        frameTick = 0;
        this.scriptRunner.loadingSave = loadSaved;

        (player = new Actor(0)).mode = 0;

        if (petList != null) {
            // The count is read once because each removeAt(0) shrinks the list.
            int count = petList.getCount();

            for (int i = 0; i < count; ++i) {
                petList.removeAt(0);
            }
        }

        if (itemBag != null) {
            // ItemBag.size drops with each removal, so it is copied first.
            int count = ItemBag.size;
            for (int j = 0; j < count; ++j) {
                itemBag.removeAt(0);
            }
        }

        petSlots = null;
        // Pet storage has 15 places. loadStoredPets fills it again when a slot is loaded.
        petSlots = new Pet[15];
        petList = EntityList.getInstance();
        itemBag = ItemBag.getInstance();

        ScriptRunner scriptRunner = this.scriptRunner;
        ScriptRunner.lines = new Vector<>(100);
        // Every script variable is reset so nothing from a previous game is kept.
        for (int i = 0; i < ScriptRunner.varValues.length; ++i) {
            ScriptRunner.varValues[i] = 0;
        }
        // State 3 runs the script; state 5 means idle and waiting for the player.
        ScriptRunner.state = 3;

        // 执行脚本直到进入状态 5
        while (ScriptRunner.state != 5) {
            scriptRunner.runNext();
        }

        if (!loadSaved) {
            loadResources();
        } else {
            // partnerPet is the slot number here. Slot 0 skips the stored pets.
            loadGame(partnerPet);

            if (partnerPet != 0) {
                loadStoredPets();
            }
        }

        screenId = 10;

        // The script sees the money loaded from the save or reset by the new game.
        ScriptRunner.setVar("money", this.scriptRunner.game.money);
        ScriptRunner.setVar("height", 1);
        ScriptRunner.setVar("LR", 1);
    }

    /**
     * Called once per frame in screen 0. Frame 30 (about 1.5 s at 50 ms per frame) shows the
     * second logo; frame 55 moves to the music prompt and loads the title animation.
     */
    private void advanceLogo() {
        ++frameTick;
        if (introStage < 3) {

            if (frameTick == 30) {
                introStage = 1;
                logoImage = null;

                try {
                    logoImage = Image.createImage("/logo/cplogo.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                if (frameTick == 55) {
                    introStage = 2;
                    logoImage = null;

                    coverAnim = ActionSprite.loadImages(
                            "/action/cg_jingling1.act",
                            new String[]{"cg_3l", "cg_4l", "cg_5l",
                                    "cg_6l", "cg_8l", "ui_kaishi", "cg_10l"},
                            null);
                }
            }
        }
    }

    /**
     * Game loop, one pass per frame: input, overlay scroll, script step, actor updates while on
     * the map, per-screen timers, flash and shake counters, repaint, then a sleep up to
     * frameDelay.
     */
    public final void run() {
        while (!this.quitting) {
            // While the purchase screen is open, the loop only sleeps in 100 ms steps.
            if (purchaseScreenOpen) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            if (this.quitting) {
                break;
            }

            // Key handling comes first so this frame's updates see the new flags.
            handleInput();

            long frameStart = System.currentTimeMillis();

            PetGameCanvas self = this;

            if (this.overlay != null) {
                self.overlay.scrollStep();
            }

            // Only the loading, battle and map screens step the script each frame.
            switch (screenId) {
                case 2:
                case 9:
                case 10:
                    self.scriptRunner.runNext();
                    break;
                default:
                    break;
            }

            // Actor updates run only outside a battle transition and only on screens 10 to 112.
            if (self.battleTransition == 1 && screenId > 9 && screenId < 113) {
                if (screenId == 10) {
                    // 被打败超过 50 秒的训练师重新开始巡视
                    for (int i = 0; i < defeatedTrainers.size(); ++i) {
                        Actor trainer = (Actor) defeatedTrainers.elementAt(i);
                        long startTime = trainer.finishTime;
                        long age = System.currentTimeMillis() - startTime;
                        // Whole seconds are compared: 50999 ms gives 50 and waits, 51000 ms gives
                        // 51 and the trainer starts patrolling again.
                        if (age / 1000L > 50L) {
                            trainer.mode = 1;

                            defeatedTrainers.removeElementAt(i);
                            --i;
                        }
                    }
                }

                // On the map frameTick cycles 0, 1, 2, 3.
                frameTick = (frameTick < 3) ? frameTick + 1 : 0;
                for (int i = 0; i < entities.size(); ++i) {
                    Actor actor = (Actor) entities.elementAt(i);

                    actor.showsBubble = false;
                }
                // The player walks only while the script is idle, input is free and the player is
                // not in mode 4. The first held key wins, in the order up, right, left, down.
                if (screenId == 10 && ScriptRunner.state == 5) {
                    if ((!inputLocked) && (player != null) && (player.mode != 4)) {
                        if (upHeld) {
                            self.movePlayer(0);
                        } else if (rightHeld) {
                            self.movePlayer(3);
                        } else if (leftHeld) {
                            self.movePlayer(2);
                        } else if (downHeld) {
                            self.movePlayer(1);
                        }
                    }
                }

                for (int i = 0; i < entities.size(); ++i) {
                    Actor actor = (Actor) entities.elementAt(i);
                    if (actor.active) {
                        // A scripted walk lasts duration frames. Mode 0 actors go through
                        // movePlayer so triggers and the camera follow; other actors step only
                        // when canMoveTo allows it.
                        if (actor.elapsed++ < actor.duration) {
                            if (actor.mode == 0) {
                                self.movePlayer(actor.heading);

                            } else {
                                actor.turnTo(actor.heading);
                                if (self.canMoveTo(actor)) {
                                    actor.applyMove();

                                }
                            }
                        } else {
                            actor.active = false;
                            if (Actor.pendingSkip) {
                                Actor.pendingSkip = false;
                            }
                            // A script waiting for this actor resumes when its walk ends.
                            if (actor.name.equals(self.waitActorName)) {
                                ScriptRunner.state = 3;
                            }
                        }
                    } else {

                        // Patrol for mode 1 actors that are not locked. While a script runs they
                        // wander. When the script is idle and the player is in sight and near,
                        // they step and turn to face the player once every waitMax + 1 frames.
                        if ((actor.mode == 1) && (!actor.locked)
                                && (screenId == 10)) {

                            boolean wander = false;

                            if (ScriptRunner.state != 5) {
                                wander = true;
                            } else {
                                if (actor.canSee(player)) {
                                    if (actor.isNear(player)) {
                                        if (actor.waitCount >= actor.waitMax) {
                                            actor.waitCount = 0;
                                            // The target point is the player's centre plus the
                                            // camera offset.
                                            actor.faceToward(player.x + cameraX
                                                    + player.width / 2, player.y
                                                    + cameraY + player.height / 2);
                                        } else {
                                            actor.waitCount++;
                                        }
                                        self.stepOrTurn(actor);
                                    } else {
                                        wander = true;
                                    }
                                } else {
                                    wander = true;
                                }
                            }
                            if (wander) {
                                if (self.canMoveTo(actor)) {
                                    // A draw of 0 turns the actor to a random direction instead of
                                    // stepping.
                                    if (GameUtil.randomRange(0, 10) == 0) {
                                        actor.turnTo(GameUtil.randomRange(0, 4));
                                    } else {
                                        self.stepOrTurn(actor);
                                    }
                                } else {
                                    self.stepOrTurn(actor);
                                }
                            }
                        }
                        // Mode 6 actors walk stepLimit steps, then turn at random and count again.
                        if ((actor.mode == 6) && (actor.stepLimit > 0) && (self.canMoveTo(actor))) {
                            self.stepOrTurn(actor);
                            actor.stepCount += 1;
                            if (actor.stepCount >= actor.stepLimit) {
                                actor.stepCount = 0;
                                randomTurn(actor, 4);
                            }
                        }
                    }
                    if ((actor.showsBubble) && (actor.mode != 4)) {
                        actor.showBubble(actor.label);
                    } else {
                        actor.showBubble(actor.label);
                    }
                    // Once the challenger's script finishes, or an actor has no script, the
                    // closing bars start: battleTransition 0 makes drawGame close the screen and
                    // then open the battle.
                    if ((self.trainerBattle)
                            && (((actor.script == null)
                            || (ScriptRunner.state == 5)))) {
                        self.battleTransition = 0;
                        BattleScreen.battleMode = 0;
                        self.battleScreen.setTrainer(self.challenger);
                        break;
                    }
                }
            }

            switch (screenId) {
                case 0:
                    self.advanceLogo();
                    break;
                case 1:
                    // The title screen counts frames without a limit.
                    autoSaveAllowed = true;
                    ++frameTick;
                    break;
                case 2:
                    // The loading screen counts 0 to 13.
                    frameTick = (frameTick < 13) ? frameTick + 1 : 0;
                    break;
                case 5:
                    autoSaveAllowed = false;
                    break;
                case 7:
                    if (screenId == 7 && self.dialogTick++ > 3) {
                        self.dialogTick = 0;
                    }
                    break;
                case 8:
                    // Adds the frame time in milliseconds, counting 50 when frameDelay is 1. With
                    // popupTime 2000 and frameDelay 50 the popup closes after 40 frames.
                    self.popupElapsed += (frameDelay == 1) ? frameDelay * 50 : frameDelay;
                    if ((self.popupTime > 0) && (self.popupElapsed >= self.popupTime)) {
                        self.updateScreenState();
                    }
                    break;
                case 9:
                    autoSaveAllowed = false;
                    self.battleScreen.tick();
                    break;
                case 10:
                    autoSaveAllowed = true;
                    break;
                case 11:
                    // 按 panStep 的步长滚动镜头，直到剩余偏移为零
                    if ((self.panX == 0) && (self.panY == 0)) {
                        if (!Actor.pendingSkip) {
                            ScriptRunner.state = 3;
                        } else {
                            Actor.pendingSkip = false;
                        }
                        screenId = 10;
                        break;
                    }
                    // Moves the camera by panStep while at least that much pan remains, then by
                    // the remainder. If the map edge is hit, the camera is clamped and the pan is
                    // dropped. For example panX 20 with step 8 moves 8, 8, then 4.
                    if (self.panX > 0) {
                        if (self.panX >= self.panStep) {
                            self.panX -= self.panStep;
                            cameraX -= self.panStep;
                            // 240 - pixelWidth is the most negative scroll that still fills the
                            // screen.
                            if (cameraX < 240 - self.mapView.pixelWidth) {
                                cameraX = 240 - self.mapView.pixelWidth;
                                self.panX = 0;
                            }
                        } else {
                            cameraX -= self.panX;
                            self.panX = 0;
                        }
                    }
                    if (self.panX < 0) {
                        if (self.panX <= -self.panStep) {
                            self.panX += self.panStep;
                            cameraX += self.panStep;
                            if (cameraX > 0) {
                                cameraX = 0;
                                self.panX = 0;
                            }
                        } else {
                            // Here panX is negative and smaller than a step, so subtracting it
                            // adds what is left.
                            cameraX -= self.panX;
                            self.panX = 0;
                        }
                    }
                    if (self.panY > 0) {
                        if (self.panY >= self.panStep) {
                            self.panY -= self.panStep;
                            cameraY -= self.panStep;
                            // 320 - pixelHeight is the most negative vertical scroll.
                            if (cameraY < 320 - self.mapView.pixelHeight) {
                                cameraY = 320 - self.mapView.pixelHeight;
                                self.panY = 0;
                            }
                        } else {
                            cameraY -= self.panY;
                            self.panY = 0;
                        }
                    }
                    if (self.panY < 0) {
                        if (self.panY <= -self.panStep) {
                            self.panY += self.panStep;
                            cameraY += self.panStep;
                            if (cameraY > 0) {
                                cameraY = 0;
                                self.panY = 0;
                            }
                            // This break leaves the switch, so the remainder lines below run only
                            // for the last short step.
                            break;
                        }
                        cameraY -= self.panY;
                        self.panY = 0;
                    }
                    break;
                case 15:
                    // In screen 15, sceneCounter steps every 200 ms.
                    if (System.currentTimeMillis() - self.lastTickTime >= 200L) {
                        sceneCounter = (++sceneCounter % 4);
                        self.lastTickTime = System.currentTimeMillis();
                    }
                    break;
                default:
                    break;
            }

            // flashCounter steps every 150 ms on every screen.
            if (System.currentTimeMillis() - self.lastFlashTime >= 150L) {
                flashCounter = (++flashCounter % 4);
                self.lastFlashTime = System.currentTimeMillis();
            }

            // Shake lasts as many frames as mapView.shakeTimer held when shaking was set.
            if (self.shaking) {
                if (self.mapView.shakeTimer > 0) {
                    --self.mapView.shakeTimer;
                } else {
                    self.shaking = false;
                }
            }
            if (self.blink) {
                if (self.blinkTimer > 0) {
                    self.blinkTimer -= 1;
                } else {
                    self.blink = false;
                    self.blinkColor = 0;
                }
            }

            // Repaints and waits for the paint to finish, so update and draw never overlap.
            refresh();

            // 补足每帧的最小时长
            long frameTime = System.currentTimeMillis() - frameStart;

            // Sleeps out the rest of the frame; a 20 ms frame with a 50 ms delay sleeps 30 ms.
            if (frameTime < self.frameDelay) {
                try {
                    Thread.sleep(self.frameDelay - frameTime);
                } catch (Exception e) {
                }
            }
        }

        // Reached only after quitting was set.
        GameMidlet.gameExit();
    }

    /**
     * Draws the text four times, one pixel left, right, up and down, in the outline colour, then
     * once in the text colour on top. It leaves the clip set to the text box.
     */
    private static void drawOutlinedLabel(Graphics graphics, String text, int x, int y,
                                          int outlineColor, int textColor) {

        graphics.setClip(x - 1, y - 1, smallFont.stringWidth(text),
                fontHeight);
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, GameUtil.anchor);
    }

    /**
     * Draws the title screen. An exit or network prompt replaces it; otherwise it draws the cover,
     * plays the three opening animation actions, then marks the selected entry and animates the
     * icon in the corner.
     */
    private void drawTitleScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        graphics.setColor(16777215);
        try {
            this.moreGamesIcon = Image.createImage("/logo/1.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        PetGameCanvas self = this;
        if (self.confirmExit) {
            graphics.drawString("是否退出游戏", 120, 160, 17);
            graphics.drawString("确定", 0, 318, 36);
            graphics.drawString("取消", 240, 318, 40);
        } else if (self.confirmConnect) {
            graphics.drawString("连接网络需关闭", 120, 160, 17);
            graphics.drawString("游戏,是否连接？", 120, 160 + fontHeight + 2, 17);
            graphics.drawString("确定", 0, 318, 36);
            graphics.drawString("取消", 240, 318, 40);
        } else {
            graphics.drawImage(self.coverBack, 0, 0, 0);
            // Each frame shows the next step. When a step passes stepCount - 1 the next action
            // starts, and after action 2 the menu frame stays up.
            if (self.titleStep < 3) {
                self.coverAnim.drawActionFrame(graphics, this.titleStep, self.titleFrame,
                        114, 160, false);
                self.titleFrame += 1;
                if (self.titleFrame > self.coverAnim.actions[self.titleStep].stepCount - 1) {
                    self.titleStep += 1;
                    self.titleFrame = 0;
                }
            } else {
                self.coverAnim.drawActionFrame(graphics, this.menuIndex + 3, 0, 114, 160, false);
            }
            iconTimer += 1;
            if (iconTimer > 100) {
                iconTimer = 0;
            }
            // The icon frame advances on odd timer values, about every other frame, and wraps from
            // 6 to 1.
            if (iconTimer % 2 == 1) {
                iconFrame += 1;
            }
            if (iconFrame > 6) {
                iconFrame = 1;
            }
            // Shows one 33-px cell of the strip: iconFrame 1 draws the image at x 207 (first
            // cell), iconFrame 2 at 174 (second cell), and so on.
            graphics.setClip(207, 285, 33, 35);
            graphics.drawImage(self.moreGamesIcon, 240 - iconFrame * 33, 285, 0);
        }
    }

    /**
     * Draws the promotion screen: a picture for the chosen entry, its text scrolling up through a
     * clipped box, animated arrows and the soft key labels.
     */
    private void drawAdScreen(Graphics graphics) {
        moreGamesTimer += 1;
        if (moreGamesTimer > 50) {
            moreGamesTimer = 0;
        }

        for (int i = 0; i < this.promoImages.length; i++) {
            try {
                promoImages[i] = Image.createImage("/logo/tuijian_" + i + ".png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The scroll restarts once it passes about 18 px for every 10 characters; a 100-character
        // text resets after 181.
        moreGamesScrollY += 2;
        if (moreGamesScrollY > promoTexts[moreGamesIndex].length() / 10 * 18 + 1) {
            moreGamesScrollY = -220;
        }
        PetGameCanvas self = this;
        // Wrapped again each frame from the text of the selected entry.
        self.promoLines = wrapText(promoTexts[moreGamesIndex], 160);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16711680);
        graphics.setFont(smallFont);
        graphics.setClip(40, 130, 164, 160);

        for (int i = 0; i < self.promoLines.length; i++) {

            // Line i sits at i * (fontHeight + 2) + 30 before the scroll offset is taken off.
            int y = i * (fontHeight + 2) + 30;

            graphics.drawString(self.promoLines[i], 40, y - moreGamesScrollY, 20);
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.drawString("免费下载", 0, 318, 36);
        graphics.setColor(16777215);
        // (timer mod 3) << 1 moves both arrows 0, 2 or 4 px toward the edges.
        graphics.drawString("<<", 15 + (moreGamesTimer % 3 << 1), 180, 0);
        graphics.drawString(">>",
                225 - smallFont.stringWidth(">>") - (moreGamesTimer % 3 << 1),
                180, 0);

        if (moreGamesFromMenu) {
            graphics.drawString("返回", 240, 318, 40);
        } else {
            graphics.drawString("退出", 240, 318, 40);
        }
        graphics.setColor(0);
        // The picture is cut to a 128 x 110 box above the text.
        graphics.fillRect(56, 10, 128, 110);
        graphics.setClip(56, 10, 128, 110);
        graphics.drawImage(self.promoImages[moreGamesIndex], 56, 10, 0);
    }

    // per-frame key handling, dispatched on the current screen state
    private void handleInput() {
        // Returns at once unless KeyState reports a pending press, so no branch below runs on idle
        // frames.
        if (!KeyState.consumePressed(false)) {
            return;
        }
        l1: switch (screenId) {
            case 0:
                // Stage 4: any key leaves the intro and opens the title.
                if (introStage == 4) {
                    clearResources();
                    startIntro();
                    return;
                }
                if (introStage == 3) {
                    // In the cutscene the back key skips straight to the cover.
                    if (isBackPressed()) {
                        introStage = 4;
                        return;
                    }
                    break;
                }
                // Music prompt: back turns sound off; select turns it on at level 2 (50 %) unless
                // a level is already set.
                if (introStage == 2) {
                    if (isBackPressed()) {
                        volumeLevel = 0;
                        introStage = 3;
                        return;
                    }
                    if (isSelectPressed()) {
                        if (volumeLevel == 0) {
                            volumeLevel = 2;
                        }
                        introStage = 3;
                        return;
                    }
                }
                break;
            case 1:
                // Exit prompt: confirm opens the promotion screen. There the back key quits,
                // because moreGamesFromMenu is still false.
                if (confirmExit) {
                    if (KeyState.consumeKey(9, true)) {
                        screenId = 22;
                        return;
                    }
                    if (KeyState.consumeKey(10, true)) {
                        confirmExit = false;
                        return;
                    }
                    break;
                }
                // Network prompt: confirm stops the loop and the music and opens the app property
                // URL.
                if (confirmConnect) {
                    if (KeyState.consumeKey(9, true)) {
                        confirmConnect = false;
                        quitting = true;
                        stopAudio();
                        openGameCenter();
                        return;
                    }
                    if (KeyState.consumeKey(10, true)) {
                        confirmConnect = false;
                        return;
                    }
                    break;
                }
                // Menu keys work only after the three opening actions. Left and right wrap over
                // the seven entries.
                if (titleStep >= 3) {
                    if (isLeftPressed()) {
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = 6;
                        }
                    } else if (isRightPressed()) {
                        menuIndex++;
                        if (menuIndex > 6) {
                            menuIndex = 0;
                        }
                    }
                    if (isSelectPressed()) {
                        switch (menuIndex) {
                            case 0:
                                // Entry 0 starts a new game: not from a save, slot 0.
                                restartScene(false, 0);
                                break;
                            case 1:
                                loadSaveSlots();
                                break;
                            case 2:
                                // Entry 2 opens the bonus screen only when the game has been
                                // cleared.
                                if (!gameCleared) {
                                    scriptRunner.showDialog("通关后开启", 2000, true, false);
                                    break;
                                }
                                stopAudio();
                                screenId = 20;
                                bonusScreen = new MenuScreen();
                                break;
                            case 3:
                                openSoundSettings();
                                break;
                            case 4:
                                confirmConnect = true;
                                break;
                            case 5:
                                // The help screen remembers the title as its return screen and
                                // starts its auto-scroll from the top.
                                helpLines = wrapText(helpText[0], 180);
                                textScroll = 0;
                                textAtEnd = false;
                                previousScreen = screenId;
                                screenId = 3;
                                break;
                            case 6:
                                confirmExit = true;
                                break;
                            default:
                                break;
                        }
                    }
                    // The back key on the title opens the promotion screen, marked so that leaving
                    // returns to the title.
                    if (isBackPressed()) {
                        moreGamesFromMenu = true;
                        screenId = 22;
                        return;
                    }
                }
                break;
            case 3:
                handleKey();
                return;
            case 4:
                return;
            case 5:
                saveList.update();
                if (isBackPressed()) {
                    saveList = null;
                    screenId = previousScreen;
                    return;
                }
                break;
            case 6:
                // The pet menu takes keys directly unless its pop-up list is open; back closes
                // that list.
                if (popupMenu == null) {
                    handleMenuInput();
                    return;
                }
                popupMenu.update();
                if (isBackPressed()) {
                    popupMenu = null;
                    return;
                }
                break;
            case 7:
                // Dialog: the first key shows the rest of the current two lines at once. The next
                // key turns to the next two lines or closes the dialog. With 5 lines, dialogIndex
                // goes 0, 2, 4, and at 4 the next key closes.
                if (isAnyActionPressed()) {
                    if (!needScroll) {
                        needScroll = true;
                        if (talkLines.length - this.dialogIndex >= 2) {
                            this.linesShown = 2;
                            return;
                        }
                        this.linesShown = 1;
                        return;
                    }
                    if (this.dialogIndex < talkLines.length - 2) {
                        needScroll = false;
                        this.dialogIndex += 2;
                        this.linesShown = 0;
                        charIndex = 0;
                        return;
                    }
                    // A dialog opened from battle returns to battle, otherwise to the map, and the
                    // script resumes unless it is idle.
                    if (previousScreen == 9) {
                        previousScreen = 7;
                        if (ScriptRunner.state != 5) {
                            ScriptRunner.setState(3);
                        }
                        screenId = 9;
                        System.gc();
                        return;
                    }
                    previousScreen = 7;
                    if (ScriptRunner.state != 5) {
                        ScriptRunner.setState(3);
                    }
                    screenId = 10;
                    System.gc();
                    return;
                }
                break;
            case 8:
                // Any key closes a popup that has no time limit. A pending lack-of-money offer
                // then opens the money purchase.
                if (KeyState.consumePressed(true)) {
                    if (popupTime <= 0) {
                        updateScreenState();
                    }
                    if (moneyOfferPending) {
                        moneyOfferPending = false;
                        setNextState(2);
                        return;
                    }
                }
                break;
            case 9:
                battleScreen.update();
                return;
            case 10:
                // Back skips the text part of the new-game story and starts the hero's arrival.
                if (storyRunning && storyStage == 0 && isBackPressed()) {
                    storyTick = 0;
                    storyStage = 1;
                }
                // Map keys work only while the script is idle and a map is loaded. Direction keys
                // turn the player and set the held flags that run() uses to walk.
                if (ScriptRunner.state == 5 && mapView != null) {
                    if (isUpPressed()) {
                        player.turnTo(0);
                        upHeld = true;
                    }
                    if (isDownPressed()) {
                        player.turnTo(1);
                        downHeld = true;
                    }
                    if (isLeftPressed()) {
                        player.turnTo(2);
                        leftHeld = true;
                    }
                    if (isRightPressed()) {
                        player.turnTo(3);
                        rightHeld = true;
                    }
                    // The confirm key opens the pet menu only when the party has a pet; otherwise
                    // it shows a message unless the story plays.
                    if (isConfirmPressed()) {
                        if (petList.getCount() > 0) {
                            petMenuLocked = false;
                        } else {
                            petMenuLocked = true;
                        }
                        if (!petMenuLocked) {
                            loadMenuAssets();
                            screenId = 6;
                            return;
                        }
                        if (petList.getCount() <= 0 && !storyRunning) {
                            scriptRunner.showDialog("没有宠物,菜单未开启!", 3000, false, false);
                            return;
                        }
                        break;
                    }
                    // Select talks to the actor in front. If that actor has a script, it turns to
                    // face the player (direction ^ 1 flips 0 and 1, and 2 and 3) and its script
                    // starts when no battle transition is running.
                    if (isSelectPressed()) {
                        checkInteraction(player);
                        if (isBlocked) {
                            Actor target;
                            if ((target = ScriptRunner.findActor(targetName)) != null && target.script != null) {
                                if (ScriptRunner.state == 5 && target.kind != 23) {
                                    target.turnTo(player.direction ^ 1);
                                }
                                if (battleTransition == 1) {
                                    scriptRunner.loadScript(target.script);
                                }
                            }
                            isBlocked = false;
                        }
                    }
                    // With the story unlocked, the back key opens the buy menu and remembers the
                    // map as the return screen.
                    if (isBackPressed() && storyUnlocked) {
                        previousScreen = screenId;
                        screenId = 27;
                    }
                    // Key 11 runs the hint script unless a trainer battle is pending.
                    if (!trainerBattle && KeyState.consumeKey(11, true)) {
                        scriptRunner.loadScript("suggest.s");
                        return;
                    }
                }
                break;
            case 12:
                // sound setup: soft key declines, fire enables, directions change the volume
                if (isBackPressed()) {
                    optionsMenu = null;
                    // previousScreen 0 or -1 means the first-launch music prompt. Back there
                    // restarts the logos with sound off; from the pet menu or the title it only
                    // returns.
                    if (previousScreen != 0 && previousScreen != -1) {
                        if (previousScreen == 6) {
                            returnToPetMenu();
                        } else if (previousScreen == 1) {
                            previousScreen = 12;
                            screenId = 1;
                        }
                    } else {
                        frameTick = 0;
                        previousScreen = 12;
                        screenId = 0;
                        introStage = 0;
                    }
                }
                if (isSelectPressed()) {
                    optionsMenu = null;
                    if (previousScreen != 0 && previousScreen != -1) {
                        if (previousScreen == 6) {
                            returnToPetMenu();
                        } else if (previousScreen == 1) {
                            previousScreen = 12;
                            screenId = 1;
                        }
                    } else {
                        // Accepting the first-launch prompt sets level 2 (50 %), starts the music
                        // and jumps to the second logo.
                        volumeLevel = 2;
                        playMusic(1, 50);
                        frameTick = 0;
                        previousScreen = 12;
                        screenId = 0;
                        introStage = 1;
                    }
                }
                // Raising the volume from 4 wraps to 0 and closes the player; from 0 it goes to 1
                // and opens the music at 25 %. Otherwise the running player restarts at the new
                // level. The first-launch prompt is excluded.
                if ((isRightPressed() || isUpPressed()) && previousScreen != 0) {
                    if (volumeLevel < 4) {
                        if (++volumeLevel == 1) {
                            playMusic(1, 25);
                        } else {
                            audioPlayer.stop();
                            audioPlayer.setVolume(volumeSteps[volumeLevel]);
                            audioPlayer.play();
                        }
                    } else {
                        volumeLevel = 0;
                        audioPlayer.close();
                        audioPlayer = null;
                    }
                    saveSettings();
                }
                // Lowering the volume mirrors this: 1 to 0 closes the player, and 0 wraps to 4 and
                // starts the music at 100 %.
                if (!isLeftPressed() && !isDownPressed() || previousScreen == 0) {
                    break;
                }
                if (volumeLevel > 0) {
                    if (--volumeLevel > 0) {
                        audioPlayer.stop();
                        audioPlayer.setVolume(volumeSteps[volumeLevel]);
                        audioPlayer.play();
                    } else {
                        audioPlayer.close();
                        audioPlayer = null;
                    }
                } else {
                    volumeLevel = 4;
                    playMusic(1, 100);
                }
                // Every volume change is written to the settings record straight away.
                saveSettings();
                return;
            case 14:
                updateStoryScreen();
                return;
            case 15:
                updateStoryScreen();
                return;
            case 16:
                // Shop: kind -1 is the tab list and kinds 0 and 1 are the item and pet lists. Back
                // goes up one level each time.
                switch (menu.kind) {
                    case -1:
                        menu.tabMenu.update();
                        if (isBackPressed()) {
                            menu.tabMenu = null;
                            screenId = 10;
                            return;
                        }
                        break;
                    case 0:
                        menu.itemMenu.update();
                        if (isBackPressed()) {
                            menu.itemMenu = null;
                            menu.openTabMenu();
                            menu.kind = -1;
                            return;
                        }
                        break;
                    case 1:
                        menu.itemMenu.update();
                        if (isBackPressed()) {
                            menu.itemMenu = null;
                            menu.openTabMenu();
                            menu.kind = -1;
                            return;
                        }
                        break;
                    default:
                        return;
                }
                break;
            case 17:
                ((ListMenu) null).update();
                if (isBackPressed()) {
                    menu.extraMenu = null;
                    menu.listMenu.activate();
                    screenId = 18;
                    return;
                }
                break;
            case 18:
                menu.listMenu.update();
                // The first back closes the trade dialog and clears the amount; the next one
                // closes the list and returns to the tab actions.
                if (isBackPressed()) {
                    if (Menu.tradeDialogVisible) {
                        tradeAmount = 0;
                        Menu.tradeDialogVisible = false;
                        return;
                    }
                    menu.listMenu = null;
                    overlay = null;
                    menu.itemMenu.activate();
                    screenId = 16;
                    return;
                }
                break;
            case 19:
                // Any key on the ending image clears it and opens the title.
                if (endImage != null) {
                    endImage = null;
                    screenId = 1;
                    startIntro();
                    return;
                }
                break;
            case 20:
                if (isBackPressed()) {
                    bonusScreen.dispose();
                    bonusScreen = null;
                    startIntro();
                    return;
                }
                bonusScreen.handleInput();
                return;
            case 21:
                choiceList.update();
                if (isBackPressed()) {
                    choiceList = null;
                    screenId = 10;
                    return;
                }
                break;
            case 22:
                {
                    // "more games" screen
                    String agent = "N73";
                    // Back leaves the promotion screen: to the title if it came from the menu,
                    // otherwise it stops the loop and quits.
                    if (KeyState.consumeKey(10, true)) {
                        if (moreGamesFromMenu) {
                            screenId = 1;
                            moreGamesFromMenu = false;
                        } else {
                            quitting = true;
                            stopAudio();
                            moreGamesTimer = 0;
                        }
                    }
                    // Left and right wrap over the three entries and restart the text scroll.
                    if (isLeftPressed()) {
                        moreGamesIndex--;
                        moreGamesScrollY = -220;
                        if (moreGamesIndex < 0) {
                            moreGamesIndex = 2;
                        }
                        moreGamesTimer = 0;
                    } else if (isRightPressed()) {
                        moreGamesIndex++;
                        moreGamesScrollY = -220;
                        if (moreGamesIndex > 2) {
                            moreGamesIndex = 0;
                        }
                        moreGamesTimer = 0;
                    }
                    // Select stops the loop and music and asks the platform to open a download
                    // page for the chosen entry.
                    if (isSelectPressed()) {
                        switch (moreGamesIndex) {
                            case 0:
                                quitting = true;
                                stopAudio();
                                try {
                                    GameMidlet.instance.platformRequest(new StringBuffer()
                                            .append("http://csg.3g.qq.com/g/downapp.a?sid=YOUR_SID&agent=")
                                            .append(agent).append("&pcid=&icid=Fjc10&series=").append(agent)
                                            .append("&resId=YOUR_RES_ID&cid=3g&").toString());
                                    // The labelled break leaves the outer screen switch.
                                    break l1;
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    break l1;
                                }
                            case 1:
                                quitting = true;
                                stopAudio();
                                try {
                                    GameMidlet.instance.platformRequest(new StringBuffer()
                                            .append("http://csg2.3g.qq.com/g/downapp.a?sid=YOUR_SID&agent=")
                                            .append(agent).append("&pcid=&icid=Fjc10&series=").append(agent)
                                            .append("&resId=YOUR_RES_ID&cid=&").toString());
                                    break l1;
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    break l1;
                                }
                            case 2:
                                quitting = true;
                                stopAudio();
                                try {
                                    GameMidlet.instance.platformRequest(new StringBuffer()
                                            .append("http://csg.3g.qq.com/g/downapp.a?sid=YOUR_SID&agent=")
                                            .append(agent).append("&brand=Nokia&pcid=0&icid=Jxsb&series=").append(agent)
                                            .append("&resId=YOUR_RES_ID&cid=3g&").toString());
                                    break l1;
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    break;
                                }
                            default:
                                break;
                        }
                        return;
                    }
                    break;
                }
            case 27:
                // The buy menu handles its own keys.
                handleBuyMenu();
                break;
            default:
                break;
        }
    }

    // removes a pet, but never the last one
    private boolean removePet(int i) {
        if (petList.getCount() > 1) {
            petList.removeAt(i);
            rebuildPetSprites();
            return true;
        }
        return false;
    }

  
  /**
   * ListMenu callback. Events 1 to 4 on the shop list show the description of the row under the
   * cursor. Event 0 means a row was confirmed, and the branch taken depends on which list sent it.
   */
  final void onCommand(ListMenu source, int event, int choice)
  {
    switch (event)
    {
    case 1: 
    case 2: 
    case 3: 
    case 4: 
      if (source == menu.listMenu)
      {
        showItemDescription(3, menu.listMenu.getSelectedIndex());
      }
      break;
    case 0: 
      if (source == popupMenu)
      {
        // Row 0 of the pet and item pop-up: on a pet page, or with the pet picker focused, the
        // active pet becomes leader by swapping with index 0. Otherwise the selected item is used
        // on the active pet.
        if (popupMenu.getSelectedIndex() == 0)
        {
          if ((menuPage == 0) || (menuPage == 2))
          {
            if (activePetIndex == 0)
            {
              popupMenu = null;
              scriptRunner.showDialog("该宠物已经是队长！", 1000, false, false);
              return;
            }
            // The pet sprites are rebuilt because their array follows petList order.
            petList.swap(activePetIndex, 0);
            activePetIndex = 0;
            popupMenu = null;
            rebuildPetSprites();
            scriptRunner.showDialog("设置成功", 1000, false, false);
            return;
          }
          if (focusArea == 1)
          {
            if (activePetIndex == 0)
            {
              popupMenu = null;
              scriptRunner.showDialog("该宠物已经是队长！", 1000, false, false);
              return;
            }
            
            petList.swap(activePetIndex, 0);
            activePetIndex = 0;
            popupMenu = null;
            rebuildPetSprites();
            scriptRunner.showDialog("设置成功", 1000, false, false);
          }
          else if (itemBag.attributeAt(selectedIndex, 1) == 2)
          {
            itemBag.applyEffect(selectedIndex, 1, petList.get(activePetIndex));
            frameTick = 0;
            scriptRunner.showDialog("使用成功", 1000, false, false);
          }
          else if (itemBag.attributeAt(selectedIndex, 1) == 1)
          {
            Pet pet = petList.get(activePetIndex);
            // rank / 10 picks the rank name, so 60 and above is the last of the seven names. Rank
            // 59 can still rise to 60; rank 60 is refused.
            if (pet.rank / 10 >= rankNames.length - 1)
            {
              scriptRunner.showDialog("已是最高魂阶", 1000, false, false);
            }
            else
            {
              scriptRunner.showDialog("入魂成功", 1000, false, false);
              pet = petList.get(activePetIndex);
              pet.rank += 1;
              itemBag.applyEffect(selectedIndex, 1, petList.get(activePetIndex));
              frameTick = 0;
            }
          }
          else
          {
            scriptRunner.showDialog("无法使用", 1000, false, false);
          }
          popupMenu = null;
        }
        else
        {
          // Row 1 discards: the active pet on a pet page, otherwise the selected item. removePet
          // refuses the last pet, and that refusal closes the menu with a message.
          if ((menuPage == 0) || (menuPage == 2))
          {
            popupMenu = null;
            if (removePet(activePetIndex))
            {
              activePetIndex = 0;
              rebuildPetSprites();
              scriptRunner.showDialog("你无情的抛弃了宠物", 1000, false, false);
            }
            else
            {
              screenId = 10;
              releaseAssets();
              scriptRunner.showDialog("丢弃失败,至少保留一只宠物！", 1000, false, false);
            }
            return;
          }
          if (focusArea == 1)
          {
            popupMenu = null;
            if (removePet(activePetIndex))
            {
              activePetIndex = 0;
              scriptRunner.showDialog("你无情的抛弃了宠物", 1000, false, false);
            }
            else
            {
              screenId = 10;
              releaseAssets();
              scriptRunner.showDialog("丢弃失败,至少保留一只宠物！", 1000, false, false);
            }
          }
          else
          {
            itemBag.removeAt(selectedIndex);
            popupMenu = null;
            // When the bag becomes empty the menu closes, since the item page needs at least one
            // item.
            if (ItemBag.size <= 0)
            {
              Menu.tradeDialogVisible = false;
              screenId = 10;
              releaseAssets();
              scriptRunner.showDialog("暂无物品,无法打开物品栏", 1000, false, false);
              return;
            }
            scriptRunner.showDialog("丢弃物品成功", 1000, false, false);
          }
        }
        return;
      }
      if (source == choiceList)
      {
        // The chosen option goes to the script as the variable "optionIndex", and the map resumes.
        int optionIndex = choiceList.getSelectedIndex();
        choiceList = null;
        screenId = 10;
        ScriptRunner.setVar("optionIndex", optionIndex);
        return;
      }
      if (source == menu.itemMenu)
      {
        // The item menu row picks the shop mode for the list, 0 to buy and 1 to sell.
        menu.mode = choice;
        menu.loadList();
      }
      else
      {
        if (source == menu.listMenu)
        {
          menu.listIndex = menu.listMenu.getSelectedIndex();
          if (menu.kind == 0)
          {
            // Buying takes two confirms: the first opens the trade dialog with amount 0, the
            // second checks the amount and the money.
            if (menu.mode == 0)
            {
              if (Menu.tradeDialogVisible)
              {
                if ((tradeAmount <= 99) && (tradeAmount > 0))
                {
                  int bought;
                  // The cost is the amount times the unit price. With price 30, buying 10 needs
                  // 300.
                  if (money - tradeAmount * shopPrices[menu.listIndex] < 0)
                  {
                    Menu.tradeDialogVisible = false;
                    scriptRunner.showDialog("真遗憾，钱不够！", 0, false, false);
                    if (storyUnlocked)
                    {
                      moneyOfferPending = true;
                      return;
                    }
                  }
                  else if ((bought = itemBag.addItem(shopItemIds[menu.listIndex], tradeAmount)) == tradeAmount)
                  {
                    Menu.tradeDialogVisible = false;
                    scriptRunner.addMoney(-tradeAmount * shopPrices[menu.listIndex], false);
                    scriptRunner.showDialog("购买成功！", 0, false, false);
                  }
                  else
                  {
                    Menu.tradeDialogVisible = false;
                    scriptRunner.addMoney(-bought * shopPrices[menu.listIndex], false);
                    scriptRunner.showDialog("数量已满！", 0, false, false);
                  }
                  
                }
                else {
                  scriptRunner.showDialog("输入数量有误！", 0, false, false);
                }
              }
              else
              {
                tradeAmount = 0;
                Menu.tradeDialogVisible = true;
              }
            }
            else if (Menu.tradeDialogVisible)
            {
              // Selling needs an amount from 1 to the stack count; sellItem returns the money to
              // add.
              if (tradeAmount <= itemBag.countAt(menu.listIndex))
              {
                if (tradeAmount > 0)
                {
                  Menu.tradeDialogVisible = false;
                  scriptRunner.addMoney(itemBag.sellItem(menu.listIndex, tradeAmount), false);
                  scriptRunner.showDialog("卖出成功！", 0, false, false);
                  return;
                }
              }
              scriptRunner.showDialog("输入数量有误！", 0, false, false);
            }
            else
            {
              tradeAmount = 0;
              Menu.tradeDialogVisible = true;
            }
          }
          else if (menu.mode == 0)
          {
            // Deposit a pet: count the packed storage places, refuse when only one pet is left or
            // storage is full. Otherwise copy the pet to the first free place, swap it to the end
            // of the list and shrink the list by one.
            int storedCount = 0;
            for (int i = 0; i < petSlots.length; i++)
            {
              if (petSlots[i] == null) {
                break;
              }
              storedCount++;
            }
            if (petList.getCount() > 1)
            {
              if (storedCount < petSlots.length)
              {
                petSlots[storedCount] = petList.get(menu.listIndex);
                for (int i = menu.listIndex; i < petList.getCount() - 1; i++) {
                  petList.swap(i, i + 1);
                }
                petList.setCount(petList.getCount() - 1);
                // After a deposit the cursor goes to the new last pet.
                activePetIndex = ((byte)(petList.getCount() - 1));
                scriptRunner.showDialog("存入成功", 0, false, false);
              }
              else
              {
                scriptRunner.showDialog("仓库已满", 0, false, false);
              }
            }
            else
            {
              scriptRunner.showDialog("存入失败,至少保留一只宠物！", 0, false, false);
              return;
            }
          }
          else if (petList.getCount() < 5)
          {
            petList.add(petSlots[menu.listIndex], true);
            petSlots[menu.listIndex] = null;
            for (int i = menu.listIndex; (i < petSlots.length - 1) && 
              (petSlots[(i + 1)] != null); i++)
            {
              Pet pet = petSlots[i];
              petSlots[i] = petSlots[(i + 1)];
              petSlots[(i + 1)] = pet;
            }
            scriptRunner.showDialog("取出成功", 0, false, false);
          }
          else
          {
            scriptRunner.showDialog("队列已满", 0, false, false);
          }
        }
        else if (source == menu.tabMenu)
        {
          // Tab rows above 1 save the game: stored pets to "jlwgPet" and the game to slot 1.
          if (choice > 1)
          {
            try
            {
              // Deleting first makes the new record the only one, so it is record 1.
              RecordStore.deleteRecordStore("jlwgPet");
            } catch (Exception ex) {}
            try
            {
              ByteArrayOutputStream bytes = new ByteArrayOutputStream();
              DataOutputStream out = new DataOutputStream(bytes);
              int storedCount = 0;
              for (int i = 0; i < petSlots.length; i++)
              {
                if (petSlots[i] == null) {
                  break;
                }
                storedCount++;
              }
              // Per pet: species, 14 stats, max HP, max MP, slot count, slots, then rank as a
              // short. loadStoredPets reads this order, with rank after the slots, unlike
              // saveGame.
              out.writeInt(storedCount);
              for (int i = 0; i < storedCount; i++)
              {
                out.writeInt(petSlots[i].speciesId);
                for (int k = 0; k < 14; k++) {
                  out.writeInt(petSlots[i].stats[k]);
                }
                out.writeInt(petSlots[i].maxHp);
                out.writeInt(petSlots[i].maxMp);
                out.writeInt(petSlots[i].slots.length);
                for (int k = 0; k < petSlots[i].slots.length; k++) {
                  out.writeInt(petSlots[i].slots[k]);
                }
                out.writeShort(petSlots[i].rank);
              }
              RecordStore store = RecordStore.openRecordStore("jlwgPet", true);
              byte[] data = bytes.toByteArray();
              store.addRecord(data, 0, data.length);
              store.closeRecordStore();
              out.close();
            }
            catch (RecordStoreNotFoundException ex)
            {
              ex.printStackTrace();
            }
            catch (RecordStoreException ex)
            {
              ex.printStackTrace();
            }
            catch (IOException ex)
            {
              ex.printStackTrace();
            }
            saveGame(1);
            menu.tabMenu = null;
            screenId = 10;
            scriptRunner.showDialog("储存成功", 0, false, false);
          }
          else
          {
            // Rows 0 and 1 open that tab's action list with the arrow image loaded for the trade
            // dialog.
            Menu.arrowImage = loadImage("ui_sign", 3, null);
            menu.kind = ((byte)choice);
            menu.openTabActions();
          }
        }
        else if ((source == saveList) && 
          (hasSave(choice)))
        {
          releaseAssets();
          saveList = null;
          resetResources();
          restartScene(true, choice);
        }
      }
      break;
    }
  }

  
  /**
   * Closes a popup and returns to previousScreen. When map mode is active the script resumes.
   * Returning to the shop list keeps the buy list active, but rebuilds it in other modes because
   * counts changed.
   */
  private void updateScreenState()
  {
    popup = null; popupElapsed = 0;
    if (battleTransition == 1)
    {
      ScriptRunner.state = 3;
    }
    GameUtil.collectGarbage();
    if (previousScreen == 18)
    {
      if (menu.mode == 0)
      {
        if (menu.kind == 0)
        {
          screenId = 18;
          menu.listMenu.activate();
        }
        else
        {
          menu.listMenu = null;
          screenId = 16;
          menu.loadList();
        }
      }
      else
      {
        menu.listMenu = null;
        screenId = 16;
        menu.loadList();
      }
      // Menu screens keep the script idle at state 5.
      ScriptRunner.state = 5; return;
    }
    screenId = previousScreen;
    if (previousScreen == 17)
    {
      ((ListMenu)null).activate();
      ScriptRunner.state = 5;
    }
    if (previousScreen == 15) {
      ScriptRunner.state = 5;
    }
    if (screenId == 1) {
      ScriptRunner.state = 5;
    }
    if (screenId == 6) {
      ScriptRunner.state = 5;
    }
  }

  
  /**
   * Reloads one sprite per pet in petList order from the species action name and its ';'-separated
   * image names. It must run after any change to the order or count of the party.
   */
  private void rebuildPetSprites()
  {
    for (int i = 0; i < petSprites.length; i++)
    {
      ActionSprite sprite = petSprites[i];
      // Clearing the images makes loadActionSprite reload them from the cache.
      sprite.images = null;
      petSprites[i] = null;
    }
    petSprites = null;
    if (this.petSprites == null)
    {
      this.petSprites = new ActionSprite[petList.getCount()];
      for (int t = 0; t < petList.getCount(); t++)
      {
        String[] resNames = GameUtil.splitByChar(EnemyData.actionArgs[petList.get(t).speciesId], ';');
        this.petSprites[t] = loadActionSprite(EnemyData.actionNames[petList.get(t).speciesId], resNames, null);
      }
    }
  }

  
  /**
   * Loads the pet menu art only where it is null, and always rebuilds the pet sprites. It then
   * opens page 0 with the tab bar focused and the panel opening animation, returning to the map on
   * exit.
   */
  final void loadMenuAssets()
  {
    if (systemAnim == null) {
      systemAnim = ActionSprite.loadImages("/action/cg_jingling2.act", new String[] { "cg_10l", "cg_12l", "cg_13l" }, null);
    }
    
    if (popupSprite == null)
    {
      panelImage = loadImage("ui_black", 3, null);
      Image[] images = new Image[2];
      images[0] = loadImage("ui_beijing", 3, null);
      images[1] = loadImage("ui_beijing2", 3, null);
      
      popupSprite = ActionSprite.loadResource("/action/ui_beijing.act", images);
    }
    
    if (volumeImage == null) {
      volumeImage = loadImage("yinliang", 3, null);
    }
    
    if (menuSprite == null)
    {
      buttonImages = new Image[2];
      buttonImages[0] = loadImage("ui_caidan", 3, null);
      buttonImages[1] = loadImage("UI_text", 3, null);
      this.menuSprite = ActionSprite.loadResource("/action/ui_menu.act", buttonImages);
    }
    
    if (mpIcon == null) {
      mpIcon = loadImage("ui_mp", 3, null);
    }
    if (hpIcon == null) {
      hpIcon = loadImage("ui_hp", 3, null);
    }
    if (buffImage == null) {
      buffImage = loadImage("buff", 3, null);
    }
    if (hudIcons == null)
    {
      hudIcons = new Image[3];
      hudIcons[0] = loadImage("shuzi", 3, null);
      hudIcons[1] = loadImage("ui_hp", 3, null);
      hudIcons[2] = loadImage("ui_mp", 3, null);
    }
    
    if (petSprites == null)
    {
      petSprites = new ActionSprite[petList.getCount()];
      for (int i = 0; i < petList.getCount(); i++)
      {
        String[] resNames = GameUtil.splitByChar(EnemyData.actionArgs[petList.get(i).speciesId], ';');
        petSprites[i] = loadActionSprite(EnemyData.actionNames[petList.get(i).speciesId], resNames, null);
      }
    }
    else
    {
      petSprites = null;
      petSprites = new ActionSprite[petList.getCount()];
      for (int i = 0; i < petList.getCount(); i++)
      {
        String[] resNames = GameUtil.splitByChar(EnemyData.actionArgs[petList.get(i).speciesId], ';');
        petSprites[i] = loadActionSprite(EnemyData.actionNames[petList.get(i).speciesId], resNames, null);
      }
    }
    
    if (optionsImage == null)
    {
      optionsImage = loadImage("xuanxiang", 3, null);
    }
    menuPage = 0;
    focusArea = 0;
    popupState = 1;
    popupFrame = 0;
    previousScreen = 10;
    screenId = 6;
  }

  
  /**
   * Drops the pet menu art so the collector can free it. loadMenuAssets loads whatever is null
   * again.
   */
  public final void releaseAssets()
  {
    if (systemAnim != null)
    {
      systemAnim.images = null;
      systemAnim = null;
    }
    
    if (popupSprite != null)
    {
      panelImage = null;
      popupSprite.images = null;
      popupSprite = null;
    }
    if (buttonImages != null)
    {
      buttonImages[0] = null;
      buttonImages[1] = null;
    }
    if (menuSprite != null) {
      menuSprite = null;
    }
    if (buffImage != null) {
      buffImage = null;
    }
    if (mpIcon != null) {
      mpIcon = null;
    }
    if (hpIcon != null) {
      hpIcon = null;
    }
    if (hudIcons != null) {
      hudIcons = null;
    }
    if (petSprites != null) {
      petSprites = null;
    }
    if (optionsImage != null) {
      optionsImage = null;
    }
    
    System.gc();
    GameUtil.collectGarbage();
  }

  
  private static void returnToPetMenu()
  {
    previousScreen = 10;
    screenId = 6;
  }

  
  /**
   * One-row list showing the volume. The current screen becomes the return target.
   */
  private void openSoundSettings()
  {
    optionsMenu = new ListMenu(menuLabels, 0, 0, 1, 1, 110);
    
    updateVolumeLabel();
    optionsMenu.filled = true;
    optionsMenu.centerY();optionsMenu.centerX();
    optionsMenu.activate();
    previousScreen = screenId;
    screenId = 12;
  }

  
  /**
   * Fills the two slot labels. It reads each save only as far as its chapter title, skipping
   * fields in the order saveGame writes them, and then reads through the pets and items. A missing
   * record shows the no-save text; a read error leaves the previous label.
   */
  private void loadSaveSlots()
  {
    for (int slot = 0; slot < 2; slot++) {
      try
      {
        RecordStore store;
        // Opening with create true makes an empty store when none exists.
        if ((store = RecordStore.openRecordStore("jlwg" + slot, true)).getNumRecords() <= 0)
        {
          saveInfo[slot] = (saveSlotLabels[slot] + " " + "没有存档");
          store.closeRecordStore();
        }
        else
        {
          byte[] record = store.getRecord(1);
          DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
          int varCount = in.readShort();
          for (int v = 0; v < varCount; v++) {
            in.readInt();
          }
          // Skipped here: sprite id, camera x and y, player x and y, direction, progress, quest
          // text, map name and money. The chapter comes next.
          in.readInt();
          in.readShort();
          in.readShort();
          in.readShort();
          in.readShort();
          in.readByte();
          in.readByte();
          in.readUTF();
          in.readUTF();
          in.readInt();
          chapter = in.readUTF();
          saveInfo[slot] = (saveSlotLabels[slot] + "  " + chapter);
          int petCount = in.readInt();
          for (int p = 0; p < petCount; p++)
          {
            in.readInt();
            for (int k = 0; k < 14; k++) {
              in.readInt();
            }
            in.readInt();
            in.readInt();
            // Each pet's rank short comes before its slot count, as saveGame writes it.
            in.readShort();
            int slotCount = in.readInt();
            for (int k = 0; k < slotCount; k++) {
              in.readInt();
            }
          }
          int itemCount = in.readInt();
          for (int k = 0; k < itemCount; k++)
          {
            in.readInt();
            in.readInt();
          }
          in.close();
          store.closeRecordStore();
          GameUtil.collectGarbage();
        }
      }
      catch (Exception ex) {}
    }
    // Two rows, one for each slot. The confirmed row becomes onCommand's choice, which is also the
    // slot number.
    saveList = new ListMenu(saveInfo, 0, 0, 2, 1, 180);
    saveList.filled = true;
    saveList.leftAligned = true;
    saveList.centerY();saveList.centerX();
    saveList.activate();
    previousScreen = screenId;
    screenId = 5;
  }

  
  /**
   * Shows the script's options 40 px from the top, centred, and frees input so the list can be
   * used.
   */
  final void openChoiceList()
  {
    this.choiceList = new ListMenu(menuItems, 0, 40, menuItems.length, 1, 130);
    this.choiceList.centerX();
    this.choiceList.framed = true;
    screenId = 21;
    inputLocked = false;
  }

  
  /**
   * Steps the actor if it can move. When blocked and neither locked nor in a trainer battle, it
   * may turn at random.
   */
  private void stepOrTurn(Actor actor)
  {
    if (canMoveTo(actor)) {
      actor.applyMove();
    } else if ((!actor.locked) && (!trainerBattle)) {
      randomTurn(actor, 4);
    }
  }

  
  /**
   * Repaints at once and waits for it.
   */
  final void refresh()
  {
    repaint();
    serviceRepaints();
  }

  
  /**
   * Starts a track at the given percent, only when sound is on. Type 1 plays bgmFile and type 2
   * the battle track; any earlier player is closed first.
   */
  static void playMusic(int type, int volume)
  {
    if (volumeLevel > 0)
    {
      if (audioPlayer != null)
      {
        audioPlayer.close();
        audioPlayer = null;
      }
      String file = null;switch (type)
      {
      case 1: 
        file = bgmFile;
        break;
      case 2: 
        file = "/zhandou.mid";
        break;
      case 3: 
        break;
      }
      audioPlayer = new MidiPlayer(file, -1);
      audioPlayer.setVolume(volume);
      audioPlayer.play();
    }
  }

    /**
     * Builds a path from the type: 0 root, 1 "/pic/", 2 "/map" with no slash, 3 "/action/". The
     * name is lowercased and ends in ".p", and a companion file ends in ".pt". For example
     * ("cg_3", 3, null) gives "/action/cg_3.p". On failure it returns a blank 2 x 2 image so
     * callers can draw without a null check.
     */
    public static Image loadImage(String name, int type, String subName) {
        String filePath = null;
        String subFilePath = null;
        if (name != null) {
            name = name.toLowerCase();
        }
        if (subName != null) {
            subName = subName.toLowerCase();
        }
        try {
            switch (type) {
                case 0:
                    filePath = new StringBuffer().append("/").append(name).append(".p").toString();
                    break;
                case 1:
                    filePath = new StringBuffer().append("/pic/").append(name).append(".p").toString();
                    break;
                case 2:
                    filePath = new StringBuffer().append("/map").append(name).append(".p").toString();
                    break;
                case 3:
                    filePath = new StringBuffer().append("/action/").append(name).append(".p").toString();
                    break;
                default:
                    break;
            }
            if (subName != null) {
                switch (type) {
                    case 0:
                        subFilePath = new StringBuffer().append("/").append(subName).append(".pt").toString();
                        break;
                    case 1:
                        subFilePath = new StringBuffer().append("/pic/").append(subName).append(".pt").toString();
                        break;
                    case 2:
                        subFilePath = new StringBuffer().append("/map").append(subName).append(".pt").toString();
                        break;
                    case 3:
                        subFilePath = new StringBuffer().append("/action/").append(subName).append(".pt").toString();
                        break;
                    default:
                        break;
                }
            }
            // The key is the image path, with the companion path appended when there is one.
            String cacheKey;
            if (subName == null) {
                cacheKey = filePath;
            } else {
                cacheKey = new StringBuffer().append(filePath).append(subFilePath).toString();
            }
            Image image;
            // Try to load from cache
            if (imageCache.containsKey(cacheKey)) {
                image = (Image) imageCache.get(cacheKey);
                // A key cached with a null value is loaded again and the entry replaced.
                if (image == null) {
                    // Cached entry is empty, reload it
                    if (subName == null) {
                        image = GameUtil.loadImage(filePath);
                    } else {
                        image = GameUtil.loadImageWithData(filePath, subFilePath);
                    }
                    imageCache.put(cacheKey, image);
                }
            } else {
                // Image is not in cache
                if (subName == null) {
                    // Load single file image
                    image = GameUtil.loadImage(filePath);
                } else {
                    // Load image with its separate data file
                    image = GameUtil.loadImageWithData(filePath, subFilePath);
                }
                // Only action images are kept in the cache
                if (type == 3) {
                    imageCache.put(cacheKey, image);
                }
            }
            return image;
        } catch (Exception e) {
            e.printStackTrace();
            return Image.createImage(2, 2);
        }
    }

    /**
     * Returns the cached sprite for "/action/<name>.act", loading it with the given images on
     * first use. The key is the path with the text "null" appended, so "task" is stored under
     * "/action/task.actnull", apart from Image keys. A cached sprite whose images were dropped
     * gets them reloaded.
     */
    static ActionSprite loadActionSprite(String filePath, String[] resName, String[] subName) {
        String actionPath = new StringBuffer().append("/action/").append(filePath.toLowerCase()).append(".act").toString();
        ActionSprite actionSprite;
        if (imageCache.containsKey(new StringBuffer().append(actionPath).append((Object) null).toString())) {
            actionSprite = (ActionSprite) imageCache.get(new StringBuffer().append(actionPath).append((Object) null).toString());
            if (actionSprite.images == null) {
                actionSprite.images = new Image[resName.length];
                for (int pic = 0; pic < resName.length; pic++) {
                    actionSprite.images[pic] = loadImage(resName[pic], 3, null);
                }
            }
        } else {
            actionSprite = ActionSprite.loadImages(actionPath, resName, null);
            imageCache.put(new StringBuffer().append(actionPath).append((Object) null).toString(), actionSprite);
        }
        return actionSprite;
    }

    /**
     * Releases every actor except index 0, empties the actor lists and the resource cache, then
     * collects garbage.
     */
    private static void resetResources() {
        int entityCount = entities.size();
        for (int i = 1; i < entityCount; i++) {
            ((Actor) entities.elementAt(i)).release();
        }
        entities.removeAllElements();
        partyActors.removeAllElements();
        defeatedTrainers.removeAllElements();
        imageCache.clear();
        GameUtil.collectGarbage();
    }

    /**
     * Picks the soft key labels for the current screen and draws them along the bottom edge.
     */
    private void drawSoftKeys(Graphics graphics) {
        graphics.setFont(smallFont);
        leftLabel = null;
        rightLabel = null;
        graphics.setClip(0, 0, 240, 320);
        switch (screenId) {
            case 0:
                // Only when introStage is 1 are blank labels set.
                if (introStage <= 1 && introStage == 1) {
                    leftLabel = "  ";
                    rightLabel = "  ";
                }
                break;
            case 6:
            case 8:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                rightLabel = "返回";
                // A left label appears only while the return prompt is up.
                if (confirmReturn) leftLabel = "确定";
                break;
            case 10:
                // The map shows the menu label only outside battle transitions and the story.
                if (battleTransition == 1
                && !storyRunning) {
                    leftLabel = "菜单";
                }
                break;
            default:
                break;
        }
        int barY = 320 - fontHeight;
        if (leftLabel != null) {
            GameUtil.drawOutlinedString(graphics, leftLabel, 2, barY - 2, -1, 0, (byte) 0);
        }
        if (rightLabel != null) {
            GameUtil.drawOutlinedString(graphics, rightLabel, 240 - smallFont.stringWidth(rightLabel) - 2, barY - 2, -1, 0, (byte) 0);
        }
    }

    /**
     * Draws actors in depth order. Each is sorted by foot line (y + height), kind 7 is forced to
     * -50 so it goes under everything, and kind 4 is skipped. Actors outside the view are culled,
     * and a task marker is drawn above any actor that has one.
     */
    private void drawSortedEntities(Graphics graphics) {
        // Selection sort by Y coordinate for depth ordering
        int[] depthValues = new int[entities.size()];
        int[] entityIndices = new int[entities.size()];

        for (int i = 0; i < depthValues.length; i++) {
            depthValues[i] = ((Actor) entities.elementAt(i)).y + ((Actor) entities.elementAt(i)).height;
            if (((Actor) entities.elementAt(i)).kind == 7) {
                depthValues[i] = -50;
            }
            entityIndices[i] = i;
        }

        // Selection sort: each pass moves the smallest remaining depth and its index into place.
        for (int i = 0; i < entities.size() - 1; i++) {
            int minDepth = depthValues[i];
            int minDepthIndex = entityIndices[i];
            int minPos = i;
            for (int j = i + 1; j < entities.size(); j++) {
                if (depthValues[j] < minDepth) {
                    minDepth = depthValues[j];
                    minDepthIndex = entityIndices[j];
                    minPos = j;
                }
            }
            depthValues[minPos] = depthValues[i];
            depthValues[i] = minDepth;
            entityIndices[minPos] = entityIndices[i];
            entityIndices[i] = minDepthIndex;
        }
        for (int i = 0; i < entityIndices.length; i++) {
            Actor entity;
            if ((entity = (Actor) entities.elementAt(entityIndices[i])).kind == 4) {
                continue;
            }
            // Calculate entity bounding box position
            entity.boundWidth = entity.actionSprite.frames[0].bounds.width;
            entity.boundHeight = entity.actionSprite.frames[0].bounds.height;
            entity.boundX = entity.x + entity.actionSprite.frames[0].bounds.x;
            entity.boundY = entity.y + entity.actionSprite.frames[0].bounds.y;
            int isVisible;
            // Check if sprite is off-screen, cull if not visible
            if (entity.boundX + entity.boundWidth >= Math.abs(cameraX)
                && entity.boundY + entity.boundHeight >= Math.abs(cameraY)
                && entity.boundX < Math.abs(cameraX) + 240
                && entity.boundY < Math.abs(cameraY) + 320)
            {
                isVisible = 1;
            } else {
                isVisible = 0;
            }
            if (isVisible != 0) {
                entity.draw(graphics, entity.x + cameraX, entity.y + cameraY);
                // Draw overhead task marker
                if (entity.taskMarker != 0) {
                    // Comes from the cache after the first call.
                    ActionSprite taskIcon = loadActionSprite("task", new String[] { "task" }, null);
                    int frameHeight = entity.actionSprite.frames[0].bounds.height;
                    int iconOffsetX = 0;
                    int iconOffsetY = entity.y + cameraY - (frameHeight - entity.height) - 6;
                    switch (entity.taskMarker) {
                        case 1:
                            iconOffsetX = 6;
                            break;
                        case 2:
                            iconOffsetX = 10;
                            break;
                        default:
                            break;
                    }
                    // (width - offset) >> 2 places the marker; a 24-px actor with marker 1 gets
                    // (24 - 6) >> 2 = 4.
                    int iconDrawX = entity.x + cameraX + (entity.width - iconOffsetX >> 2);
                    // Marker 1 uses action 0 and marker 2 action 1, animated by flashCounter.
                    taskIcon.drawActionFrame(graphics, entity.taskMarker - 1, flashCounter, iconDrawX, iconOffsetY, false);
                }
            }
        }
    }

    /**
     * Draws the current screen, or the "press any key" overlay
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(smallFont);
        if (!paintSuspended) {
            // Show "press any key" overlay if anyKeyPrompt is active
            if (anyKeyPrompt) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(-1);
                graphics.drawString("任意键返回", 120 - smallFont.stringWidth("任意键返回") / 2, 160, 0);
                return;
            }
            drawGame(graphics);
        }
    }

    /**
     * Draws in three layers. A base layer comes first (title, map or promotion), then the battle
     * transition bars, then the screen that sits on top. Soft keys are drawn last when the script
     * is idle.
     */
    private void drawGame(Graphics graphics) {
        if (mapView != null) {
            // The map view scroll follows the camera, with the sign turned back.
            mapView.scrollTo(-cameraX, -cameraY);
        }
        switch (screenId) {
            case 1:
                drawTitleScreen(graphics);
                break;
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            case 15:
            case 16:
            case 17:
            case 18:
                // Nothing is drawn while a save is being loaded.
                if (scriptRunner.loadingSave) {
                    return;
                }

                // The map is drawn under these screens except during a closing transition, and
                // except for sound settings opened from the title.
                if (battleTransition != 0 && (screenId != 12 || previousScreen != 1)) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    if (mapView != null) {
                        mapView.paintLowerLayer(graphics, 0, 0);
                    }
                    // Flash the screen on every other frame while active
                    if (blink && blinkTimer % 2 == 0) {
                        if (blinkColor == 1) {
                            graphics.setColor(255, 0, 0);
                        } else {
                            graphics.setColor(-1);
                        }
                        graphics.setClip(0, 0, 240, 320);
                        graphics.fillRect(0, 0, 240, 320);
                    }
                    drawSortedEntities(graphics);
                    if (mapView != null) {
                        mapView.paintUpperLayer(graphics, 0, 0);
                    }
                    if (chatText != null) {
                        drawOutlinedLabel(graphics, chatText, 240 - smallFont.stringWidth(chatText) - 3, 2, 0, 16776960);
                    }
                    if (storyRunning) {
                        drawStory(graphics);
                    }
                    // A shop label appears at the bottom right on the map once the story is
                    // unlocked.
                    if (storyUnlocked && screenId == 10
                    && !storyRunning) {
                        graphics.setClip(0, 0, 240, 320);
                        GameUtil.drawOutlinedString(graphics, "商店", 240 - charWidth - charWidth - 2, 320 - fontHeight - 2, -1, 0);
                    }
                }
                break;
            case 22:
                drawAdScreen(graphics);
                break;
            case 27:
                drawShopMenu(graphics);
                break;
            default:
                break;
        }
        if (battleTransition == 2
        || battleTransition == 3) {
            // Transition screen on a black background
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            battleScreen.paint(graphics);
        } else if (battleTransition == 0) {
            fadeProgress += 15;

            graphics.setColor(0);
            // Close the screen with growing interlaced bars
            for (int y = 0; y < 160; y += 2) {
                graphics.fillRect(0, y << 1, fadeProgress, 2);
            }
            for (int y = 1; y < 160; y += 2) {
                graphics.fillRect(240 - fadeProgress, y << 1, fadeProgress, 2);
            }
            // At 15 px per frame the bars reach 255 after 17 frames. The battle then starts and
            // the bars begin to open from 240.
            if (fadeProgress >= 255) {
                battleScreen.init();
                fadeProgress = 240;
                battleTransition = 2;
                screenId = 9;
            }
        } else if (battleTransition == 4) {
            fadeProgress -= 15;

            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            // Open the screen with shrinking interlaced bars
            for (int y = 0; y < 160; y += 2) {
                graphics.fillRect(0, y << 1, fadeProgress, 2);
            }
            for (int y = 1; y < 160; y += 2) {
                graphics.fillRect(240 - fadeProgress, y << 1, fadeProgress, 2);
            }
            // From 240 the bars reach 0 after 16 frames and -15 after 17; then the map is back to
            // normal.
            if (fadeProgress <= -15) {
                battleTransition = 1;
                fadeProgress = 0;
                System.gc();
                GameUtil.collectGarbage();
            }
        }
        switch (screenId) {
            case 0:
                graphics.setColor(bgColor);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setClip(0, 0, 240, 320);
                drawIntro(graphics);
                break;
            case 2:
                drawLoading(graphics);
                break;
            case 3:
                drawTextPage(graphics);
                drawSoftKeys(graphics);
                break;
            case 5:
                saveList.paint(graphics);
                drawSoftKeys(graphics);
                drawBackButton(graphics);
                break;
            case 6:
                drawPetMenu(graphics);
                break;
            case 7:
                // The two numbers are not read by drawDialogText.
                drawDialogText(graphics, 245, 75);
                break;
            case 8:
            case 14:
            case 15:
                if (popup != null) {
                    if (clearBackground) {
                        graphics.setColor(0);
                        graphics.setClip(0, 0, 240, 320);
                        graphics.fillRect(0, 0, 240, 320);
                    }
                    // The popup shows only if it has text. Soft keys show only when it waits for a
                    // key.
                    if (textLines.length > 0) {
                        popup.paint(graphics);
                        if (popupTime <= 0) {
                            drawSoftKeys(graphics);
                        }
                    }
                }
                break;
            case 12:
                // Music prompt, or the volume bar once set up
                if (previousScreen == 0
                || previousScreen == -1) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    graphics.drawString("是否开启音乐?", 120 - smallFont.stringWidth("是否开启音乐?") / 2, 160, 0);
                    graphics.drawString("是", 0, 300, 0);
                    graphics.drawString("否", 220, 300, 0);
                }
                else if (previousScreen != -1) {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    graphics.drawString("-", 120 - volumeImage.getWidth() / 2 - 22, 160 - volumeImage.getHeight() / 2 + 10, 0);
                    graphics.drawString("+", 120 + volumeImage.getWidth() / 2 + 5, 160 - volumeImage.getHeight() / 2 + 10, 0);
                    // Empty bar: the lower half of the image at full width, clipped to a band half
                    // the image's height.
                    graphics.setClip(120 - volumeImage.getWidth() / 2, 160 - volumeImage.getHeight() / 2, volumeImage.getWidth(), volumeImage.getHeight() / 2);
                    graphics.drawImage(volumeImage, 120 - volumeImage.getWidth() / 2, 160 - volumeImage.getHeight(), 0);
                    // Filled bar: the upper half of the image, cut to volumeLevel quarters of the
                    // width; level 2 shows half.
                    graphics.setClip(120 - volumeImage.getWidth() / 2, 160 - volumeImage.getHeight() / 2, volumeLevel * volumeImage.getWidth() / 4, volumeImage.getHeight() / 2);
                    graphics.drawImage(volumeImage, 120 - volumeImage.getWidth() / 2, 160 - volumeImage.getHeight() / 2, 0);
                }
                drawBackButton(graphics);
                break;
            case 13:
                drawStatusScreen(graphics);
                break;
            case 16:
                switch (menu.kind) {
                    case -1:
                        menu.tabMenu.paint(graphics);
                        break;
                    case 0:
                        menu.itemMenu.paint(graphics);
                        drawSoftKeys(graphics);
                        break;
                    case 1:
                        menu.itemMenu.paint(graphics);
                        drawSoftKeys(graphics);
                        break;
                    default:
                        break;
                }
                break;
            case 17:
            case 18:
                menu.listMenu.paint(graphics);
                // Draw trade dialog if visible
                if (Menu.tradeDialogVisible) {
                    // Trade dialog: the amount and "X price" are centred together, the amount on
                    // the left and the price text after it.
                    drawFrame(graphics, 120 - smallFont.stringWidth("交易数量") / 2 - 8, 140, smallFont.stringWidth("交易数量") + 16, 60);
                    GameUtil.drawOutlinedString(graphics, "交易数量", 120 - smallFont.stringWidth("交易数量") / 2, 145, 0, -1);
                    GameUtil.drawOutlinedString(graphics, new StringBuffer().append("X").append(shopPrices[menu.listIndex]).toString(), 120 - smallFont.stringWidth(new StringBuffer().append("X").append(tradeAmount).append("").append(shopPrices[menu.listIndex]).toString()) / 2 + smallFont.stringWidth(new StringBuffer().append("").append(tradeAmount).toString()), 170, 0, -1);
                    GameUtil.drawOutlinedString(graphics, new StringBuffer().append("").append(tradeAmount).toString(), 120 - smallFont.stringWidth(new StringBuffer().append("X").append(tradeAmount).append("").append(shopPrices[menu.listIndex]).toString()) / 2, 170, -1, 0);
                    // Arrows above and below the amount, taken from the two halves of one image
                    if (Menu.arrowImage != null) {
                        int imW = Menu.arrowImage.getWidth();
                        int imH = Menu.arrowImage.getHeight();
                        // Top half
                        graphics.setClip(120 - imW / 4, 145 - imH, imW / 2, Menu.arrowImage.getHeight());
                        graphics.drawImage(Menu.arrowImage, 120 - imW / 4, 145 - imH, 0);
                        // Bottom half
                        graphics.setClip(120 - imW / 4, 195, imW, imH);
                        graphics.drawImage(Menu.arrowImage, 120 - imW * 3 / 4, 195, 0);
                    }
                }
                if (overlay != null) {
                    overlay.paint(graphics, marginLeft + 5, 320 - fontHeight - 90 + 2, 0, -1);
                }
                graphics.setColor(textColor);
                String moneyText = new StringBuffer().append("当前持有").append(money).append("元").toString();
                // (240 - width) >> 1 centres the money line, because >> binds after the
                // subtraction.
                graphics.setClip(240 - smallFont.stringWidth(moneyText) >> 1, 320 - fontHeight - 3, 240, 320);
                drawOutlinedLabel(graphics, moneyText, 240 - smallFont.stringWidth(moneyText) >> 1, 320 - fontHeight - 3, 0, 16776960);
                drawSoftKeys(graphics);
                break;
            case 19:
                if (endImage == null) {
                    endImage = loadImage("sw001", 3, null);
                }
                graphics.drawImage(endImage, 120 - endImage.getWidth() / 2, 160 - endImage.getHeight() / 2, 0);
                drawBackButton(graphics);
                break;
            case 20:
                bonusScreen.paint(graphics);
                drawSoftKeys(graphics);
                break;
            case 21:
                if (choiceList != null) {
                    choiceList.paint(graphics);
                }
                break;
            default:
                break;
        }
        // State 0 or 5 means no script is showing its own screen.
        if (ScriptRunner.state == 5
        || ScriptRunner.state == 0) {
            drawSoftKeys(graphics);
        }
    }

    /**
     * Writes a single true flag to "crowd", replacing record 1 if there is one. The constructor
     * sets gameCleared from whether the store has a record.
     */
    public static void saveGameCleared() {
        ByteArrayOutputStream buffer;
        DataOutputStream out;
        try {
            RecordStore store = RecordStore.openRecordStore("crowd", true);
            buffer = new ByteArrayOutputStream();
            out = new DataOutputStream(buffer);
            out.writeBoolean(true);
            byte[] data = buffer.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            out.close();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the sprites, images and story text of the intro
     */
    private void loadResources() {
        money = 0;
        frameTick = 0;
        petLevels = null;
        petExps = null;
        petLevels = new int[itemKindCount];
        petExps = new int[itemKindCount];
        storyStage = 0;
        storyScrollX = 0;
        // Load CG image
        if (introLayers == null) {
            introLayers = new Image[1];
            introLayers[0] = loadImage("cg_3", 3, null);
        }
        // Action indexes of this sprite are used directly by drawStory: 0 to 8 for the creatures
        // and attacks, 8 and 9 as timers.
        cgSprite = ActionSprite.loadImages("/action/cg01.act", new String[] { "cg01", "n_yingzi", "cg02", "cg03", "cg04", "cg05" }, null);
        // Load hero sprite
        heroSprite = ActionSprite.loadImages("/action/zhujue.act", new String[] { "zhujue", "n_yingzi" }, null);
        backdrop = loadImage("dt_01", 3, null);
        petMenuLocked = true;
        // Load the action sprites at these indices of the action tables
        int[] spriteIds = {22, 23, 12, 13, 18, 19, 6, 7, 28, 29, 4, 5, 8, 9, 24, 25};
        actionList = new ActionSprite[16];
        for (int i = 0; i < spriteIds.length; i++) {
            String[] args = GameUtil.splitByChar(EnemyData.actionArgs[spriteIds[i]], ';');
            actionList[i] = loadActionSprite(EnemyData.actionNames[spriteIds[i]], args, null);
        }
        // Load story dialog text
        storyTextLines = GameUtil.wrapText("    你好，欢迎来到精灵王国，这是一个宠物精灵的世界。\n    这个世界宠物精灵分为金木水火土五种属性，人们把精灵做为宠物，进行比试，互相协作，和平共处。我叫凯尔，精灵王国唯一的SSS级宠物训练大师，也是王国的权威精灵博士。\n    最近流传梦幻岛上有神圣属性的宠物精灵，可是去过岛上的人再也没有回来过。\n    孩子，身为精灵博士的我要去一探究竟，如果我遭遇不测......", 232, smallFont);
        storyRunning = true;
        inputLocked = true;
        // The story starts with action 2 of cgSprite as its attack pose.
        enemyAnim = 2;
    }

    /**
     * Frees the story sprites and text once the story ends.
     */
    private void unloadResources() {
        heroSprite = null;
        for (int i = 0; i < actionList.length; i++) {
            if (actionList[i] != null) {
                // Release image array references so GC can collect them
                actionList[i].images = null;
                actionList[i] = null;
            }
        }
        storyTick = 0;
        storyTextLines = null;
        actionIndex = 0;
        enemyIndexFrame = 0;
        cgSprite = null;
    }

    private void resetStoryFrames() {
        enemyIndexFrame = 0;
        enemyFrame = 0;
        heroFrame = 0;
    }

    /**
     * Plays the new-game story, one step per paint while storyRunning is set. Stage 0 scrolls the
     * text with a pet parade. Stages 1 to 3 act out the arrival and fight on a scrolling backdrop,
     * driven by storyTick and the sprite frame counters. At the end it starts the first script.
     */
    private void drawStory(Graphics graphics) {
        if (storyStage == 1) {
            storyTick++;
            GameUtil.drawRotatedImage(graphics, backdrop, -240 + storyScrollX, 0,
                    0);
            // The hero walks in at 2 px per tick from x 240 for 49 ticks, then stops at x 141 and
            // speaks.
            if (storyTick < 50) {
                heroFrame = (heroFrame > heroSprite.getActionLength(6) ? 0
                        : heroFrame + 1);
                heroSprite.drawActionFrame(graphics, 6, heroFrame / 2,
                        240 - (storyTick << 1), 220, false);
            } else if (storyTick == 50) {
                heroFrame = (heroFrame > heroSprite.getActionLength(2) ? 0
                        : heroFrame + 1);
                heroSprite.drawActionFrame(graphics, 2, heroFrame / 2, 141, 220, false);
                enemyIndex = 8;
                scriptRunner.showTalk("主角","这里就是梦幻岛?", 1, false);
            } else if (storyTick > 50) {
                heroSprite.drawActionFrame(graphics, 2, heroFrame / 2, 141, 220,
                        false);
                heroFrame++;
                // heroFrame works as a timer here. When it passes the length of action enemyIndex,
                // enemyIndex goes up; once past 9, stage 2 begins.
                if (heroFrame > cgSprite.getActionLength(enemyIndex)) {
                    if (enemyIndex > 8) {
                        storyTick = 0;
                        storyStage = 2;
                        enemyAnim = 0;
                        scriptRunner.showTalk("主角","那是。。。。。", 1,
                                false);
                    }
                    heroFrame = 0;
                    enemyIndex++;
                }
            }
        } else if (storyStage == 2) {
            // The backdrop and both figures scroll 1 px per frame until storyScrollX reaches 81.
            if (storyScrollX <= 80) {
                storyScrollX++;
                GameUtil.drawRotatedImage(graphics, backdrop, -240 + storyScrollX, 0,
                        0);
                heroFrame = (heroFrame > heroSprite.getActionLength(2) ? 0
                        : heroFrame + 1);
                heroSprite.drawActionFrame(graphics, 2, heroFrame, 140 + storyScrollX,
                        220, false);
                enemyFrame = (enemyFrame > cgSprite.getActionLength(enemyAnim) ? 0
                        : enemyFrame + 1);
                cgSprite.drawActionFrame(graphics, enemyAnim, enemyFrame,
                        -25 + storyScrollX, 220, false);
            } else {
                GameUtil.drawRotatedImage(graphics, backdrop, -240 + storyScrollX, 0,
                        0);
                if (storyTick == 0) {
                    scriptRunner.showTalk("神兽","堪昵美！堪昵美！", 0, false);
                    GameUtil.drawRotatedImage(graphics, backdrop, -240 + storyScrollX, 0,
                            0);
                    heroFrame = (heroFrame > heroSprite.getActionLength(2) ? 0
                            : heroFrame + 1);
                    heroSprite.drawActionFrame(graphics, 2, heroFrame,
                            140 + storyScrollX, 220, false);
                    enemyFrame = ((2 * enemyFrame) > cgSprite
                            .getActionLength(enemyAnim) ? 0 : enemyFrame + 1);
                    cgSprite.drawActionFrame(graphics, enemyAnim, enemyFrame >> 1,
                            -25 + storyScrollX, 220, false);
                    resetStoryFrames();
                }
                storyTick++;
                // Ticks 1 to 79 animate the standoff at half speed; tick 80 speaks; after that the
                // hero plays action 8 once, and then stage 3 begins.
                if (storyTick < 80) {
                    heroFrame = ((2 * heroFrame) > heroSprite.getActionLength(2) ? 0
                            : heroFrame + 1);
                    heroSprite.drawActionFrame(graphics, 2, heroFrame >> 1,
                            140 + storyScrollX, 220, false);
                    enemyFrame = (enemyFrame > cgSprite.getActionLength(enemyAnim) ? 0
                            : enemyFrame + 1);
                    cgSprite.drawActionFrame(graphics, enemyAnim, enemyFrame,
                            -25 + storyScrollX, 220, false);
                } else if (storyTick == 80) {
                    scriptRunner.showTalk("主角","它样子好气人，好龌龊！", 1,false);
                    heroFrame = ((2 * heroFrame) > heroSprite.getActionLength(2) ? 0
                            : heroFrame + 1);
                    heroSprite.drawActionFrame(graphics, 2, heroFrame >> 1,
                            140 + storyScrollX, 220, false);
                    enemyFrame = ((2 * enemyFrame) > cgSprite
                            .getActionLength(enemyAnim) ? 0 : enemyFrame + 1);
                    cgSprite.drawActionFrame(graphics, enemyAnim, enemyFrame >> 1,
                            -25 + storyScrollX, 220, false);
                    enemyAnim = 0;
                    resetStoryFrames();
                } else {
                    enemyFrame = ((2 * enemyFrame) > cgSprite
                            .getActionLength(enemyAnim) ? 0 : enemyFrame + 1);
                    cgSprite.drawActionFrame(graphics, enemyAnim, enemyFrame >> 1,
                            -25 + storyScrollX, 220, false);
                    heroSprite.drawActionFrame(graphics, 8, heroFrame,
                            140 + storyScrollX, 220, false);
                    heroFrame++;
                    if (heroFrame > heroSprite.getActionLength(8)) {
                        storyStage = 3;
                        storyTick = 0;
                        enemyIndex = 1;
                        resetStoryFrames();
                    }
                }
            }
        } else if (storyStage == 3) {
            // Ten more pixels of scroll while the creature enters from the right at 245 -
            // storyScrollX.
            if ((storyScrollX - 80) < 10) {
                storyScrollX++;
                GameUtil.drawRotatedImage(graphics, backdrop, -240 + storyScrollX, 0,
                        0);
                heroFrame = ((2 * heroFrame) > heroSprite.getActionLength(2) ? 0
                        : heroFrame + 1);
                heroSprite.drawActionFrame(graphics, 2, heroFrame >> 1,
                        140 + storyScrollX, 220, false);
                enemyFrame = ((2 * enemyFrame) > cgSprite
                        .getActionLength(enemyAnim) ? 0 : enemyFrame + 1);
                cgSprite.drawActionFrame(graphics, enemyAnim, enemyFrame >> 1, 55,
                        220, false);
                enemyIndexFrame = ((2 * enemyIndexFrame) > cgSprite
                        .getActionLength(enemyIndex) ? 0 : enemyIndexFrame + 1);
                cgSprite.drawActionFrame(graphics, enemyIndex, enemyIndexFrame >> 1,
                        245 - storyScrollX, 220, false);
            } else if ((storyScrollX - 80) == 10) {
                storyScrollX++;
                GameUtil.drawRotatedImage(graphics, backdrop, -240 + storyScrollX, 0,
                        0);
                enemyFrame = (enemyFrame > cgSprite.getActionLength(enemyAnim) ? 0
                        : enemyFrame + 1);
                cgSprite.drawActionFrame(graphics, enemyAnim, enemyFrame, 55, 220,
                        false);
                enemyIndexFrame = (enemyIndexFrame > cgSprite.getActionLength(enemyIndex) ? 0
                        : enemyIndexFrame + 1);
                cgSprite.drawActionFrame(graphics, enemyIndex, enemyIndexFrame,
                        245 - storyScrollX, 220, false);
                enemyAnim = 2;
                resetStoryFrames();
                scriptRunner.showTalk("主角","九尾！使用火球术！", 1,
                        false);
            } else {
                GameUtil.drawRotatedImage(graphics, backdrop, -240 + storyScrollX, 0,
                        0);
                storyTick++;
                // Fight timeline by storyTick: attack to 19, pose 3 at 50, animate 51 to 129, pose
                // 4 at 130, animate 131 to 169, a line at 170, then each pose from 5 onward with
                // its own line until 279.
                if (storyTick < 20) {
                    enemyFrame = (enemyFrame > cgSprite.getActionLength(enemyAnim) ? 0
                            : enemyFrame + 1);
                    cgSprite.drawActionFrame(graphics, enemyAnim, enemyFrame, 110,
                            220, false);
                } else if (storyTick == 50) {
                    enemyAnim = 3;
                    resetStoryFrames();
                    scriptRunner.showTalk("主角","完全没有效果？！", 1,
                            false);
                } else if (storyTick > 50 && storyTick < 130) {
                    enemyFrame = (enemyFrame > cgSprite.getActionLength(enemyAnim) ? 0
                            : enemyFrame + 1);
                    cgSprite.drawActionFrame(graphics, enemyAnim, enemyFrame, 110,
                            220, false);
                } else if (storyTick == 130) {
                    enemyAnim = 4;
                    resetStoryFrames();
                    scriptRunner.showTalk("主角","九尾！使用火焰风暴！", 1,
                            false);
                } else if (storyTick > 130 && storyTick < 170) {
                    enemyFrame = (enemyFrame > cgSprite.getActionLength(enemyAnim) ? 0
                            : enemyFrame + 1);
                    cgSprite.drawActionFrame(graphics, enemyAnim, enemyFrame, 110,
                            220, false);
                } else if (storyTick == 170) {
                    scriptRunner.showTalk("主角","究竟是怎么回事？！这层保护膜！", 1,
                            false);
                } else if (storyTick > 170 && storyTick < 280) {
                    cgSprite.drawActionFrame(graphics, enemyAnim, enemyFrame, 110,
                            220, false);
                    enemyFrame = (enemyFrame > cgSprite.getActionLength(enemyAnim) ? 0
                            : enemyFrame + 1);
                    if (enemyFrame >= cgSprite.getActionLength(enemyAnim)) {
                        resetStoryFrames();
                        enemyAnim++;
                        if (enemyAnim == 5) {
                            scriptRunner.showTalk("主角","九尾！使用咬击！", 1,
                                    false);
                        } else if (enemyAnim == 6) {
                            scriptRunner.showTalk("主角","九尾！不要害怕！继续战斗！", 1,
                                    false);
                        } else {
                            scriptRunner.showTalk("主角","你对九尾做了什么？！", 1,
                                    false);
                        }
                    }
                } else if (storyTick == 280) {
                    // From tick 280 the last pose plays. At 300 the story ends, input goes back to
                    // the script, and "start.s" loads.
                    enemyAnim = 8;
                } else {
                    cgSprite.drawActionFrame(graphics, enemyAnim, enemyFrame, 110,
                            220, false);
                    enemyFrame = (enemyFrame > cgSprite.getActionLength(enemyAnim) ? 0
                            : enemyFrame + 1);
                    if (storyTick >= 300) {
                        unloadResources();
                        backdrop = null;
                        storyTick =0 ;
                        storyRunning = false;
                        storyStage = 4;
                        scriptRunner.showTalk("主角","不要过来！父亲！救我！！！", 1,
                                false);
                        scriptRunner.loadScript("start.s");
                    }
                }
            }
        } else if (storyStage == 0) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 240, 320);
            GameUtil.drawRotatedImage(graphics, introLayers[0], 0, 0, 0);
            if (storyTick<400) {
                // In each 50-tick cycle the pair slides in from both edges at 30 px per tick
                // during ticks 0 to 3, then stands at x 120. After tick 6 the second sprite of the
                // pair takes the place of the first.
                actionList[
                           ((storyTick % 50) > 6 ? actionIndex + 1
                                   : actionIndex)].drawFrameAt(graphics, 0,
                                           (storyTick % 50) > 3 ? 120 : (storyTick % 50) * 30,
                                                   140, false);
                actionList[(storyTick % 50) > 6 ? actionIndex + 1
                        : actionIndex].drawFrameAt(graphics, 0,
                                (storyTick % 50) > 3 ? 120
                                        : (240 - (storyTick % 50) * 30), 140, false);
                graphics.setClip(0, 0, 240, 320);
                graphics.setClip(0, 320 - 160, 240, 130);

                for (int i = 0; i < storyTextLines.length; i++) {
                    // Text rises 1 px per tick from y 320, 18 px per line, inside a 130-px band.
                    GameUtil.drawOutlinedString(graphics, storyTextLines[i], 10,
                            320 - storyTick + i * 18, 0, -1);
                }
            }
            storyTick++;
            if (storyTick % 50 == 0) {
                // actionIndex goes up by 2 at ticks 50 to 350, reaching 14. At tick 400 stage 0
                // ends and the arrival begins.
                if (actionIndex >= 14) {
                    storyTick = 0;
                    money = 0;
                    frameTick = 0;
                    petLevels = null;
                    petExps = null;
                    petLevels = new int[itemKindCount];
                    petExps = new int[itemKindCount];
                    storyStage = 1;
                    scriptRunner.showDialog("不要来找我！",3000, true, false);
                } else {
                    actionIndex += 2;
                }

            }
        }
        // The skip label shows only during the text part, which the back key skips.
        if (storyStage == 0) {
            graphics.setColor(0x000000);
            graphics.setClip(0, 0, 240, 320);
            GameUtil.drawOutlinedString(graphics, "跳过",
                    240 - charWidth * 2, 300, 0, -1, (byte) 0);
        }
    }

    /**
     * Draws the loading screen: the loading lines, three bobbing dots and a sprite walking across.
     * It stays black until the script has run its first line.
     */
    private void drawLoading(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 240, 320);
        if (scriptRunner.pc <= 0) {
            return;
        }
        for (int i = 0; i < PetGameCanvas.loadingLines.length; i++) {
            GameUtil.drawOutlinedString(graphics, PetGameCanvas.loadingLines[i],
                    5, 10 + i * 30, -16711715, 0);
        }
        graphics.setColor(-16711715);
        GameUtil.drawOutlinedString(graphics, "读取中", 90, 240, -16711715, -1);
        // Each dot bobs over a different cycle (4, 3 and 5 frames), so they move out of step.
        GameUtil.drawOutlinedString(graphics, "。", 150, 240 - (loadingTick % 4),
                -16711715, -1);
        GameUtil.drawOutlinedString(graphics, "。", 160, 240 - (loadingTick % 3),
                -16711715, -1);
        GameUtil.drawOutlinedString(graphics, "。", 170,
                240 - (loadingTick % 5) + 1, -16711715, -1);
        // Outside x -240 to 360 the sprite turns and moves to y 300. While loadingDirection is 0
        // it walks right; any other value makes it walk left, and the parity picks the action.
        if (loadingSpriteX > 360 || loadingSpriteX < -240) {
            loadingDirection++;
            loadingSpriteY = 300;
        }
        loadingTick++;
        loadingAction.drawActionFrame(graphics, loadingDirection % 2, loadingTick % 4,
                (loadingSpriteX = (loadingDirection == 0 ? loadingSpriteX + 8 : loadingSpriteX - 8)),
                loadingSpriteY, false);
    }

    /**
     * 绘制对话文字
     */
    private void drawDialogText(Graphics graphics, int posX, int posY) {
        final int textX = portraitOnLeft ? 222 - smallFont.stringWidth(speakerName)
                : 18;
        frameTick++;
        // At frame 0 the box is 240 px out (5 × 48) and it reaches place at frame 5. The portrait
        // slides 40 px per step.
        if (dialogSlideFrame < 5) {
            // 背景文字滑动
            drawOutlinedLabel(graphics, speakerName, portraitOnLeft ? textX
                    - (5 - dialogSlideFrame) * 48 : textX + (5 - dialogSlideFrame) * 48,
                    245 - smallFont.getHeight(), bgColor, 0);
            drawFrame(graphics,
                    portraitOnLeft ? -(5 - dialogSlideFrame) * 48 : (5 - dialogSlideFrame) * 48,
                    245, 240, 75);
            // 绘制窗口头像;   
            if (portraitSprite != null) {
                portraitSprite.drawFrameAt(graphics,
                        frameTick % portraitSprite.frameCount,
                        portraitOnLeft ? 30 + (5 - dialogSlideFrame) * 40
                        : 200 - (5 - dialogSlideFrame) * 40, 305, false);
            }

        } else {
            drawOutlinedLabel(graphics, speakerName, textX, 245
                    - smallFont.getHeight(), bgColor, 0);
            drawFrame(graphics, 0, 245, 240, 75);
            // 绘制窗口头像;
            if (portraitSprite != null) {
                portraitSprite.drawFrameAt(graphics,
                        frameTick % portraitSprite.frameCount,
                        portraitOnLeft ? 30 : 200, 305, false);
            }
            final int startX = portraitOnLeft ? 70 : 18;
            // Centres two lines in the 75-px box; with fontHeight 16, startY is 245 + (75 - 36) /
            // 2 + 1 = 265.
            final int startY = (245 + (75 - ((fontHeight + 2) << 1)
                    >> 1)) + 1;

            graphics.setClip(startX, startY,
                             240,
                             50);
            graphics.setColor(0);
            if (linesShown == 0) {
                int length = talkLines[dialogIndex].length();
                if (charIndex <= length - 1) {
                    charIndex++;
                    graphics.drawString(talkLines[dialogIndex].substring(0,
                            charIndex), portraitOnLeft ? startX + 20 : startX,
                            startY + ((dialogIndex - dialogIndex) * fontHeight),
                            20);
                } else {
                    linesShown++;
                    charIndex = 0;
                }
            }

            if (linesShown == 1) {
                graphics.drawString(talkLines[dialogIndex],
                        portraitOnLeft ? startX + 20 : startX,
                        startY + ((dialogIndex - dialogIndex) * fontHeight),
                        20);
                // With only one line left on the page, typing stops after it.
                if (talkLines.length - dialogIndex < 2) {
                    needScroll = true;
                    return;
                }
                int length = talkLines[dialogIndex + 1].length();
                if (charIndex <= length - 1) {
                    charIndex++;
                    graphics.drawString(talkLines[dialogIndex + 1].substring(
                            0, charIndex), startX,
                            startY + (((dialogIndex + 1) - dialogIndex) * fontHeight),
                            20);

                } else {
                    linesShown++;
                    charIndex = 0;
                }
            }

            if (linesShown == 2) {
                needScroll = true;
                for (int i = 0; i < 2; i++) {
                    //判断是否是第一行
                    if (portraitOnLeft && i == 0) {
                        graphics.drawString(
                                talkLines[dialogIndex + i],
                                (startX) + 20,
                                (startY) +
                                ((dialogIndex + i - dialogIndex) * fontHeight),
                                20);
                    } else {
                        graphics.drawString(
                                talkLines[dialogIndex + i],
                                (startX),
                                (startY) +
                                ((dialogIndex + i - dialogIndex) * fontHeight),
                                20);
                    }
                }
            }
        }
        dialogSlideFrame++;
    }

    /**
     * 绘制宠物菜单
     *
     * @param graphics Graphics
     */
    private void drawSkillsPage(Graphics graphics) {
        menuSprite.drawActionFrame(graphics, 9, 0, 120, 281, false);

        if ((++animTick / 2) > petSprites[activePetIndex].frameCount - 1) {
            animTick = 0;
        }
        petSprites[activePetIndex].drawFrameAt(graphics, animTick / 2, 115, 140,
                                               false);
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < petList.get(activePetIndex).slots.length;
             i++) {
            if (petList.get(activePetIndex).slots[i] != -1) {
                // Slot i sits at column i % 2 (87 px apart) and row i / 2 (24 px apart); slot 3 is
                // at x 127, y 195. A slot of -1 is empty.
                GameUtil.drawOutlinedString(graphics,
                                            Monster.names[petList.get(
                                                    activePetIndex).slots[i]],
                                            40 + (i % 2) * 87,
                                            170 + (i / 2) * 24 + 1, -1, 0);
            }
        }
        if (petList.get(activePetIndex).slots[selectedIndex] != -1) {
            GameUtil.drawOutlinedString(graphics,
                                        Monster.names[petList.get(
                                                activePetIndex).slots[
                                                selectedIndex]],
                                        40 + (selectedIndex % 2) * 87,
                                        170 + (selectedIndex / 2) * 24, -65536,
                                        0);
            String[] texts = GameUtil.wrapWords(
                    Monster.descriptions[petList.get(activePetIndex).slots[
                                            selectedIndex]], 150, smallFont);
            graphics.setClip(45, 229, 150, 39);

            for (int line = 0; line < texts.length; line++) {
                GameUtil.drawOutlinedString(graphics, texts[line], 44,
                                            230 + line * 20 -
                                            (texts.length > 2 ? frameTick %
                                             (texts.length * 20) : 0),
                                            -1, 0);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        if (focusArea == 0) {
            graphics.setClip(34, 48, 173, 16 + 4);
            String content = "按下8键可进入界面选项。";
            drawScrollingText(graphics, 120 - (smallFont.stringWidth(content) / 2), 48,
                              130,
                              content);
        } else if (focusArea == 1) {
            graphics.drawRect(33, 45, 173, 120 + 2);
            graphics.drawRect(34, 46, 171,
                    120);
            graphics.setClip(34, 48, 173, 16 + 4);
            String content = "4/6键更换查看的宠物。";
            drawScrollingText(graphics, 120 - (smallFont.stringWidth(content) / 2), 48,
                              130,
                              content);

        } else if (focusArea == 2) {

            graphics.drawRect(33, 160 + 5, 173, 112);
            graphics.drawRect(34, 160 + 5 + 1, 171, 110);
            graphics.setClip(34, 48, 173, 16 + 4);
            String content = "按右软键返回";
            drawScrollingText(graphics, 120 - (smallFont.stringWidth(content) / 2), 48,
                              130,
                              content);
        }

    }

    /**
     * 绘制道具菜单
     *
     * @param graphics Graphics
     */
    private void drawItemMenu(Graphics graphics) {
        menuSprite.drawActionFrame(graphics, 8, 0, 120, 281, false);
        if ((++animTick / 2) > petSprites[activePetIndex].frameCount - 1) {
            animTick = 0;
        }
        petSprites[activePetIndex].drawFrameAt(graphics, animTick / 2, 115, 140,
                                               false);
        graphics.setClip(50, 185, 140, 80);
        // The highlight sits at row selectedIndex % 4, 20 px apart.
        graphics.fillRect(50, 185 + (selectedIndex % 4) * 20, 140, 18);
        if (ItemBag.size > 0) {
            // ((selectedIndex / 4) << 2) * 20 shifts the list by whole pages of four rows; index 5
            // gives row 1 on page 1, shifted 80 px.
            itemBag
                    .draw(graphics, 50, 185 - ((selectedIndex / 4) << 2) * 20,
                          (byte) 0);
            graphics.setColor(0xffffff);
            graphics.setClip(0, 0, 240, 320);
            if (focusArea == 0) {
                String content = "4/6键切换其他菜单,2/8键移动光标。";
                graphics.setClip(34, 48, 173,
                        16 + 4);
                drawScrollingText(graphics, 120 - (smallFont.stringWidth(content) / 2), 48,
                                  130,
                                  content);

            } else if (focusArea == 1) {
                graphics.drawRect(33, 45, 173, 120 + 10);
                graphics.drawRect(34, 45 + 1, 171, 120 + 10 - 2);
                String content = "按下5键,可以将所选择的宠物设为队长优先参加战斗。4/6键更换所查看的宠物。";
                graphics.setClip(34, 48, 173, 16 + 4);
                drawScrollingText(graphics, 120 - (smallFont.stringWidth(content) / 2), 48,
                                  130,
                                  content);
            } else if (focusArea == 2) {
                graphics.drawRect(33, 172, 173, 50 + 55);
                graphics.drawRect(34, 172 + 1, 171, 50 + 55 - 2);
                String content = itemBag.descriptionAt(selectedIndex) +
                                 "。按下5键使用物品。";
                graphics.setClip(34, 48, 173, 16 + 4);
                if (itemBag.descriptionAt(selectedIndex) != null) {
                    drawScrollingText(graphics, 120 - (smallFont.stringWidth(
                            itemBag.descriptionAt(selectedIndex)) / 2), 48,
                                      130,
                                      content);
                }
            }
        }

        // rank / 10 picks the name, clamped to the last; a rank of -1 gets its own label.
        if (petList.get(activePetIndex).rank != -1) {
            graphics.setColor(0xffffff);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawString(rankNames[petList.get(activePetIndex).rank /
                                10 >= rankNames.length ? rankNames.length - 1
                                : petList.get(activePetIndex).rank / 10], 110,
                                152, 0);
        } else {
            graphics.setColor(0xffffff);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawString("一窍不通", 110,
                                152, 0);
        }
    }

    /**
     * Moves the player one step in a direction. It fires the trigger script of the tile under the
     * player's centre when that tile is newly entered. A blocked move tries a sidestep around a
     * corner, and the camera re-centres after any move.
     */
    private void movePlayer(int direction) {
        player.turnTo(direction);
        int centerX = player.x + player.width / 2;
        int centerY = player.y + player.height / 2;
        int tileX = centerX / mapView.tileWidth;
        int tileY = centerY / mapView.tileHeight;
        // script of the trigger on the tile under the player's centre
        String script;
        int t = 0;
        // The first trigger on the centre tile wins; script stays null when no trigger matches.
        while (true) {
            if (t >= scriptRunner.triggers.size()) {
                script = null;
                break;
            }
            MapTrigger trigger;
            if ((trigger = (MapTrigger) scriptRunner.triggers.elementAt(t)).tileX == tileX && trigger.tileY == tileY) {
                script = trigger.script;
                break;
            }
            t++;
        }
        // Row-major tile index: row * columns + column.
        int tileIndex = centerY / mapView.tileHeight * mapView.columns + centerX / mapView.tileWidth;
        if (lastTileIndex != tileIndex && ScriptRunner.state == 5 && script != null) {
            scriptRunner.loadScript(script);
        }
        lastTileIndex = tileIndex;
        player.requestedDirection = direction;
        byte movedDirection = -1;
        if (canMoveTo(player)) {
            hasPlannedMove = false;
            movedDirection = player.direction;
            player.turnTo(player.requestedDirection);
        } else {
            if (script == null && !isBlocked && !trainerBattle) {
                if (!hasPlannedMove) {
                    // try to slide around a corner when the way ahead is blocked
                    int slide;
                    // Facing left or right: the sidestep goes up (0) if the tiles 16 and 32 px
                    // above are open both ahead and here, otherwise down (1) under the same test,
                    // otherwise none (-1).
                    if (player.direction != 0 && player.direction != 1) {
                        if (player.direction != 2 && player.direction != 3) {
                            slide = -1;
                        } else {
                            boolean upFar = mapView.isWalkableAt(player.x + player.width / 2 + (player.direction == 3 ? 16 : -16),
                                    player.y + player.height / 2 - 32);
                            boolean upNear = mapView.isWalkableAt(player.x + player.width / 2 + (player.direction == 3 ? 16 : -16),
                                    player.y + player.height / 2 - 16);
                            boolean downFar = mapView.isWalkableAt(player.x + player.width / 2 + (player.direction == 3 ? 16 : -16),
                                    player.y + player.height / 2 + 32);
                            boolean downNear = mapView.isWalkableAt(player.x + player.width / 2 + (player.direction == 3 ? 16 : -16),
                                    player.y + player.height / 2 + 16);
                            boolean upFarHere = mapView.isWalkableAt(player.x + player.width / 2, player.y + player.height / 2 - 32);
                            boolean upNearHere = mapView.isWalkableAt(player.x + player.width / 2, player.y + player.height / 2 - 16);
                            boolean downFarHere = mapView.isWalkableAt(player.x + player.width / 2, player.y + player.height / 2 + 32);
                            boolean downNearHere = mapView.isWalkableAt(player.x + player.width / 2, player.y + player.height / 2 + 16);
                            slide = upFar && upFarHere && upNear && upNearHere ? 0
                                    : downFar && downFarHere && downNear && downNearHere ? 1 : -1;
                        }
                    } else {
                        // Facing up or down: the sidestep goes left (2) if the tiles 16 and 32 px
                        // to that side are open both ahead and here, otherwise right (3),
                        // otherwise none.
                        boolean leftFar = mapView.isWalkableAt(player.x + player.width / 2 - 32,
                                player.y + player.height / 2 - (player.direction == 0 ? 16 : -16));
                        boolean leftNear = mapView.isWalkableAt(player.x + player.width / 2 - 16,
                                player.y + player.height / 2 - (player.direction == 0 ? 16 : -16));
                        boolean rightFar = mapView.isWalkableAt(player.x + player.width / 2 + 32,
                                player.y + player.height / 2 - (player.direction == 0 ? 16 : -16));
                        boolean rightNear = mapView.isWalkableAt(player.x + player.width / 2 + 16,
                                player.y + player.height / 2 - (player.direction == 0 ? 16 : -16));
                        boolean leftFarHere = mapView.isWalkableAt(player.x + player.width / 2 - 32, player.y + player.height / 2);
                        boolean leftNearHere = mapView.isWalkableAt(player.x + player.width / 2 - 16, player.y + player.height / 2);
                        boolean rightFarHere = mapView.isWalkableAt(player.x + player.width / 2 + 32, player.y + player.height / 2);
                        boolean rightNearHere = mapView.isWalkableAt(player.x + player.width / 2 + 16, player.y + player.height / 2);
                        slide = leftFar && leftFarHere && leftNear && leftNearHere ? 2
                                : rightFar && rightFarHere && rightNear && rightNearHere ? 3 : -1;
                    }
                    slideDirection = slide;
                    // The sidestep is worked out once per key hold; later frames reuse
                    // slideDirection until a straight move succeeds or the key is released.
                    hasPlannedMove = true;
                    player.turnTo(slideDirection);
                }
            } else {
                slideDirection = -1;
            }
            if (slideDirection == -1) {
                player.turnTo(player.requestedDirection);
            } else {
                player.turnTo(slideDirection);
                player.turnTo(slideDirection);
                if (canMoveTo(player)) {
                    movedDirection = player.direction;
                }
            }
        }
        // The camera moves only when a step was actually taken.
        if (movedDirection != -1) {
            player.applyMove();
            centerCamera();
        }
    }

    /**
     * Tests whether the actor's box at x + offsetX, y + offsetY fits: inside the map, on passable
     * tiles only, and clear of other solid actors. A collision involving the player can start a
     * trainer battle or mark an actor to talk to. Nothing moves while a trainer battle is pending.
     */
    final boolean canMoveTo(Actor actor) {
        if (trainerBattle) {
            return false;
        }
        if (actor.equals(player)) {
            isBlocked = false;
        }
        int x = actor.x + actor.offsetX;
        int y = actor.y + actor.offsetY;
        int width = actor.width;
        int height = actor.height;
        // The box must lie strictly inside the map; touching an edge counts as blocked.
        if (x > 0 && y - height > 0 && x + width < mapView.pixelWidth && y + height < mapView.pixelHeight) {
            int firstTileX = x / mapView.tileWidth;
            int firstTileY = y / mapView.tileHeight;
            int lastTileX = (x + actor.width) / mapView.tileWidth;
            int lastTileY = (y + actor.height) / mapView.tileHeight;
            // Checks every tile the box touches, from its top-left tile to its bottom-right tile.
            for (int tx = firstTileX; tx <= lastTileX; tx++) {
                for (int ty = firstTileY; ty <= lastTileY; ty++) {
                    if (!mapView.isTilePassable(tx, ty)) {
                        return false;
                    }
                }
            }
            for (int k = 0; k < entities.size(); k++) {
                Actor other;
                // Ignored: the actor itself, kinds 4, 5 and 7, and kind 0 actors other than the
                // player.
                if (!(other = (Actor) entities.elementAt(k)).equals(actor) && (other.kind != 0 || other.equals(player))
                        && other.kind != 4 && other.kind != 5 && other.kind != 7
                        && (other.collidesWith(actor) || other.overlapsRect(x, y, actor.width, actor.height))) {
                    if (actor.equals(player)) {
                        // The player walking into a trainer (kind 1) while the script is idle
                        // starts the battle and the trainer's script.
                        if (other.kind == 1 && !trainerBattle && ScriptRunner.state == 5) {
                            trainerBattle = true;
                            other.locked = true;
                            this.challenger = other;
                            if (other.script != null) {
                                scriptRunner.loadScript(other.script);
                            }
                        }
                        // Kinds 2, 3 and 6 can be talked to: they set isBlocked and show their
                        // label.
                        if (other.kind == 2 || other.kind == 3 || other.kind == 6) {
                            isBlocked = true;
                            chatText = other.label;
                        }
                        return false;
                    }
                    // Another actor walking into the player: a trainer starts the battle; mode 2
                    // clears the talk flag; any other actor sets it.
                    if (other.equals(player)) {
                        if (actor.kind == 1 && !trainerBattle && ScriptRunner.state == 5) {
                            trainerBattle = true;
                            actor.locked = true;
                            this.challenger = actor;
                            if (actor.script != null) {
                                scriptRunner.loadScript(actor.script);
                            }
                        } else if (actor.mode != 2) {
                            isBlocked = true;
                            chatText = actor.label;
                        } else {
                            isBlocked = false;
                            chatText = null;
                        }
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Writes the current percent into the settings row, for example level 3 shows 75.
     */
    private void updateVolumeLabel() {
        String value = new StringBuffer().append("").append(volumeSteps[volumeLevel]).toString();
        menuLabels[0] = "音量：";
        optionsMenu.items[0] = new StringBuffer().append(menuLabels[0]).append(value).toString();
    }

    /**
     * When a second random draw is divisible by 4, the actor turns to a new random direction; the
     * loop redraws until it differs from the current one.
     */
    private static void randomTurn(Actor actor, int step) {
        int direction = GameUtil.randomRange(0, 1000) % 4;
        if (GameUtil.randomRange(0, 1000) % 4 == 0) {
            for (; direction == actor.direction; direction = GameUtil.randomRange(0, 1000) % 4) {}
            actor.turnTo(direction);
        }
    }

    /**
     * Centres the camera on the player and clamps it to the map. On a 480-px-wide map a player
     * centred at x 400 gives 280, clamped to 240, so cameraX is -240.
     */
    final void centerCamera() {
        int x = player.x + player.width / 2 - 120;
        int y = player.y + player.height / 2 - 160;
        if (x > mapView.pixelWidth - 240) {
            x = mapView.pixelWidth - 240;
        }
        if (x < 0) {
            x = 0;
        }
        if (y > mapView.pixelHeight - 320) {
            y = mapView.pixelHeight - 320;
        }
        if (y < 0) {
            y = 0;
        }
        cameraX = -x;
        cameraY = -y;
    }

    /**
     * In the buy list, shows the description of the row's item as a scrolling box.
     */
    final void showItemDescription(int slot, int item) {
        if (menu.kind == 0) {
            overlay = new Animator(itemDescriptions[shopItemIds[item]], areaWidth - 10, 60, smallFont.getHeight(), 1, smallFont);
        }
    }

    /**
     * Tears down the map for modes 0 and 1, and mode 0 also stops the music. Any other mode only
     * finishes the battle.
     */
    final void unloadLevel(int mode) {
        if (mode != 0 && mode != 1) {
            battleScreen.finish();
            return;
        }
        menu.tabMenu = null;
        menu.itemMenu = null;
        choiceList = null;
        menu.listMenu = null;
        waitActorName = null;
        mapView = null;
        GameUtil.collectGarbage();
        if (mode == 0) {
            if (audioPlayer != null) {
                audioPlayer.stop();
            }
            stopAudio();
        }
        releaseAssets();
        partyNames = null;
        resetResources();
        ScriptRunner.lines.removeAllElements();
        scriptRunner.pc = 0;
        imageCache.clear();
        effectList.removeAllElements();
    }

    static int itemValue(int item, int column) {
        return itemMatrix[item][3];
    }

    static int enemyValue(int row, int column) {
        return enemyTable[row][column];
    }

    /**
     * Pet menu: a confirm-return prompt when that is set, otherwise the panel, the current page,
     * the direction arrow, the opening animation, the pop-up list and the money line.
     */
    private void drawPetMenu(Graphics graphics) {
        if (confirmReturn) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.drawString("确认返回?", 120 - smallFont.stringWidth("你妈"), 160, 0);
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(panelImage, 19, 41, 0);
        switch (menuPage) {
            case 0:
                {
                    menuSprite.drawActionFrame(graphics, menuPage, 0, 120, 44, false);
                    menuSprite.drawActionFrame(graphics, 7, 0, 120, 281, false);
                    int nameX = 120 - smallFont.stringWidth(petList.get(activePetIndex).name) / 2;
                    animTick++;
                    if (animTick / 2 > petSprites[activePetIndex].frameCount - 1) {
                        animTick = 0;
                    }
                    petSprites[activePetIndex].drawFrameAt(graphics, animTick / 2, 115, 140, false);
                    // a pet without hit points is marked as dead
                    String title = new StringBuffer().append(petList.get(activePetIndex).name)
                            .append(petList.get(activePetIndex).stats[0] > 0 ? "" : "(死)").toString();
                    GameUtil.drawOutlinedString(graphics, title,
                            nameX - smallFont.stringWidth(petList.get(activePetIndex).stats[0] > 0 ? "" : "(死)") / 2, 153, -1, 0);
                    graphics.setClip(65, 156, 10, 13);
                    // buffImage is a strip of 10-px cells; stats[7] picks the cell shown.
                    graphics.drawImage(buffImage, 65 - 10 * petList.get(activePetIndex).stats[7], 156, 0);
                    GameUtil.drawRotatedImage(graphics, hudIcons[1], 144, 180, 0);
                    GameUtil.drawImageDigits(graphics, hudIcons[0],
                            new StringBuffer().append(petList.get(activePetIndex).stats[0]).append("/").append(petList.get(activePetIndex).maxHp).toString(),
                            144, 181, 5, 0);
                    GameUtil.drawRotatedImage(graphics, hudIcons[2], 144, 191, 0);
                    GameUtil.drawImageDigits(graphics, hudIcons[0],
                            new StringBuffer().append(petList.get(activePetIndex).stats[1]).append("/").append(petList.get(activePetIndex).maxMp).toString(),
                            144, 192, 5, 0);
                    GameUtil.drawImageDigits(graphics, hudIcons[0],
                            new StringBuffer().append(petList.get(activePetIndex).stats[2]).append("").toString(), 88, 190, 5, 0);
                    GameUtil.drawImageDigits(graphics, hudIcons[0],
                            new StringBuffer().append(petList.get(activePetIndex).stats[4]).append("").toString(), 88, 211, 5, 0);
                    GameUtil.drawImageDigits(graphics, hudIcons[0],
                            new StringBuffer().append(petList.get(activePetIndex).stats[6]).append("").toString(), 88, 232, 5, 0);
                    GameUtil.drawImageDigits(graphics, hudIcons[0],
                            new StringBuffer().append(petList.get(activePetIndex).stats[3]).append("").toString(), 170, 211, 5, 0);
                    GameUtil.drawImageDigits(graphics, hudIcons[0],
                            new StringBuffer().append(petList.get(activePetIndex).stats[5]).append("").toString(), 170, 232, 5, 0);
                    // experience: nothing left to gain at the level cap
                    if (petList.get(activePetIndex).stats[10] >= UnitTable.getStat(petList.get(activePetIndex).speciesId, (byte) 8)) {
                        GameUtil.drawImageDigits(graphics, hudIcons[0], "0/0", 124, 254, 5, 0);
                    } else {
                        GameUtil.drawImageDigits(graphics, hudIcons[0],
                                new StringBuffer().append(petList.get(activePetIndex).stats[11]).append("/")
                                        .append(UnitTable.computeCost(petList.get(activePetIndex).speciesId, petList.get(activePetIndex).stats[10])).toString(),
                                124, 254, 5, 0);
                    }
                    GameUtil.drawImageDigits(graphics, hudIcons[0],
                            new StringBuffer().append(petList.get(activePetIndex).stats[10]).append("").toString(), 126, 187, 5, 0);
                    graphics.setClip(0, 0, 240, 320);
                    if (focusArea != 0) {
                        graphics.drawRect(33, 45, 173, 130);
                        graphics.drawRect(34, 46, 171, 128);
                        String hint = "按下5键,可以将所选择的宠物设为队长优先参加战斗。4/6键更换所查看的宠物。";
                        graphics.setClip(34, 48, 173, 20);
                        drawScrollingText(graphics, 120 - smallFont.stringWidth(hint) / 2, 48, 130, hint);
                        break;
                    }
                    String hint = "按下8键可进入界面选项。";
                    graphics.setClip(34, 48, 173, 20);
                    drawScrollingText(graphics, 120 - smallFont.stringWidth(hint) / 2, 48, 130, hint);
                    break;
                }
            case 1:
                menuSprite.drawActionFrame(graphics, menuPage, 0, 120, 44, false);
                drawItemMenu(graphics);
                break;
            case 2:
                menuSprite.drawActionFrame(graphics, menuPage, 0, 120, 44, false);
                drawSkillsPage(graphics);
                break;
            case 3:
                menuSprite.drawActionFrame(graphics, menuPage, 0, 120, 44, false);
                drawSystemPage(graphics);
                break;
            default:
                break;
        }
        // arrow hint in the direction the pet selection moved
        if (lastPetIndex >= activePetIndex && (activePetIndex != 0 || lastPetIndex != 5)) {
            if (lastPetIndex > activePetIndex || activePetIndex == 5 && lastPetIndex == 0) {
                lastPetIndex = activePetIndex;
                menuSprite.drawActionFrame(graphics, 10, 0, 46, 120, false);
            }
        } else {
            lastPetIndex = activePetIndex;
            menuSprite.drawActionFrame(graphics, 11, 0, 196, 120, false);
        }
        // Opening plays frames at half speed up to 2 * frameCount - 1. Reverse play counts down to
        // below 0 and then opens again, which gives the flip when the tab changes.
        if (popupState == 1) {
            popupSprite.drawFrameAt(graphics, popupFrame / 2, 120 - popupSprite.width / 2, 160 - popupSprite.height / 2 - 2, false);
            popupFrame++;
            if (popupFrame >= 2 * popupSprite.frameCount - 1) {
                popupState = 0;
            }
        } else if (popupState == 2) {
            popupSprite.drawFrameAt(graphics, popupFrame / 2, 120 - popupSprite.width / 2, 160 - popupSprite.height / 2 - 2, false);
            popupFrame--;
            if (popupFrame < 0) {
                popupState = 1;
            }
        }
        if (popupMenu != null) {
            popupMenu.paint(graphics);
        }
        graphics.setColor(textColor);
        String moneyText = new StringBuffer().append("当前持有").append(money).append("元").toString();
        graphics.setClip(240 - smallFont.stringWidth(moneyText) >> 1, 320 - fontHeight - 3, 240, 320);
        drawOutlinedLabel(graphics, moneyText, 240 - smallFont.stringWidth(moneyText) >> 1, 320 - fontHeight - 3, 0, 16776960);
    }

   /**
    * Pet menu keys. The return prompt goes first; otherwise the current tab handles them. On the
    * skills and system tabs the keys are handled inline.
    */
   private void handleMenuInput() {
      if (this.popupMenu != null) {
         this.popupMenu.update();
      } else if (confirmReturn) {
         if (isConfirmPressed()) {
            this.releaseAssets();
            this.startIntro();
         } else if (isBackPressed()) {
            confirmReturn = false;
         }
      } else {
         int next;
         switch (this.menuPage) {
            case 0:
               this.handlePetPage();
               return;
            case 1:
               this.handleItemPage();
               return;
            case 2:
               // Skills tab: up and down change the tab, the pet or the slot, depending on the
               // focus. Left and right move the focus between 0 and 2.
               if (isUpPressed()) {
                  if (this.focusArea == 0) {
                     --this.menuPage;
                     if (this.menuPage < 0) {
                        this.menuPage = 3;
                     }
                     this.enterSubMenu();
                  } else if (this.focusArea == 1) {
                     --this.activePetIndex;
                     if (this.activePetIndex < 0) {
                        this.activePetIndex = (byte) (petList.getCount() - 1);
                     }
                  } else {
                     --this.selectedIndex;
                     if (this.selectedIndex < 0) {
                        this.selectedIndex = petList.get(this.activePetIndex).slots.length - 1;
                     }
                  }
               } else if (isDownPressed()) {
                  if (this.focusArea == 0) {
                     ++this.menuPage;
                     if (this.menuPage > 3) {
                        this.menuPage = 0;
                     }
                     this.enterSubMenu();
                  } else if (this.focusArea == 1) {
                     ++this.activePetIndex;
                     if (this.activePetIndex >= petList.getCount()) {
                        this.activePetIndex = 0;
                     }
                  } else {
                     ++this.selectedIndex;
                     if (this.selectedIndex > petList.get(this.activePetIndex).slots.length - 1){
                        this.selectedIndex = 0;
                     }
                  }
               } else if (isLeftPressed()) {
                  if (this.focusArea != 0) {
                     --this.focusArea;
                  }
               } else if (isRightPressed()) {
                  if (this.focusArea != 2) {
                     ++this.focusArea;
                  }
               }else if (isBackPressed()) {
                  screenId = 10;
                  this.releaseAssets();
               }else if (isConfirmPressed()) {
                  this.popupMenu = new ListMenu(petMenuTexts, 0, 80, 2, 1, 78);
                  this.popupMenu.centerX();
                  this.popupMenu.framed = true;
               }

               return;
            case 3:
               if (isUpPressed()) {
                  --this.menuPage;
                  if (this.menuPage < 0){
                     this.menuPage = 3;
                  }
                  this.enterSubMenu();
               }else if (isDownPressed()) {
                  ++this.menuPage;
                  if (this.menuPage > 3){
                     this.menuPage = 0;
                  }
                  this.enterSubMenu();
               }else if (isBackPressed()) {
                  screenId = 10;
                  this.releaseAssets();
               }else if (isLeftPressed()) {
                  // System tab: left and right wrap over the five options; confirm runs the
                  // selected one.
                  if (this.menuIndex <= 0) {
                     next = 4;
                  } else {
                     next = --this.menuIndex;
                  }
				  menuIndex = next;
               } else if (isRightPressed()) {
                  if (this.menuIndex >= 4){
                     next = 0;
                  }else {
                     next = ++this.menuIndex;
				  }
				  menuIndex = next;
               } else if (isConfirmPressed()) {
                  switch(this.menuIndex) {
                     case 0:
                        screenId = 10;
                        this.releaseAssets();
                        return;
                     case 1:
                        loadSaveSlots();
                        return;
                     case 2:
                        this.openSoundSettings();
                        return;
                     case 3:
                        this.helpLines = wrapText(helpText[0], 180);
                        this.textScroll = 0;
                        this.textAtEnd = false;
                        previousScreen = screenId;
                        screenId = 3;
                        return;
                     case 4:
                        confirmReturn = true;
                        return;
                  }
               }
         }
      }

   }

   /**
    * Item tab keys. Up and down change the tab, or the pet when the picker is focused. Right and
    * left move the focus deeper or back, and inside the list they move the cursor. Confirm opens
    * the pet or item pop-up. Focus and cursor keys do nothing when the bag is empty.
    */
   private void handleItemPage() {
      if (isBackPressed()) {
         screenId = 10;
         this.releaseAssets();
      } else if (isUpPressed()) {
         if (this.focusArea != 1) {
            --this.menuPage;
            if (this.menuPage < 0) {
               this.menuPage = 3;
            }
            this.enterSubMenu();
         } else {
            --this.activePetIndex;
            if (this.activePetIndex < 0) {
               this.activePetIndex = (byte) (petList.getCount() - 1);
            }
         }
      } else if (isDownPressed()) {
         if (this.focusArea != 1) {
            ++this.menuPage;
            if (this.menuPage > 3) {
               this.menuPage = 0;
            }
            this.enterSubMenu();
         } else {
            ++this.activePetIndex;
            if (this.activePetIndex >= petList.getCount()) {
               this.activePetIndex = 0;
            }
         }
      } else if (isRightPressed()) {
         if (ItemBag.size > 0) {
            if (this.focusArea != 2) {
               ++this.focusArea;
            } else {
               ++this.selectedIndex;
               // The cursor stops at the last bag slot, countSlots - 1.
               if (this.selectedIndex >= itemBag.countSlots() - 1) {
                  this.selectedIndex = itemBag.countSlots() - 1;
               }

               frameTick = 0;
            }
         }
      } else if (isLeftPressed()) {
         if (ItemBag.size > 0) {
            if (this.focusArea == 1) {
               --this.focusArea;
            } else if (this.focusArea == 2) {
               --this.selectedIndex;
               // Moving left past the first item leaves the list for the pet picker.
               if (this.selectedIndex < 0) {
                  this.selectedIndex = 0;
                  --this.focusArea;
               }

               frameTick = 0;
            }
         }
      } else if (isConfirmPressed() && ItemBag.size > 0) {
         if (this.focusArea == 1) {
            this.popupMenu = new ListMenu(petMenuTexts, 0, 80, 2, 1, 78);
            this.popupMenu.centerX();
            this.popupMenu.framed = true;
         } else {
            this.popupMenu = new ListMenu(itemMenuTexts, 0, 80, 2, 1, 78);
            this.popupMenu.centerX();
            this.popupMenu.framed = true;
         }
      }

   }

   /**
    * Starts the reverse panel animation from its last frame and resets the cursor, focus and
    * marquee for the new tab.
    */
   private void enterSubMenu() {
      this.selectedIndex = 0;
      this.popupFrame = this.popupSprite.frameCount - 1;
      this.popupState = 2;
      this.focusArea = 0;
      frameTick = 0;
   }

   /**
    * Pet tab keys: right and left switch between the tab bar and the pet picker; up and down
    * change the tab or the pet; confirm opens the pet pop-up.
    */
   private void handlePetPage() {
      if (isRightPressed()) {
         if (this.focusArea == 0) {
            this.focusArea = 1;
         }

         frameTick = 0;
      } else if (isLeftPressed()) {
         if (this.focusArea != 0) {
            this.focusArea = 0;
         }

         frameTick = 0;
      } else if (isConfirmPressed()) {
         this.popupMenu = new ListMenu(petMenuTexts, 0, 80, 2, 1, 78);
         this.popupMenu.centerX();
         this.popupMenu.framed = true;
      } else if (isBackPressed()) {
         screenId = 10;
         this.releaseAssets();
      } else if (isUpPressed()) {
         if (this.focusArea == 0) {
            --this.menuPage;
            if (this.menuPage < 0) {
               this.menuPage = 3;
            }
            this.enterSubMenu();
         } else {
            --this.activePetIndex;
            if (this.activePetIndex < 0) {
               this.activePetIndex = (byte) (petList.getCount() - 1);
            }
         }
      } else if (isDownPressed()) {
         if (this.focusArea != 0) {
            ++this.activePetIndex;
            if (this.activePetIndex >= petList.getCount()) {
               this.activePetIndex = 0;
            }
         } else {
            ++this.menuPage;
            if (this.menuPage > 3) {
               this.menuPage = 0;
            }
            this.enterSubMenu();
         }
      }

   }

   /**
    * Draws a box of any size from the one corner tile in frameTile. Each quarter is clipped to w/2
    * by h/2, filled with the background colour and gets the tile, aligned to its own corner. Boxes
    * taller than 150 px use three rows of tiles instead of two.
    */
   public static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
      // 绘制并裁剪左上角
      graphics.setClip(x, y, 240, 320);
      graphics.setColor(16751291); // 背景色
      graphics.setClip(x, y, w / 2, h / 2);
      graphics.fillRect(x + 2, y + 2, w / 2, h / 2);
      graphics.drawImage(frameTile, x, y, 0);

      // 绘制并裁剪右上角
      graphics.setClip(x + w / 2, y, w / 2, h / 2);
      graphics.fillRect(x - 2 + w / 2, y + 2, w / 2, h / 2);
      // x + w - tile width puts the tile's right edge on the box's right edge.
      graphics.drawImage(frameTile, x + w - frameTile.getWidth(), y, 0);
      graphics.setClip(0, 0, 240, 320);

      // 根据高度决定绘制下半部分方式
      if (h > 150) {
         // 第二行左侧绘制
         int frameHeight = frameTile.getHeight();
         graphics.setClip(x, y + frameHeight - 20, w / 2, 100);
         graphics.fillRect(x, y + frameHeight - 25, w / 2, frameHeight);
         graphics.drawImage(frameTile, x, y + frameHeight - 25, 0);

         // 第二行右侧绘制
         graphics.setClip(x + w / 2, y + frameHeight - 5 - 16, w / 2, 100);
         graphics.fillRect(x - 2 + w / 2, y + frameHeight - 10 - 16, w / 2, frameHeight);
         graphics.drawImage(frameTile, x + w - frameTile.getWidth(), y + frameHeight - 10 - 16, 0);

         // 第三行左侧绘制
         int mid = 2 * (frameHeight - 5) - 5 - 16;
         graphics.setClip(x, y + mid, w / 2, frameHeight - 10);
         graphics.fillRect(x, y + 2 * (frameHeight - 10) - 5 - 16, w / 2, frameHeight);
         graphics.drawImage(frameTile, x, y + 2 * (frameHeight - 10) - 5 - 16, 0);

         // 第三行右侧绘制
         graphics.setClip(x + w / 2, y + mid, w / 2, frameHeight - 10);
         graphics.fillRect(x - 2 + w / 2, y + 2 * (frameHeight - 10) - 5 - 16, w / 2, frameHeight);
         graphics.drawImage(frameTile, x + w - frameTile.getWidth(), y + 2 * (frameHeight - 10) - 5 - 16, 0);
      } else {
         // 下半部分简化绘制
         int frameHeight = frameTile.getHeight();
         graphics.setClip(x, y + h / 2, w / 2, h / 2);
         graphics.fillRect(x + 2, y - 2 + h / 2, w / 2, h / 2);
         graphics.drawImage(frameTile, x, y + h - frameHeight, 0);

         graphics.setClip(x + w / 2, y + h / 2, w / 2, h / 2);
         graphics.fillRect(x - 2 + w / 2, y - 2 + h / 2, w / 2, h / 2);
         graphics.drawImage(frameTile, x + w - frameTile.getWidth(), y + h - frameHeight, 0);
      }

      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * System page: the art of the selected option loops through its action, and a cursor 35 px per
    * option marks it; option 2 puts the cursor at y 155.
    */
   private void drawSystemPage(Graphics graphics) {
      int next;
      if (this.titleFrame > this.systemAnim.actions[this.menuIndex + 1].stepCount - 1) {
         next = 0;
      } else {
         next = ++this.titleFrame;
      }
	  titleFrame = next;

      this.systemAnim.drawActionFrame(graphics, this.menuIndex + 1, this.titleFrame, 120, 160, false);
      this.systemAnim.drawActionFrame(graphics, 0, this.titleFrame % 4, 120, 85 + this.menuIndex * 35, false);
   }

   /**
    * Removes only the first effect whose slot matches.
    */
   public static void removeEffect(int id) {
      for(int idx = 0; idx < effectList.size(); ++idx) {
         if (((ValueHolder)effectList.elementAt(idx)).slot == id) {
            effectList.removeElementAt(idx);
            break;
         }
      }

   }

   /**
    * Marquee hint on the fixed line y 48. Each call advances the shared frameTick by 1 and moves
    * the text 2 px left. It restarts once 2 * frameTick passes text width + 130 - x; for width 200
    * and x 20 that is at frameTick 156.
    */
   private static void drawScrollingText(Graphics graphics, int x, int y, int w, String text) {
      ++frameTick;
      graphics.drawString(text, x * 2 - (frameTick << 1) + smallFont.stringWidth(text), 48, 0);
      if (frameTick << 1 > smallFont.stringWidth(text) + 130 - x) {
         frameTick = 0;
      }

   }

   /**
    * Writes the settings record: boolean storyUnlocked, boolean quadExpBought, byte
    * storyPurchased, int volumeLevel, replacing record 1 when it exists.
    */
   public static void saveSettings() {
      try {
         RecordStore recordStore = RecordStore.openRecordStore("jlwg_sms", true);
         ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
         DataOutputStream dataOutput = new DataOutputStream(arrayOutputStream);
         dataOutput.writeBoolean(storyUnlocked);
         dataOutput.writeBoolean(quadExpBought);
         dataOutput.writeByte(storyPurchased);
         dataOutput.writeInt(volumeLevel);
         byte[] data = arrayOutputStream.toByteArray();
         if (recordStore.getNumRecords() == 0) {
            recordStore.addRecord(data, 0, data.length);
         } else {
            recordStore.setRecord(1, data, 0, data.length);
         }

         dataOutput.close();
         recordStore.closeRecordStore();
      } catch (Exception e) {
         System.out.println(e);
      }

   }

   /**
    * Buy menu keys: left and right wrap over the three entries; confirm starts that purchase
    * (quadruple experience only once); back returns to the map.
    */
   private void handleBuyMenu() {
      if (isLeftPressed()) {
         --this.buyMenuIndex;
         if (this.buyMenuIndex < 0){
            this.buyMenuIndex = this.buyMenuTexts.length - 1;
         }
      } else if (isRightPressed()) {
         ++this.buyMenuIndex;
         if (this.buyMenuIndex > this.buyMenuTexts.length - 1)
         this.buyMenuIndex = 0;
      } else {
         if (isConfirmPressed()) {
            switch(this.buyMenuIndex) {
               case 0:
                  if (quadExpBought) {
                     this.scriptRunner.showDialog("已经购买", 2000, true, false);
                     return;
                  }
                  this.setNextState(1);
                  return;
               case 1:
                  this.setNextState(2);
                  return;
               case 2:
                  this.setNextState(3);
                  return;
               default:
                  return;
            }
         }

         if (KeyState.consumeKey(10, true)) {
            screenId = 10;
            this.buyMenuIndex = 0;
         }
      }

   }

   /**
    * Opens the purchase screen for a purchase kind, pauses the game loop through
    * purchaseScreenOpen and closes the music.
    */
   public final void setNextState(int state) {
      pendingAction = state;
      this.smsCanvas.startGame();
      purchaseScreenOpen = true;
      if (volumeLevel != 0 && audioPlayer != null) {
         audioPlayer.close();
         audioPlayer = null;
      }

   }

   /**
    * Grants the purchase in pendingAction. Only the flag purchases (0 and 1) are written to the
    * settings record here; the money and items go into the game state that saveGame writes.
    */
   public final void applyPurchase() {
      switch(pendingAction) {
         case 0:
            storyUnlocked = true;
            ScriptRunner.varValues[ScriptRunner.varValues.length - 1] = 1;
            saveSettings();
            return;
         case 1:
            quadExpBought = true;
            money += 2000;
            saveSettings();
            return;
         case 2:
            money += 100000;
            return;
         case 3:
            // Adds two of each of six items.
            itemBag.addItem(30, 2);
            itemBag.addItem(33, 2);
            itemBag.addItem(36, 2);
            itemBag.addItem(42, 2);
            itemBag.addItem(45, 2);
            itemBag.addItem(48, 2);
            return;
         default:
      }
   }

   /**
    * Draws the buy menu. Rows are 34 px apart and centred: with three rows the top is (320 - 102)
    * >> 1 = 109.
    */
   private void drawShopMenu(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(16751291);
      graphics.fillRoundRect(0, 0, 240, 320, 8, 8);
      graphics.setColor(0);
      graphics.drawRoundRect(0, 0, 240, 320, 8, 8);
      GameUtil.drawCenteredText(graphics, "随身商店", 240, 16, -1, 0);

      int top = (320 - 34 * this.buyMenuTexts.length) >> 1;
      int length = this.buyMenuTexts.length;

      for(int index = 0; index < length; ++index) {
         graphics.setColor(this.buyMenuIndex == index ? 16711935 : 16776960);
         graphics.drawString(this.buyMenuTexts[index], 120, top + 34 * index + 2, 17);
      }

      graphics.setColor(255);
      graphics.drawString("确定", 0, 318, 36);
      graphics.drawString("返回", 240, 318, 40);
   }

  /**
   * Draws screen 0 by intro stage: the logos, the music prompt, the timed cutscene, then the cover
   * sliding in with a blinking "any key" line. advanceLogo increments frameTick every frame here.
   */
  private void drawIntro(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    graphics.setClip(0, 0, 240, 320);
    if (introStage < 2) {
      if (logoImage != null) {
        if (introStage == 1) {
          // Anchor 3 centres the image on the point given.
          graphics.drawImage(logoImage, 134, 146, 3);
          return;
        }
        graphics.drawImage(logoImage, 120, 160, 3);
        return;
      }
    } else {
      if (introStage < 3) {
        // asks whether to turn the music on, with yes / no on the soft keys
        GameUtil.drawOutlinedString(graphics, "是否开启音乐",
            240 - smallFont.stringWidth("是否开启音乐") >> 1, 160, 16777215, 65280);
        GameUtil.drawOutlinedString(graphics, "是", 2, 320 - smallFont.getHeight() - 2, 16777215, 65280);
        GameUtil.drawOutlinedString(graphics, "否", 240 - smallFont.stringWidth("否") - 2,
            320 - smallFont.getHeight() - 2, 16777215, 65280);
        return;
      }
      if (introStage == 3) {
        // From frame 180 the cutscene actions play in order; after the last one the cover stage
        // starts with frameTick 0.
        if (frameTick >= 180) {
          if (introAction < introAnim.actionCount) {
            graphics.drawImage(introLayers[0], 0, 0, 0);
            introAnim.drawActionFrame(graphics, introAction, introFrame, 120, 320, false);
            introFrame++;
            if (introFrame > introAnim.actions[introAction].stepCount - 1) {
              introAction++;
              introFrame = 0;
              if (introAction >= introAnim.actionCount) {
                introStage = 4;
                frameTick = 0;
              }
            }
          }
        } else if (frameTick <= 106) {
          graphics.drawImage(introLayers[0], 0, 0, 0);
          // Layer 1 moves 3 px per frame from y -4; the title moves from -320 and reaches y 70 at
          // frame 130, where it then stays until frame 156.
          graphics.drawImage(introLayers[1], 0, -4 + frameTick * 3, 0);
          graphics.drawImage(introTitle, 120 - introTitle.getWidth() / 2, -320 + frameTick * 3, 0);
        } else if (frameTick <= 130) {
          graphics.drawImage(introLayers[0], 0, 0, 0);
          graphics.drawImage(introTitle, 120 - introTitle.getWidth() / 2, -320 + frameTick * 3, 0);
        } else if (frameTick <= 156) {
          graphics.drawImage(introLayers[0], 0, 0, 0);
          graphics.drawImage(introTitle, 120 - introTitle.getWidth() / 2, 70, 0);
        } else {
          graphics.drawImage(introLayers[0], 0, 0, 0);
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        GameUtil.drawOutlinedString(graphics, "跳过", 240 - charWidth - charWidth, 300, 0, -1, (byte) 0);
        return;
      }
      // the cover slides in from the top, then the "press any key" line blinks
      if (frameTick < 20 && frameTick > 10) {
        graphics.drawImage(coverBack, 0, -coverBack.getHeight() + (frameTick - 10) * coverBack.getHeight() / 10, 0);
        graphics.drawImage(coverFront, 0, -coverFront.getHeight() + (frameTick - 10) * coverFront.getHeight() / 10, 0);
        coverAnim.drawActionFrame(graphics, 0, 0, 114, 320 - (frameTick - 10 << 4), false);
        if (frameTick % 4 != 0) {
          graphics.setClip(0, 0, 240, 320);
          GameUtil.drawCenteredText(graphics, "任意键继续", 240, 299, -1, 0);
          return;
        }
      } else if (frameTick >= 20) {
        graphics.drawImage(coverBack, 0, 0, 0);
        graphics.drawImage(coverFront, 0, 0, 0);
        coverAnim.drawActionFrame(graphics, 0, 0, 114, 160, false);
        // From frame 20 the cover is still and the line blinks, shown for 3 frames out of every 6.
        if (frameTick % 6 < 3) {
          graphics.setClip(0, 0, 240, 320);
          GameUtil.drawCenteredText(graphics, "任意键继续", 240, 299, -1, 0);
        }
      }
    }
  }

  /**
   * Help page. The text scrolls up 3 px per frame until its end fits the 257-px window; then the
   * up keys scroll back toward 0 and the down keys scroll further, both by 3 px.
   */
  private void drawTextPage(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    graphics.setColor(16751291);
    graphics.fillRect(0, 0, 240, 320);
    // the text first scrolls up by itself, then follows the up and down keys
    if (!textAtEnd) {
      // 20 lines with fontHeight 16 need 400 px, so the text scrolls until textScroll drops below
      // -143, which is -147.
      if (helpLines.length * (fontHeight + 4) + textScroll >= 257) {
        textScroll -= 3;
      } else {
        textAtEnd = true;
      }
    } else if (!KeyState.consumeKey(0, false) && !KeyState.consumeKey(13, false)) {
      if ((KeyState.consumeKey(1, false) || KeyState.consumeKey(19, false))
          && helpLines.length * (fontHeight + 4) + textScroll >= 257) {
        textScroll -= 3;
      }
    } else if (textScroll < 0) {
      textScroll += 3;
    }
    graphics.setColor(0);
    graphics.setClip(0, 30, 240, 257);
    for (int line = 0; line < helpLines.length; line++) {
      int y = line * (fontHeight + 4) + 30;
      graphics.drawString(helpLines[line], 28, y + textScroll, 20);
    }
    drawBackButton(graphics);
  }

  /**
   * Clip height comes from volumeImage, so that image must be loaded.
   */
  private static void drawBackButton(Graphics graphics) {
    graphics.setClip(0, 295, 240, volumeImage.getHeight());
    GameUtil.drawOutlinedString(graphics, "返回", 240 - charWidth - charWidth, 300, 0, -1, (byte) 0);
  }

  /**
   * Back from help: to the title, or to the pet menu; from any other screen the key is consumed
   * and nothing changes.
   */
  private void handleKey() {
    if (KeyState.consumeKey(10, true)) {
      if (previousScreen == 1) {
        previousScreen = screenId;
        screenId = 1;
        GameUtil.collectGarbage();
        return;
      }
      if (previousScreen == 6) {
        returnToPetMenu();
        GameUtil.collectGarbage();
      }
    }
  }

  /**
   * Splits text into lines no wider than maxWidth using the small font, and also at each '\n'. The
   * character that reaches the width starts the next line. With 12-px characters and width 180,
   * the first line holds 14 characters. Empty text gives an empty array.
   */
  static String[] wrapText(String text, int maxWidth) {
    int start = 0;
    int breakAt = 0;
    int lineWidth = 0;
    Vector lines = new Vector(90);
    for (int k = 0; k < text.length(); k++) {
      if ((lineWidth += smallFont.charWidth(text.charAt(k))) >= maxWidth || text.charAt(k) == '\n') {
        breakAt = k;
        lines.addElement(new String(text.substring(start, breakAt)));
        start = k;
        lineWidth = 0;
      }
    }
    // The remainder after the last break becomes the final line, without a leading '\n'.
    if (breakAt < text.length()) {
      if (text.charAt(breakAt) == '\n') {
        breakAt++;
      }
      lines.addElement(new String(text.substring(breakAt, text.length())));
    }
    String[] result = new String[lines.size()];
    for (int k = 0; k < lines.size(); k++) {
      result[k] = (String) lines.elementAt(k);
      // Earlier lines that begin with the '\n' that split them lose it.
      if (k != lines.size() - 1 && result[k].length() > 0 && result[k].charAt(0) == '\n') {
        result[k] = result[k].substring(1, result[k].length());
      }
    }
    return result;
  }

  /**
   * Reads save slot into the game, in the order saveGame writes it. An empty store leaves the
   * script state at 3, so the scene script plays from the start. After reading, the map script
   * saved in mapName is loaded.
   */
  private void loadGame(int slot) {
    try {
      RecordStore store;
      if ((store = RecordStore.openRecordStore(new StringBuffer().append("jlwg").append(slot).toString(), true))
          .getNumRecords() <= 0) {
        ScriptRunner.state = 3;
        store.closeRecordStore();
        return;
      }
      ScriptRunner.state = 5;
      ScriptRunner.lines.removeAllElements();
      GameUtil.collectGarbage();
      refresh();
      byte[] record = store.getRecord(1);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
      short varCount = in.readShort();
      for (int v = 0; v < varCount; v++) {
        ScriptRunner.varValues[v] = in.readInt();
      }
      // The story unlock is applied again on top of the loaded variables.
      if (storyUnlocked) {
        ScriptRunner.varValues[ScriptRunner.varValues.length - 1] = 1;
      }
      (player = new Actor(in.readInt())).frame = 0;
      cameraX = in.readShort();
      cameraY = in.readShort();
      player.x = in.readShort();
      player.y = in.readShort();
      player.turnTo(in.readByte());
      progressLevel = in.readByte();
      questText = in.readUTF();
      mapName = in.readUTF();
      money = in.readInt();
      chapter = in.readUTF();
      int petCount = in.readInt();
      Pet pet = new Pet(0, 0, 0, 0, 0);
      for (int p = 0; p < petCount; p++) {
        pet.speciesId = in.readInt();
        for (int k = 0; k < 14; k++) {
          pet.stats[k] = in.readInt();
        }
        pet.maxHp = in.readInt();
        pet.maxMp = in.readInt();
        // In this record the rank comes before the slot count.
        pet.rank = in.readShort();
        int slotCount;
        int[] slots = new int[slotCount = in.readInt()];
        for (int k = 0; k < slotCount; k++) {
          slots[k] = in.readInt();
        }
        pet.slots = slots;
        pet.name = EnemyData.names[pet.speciesId];
        petList.add(pet, true);
      }
      int itemCount = in.readInt();
      for (int k = 0; k < itemCount; k++) {
        // Each item is an id followed by its count.
        itemBag.addItem(in.readInt(), in.readInt());
      }
      scriptRunner.loadScript(mapName);
      in.close();
      store.closeRecordStore();
      GameUtil.collectGarbage();
      ScriptRunner.state = 3;
      return;
    } catch (Exception exception) {
      exception.printStackTrace();
      return;
    }
  }

  /**
   * Fills pet storage from "jlwgPet" record 1, in the order onCommand writes it, with rank after
   * the slots. All 15 places are recreated, so unread places stay null and storage stays packed.
   */
  private static void loadStoredPets() {
    try {
      RecordStore store = RecordStore.openRecordStore("jlwgPet", true);
      byte[] record = store.getRecord(1);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
      int petCount = in.readInt();
      petSlots = new Pet[15];
      for (int p = 0; p < petCount; p++) {
        petSlots[p] = new Pet(0, 0, 0, 0, 0);
      }
      for (int p = 0; p < petCount; p++) {
        petSlots[p].speciesId = in.readInt();
        petSlots[p].name = EnemyData.names[petSlots[p].speciesId];
        for (int k = 0; k < 14; k++) {
          petSlots[p].stats[k] = in.readInt();
        }
        petSlots[p].maxHp = in.readInt();
        petSlots[p].maxMp = in.readInt();
        int[] slots = new int[in.readInt()];
        for (int k = 0; k < slots.length; k++) {
          slots[k] = in.readInt();
        }
        petSlots[p].slots = slots;
        petSlots[p].rank = in.readShort();
      }
      in.close();
      store.closeRecordStore();
      GameUtil.collectGarbage();
      return;
    } catch (RecordStoreFullException exception) {
      exception.printStackTrace();
      return;
    } catch (RecordStoreNotFoundException exception) {
      exception.printStackTrace();
      return;
    } catch (RecordStoreException exception) {
      exception.printStackTrace();
      return;
    } catch (IOException exception) {
      exception.printStackTrace();
      return;
    }
  }

  /**
   * Writes the game to store "jlwg" + slot. The store is deleted first, so the new record is
   * record 1. Layout: script variables (short count, ints), int sprite id, shorts for camera and
   * player position, byte direction, byte progress, UTF quest and map, int money, UTF chapter, the
   * pets, then the items.
   */
  public final void saveGame(int slot) {
    try {
      RecordStore.deleteRecordStore(new StringBuffer().append("jlwg").append(slot).toString());
    } catch (Exception exception) {
    }
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeShort(ScriptRunner.varCount);
      for (int v = 0; v < ScriptRunner.varCount; v++) {
        out.writeInt(ScriptRunner.varValues[v]);
      }
      out.writeInt(player.spriteId);
      // Camera and positions are written as 16-bit shorts, so they must stay within -32768 to
      // 32767.
      out.writeShort(cameraX);
      out.writeShort(cameraY);
      out.writeShort(player.x);
      out.writeShort(player.y);
      out.writeByte(player.direction);
      out.writeByte(progressLevel);
      out.writeUTF(questText);
      out.writeUTF(mapName);
      out.writeInt(money);
      out.writeUTF(chapter);
      out.writeInt(petList.getCount());
      for (int p = 0; p < petList.getCount(); p++) {
        out.writeInt(petList.get(p).speciesId);
        for (int k = 0; k < 14; k++) {
          out.writeInt(petList.get(p).stats[k]);
        }
        out.writeInt(petList.get(p).maxHp);
        out.writeInt(petList.get(p).maxMp);
        out.writeShort(petList.get(p).rank);
        out.writeInt(petList.get(p).slots.length);
        for (int k = 0; k < petList.get(p).slots.length; k++) {
          out.writeInt(petList.get(p).slots[k]);
        }
      }
      // Items are written as id and count pairs, ItemBag.size of them.
      out.writeInt(ItemBag.size);
      for (int k = 0; k < ItemBag.size; k++) {
        out.writeInt(itemBag.idAt(k));
        out.writeInt(itemBag.countAt(k));
      }
      RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("jlwg").append(slot).toString(),
          true);
      byte[] data = bytes.toByteArray();
      store.addRecord(data, 0, data.length);
      store.closeRecordStore();
      out.close();
      return;
    } catch (Exception exception) {
      exception.printStackTrace();
      return;
    }
  }

  /**
   * True when the slot's store has a record. Opening with create true also creates the slot and
   * pet stores if they are missing.
   */
  private static boolean hasSave(int slot) {
    boolean found = false;
    try {
      RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("jlwg").append(slot).toString(),
          true);
      RecordStore petStore = RecordStore.openRecordStore("jlwgPet", true);
      if (store.getNumRecords() > 0) {
        found = true;
      } else {
        found = false;
      }
      store.closeRecordStore();
      petStore.closeRecordStore();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    return found;
  }

  /**
   * Loads a map by id. The script state is 4 while the map loads and 3 after. It clears the
   * actors, triggers, shake and reversed controls, adds the player first, then creates the
   * remembered party members at the player's position. It returns true.
   */
  final boolean setMap(String mapId) {
    currentMapPath = mapId;
    System.out.println(currentMapPath);
    ScriptRunner.state = 4;
    mapName = ScriptRunner.scriptName;
    shaking = false;
    controlsReversed = false;
    cameraY = 0;
    cameraX = 0;
    resetResources();
    scriptRunner.triggers.removeAllElements();
    cameraY = 0;
    cameraX = 0;
    // Added first, so the player is entity 0, which resetResources does not release.
    entities.addElement(player);
    partyActors.addElement(player);
    if (mapView == null) {
      // The map view is created once at screen size; later maps reuse it.
      mapView = new MapView(240, 320);
      mapView.loadMap(new StringBuffer().append("/map").append(mapId).toString(), true);
    } else {
      mapView.loadMap(new StringBuffer().append("/map").append(mapId).toString(), false);
    }
    if (partyNames != null) {
      for (int k = 1; k < partyNames.length; k++) {
        scriptRunner.createActor(partyNames[k], partyTypes[k], 1, player.x, player.y);
      }
    }
    ScriptRunner.state = 3;
    return true;
  }

  /**
   * After the canvas was hidden, the first key only clears the message and restarts the music: the
   * battle track during a transition, otherwise the map music. Other keys are recorded for
   * handleInput.
   */
  public final void keyPressed(int keyCode) {
    // the first key after an interruption only restarts the music
    if (anyKeyPrompt) {
      anyKeyPrompt = false;
      if (volumeLevel != 0 && screenId != 0) {
        if (battleTransition != 1) {
          playMusic(2, volumeSteps[volumeLevel]);
          return;
        }
        if (battleTransition == 1) {
          playMusic(1, volumeSteps[volumeLevel]);
          return;
        }
      }
    } else {
      KeyState.setPressedKey(keyCode);
      KeyState.clearHeld();
    }
  }

  /**
   * Releasing any key stops walking and forgets the planned sidestep.
   */
  public final void keyReleased(int keyCode) {
    KeyState.setHeldKey(keyCode);
    KeyState.clearPressed();
    hasPlannedMove = false;
    leftHeld = false;
    rightHeld = false;
    downHeld = false;
    upHeld = false;
  }

  /**
   * Key 9 confirms.
   */
  static boolean isConfirmPressed() {
    if (KeyState.consumeKey(9, true)) {
      return true;
    }
    return false;
  }

  /**
   * Key 10 goes back.
   */
  public static boolean isBackPressed() {
    if (KeyState.consumeKey(10, true)) {
      return true;
    }
    return false;
  }

  /**
   * Select accepts keys 9, 4 or 16. The checks stop at the first match, so only that key is
   * consumed.
   */
  public static boolean isSelectPressed() {
    if (!isConfirmPressed() && !KeyState.consumeKey(4, true) && !KeyState.consumeKey(16, true)) {
      return false;
    }
    return true;
  }

  // in state 10 with reversed controls, up and down as well as left and right are swapped
  public static boolean isUpPressed() {
    // Up is key 0 or 13 and down is key 1 or 19. With reversed controls on the map they swap. The
    // key is consumed even when inputLocked makes the result false.
    if (controlsReversed && screenId == 10) {
      if (!KeyState.consumeKey(1, true) && !KeyState.consumeKey(19, true) || inputLocked) {
        return false;
      }
      return true;
    }
    if (!KeyState.consumeKey(0, true) && !KeyState.consumeKey(13, true) || inputLocked) {
      return false;
    }
    return true;
  }

  public static boolean isDownPressed() {
    if (controlsReversed && screenId == 10) {
      if (!KeyState.consumeKey(0, true) && !KeyState.consumeKey(13, true) || inputLocked) {
        return false;
      }
      return true;
    }
    if (!KeyState.consumeKey(1, true) && !KeyState.consumeKey(19, true) || inputLocked) {
      return false;
    }
    return true;
  }

  /**
   * Left is key 2 or 15 and right is key 3 or 17, swapped the same way.
   */
  public static boolean isLeftPressed() {
    if (controlsReversed && screenId == 10) {
      if (!KeyState.consumeKey(3, true) && !KeyState.consumeKey(17, true) || inputLocked) {
        return false;
      }
      return true;
    }
    if (!KeyState.consumeKey(2, true) && !KeyState.consumeKey(15, true) || inputLocked) {
      return false;
    }
    return true;
  }

  public static boolean isRightPressed() {
    if (controlsReversed && screenId == 10) {
      if (!KeyState.consumeKey(2, true) && !KeyState.consumeKey(15, true) || inputLocked) {
        return false;
      }
      return true;
    }
    if (!KeyState.consumeKey(3, true) && !KeyState.consumeKey(17, true) || inputLocked) {
      return false;
    }
    return true;
  }

  /**
   * Any of keys 9, 10, 4, 16 or 1 advances a dialog.
   */
  private static boolean isAnyActionPressed() {
    if (!KeyState.consumeKey(9, true) && !KeyState.consumeKey(10, true) && !KeyState.consumeKey(4, true)
        && !KeyState.consumeKey(16, true) && !KeyState.consumeKey(1, true)) {
      return false;
    }
    return true;
  }

  /**
   * Opens the URL in the application property "GameCenterUrl".
   */
  private static void openGameCenter() {
    String url = GameMidlet.getProperty("GameCenterUrl");
    try {
      GameMidlet.instance.platformRequest(url);
      return;
    } catch (Exception exception) {
      exception.printStackTrace();
      return;
    }
  }

    // the actor that the given one faces and touches: isBlocked is set and targetName names it
    private void checkInteraction(Actor actor) {
        // Probes the spot 8 px ahead in the facing direction, with the actor's own size.
        int x = actor.x + (actor.direction == 2 ? -8 : actor.direction == 3 ? 8 : 0);
        int y = actor.y + (actor.direction == 0 ? -8 : actor.direction == 1 ? 8 : 0);
        for (int k = 0; k < entities.size(); k++) {
            Actor other = (Actor) entities.elementAt(k);
            // Skips the actor itself and kinds 0, 4, 5 and 7; the first overlap found wins.
            if (other != actor && other.kind != 0 && other.kind != 4 && other.kind != 5 && other.kind != 7
                    && other.overlapsRect(x, y, actor.width, actor.height)) {
                isBlocked = true;
                targetName = other.name;
                return;
            }
        }
    }

    // stops and releases the background music
    private static void stopAudio() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.close();
            audioPlayer = null;
        }
    }

    // message popups of screens 14 and 15 close on a key, as screen 8's do
    private void updateStoryScreen() {
        if (KeyState.consumePressed(true)) {
            updateScreenState();
        }
    }

    // screen 13: the party's names, levels and HP over the map
    private void drawStatusScreen(Graphics graphics) {
        // The box grows by one font line per pet on top of 30 px of padding.
        drawFrame(graphics, 20, 60, 200, 30 + petList.getCount() * fontHeight);
        for (int i = 0; i < petList.getCount(); i++) {
            Pet pet = petList.get(i);
            drawOutlinedLabel(graphics, new StringBuffer().append(pet.name).append(" Lv").append(pet.stats[10]).append(" HP ")
                    .append(pet.stats[0]).append("/").append(pet.maxHp).toString(), 35, 75 + i * fontHeight, 0, 0xffffff);
        }
    }
}
