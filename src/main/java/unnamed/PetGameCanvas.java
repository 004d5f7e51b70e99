package unnamed;

import com.nokia.mid.ui.FullCanvas;
import com.dorvotro.client.GameMidlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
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
    private Image[] cgImages;
    private Image overlayImage;
    private Image frameImage;
    private Image cgSevenImage;
    /**开场动画精灵*/
    private ActionSprite cgAction;
    private ActionSprite extraAction;
    private ActionSprite effectAction;
    private int frameIndex;
    private int animFrame;
    private int frameDelay;
    private int counter;
    private byte phase = 0;
    //</editor-fold>

    static int musicMode;
    public static int screenId = -1;
    private static boolean paused = false;
    private int menuIndex;
    private int actionIndex;
    private byte menuState;
    private byte subState = 0;
    private int selectedIndex;
    static int mapOffsetX;
    static int mapOffsetY;
    int targetX;
    int targetY;
    int targetStep;
    private int offsetX;
    private int offsetY;
    int[][] slotGrid = new int[13][3];
    static boolean redrawAll;
    byte isBlocked;
    int hideFlag;
    int interactIndex = 0;
    private int cursorIndex;
    int rowIndex;
    int colIndex;
    private byte confirmMode = 1;
    /**是否已有 "crowd" 记录*/
    public static boolean crowdSaved;
    static Vector effectQueue = new Vector(5);
    /**游戏提示文本*/
    public static String[] tips = {"\u5ba0\u7269\u961f\u5217\u53ea\u5141\u8bb8\u643a\u5e26\u4e94\u53ea\u6216\u4ee5\u4e0b\u7684\u5ba0\u7269!",
            "\u8bad\u7ec3\u5e08\u7684\u5ba0\u7269\u4e0d\u80fd\u8fdb\u884c\u6355\u6349\u3002",
            "\u6218\u6597\u65f6,\u6ce8\u610f\u654c\u6211\u7684\u6280\u80fd\u76f8\u514b,\u4f53\u578b\u76f8\u514b\u3002",
            "\u5ba0\u7269\u53ea\u643a\u5e26\u56db\u4e2a\u6280\u80fd,\u9886\u609f\u540e\u4f1a\u66ff\u6362\u539f\u6709\u6280\u80fd,\u5ba0\u7269\u8fdb\u5316\u540e\u91cd\u7f6e\u6280\u80fd\u3002",
            "\u521d\u7ea7\u5ba0\u7269\u5230\u8fbe\u4e00\u5b9a\u7b49\u7ea7\u540e\uff0c\u4f1a\u53d1\u751f\u8fdb\u5316\uff0c\u8fdb\u5316\u540e\u5ba0\u7269\u7b49\u7ea7\u5f52\u4e3a1\u7ea7\u3002",
            "\u654c\u4eba\u91ce\u6027\u5ea6\u8d8a\u4f4e\uff0c\u5229\u7528\u7cbe\u7075\u7403\u6355\u6349\u6210\u529f\u7684\u6982\u7387\u8d8a\u9ad8\u3002",
            "\u4e0d\u8981\u53ea\u4e13\u6ce8\u4e00\u4e2a\u5ba0\u7269\u7684\u4fee\u70bc\uff0c\u81ea\u6211\u4fee\u70bc\u8fdb\u5316\u7684\u5ba0\u7269\u8981\u6bd4\u91ce\u5916\u6355\u6349\u7684\u8fdb\u5316\u5ba0\u7269\u5c5e\u6027\u9ad8\u3002",
            "\u7ed9\u5ba0\u7269\u5165\u9b42\u4f1a\u63d0\u4f9b\u76f8\u5bf9\u5e94\u7684\u5c5e\u6027\uff0c\u63d0\u9ad8\u5165\u9b42\u54c1\u9636\u7684\u5c42\u7ea7,\u4f7f\u4e4b\u6210\u4e3a\u6781\u54c1\u5ba0\u7269\u3002",
            "\u5546\u5e97\u8d2d\u4e70\u5404\u5c5e\u6027\u795e\u77f3\uff0c\u7ed9\u5ba0\u7269\u5165\u9b42\u4f1a\u63d0\u4f9b\u76f8\u5bf9\u5e94\u7684\u5c5e\u6027\uff0c\u4f7f\u4e4b\u6210\u4e3a\u6781\u54c1\u5ba0\u7269\u3002"};
    public static int tipIndex = 0;
    public static String[] dialogLines = null;
    private int[] screenOrigin = new int[2];
    private static int tickCount;
    private long lastTickTime;
    private long frameStartTime;
    private static int frameTime;
    static boolean needsRedraw = true;
    /**音量档位索引*/
    static byte volumeLevel;
    static int viewLeft;
    static int viewTop;
    static int viewWidth;
    static int viewHeight;
    /**清屏背景色*/
    private static int bgColor = 0xffffff;
    private static int flashColor = 0xffff00;
    private static int delayTime;
    private int pageOffset = 0;
    private static short[] frameData;
    static int[][] levelMatrix;
    /**道具数据表*/
    static short[][] itemMatrix;
    private int arraySize;
    private static byte maxLevel = 12;
    private static byte statCount = 13;
    private static byte bgmId = 7;
    static int currentPage;
    private static int scrollOffset;
    private static int scrollLimit;
    private static int slideStep = 1;
    private static int slideY = -220;
    int listTop;
    int listBottom;
    public static short bgmVolume = 0;
    static int[][] skillMatrix = new int[6][14];
    String[] menuItems;
    int[] menuValues;
    public static Image backgroundImage = null;
    int fadeProgress = 0;
    private byte transitionEffect;
    static int[] petLevels;
    private static int[] petExps;
    static byte[] petStates;
    static int[] petCatchRates;
    private boolean battleResult;
    boolean exiting;
    boolean battleWon;
    byte menuMode;
    int blinkTimer;
    boolean battleActive;
    private boolean catchActive;
    private boolean trainActive;
    private boolean saveSuccess;
    boolean blink;
    private static boolean helpShown;
    private static boolean keyLeftHeld;
    private static boolean bagShown;
    private static boolean exitShown;
    static boolean introReady;
    private static boolean soundShown;
    boolean blink2;
    boolean inputLocked;
    static String[] itemNames;
    static String[] itemDescriptions;
    private String hintText;
    String chatText;
    /**当前播放的音乐文件名*/
    static String bgmFile;
    private String inputText;
    String titleText;
    String infoText;
    String tipText;
    String[] optionTexts;
    private String[] hintLabels;
    static String[] textLines;
    static String[] storyLines;
    static Pet[] petSlots;
    /**游戏帮助说明文本*/
    private static String[] helpText;
    static String questText;
    private static String[] soundLabels;
    /**各档位对应的音量*/
    static final byte[] volumeSteps;
    private static String[] saveInfo;
    private static String[] saveSlotLabels;
    static final String[] shopActions;
    static final String[] shopTabs;
    static final String[] petActions;
    private static String[] petMenu;
    private static String[] itemMenu;
    private static String[] soulRanks;
    private static Image[] loadingImages;
    private static ActionSprite loadingAction;
    static int creditX;
    static int creditSpeed;
    static int creditOffset;
    static int creditY;
    static Image creditImage;
    static ActionSprite creditAction;
    static int creditFrame;
    static boolean creditDone;
    static Image[] iconImages;
    private static Image coinIcon;
    static Vector entities;
    static Vector alertVector;
    static Vector eventVector;
    /**界面图片资源缓存*/
    public static Hashtable imageCache;
    private MenuBox mainBox;
    private MenuBox subBox;
    private MenuBox confirmBox;
    MenuBox currentBox;
    private MenuBox infoBox;
    EntityList entityList;
    EffectPool effectPool;
    BattleView battleView;
    ShopView shopView;
    private MapView mapView;
    static TextBox textBox;
    private QuestLog questLog;
    public static SoundPlayer audioPlayer;
    public static final Font smallFont;
    public static int charWidth;
    public static final int fontHeight;
    static Storage storage;
    static SpriteBank spriteBank;
    private boolean exitRequested;
    private boolean paintLocked;
    private boolean anyKeyPrompt;
    private Image loadingImage;
    private Image splashImage;
    private static String[] promoTexts;
    private String[] promoLines;
    private Image[] menuImages;
    public static String currentMapPath;
    private String confirmText;
    private String resultText;
    private static boolean promoShown;
    private static String promoTitle;
    private ActionSprite heroSprite;
    private Image heroImage;
    private int heroFrame;
    private ActionSprite[] battleButtons;
    private int buttonIndex;
    private boolean buttonPressed;
    private int animTick;
    private String[] battleLines;
    private int turnCount;
    private int damageValue;
    private int enemySlideX;
    private int enemyIndex;
    private int enemyFrame;
    private int enemyAnim;
    private ActionSprite enemySprite;
    private int enemyTick;
    private TextBox battleText;
    private Image panelImage;
    private Image[] petIcons;
    private Image arrowImage;
    private Image cursorImage;
    private Image hpBarImage;
    private Image expBarImage;
    private ActionSprite petSprite;
    private ActionSprite[] petSprites;
    private ActionSprite cursorSprite;
    private int petIndex;
    private byte petState;
    private int coinCount;
    private int[] spriteOffsets;
    public static int purchaseIndex;
    public static int purchaseState;
    static boolean quadExpBought;
    public static byte stoneCount;
    static boolean moneyBought;
    private int promoIndex;
    public static boolean gameEnded;
    private static int smsTotal;
    private boolean loadingShown;
    public static PetGameCanvas instance;
    public static final byte[] coinValues;
    private final String[] buyMenuTexts;
    private SmsBilling smsBilling;

    static {
        (new String[1])[0] = "r0";
        helpText = new String[]{" \n\n- \u64cd\u4f5c\u65b9\u6cd5 -\n\u4eba\u7269\u79fb\u52a8\uff1a\n    \u5bfc\u822a\u952e \u53ca 2,4,6,8\u952e\n\n\u6e38\u620f\u83dc\u5355\u53ca\u786e\u5b9a\uff1a \n    \u5de6\u8f6f\u952e\n\n\u53d6\u6d88\uff1a\n    \u53f3\u8f6f\u952e\n \u6309\u201c0\u201d\u952e\u67e5\u770b\u4efb\u52a1\u63d0\u793a\u3002\n \u5728\u6bcf\u4e2a\u9547\u5b50\u7cbe\u7075\u4e2d\u5fc3\u7684\u5546\u5e97\u5904\u53ef\u4ee5\u8fdb\u884c\u624b\u52a8\u5b58\u6863\u3002\n\u5ba0\u7269\u7684\u6700\u9ad8\u9b42\u9636\u4e3a\u201c\u7089\u706b\u7eaf\u9752\u201d\uff0c\u5f53\u5ba0\u7269\u9b42\u9636\u8fbe\u5230\u201c\u7089\u706b\u7eaf\u9752\u201d\u540e\uff0c\u4e0d\u4f1a\u518d\u63d0\u5347\u9b42\u9636\u3002\n\n\u5173\u4e8e\n\u53d1\u884c\u5546\uff1a\u793a\u4f8b\u4f20\u5a92\n\u5f00\u53d1\u5546:\u793a\u4f8b\u5de5\u4f5c\u5ba4\u3002\n\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000\n\u5ba2\u670dEmail:service@mail.example\n"};
        questText = "\u6682\u65e0\u4efb\u52a1";
        String[] pauseMenu = {"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f",
                "\u6e38\u620f\u8bbe\u7f6e", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
        soundLabels = new String[]{"\u97f3\u6548\uff1a"};
        String[] mainTabs = {"\u5c5e\u6027", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u7cfb\u7edf"};
        volumeSteps = new byte[]{0, 25, 50, 75, 100};
        saveInfo = new String[2];
        saveSlotLabels = new String[]{"\u81ea\u52a8:", "\u8bb0\u5f55:"};
        shopActions = new String[]{"\u8d2d\u4e70\u9053\u5177", "\u5356\u51fa\u9053\u5177"};
        shopTabs = new String[]{"\u5546\u5e97", "\u4ed3\u5e93", "\u5b58\u50a8"};
        petActions = new String[]{"\u5b58\u5165\u5ba0\u7269", "\u53d6\u51fa\u5ba0\u7269"};
        String[] buyOptions = {"\u8d2d\u4e70", "\u8bf4\u660e", "\u53d6\u6d88"};
        String[] sellOptions = {"\u5356\u51fa", "\u8bf4\u660e", "\u53d6\u6d88"};
        String[] shopOptions = {"\u8d2d\u4e70", "\u8bf4\u660e", "\u8fd4\u56de"};
        petMenu = new String[]{"\u8bbe\u4e3a\u961f\u957f", "\u4e22\u5f03\u5ba0\u7269"};
        itemMenu = new String[]{"\u4f7f\u7528\u7269\u54c1", "\u4e22\u5f03\u7269\u54c1"};
        soulRanks = new String[]{"\u521d\u5b66\u4e4d\u7ec3", "\u521d\u7aa5\u95e8\u5f84", "\u7565\u6709\u5c0f\u6210",
                "\u9a7e\u8f7b\u5c31\u719f", "\u878d\u4f1a\u8d2f\u901a", "\u5fc3\u9886\u795e\u4f1a",
                "\u7089\u706b\u7eaf\u9752"};
        creditX = 0;
        creditSpeed = 50;
        creditOffset = 0;
        creditY = -240;
        creditFrame = 0;
        creditDone = false;
        entities = new Vector(30);
        alertVector = new Vector(1);
        eventVector = new Vector(30);
        imageCache = new Hashtable();
        smallFont = Font.getFont(0, 0, 8);
        charWidth = smallFont.charWidth('\u4f60');
        fontHeight = smallFont.getHeight();
        promoTexts = new String[]{"\u8d85\u8d8a\u7ecf\u5178\u6e38\u620f\u300a\u6597\u795e\u300b\u624b\u6e38\u4e4b\u4f5c,\u6c14\u52bf\u78c5\u7934\u7684\u5f02\u754c\u5927\u9646,\u4e0a\u6f14\u7740\u5c5e\u4e8e\u82f1\u96c4\u4eec\u7684\u53f2\u8bd7\u4f20\u5947.\u4e94\u767e\u4f59\u79cd\u88c5\u5907\u4e0e\u5f3a\u5316\u3001\u9576\u5d4c\u7684\u5b8c\u7f8e\u7ed3\u5408,\u6253\u9020\u5c5e\u4e8e\u81ea\u5df1\u7684\u53f2\u8bd7\u795e\u88c5.\u6781\u5177\u6311\u6218\u7684\u6218\u6597\u8bc4\u4ef7,\u4e30\u5bcc\u7684\u82f1\u96c4\u6210\u5c31,\u7eed\u5199\u5c5e\u4e8e\u81ea\u5df1\u7684\u65f7\u4e16\u4f20\u5947.",
                "\u8d85\u4eba\u6c14\u8fde\u8fde\u770b\u95ea\u4eae\u767b\u573a\uff01\u534e\u4e3d\u7684\u573a\u666f\u4e0e\u7206\u70b8\u6548\u679c,\u632f\u594b\u80cc\u666f\u97f3\u4e50\u4e0e\u8fde\u51fb\u97f3\u6548\u3002\u5267\u60c5\u6a21\u5f0f\u3001\u5feb\u901f\u6a21\u5f0f\u3001\u8da3\u5473\u6a21\u5f0f.\u53e6\u6709\u591a\u79cd\u6e38\u620f\u4e3b\u9898\u53ef\u4f9b\u73a9\u5bb6\u4efb\u610f\u9009\u62e9,\u81f3\u5c0a\u8fbe\u4eba\u5feb\u6765\u8fde\u8fde\u770b,\u6311\u6218\u8fde\u8fde\u770b\u7684\u6781\u9650,\u4e89\u505a\u8fde\u8fde\u770b\u7684\u81f3\u5c0a\u8fbe\u4eba\uff01",
                "\u9b54\u5e7b\u6e38\u620f\u53f2\u8bd7\u5de8\u4f5c\u9707\u64bc\u767b\u573a\uff01\u9707\u64bc\u7684\u6253\u6597\u6548\u679c\u3001\u7eda\u4e3d\u7684\u6280\u80fd\u7279\u6548\u3001\u7279\u8272\u7684\u81ea\u7531\u8fde\u51fb\u3001\u591a\u7cfb\u5929\u8d4b\u53d1\u5c55\u3001\u6b66\u5668\u5f3a\u5316\u3001\u5b9d\u77f3\u9576\u5d4c\u7b49\u6e38\u620f\u73a9\u6cd5\u591a\u79cd\u591a\u6837.\u201c\u795e\u201d\u771f\u7684\u5c31\u662f\u8fd9\u4e2a\u4e16\u754c\u7684\u4e3b\u5bb0\u5417\uff1f\u8ba9\u6211\u4eec\u4e00\u6b65\u4e00\u6b65\u7684\u89e3\u5f00\u8fd9\u4e2a\u795e\u79d8\u7684\u4e16\u754c\uff01"};
        currentMapPath = "";
        promoShown = false;
        promoTitle = null;
        coinValues = new byte[]{1, 15, 6, 3};
    }

    /**
     * 构造函数，初始化游戏主要数据并加载游戏资源
     */
    public PetGameCanvas(MIDlet midlet) {
        int[][] coords = {{94, 173}, {117, 173}, {138, 173}};
        menuMode = 1;
        blinkTimer = 0;
        inputText = "";
        anyKeyPrompt = false;
        currentPage = 0;
        bgmFile = "/chengzhen.mid";
        cgAction = null;
        bgmFile = "/chengzhen.mid";
        if (musicMode != 0) {
            playMusic(1, volumeSteps[volumeLevel]);
        }
        currentPage = 0;
        saveSuccess = false;
        menuIndex = 0;
        menuImages = new Image[3];
        heroSprite = null;
        heroImage = null;
        heroFrame = 0;
        animTick = 0;
        damageValue = 0;
        enemySlideX = 0;
        enemyIndex = 0;
        enemyFrame = 0;
        enemyAnim = 0;
        enemySprite = null;
        enemyTick = 0;
        coinCount = 0;
        byte[] itemIndexQueue = {-1, -1, -1};
        spriteOffsets = new int[]{88, 95};
        buyMenuTexts = new String[]{"\u56db\u500d\u7ecf\u9a8c", "\u91d1\u94b1\u5341\u4e07", "\u5c5e\u6027\u77f3"};
        entityList = new EntityList(this);
        effectPool = new EffectPool(this);
        battleView = new BattleView(this);
        viewLeft = 32;
        viewTop = 56;
        viewWidth = 176;
        viewHeight = 208;
        screenOrigin[0] = viewLeft;
        screenOrigin[1] = viewTop;
        spriteOffsets[0] += viewLeft;
        spriteOffsets[1] += viewTop;
        delayTime = 50;
        new Thread(this).start();
        loadItemTable();
        initCaptions();
        initHelpText();
        initLabels();
        phase = 0;
        cgAction = ActionSprite.loadImages("/action/cg_action.act", new String[]
                {
                        "cg_1",
                        "cg_2",
                        "cg_5",
                        "cg_6",
                        "cg_7"
                }, null);
        cgImages = new Image[2];
        cgImages[0] = loadImage("cg_3", 3, null);
        cgImages[1] = loadImage("cg_4", 3, null);
        overlayImage = loadImage("cg_6l", 3, null);
        frameImage = loadImage("cg_2l", 3, null);
        cgSevenImage = loadImage("cg_7l", 3, null);
        coinIcon = loadImage("yinliang", 3, null);
        currentPage = 0;
        bgmFile = "/mune.mid";
        screenId = 0;
        animFrame = 0;
        frameIndex = 0;
        try {
            loadingImage = Image.createImage("/logo/qqlogo.png");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        try {
            //打开购买记录存储
            RecordStore rs = RecordStore.openRecordStore("jlwg_sms", true);
            if (rs.getNumRecords() == 0) {
                //	尚无记录，使用默认值
                quadExpBought = false;
                moneyBought = false;
                stoneCount = 0;
                smsTotal = 0;
                rs.closeRecordStore();
            } else {
                byte[] buf = rs.getRecord(1);
                ByteArrayInputStream inputbs = new ByteArrayInputStream(buf);
                DataInputStream stream = new DataInputStream(inputbs);
                quadExpBought = stream.readBoolean();
                moneyBought = stream.readBoolean();
                stoneCount = stream.readByte();
                smsTotal = stream.readInt();
                stream.close();
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        instance = this;
        smsBilling = new SmsBilling();
        if (loadingImages == null) {
            loadingImages = new Image[1];
            loadingImages[0] = loadImage("loding", 3, null);
        }
        if (loadingAction == null) {
            loadingAction = ActionSprite.loadResource("/action/loding.act", loadingImages);
        }
        //检查是否已有 "crowd" 记录
        try {
            RecordStore rs = RecordStore.openRecordStore("crowd", true);
            if (rs.getNumRecords() <= 0) {
                crowdSaved = false;
            } else {
                crowdSaved = true;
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

    protected final void showNotify() {
        if (exitRequested) {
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
            arraySize = stream.readInt();
            itemMatrix = new short[arraySize][statCount];
            itemNames = new String[arraySize];
            itemDescriptions = new String[arraySize];
            petLevels = new int [arraySize];
            petExps = new int [arraySize];
            petStates = new byte [arraySize];
            petCatchRates = new int [arraySize];

            for (int n = 0; n < arraySize; n++) {
                itemMatrix[n][0] = stream.readShort();	        //Item ID
                itemNames[n] = stream.readUTF();					        //Item name
                for (int i = 1; i < statCount; i++) {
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

}
