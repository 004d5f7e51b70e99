package unnamed;

import com.nokia.mid.ui.FullCanvas;
import com.dorvotro.client.GameMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas
    extends FullCanvas
    implements Runnable {
  private Image[] introLayers;
  private Image introTitle;
  private Image coverFront;
  private Image coverBack;
  private Animation introAnim;
  private Animation coverAnim;
  private int introFrame;
  private int introAction;
  private byte introStage = 0;
  static int gameState2;
  public static int gameState = -1;
  private byte subState;
  static int viewX;
  static int viewY;
  int[][] creatures = new int[13][3];
  static boolean controlsReversed;
  int stepCount;
  int selectedIndex = 0;
  private byte progressLevel = 1;
  static byte currentMusic;
  private int scrollOffset = 0;
  static int introTick;
  int offsetX;
  int offsetY;
  String[] mapNames;
  int[] levels;
  int recordValue = 0;
  private boolean keyHeld;
  byte musicMode;
  private boolean autoScrollDone;
  private static boolean upHeld;
  private static boolean downHeld;
  private static boolean leftHeld;
  private static boolean rightHeld;
  static boolean inputLocked;
  boolean busy;
  private String mapName;
  private String chapter;
  String chapterTitle;
  private String[] textLines;
  static Pet[] pets;
  static String savedName;
  static final byte[] musicIds;
  private static Image softKeyImage;
  static Vector actors;
  static Vector renderQueue;
  ScriptRunner script;
  MapView inputBox;
  static GameSession player;
  public static final Font smallFont;
  public static int softKeyMargin;
  public static final int bottomBarHeight;
  static EntityList party;
  static ItemBag bag;
  private boolean resumeMusicOnKey;
  private Image logoImage;
  public static String currentMapId;
  static boolean lastVarFlag;

  private void drawIntro(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    graphics.setClip(0, 0, 240, 320);
    if (introStage < 2) {
      if (logoImage != null) {
        if (introStage == 1) {
          graphics.drawImage(logoImage, 134, 146, 3);
          return;
        }
        graphics.drawImage(logoImage, 120, 160, 3);
        return;
      }
    } else {
      if (introStage < 3) {
        // asks whether to turn the music on, with yes / no on the soft keys
        GameUtil.drawOutlinedText(graphics, "\u662f\u5426\u5f00\u542f\u97f3\u4e50",
            240 - smallFont.stringWidth("\u662f\u5426\u5f00\u542f\u97f3\u4e50") >> 1, 160, 16777215, 65280);
        GameUtil.drawOutlinedText(graphics, "\u662f", 2, 320 - smallFont.getHeight() - 2, 16777215, 65280);
        GameUtil.drawOutlinedText(graphics, "\u5426", 240 - smallFont.stringWidth("\u5426") - 2,
            320 - smallFont.getHeight() - 2, 16777215, 65280);
        return;
      }
      if (introStage == 3) {
        if (introTick >= 180) {
          if (introAction < introAnim.actionCount) {
            graphics.drawImage(introLayers[0], 0, 0, 0);
            introAnim.draw(graphics, introAction, introFrame, 120, 320, false);
            introFrame++;
            if (introFrame > introAnim.actions[introAction].frameCount - 1) {
              introAction++;
              introFrame = 0;
              if (introAction >= introAnim.actionCount) {
                introStage = 4;
                introTick = 0;
              }
            }
          }
        } else if (introTick <= 106) {
          graphics.drawImage(introLayers[0], 0, 0, 0);
          graphics.drawImage(introLayers[1], 0, -4 + introTick * 3, 0);
          graphics.drawImage(introTitle, 120 - introTitle.getWidth() / 2, -320 + introTick * 3, 0);
        } else if (introTick <= 130) {
          graphics.drawImage(introLayers[0], 0, 0, 0);
          graphics.drawImage(introTitle, 120 - introTitle.getWidth() / 2, -320 + introTick * 3, 0);
        } else if (introTick <= 156) {
          graphics.drawImage(introLayers[0], 0, 0, 0);
          graphics.drawImage(introTitle, 120 - introTitle.getWidth() / 2, 70, 0);
        } else {
          graphics.drawImage(introLayers[0], 0, 0, 0);
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        GameUtil.drawLabel(graphics, "\u8df3\u8fc7", 240 - softKeyMargin - softKeyMargin, 300, 0, -1, (byte) 0);
        return;
      }
      // the cover slides in from the top, then the "press any key" line blinks
      if (introTick < 20 && introTick > 10) {
        graphics.drawImage(coverBack, 0, -coverBack.getHeight() + (introTick - 10) * coverBack.getHeight() / 10, 0);
        graphics.drawImage(coverFront, 0, -coverFront.getHeight() + (introTick - 10) * coverFront.getHeight() / 10, 0);
        coverAnim.draw(graphics, 0, 0, 114, 320 - (introTick - 10 << 4), false);
        if (introTick % 4 != 0) {
          graphics.setClip(0, 0, 240, 320);
          GameUtil.drawCenteredText(graphics, "\u4efb\u610f\u952e\u7ee7\u7eed", 240, 299, -1, 0);
          return;
        }
      } else if (introTick >= 20) {
        graphics.drawImage(coverBack, 0, 0, 0);
        graphics.drawImage(coverFront, 0, 0, 0);
        coverAnim.draw(graphics, 0, 0, 114, 160, false);
        if (introTick % 6 < 3) {
          graphics.setClip(0, 0, 240, 320);
          GameUtil.drawCenteredText(graphics, "\u4efb\u610f\u952e\u7ee7\u7eed", 240, 299, -1, 0);
        }
      }
    }
  }

  private void drawTextPage(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    graphics.setColor(16751291);
    graphics.fillRect(0, 0, 240, 320);
    // the text first scrolls up by itself, then follows the up and down keys
    if (!autoScrollDone) {
      if (textLines.length * (bottomBarHeight + 4) + scrollOffset >= 257) {
        scrollOffset -= 3;
      } else {
        autoScrollDone = true;
      }
    } else if (!KeyState.isPressed(0, false) && !KeyState.isPressed(13, false)) {
      if ((KeyState.isPressed(1, false) || KeyState.isPressed(19, false))
          && textLines.length * (bottomBarHeight + 4) + scrollOffset >= 257) {
        scrollOffset -= 3;
      }
    } else if (scrollOffset < 0) {
      scrollOffset += 3;
    }
    graphics.setColor(0);
    graphics.setClip(0, 30, 240, 257);
    for (int line = 0; line < textLines.length; line++) {
      int y = line * (bottomBarHeight + 4) + 30;
      graphics.drawString(textLines[line], 28, y + scrollOffset, 20);
    }
    drawBackButton(graphics);
  }

  private static void drawBackButton(Graphics graphics) {
    graphics.setClip(0, 295, 240, softKeyImage.getHeight());
    GameUtil.drawLabel(graphics, "\u8fd4\u56de", 240 - softKeyMargin - softKeyMargin, 300, 0, -1, (byte) 0);
  }

  private void handleKey() {
    if (KeyState.isPressed(10, true)) {
      if (gameState2 == 1) {
        gameState2 = gameState;
        gameState = 1;
        GameUtil.collectGarbage();
        return;
      }
      if (gameState2 == 6) {
        resetScreen();
        GameUtil.collectGarbage();
      }
    }
  }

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
    if (breakAt < text.length()) {
      if (text.charAt(breakAt) == '\n') {
        breakAt++;
      }
      lines.addElement(new String(text.substring(breakAt, text.length())));
    }
    String[] result = new String[lines.size()];
    for (int k = 0; k < lines.size(); k++) {
      result[k] = (String) lines.elementAt(k);
      if (k != lines.size() - 1 && result[k].length() > 0 && result[k].charAt(0) == '\n') {
        result[k] = result[k].substring(1, result[k].length());
      }
    }
    return result;
  }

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
      if (lastVarFlag) {
        ScriptRunner.varValues[ScriptRunner.varValues.length - 1] = 1;
      }
      (player = new GameSession(in.readInt())).frame = 0;
      viewX = in.readShort();
      viewY = in.readShort();
      player.posX = in.readShort();
      player.posY = in.readShort();
      player.action = in.readByte();
      progressLevel = in.readByte();
      savedName = in.readUTF();
      mapName = in.readUTF();
      recordValue = in.readInt();
      chapter = in.readUTF();
      chapterTitle = chapter;
      int petCount = in.readInt();
      Pet pet = new Pet(0, 0, 0, 0, 0);
      for (int p = 0; p < petCount; p++) {
        pet.seed = in.readInt();
        for (int k = 0; k < 14; k++) {
          pet.stats[k] = in.readInt();
        }
        pet.firstStat = in.readInt();
        pet.secondStat = in.readInt();
        pet.state = in.readShort();
        int slotCount;
        int[] slots = new int[slotCount = in.readInt()];
        for (int k = 0; k < slotCount; k++) {
          slots[k] = in.readInt();
        }
        pet.slots = slots;
        pet.name = GameData.petNames[pet.seed];
        party.add(pet, true);
      }
      int itemCount = in.readInt();
      for (int k = 0; k < itemCount; k++) {
        bag.addItem(in.readInt(), in.readInt());
      }
      script.loadScript(mapName);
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

  private static void loadPet() {
    try {
      RecordStore store = RecordStore.openRecordStore("jlwgPet", true);
      byte[] record = store.getRecord(1);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
      int petCount = in.readInt();
      pets = new Pet[15];
      for (int p = 0; p < petCount; p++) {
        pets[p] = new Pet(0, 0, 0, 0, 0);
      }
      for (int p = 0; p < petCount; p++) {
        pets[p].seed = in.readInt();
        pets[p].name = GameData.petNames[pets[p].seed];
        for (int k = 0; k < 14; k++) {
          pets[p].stats[k] = in.readInt();
        }
        pets[p].firstStat = in.readInt();
        pets[p].secondStat = in.readInt();
        int[] slots = new int[in.readInt()];
        for (int k = 0; k < slots.length; k++) {
          slots[k] = in.readInt();
        }
        pets[p].slots = slots;
        pets[p].state = in.readShort();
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
      out.writeInt(player.sessionId);
      out.writeShort(viewX);
      out.writeShort(viewY);
      out.writeShort(player.posX);
      out.writeShort(player.posY);
      out.writeByte(player.action);
      out.writeByte(progressLevel);
      out.writeUTF(savedName);
      out.writeUTF(mapName);
      out.writeInt(recordValue);
      out.writeUTF(chapterTitle);
      out.writeInt(party.count());
      for (int p = 0; p < party.count(); p++) {
        out.writeInt(party.get(p).seed);
        for (int k = 0; k < 14; k++) {
          out.writeInt(party.get(p).stats[k]);
        }
        out.writeInt(party.get(p).firstStat);
        out.writeInt(party.get(p).secondStat);
        out.writeShort(party.get(p).state);
        out.writeInt(party.get(p).slots.length);
        for (int k = 0; k < party.get(p).slots.length; k++) {
          out.writeInt(party.get(p).slots[k]);
        }
      }
      out.writeInt(ItemBag.size);
      for (int k = 0; k < ItemBag.size; k++) {
        out.writeInt(bag.idAt(k));
        out.writeInt(bag.countAt(k));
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

  final boolean setMap(String mapId) {
    currentMapId = mapId;
    System.out.println(currentMapId);
    ScriptRunner.state = 4;
    mapName = ScriptRunner.scriptName;
    busy = false;
    controlsReversed = false;
    viewY = 0;
    viewX = 0;
    resetMapState();
    script.npcs.removeAllElements();
    viewY = 0;
    viewX = 0;
    actors.addElement(player);
    renderQueue.addElement(player);
    if (inputBox == null) {
      inputBox = new MapView(240, 320);
      inputBox.loadMap(new StringBuffer().append("/map").append(mapId).toString(), true);
    } else {
      inputBox.loadMap(new StringBuffer().append("/map").append(mapId).toString(), false);
    }
    if (mapNames != null) {
      for (int k = 1; k < mapNames.length; k++) {
        script.createActor(mapNames[k], levels[k], 1, player.posX, player.posY);
      }
    }
    ScriptRunner.state = 3;
    return true;
  }

  public final void keyPressed(int keyCode) {
    // the first key after an interruption only restarts the music
    if (resumeMusicOnKey) {
      resumeMusicOnKey = false;
      if (currentMusic != 0 && gameState != 0) {
        if (musicMode != 1) {
          playMusic(2, musicIds[currentMusic]);
          return;
        }
        if (musicMode == 1) {
          playMusic(1, musicIds[currentMusic]);
          return;
        }
      }
    } else {
      KeyState.keyDown(keyCode);
      KeyState.onPressed();
    }
  }

  public final void keyReleased(int keyCode) {
    KeyState.keyUp(keyCode);
    KeyState.onReleased();
    keyHeld = false;
    leftHeld = false;
    rightHeld = false;
    downHeld = false;
    upHeld = false;
  }

  private static boolean isConfirmPressed() {
    if (KeyState.isPressed(9, true)) {
      return true;
    }
    return false;
  }

  public static boolean isBackPressed() {
    if (KeyState.isPressed(10, true)) {
      return true;
    }
    return false;
  }

  public static boolean isSelectPressed() {
    if (!isConfirmPressed() && !KeyState.isPressed(4, true) && !KeyState.isPressed(16, true)) {
      return false;
    }
    return true;
  }

  // in state 10 with reversed controls, up and down as well as left and right are swapped
  public static boolean isUpPressed() {
    if (controlsReversed && gameState == 10) {
      if (!KeyState.isPressed(1, true) && !KeyState.isPressed(19, true) || inputLocked) {
        return false;
      }
      return true;
    }
    if (!KeyState.isPressed(0, true) && !KeyState.isPressed(13, true) || inputLocked) {
      return false;
    }
    return true;
  }

  public static boolean isDownPressed() {
    if (controlsReversed && gameState == 10) {
      if (!KeyState.isPressed(0, true) && !KeyState.isPressed(13, true) || inputLocked) {
        return false;
      }
      return true;
    }
    if (!KeyState.isPressed(1, true) && !KeyState.isPressed(19, true) || inputLocked) {
      return false;
    }
    return true;
  }

  public static boolean isLeftPressed() {
    if (controlsReversed && gameState == 10) {
      if (!KeyState.isPressed(3, true) && !KeyState.isPressed(17, true) || inputLocked) {
        return false;
      }
      return true;
    }
    if (!KeyState.isPressed(2, true) && !KeyState.isPressed(15, true) || inputLocked) {
      return false;
    }
    return true;
  }

  public static boolean isRightPressed() {
    if (controlsReversed && gameState == 10) {
      if (!KeyState.isPressed(2, true) && !KeyState.isPressed(15, true) || inputLocked) {
        return false;
      }
      return true;
    }
    if (!KeyState.isPressed(3, true) && !KeyState.isPressed(17, true) || inputLocked) {
      return false;
    }
    return true;
  }

  private static boolean isAnyActionPressed() {
    if (!KeyState.isPressed(9, true) && !KeyState.isPressed(10, true) && !KeyState.isPressed(4, true)
        && !KeyState.isPressed(16, true) && !KeyState.isPressed(1, true)) {
      return false;
    }
    return true;
  }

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
}
