package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class PetGameCanvas extends FullCanvas implements Runnable {

    private Image[] cgImages;
    private Image panelImage;
    private Image cursorImage;
    private ActionSprite titleSprite;
    private byte phase = 0;
    static int soundSetupStep;
    public static int screenId = -1;
    private static boolean paused = false;
    private byte menuState;
    static int cameraX;
    static int cameraY;
    int selection2;
    int[][] slotTable = new int[13][3];
    byte menuIndex;
    int cursorPage;
    int cursorRow = 0;
    int mapScrollX;
    int cursorColumn;
    static Vector messageQueue = new Vector<>(5);
    public static int stageIndex = 0;
    private static int animFrame;
    static byte volumeLevel;
    static int marginLeft;
    static int mapIndex;
    private static int bgColor = 16777215;
    private static int textColor = 16776960;
    private int arraySize;
    static int storyPage;
    int frameCounter;
    int flashColor;
    public static short tradeAmount = 0;
    public static Image backgroundImage = null;
    int money = 0;
    static int[] slotValues;
    private static int[] petExps;
    static int[] itemPrices;
    byte fadeState;
    int fadeWidth;
    private boolean paintSuspended;
    boolean clearBackground;
    static boolean inputLocked;
    private static boolean introReady;
    boolean screenFlash;
    String chatText;
    static String[] textLines;
    private static Image volumeImage;
    static Vector entities;
    static Vector effects;
    static Vector events;
    public static Hashtable imageCache;
    private ListView radioList;
    ListView activeList;
    private ListView saveList;
    ScriptRunner dialog;
    Transition transition;
    Shop shop;
    MapView mapView;
    private BagView bagView;
    private InfoPanel overlay;
    public static final Font smallFont;
    public static int fontWidth;
    public static final int bottomBarHeight;
    private boolean anyKeyPrompt;
    private String buttonLabelLeft;
    private String buttonLabelRight;
    private static boolean hasConfirm;
    private ActionSprite cgSprite;
    private Image backdrop;
    private int confirmTimer;
    private ActionSprite[] actionList;
    private int frameOffset;
    private boolean dirty;
    private int battleRound;
    private String[] dialogLines;
    private int damageValue;
    private int enemySlideX;
    private int enemyFrame;
    private int enemyAnim;
    private int heroFrame;
    private ActionSprite heroSprite;
    public static int unitCount;
    static boolean autoMode;

    public static Image loadImage(String category, int type, String subName) {
        String filePath = null;
        String subFilePath = null;
        if (category != null) {
            category = category.toLowerCase();
        }
        if (subName != null) {
            subName = subName.toLowerCase();
        }
        try {
            switch (type) {
                case 0:
                    filePath = new StringBuffer().append("/").append(category).append(".p").toString();
                    break;
                case 1:
                    filePath = new StringBuffer().append("/pic/").append(category).append(".p").toString();
                    break;
                case 2:
                    filePath = new StringBuffer().append("/map").append(category).append(".p").toString();
                    break;
                case 3:
                    filePath = new StringBuffer().append("/action/").append(category).append(".p").toString();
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

    private static void resetResources() {
        int entityCount = entities.size();
        for (int i = 1; i < entityCount; i++) {
            ((GameSession) entities.elementAt(i)).release();
        }
        entities.removeAllElements();
        effects.removeAllElements();
        events.removeAllElements();
        imageCache.clear();
        GameUtil.collectGarbage();
    }

    private void drawSoftKeys(Graphics graphics) {
        graphics.setFont(smallFont);
        buttonLabelLeft = null;
        buttonLabelRight = null;
        graphics.setClip(0, 0, 240, 320);
        switch (screenId) {
            case 0:
                if (phase <= 1 && phase == 1) {
                    buttonLabelLeft = "  ";
                    buttonLabelRight = "  ";
                }
                break;
            case 6:
            case 8:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                buttonLabelRight = "\u8fd4\u56de";
                if (hasConfirm) buttonLabelLeft = "\u786e\u5b9a";
                break;
            case 10:
                if (fadeState == 1
                && !dirty) {
                    buttonLabelLeft = "\u83dc\u5355";
                }
                break;
            default:
                break;
        }
        int barY = 320 - bottomBarHeight;
        if (buttonLabelLeft != null) {
            GameUtil.drawOutlinedString(graphics, buttonLabelLeft, 2, barY - 2, -1, 0, (byte) 0);
        }
        if (buttonLabelRight != null) {
            GameUtil.drawOutlinedString(graphics, buttonLabelRight, 240 - smallFont.stringWidth(buttonLabelRight) - 2, barY - 2, -1, 0, (byte) 0);
        }
    }

    private void drawSortedEntities(Graphics graphics) {
        // Selection sort by Y coordinate for depth ordering
        int[] depthValues = new int[entities.size()];
        int[] entityIndices = new int[entities.size()];

        for (int i = 0; i < depthValues.length; i++) {
            depthValues[i] = ((GameSession) entities.elementAt(i)).posY + ((GameSession) entities.elementAt(i)).sprite.pivot;
            if (((GameSession) entities.elementAt(i)).kind == 7) {
                depthValues[i] = -50;
            }
            entityIndices[i] = i;
        }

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
            GameSession entity;
            if ((entity = (GameSession) entities.elementAt(entityIndices[i])).kind == 4) {
                continue;
            }
            // Calculate entity bounding box position
            GameSession target = entity;
            target.boundWidth = target.sprite.hitbox[0].bounds.width;
            target.boundHeight = target.sprite.hitbox[0].bounds.height;
            target.boundX = target.posX + target.sprite.hitbox[0].bounds.x;
            target.boundY = target.posY + target.sprite.hitbox[0].bounds.y;
            int isVisible;
            // Check if sprite is off-screen, cull if not visible
            if (target.boundX + target.boundWidth >= Math.abs(cameraX)
                && target.boundY + target.boundHeight >= Math.abs(cameraY)
                && target.boundX < Math.abs(cameraX) + 240
                && target.boundY < Math.abs(cameraY) + 320)
            {
                isVisible = 1;
            } else {
                isVisible = 0;
            }
            if (isVisible != 0) {
                entity.draw(graphics, entity.posX + cameraX, entity.posY + cameraY);
                // Draw overhead task marker
                if (entity.taskMarker != 0) {
                    ActionSprite taskIcon = loadActionSprite("task", new String[] { "task" }, null);
                    int iconFrame = entity.sprite.hitbox[0].bounds.height;
                    int iconOffsetX = 0;
                    int iconOffsetY = entity.posY + cameraY - (iconFrame - entity.footOffset) - 6;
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
                    int iconDrawX = entity.posX + cameraX + (entity.spriteWidth - iconOffsetX >> 2);
                    taskIcon.drawRegion(graphics, entity.taskMarker - 1, animFrame, iconDrawX, iconOffsetY, false);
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
                graphics.drawString("\u4efb\u610f\u952e\u8fd4\u56de", 120 - smallFont.stringWidth("\u4efb\u610f\u952e\u8fd4\u56de") / 2, 160, 0);
                return;
            }
            drawGame(graphics);
        }
    }

    private void drawGame(Graphics graphics) {
        if (mapView != null) {
            mapView.scrollTo(-cameraX, -cameraY);
        }
        switch (screenId) {
            case 1:
                drawTitle(graphics);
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
                if (dialog.startDelay) {
                    return;
                }

                if (fadeState != 0 && (screenId != 12 || soundSetupStep != 1)) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    if (mapView != null) {
                        mapView.paintMapBuffer(graphics, 0, 0);
                    }
                    // Flash the screen on every other frame while active
                    if (screenFlash && frameCounter % 2 == 0) {
                        if (flashColor == 1) {
                            graphics.setColor(255, 0, 0);
                        } else {
                            graphics.setColor(-1);
                        }
                        graphics.setClip(0, 0, 240, 320);
                        graphics.fillRect(0, 0, 240, 320);
                    }
                    drawSortedEntities(graphics);
                    if (mapView != null) {
                        mapView.paintWiggleBuffer(graphics, 0, 0);
                    }
                    if (chatText != null) {
                        drawChatText(graphics, chatText, 240 - smallFont.stringWidth(chatText) - 3, 2, 0, 16776960);
                    }
                    if (dirty) {
                        drawStory(graphics);
                    }
                    if (autoMode && screenId == 10
                    && !dirty) {
                        graphics.setClip(0, 0, 240, 320);
                        GameUtil.drawOutlinedString(graphics, "\u5546\u5e97", 240 - fontWidth - fontWidth - 2, 320 - bottomBarHeight - 2, -1, 0);
                    }
                }
                break;
            case 22:
                drawEnding(graphics);
                break;
            case 27:
                drawShopMenu(graphics);
                break;
            default:
                break;
        }
        if (fadeState == 2
        || fadeState == 3) {
            // Transition screen on a black background
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            transition.paint(graphics);
        } else if (fadeState == 0) {
            fadeWidth += 15;

            graphics.setColor(0);
            // Close the screen with growing interlaced bars
            for (int y = 0; y < 160; y += 2) {
                graphics.fillRect(0, y << 1, fadeWidth, 2);
            }
            for (int y = 1; y < 160; y += 2) {
                graphics.fillRect(240 - fadeWidth, y << 1, fadeWidth, 2);
            }
            if (fadeWidth >= 255) {
                transition.init();
                fadeWidth = 240;
                fadeState = 2;
                screenId = 9;
            }
        } else if (fadeState == 4) {
            fadeWidth -= 15;

            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            // Open the screen with shrinking interlaced bars
            for (int y = 0; y < 160; y += 2) {
                graphics.fillRect(0, y << 1, fadeWidth, 2);
            }
            for (int y = 1; y < 160; y += 2) {
                graphics.fillRect(240 - fadeWidth, y << 1, fadeWidth, 2);
            }
            if (fadeWidth <= -15) {
                fadeState = 1;
                fadeWidth = 0;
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
                drawCredits(graphics);
                drawSoftKeys(graphics);
                break;
            case 5:
                saveList.paint(graphics);
                drawSoftKeys(graphics);
                drawBackButton(graphics);
                break;
            case 6:
                drawPetMenu2(graphics);
                break;
            case 7:
                drawDialogText(graphics, 245, 75);
                break;
            case 8:
            case 14:
            case 15:
                if (activeList != null) {
                    if (clearBackground) {
                        graphics.setColor(0);
                        graphics.setClip(0, 0, 240, 320);
                        graphics.fillRect(0, 0, 240, 320);
                    }
                    if (textLines.length > 0) {
                        activeList.paint(graphics);
                        if (mapScrollX <= 0) {
                            drawSoftKeys(graphics);
                        }
                    }
                }
                break;
            case 12:
                // Music prompt, or the volume bar once set up
                if (soundSetupStep == 0
                || soundSetupStep == -1) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    graphics.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50?", 120 - smallFont.stringWidth("\u662f\u5426\u5f00\u542f\u97f3\u4e50?") / 2, 160, 0);
                    graphics.drawString("\u662f", 0, 300, 0);
                    graphics.drawString("\u5426", 220, 300, 0);
                }
                else if (soundSetupStep != -1) {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    graphics.drawString("-", 120 - volumeImage.getWidth() / 2 - 22, 160 - volumeImage.getHeight() / 2 + 10, 0);
                    graphics.drawString("+", 120 + volumeImage.getWidth() / 2 + 5, 160 - volumeImage.getHeight() / 2 + 10, 0);
                    graphics.setClip(120 - volumeImage.getWidth() / 2, 160 - volumeImage.getHeight() / 2, volumeImage.getWidth(), volumeImage.getHeight() / 2);
                    graphics.drawImage(volumeImage, 120 - volumeImage.getWidth() / 2, 160 - volumeImage.getHeight(), 0);
                    graphics.setClip(120 - volumeImage.getWidth() / 2, 160 - volumeImage.getHeight() / 2, volumeLevel * volumeImage.getWidth() / 4, volumeImage.getHeight() / 2);
                    graphics.drawImage(volumeImage, 120 - volumeImage.getWidth() / 2, 160 - volumeImage.getHeight() / 2, 0);
                }
                drawBackButton(graphics);
                break;
            case 13:
                drawStatusScreen(graphics);
                break;
            case 16:
                switch (shop.kind) {
                    case -1:
                        shop.equipMenu.paint(graphics);
                        break;
                    case 0:
                        shop.itemMenu.paint(graphics);
                        drawSoftKeys(graphics);
                        break;
                    case 1:
                        shop.itemMenu.paint(graphics);
                        drawSoftKeys(graphics);
                        break;
                    default:
                        break;
                }
                break;
            case 17:
            case 18:
                shop.listMenu.paint(graphics);
                // Draw trade dialog if visible
                if (Shop.tradeDialogVisible) {
                    drawFrame(graphics, 120 - smallFont.stringWidth("\u4ea4\u6613\u6570\u91cf") / 2 - 8, 140, smallFont.stringWidth("\u4ea4\u6613\u6570\u91cf") + 16, 60);
                    GameUtil.drawOutlinedString(graphics, "\u4ea4\u6613\u6570\u91cf", 120 - smallFont.stringWidth("\u4ea4\u6613\u6570\u91cf") / 2, 145, 0, -1);
                    GameUtil.drawOutlinedString(graphics, new StringBuffer().append("X").append(itemPrices[shop.selectedIndex]).toString(), 120 - smallFont.stringWidth(new StringBuffer().append("X").append(tradeAmount).append("").append(itemPrices[shop.selectedIndex]).toString()) / 2 + smallFont.stringWidth(new StringBuffer().append("").append(tradeAmount).toString()), 170, 0, -1);
                    GameUtil.drawOutlinedString(graphics, new StringBuffer().append("").append(tradeAmount).toString(), 120 - smallFont.stringWidth(new StringBuffer().append("X").append(tradeAmount).append("").append(itemPrices[shop.selectedIndex]).toString()) / 2, 170, -1, 0);
                    // Arrows above and below the amount, taken from the two halves of one image
                    if (Shop.arrowImage != null) {
                        int imW = Shop.arrowImage.getWidth();
                        int imH = Shop.arrowImage.getHeight();
                        // Top half
                        graphics.setClip(120 - imW / 4, 145 - imH, imW / 2, Shop.arrowImage.getHeight());
                        graphics.drawImage(Shop.arrowImage, 120 - imW / 4, 145 - imH, 0);
                        // Bottom half
                        graphics.setClip(120 - imW / 4, 195, imW, imH);
                        graphics.drawImage(Shop.arrowImage, 120 - imW * 3 / 4, 195, 0);
                    }
                }
                if (overlay != null) {
                    overlay.paint(graphics, marginLeft + 5, 320 - bottomBarHeight - 90 + 2, 0, -1);
                }
                graphics.setColor(textColor);
                String moneyText = new StringBuffer().append("\u5f53\u524d\u6301\u6709").append(money).append("\u5143").toString();
                graphics.setClip(240 - smallFont.stringWidth(moneyText) >> 1, 320 - bottomBarHeight - 3, 240, 320);
                drawChatText(graphics, moneyText, 240 - smallFont.stringWidth(moneyText) >> 1, 320 - bottomBarHeight - 3, 0, 16776960);
                drawSoftKeys(graphics);
                break;
            case 19:
                if (backgroundImage == null) {
                    backgroundImage = loadImage("sw001", 3, null);
                }
                graphics.drawImage(backgroundImage, 120 - backgroundImage.getWidth() / 2, 160 - backgroundImage.getHeight() / 2, 0);
                drawBackButton(graphics);
                break;
            case 20:
                bagView.paint(graphics);
                drawSoftKeys(graphics);
                break;
            case 21:
                if (radioList != null) {
                    radioList.paint(graphics);
                }
                break;
            default:
                break;
        }
        if (ScriptRunner.state == 5
        || ScriptRunner.state == 0) {
            drawSoftKeys(graphics);
        }
    }

    public static void saveRecord() {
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
        storyPage = 0;
        slotValues = null;
        petExps = null;
        slotValues = new int[arraySize];
        petExps = new int[arraySize];
        confirmTimer = 0;
        damageValue = 0;
        // Load CG image
        if (cgImages == null) {
            cgImages = new Image[1];
            cgImages[0] = loadImage("cg_3", 3, null);
        }
        cgSprite = ActionSprite.loadImages("/action/cg01.act", new String[] { "cg01", "n_yingzi", "cg02", "cg03", "cg04", "cg05" }, null);
        // Load hero sprite
        heroSprite = ActionSprite.loadImages("/action/zhujue.act", new String[] { "zhujue", "n_yingzi" }, null);
        backdrop = loadImage("dt_01", 3, null);
        introReady = true;
        // Load the action sprites at these indices of the action tables
        int[] spriteIds = {22, 23, 12, 13, 18, 19, 6, 7, 28, 29, 4, 5, 8, 9, 24, 25};
        actionList = new ActionSprite[16];
        for (int i = 0; i < spriteIds.length; i++) {
            String[] args = GameUtil.splitByChar(Unit.actionArgs[spriteIds[i]], ';');
            actionList[i] = loadActionSprite(Unit.actionNames[spriteIds[i]], args, null);
        }
        // Load story dialog text
        dialogLines = GameUtil.wrapText("    \u4f60\u597d\uff0c\u6b22\u8fce\u6765\u5230\u7cbe\u7075\u738b\u56fd\uff0c\u8fd9\u662f\u4e00\u4e2a\u5ba0\u7269\u7cbe\u7075\u7684\u4e16\u754c\u3002\n    \u8fd9\u4e2a\u4e16\u754c\u5ba0\u7269\u7cbe\u7075\u5206\u4e3a\u91d1\u6728\u6c34\u706b\u571f\u4e94\u79cd\u5c5e\u6027\uff0c\u4eba\u4eec\u628a\u7cbe\u7075\u505a\u4e3a\u5ba0\u7269\uff0c\u8fdb\u884c\u6bd4\u8bd5\uff0c\u4e92\u76f8\u534f\u4f5c\uff0c\u548c\u5e73\u5171\u5904\u3002\u6211\u53eb\u51ef\u5c14\uff0c\u7cbe\u7075\u738b\u56fd\u552f\u4e00\u7684SSS\u7ea7\u5ba0\u7269\u8bad\u7ec3\u5927\u5e08\uff0c\u4e5f\u662f\u738b\u56fd\u7684\u6743\u5a01\u7cbe\u7075\u535a\u58eb\u3002\n    \u6700\u8fd1\u6d41\u4f20\u68a6\u5e7b\u5c9b\u4e0a\u6709\u795e\u5723\u5c5e\u6027\u7684\u5ba0\u7269\u7cbe\u7075\uff0c\u53ef\u662f\u53bb\u8fc7\u5c9b\u4e0a\u7684\u4eba\u518d\u4e5f\u6ca1\u6709\u56de\u6765\u8fc7\u3002\n    \u5b69\u5b50\uff0c\u8eab\u4e3a\u7cbe\u7075\u535a\u58eb\u7684\u6211\u8981\u53bb\u4e00\u63a2\u7a76\u7adf\uff0c\u5982\u679c\u6211\u906d\u9047\u4e0d\u6d4b......", 232, smallFont);
        dirty = true;
        inputLocked = true;
        enemyAnim = 2;
    }

    private void unloadResources() {
        heroSprite = null;
        for (int i = 0; i < actionList.length; i++) {
            if (actionList[i] != null) {
                // Release image array references so GC can collect them
                ActionSprite sprite;
                (sprite = actionList[i]).images = null;
                actionList[i] = null;
            }
        }
        battleRound = 0;
        dialogLines = null;
        frameOffset = 0;
        enemySlideX = 0;
        cgSprite = null;
    }

    private void resetSelection() {
        enemySlideX = 0;
        enemyFrame = 0;
        heroFrame = 0;
    }

}
