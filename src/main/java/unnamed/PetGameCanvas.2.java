package unnamed;

import com.nokia.mid.ui.FullCanvas;
import com.dorvotro.client.GameMidlet;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PetGameCanvas extends FullCanvas implements Runnable {

    private Image[] cgImages;
    private Image overlayImage;
    private Image frameImage;
    private Image cgSevenImage;

    private ActionSprite cgAction;
    private ActionSprite creditsAnim;
    private ActionSprite cgAnim;

    private int frameIndex;
    private int animIndex;
    private int animFrame;
    private int mapY;

    // 标志画面阶段
    private byte phase = 0;
    static int gameState2;

    // 当前所在界面ID
    public static int screenId = -1;

    private static boolean paused = false;

    private int menuIndex;
    private int actionIndex;
    private byte menuState;

    // 摄像机（地图）在世界坐标系中的X/Y偏移量
    static int cameraX;
    static int cameraY;
    int hpValue;
    int counter;
    int expValue;
    int[][] statTable = new int[13][3];
    byte currentSubState;
    int charIndex;
    int counter2 = 0;
    private int tickCount;
    int mapScrollX;
    int cursorY;

    public static boolean isSoundOn;
    static Vector effectList2 = new Vector<>(5);

    private static int sceneCounter;
    private long lastTickTime;

    private long frameStartTime;

    private static int flashCounter;
    static boolean musicOn = true;

    static byte chargeLevel;
    static int actionCount;
    static int loadProgress;

    private static int menuTop;
    private int pageOffset = 0;
    private static short[] frameData;
    static int[][] levelMatrix;
    // 敌人表每行的整数个数
    private static byte maxLevel = 12;
    // 技能表每行的短整数个数
    private static byte bgmId = 7;
    static int currentPage;
    private static int fadeCounter;
    private static int fadeStep;
    private static int scrollDirection = 1;
    private static int scrollY = -220;

    int blinkTimer;
    int coins2;

    boolean exiting;

    byte confirmMode;
    int fadeProgress;

    // 为 true 时主循环结束
    private boolean battleActive;
    private boolean catchActive;
    private boolean trainActive;
    private static boolean helpShown;
    private static boolean keyLeftHeld;
    private static boolean bagShown;
    private static boolean exitShown;
    static boolean inputLocked;
    boolean battleWon;
    boolean blink;
    String bannerText;
    static String bgmFile;
    String hintText;
    static Pet[] petSlots;
    static final byte[] chargeFrames;
    static Image frameTile;
    private static Image coinIcon;
    static Vector entities;
    static Vector eventVector;
    ScriptRunner dialog;
    BattleScreen loadingScreen;
    MapView mapView;
    static GameSession player;
    private ScrollText overlay;
    public static final Font smallFont;
    public static final int bottomBarHeight;
    static EntityList petList;
    static ItemBag effectList;
    private boolean exitRequested;
    private boolean moreRequested;
    private Image loadingImage;
    private Image secondLogoImage;
    private static String[] introText;
    private String[] hintLabels;
    private Image[] menuImages;
    private static boolean hasConfirm;

    private GameSession dialogBox;
    // 为 true 时主循环暂停
    public static boolean gameEnded;

    // 从 /sprite.tbd 读取精灵表
    private void loadSpriteTable() {
        DataInputStream dis = null;
        try {
            int count = (dis = new DataInputStream(getClass()
                    .getResourceAsStream("/sprite.tbd"))).readInt();

            frameData = new short[count];
            GameSession.nameTable = new String[count];
            GameSession.imageTable = new String[count];
            GameSession.soundTable = new String[count];
            GameSession.flagTable = new byte[count];

            for (int index = 0; index < count; ++index) {
                frameData[index] = dis.readShort();
                GameSession.nameTable[index] = dis.readUTF();
                GameSession.imageTable[index] = dis.readUTF();
                GameSession.soundTable[index] = dis.readUTF();
                GameSession.flagTable[index] = dis.readByte();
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
            levelMatrix = new int[Unit.instanceCount = (dis = new DataInputStream(
                    getClass().getResourceAsStream("/enemy.tbd"))).readInt()][maxLevel];

            Unit.titles = new String[Unit.instanceCount];
            Unit.actionNames = new String[Unit.instanceCount];
            Unit.actionArgs = new String[Unit.instanceCount];
            Unit.labels = new String[Unit.instanceCount];
            for (int index = 0; index < Unit.instanceCount; ++index) {
                levelMatrix[index][0] = dis.readInt();
                Unit.titles[index] = dis.readUTF();
                for (int n0 = 1; n0 < maxLevel; ++n0) {
                    levelMatrix[index][n0] = dis.readInt();
                }
                Unit.labels[index] = dis.readUTF();
                Unit.actionNames[index] = dis.readUTF();
                Unit.actionArgs[index] = dis.readUTF();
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
            BattleScreen.levelTable = new short[Monster.monsterCount = (dis = new DataInputStream(
                    getClass().getResourceAsStream("/skill.tbd"))).readInt()][bgmId];

            Monster.types = new String[Monster.monsterCount];
            Monster.icons = new String[Monster.monsterCount];
            Monster.names = new String[Monster.monsterCount];
            Monster.descriptions = new String[Monster.monsterCount];
            for (int index = 0; index < Monster.monsterCount; ++index) {
                BattleScreen.levelTable[index][0] = dis.readShort();
                Monster.types[index] = dis.readUTF();
                for (int n0 = 1; n0 < bgmId; ++n0) {
                    BattleScreen.levelTable[index][n0] = dis.readShort();
                }
                Monster.icons[index] = dis.readUTF();
                Monster.names[index] = dis.readUTF();
                Monster.descriptions[index] = dis.readUTF();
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

    private void clearResources() {
        cgAction = null;
        cgImages = null;
        overlayImage = null;
        frameImage = null;
        cgSevenImage = null;
        creditsAnim = null;

        currentPage = 0;
        animIndex = 0;
        frameIndex = 0;
    }

    private void releaseCgAssets() {
        this.mapY = 0;
        this.animFrame = 0;

        if (creditsAnim != null) {
            creditsAnim.images = null;
            this.creditsAnim = null;
        }

        if (cgSevenImage != null) {
            this.cgSevenImage = null;
        }
    }

    public final void startIntro() {
        this.mapY = 0;
        this.animFrame = 0;

        bgmFile = "/chengzhen.mid";

        if (creditsAnim == null) {
            this.creditsAnim = ActionSprite.loadImages(
                    "/action/cg_jingling1.act", new String[]{"cg_3l", "cg_4l",
                            "cg_5l", "cg_6l", "cg_8l", "ui_kaishi", "cg_10l"}, null);
        }

        if (cgSevenImage == null) {
            this.cgSevenImage = loadImage("cg_7l", 3, null);
        }

        if (coinIcon == null) {
            coinIcon = loadImage("yinliang", 3, null);
        }

        if (frameTile == null) {
            frameTile = loadImage("duihuakuang", 3, null);
        }

        if (this.cgAction != null) {
            this.cgAction.images = null;
            this.cgAction = null;
        }

        restartScene(true, chargeFrames[chargeLevel]);
        currentPage = 0;
        trainActive = false;

        menuIndex = 0;

        screenId = 1;
    }

    private void restartScene(boolean loadSaved, int partnerPet) {
        releaseCgAssets();
        this.trainActive = false;
        screenId = -1;
        GameUtil.collectGarbage();

        if (loadSaved) {
            this.loadScene(loadSaved, partnerPet);
        } else {
            ScriptRunner.lines = new Vector<>(90);

            ScriptRunner.state = 5;
            this.pageOffset = 0;
            this.catchActive = false;

            loadScene(false, partnerPet);
            currentPage = 0;
        }
    }


    private void loadScene(boolean loadSaved, int partnerPet) {
        hasConfirm = false;
        currentPage = 0;
        this.dialog.needsReset = loadSaved;

        (player = new GameSession(0)).mode = 0;

        if (petList != null) {
            int count = petList.size();

            for (int i = 0; i < count; ++i) {
                petList.removeAt(0);
            }
        }

        if (effectList != null) {
            int count = ItemBag.count;
            for (int j = 0; j < count; ++j) {
                effectList.removeAt(0);
            }
        }

        petSlots = null;
        petSlots = new Pet[15];
        petList = EntityList.getInstance();
        effectList = ItemBag.getInstance();

        ScriptRunner dialog = this.dialog;
        ScriptRunner.lines = new Vector<>(100);
        for (int i = 0; i < ScriptRunner.flags.length; ++i) {
            ScriptRunner.flags[i] = 0;
        }
        ScriptRunner.state = 3;

        // 执行脚本直到进入状态 5
        while (ScriptRunner.state != 5) {
            dialog.runNext();
        }

        if (!loadSaved) {
            loadResources();
        } else {
            loadGame(partnerPet);

            if (partnerPet != 0) {
                loadPet();
            }
        }

        screenId = 10;

        ScriptRunner.setVar("money", this.dialog.game.money);
        ScriptRunner.setVar("height", 1);
        ScriptRunner.setVar("LR", 1);
    }

    private void advanceLogo() {
        ++currentPage;
        if (phase < 3) {

            if (currentPage == 30) {
                phase = 1;
                loadingImage = null;

                try {
                    loadingImage = Image.createImage("/logo/cplogo.png");
                } catch (IOException localException) {
                    localException.printStackTrace();
                }
            } else {
                if (currentPage == 55) {
                    phase = 2;
                    loadingImage = null;

                    creditsAnim = ActionSprite.loadImages(
                            "/action/cg_jingling1.act",
                            new String[]{"cg_3l", "cg_4l", "cg_5l",
                                    "cg_6l", "cg_8l", "ui_kaishi", "cg_10l"},
                            null);
                }
            }
        }
    }

    public final void run() {
        while (!this.battleActive) {
            if (gameEnded) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException localInterruptedException) {
                    localInterruptedException.printStackTrace();
                }
                continue;
            }
            if (this.battleActive) {
                break;
            }

            updateLogic();

            long frameStart = System.currentTimeMillis();

            PetGameCanvas self = this;

            if (this.overlay != null) {
                self.overlay.scrollStep();
            }

            switch (screenId) {
                case 2:
                case 9:
                case 10:
                    self.dialog.runNext();
                    break;
                default:
                    break;
            }

            if (self.confirmMode == 1 && screenId > 9 && screenId < 113) {
                if (screenId == 10) {
                    // 超过 50 秒的事件对象被移除
                    for (int i = 0; i < eventVector.size(); ++i) {
                        GameSession session = (GameSession) eventVector.elementAt(i);
                        long startTime = session.startTime;
                        long age = System.currentTimeMillis() - startTime;
                        if (age / 1000L > 50L) {
                            session.mode = 1;

                            eventVector.removeElementAt(i);
                        }
                    }
                }

                currentPage = (currentPage < 3) ? currentPage + 1 : 0;
                for (int i = 0; i < entities.size(); ++i) {
                    GameSession t = (GameSession) entities.elementAt(i);

                    t.flipped = false;
                }
                if (screenId == 10 && ScriptRunner.state == 5) {
                    if ((!inputLocked) && (player != null) && (player.mode != 4)) {
                        if (helpShown) {
                            self.moveHero(0);
                        } else if (exitShown) {
                            self.moveHero(3);
                        } else if (bagShown) {
                            self.moveHero(2);
                        } else if (keyLeftHeld) {
                            self.moveHero(1);
                        }
                    }
                }

                for (int i = 0; i < entities.size(); ++i) {
                    GameSession t = (GameSession) entities.elementAt(i);
                    if (t.active) {
                        if (t.elapsed++ < t.duration) {
                            if (t.mode == 0) {
                                self.moveHero(t.heading);

                            } else {
                                t.turn(t.heading);
                                if (self.canMoveTo(t)) {
                                    t.advance();

                                }
                            }
                        } else {
                            t.active = false;
                            if (GameSession.pendingSkip) {
                                GameSession.pendingSkip = false;
                            }
                            if (t.name.equals(self.hintText)) {
                                ScriptRunner.state = 3;
                            }
                        }
                    } else {

                        if ((t.mode == 1) && (!t.locked)
                                && (screenId == 10)) {

                            boolean bl = false;

                            if (ScriptRunner.state != 5) {
                                bl = true;
                            } else {
                                if (t.canSee(player)) {
                                    if (t.isNear(player)) {
                                        if (t.waitCount >= t.waitMax) {
                                            t.waitCount = 0;
                                            t.setPosition(player.x + cameraX
                                                    + player.width / 2, player.y
                                                    + cameraY + player.height / 2);
                                        } else {
                                            t.waitCount++;
                                        }
                                        self.handlePointer(t);
                                    } else {
                                        bl = true;
                                    }
                                } else {
                                    bl = true;
                                }
                            }
                            if (bl) {
                                if (self.canMoveTo(t)) {
                                    if (GameUtil.randomRange(0, 10) == 0) {
                                        t.turn(GameUtil.randomRange(0, 4));
                                    } else {
                                        self.handlePointer(t);
                                    }
                                } else {
                                    self.handlePointer(t);
                                }
                            }
                        }
                        if ((t.mode == 6) && (t.frameLimit > 0) && (self.canMoveTo(t))) {
                            self.handlePointer(t);
                            t.frameNo += 1;
                            if (t.frameNo >= t.frameLimit) {
                                t.frameNo = 0;
                                randomizeSpriteDirection(t, 4);
                            }
                        }
                    }
                    if ((t.flipped) && (t.mode != 4)) {
                        t.showBubble(t.label);
                    } else {
                        t.setBubble(t.label);
                    }
                    if ((self.exiting)
                            && (((t.script == null)
                            || (ScriptRunner.state == 5)))) {
                        self.confirmMode = 0;
                        BattleScreen.gameMode = 0;
                        self.loadingScreen.setSession(self.dialogBox);
                        break;
                    }
                }
            }

            switch (screenId) {
                case 0:
                    self.advanceLogo();
                    break;
                case 1:
                    musicOn = true;
                    ++currentPage;
                    break;
                case 2:
                    currentPage = (currentPage < 13) ? currentPage + 1 : 0;
                    break;
                case 5:
                    musicOn = false;
                    break;
                case 7:
                    if (screenId == 7 && self.tickCount++ > 3) {
                        self.tickCount = 0;
                    }
                    break;
                case 8:
                    self.cursorY += (menuTop == 1) ? menuTop * 50 : menuTop;
                    if ((self.mapScrollX > 0) && (self.cursorY >= self.mapScrollX)) {
                        self.updateScreenState();
                    }
                    break;
                case 9:
                    musicOn = false;
                    self.loadingScreen.tick();
                    break;
                case 10:
                    musicOn = true;
                    break;
                case 11:
                    // 按 expValue 的步长滚动镜头，直到剩余偏移为零
                    if ((self.hpValue == 0) && (self.counter == 0)) {
                        if (!GameSession.pendingSkip) {
                            ScriptRunner.state = 3;
                        } else {
                            GameSession.pendingSkip = false;
                        }
                        screenId = 10;
                        break;
                    }
                    if (self.hpValue > 0) {
                        if (self.hpValue >= self.expValue) {
                            self.hpValue -= self.expValue;
                            cameraX -= self.expValue;
                            if (cameraX < 240 - self.mapView.mapWidth) {
                                cameraX = 240 - self.mapView.mapWidth;
                                self.hpValue = 0;
                            }
                        } else {
                            cameraX -= self.hpValue;
                            self.hpValue = 0;
                        }
                    }
                    if (self.hpValue < 0) {
                        if (self.hpValue <= -self.expValue) {
                            self.hpValue += self.expValue;
                            cameraX += self.expValue;
                            if (cameraX > 0) {
                                cameraX = 0;
                                self.hpValue = 0;
                            }
                        } else {
                            self.hpValue += self.hpValue;
                            self.hpValue = 0;
                        }
                    }
                    if (self.counter > 0) {
                        if (self.counter >= self.expValue) {
                            self.counter -= self.expValue;
                            cameraY -= self.expValue;
                            if (cameraY < 320 - self.mapView.mapHeight) {
                                cameraY = 320 - self.mapView.mapHeight;
                                self.counter = 0;
                            }
                        } else {
                            cameraY -= self.counter;
                            self.counter = 0;
                        }
                    }
                    if (self.counter < 0) {
                        if (self.counter <= -self.expValue) {
                            self.counter += self.expValue;
                            cameraY += self.expValue;
                            if (cameraY > 0) {
                                cameraY = 0;
                                self.counter = 0;
                            }
                            break;
                        }
                        cameraY += self.counter;
                        self.counter = 0;
                    }
                    break;
                case 15:
                    if (System.currentTimeMillis() - self.lastTickTime >= 200L) {
                        sceneCounter = (++sceneCounter % 4);
                        self.lastTickTime = System.currentTimeMillis();
                    }
                    break;
                default:
                    break;
            }

            if (System.currentTimeMillis() - self.frameStartTime >= 150L) {
                flashCounter = (++flashCounter % 4);
                self.frameStartTime = System.currentTimeMillis();
            }

            if (self.battleWon) {
                if (self.mapView.bannerTimer > 0) {
                    --self.mapView.bannerTimer;
                } else {
                    self.battleWon = false;
                }
            }
            if (self.blink) {
                if (self.blinkTimer > 0) {
                    self.blinkTimer -= 1;
                } else {
                    self.blink = false;
                    self.coins2 = 0;
                }
            }

            refresh();

            // 补足每帧的最小时长
            long frameTime = System.currentTimeMillis() - frameStart;

            if (frameTime < self.menuTop) {
                try {
                    Thread.sleep(self.menuTop - frameTime);
                } catch (Exception localException4) {
                }
            }
        }

        GameMidlet.gameExit();
    }

    private static void drawOutlinedLabel(Graphics graphics, String text, int x, int y,
                                          int outlineColor, int textColor) {

        graphics.setClip(x - 1, y - 1, smallFont.stringWidth(text),
                bottomBarHeight);
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, GameUtil.anchor);
    }

    private void drawSplash(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        graphics.setColor(16777215);
        try {
            this.secondLogoImage = Image.createImage("/logo/1.png");
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        PetGameCanvas self = this;
        if (self.moreRequested) {
            graphics.drawString("是否退出游戏", 120, 160, 17);
            graphics.drawString("确定", 0, 318, 36);
            graphics.drawString("取消", 240, 318, 40);
        } else if (self.exitRequested) {
            graphics.drawString("连接网络需关闭", 120, 160, 17);
            graphics.drawString("游戏,是否连接？", 120, 160 + bottomBarHeight + 2, 17);
            graphics.drawString("确定", 0, 318, 36);
            graphics.drawString("取消", 240, 318, 40);
        } else {
            graphics.drawImage(self.cgSevenImage, 0, 0, 0);
            if (self.mapY < 3) {
                self.creditsAnim.drawRegion(graphics, this.mapY, self.animFrame,
                        114, 160, false);
                self.animFrame += 1;
                if (self.animFrame > self.creditsAnim.regions[self.mapY].count - 1) {
                    self.mapY += 1;
                    self.animFrame = 0;
                }
            } else {
                self.creditsAnim.drawRegion(graphics, this.menuIndex + 3, 0, 114, 160, false);
            }
            fadeStep += 1;
            if (fadeStep > 100) {
                fadeStep = 0;
            }
            if (fadeStep % 2 == 1) {
                scrollDirection += 1;
            }
            if (scrollDirection > 6) {
                scrollDirection = 1;
            }
            graphics.setClip(207, 285, 33, 35);
            graphics.drawImage(self.secondLogoImage, 240 - scrollDirection * 33, 285, 0);
        }
    }

    private void drawAdScreen(Graphics graphics) {
        fadeCounter += 1;
        if (fadeCounter > 50) {
            fadeCounter = 0;
        }

        for (int i = 0; i < this.menuImages.length; i++) {
            try {
                menuImages[i] = Image.createImage("/logo/tuijian_" + i + ".png");
            } catch (Exception localException) {
                localException.printStackTrace();
            }
        }

        scrollY += 2;
        if (scrollY > introText[actionIndex].length() / 10 * 18 + 1) {
            scrollY = -220;
        }
        PetGameCanvas self = this;
        self.hintLabels = wrapText(introText[actionIndex], 160);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16711680);
        graphics.setFont(smallFont);
        graphics.setClip(40, 130, 164, 160);

        for (int i = 0; i < self.hintLabels.length; i++) {

            int y = i * (bottomBarHeight + 2) + 30;

            graphics.drawString(self.hintLabels[i], 40, y - scrollY, 20);
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.drawString("免费下载", 0, 318, 36);
        graphics.setColor(16777215);
        graphics.drawString("<<", 15 + (fadeCounter % 3 << 1), 180, 0);
        graphics.drawString(">>",
                225 - smallFont.stringWidth(">>") - (fadeCounter % 3 << 1),
                180, 0);

        if (paused) {
            graphics.drawString("返回", 240, 318, 40);
        } else {
            graphics.drawString("退出", 240, 318, 40);
        }
        graphics.setColor(0);
        graphics.fillRect(56, 10, 128, 110);
        graphics.setClip(56, 10, 128, 110);
        graphics.drawImage(self.menuImages[actionIndex], 56, 10, 0);
    }
}
