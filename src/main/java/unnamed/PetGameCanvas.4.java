package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class PetGameCanvas
  extends FullCanvas
  implements Runnable
{
  private Image overlayImage;
  private ActionSprite cgAction;
  private ActionSprite creditsAnim;
  private ActionSprite cgAnim;
  private int frameIndex;
  private byte phase = 0; static int gameState2; public static int screenId = -1; private byte menuState; private byte subState = 0;
  
  private int selectedIndex;
  int[][] statTable = new int[13][3];
  static boolean confirmPending;
  byte currentSubState;
  int counter = 0;
  int mapScrollX;
  int cursorY;
  private long lastTickTime;
  static byte chargeLevel;
  static int currentPage;
  int coins2;
  public static short bgmVolume = 0; int money = 0; private byte activePetIndex;
  static byte[] petStates; static int[] petCatchRates; boolean exiting;
  byte confirmMode;
  private static boolean exitShown; static boolean inputLocked; static String bgmFile; private String partyName;
  String[] menuItems;
  static Pet[] petSlots; private static String[] menuLabels; private static String[] emptyLabels; private static String[] recordLabels; private static String[] rankNames; static int cursorX; static int animFrame2; static Image[] hudIcons; private static Image coinIcon; private ListMenu loadingEffect; private ListMenu dialog2; private ListMenu battlePet; ListMenu activeList; private ListMenu saveList; ScriptRunner dialog; Menu gameState; public static MidiPlayer audioPlayer; public static int battleState; static EntityList petList; static ItemBag effectList;
  private int frameOffset;
  private Image backgroundImage2;
  private Image[] buttonImages;
  private Image bottomImage;
  private Image hpIcon;
  private Image leftImage;
  private Image buffImage;
  private ActionSprite focusAction;
  private ActionSprite[] petSprites;
  private ActionSprite bgAnim;
  private int catchRate;
  private byte focusArea;
  static boolean autoMode;
  private boolean needsRedraw;
  
  final void onCommand(ListMenu source, int event, int choice)
  {
    switch (event)
    {
    case 1: 
    case 2: 
    case 3: 
    case 4: 
      if (source == gameState.itemMenu)
      {
        int index = gameState.mode;
        showSoundPopup(3, gameState.itemMenu.getSelectedIndex());
      }
      break;
    case 0: 
      if (source == dialog2)
      {
        if (dialog2.getSelectedIndex() == 0)
        {
          if ((menuState == 0) || (menuState == 2))
          {
            if (activePetIndex == 0)
            {
              dialog2 = null;
              dialog.showDialog("该宠物已经是队长！", 1000, false, false);
              return;
            }
            petList.swap(activePetIndex, 0);
            activePetIndex = 0;
            dialog2 = null;
            rebuildPetSprites();
            dialog.showDialog("设置成功", 1000, false, false);
            return;
          }
          if (focusArea == 1)
          {
            if (activePetIndex == 0)
            {
              dialog2 = null;
              dialog.showDialog("该宠物已经是队长！", 1000, false, false);
              return;
            }
            
            petList.swap(activePetIndex, 0);
            activePetIndex = 0;
            dialog2 = null;
            rebuildPetSprites();
            dialog.showDialog("设置成功", 1000, false, false);
          }
          else if (effectList.attributeAt(selectedIndex, 1) == 2)
          {
            effectList.applyEffect(selectedIndex, 1, petList.get(activePetIndex));
            currentPage = 0;
            dialog.showDialog("使用成功", 1000, false, false);
          }
          else if (effectList.attributeAt(selectedIndex, 1) == 1)
          {
            Pet pet = petList.get(activePetIndex);
            if (pet.state / 10 >= rankNames.length - 1)
            {
              dialog.showDialog("已是最高魂阶", 1000, false, false);
            }
            else
            {
              dialog.showDialog("入魂成功", 1000, false, false);
              pet = petList.get(activePetIndex);
              pet.state += 1;
              effectList.applyEffect(selectedIndex, 1, petList.get(activePetIndex));
              currentPage = 0;
            }
          }
          else
          {
            dialog.showDialog("无法使用", 1000, false, false);
          }
          dialog2 = null;
        }
        else
        {
          if ((menuState == 0) || (menuState == 2))
          {
            dialog2 = null;
            if (tryUsePet(activePetIndex))
            {
              activePetIndex = 0;
              rebuildPetSprites();
              dialog.showDialog("你无情的抛弃了宠物", 1000, false, false);
            }
            else
            {
              screenId = 10;
              releaseAssets();
              dialog.showDialog("丢弃失败,至少保留一只宠物！", 1000, false, false);
            }
            return;
          }
          if (focusArea == 1)
          {
            dialog2 = null;
            if (tryUsePet(activePetIndex))
            {
              activePetIndex = 0;
              dialog.showDialog("你无情的抛弃了宠物", 1000, false, false);
            }
            else
            {
              screenId = 10;
              releaseAssets();
              dialog.showDialog("丢弃失败,至少保留一只宠物！", 1000, false, false);
            }
          }
          else
          {
            effectList.removeAt(selectedIndex);
            dialog2 = null;
            if (ItemBag.size <= 0)
            {
              Menu.visible = false;
              screenId = 10;
              releaseAssets();
              dialog.showDialog("暂无物品,无法打开物品栏", 1000, false, false);
              return;
            }
            dialog.showDialog("丢弃物品成功", 1000, false, false);
          }
        }
        return;
      }
      if (source == loadingEffect)
      {
        int optionIndex = loadingEffect.getSelectedIndex();
        loadingEffect = null;
        screenId = 10;
        ScriptRunner.setVar("optionIndex", optionIndex);
        return;
      }
      if (source == gameState.listMenu)
      {
        gameState.mode = choice;
        gameState.loadList();
      }
      else
      {
        if (source == gameState.itemMenu)
        {
          gameState.count = gameState.itemMenu.getSelectedIndex();
          if (gameState.kind == 0)
          {
            if (gameState.mode == 0)
            {
              if (Menu.visible)
              {
                if ((bgmVolume <= 99) && (bgmVolume > 0))
                {
                  if (money - bgmVolume * petCatchRates[gameState.count] < 0)
                  {
                    Menu.visible = false;
                    dialog.showDialog("真遗憾，钱不够！", 0, false, false);
                    if (autoMode)
                    {
                      needsRedraw = true;
                      return;
                    }
                  }
                  else if (effectList.addItem(petStates[gameState.count], bgmVolume) == 1)
                  {
                    Menu.visible = false;
                    dialog.addMoney(-bgmVolume * petCatchRates[gameState.count], false);
                    dialog.showDialog("购买成功！", 0, false, false);
                  }
                  else
                  {
                    Menu.visible = false;
                    dialog.addMoney(-bgmVolume * petCatchRates[gameState.count], false);
                    dialog.showDialog("数量已满！", 0, false, false);
                  }
                  
                }
                else {
                  dialog.showDialog("输入数量有误！", 0, false, false);
                }
              }
              else
              {
                bgmVolume = 0;
                Menu.visible = true;
              }
            }
            else if (Menu.visible)
            {
              if (bgmVolume <= effectList.countAt(gameState.count))
              {
                if (bgmVolume > 0)
                {
                  Menu.visible = false;
                  dialog.addMoney(effectList.sellItem(gameState.count, bgmVolume), false);
                  dialog.showDialog("卖出成功！", 0, false, false);
                  return;
                }
              }
              dialog.showDialog("输入数量有误！", 0, false, false);
            }
            else
            {
              bgmVolume = 0;
              Menu.visible = true;
            }
          }
          else if (gameState.mode == 0)
          {
            int b = 0;
            for (int i = 0; i < petSlots.length; i++)
            {
              if (petSlots[i] == null) {
                break;
              }
              b++;
            }
            if (petList.size() > 1)
            {
              if (b < petSlots.length)
              {
                petSlots[b] = petList.get(gameState.count);
                for (int i = gameState.count; i < petList.size() - 1; i++) {
                  petList.swap(i, i + 1);
                }
                petList.setCount(petList.size() - 1);
                activePetIndex = ((byte)(petList.size() - 1));
                dialog.showDialog("存入成功", 0, false, false);
              }
              else
              {
                dialog.showDialog("仓库已满", 0, false, false);
              }
            }
            else
            {
              dialog.showDialog("存入失败,至少保留一只宠物！", 0, false, false);
              return;
            }
          }
          else if (petList.size() < 5)
          {
            petList.add(petSlots[gameState.count], true);
            petSlots[gameState.count] = null;
            for (int i = gameState.count; (i < petSlots.length - 1) && 
              (petSlots[(i + 1)] != null); i++)
            {
              Pet pet = petSlots[i];
              petSlots[i] = petSlots[(i + 1)];
              petSlots[(i + 1)] = pet;
            }
            dialog.showDialog("取出成功", 0, false, false);
          }
          else
          {
            dialog.showDialog("队列已满", 0, false, false);
          }
        }
        else if (source == gameState.equipMenu)
        {
          if (choice > 1)
          {
            try
            {
              RecordStore.deleteRecordStore("jlwgPet");
            } catch (Exception ex) {}
            try
            {
              ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
              DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
              int b = 0;
              for (int i = 0; i < petSlots.length; i++)
              {
                if (petSlots[i] == null) {
                  break;
                }
                b++;
              }
              localDataOutputStream.writeInt(b);
              for (int i = 0; i < b; i++)
              {
                localDataOutputStream.writeInt(petSlots[i].seed);
                for (int t = 0; t < 14; t++) {
                  localDataOutputStream.writeInt(petSlots[i].stats[t]);
                }
                localDataOutputStream.writeInt(petSlots[i].firstStat);
                localDataOutputStream.writeInt(petSlots[i].secondStat);
                localDataOutputStream.writeInt(petSlots[i].slots.length);
                for (int t = 0; t < petSlots[i].slots.length; t++) {
                  localDataOutputStream.writeInt(petSlots[i].slots[t]);
                }
                localDataOutputStream.writeShort(petSlots[i].state);
              }
              RecordStore localRecordStore = RecordStore.openRecordStore("jlwgPet", true);
              byte[] n = localByteArrayOutputStream.toByteArray();
              localRecordStore.addRecord(n, 0, n.length);
              localRecordStore.closeRecordStore();
              localDataOutputStream.close();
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
            gameState.equipMenu = null;
            screenId = 10;
            dialog.showDialog("储存成功", 0, false, false);
          }
          else
          {
            Menu.background = loadImage("ui_sign", 3, null);
            gameState.kind = ((byte)choice);
            gameState.buildItemMenu();
          }
        }
        else if ((source == saveList) && 
          (hasSave(choice)))
        {
          releaseAssets();
          saveList = null;
          resetBeforeLoad();
          handlePetChoice(true, choice);
        }
      }
      break;
    }
  }
  
  private void updateScreenState()
  {
    activeList = null; cursorY = 0;
    if (confirmMode == 1)
    {
      ScriptRunner.state = 3;
    }
    GameUtil.collectGarbage();
    if (gameState2 == 18)
    {
      if (gameState.mode == 0)
      {
        if (gameState.kind == 0)
        {
          screenId = 18;
          gameState.itemMenu.activate();
        }
        else
        {
          gameState.itemMenu = null;
          screenId = 16;
          gameState.loadList();
        }
      }
      else
      {
        gameState.itemMenu = null;
        screenId = 16;
        gameState.loadList();
      }
      ScriptRunner.state = 5; return;
    }
    screenId = gameState2;
    if (gameState2 == 17)
    {
      ((ListMenu)null).activate();
      ScriptRunner.state = 5;
    }
    if (gameState2 == 15) {
      ScriptRunner.state = 5;
    }
    if (screenId == 1) {
      ScriptRunner.state = 5;
    }
    if (screenId == 6) {
      ScriptRunner.state = 5;
    }
  }
  
  private void rebuildPetSprites()
  {
    for (int i = 0; i < petSprites.length; i++)
    {
      ActionSprite sprite = petSprites[i];
      sprite.images = null;
      petSprites[i] = null;
    }
    petSprites = null;
    if (this.petSprites == null)
    {
      this.petSprites = new ActionSprite[petList.size()];
      for (int t = 0; t < petList.size(); t++)
      {
        String[] arrayOfString = GameUtil.splitByChar(Unit.actionArgs[petList.get(t).seed], ';');
        this.petSprites[t] = loadSprite(Unit.actionNames[petList.get(t).seed], arrayOfString, null);
      }
    }
  }
  
  final void loadMenuAssets()
  {
    if (cgAnim == null) {
      cgAnim = ActionSprite.loadImages("/action/cg_jingling2.act", new String[] { "cg_10l", "cg_12l", "cg_13l" }, null);
    }
    
    if (bgAnim == null)
    {
      backgroundImage2 = loadImage("ui_black", 3, null);
      Image[] arrayOfImage = new Image[2];
      arrayOfImage[0] = loadImage("ui_beijing", 3, null);
      arrayOfImage[1] = loadImage("ui_beijing2", 3, null);
      
      bgAnim = ActionSprite.fromImages("/action/ui_beijing.act", arrayOfImage);
    }
    
    if (coinIcon == null) {
      coinIcon = loadImage("yinliang", 3, null);
    }
    
    if (focusAction == null)
    {
      buttonImages = new Image[2];
      buttonImages[0] = loadImage("ui_caidan", 3, null);
      buttonImages[1] = loadImage("UI_text", 3, null);
      this.focusAction = ActionSprite.fromImages("/action/ui_menu.act", buttonImages);
    }
    
    if (bottomImage == null) {
      bottomImage = loadImage("ui_mp", 3, null);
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
      petSprites = new ActionSprite[petList.size()];
      for (int i = 0; i < petList.size(); i++)
      {
        String[] arrayOfString = GameUtil.splitByChar(Unit.actionArgs[petList.get(i).seed], ';');
        petSprites[i] = loadSprite(Unit.actionNames[petList.get(i).seed], arrayOfString, null);
      }
    }
    else
    {
      petSprites = null;
      petSprites = new ActionSprite[petList.size()];
      for (int i = 0; i < petList.size(); i++)
      {
        String[] arrayOfString = GameUtil.splitByChar(Unit.actionArgs[petList.get(i).seed], ';');
        petSprites[i] = loadSprite(Unit.actionNames[petList.get(i).seed], arrayOfString, null);
      }
    }
    
    if (leftImage == null)
    {
      leftImage = loadImage("xuanxiang", 3, null);
    }
    menuState = 0;
    focusArea = 0;
    subState = 1;
    catchRate = 0;
    gameState2 = 10;
    screenId = 6;
  }
  
  public final void releaseAssets()
  {
    if (cgAnim != null)
    {
      cgAnim.images = null;
      cgAnim = null;
    }
    
    if (bgAnim != null)
    {
      backgroundImage2 = null;
      bgAnim.images = null;
      bgAnim = null;
    }
    if (buttonImages != null)
    {
      buttonImages[0] = null;
      buttonImages[1] = null;
    }
    if (focusAction != null) {
      focusAction = null;
    }
    if (buffImage != null) {
      buffImage = null;
    }
    if (bottomImage != null) {
      bottomImage = null;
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
    if (leftImage != null) {
      leftImage = null;
    }
    
    System.gc();
    GameUtil.collectGarbage();
  }
  
  private static void resetScreen()
  {
    gameState2 = 10;
    screenId = 6;
  }
  
  private void initMainMenu()
  {
    battlePet = new ListMenu(menuLabels, 0, 0, 1, 1, 110);
    
    updateVolumeLabel();
    battlePet.fullScreen = true;
    battlePet.centerY();battlePet.centerX();
    battlePet.activate();
    gameState2 = screenId;
    screenId = 12;
  }
  
  private void loadSaveSlots()
  {
    for (int t = 0; t < 2; t++) {
      try
      {
        RecordStore localRecordStore;
        if ((localRecordStore = RecordStore.openRecordStore("jlwg" + t, true)).getNumRecords() <= 0)
        {
          emptyLabels[t] = (recordLabels[t] + " " + "没有存档");
          localRecordStore.closeRecordStore();
        }
        else
        {
          byte[] arrayOfByte = localRecordStore.getRecord(1);
          ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
          DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
          int i = localDataInputStream.readShort();
          for (int t2 = 0; t2 < i; t2++) {
            localDataInputStream.readInt();
          }
          localDataInputStream.readInt();
          localDataInputStream.readShort();
          localDataInputStream.readShort();
          localDataInputStream.readShort();
          localDataInputStream.readShort();
          localDataInputStream.readByte();
          localDataInputStream.readByte();
          localDataInputStream.readUTF();
          localDataInputStream.readUTF();
          localDataInputStream.readInt();
          partyName = localDataInputStream.readUTF();
          emptyLabels[t] = (recordLabels[t] + "  " + partyName);
          int t3 = localDataInputStream.readInt();
          for (int ni = 0; ni < t3; ni++)
          {
            localDataInputStream.readInt();
            for (int k = 0; k < 14; k++) {
              localDataInputStream.readInt();
            }
            localDataInputStream.readInt();
            localDataInputStream.readInt();
            localDataInputStream.readShort();
            int k = localDataInputStream.readInt();
            for (int k7 = 0; k7 < k; k7++) {
              localDataInputStream.readInt();
            }
          }
          int t8 = localDataInputStream.readInt();
          for (int ti2 = 0; ti2 < t8; ti2++)
          {
            localDataInputStream.readInt();
            localDataInputStream.readInt();
          }
          localDataInputStream.close();
          localRecordStore.closeRecordStore();
          GameUtil.collectGarbage();
        }
      }
      catch (Exception ex) {}
    }
    saveList = new ListMenu(emptyLabels, 0, 0, 2, 1, 180);
    saveList.fullScreen = true;
    saveList.leftText = true;
    saveList.centerY();saveList.centerX();
    saveList.activate();
    gameState2 = screenId;
    screenId = 5;
  }
  
  final void initPopupList()
  {
    this.loadingEffect = new ListMenu(menuItems, 0, 40, menuItems.length, 1, 130);
    this.loadingEffect.centerX();
    this.loadingEffect.showBackdrop = true;
    screenId = 21;
    inputLocked = false;
  }
  
  private void handlePointer(Actor actor)
  {
    if (canMoveTo(actor)) {
      actor.move();
    } else if ((!actor.locked) && (!exiting)) {
      randomizeSpriteDirection(actor, 4);
    }
  }
  
  final void refresh()
  {
    repaint();
    serviceRepaints();
  }
  
  static void playMusic(int type, int volume)
  {
    if (chargeLevel > 0)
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
}
