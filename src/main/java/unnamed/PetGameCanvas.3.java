package unnamed;

import com.nokia.mid.ui.FullCanvas;
import com.dorvotro.client.GameMidlet;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class PetGameCanvas extends FullCanvas implements Runnable {
    private Image backImage;
    private Image titleImage;
    private Stage stage;
    private int timer;
    private int frameCount;
    private int loadStep;
    private int menuAnimStep;
    private byte splashStage = 0;
    static int previousState;
    public static int state = -1;
    // set when the "more games" screen was opened straight from the main menu
    private static boolean moreGamesFromMenu = false;
    private int menuIndex;
    private int moreGamesIndex;
    private byte mode;
    int counterValue;
    int[][] table = new int[13][3];
    static boolean started;
    byte linesShown;
    int dialogTick;
    int dialogIndex = 0;
    int battleTimer;
    public static boolean gameCleared;
    static boolean firstRun = true;
    static byte volumeLevel;
    static int loadCount;
    private int textScroll = 0;
    private static short[] mapData;
    static int splashTimer;
    private static int moreGamesTimer;
    private static int moreGamesScrollX = -220;
    int score;
    public static short selectedItem = 0;
    public static Image pendingImage = null;
    boolean interactionPending;
    boolean suggestionsOff;
    byte interactionType;
    int stepCount;
    boolean dialogPageComplete;
    private boolean quitting;
    private boolean textAtEnd;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean petMenuLocked;
    String targetName;
    private String[] textLines;
    static String[] dialogLines;
    private static String[] helpTexts;
    static final byte[] volumeSteps;
    static int originX;
    static int originY;
    static Vector events;
    private Panel infoPanel;
    private Panel petPanel;
    private Panel soundPanel;
    Panel battlePanel;
    private Panel popupPanel;
    World world;
    MapScreen mapScreen;
    MenuFlow menuFlow;
    Hud hud;
    private BonusMode bonusMode;
    static Actor hero;
    private DetailView detailView;
    public static MusicPlayer music;
    static PetBag pets;
    private boolean confirmQuit;
    private boolean confirmMoreGames;
    private int tutorialStep;
    private boolean tutorialActive;
    private int tutorialTimer;
    static boolean gameMenuEnabled;
    private boolean sceneChangePending;

    // per-frame key handling, dispatched on the current screen state
    private void handleInput() {
        if (!Input.hasInput(false)) {
            return;
        }
        l1: switch (state) {
            case 0:
                if (splashStage == 4) {
                    prepareMainMenu();
                    resetView();
                    return;
                }
                if (splashStage == 3) {
                    if (isSoftKeyPressed()) {
                        splashStage = 4;
                        return;
                    }
                    break;
                }
                if (splashStage == 2) {
                    if (isSoftKeyPressed()) {
                        splashStage = 3;
                        return;
                    }
                    if (isFirePressed()) {
                        volumeLevel = 2;
                        splashStage = 3;
                        return;
                    }
                }
                break;
            case 1:
                if (confirmMoreGames) {
                    if (Input.isKeyPressed(9, true)) {
                        state = 22;
                        return;
                    }
                    if (Input.isKeyPressed(10, true)) {
                        confirmMoreGames = false;
                        return;
                    }
                    break;
                }
                if (confirmQuit) {
                    if (Input.isKeyPressed(9, true)) {
                        confirmQuit = false;
                        quitting = true;
                        stopAudio();
                        quitApp();
                        return;
                    }
                    if (Input.isKeyPressed(10, true)) {
                        confirmQuit = false;
                        return;
                    }
                    break;
                }
                if (menuAnimStep >= 3) {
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
                    if (isFirePressed()) {
                        switch (menuIndex) {
                            case 0:
                                startGame(false, 0);
                                break;
                            case 1:
                                continueGame();
                                break;
                            case 2:
                                if (!gameCleared) {
                                    world.showMessage("\u901a\u5173\u540e\u5f00\u542f", 2000, true, false);
                                    break;
                                }
                                stopAudio();
                                state = 20;
                                bonusMode = new BonusMode();
                                break;
                            case 3:
                                openOptions();
                                break;
                            case 4:
                                confirmQuit = true;
                                break;
                            case 5:
                                textLines = wrapText(helpTexts[0], 180);
                                textScroll = 0;
                                textAtEnd = false;
                                previousState = state;
                                state = 3;
                                break;
                            case 6:
                                confirmMoreGames = true;
                                break;
                            default:
                                break;
                        }
                    }
                    if (isSoftKeyPressed()) {
                        moreGamesFromMenu = true;
                        state = 22;
                        return;
                    }
                }
                break;
            case 3:
                updateTextScreen();
                return;
            case 4:
                return;
            case 5:
                popupPanel.handleInput();
                if (isSoftKeyPressed()) {
                    popupPanel = null;
                    state = previousState;
                    return;
                }
                break;
            case 6:
                if (petPanel == null) {
                    openPetPanel();
                    return;
                }
                petPanel.handleInput();
                if (isSoftKeyPressed()) {
                    petPanel = null;
                    return;
                }
                break;
            case 7:
                if (isContinuePressed()) {
                    if (!dialogPageComplete) {
                        dialogPageComplete = true;
                        if (dialogLines.length - this.dialogIndex >= 2) {
                            this.linesShown = 2;
                            return;
                        }
                        this.linesShown = 1;
                        return;
                    }
                    if (this.dialogIndex < dialogLines.length - 2) {
                        dialogPageComplete = false;
                        this.dialogIndex += 2;
                        this.linesShown = 0;
                        dialogTick = 0;
                        return;
                    }
                    if (previousState == 9) {
                        previousState = 7;
                        if (World.mode != 5) {
                            World.setMode(3);
                        }
                        state = 9;
                        System.gc();
                        return;
                    }
                    previousState = 7;
                    if (World.mode != 5) {
                        World.setMode(3);
                    }
                    state = 10;
                    System.gc();
                    return;
                }
                break;
            case 8:
                if (Input.hasInput(true) && !battlePanel.busy) {
                    if (battleTimer <= 0) {
                        nextBattleRound();
                    }
                    if (sceneChangePending) {
                        sceneChangePending = false;
                        enterScene(2);
                        return;
                    }
                }
                break;
            case 9:
                mapScreen.update();
                return;
            case 10:
                if (tutorialActive && tutorialStep == 0 && isSoftKeyPressed()) {
                    tutorialTimer = 0;
                    tutorialStep = 1;
                }
                if (World.mode == 5 && hud != null) {
                    if (isUpPressed()) {
                        hero.move(0);
                        upPressed = true;
                    }
                    if (isDownPressed()) {
                        hero.move(1);
                        downPressed = true;
                    }
                    if (isLeftPressed()) {
                        hero.move(2);
                        leftPressed = true;
                    }
                    if (isRightPressed()) {
                        hero.move(3);
                        rightPressed = true;
                    }
                    if (isMenuKeyPressed()) {
                        if (pets.count() > 0) {
                            petMenuLocked = false;
                        } else {
                            petMenuLocked = true;
                        }
                        if (!petMenuLocked) {
                            preparePetMenu();
                            for (int i = 0; i < events.size(); i++) {
                                events.elementAt(i);
                                System.currentTimeMillis();
                            }
                            state = 6;
                            return;
                        }
                        if (pets.count() <= 0 && !tutorialActive) {
                            world.showMessage("\u6ca1\u6709\u5ba0\u7269,\u83dc\u5355\u672a\u5f00\u542f!", 3000, false, false);
                            return;
                        }
                        break;
                    }
                    if (isFirePressed()) {
                        checkInteraction(hero);
                        if (interactionPending) {
                            Actor target;
                            if ((target = World.findActor(targetName)) != null && target.script != null) {
                                if (World.mode == 5 && target.kind != 23 && target.category != 9) {
                                    target.turn(hero.direction);
                                }
                                if (interactionType == 1) {
                                    world.runScript(target.script);
                                }
                            }
                            interactionPending = false;
                        }
                    }
                    if (isSoftKeyPressed() && gameMenuEnabled) {
                        previousState = state;
                        state = 27;
                    }
                    if (!suggestionsOff && Input.isKeyPressed(11, true)) {
                        world.runScript("suggest.s");
                        return;
                    }
                }
                break;
            case 12:
                // sound setup: soft key declines, fire enables, directions change the volume
                if (isSoftKeyPressed()) {
                    soundPanel = null;
                    if (previousState != 0 && previousState != -1) {
                        if (previousState == 6) {
                            returnToPetMenu();
                        } else if (previousState == 1) {
                            previousState = 12;
                            state = 1;
                        }
                    } else {
                        splashTimer = 0;
                        previousState = 12;
                        state = 0;
                        splashStage = 0;
                    }
                }
                if (isFirePressed()) {
                    soundPanel = null;
                    if (previousState != 0 && previousState != -1) {
                        if (previousState == 6) {
                            returnToPetMenu();
                        } else if (previousState == 1) {
                            previousState = 12;
                            state = 1;
                        }
                    } else {
                        volumeLevel = 2;
                        startMusic(1, 50);
                        splashTimer = 0;
                        previousState = 12;
                        state = 0;
                        splashStage = 1;
                    }
                }
                if ((isRightPressed() || isUpPressed()) && previousState != 0) {
                    if (volumeLevel < 4) {
                        if (++volumeLevel == 1) {
                            startMusic(1, 25);
                        } else {
                            music.stop();
                            music.setVolume(volumeSteps[volumeLevel]);
                            music.play();
                        }
                    } else {
                        volumeLevel = 0;
                        music.close();
                        music = null;
                    }
                    saveSettings();
                }
                if (!isLeftPressed() && !isDownPressed() || previousState == 0) {
                    break;
                }
                if (volumeLevel > 0) {
                    if (--volumeLevel > 0) {
                        music.stop();
                        music.setVolume(volumeSteps[volumeLevel]);
                        music.play();
                    } else {
                        music.close();
                        music = null;
                    }
                } else {
                    volumeLevel = 4;
                    startMusic(1, 100);
                }
                saveSettings();
                return;
            case 14:
                updateStoryScreen();
                return;
            case 15:
                updateRewardScreen();
                return;
            case 16:
                switch (menuFlow.page) {
                    case -1:
                        menuFlow.resultPanel.handleInput();
                        if (isSoftKeyPressed()) {
                            menuFlow.resultPanel = null;
                            state = 10;
                            return;
                        }
                        break;
                    case 0:
                        menuFlow.listPanel.handleInput();
                        if (isSoftKeyPressed()) {
                            menuFlow.listPanel = null;
                            menuFlow.reload();
                            menuFlow.page = -1;
                            return;
                        }
                        break;
                    case 1:
                        menuFlow.listPanel.handleInput();
                        if (isSoftKeyPressed()) {
                            menuFlow.listPanel = null;
                            menuFlow.reload();
                            menuFlow.page = -1;
                            return;
                        }
                        break;
                    default:
                        return;
                }
                break;
            case 17:
                ((Panel) null).handleInput();
                if (isSoftKeyPressed()) {
                    menuFlow.extraPanel = null;
                    menuFlow.detailPanel.open();
                    state = 18;
                    return;
                }
                break;
            case 18:
                menuFlow.detailPanel.handleInput();
                if (isSoftKeyPressed()) {
                    if (MenuFlow.resetSelection) {
                        selectedItem = 0;
                        MenuFlow.resetSelection = false;
                        return;
                    }
                    menuFlow.detailPanel = null;
                    detailView = null;
                    menuFlow.listPanel.open();
                    state = 16;
                    return;
                }
                break;
            case 19:
                if (pendingImage != null) {
                    pendingImage = null;
                    state = 1;
                    resetView();
                    return;
                }
                break;
            case 20:
                if (isSoftKeyPressed()) {
                    bonusMode.dispose();
                    bonusMode = null;
                    resetView();
                    return;
                }
                bonusMode.update();
                return;
            case 21:
                infoPanel.handleInput();
                if (isSoftKeyPressed()) {
                    infoPanel = null;
                    state = 10;
                    return;
                }
                break;
            case 22:
                {
                    // "more games" screen
                    String s1 = "N73";
                    if (Input.isKeyPressed(10, true)) {
                        if (moreGamesFromMenu) {
                            state = 1;
                            moreGamesFromMenu = false;
                        } else {
                            quitting = true;
                            stopAudio();
                            moreGamesTimer = 0;
                        }
                    }
                    if (isLeftPressed()) {
                        moreGamesIndex--;
                        moreGamesScrollX = -220;
                        if (moreGamesIndex < 0) {
                            moreGamesIndex = 2;
                        }
                        moreGamesTimer = 0;
                    } else if (isRightPressed()) {
                        moreGamesIndex++;
                        moreGamesScrollX = -220;
                        if (moreGamesIndex > 2) {
                            moreGamesIndex = 0;
                        }
                        moreGamesTimer = 0;
                    }
                    if (isFirePressed()) {
                        switch (moreGamesIndex) {
                            case 0:
                                quitting = true;
                                stopAudio();
                                try {
                                    GameMidlet.instance.platformRequest(new StringBuffer()
                                            .append("http://csg.3g.qq.com/g/downapp.a?sid=YOUR_SID&agent=")
                                            .append(s1).append("&pcid=&icid=Fjc10&series=").append(s1)
                                            .append("&resId=YOUR_RES_ID&cid=3g&").toString());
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
                                            .append(s1).append("&pcid=&icid=Fjc10&series=").append(s1)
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
                                            .append(s1).append("&brand=Nokia&pcid=0&icid=Jxsb&series=").append(s1)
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
                updateGameMenu();
                break;
            default:
                break;
        }
    }

    // removes a pet, but never the last one
    private boolean removePet(int i) {
        if (pets.count() > 1) {
            pets.remove(i);
            refreshPets();
            return true;
        }
        return false;
    }
}
