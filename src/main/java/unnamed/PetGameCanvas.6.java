package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PetGameCanvas extends FullCanvas implements Runnable {
    int     cursorY;

    int     scrollY;

    byte    currentSubState;

    int     charIndex;

    int     counter2   = 0;

    public static String[] loadingLines = null;

    private static int      bgColor    = 0xffffff;

    private Image[]         cgImages;

    private Image           overlayImage;

    private byte            menuFlag;

    private int             selectedIndex;

    private int             damageValue;

    private int             arraySize;

    static int              currentPage;

    int                     coins2;

    int                     money      = 0;

    private byte            activePetIndex;

    static int[]            petLevels;

    private static int[]    petExps;

    boolean                 needScroll;

    String                  dialogText;

    static String[]         storyLines;

    private static String[] rankNames;

    private static ActionSprite loadingAction;

    static int menuIndex2;

    static int scrollLimit;

    static int shopIndex;

    static int cursorX;

    static ActionSprite portraitSprite;

    /**
     * 对话框滑入计数
     */
    static int animFrame2;

    static boolean hasSave;

    DialogBox dialog;

    public static final Font smallFont;

    public static int battleState;

    public static final int bottomBarHeight;

    static ActorPool  petList;

    static EffectPool effectList;

    private ActionSprite      cgSprite;

    private Image             backdrop;

    private int               confirmTimer;

    private ActionSprite[] actionList;

    private int                 frameOffset;

    private boolean             dirty;

    private int                 battleRound;

    private String[]            dialogLines;

    private int                 enemySlideX;

    private int                 enemyIndex;

    private int                 enemyFrame;

    private int                 enemyAnim;

    private int                 heroFrame;

    private ActionSprite heroSprite;

    private int                 animTick;

    private ActionSprite      focusAction;

    private ActionSprite[]      petSprites;

    private byte                focusArea;

    public static int pendingAction;

    private void drawStory(Graphics graphics) {
        if (confirmTimer == 1) {
            battleRound++;
            GameUtil.drawRotatedImage(graphics, backdrop, -240 + damageValue, 0,
                    0);
            if (battleRound < 50) {
                heroFrame = (heroFrame > heroSprite.getRegionSize(6) ? 0
                        : heroFrame + 1);
                heroSprite.drawRegion(graphics, 6, heroFrame / 2,
                        240 - (battleRound << 1), 220, false);
            } else if (battleRound == 50) {
                heroFrame = (heroFrame > heroSprite.getRegionSize(2) ? 0
                        : heroFrame + 1);
                heroSprite.drawRegion(graphics, 2, heroFrame / 2, 141, 220, false);
                enemyIndex = 8;
                dialog.show("主角","这里就是梦幻岛?", 1, false);
            } else if (battleRound > 50) {
                heroSprite.drawRegion(graphics, 2, heroFrame / 2, 141, 220,
                        false);
                heroFrame++;
                if (heroFrame > cgSprite.getRegionSize(enemyIndex)) {
                    if (enemyIndex > 8) {
                        battleRound = 0;
                        confirmTimer = 2;
                        enemyAnim = 0;
                        dialog.show("主角","那是。。。。。", 1,
                                false);
                    }
                    heroFrame = 0;
                    enemyIndex++;
                }
            }
        } else if (confirmTimer == 2) {
            if (damageValue <= 80) {
                damageValue++;
                GameUtil.drawRotatedImage(graphics, backdrop, -240 + damageValue, 0,
                        0);
                heroFrame = (heroFrame > heroSprite.getRegionSize(2) ? 0
                        : heroFrame + 1);
                heroSprite.drawRegion(graphics, 2, heroFrame, 140 + damageValue,
                        220, false);
                enemyFrame = (enemyFrame > cgSprite.getRegionSize(enemyAnim) ? 0
                        : enemyFrame + 1);
                cgSprite.drawRegion(graphics, enemyAnim, enemyFrame,
                        -25 + damageValue, 220, false);
            } else {
                GameUtil.drawRotatedImage(graphics, backdrop, -240 + damageValue, 0,
                        0);
                if (battleRound == 0) {
                    dialog.show("神兽","堪昵美！堪昵美！", 0, false);
                    GameUtil.drawRotatedImage(graphics, backdrop, -240 + damageValue, 0,
                            0);
                    heroFrame = (heroFrame > heroSprite.getRegionSize(2) ? 0
                            : heroFrame + 1);
                    heroSprite.drawRegion(graphics, 2, heroFrame,
                            140 + damageValue, 220, false);
                    enemyFrame = ((2 * enemyFrame) > cgSprite
                            .getRegionSize(enemyAnim) ? 0 : enemyFrame + 1);
                    cgSprite.drawRegion(graphics, enemyAnim, enemyFrame >> 1,
                            -25 + damageValue, 220, false);
                    resetSelection();
                }
                battleRound++;
                if (battleRound < 80) {
                    heroFrame = ((2 * heroFrame) > heroSprite.getRegionSize(2) ? 0
                            : heroFrame + 1);
                    heroSprite.drawRegion(graphics, 2, heroFrame >> 1,
                            140 + damageValue, 220, false);
                    enemyFrame = (enemyFrame > cgSprite.getRegionSize(enemyAnim) ? 0
                            : enemyFrame + 1);
                    cgSprite.drawRegion(graphics, enemyAnim, enemyFrame,
                            -25 + damageValue, 220, false);
                } else if (battleRound == 80) {
                    dialog.show("主角","它样子好气人，好龌龊！", 1,false);
                    heroFrame = ((2 * heroFrame) > heroSprite.getRegionSize(2) ? 0
                            : heroFrame + 1);
                    heroSprite.drawRegion(graphics, 2, heroFrame >> 1,
                            140 + damageValue, 220, false);
                    enemyFrame = ((2 * enemyFrame) > cgSprite
                            .getRegionSize(enemyAnim) ? 0 : enemyFrame + 1);
                    cgSprite.drawRegion(graphics, enemyAnim, enemyFrame >> 1,
                            -25 + damageValue, 220, false);
                    enemyAnim = 0;
                    resetSelection();
                } else {
                    enemyFrame = ((2 * enemyFrame) > cgSprite
                            .getRegionSize(enemyAnim) ? 0 : enemyFrame + 1);
                    cgSprite.drawRegion(graphics, enemyAnim, enemyFrame >> 1,
                            -25 + damageValue, 220, false);
                    heroSprite.drawRegion(graphics, 8, heroFrame,
                            140 + damageValue, 220, false);
                    heroFrame++;
                    if (heroFrame > heroSprite.getRegionSize(8)) {
                        confirmTimer = 3;
                        battleRound = 0;
                        enemyIndex = 1;
                        resetSelection();
                    }
                }
            }
        } else if (confirmTimer == 3) {
            if ((damageValue - 80) < 10) {
                damageValue++;
                GameUtil.drawRotatedImage(graphics, backdrop, -240 + damageValue, 0,
                        0);
                heroFrame = ((2 * heroFrame) > heroSprite.getRegionSize(2) ? 0
                        : heroFrame + 1);
                heroSprite.drawRegion(graphics, 2, heroFrame >> 1,
                        140 + damageValue, 220, false);
                enemyFrame = ((2 * enemyFrame) > cgSprite
                        .getRegionSize(enemyAnim) ? 0 : enemyFrame + 1);
                cgSprite.drawRegion(graphics, enemyAnim, enemyFrame >> 1, 55,
                        220, false);
                enemySlideX = ((2 * enemySlideX) > cgSprite
                        .getRegionSize(enemyIndex) ? 0 : enemySlideX + 1);
                cgSprite.drawRegion(graphics, enemyIndex, enemySlideX >> 1,
                        245 - damageValue, 220, false);
            } else if ((damageValue - 80) == 10) {
                damageValue++;
                GameUtil.drawRotatedImage(graphics, backdrop, -240 + damageValue, 0,
                        0);
                enemyFrame = (enemyFrame > cgSprite.getRegionSize(enemyAnim) ? 0
                        : enemyFrame + 1);
                cgSprite.drawRegion(graphics, enemyAnim, enemyFrame, 55, 220,
                        false);
                enemySlideX = (enemySlideX > cgSprite.getRegionSize(enemyIndex) ? 0
                        : enemySlideX + 1);
                cgSprite.drawRegion(graphics, enemyIndex, enemySlideX,
                        245 - damageValue, 220, false);
                enemyAnim = 2;
                resetSelection();
                dialog.show("主角","九尾！使用火球术！", 1,
                        false);
            } else {
                GameUtil.drawRotatedImage(graphics, backdrop, -240 + damageValue, 0,
                        0);
                battleRound++;
                if (battleRound < 20) {
                    enemyFrame = (enemyFrame > cgSprite.getRegionSize(enemyAnim) ? 0
                            : enemyFrame + 1);
                    cgSprite.drawRegion(graphics, enemyAnim, enemyFrame, 110,
                            220, false);
                } else if (battleRound == 50) {
                    enemyAnim = 3;
                    resetSelection();
                    dialog.show("主角","完全没有效果？！", 1,
                            false);
                } else if (battleRound > 50 && battleRound < 130) {
                    enemyFrame = (enemyFrame > cgSprite.getRegionSize(enemyAnim) ? 0
                            : enemyFrame + 1);
                    cgSprite.drawRegion(graphics, enemyAnim, enemyFrame, 110,
                            220, false);
                } else if (battleRound == 130) {
                    enemyAnim = 4;
                    resetSelection();
                    dialog.show("主角","九尾！使用火焰风暴！", 1,
                            false);
                } else if (battleRound > 130 && battleRound < 170) {
                    enemyFrame = (enemyFrame > cgSprite.getRegionSize(enemyAnim) ? 0
                            : enemyFrame + 1);
                    cgSprite.drawRegion(graphics, enemyAnim, enemyFrame, 110,
                            220, false);
                } else if (battleRound == 170) {
                    dialog.show("主角","究竟是怎么回事？！这层保护膜！", 1,
                            false);
                } else if (battleRound > 170 && battleRound < 280) {
                    cgSprite.drawRegion(graphics, enemyAnim, enemyFrame, 110,
                            220, false);
                    enemyFrame = (enemyFrame > cgSprite.getRegionSize(enemyAnim) ? 0
                            : enemyFrame + 1);
                    if (enemyFrame >= cgSprite.getRegionSize(enemyAnim)) {
                        resetSelection();
                        enemyAnim++;
                        if (enemyAnim == 5) {
                            dialog.show("主角","九尾！使用咬击！", 1,
                                    false);
                        } else if (enemyAnim == 6) {
                            dialog.show("主角","九尾！不要害怕！继续战斗！", 1,
                                    false);
                        } else {
                            dialog.show("主角","你对九尾做了什么？！", 1,
                                    false);
                        }
                    }
                } else if (battleRound == 280) {
                    enemyAnim = 8;
                } else {
                    cgSprite.drawRegion(graphics, enemyAnim, enemyFrame, 110,
                            220, false);
                    enemyFrame = (enemyFrame > cgSprite.getRegionSize(enemyAnim) ? 0
                            : enemyFrame + 1);
                    if (battleRound >= 300) {
                        unloadResources();
                        backdrop = null;
                        battleRound =0 ;
                        dirty = false;
                        confirmTimer = 4;
                        dialog.show("主角","不要过来！父亲！救我！！！", 1,
                                false);
                        dialog.load("start.s");
                    }
                }
            }
        } else if (confirmTimer == 0) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 240, 320);
            GameUtil.drawRotatedImage(graphics, cgImages[0], 0, 0, 0);
            if (battleRound<400) {
                actionList[
                           ((battleRound % 50) > 6 ? frameOffset + 1
                                   : frameOffset)].drawFrameAt(graphics, 0,
                                           (battleRound % 50) > 3 ? 120 : (battleRound % 50) * 30,
                                                   140, false);
                actionList[(battleRound % 50) > 6 ? frameOffset + 1
                        : frameOffset].drawFrameAt(graphics, 0,
                                (battleRound % 50) > 3 ? 120
                                        : (240 - (battleRound % 50) * 30), 140, false);
                graphics.setClip(0, 0, 240, 320);
                graphics.setClip(0, 320 - 160, 240, 130);

                for (int i = 0; i < dialogLines.length; i++) {
                    GameUtil.drawOutlinedString(graphics, dialogLines[i], 10,
                            320 - battleRound + i * 18, 0, -1);
                }
            }
            battleRound++;
            if (battleRound % 50 == 0) {
                if (frameOffset >= 14) {
                    battleRound = 0;
                    money = 0;
                    currentPage = 0;
                    petLevels = null;
                    petExps = null;
                    petLevels = new int[arraySize];
                    petExps = new int[arraySize];
                    confirmTimer = 1;
                    dialog.show("不要来找我！",3000, true, false);
                } else {
                    frameOffset += 2;
                }

            }
        }
        if (confirmTimer == 0) {
            graphics.setColor(0x000000);
            graphics.setClip(0, 0, 240, 320);
            GameUtil.drawOutlinedString(graphics, "跳过",
                    240 - battleState * 2, 300, 0, -1, (byte) 0);
        }
    }

    private void drawLoading(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 240, 320);
        if (dialog.remainingTicks <= 0) {
            return;
        }
        for (int i = 0; i < PetGameCanvas.loadingLines.length; i++) {
            GameUtil.drawOutlinedString(graphics, PetGameCanvas.loadingLines[i],
                    5, 10 + i * 30, -16711715, 0);
        }
        graphics.setColor(-16711715);
        GameUtil.drawOutlinedString(graphics, "读取中", 90, 240, -16711715, -1);
        GameUtil.drawOutlinedString(graphics, "。", 150, 240 - (shopIndex % 4),
                -16711715, -1);
        GameUtil.drawOutlinedString(graphics, "。", 160, 240 - (shopIndex % 3),
                -16711715, -1);
        GameUtil.drawOutlinedString(graphics, "。", 170,
                240 - (shopIndex % 5) + 1, -16711715, -1);
        if (cursorX > 360 || cursorX < -240) {
            menuIndex2++;
            scrollLimit = 300;
        }
        shopIndex++;
        loadingAction.drawRegion(graphics, menuIndex2 % 2, shopIndex % 4,
                (cursorX = (menuIndex2 == 0 ? cursorX + 8 : cursorX - 8)),
                scrollLimit, false);
    }

    /**
     * 绘制对话文字
     */
    private void drawDialogText(Graphics graphics, int posX, int posY) {
        final int textX = hasSave ? 222 - smallFont.stringWidth(dialogText)
                : 18;
        currentPage++;
        if (animFrame2 < 5) {
            // 背景文字滑动
            drawOutlinedText(graphics, dialogText, hasSave ? textX
                    - (5 - animFrame2) * 48 : textX + (5 - animFrame2) * 48,
                    245 - smallFont.getHeight(), bgColor, 0);
            drawFrame(graphics,
                    hasSave ? -(5 - animFrame2) * 48 : (5 - animFrame2) * 48,
                    245, 240, 75);
            // 绘制窗口头像;   
            if (portraitSprite != null) {
                portraitSprite.drawFrameAt(graphics,
                        currentPage % portraitSprite.frameCount,
                        hasSave ? 30 + (5 - animFrame2) * 40
                        : 200 - (5 - animFrame2) * 40, 305, false);
            }

        } else {
            drawOutlinedText(graphics, dialogText, textX, 245
                    - smallFont.getHeight(), bgColor, 0);
            drawFrame(graphics, 0, 245, 240, 75);
            // 绘制窗口头像;
            if (portraitSprite != null) {
                portraitSprite.drawFrameAt(graphics,
                        currentPage % portraitSprite.frameCount,
                        hasSave ? 30 : 200, 305, false);
            }
            final int startX = hasSave ? 70 : 18;
            final int startY = (245 + (75 - ((bottomBarHeight + 2) << 1)
                    >> 1)) + 1;

            graphics.setClip(startX, startY,
                             240,
                             50);
            graphics.setColor(0);
            if (currentSubState == 0) {
                int length = storyLines[counter2].length();
                if (charIndex <= length - 1) {
                    charIndex++;
                    graphics.drawString(storyLines[counter2].substring(0,
                            charIndex), hasSave ? startX + 20 : startX,
                            startY + ((counter2 - counter2) * bottomBarHeight),
                            20);
                } else {
                    currentSubState++;
                    charIndex = 0;
                }
            }

            if (currentSubState == 1) {
                graphics.drawString(storyLines[counter2],
                        hasSave ? startX + 20 : startX,
                        startY + ((counter2 - counter2) * bottomBarHeight),
                        20);
                if (storyLines.length - counter2 < 2) {
                    needScroll = true;
                    return;
                }
                int length = storyLines[counter2 + 1].length();
                if (charIndex <= length - 1) {
                    charIndex++;
                    graphics.drawString(storyLines[counter2 + 1].substring(
                            0, charIndex), startX,
                            startY + (((counter2 + 1) - counter2) * bottomBarHeight),
                            20);

                } else {
                    currentSubState++;
                    charIndex = 0;
                }
            }

            if (currentSubState == 2) {
                needScroll = true;
                for (int i = 0; i < 2; i++) {
                    //判断是否是第一行
                    if (hasSave && i == 0) {
                        graphics.drawString(
                                storyLines[counter2 + i],
                                (startX) + 20,
                                (startY) +
                                ((counter2 + i - counter2) * bottomBarHeight),
                                20);
                    } else {
                        graphics.drawString(
                                storyLines[counter2 + i],
                                (startX),
                                (startY) +
                                ((counter2 + i - counter2) * bottomBarHeight),
                                20);
                    }
                }
            }
        }
        animFrame2++;
    }

    /**
     * 绘制宠物菜单
     *
     * @param graphics Graphics
     */
    private void drawPetMenu(Graphics graphics) {
        focusAction.drawRegion(graphics, 9, 0, 120, 281, false);

        if ((++animTick / 2) > petSprites[activePetIndex].frameCount - 1) {
            animTick = 0;
        }
        petSprites[activePetIndex].drawFrameAt(graphics, animTick / 2, 115, 140,
                                               false);
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < petList.get(activePetIndex).slots.length;
             i++) {
            if (petList.get(activePetIndex).slots[i] != -1) {
                GameUtil.drawOutlinedString(graphics,
                                            SkillNames.names[petList.get(
                                                    activePetIndex).slots[i]],
                                            40 + (i % 2) * 87,
                                            170 + (i / 2) * 24 + 1, -1, 0);
            }
        }
        if (petList.get(activePetIndex).slots[selectedIndex] != -1) {
            GameUtil.drawOutlinedString(graphics,
                                        SkillNames.names[petList.get(
                                                activePetIndex).slots[
                                                selectedIndex]],
                                        40 + (selectedIndex % 2) * 87,
                                        170 + (selectedIndex / 2) * 24, -65536,
                                        0);
            String[] texts = GameUtil.wrapWords(
                    SkillNames.descriptions[petList.get(activePetIndex).slots[
                                            selectedIndex]], 150, smallFont);
            graphics.setClip(45, 229, 150, 39);

            for (int i2 = 0; i2 < texts.length; i2++) {
                GameUtil.drawOutlinedString(graphics, texts[i2], 44,
                                            230 + i2 * 20 -
                                            (texts.length > 2 ? currentPage %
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
        focusAction.drawRegion(graphics, 8, 0, 120, 281, false);
        if ((++animTick / 2) > petSprites[activePetIndex].frameCount - 1) {
            animTick = 0;
        }
        petSprites[activePetIndex].drawFrameAt(graphics, animTick / 2, 115, 140,
                                               false);
        graphics.setClip(50, 185, 140, 80);
        graphics.fillRect(50, 185 + (selectedIndex % 4) * 20, 140, 18);
        int skillCount = EffectPool.size;
        if (skillCount > 0) {
            effectList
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
                String content = effectList.descriptionAt(selectedIndex) +
                                 "。按下5键使用物品。";
                graphics.setClip(34, 48, 173, 16 + 4);
                if (effectList.descriptionAt(selectedIndex) != null) {
                    drawScrollingText(graphics, 120 - (smallFont.stringWidth(
                            effectList.descriptionAt(selectedIndex)) / 2), 48,
                                      130,
                                      content);
                }
            }
        }

        if (petList.get(activePetIndex).state != -1) {
            graphics.setColor(0xffffff);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawString(rankNames[petList.get(activePetIndex).state /
                                10 >= rankNames.length ? rankNames.length - 1
                                : petList.get(activePetIndex).state / 10], 110,
                                152, 0);
        } else {
            graphics.setColor(0xffffff);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawString("一窍不通", 110,
                                152, 0);
        }
    }
}
