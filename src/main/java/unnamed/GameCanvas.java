/*
 * Runs a full-screen 240x320 purchase screen. startGame passes one of the four offerTexts, chosen
 * by PetGameCanvas.pendingAction, to a Session, shows this canvas and starts a thread running run.
 * Each pass of run, every 100 ms, rolls the key masks forward, steps the Session through its
 * states and repaints. Those states are 0 and 1 for the offer dialog, 2 for waiting, 3 for success
 * and 4 for failure, and paint draws the screen for whichever is current. render or update sets
 * the static closing flag, which ends the loop and gives the display back to
 * GameMidlet.gameCanvas.
 */
package unnamed;

import com.dorvotro.client.GameMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
  implements Runnable, Handler
{
  private final Font font;
  private byte state;
  /**
   * Per-key bit masks: run copies the pending masks into keysPressed and keysReleased once per
   * pass, then clears them; keysHeld gains pressed bits and loses released ones.
   */
  private int keysHeld;
  private int keysPressed;
  private int keysReleased;
  private int pendingPressed;
  private int pendingReleased;
  private Session session = null;

  /**
   * Static so render and update, called from outside the loop, can stop run; run clears it before
   * returning so a later startGame loops again.
   */
  private static boolean closing = false;
  static final String[] offerTexts = { "后续剧情，无限精彩。神秘莫测的梦幻岛，五位大师馆长的战斗，极具挑战的SS级大师联赛，精彩故事由您揭晓。", "宠物是否培养过慢？快速升级，培养最强宠物,战斗获得经验值提升4倍，并赠送2000金币！", "是否囊中羞涩？有钱不是梦想。立刻获得金钱100000金币。", "光神石，暗神石，金神石，水神石，土神石，木神石，各两个。" };

  public GameCanvas()
  {
    // Monospace, plain, small font (FACE_MONOSPACE, STYLE_PLAIN, SIZE_SMALL); paint sets it but
    // replaces it at once with the Session's font.
    this.font = Font.getFont(32, 0, 8);
    setFullScreenMode(true);
    this.session = new Session(240, 320, this, GameMidlet.instance);
  }

  public final void startGame()
  {
    this.state = 0;
    // Looked up before the switch because every branch passes the same code; pendingAction must be
    // a valid index into both offerCodes and offerTexts (0 to 3).
    byte offerCode = PetGameCanvas.offerCodes[PetGameCanvas.pendingAction];
    switch (PetGameCanvas.pendingAction)
    {
    case 0:
      // For offer 0 the second argument depends on the saved flag: storyPurchased 0 gives 2,
      // storyPurchased 1 gives 1; the third argument numbers offers from 1, so this one is 1.
      this.session.showText(offerTexts[PetGameCanvas.pendingAction], 2 - PetGameCanvas.storyPurchased, PetGameCanvas.pendingAction + 1, offerCode);
      break;
    case 1:
    case 2:
    case 3:
    default:
      this.session.showText(offerTexts[PetGameCanvas.pendingAction], 1, PetGameCanvas.pendingAction + 1, offerCode);
    }

    GameMidlet.display.setCurrent(this);
    // Each call starts a new loop thread; it ends only when closing is seen.
    Thread thread = new Thread(this);
    thread.start();
  }

  protected final void keyPressed(int keyCode)
  {
    this.session.onKey(keyCode);
  }

  /**
   * Touches outside the two bottom corner strips (x below 40 or above 200, y above 285) are
   * ignored.
   */
  protected final void pointerPressed(int x, int y)
  {
    // touches in the bottom corners act as the two soft keys
    if ((x < 40) && (y > 285))
      this.session.onKey(6);
    else if ((x > 200) && (y > 285))
      this.session.onKey(7);
  }

  protected final void keyReleased(int keyCode)
  {
    Session target = this.session;
    // Only recorded here; run moves it into keysReleasedNow on its next pass.
    target.keysReleasedNext |= Session.keyMask(keyCode);
  }

  protected final void paint(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    g.setFont(this.font);

    Session view = this.session;
    g.setFont(view.font);

    switch (view.state)
    {
    case 0:
    {
      int top = 2 + view.topMargin;
      view.drawBackground(g);
      view.drawHeader(g);
      g.setClip(0, top, view.width, view.clipHeight);
      if (view.animator != null) {
        view.animator.scrollStep();
        Animator text = view.animator;
        g.setClip(1, top + 5, text.width, text.height - 10);
        g.setFont(text.font);
        // only the lines inside the visible area are drawn
        int first;
        // Skips lines scrolled above the box: with lineHeight 20 and scrollOffset -45, first is 2.
        if ((first = -text.scrollOffset / text.lineHeight) < 0) first = 0;
        int last;
        // Last visible line: height 100, offset -45 gives 145 / 20 + 1 = 8, clamped to the final
        // index of lines.
        if ((last = (text.height - text.scrollOffset) / text.lineHeight + 1) > text.lines.length - 1) last = text.lines.length - 1;
        g.setColor(0);
        for (int line = first; line <= last; line++)
        {
          String str = text.lines[line];
          // Centres each line inside the text box, which starts at x 1.
          int lineX = 1 + (text.width - text.font.stringWidth(str)) / 2;
          int lineY = top + 5 + text.lineHeight * line + text.scrollOffset;
          g.drawString(str, lineX, lineY, 0);
        }
      }
      break;
    }
    case 1:
    {
      int top = 2 + view.topMargin;
      view.drawBackground(g);
      view.drawHeader(g);
      g.setClip(0, top, view.width, view.clipHeight);
      break;
    }
    case 2:
      view.drawBackground(g);
      g.setColor(16115596);
      // Anchor 17 is HCENTER|TOP.
      g.drawString("发送中请稍候", view.width >> 1, view.height >> 1, 17);
      break;
    case 3:
    {
      view.drawBackground(g);
      g.setColor(16115596);
      int centerY = view.height >> 1;
      g.drawString("购买成功！", view.width >> 1, centerY - view.lineGap, 17);
      g.drawString("请及时进行保存！", view.width >> 1, centerY, 17);
      g.drawString("继续游戏！", view.width >> 1, centerY + view.lineGap, 17);
      break;
    }
    case 4:
      view.drawBackground(g);
      g.setColor(16115596);
      g.drawString("购买失败！", view.width >> 1, view.height >> 1, 17);
    }

    // Restores the full-screen clip so the soft-key labels are not cut off by the clip set for the
    // text box.
    g.setClip(0, 0, 240, 320);
    g.setColor(26367);
    int bottom = view.height - 2;
    // Anchor 36 is BOTTOM|LEFT and 40 below is BOTTOM|RIGHT, pinning the labels to the two lower
    // corners.
    g.drawString(view.leftLabel, 5, bottom, 36);
    g.drawString(view.rightLabel, view.width - 5, bottom, 40);
  }

  public final void run()
  {
    // An exception in a pass is printed and the loop starts again instead of ending the thread.
    while (true)
      try
      {
        while (true)
        {
          if (closing) {
            closing = false;
            GameMidlet.display.setCurrent(GameMidlet.gameCanvas);
            PetGameCanvas.purchaseScreenOpen = false;
            return;
          }

          this.keysPressed = this.pendingPressed;
          this.keysReleased = this.pendingReleased;
          this.keysHeld |= this.keysPressed;
          // XOR with all ones is bitwise NOT, so released keys are dropped from keysHeld.
          this.keysHeld &= (this.keysReleased ^ 0xFFFFFFFF);
          this.pendingPressed = 0;
          this.pendingReleased = 0;

          Session current = this.session;
          current.keysPressedNow = current.keysPressedNext;
          current.keysReleasedNow = current.keysReleasedNext;
          current.keysHeld |= current.keysPressedNow;
          current.keysHeld &= (current.keysReleasedNow ^ 0xFFFFFFFF);

          // Cleared so each press or release is seen in one pass only.
          current.keysPressedNext = 0;
          current.keysReleasedNext = 0;
          switch (current.state)
          {
          case 0:
            if (current.keyDown(4)) {
              current.hideDialog();
              current.setState((byte)2);
            }
            else if (current.keyDown(8))
            {
              current.panel.reset();
              if (PetGameCanvas.pendingAction == 0)
              {
                GameMidlet.gameCanvas.releaseAssets();
                GameMidlet.gameCanvas.startIntro();
                GameMidlet.gameCanvas.saveGame(1);
              }
            }
            break;
          case 1:
            if (current.keyDown(4)) {
              current.hideDialog();
              current.setState((byte)2);
            }
            else if (current.keyDown(8))
            {
              current.panel.reset();
              if (PetGameCanvas.pendingAction == 0)
              {
                GameMidlet.gameCanvas.releaseAssets();
                GameMidlet.gameCanvas.startIntro();
                GameMidlet.gameCanvas.saveGame(1);
              }
            }
            break;
          case 2:
            // Stays in state 2 until connecting is true, then moves to 3 or 4 depending on
            // success.
            if (current.connecting) {
              if (current.success)
                current.setState((byte)3);
              else
                current.setState((byte)4);
            }
            break;
          case 3:
            if (current.keyDown(4))
              if (current.coins < current.price) {
                current.setState((byte)0);
                PetGameCanvas.storyPurchased = 1;
                PetGameCanvas.saveSettings();
                current.setMessage(offerTexts[0]);
              } else {
                current.panel.update();
              }
            break;
          case 4:
            if (current.keyDown(4)) {
              current.panel.render();
              if (PetGameCanvas.pendingAction == 0)
              {
                GameMidlet.gameCanvas.releaseAssets();
                GameMidlet.gameCanvas.startIntro();
                GameMidlet.gameCanvas.saveGame(1);
              }
            }
            break;
          }

          repaint();
          // Sets the pace of the screen to roughly ten passes per second.
          Thread.sleep(100L);
        }
      } catch (Exception exception) {
        exception.printStackTrace();
      }
  }

  public final void reset()
  {
    render();
  }

  /**
   * Sets closing after closing the session; run notices it at the start of its next pass.
   */
  public final void render()
  {
    this.session.close();
    closing = true;
  }

  public final void update()
  {
    // Here closing is set first, then the purchase is applied through PetGameCanvas before the
    // session closes.
    closing = true;
    PetGameCanvas.instance.applyPurchase();
    this.session.close();
  }

}
