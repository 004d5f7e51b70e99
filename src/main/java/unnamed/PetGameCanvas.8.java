package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class PetGameCanvas extends FullCanvas implements Runnable {

   private Image overlayImage;
   private Image frameImage;

   // 动画精灵
   private ActionSprite creditsAnim;
   private ActionSprite cgAnim;
   private int animIndex;
   private int animFrame;						// 当前动画帧

   private int mapY;
   static int gameState2;				// 切换界面前的界面索引
   public static int screenId = -1; 	// 当前界面索引
   private static boolean paused = false;
   private int menuIndex;						// 菜单索引
   private int actionIndex;
   private byte menuState;
   private byte subState = 0;
   private int selectedIndex;						// 选中索引
   int[][] statTable = new int[13][3];
   static boolean confirmPending;

   int charIndex;
   int counter2 = 0;
   int mapScrollX;

   private byte menuMode = 1;
   static Vector effectList2 = new Vector(5);
   static byte chargeLevel;
   static int actionCount;
   
   private int pageOffset = 0;
   static int currentPage;
   
   int coins2;
   int money = 0;
   private byte activePetIndex;
   private boolean catchActive;

   private String[] creditLines;
   private static String[] helpText;
   private static String[] confirmTexts;
   private static String[] cancelTexts;
   
   static int cursorX;
   static Image frameTile; 					// 框架边框平铺图片
   static int animFrame2;
   static Vector alertVector;
   private ListMenu dialog2;
   ScriptRunner dialog;
   public static MidiPlayer audioPlayer;
   public static final Font smallFont;
   
   static EntityList petList;
   
   static ItemBag effectList;
   private static boolean hasConfirm;
   private ActionSprite bgAnim;
   private int catchRate;
   private byte focusArea; 	// 焦点区域

   public static int pendingAction; 			// 待执行操作
   static boolean autoMode;
   public static byte saveSlot;
   static boolean saveFlag;
   private int buyMenuIndex;					// 选中索引
   public static boolean gameEnded;
   private static int playTime;

   private final String[] buyMenuTexts; 			// 购买菜单文本
   private GameCanvas inputHandler;

   private void handleMenuInput() {
      if (this.dialog2 != null) {
         this.dialog2.update();
      } else if (hasConfirm) {
         if (isConfirmPressed()) {
            this.releaseAssets();
            this.loadGameData();
         } else if (isMenuPressed()) {
            hasConfirm = false;
         }
      } else {
         int next;
         switch (this.menuState) {
            case 0:
               this.handleModeMenu();
               return;
            case 1:
               this.handleSubMenu();
               return;
            case 2:
               if (isUpPressed()) {
                  if (this.focusArea == 0) {
                     --this.menuState;
                     if (this.menuState < 0) {
                        this.menuState = 3;
                     }
                     this.enterSubMenu();
                  } else if (this.focusArea == 1) {
                     --this.activePetIndex;
                     if (this.activePetIndex < 0) {
                        this.activePetIndex = (byte) (petList.size() - 1);
                     }
                  } else {
                     --this.selectedIndex;
                     if (this.selectedIndex < 0) {
                        this.selectedIndex = petList.get(this.activePetIndex).slots.length - 1;
                     }
                  }
               } else if (isDownPressed()) {
                  if (this.focusArea == 0) {
                     ++this.menuState;
                     if (this.menuState > 3) {
                        this.menuState = 0;
                     }
                     this.enterSubMenu();
                  } else if (this.focusArea == 1) {
                     ++this.activePetIndex;
                     if (this.activePetIndex >= petList.size()) {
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
               }else if (isMenuPressed()) {
                  screenId = 10;
                  this.releaseAssets();
               }else if (isConfirmPressed()) {
                  this.dialog2 = new ListMenu(confirmTexts, 0, 80, 2, 1, 78);
                  this.dialog2.centerX();
                  this.dialog2.showBackdrop = true;
               }

               return;
            case 3:
               if (isUpPressed()) {
                  --this.menuState;
                  if (this.menuState < 0){
                     this.menuState = 3;
                  }
                  this.enterSubMenu();
               }else if (isDownPressed()) {
                  ++this.menuState;
                  if (this.menuState > 3){
                     this.menuState = 0;
                  }
                  this.enterSubMenu();
               }else if (isMenuPressed()) {
                  screenId = 10;
                  this.releaseAssets();
               }else if (isLeftPressed()) {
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
                        loadSaveSlots();;
                        return;
                     case 2:
                        this.initMainMenu();
                        return;
                     case 3:
                        this.creditLines = wrapText(helpText[0], 180);
                        this.pageOffset = 0;
                        this.catchActive = false;
                        gameState2 = screenId;
                        screenId = 3;
                        return;
                     case 4:
                        hasConfirm = true;
                        return;
                  }
               }
         }
      }

   }

   private void handleSubMenu() {
      if (isMenuPressed()) {
         screenId = 10;
         this.releaseAssets();
      } else if (isUpPressed()) {
         if (this.focusArea != 1) {
            --this.menuState;
            if (this.menuState < 0) {
               this.menuState = 3;
            }
            this.enterSubMenu();
         } else {
            --this.activePetIndex;
            if (this.activePetIndex < 0) {
               this.activePetIndex = (byte) (petList.size() - 1);
            }
         }
      } else if (isDownPressed()) {
         if (this.focusArea != 1) {
            ++this.menuState;
            if (this.menuState > 3) {
               this.menuState = 0;
            }
            this.enterSubMenu();
         } else {
            ++this.activePetIndex;
            if (this.activePetIndex >= petList.size()) {
               this.activePetIndex = 0;
            }
         }
      } else if (isRightPressed()) {
         if (ItemBag.size > 0) {
            if (this.focusArea != 2) {
               ++this.focusArea;
            } else {
               ++this.selectedIndex;
               if (this.selectedIndex >= effectList.countSlots() - 1) {
                  this.selectedIndex = effectList.countSlots() - 1;
               }

               currentPage = 0;
            }
         }
      } else if (isLeftPressed()) {
         if (ItemBag.size > 0) {
            if (this.focusArea == 1) {
               --this.focusArea;
            } else if (this.focusArea == 2) {
               --this.selectedIndex;
               if (this.selectedIndex < 0) {
                  this.selectedIndex = 0;
                  --this.focusArea;
               }

               currentPage = 0;
            }
         }
      } else if (isConfirmPressed() && ItemBag.size > 0) {
         if (this.focusArea == 1) {
            this.dialog2 = new ListMenu(confirmTexts, 0, 80, 2, 1, 78);
            this.dialog2.centerX();
            this.dialog2.showBackdrop = true;
         } else {
            this.dialog2 = new ListMenu(cancelTexts, 0, 80, 2, 1, 78);
            this.dialog2.centerX();
            this.dialog2.showBackdrop = true;
         }
      }

   }

   private void enterSubMenu() {
      this.selectedIndex = 0;
      this.catchRate = this.bgAnim.frameCount - 1;
      this.subState = 2;
      this.focusArea = 0;
      currentPage = 0;
   }

   private void handleModeMenu() {
      if (isRightPressed()) {
         if (this.focusArea == 0) {
            this.focusArea = 1;
         }

         currentPage = 0;
      } else if (isLeftPressed()) {
         if (this.focusArea != 0) {
            this.focusArea = 0;
         }

         currentPage = 0;
      } else if (isConfirmPressed()) {
         this.dialog2 = new ListMenu(confirmTexts, 0, 80, 2, 1, 78);
         this.dialog2.centerX();
         this.dialog2.showBackdrop = true;
      } else if (isMenuPressed()) {
         screenId = 10;
         this.releaseAssets();
      } else if (isUpPressed()) {
         if (this.focusArea == 0) {
            --this.menuState;
            if (this.menuState < 0) {
               this.menuState = 3;
            }
            this.enterSubMenu();
         } else {
            --this.activePetIndex;
            if (this.activePetIndex < 0) {
               this.activePetIndex = (byte) (petList.size() - 1);
            }
         }
      } else if (isDownPressed()) {
         if (this.focusArea != 0) {
            ++this.activePetIndex;
            if (this.activePetIndex >= petList.size()) {
               this.activePetIndex = 0;
            }
         } else {
            ++this.menuState;
            if (this.menuState > 3) {
               this.menuState = 0;
            }
            this.enterSubMenu();
         }
      }

   }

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

   private void drawAnimation(Graphics graphics) {
      int next;
      if (this.animFrame > this.cgAnim.regions[this.menuIndex + 1].count - 1) {
         next = 0;
      } else {
         next = ++this.animFrame;
      }
	  animFrame = next;

      this.cgAnim.drawRegion(graphics, this.menuIndex + 1, this.animFrame, 120, 160, false);
      this.cgAnim.drawRegion(graphics, 0, this.animFrame % 4, 120, 85 + this.menuIndex * 35, false);
   }

   public static void removeItem(int id) {
      for(int idx = 0; idx < effectList2.size(); ++idx) {
         ValueHolder h1;
         if ((h1 = (ValueHolder)effectList2.elementAt(idx)).slot == id) {
            effectList2.removeElementAt(idx);
            break;
         }
      }

   }

   private static void drawScrollingText(Graphics graphics, int x, int y, int w, String text) {
      ++currentPage;
      graphics.drawString(text, x * 2 - (currentPage << 1) + smallFont.stringWidth(text), 48, 0);
      if (currentPage << 1 > smallFont.stringWidth(text) + 130 - x) {
         currentPage = 0;
      }

   }

   static void countItems() {
      alertVector.size();
   }

   public static void saveSettings() {
      try {
         RecordStore recordStore = RecordStore.openRecordStore("jlwg_sms", true);
         ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
         DataOutputStream dataOutput = new DataOutputStream(arrayOutputStream);
         dataOutput.writeBoolean(autoMode);
         dataOutput.writeBoolean(saveFlag);
         dataOutput.writeByte(saveSlot);
         dataOutput.writeInt(playTime);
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
                  if (saveFlag) {
                     this.dialog.showDialog("已经购买", 2000, true, false);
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

   public final void setNextState(int state) {
      pendingAction = state;
      this.inputHandler.startGame();
      gameEnded = true;
      if (chargeLevel != 0 && audioPlayer != null) {
         audioPlayer.close();
         audioPlayer = null;
      }

   }

   public final void applyPurchase() {
      switch(pendingAction) {
         case 0:
            autoMode = true;
            ScriptRunner.varValues[ScriptRunner.varValues.length - 1] = 1;
            saveSettings();
            return;
         case 1:
            saveFlag = true;
            money += 2000;
            saveSettings();
            return;
         case 2:
            money += 100000;
            return;
         case 3:
            effectList.addItem(30, 2);
            effectList.addItem(33, 2);
            effectList.addItem(36, 2);
            effectList.addItem(42, 2);
            effectList.addItem(45, 2);
            effectList.addItem(48, 2);
            return;
         default:
      }
   }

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
}
