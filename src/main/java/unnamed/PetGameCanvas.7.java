package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PetGameCanvas extends FullCanvas implements Runnable {
    private Image backgroundImage;
    private ActionSprite cgAction;
    private ActionSprite creditsAnim;
    private int frameDelay;
    static int tickCount;
    public static int nextScreen = -1;
    private byte menuPage;
    private byte popupState = 0;
    static int cameraX;
    static int cameraY;
    int subScreen;
    private int lastTileIndex;
    private int slideDirection;
    int[][] statTable = new int[13][3];
    static boolean confirmPending;
    byte currentSubState;
    int counter = 0;
    int cursorIndex;
    public static boolean isSoundOn;
    static Vector effectList = new Vector<>(5);
    private long lastTickTime;
    static byte volumeIndex;
    static int loadProgress;
    static int screenHeight;
    static int pendingCount;
    private static int textColor = 16776960;
    static int[][] levelMatrix;
    static short[][] itemMatrix;
    int selectedIndex;
    String[] messageLines;
    int money = 0;
    private byte petIndex;
    static byte[] descriptionIds;
    private boolean hasPlannedMove;
    boolean isBlocked;
    boolean talking;
    static String[] itemDescriptions;
    String bannerText;
    String mapName;
    private static String[] menuLabels;
    static final byte[] volumeLevels;
    static int frameCounter;
    static Image[] hudIcons;
    static Vector actors;
    public static Hashtable imageCache;
    private ListMenu listMenu;
    private ListMenu popupMenu;
    private ListMenu optionsMenu;
    ScriptRunner scriptRunner;
    BattleScreen battleScreen;
    Menu menu;
    MapView mapView;
    static Actor player;
    private Animator animator;
    public static MidiPlayer audioPlayer;
    public static final Font smallFont;
    public static int stateCode;
    public static final int bottomBarHeight;
    static PetParty party;
    private static boolean confirmReturn;
    private ActionSprite[] actionSprites;
    private int petAnimTick;
    private Actor talkPartner;
    private Image panelImage;
    private Image levelDigits;
    private ActionSprite menuSprite;
    private ActionSprite[] petSprites;
    private ActionSprite popupSprite;
    private int popupFrame;
    private byte helpMode;
    private int lastPetIndex;
    private Effect effect;

    private void movePlayer(int direction) {
        player.prepareMove(direction);
        int centerX = player.posX + player.sprite.width / 2;
        int centerY = player.posY + player.sprite.height / 2;
        int tileX = centerX / mapView.tileWidth;
        int tileY = centerY / mapView.tileHeight;
        // script of the trigger on the tile under the player's centre
        String script;
        int t = 0;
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
            player.prepareMove(player.requestedDirection);
        } else {
            if (script == null && !isBlocked && !talking) {
                if (!hasPlannedMove) {
                    // try to slide around a corner when the way ahead is blocked
                    int slide;
                    if (player.direction != 0 && player.direction != 1) {
                        if (player.direction != 2 && player.direction != 3) {
                            slide = -1;
                        } else {
                            boolean upFar = mapView.isWalkableAt(player.posX + player.sprite.width / 2 + (player.direction == 3 ? 16 : -16),
                                    player.posY + player.sprite.height / 2 - 32);
                            boolean upNear = mapView.isWalkableAt(player.posX + player.sprite.width / 2 + (player.direction == 3 ? 16 : -16),
                                    player.posY + player.sprite.height / 2 - 16);
                            boolean downFar = mapView.isWalkableAt(player.posX + player.sprite.width / 2 + (player.direction == 3 ? 16 : -16),
                                    player.posY + player.sprite.height / 2 + 32);
                            boolean downNear = mapView.isWalkableAt(player.posX + player.sprite.width / 2 + (player.direction == 3 ? 16 : -16),
                                    player.posY + player.sprite.height / 2 + 16);
                            boolean upFarHere = mapView.isWalkableAt(player.posX + player.sprite.width / 2, player.posY + player.sprite.height / 2 - 32);
                            boolean upNearHere = mapView.isWalkableAt(player.posX + player.sprite.width / 2, player.posY + player.sprite.height / 2 - 16);
                            boolean downFarHere = mapView.isWalkableAt(player.posX + player.sprite.width / 2, player.posY + player.sprite.height / 2 + 32);
                            boolean downNearHere = mapView.isWalkableAt(player.posX + player.sprite.width / 2, player.posY + player.sprite.height / 2 + 16);
                            slide = upFar && upFarHere && upNear && upNearHere ? 0
                                    : downFar && downFarHere && downNear && downNearHere ? 1 : -1;
                        }
                    } else {
                        boolean leftFar = mapView.isWalkableAt(player.posX + player.sprite.width / 2 - 32,
                                player.posY + player.sprite.height / 2 - (player.direction == 0 ? 16 : -16));
                        boolean leftNear = mapView.isWalkableAt(player.posX + player.sprite.width / 2 - 16,
                                player.posY + player.sprite.height / 2 - (player.direction == 0 ? 16 : -16));
                        boolean rightFar = mapView.isWalkableAt(player.posX + player.sprite.width / 2 + 32,
                                player.posY + player.sprite.height / 2 - (player.direction == 0 ? 16 : -16));
                        boolean rightNear = mapView.isWalkableAt(player.posX + player.sprite.width / 2 + 16,
                                player.posY + player.sprite.height / 2 - (player.direction == 0 ? 16 : -16));
                        boolean leftFarHere = mapView.isWalkableAt(player.posX + player.sprite.width / 2 - 32, player.posY + player.sprite.height / 2);
                        boolean leftNearHere = mapView.isWalkableAt(player.posX + player.sprite.width / 2 - 16, player.posY + player.sprite.height / 2);
                        boolean rightFarHere = mapView.isWalkableAt(player.posX + player.sprite.width / 2 + 32, player.posY + player.sprite.height / 2);
                        boolean rightNearHere = mapView.isWalkableAt(player.posX + player.sprite.width / 2 + 16, player.posY + player.sprite.height / 2);
                        slide = leftFar && leftFarHere && leftNear && leftNearHere ? 2
                                : rightFar && rightFarHere && rightNear && rightNearHere ? 3 : -1;
                    }
                    slideDirection = slide;
                    hasPlannedMove = true;
                    player.face(slideDirection);
                }
            } else {
                slideDirection = -1;
            }
            if (slideDirection == -1) {
                player.prepareMove(player.requestedDirection);
            } else {
                player.prepareMove(slideDirection);
                player.face(slideDirection);
                if (canMoveTo(player)) {
                    movedDirection = player.direction;
                }
            }
        }
        if (movedDirection != -1) {
            player.applyMove();
            centerCamera();
        }
    }

    final boolean canMoveTo(Actor actor) {
        if (talking) {
            return false;
        }
        if (actor.equals(player)) {
            isBlocked = false;
        }
        int posX = actor.posX;
        int posY = actor.posY;
        int x = posX + actor.offsetX;
        int y = posY + actor.offsetY;
        int width = actor.sprite.width;
        int height = actor.sprite.height;
        if (x > 0 && y - height > 0 && x + width < mapView.pixelWidth && y + height < mapView.pixelHeight) {
            int firstTileX = x / mapView.tileWidth;
            int firstTileY = y / mapView.tileHeight;
            int lastTileX = (x + actor.sprite.width) / mapView.tileWidth;
            int lastTileY = (y + actor.sprite.height) / mapView.tileHeight;
            for (int tx = firstTileX; tx <= lastTileX; tx++) {
                for (int ty = firstTileY; ty <= lastTileY; ty++) {
                    if (!mapView.isTilePassable(tx, ty)) {
                        return false;
                    }
                }
            }
            for (int k = 0; k < actors.size(); k++) {
                Actor other;
                if (!(other = (Actor) actors.elementAt(k)).equals(actor) && (other.state != 0 || other.equals(player))
                        && other.state != 4 && other.state != 5 && other.state != 7
                        && (other.collidesWith(actor) || other.overlapsRect(x, y, actor.sprite.width, actor.sprite.height))) {
                    if (actor.equals(player)) {
                        if (other.state == 1 && !talking && ScriptRunner.state == 5) {
                            talking = true;
                            other.focused = true;
                            this.talkPartner = other;
                            if (other.talkScript != null) {
                                scriptRunner.loadScript(other.talkScript);
                            }
                        }
                        if (other.state == 2 || other.state == 3 || other.state == 6) {
                            isBlocked = true;
                            bannerText = other.blockMessage;
                        }
                        return false;
                    }
                    if (other.equals(player)) {
                        if (actor.state == 1 && !talking && ScriptRunner.state == 5) {
                            talking = true;
                            actor.focused = true;
                            this.talkPartner = actor;
                            if (actor.talkScript != null) {
                                scriptRunner.loadScript(actor.talkScript);
                            }
                        } else if (actor.mode != 2) {
                            isBlocked = true;
                            bannerText = actor.blockMessage;
                        } else {
                            isBlocked = false;
                            bannerText = null;
                        }
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    private void updateVolumeLabel() {
        String value = new StringBuffer().append("").append(volumeLevels[volumeIndex]).toString();
        menuLabels[0] = "\u97f3\u91cf\uff1a";
        optionsMenu.items[0] = new StringBuffer().append(menuLabels[0]).append(value).toString();
    }

    private static void randomTurn(Actor actor, int step) {
        int direction = GameUtil.random(0, 1000) % 4;
        if (GameUtil.random(0, 1000) % 4 == 0) {
            for (; direction == actor.direction; direction = GameUtil.random(0, 1000) % 4) {}
            actor.prepareMove(direction);
        }
    }

    final void centerCamera() {
        int x = player.posX + player.sprite.width / 2 - 120;
        int y = player.posY + player.sprite.height / 2 - 160;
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

    final void showItemDescription(int slot, int item) {
        if (menu.menuKind == 0) {
            animator = new Animator(itemDescriptions[descriptionIds[item]], screenHeight - 10, 60, smallFont.getHeight(), 1, smallFont);
        }
    }

    final void unloadLevel(int mode) {
        if (mode != 0 && mode != 1) {
            battleScreen.exit();
            return;
        }
        menu.titles = null;
        menu.entries = null;
        listMenu = null;
        menu.icons = null;
        mapName = null;
        mapView = null;
        GameUtil.releaseAll();
        if (mode == 0) {
            if (audioPlayer != null) {
                audioPlayer.stop();
            }
            resetSound();
        }
        releaseImages();
        messageLines = null;
        clearCaches();
        ScriptRunner.pendingScripts.removeAllElements();
        scriptRunner.lineIndex = 0;
        imageCache.clear();
        effectList.removeAllElements();
    }

    static int itemValue(int item, int column) {
        return itemMatrix[item][3];
    }

    static int levelValue(int row, int column) {
        return levelMatrix[row][column];
    }

    private void drawPetMenu(Graphics graphics) {
        if (confirmReturn) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.drawString("\u786e\u8ba4\u8fd4\u56de?", 120 - smallFont.stringWidth("\u4f60\u5988"), 160, 0);
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(panelImage, 19, 41, 0);
        switch (menuPage) {
            case 0:
                {
                    menuSprite.drawAction(graphics, menuPage, 0, 120, 44, false);
                    menuSprite.drawAction(graphics, 7, 0, 120, 281, false);
                    int nameX = 120 - smallFont.stringWidth(party.getPet(petIndex).name) / 2;
                    petAnimTick++;
                    if (petAnimTick / 2 > petSprites[petIndex].frameCount - 1) {
                        petAnimTick = 0;
                    }
                    petSprites[petIndex].drawFrame(graphics, petAnimTick / 2, 115, 140, false);
                    // a pet without hit points is marked as dead
                    String title = new StringBuffer().append(party.getPet(petIndex).name)
                            .append(party.getPet(petIndex).stats[0] > 0 ? "" : "(\u6b7b)").toString();
                    GameUtil.drawOutlinedString(graphics, title,
                            nameX - smallFont.stringWidth(party.getPet(petIndex).stats[0] > 0 ? "" : "(\u6b7b)") / 2, 153, -1, 0);
                    graphics.setClip(65, 156, 10, 13);
                    graphics.drawImage(levelDigits, 65 - 10 * party.getPet(petIndex).stats[9], 156, 0);
                    GameUtil.drawRotatedImage(graphics, hudIcons[1], 144, 180, 0);
                    GameUtil.drawImageDigits(graphics, hudIcons[0],
                            new StringBuffer().append(party.getPet(petIndex).stats[0]).append("/").append(party.getPet(petIndex).maxHp).toString(),
                            144, 181, 5, 0);
                    GameUtil.drawRotatedImage(graphics, hudIcons[2], 144, 191, 0);
                    GameUtil.drawImageDigits(graphics, hudIcons[0],
                            new StringBuffer().append(party.getPet(petIndex).stats[1]).append("/").append(party.getPet(petIndex).maxMp).toString(),
                            144, 192, 5, 0);
                    GameUtil.drawImageDigits(graphics, hudIcons[0],
                            new StringBuffer().append(party.getPet(petIndex).stats[2]).append("").toString(), 88, 190, 5, 0);
                    GameUtil.drawImageDigits(graphics, hudIcons[0],
                            new StringBuffer().append(party.getPet(petIndex).stats[4]).append("").toString(), 88, 211, 5, 0);
                    GameUtil.drawImageDigits(graphics, hudIcons[0],
                            new StringBuffer().append(party.getPet(petIndex).stats[6]).append("").toString(), 88, 232, 5, 0);
                    GameUtil.drawImageDigits(graphics, hudIcons[0],
                            new StringBuffer().append(party.getPet(petIndex).stats[3]).append("").toString(), 170, 211, 5, 0);
                    GameUtil.drawImageDigits(graphics, hudIcons[0],
                            new StringBuffer().append(party.getPet(petIndex).stats[5]).append("").toString(), 170, 232, 5, 0);
                    // experience: nothing left to gain at the level cap
                    if (party.getPet(petIndex).stats[10] >= UnitTable.getStat(party.getPet(petIndex).seed, (byte) 8)) {
                        GameUtil.drawImageDigits(graphics, hudIcons[0], "0/0", 124, 254, 5, 0);
                    } else {
                        GameUtil.drawImageDigits(graphics, hudIcons[0],
                                new StringBuffer().append(party.getPet(petIndex).stats[11]).append("/")
                                        .append(UnitTable.computeCost(party.getPet(petIndex).seed, party.getPet(petIndex).stats[10])).toString(),
                                124, 254, 5, 0);
                    }
                    GameUtil.drawImageDigits(graphics, hudIcons[0],
                            new StringBuffer().append(party.getPet(petIndex).stats[10]).append("").toString(), 126, 187, 5, 0);
                    graphics.setClip(0, 0, 240, 320);
                    if (helpMode != 0) {
                        graphics.drawRect(33, 45, 173, 130);
                        graphics.drawRect(34, 46, 171, 128);
                        String hint = "\u6309\u4e0b5\u952e,\u53ef\u4ee5\u5c06\u6240\u9009\u62e9\u7684\u5ba0\u7269\u8bbe\u4e3a\u961f\u957f\u4f18\u5148\u53c2\u52a0\u6218\u6597\u30024/6\u952e\u66f4\u6362\u6240\u67e5\u770b\u7684\u5ba0\u7269\u3002";
                        graphics.setClip(34, 48, 173, 20);
                        drawScrollingText(graphics, 120 - smallFont.stringWidth(hint) / 2, 48, 130, hint);
                        break;
                    }
                    String hint = "\u6309\u4e0b8\u952e\u53ef\u8fdb\u5165\u754c\u9762\u9009\u9879\u3002";
                    graphics.setClip(34, 48, 173, 20);
                    drawScrollingText(graphics, 120 - smallFont.stringWidth(hint) / 2, 48, 130, hint);
                    break;
                }
            case 1:
                menuSprite.drawAction(graphics, menuPage, 0, 120, 44, false);
                drawSkillPage(graphics);
                break;
            case 2:
                menuSprite.drawAction(graphics, menuPage, 0, 120, 44, false);
                drawItemPage(graphics);
                break;
            case 3:
                menuSprite.drawAction(graphics, menuPage, 0, 120, 44, false);
                drawStatusPage(graphics);
                break;
            default:
                break;
        }
        // arrow hint in the direction the pet selection moved
        if (lastPetIndex >= petIndex && (petIndex != 0 || lastPetIndex != 5)) {
            if (lastPetIndex > petIndex || petIndex == 5 && lastPetIndex == 0) {
                lastPetIndex = petIndex;
                menuSprite.drawAction(graphics, 10, 0, 46, 120, false);
            }
        } else {
            lastPetIndex = petIndex;
            menuSprite.drawAction(graphics, 11, 0, 196, 120, false);
        }
        if (popupState == 1) {
            popupSprite.drawFrame(graphics, popupFrame / 2, 120 - popupSprite.width / 2, 160 - popupSprite.height / 2 - 2, false);
            popupFrame++;
            if (popupFrame >= 2 * popupSprite.frameCount - 1) {
                popupState = 0;
            }
        } else if (popupState == 2) {
            popupSprite.drawFrame(graphics, popupFrame / 2, 120 - popupSprite.width / 2, 160 - popupSprite.height / 2 - 2, false);
            popupFrame--;
            if (popupFrame < 0) {
                popupState = 1;
            }
        }
        if (popupMenu != null) {
            popupMenu.paint(graphics);
        }
        graphics.setColor(textColor);
        String moneyText = new StringBuffer().append("\u5f53\u524d\u6301\u6709").append(money).append("\u5143").toString();
        graphics.setClip(240 - smallFont.stringWidth(moneyText) >> 1, 320 - bottomBarHeight - 3, 240, 320);
        drawBorderedText(graphics, moneyText, 240 - smallFont.stringWidth(moneyText) >> 1, 320 - bottomBarHeight - 3, 0, 16776960);
    }
}
