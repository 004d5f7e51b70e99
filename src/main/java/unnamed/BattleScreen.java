/*
 * Runs one battle between the player's lead pet and a wild or trainer enemy. init and setTrainer
 * load the assets, update handles keys, tick makes the automatic state changes, and paint draws
 * each frame while also driving frame-timed logic. A shared static state number picks what each of
 * these does, and setState keeps the previous value in prevState. paint builds both sides at the
 * end of the fade-in, animates attacks, applies damage and scrolls messages, so the battle only
 * moves on while paint keeps being called. The static damage array carries the current hit from
 * the code that computes it to the code that shows and applies it. Every battle ends in the result
 * state, whose steps show experience, level-ups, evolutions and new skills. A fade-out then calls
 * release and switches screenId.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
	/**
	 * battleMode takes one of these two values. Wild mode builds one enemy of a random species
	 * from petIds at a level between minLevel and maxLevel, allows capture and pays 50 money.
	 * Trainer mode fights every species in petIds in order, blocks capture, has no escape roll,
	 * and pays goldBonus only when prizeScript is set.
	 */
	private static final int BATTLE_MODE_WILD = 0;
	private static final int BATTLE_MODE_TRAINER = 1;

	/**
	 * Named values for the state field. The other states are bare numbers: 0 is the intro and
	 * slide-in, 1 the command menu, 3 the pet's attack animation, 6 a hit or bait on the enemy, 7
	 * a hit or healing on the pet, 9 the enemy's attack and 14 the capture throw; 2, 5 and 8 only
	 * draw. tick() moves 0 to UI_TURN_START, 3 to 6 and 9 to 7, and update and paint make the
	 * other changes.
	 */
	private static final int UI_MENU_MOVE = 4;
	private static final int UI_RESULT = 10;
	private static final int UI_MENU_BAG = 12;
	private static final int UI_MENU_SWITCH = 15;
	private static final int UI_SELECT_ROSTER = 16;
	private static final int UI_TURN_START = 13;

	/**
	 * Owner of battleTransition, fadeProgress, money and scriptRunner, which this class reads and
	 * writes to run the fade-in and fade-out.
	 */
	private PetGameCanvas canvas;
	/**
	 * state and prevState are static and change only through setState, which always saves the old
	 * state first. Many branches decide by where the battle came from; for example, the result
	 * screen reads prevState 1 as an escape and prevState 14 as a capture.
	 */
	private static int state;
	private static int prevState;
	
	/**
	 * Step of the result screen: 0 experience summary, 1 level-up, 2 evolution, 3 new skill, 4
	 * finished. -1 is set when the result came from state 7, and it makes the fade-out go to
	 * screen 19 without rewards.
	 */
	private byte subState = 0;
	/**
	 * Step of the throw animation in paintThrow: 0 the new pet rolls in, 1 the landing effect
	 * plays, 2 the ball rolls toward the enemy, 3 the ball opens and the capture is decided.
	 * prepareThrow chooses 0 or 2.
	 */
	private byte phase;
	/**
	 * Kind of the last message passed to buildMessage, or -1 once paintMessage has scrolled it
	 * fully away. paintDamage waits for -1 before it ends a hit, so damage lands only after the
	 * text has run. Kind 3 also makes items heal, and kind 5 drains the pet in paintAttack.
	 */
	private byte pendingMsg = -1;

	/**
	 * The command that opened the current submenu, copied from menuCursor: 0 skill, 1 capture, 2
	 * item, 3 escape, 4 switch, 5 bait. The bag menu uses it to pick the item category and the
	 * effect of the chosen item, and paintDamage uses 5 to apply bait.
	 */
	private byte menuMode = 0;
	/**
	 * Index of the last tutorial tip shown. init sets it to -1 for a tutorial, so the first
	 * showTip call shows tips[0]. update forces the next tip whenever it is 0, 2 or 4, and several
	 * branches compare it with 6, 7 or 8 to skip or allow behaviour.
	 */
	private byte hintIndex = 0;

	/**
	 * X offset of the thrower sprite. The intro slides it from -135 to -95 in five steps of 8.
	 * paintThrow draws it at 20 plus this value, and once its animation holds on the last step it
	 * subtracts 10 per frame so the sprite slides off to the left.
	 */
	private int throwX;

	private ActionSprite throwAnim = null;
	private ActionSprite rollAnim = null;
	private ActionSprite ballAnim = null;
	private ActionSprite effectAnim = null;
	
	/**
	 * ballFrame counts the ball-opening animation down from its last step to 0. spriteFrame loops
	 * the rolling and landing animations, and throwFrame advances the thrower until it holds on
	 * its last step.
	 */
	private int ballFrame;
	private int spriteFrame;
	private int throwFrame;

	/**
	 * Slot 0 draws the HUD base and the submenu panels, and slot 1 the command buttons. bgAnim is
	 * the backdrop of the result screen.
	 */
	private ActionSprite[] uiAnims = null;
	private ActionSprite bgAnim = null;

	/**
	 * Frame of the HUD opening animation; it counts up to 5 and then holds. Each cursor move sets
	 * it back to 0 so the button animation replays. paintResult reuses it for the backdrop, where
	 * it settles between 6 and 7.
	 */
	private int tick;
	/**
	 * Frame of the submenu opening animation, from 0 to 5. The list is drawn only at 5, and
	 * leaving a submenu sets this back to 0 so the next one opens from the start.
	 */
	private int menuTick;
	
	private int menuCursor;
	
	/**
	 * Frames spent in the current damage display or between result steps. It is compared with
	 * damage[2] to time a hit.
	 */
	private static int frameCounter = 0;

	/**
	 * Shared description of the current hit or item. [0] is the HP change and [1] the MP change;
	 * both are negative for damage and shown as floating numbers. [2] is the length of the effect
	 * in frames, and [3] is a total bait change spread over [2] frames.
	 */
	private static int[] damage = new int[4];

	/**
	 * battleMode, petIds, the level range and the map values are not assigned in this class. They
	 * must be set before the intro fade ends, because that is when the enemy is built from them.
	 */
	static byte battleMode = 0;

	private Image bgImage;
	private Image numberImage;
	
	/**
	 * Enemy species ids. Wild battles pick one at random; trainer battles use them in order
	 * through enemyIndex, and enemiesLeft starts at the array length.
	 */
	static int[] petIds;

	/**
	 * Labels for stats 0 to 6 (HP, MP, attack, defence, magic attack, magic defence, speed). They
	 * are printed next to the new values on the level-up and evolution screens, and computeDamage
	 * reads the same indices.
	 */
	private String[] statNames = { "血量", "魔法", "攻击", "防御", "魔攻", "魔防", "速度" };

	/**
	 * For each party index, the skill id to be learned after this battle, or -1. advancePhase
	 * fills it, and the new-skill screen uses it up one pet at a time.
	 */
	private int[] pendingSkill;

	/**
	 * When non-null, the battle is a tutorial. Both sides get fixed skills, the enemy uses its
	 * skills in rotation, tips are shown, and fallen units are restored to full HP instead of
	 * ending the battle.
	 */
	String tutorialScript;

	/**
	 * Set for trainer battles that give a reward. At fade-out the player gets goldBonus and one
	 * prizeItem, and this script is loaded.
	 */
	String prizeScript;

	/**
	 * Position and vertical speed of the rolling ball or pet in paintThrow. animTimer counts the
	 * frames of the current roll phase, which ends after 19 frames.
	 */
	private int spriteX;
	private int spriteY;
	private int velocityY;
	private int animTimer;
	
	/**
	 * Set by nextEnemy so the menu line announces the new enemy. The next update in state 1 clears
	 * it.
	 */
	private boolean showEnemyChange = false;

	/**
	 * The enemy in play and its skills. Entries in enemySkills stay null where the learned-skill
	 * table returns -1.
	 */
	private EnemyData enemyUnit;
	private Monster[] enemySkills;

	/**
	 * In wild battles the enemy level is drawn from minLevel..maxLevel.
	 */
	static int minLevel;
	static int maxLevel;
	static int enemyLevel;
	static int encounterSlot;
	static int mapId;
	static int mapSub;
	
	/**
	 * Position in petIds of the current trainer enemy. It is static and is reset to 0 when a
	 * battle starts.
	 */
	private static int enemyIndex = 0;
	
	/**
	 * Battle copy of the lead pet, built from petList.get(petSlot). Its stats are written back to
	 * that Pet when the leader is swapped out and when experience is awarded.
	 */
	private static EnemyData petUnit;

	/**
	 * Index in petList of the pet now fighting. It is 0 at the start unless that pet has no HP.
	 */
	private int petSlot = 0;

	/**
	 * Per-party flags for the result screen, sized to the party when the battle begins.
	 * advancePhase sets them, and each result step clears the first true entry.
	 */
	private boolean[] levelUpFlags;

	private boolean[] evolvedFlags;

	/**
	 * Result screens still to show: [0] level-ups, [1] evolutions, [2] new skills. advancePhase
	 * uses them to choose the next subState.
	 */
	private int[] outcomeCounts = new int[3];

	private Monster[] petSkills = new Monster[4];

	/**
	 * Maps the rows of the switch menu to the petList indices of the pets not fighting. The leader
	 * starts at index 0, so the rows start as 1 to 4, and a swap writes the old leader's index
	 * into the chosen row.
	 */
	private byte[] partyOrder = { 1, 2, 3, 4 };

	/**
	 * For each party index, whether the pending skill has no free slot, so the player must pick
	 * one to replace.
	 */
	private boolean[] skillSlotsFull;
	
	/**
	 * itemBag indices for the category shown in the bag menu. They are refreshed each time the
	 * menu opens, and cursorIndex indexes this array.
	 */
	private int[] itemList;
	
	/**
	 * Wrapped lines of the current message, which paintMessage scrolls through a one-line window.
	 */
	private String[] messageLines = new String[5];
	
	/**
	 * Horizontal offset of the background while the pet is being hit. It returns to 0 halfway
	 * through the effect.
	 */
	private int shakeOffset = 0;
	
	private int resultTimer = 0;
	
	/**
	 * Shared cursor. It holds the skill in the move menu, the item in the bag menu, the skill the
	 * enemy uses on its turn, and the slot to replace on the new-skill screen. Enemy turns
	 * overwrite it and several paths reset it to 0, so it only holds a menu position while that
	 * menu is open.
	 */
	private int cursorIndex;
	
	/**
	 * Counts enemy turns in a tutorial, where the enemy uses skill turnCounter modulo the skill
	 * count.
	 */
	private int turnCounter = 0;

	/**
	 * Selected row of the switch menu, an index into partyOrder.
	 */
	private int petCursor = 0;

	/**
	 * Scroll counter of paintMessage. It grows once per visible line per frame, and buildMessage
	 * resets it.
	 */
	private int msgScroll = 0;
	
	
	/**
	 * Tutorial tip texts, the wrapped lines of the tip now showing, and its scroll position in
	 * pixels.
	 */
	private String[] tips = null;
	private String[] tipLines = null;
	private int tipScroll = 0;

	/**
	 * HUD bar and icon images loaded by setTrainer. Each bar is drawn through a clip rectangle
	 * whose width follows the current value.
	 */
	private Image hpBarImage;
	private Image mpBarImage;
	private Image feritySymbolImage;
	private Image buffIcon;
	private Image shadowImage;
	
	/**
	 * Enemies still to defeat. nextEnemy counts it down and ends the battle at 0.
	 */
	private int enemiesLeft;
	int prizeItem;
	int expBonus;
	int goldBonus;
	private int idleCounter;
	private Image[] hitImages;
	private boolean ready;
	private boolean doneFlag;

	/**
	 * Table read by skillValue; it is not filled in this class.
	 */
	static short[][] skillTable;
	
	/**
	 * The opponent on the map. When a trainer battle ends, release marks it finished and adds it
	 * to defeatedTrainers.
	 */
	private Actor trainer;

	/**
	 * Keeps the canvas only; init and setTrainer load the sprites and images later.
	 */
	public BattleScreen(PetGameCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Starts a battle. It resets the state to the intro, loads the HUD, throw, ball and effect
	 * animations, and sets the start positions for the throw. The enemy and the pet are built
	 * later, at the end of the fade in paint. For a tutorial it also loads the script and the
	 * eight tips.
	 */
	final void init() {
		canvas.battleTransition = 0;
		setState(0);
		uiAnims = new ActionSprite[3];
		Image images[] = new Image[1];
		images[0] = PetGameCanvas.loadImage("ui_battle", 0x03, null);
		uiAnims[0] = ActionSprite.loadResource("/action/ui_battle.act",images);
		images = new Image[1];
		images[0] = PetGameCanvas.loadImage("ui_battle1", 0x03, null);
		uiAnims[1] = ActionSprite.loadResource("/action/ui_battle1.act",images);
		images = new Image[1];
		images[0] = PetGameCanvas.loadImage("ui_battle#", 0x03, null);
		bgAnim = ActionSprite.loadResource("/action/ui_battle#.act",images);
		phase = 0x00;
		throwX = -135;
		spriteX = 80;
		spriteY = 180;
		velocityY = -0x04;
		animTimer = 0x00;
		spriteFrame = 0x00;
		throwFrame = 0x00;
		ballFrame = 0x00;
		images = new Image[1];
		images[0] = PetGameCanvas.loadImage("paochu", 0x03, null);
		// throwAnim and rollAnim share one image array, and ballAnim loads the same image again.
		throwAnim = ActionSprite.loadResource("/action/paochu.act", images);
		rollAnim = ActionSprite.loadResource("/action/gundong.act", images);
		images = new Image[1];
		images[0] = PetGameCanvas.loadImage("paochu", 0x03, null);
		ballAnim = ActionSprite.loadResource("/action/qiu.act",images);
		images = new Image[1];
		images[0] = PetGameCanvas.loadImage("effect", 0x03, null);
		effectAnim = ActionSprite.loadResource("/action/effect.act", images);
		if (tutorialScript != null) {
			canvas.scriptRunner.loadScript(tutorialScript);
			tips = new String[8];
			tips[0] = "战斗界面中右下角选择界面共有六种选项分别为:技能,诱饵,更换宠物,逃跑，道具,捕捉。请多注意左下角的相关提示信息。";
			tips[1] = "选择攻击，按5键选择一种技能攻击敌人然后进行确定。注意技能与敌人的属性相克,宠物与敌人的体型相克。";
			tips[2] = "攻击会消耗法力,当消耗法力大于宠物剩余法力时,便会消耗体力,当体力与法力总和不足时,宠物会死亡。";
			tips[3] = "消耗血量远远超过你的直觉,所以战斗时多多利用道具来恢复宠物的状态。";
			tips[4] = "战斗时可以通过更换,克制对方的宠物来使战斗变得更加容易。";
			tips[5] = "诱饵可以降低敌人野性度，更加容易捕捉敌人。";
			tips[6] = "使用精灵球来捕捉你所喜欢的宠物，使之成为你的珍藏，越高级精灵球捕捉成功率越高。";
			tips[7] = "战斗中,遇到强敌,可选择逃跑来脱离战场!逃跑有几率失败,逃跑失败宠物会受到敌人攻击！";
			// -1, so the first showTip call moves on to tips[0].
			hintIndex = -1;
		}
	}

	/**
	 * Loads the rest of the battle screen for an opponent: HUD images, the background, digit and
	 * hit-number images and the shadow. It then starts music track 2 at the current volume.
	 * trainer may be null, which release checks for.
	 */
	public final void setTrainer(Actor trainer) {
		this.trainer = trainer;
		hpBarImage = PetGameCanvas.loadImage("ui_hp", 0x03, null);
		mpBarImage = PetGameCanvas.loadImage("ui_mp", 0x03, null);
		feritySymbolImage = PetGameCanvas.loadImage("ui_ferity", 0x03, null);
		buffIcon = PetGameCanvas.loadImage("buff", 0x03, null);
		// The third character of currentMapPath must be a digit, or parseInt throws
		// NumberFormatException. Map 5 gets the b_sd background and every other map gets b_yw.
		int mapNum = Integer.parseInt(PetGameCanvas.currentMapPath.substring(2, 3));
		if (mapNum != 5) {
			bgImage = PetGameCanvas.loadImage("/b_yw", 0x02, null);
		} else {
			bgImage = PetGameCanvas.loadImage("/b_sd", 0x02, null);
		}
		numberImage = PetGameCanvas.loadImage("shuzi", 0x03, null);
		hitImages = new Image[2];
		hitImages[0] = PetGameCanvas.loadImage("attect", 0x03, null);
		hitImages[1] = PetGameCanvas.loadImage("attect1", 0x03, null);
		shadowImage = PetGameCanvas.loadImage("yingzi", 0x03, null);
		PetGameCanvas.playMusic(2, PetGameCanvas.volumeSteps[PetGameCanvas.volumeLevel]);
	}

	/**
	 * Resets the thrower and the roll physics and enters UI_TURN_START, where paintThrow plays the
	 * chosen phase. Called from the command menu for a capture, it starts at phase 2 with
	 * ballFrame on the ball animation's last step, which phase 3 counts down. Called while
	 * switching pets, it starts at phase 0 and builds the summon message, which buildMessage fills
	 * only in the switch states.
	 */
	private void prepareThrow() {
		if (state != UI_MENU_SWITCH && state != UI_SELECT_ROSTER) {
			phase = 0x02;
			ballFrame = ballAnim.actions[0].stepCount - 0x01;
		} else {
			phase = 0x00;
			ballFrame = 0x00;
			messageLines = GameUtil.wrapText(buildMessage((byte) 0x06, false, false),130, PetGameCanvas.smallFont);
		}
		throwX = 0x14;
		spriteX = 80;
		spriteY = 180;
		velocityY = -0x04;
		animTimer = 0x00;
		spriteFrame = 0x00;
		throwFrame = 0x00;
		setState(UI_TURN_START);
	}

	/**
	 * Draws one frame and also drives game logic that runs by frame. The fade-in setup, animation
	 * frames, damage and message scrolling all advance here. The state chooses which units, HUD
	 * and effects are drawn, and the message and tutorial-tip overlays are drawn last.
	 */
	final void paint(Graphics screen) {
		screen.setFont(Font.getFont(0x00, 0x00, Font.SIZE_SMALL));
		screen.setFont(PetGameCanvas.smallFont);

		// The background is drawn first, at shakeOffset, so hits on the pet shake the scene.
		screen.drawImage(bgImage, shakeOffset, 0x00, 0);

		switch (state) {
		case 0:
			screen.drawImage(bgImage, 0, 0, 0);
			// Fade-in: fadeProgress drops by 15 each frame and narrows 2-pixel black bars. The
			// bars alternate between the left edge (y 0, 4, 8, ...) and the right edge (y 2, 6,
			// 10, ...).
			if (canvas.battleTransition == 2) {
				canvas.fadeProgress -= 15;
				screen.setColor(0);
				for (int i = 0; i < 160; i += 2) {
					screen.fillRect(0, i << 1, canvas.fadeProgress, 2);
				}
				for (int i = 1; i < 160; i += 2) {
					screen.fillRect(240 - canvas.fadeProgress, i << 1, canvas.fadeProgress, 2);
				}
				if (canvas.fadeProgress <= -15) {
					// the fade has finished: set up both sides of the battle
					doneFlag = true;
					enemyIndex = 0;
					// Per-pet arrays are sized to the party now, so a capture in this battle grows
					// petList but not these arrays. After a capture, advancePhase leaves the new
					// pet out of its loops.
					levelUpFlags = new boolean[PetGameCanvas.petList.getCount()];
					evolvedFlags = new boolean[PetGameCanvas.petList.getCount()];
					skillSlotsFull = new boolean[PetGameCanvas.petList.getCount()];
					partyOrder = new byte[4];
					partyOrder[0] = 1;
					partyOrder[1] = 2;
					partyOrder[2] = 3;
					partyOrder[3] = 4;
					pendingSkill = new int[PetGameCanvas.petList.getCount()];
					subState = 0;
					petSlot = 0;
					cursorIndex = 0;
					frameCounter = 0;
					menuTick = 0;
					tick = 0;
					menuCursor = 0;
					damage[0] = 0;
					damage[1] = 0;
					damage[2] = 0;
					GameUtil.randomRange(mapId, mapSub);
					GameUtil.randomInt(100);
					// Wild: a random species from petIds and a level in minLevel..maxLevel.
					// Trainer: the first entry, with one enemy to beat per entry.
					if (battleMode == BATTLE_MODE_WILD) {
						enemiesLeft = 1;
						enemyLevel = GameUtil.randomRange(minLevel, maxLevel);
						enemyUnit = new EnemyData(null, petIds[GameUtil.randomInt(petIds.length)], true);
					} else {
						enemiesLeft = petIds.length;
						enemyUnit = new EnemyData(null, petIds[enemyIndex], true);
					}
					enemyUnit.name = EnemyData.names[enemyUnit.spriteId];
					if (tutorialScript != null) {
						enemySkills = new Monster[4];
						enemySkills[0] = new Monster(22, 0);
						enemySkills[1] = new Monster(59, 0);
						enemySkills[2] = new Monster(64, 0);
						enemySkills[3] = new Monster(72, 0);
					} else {
						// Up to four skills for the enemy's species at its stats[10], the value
						// shown with 级. Slots returned as -1 stay null.
						int[] skillIds = UnitTable.learnedSkills(enemyUnit.spriteId, enemyUnit.stats[10], (byte) 0, 4);
						enemySkills = new Monster[skillIds.length];
						for (int i = 0; i < enemySkills.length; i++) {
							if (skillIds[i] != -1) {
								enemySkills[i] = new Monster(skillIds[i], 0);
							}
						}
					}
					// If the first pet has no HP, the first living pet found through partyOrder
					// leads instead, and its row gets index 0, the pet it replaced. If no pet has
					// HP, petSlot stays 0.
					if (PetGameCanvas.petList.get(petSlot).stats[0] <= 0) {
						for (int i = 0; i < PetGameCanvas.petList.getCount(); i++) {
							if (PetGameCanvas.petList.get(partyOrder[i]).stats[0] > 0) {
								petSlot = partyOrder[i];
								partyOrder[i] = 0;
								break;
							}
						}
					}
					Pet leader = PetGameCanvas.petList.get(petSlot);
					// joinedBattle marks the pet as taking part, so it shares the experience at
					// the end.
					petUnit = new EnemyData(leader, leader.speciesId, false);
					leader.joinedBattle = true;
					if (tutorialScript != null) {
						petSkills = new Monster[4];
						petSkills[0] = new Monster(20, 0);
						petSkills[1] = new Monster(11, 0);
						petSkills[2] = new Monster(44, 0);
						petSkills[3] = new Monster(25, 0);
					} else {
						int skillCount;
						// At most four of the leader's skills are loaded. Slots holding -1 stay
						// null, and confirming on them in the move menu does nothing.
						if (leader.slots.length >= 4) {
							skillCount = 4;
						} else {
							skillCount = leader.slots.length;
						}
						petSkills = new Monster[skillCount];
						for (int i = 0; i < petSkills.length; i++) {
							if (leader.slots[i] != -1) {
								petSkills[i] = new Monster(leader.slots[i], 0);
							}
						}
					}
					// battleTransition 3 starts the slide-in branch below on the next frame.
					canvas.battleTransition = 3;
					canvas.fadeProgress = 0;
				}
				break;
			}
			// Slide-in: for five frames the enemy moves 25 pixels left and the thrower 8 pixels
			// right. tick then holds at 5, and tick() moves the battle to UI_TURN_START, where
			// phase 0 rolls the pet in.
			if (canvas.battleTransition == 3) {
				enemyUnit.x = tick >= 5 ? enemyUnit.x : enemyUnit.x - 25;
				drawEnemy(screen);
				throwAnim.drawActionFrame(screen, 0, 1, throwX = tick >= 5 ? throwX : throwX + 8, 320, false);
				uiAnims[0].drawActionFrame(screen, menuCursor, tick, 0, 320, false);
				uiAnims[1].drawActionFrame(screen, 6, tick, 0, 320, false);
				tick = tick >= 5 ? tick : tick + 1;
				if (tick > 5) {
					screen.setClip(30, 41, (int) ((float) enemyUnit.stats[0] / enemyUnit.maxHp * tick * 3.0F), hpBarImage.getHeight());
					screen.drawImage(hpBarImage, 30, 41, GameUtil.anchor);
					screen.setClip(30, 51, (int) ((float) enemyUnit.stats[1] / enemyUnit.maxMp * tick * 3.0F), hpBarImage.getHeight());
					screen.drawImage(feritySymbolImage, 30, 51, GameUtil.anchor);
					screen.setClip(89, 265, (int) ((float) petUnit.stats[0] / petUnit.maxHp * tick * 3.0F), hpBarImage.getHeight());
					screen.drawImage(hpBarImage, 89, 265, GameUtil.anchor);
					screen.setClip(89, 275, (int) ((float) petUnit.stats[1] / petUnit.maxMp * tick * 3.0F), hpBarImage.getHeight());
					screen.drawImage(mpBarImage, 89, 275, GameUtil.anchor);
					GameUtil.resetClip(screen);
				}
			}
			break;

		case 1:
			drawPet(screen);
			drawEnemy(screen);
			paintHud(screen);
			break;

		case 2:
			drawEnemy(screen);
			paintHud(screen);
			break;

		case 3:
			drawEnemy(screen);
			drawPet(screen);
			paintAttack(screen, false);
			paintHud(screen);
			break;

		case UI_MENU_MOVE:
			drawEnemy(screen);
			drawPet(screen);
			paintHud(screen);
			break;

		case 5:
		case 8:
			drawEnemy(screen);
			drawPet(screen);
			paintHud(screen);
			break;

		case 6:
			drawEnemy(screen);
			drawPet(screen);
			paintDamage(screen);
			paintHud(screen);
			break;
		case 7:
			drawEnemy(screen);
			drawPet(screen);
			paintDamage(screen);
			paintHud(screen);
			break;
		case 9:
			drawEnemy(screen);
			drawPet(screen);
			paintAttack(screen, true);
			paintHud(screen);
			break;
		case UI_RESULT:
			paintResult(screen);
			break;
		case UI_MENU_BAG:
			drawEnemy(screen);
			drawPet(screen);
			paintHud(screen);
			break;
		case UI_TURN_START:
			drawEnemy(screen);
			paintHud(screen);
			paintThrow(screen);
			break;
		case 14:
			drawPet(screen);
			paintThrow(screen);
			paintHud(screen);
			break;
		case UI_MENU_SWITCH:
		case UI_SELECT_ROSTER:
			drawEnemy(screen);
			drawPet(screen);
			paintHud(screen);
			break;
		default:
			break;
		}

		// The result screen draws its own text, so the message line is skipped there.
		if (state != UI_RESULT) {
			paintMessage(screen);
		}
		
		// Tutorial tip box. The text starts below the screen and rises one pixel per frame, with
		// 20 pixels per line. Input unlocks after (lines + 3) * 20 frames, for example 120 frames
		// for a three-line tip.
		if (PetGameCanvas.inputLocked && hintIndex != -1) {
			PetGameCanvas.drawFrame(screen, 0x00, 245, 240, 75);
			screen.setClip(5, 250, 235, 65);
			for (int i = 0; i < tipLines.length; i++) {
				GameUtil.drawOutlinedString(screen, tipLines[i], 5, 320 - tipScroll + i * 20, 0, 0xffffff);
			}
			tipScroll++;
			if (tipScroll > (tipLines.length + 3) * 20) {
				PetGameCanvas.inputLocked = false;
			}
		}
	}

	/**
	 * Plays the throw. The thrower animates once, and from its fourth step on, the current phase
	 * runs. Each phase ends either by resetting animTimer and moving to the next phase or by
	 * changing the state. Before that step only the enemy is drawn.
	 */
	private void paintThrow(Graphics screen) {
		throwAnim.drawActionFrame(screen, 0x00, throwFrame, 20 + throwX, 320, false);
		short frameCount = throwAnim.actions[0x00].stepCount;
		throwFrame++;
		// Hold the last step; from here on the thrower slides left 10 pixels per frame.
		if (throwFrame > frameCount - 0x01) {
			throwFrame = frameCount - 0x01;
			throwX -= 0x0a;
		}
		if (throwFrame > 0x03) {
			// Bounce offsets used after the arc. While animTimer is 1 to 12, the sprite follows
			// velocityY, which grows by animTimer / 2 each frame (from -4: -4, -3, -2, 0, 2, ...),
			// so it rises and then falls. For 13 to 19 it moves by entries 1 to 4 of this table,
			// picked by (animTimer - 10) / 2.
			int[] bounce = { -0x0f, 0x0c, -0x09, 0x06, -0x03 };
			switch (phase) {
			case 0: {
				// After 19 rolling frames the landing effect takes over, and this frame ends the
				// roll.
				if (animTimer > 0x12) {
					velocityY = -0x04;
					animTimer = 0x00;
					phase = 0x01;
					return;
				}
				drawEnemy(screen);
				animTimer++;
				// The new pet rolls left one pixel per frame, starting from x 80.
				spriteX--;
				velocityY += (1 * animTimer) >> 0x01;
				spriteY = (animTimer <= 12) ? (spriteY + (velocityY / 2)) : (spriteY - bounce[(animTimer - 10) / 2 ]);
				rollAnim.drawActionFrame(screen, 0x00, spriteFrame, spriteX, spriteY, false);
				short rollFrames = rollAnim.actions[0x00].stepCount;
				spriteFrame = spriteFrame >= rollFrames - 0x01 ? 0 : (spriteFrame + 0x01);
				return;
			}

			case 1: {
				short effectFrames = effectAnim.actions[0x00].stepCount;
				effectAnim.drawActionFrame(screen, 0x00, spriteFrame, spriteX, spriteY, false);
				spriteFrame = spriteFrame > effectFrames - 0x01 ? (effectFrames - 0x01) : (spriteFrame + 0x01);
				if (spriteFrame > effectFrames - 0x01) {
					// After the landing effect: coming from the intro, the menu opens, with the
					// first tutorial tip if none has shown yet. Coming from a switch, the enemy
					// gets a free attack on the new pet.
					if (prevState != UI_SELECT_ROSTER && prevState != UI_MENU_SWITCH) {
						if (hintIndex == -1) {
							showTip();
						}
						setState(1);
					} else {
						if (tutorialScript != null) {
							cursorIndex = turnCounter++ % enemySkills.length;
						} else {
							cursorIndex = GameUtil.randomInt(enemySkills.length);
						}
						damage[0x00] = computeDamage(cursorIndex, true);
						damage[0x01] = 0;
						damage[0x03] = 0;
						resetDamage();
						messageLines = GameUtil.wrapText(buildMessage((byte) 0x02, true, true), 130, PetGameCanvas.smallFont);
						setState(9);
					}
					spriteX = 0x50;
					spriteY = 0xb4;
					return;
				}
				break;
			}

			case 2: {
				if (animTimer > 0x12) {
					velocityY = -0x04;
					animTimer = 0x00;
					phase = 0x03;
					return;
				}
				drawEnemy(screen);
				animTimer++;
				// The ball rolls right three pixels per frame toward the enemy.
				spriteX += 0x03;
				velocityY += (1 * animTimer) >> 0x01;
				spriteY = animTimer <= 12 ? (spriteY + (velocityY / 2)) : (spriteY - bounce[(animTimer - 10) / 2 ]);
				rollAnim.drawActionFrame(screen, 0x00, spriteFrame, spriteX, spriteY, false);
				short rollFrames = rollAnim.actions[0x00].stepCount;
				spriteFrame = spriteFrame >= rollFrames - 0x01 ? 0 : (spriteFrame + 0x01);
				return;
			}

			case 3:
				animTimer++;
				// The ball opening plays backwards from its last step, and at 0 the capture is
				// decided.
				if (ballFrame > 0x00) {
					ballAnim.drawActionFrame(screen, 0x00, ballFrame, spriteX, spriteY, false);
				}
				ballFrame--;
				if (ballFrame <= 0x00) {
					int caught;
					if (PetGameCanvas.petList.getCount() < 0x05) {
						// A capture needs fewer than five pets, a wild battle, and stats[9] minus
						// (ball id % 17) * 5 below maxHp * 100 / current HP. Then a randomInt draw
						// over that same difference must be even. Example: stats[9] 60 and item id
						// 18 give 60 - 5 = 55, and an enemy at 50 of 100 HP gives 200, so the
						// check passes and randomInt(55) must be even. Lower HP raises the right
						// side, and bait lowers stats[9].
						if (battleMode == BATTLE_MODE_WILD
								&& enemyUnit.stats[0x09] - PetGameCanvas.itemBag.idAt(itemList[cursorIndex]) % 17 * 5 < enemyUnit.maxHp * 100.0 / enemyUnit.stats[0x00]) {
							if (GameUtil.randomInt(enemyUnit.stats[0x09] - PetGameCanvas.itemBag.idAt(itemList[cursorIndex]) % 17 * 5) % 2 == 0) {
								// The caught enemy joins petList with its name. It is added after
								// the result arrays were sized, which advancePhase allows for.
								PetGameCanvas.petList.add(new Pet(enemyUnit.spriteId, enemyUnit.stats[0x09], enemyUnit.stats[0x0a], 0x00, enemyUnit.stats[0x0c]),false);
								Pet pet = PetGameCanvas.petList.get(PetGameCanvas.petList.getCount() - 0x01);
								pet.name = EnemyData.names[enemyUnit.spriteId];
								messageLines = GameUtil.splitLines("诱捕成功！");
								damage[0x02] = 0x03;
								caught = 0x01;
							} else {
								messageLines = GameUtil.splitLines("敌人精力旺盛,捕捉失败！");
								damage[0x02] = 0x03;
								caught = 0x00;
							}
						} else {
							messageLines = GameUtil.splitLines("敌人过于野蛮,捕捉失败！");
							damage[0x02] = 0x03;
							caught = 0x00;
						}
					} else {
						messageLines = GameUtil.splitLines("宠物队伍已满！");
						damage[0x02] = 0x03;
						caught = 0x00;
					}
					// A capture ends the battle; a failure gives the enemy a turn.
					if (caught != 0x00) {
						setState(UI_RESULT);
					} else {
						if (tutorialScript != null) {
							cursorIndex = turnCounter++ % enemySkills.length;
						} else {
							cursorIndex = GameUtil.randomInt(enemySkills.length);
						}
						damage[0x00] = computeDamage(cursorIndex, true);
						resetDamage();
						messageLines = GameUtil.wrapText(buildMessage((byte) 0x02, true, true), 130, PetGameCanvas.smallFont);
						setState(9);
					}
					spriteX = 0x50;
					spriteY = 0xb4;
				}
				break;
			default:
				break;
			}
			return;
		}
		if (throwFrame <= frameCount - 0x01) {
			drawEnemy(screen);
		}
	}
	
	/**
	 * Draws the HUD: the base and command buttons, the enemy's HP bar and numbers, the stats[9]
	 * bar scaled to 100, the enemy level and an icon picked by stats[7]. It then draws the pet's
	 * HP and MP bars with numbers, the enemy name and any open submenu. A bar is 58 pixels wide at
	 * full value; for example, 30 of 120 HP gives (30/120) * 58 = 14 pixels.
	 */
	private void paintHud(Graphics screen) {
		screen.setColor(0xffc6b2);
		GameUtil.resetClip(screen);
		uiAnims[0].drawActionFrame(screen, 0x00, 0x05, 0x00, 320, false);
		uiAnims[1].drawActionFrame(screen, menuCursor, tick, 0x00, 320, false);
		// tick counts up to 5 and stays there, so the button animation plays once after each
		// cursor move.
		int nextTick = 0;
		if (tick >= 0x05) {
			nextTick = tick;
		} else {
			nextTick = tick + 0x01;
		}
		tick = nextTick;
		GameUtil.resetClip(screen);
		screen.setColor(0x00);
		screen.setClip(0x2b, 0x2f,(int) (((float) enemyUnit.stats[0x00] / enemyUnit.maxHp) * 58.0F), hpBarImage.getHeight());
		screen.drawImage(hpBarImage, 0x2b, 0x2f, GameUtil.anchor);
		GameUtil.drawImageDigits(screen, numberImage, enemyUnit.stats[0x00] + "/" + enemyUnit.maxHp, 0x2b, 0x31, 0x05, 0x00);
		screen.setClip(0x00, 0x00, 240, 320);
		screen.setClip(0x30, 0x3b,(int) (enemyUnit.stats[0x09] * 58.0F / 100.0), hpBarImage.getHeight());
		screen.drawImage(feritySymbolImage, 0x30, 0x3b, GameUtil.anchor);
		GameUtil.drawImageDigits(screen, numberImage, enemyUnit.stats[0x0a] + "", 0x35, 0x3d, 0x05, 0x00);
		screen.setClip(0x0e, 0x25, 0x0a, 0x0d);
		// buffIcon is a strip of 10-pixel icons; shifting it left by 10 * stats[7] under a 10x13
		// clip shows one of them.
		screen.drawImage(buffIcon, 0x0e - 10 * enemyUnit.stats[0x07], 0x25, 0);
		screen.setClip(0x02, 0x10d,(int) (((float) petUnit.stats[0x00] / petUnit.maxHp) * 58.0F), hpBarImage.getHeight());
		screen.drawImage(hpBarImage, 0x02, 0x10d, GameUtil.anchor);
		GameUtil.drawImageDigits(screen, numberImage, petUnit.stats[0x00] + "/" + petUnit.maxHp, -1, 0x10f, 0x05, 0x00);
		screen.setClip(0x00, 0x00, 240, 320);
		screen.setClip(0x02, 0x118,(int) (((float) petUnit.stats[0x01] / petUnit.maxMp) * 58.0F), hpBarImage.getHeight());
		screen.drawImage(mpBarImage, 0x02, 0x118, GameUtil.anchor);
		GameUtil.drawImageDigits(screen, numberImage, petUnit.stats[0x01] + "/" + petUnit.maxMp, 0x02, 0x11a, 0x05, 0x00);
		screen.setClip(0x00, 0x00, 240, 320);
		GameUtil.drawOutlinedString(screen, enemyUnit.name, 0x1a, 0x16, -1, 0);
		screen.setColor(0xffc6b2);
		paintMenuPanel(screen);
	}

	/**
	 * Draws the open submenu (skills, bag items or party). The panel grows through four sizes over
	 * menuTick 0 to 5 and stays at 150x75 with its top at y 242, and entries appear only at step
	 * 5. Rows are 20 pixels tall with three visible, so the highlight sits at cursor % 3 and the
	 * list scrolls 60 pixels per page. For example, cursor 4 highlights the second row of the
	 * second page.
	 */
	private void paintMenuPanel(Graphics screen) {
		int panelTop = 0x00;
		int panelWidth = 0x00;
		int panelHeight = 0x00;
		switch (state) {
		case UI_MENU_MOVE: {
			if (menuTick <= 0x00) {
				panelWidth = 0x96;
				panelHeight = 0x1b;
				panelTop = 0x104;
			} else if (menuTick < 0x02 && menuTick >= 0x00) {
				panelWidth = 0x96;
				panelHeight = 0x42;
				panelTop = 0x104;
			} else if (menuTick < 0x04 && menuTick >= 0x02) {
				panelWidth = 0x96;
				panelHeight = 0x4f;
				panelTop = 0xfc;
			} else if (menuTick < 0x06 && menuTick >= 0x04) {
				panelWidth = 0x96;
				panelHeight = 0x4b;
				panelTop = 0xf2;
			}
			uiAnims[0].drawActionFrame(screen, 0x01, menuTick, 0x00, 320, false);
			int nextTick = 0x00;
			if (menuTick >= 0x05) {
				nextTick = menuTick;
			} else {
				nextTick = menuTick + 0x01;
			}
			menuTick = nextTick;
			if (menuTick == 0x05) {
				int listY = 0x00;
				screen.setClip(0x00, panelTop, panelWidth, 0x03 * PetGameCanvas.smallFont.getHeight());
				screen.setColor(0xffb503);
				screen.fillRoundRect(0x08, panelTop + (cursorIndex % 0x03) * 0x14, panelWidth - 0x18, 0x14, 0x0a, 0x0a);
				listY = panelTop - (cursorIndex / 0x03) * 0x03 * 0x14;
				screen.setColor(0x00);
				for (int i = 0; i < petSkills.length; i++) {
					if (petSkills[i] != null) {
						if (listY < 0xf2) {
							screen.setClip(0x09, listY + 0x05 + 60, 0x0a,0x0d);
							// The skill icon is picked from buffIcon by the skill's stats[1],
							// capped at 5.
							screen.drawImage(buffIcon, 0x08 - 10 * (petSkills[i].stats[0x01] < 0x05 ? petSkills[i].stats[0x01] : 0x05), listY + 0x05 + i * 0x14, 0);
						} else {
							screen.setClip(0x09, listY + 0x05 + i * 0x14, 0x0a, 0x0c);
							screen.drawImage(buffIcon, 0x08 - 10 * (petSkills[i].stats[0x01] < 0x05 ? petSkills[i].stats[0x01] : 0x05), listY + 0x05 + i * 0x14, 0);
						}
						screen.setClip(0x00, 0xf2, 0x96, 0x3c);
						screen.drawString(petSkills[i].name, 0x14, listY + i * 0x14, 0);
						// Skill cost, the same stats[3] that getSkillCost returns.
						screen.drawString(petSkills[i].stats[0x03] + "", 0x64, listY + i * 0x14, 0);
					}
				}
			}
			screen.setClip(0x00, 0x00, 240, 320);
			screen.setColor(0xeb5050);
			screen.fillRect(panelWidth + 0x00 - 0x0a, panelTop - 0x05, 0x05, panelHeight + 0x03);
			screen.setColor(0x8d0823);
			screen.drawRect(panelWidth + 0x00 - 0x0a, panelTop - 0x05, 0x05, panelHeight + 0x03);
			screen.setColor(0x2494fc);
			// The scroll-bar thumb is panelHeight / entries tall and sits at cursor times that
			// height. For example, four skills in the 75-pixel panel give an 18-pixel thumb,
			// placed 36 pixels down for cursor 2.
			screen.fillRect(panelWidth + 0x00 - 0x0c, panelTop - 0x03 + cursorIndex * (panelHeight / petSkills.length), 0x09, panelHeight / petSkills.length);
			screen.setColor(0x2494ff);
			screen.fillRect(panelWidth + 0x00 - 0x0a, panelTop - 0x05 + cursorIndex * (panelHeight / petSkills.length), 0x05, panelHeight / petSkills.length + 0x04);
			return;
		}

		case UI_MENU_BAG: {
			if (menuTick <= 0x00) {
				panelWidth = 0x96;
				panelHeight = 0x1b;
				panelTop = 0x104;
			} else if (menuTick < 0x02 && menuTick >= 0x00) {
				panelWidth = 0x96;
				panelHeight = 0x42;
				panelTop = 0x104;
			} else if (menuTick < 0x04 && menuTick >= 0x02) {
				panelWidth = 0x96;
				panelHeight = 0x4f;
				panelTop = 0xfc;
			} else if (menuTick < 0x06 && menuTick >= 0x04) {
				panelWidth = 0x96;
				panelHeight = 0x4b;
				panelTop = 0xf2;
			}
			uiAnims[0].drawActionFrame(screen, 0x01, menuTick, 0x00, 320, false);
			int nextTick = 0x00;
			if (menuTick >= 0x05) {
				nextTick = menuTick;
			} else {
				nextTick = menuTick + 0x01;
			}
			menuTick = nextTick;
			if (menuTick == 0x05) {
				screen.setClip(0x00, panelTop, panelWidth, 0x3c);
				screen.setColor(0xffb503);
				screen.fillRoundRect(0x08, panelTop + (cursorIndex % 0x03) * 0x14, panelWidth - 0x18, 0x14, 0x0a, 0x0a);
				int listY = panelTop - (cursorIndex / 0x03) * 0x03 * 0x14;
				// Item group per menu: capture (1) lists group 3, item (2) group 1 and bait (5)
				// group 2. These match the indicesOf calls in update.
				switch (menuMode) {
				case 1:
					PetGameCanvas.itemBag.draw(screen, 0x0a, listY, (byte) 3);
					break;
				case 2:
					PetGameCanvas.itemBag.draw(screen, 0x0a, listY, (byte) 1);
					break;
				case 5:
					PetGameCanvas.itemBag.draw(screen, 0x0a, listY, (byte) 2);
					break;
				default:
					break;
				}
			}
			screen.setClip(0x00, 0x00, 240, 320);
			screen.setColor(0xeb5050);
			screen.fillRect(panelWidth + 0x00 - 0x0a, panelTop - 0x05, 0x05, panelHeight + 0x03);
			screen.setColor(0x8d0823);
			screen.drawRect(panelWidth + 0x00 - 0x0a, panelTop - 0x05, 0x05, panelHeight + 0x03);
			// The thumb is drawn only when the category has items, so its division never has a
			// zero divisor.
			if (menuMode == 2) {
				if (PetGameCanvas.itemBag.indicesOf(0x01).length != 0) {
					screen.setColor(0x2494fc);
					screen.fillRect(panelWidth + 0x00 - 0x0c, panelTop - 0x03 + cursorIndex * (panelHeight / PetGameCanvas.itemBag.indicesOf(0x01).length), 0x09, panelHeight / petSkills.length);
					screen.setColor(0x2494ff);
					screen.fillRect(panelWidth + 0x00 - 0x0a, panelTop - 0x05 + cursorIndex * (panelHeight / PetGameCanvas.itemBag.indicesOf(0x01).length), 0x05, panelHeight / petSkills.length + 0x04);
					return;
				}
				break;
			}
			if (menuMode == 5) {
				if (PetGameCanvas.itemBag.indicesOf(0x02).length != 0) {
					screen.setColor(0x2494fc);
					screen.fillRect(panelWidth + 0x00 - 0x0c, panelTop - 0x03 + cursorIndex * (panelHeight / PetGameCanvas.itemBag.indicesOf(0x02).length), 0x09, panelHeight / petSkills.length);
					screen.setColor(0x2494ff);
					screen.fillRect(panelWidth + 0x00 - 0x0a, panelTop - 0x05 + cursorIndex * (panelHeight / PetGameCanvas.itemBag.indicesOf(0x02).length), 0x05, panelHeight / petSkills.length + 0x04);
					return;
				}
				break;
			}
			if (menuMode == 1 && PetGameCanvas.itemBag.indicesOf(0x03).length != 0) {
				screen.setColor(0x2494fc);
				screen.fillRect(panelWidth + 0x00 - 0x0c, panelTop - 0x03 + cursorIndex * (panelHeight / PetGameCanvas.itemBag.indicesOf(0x03).length), 0x09, panelHeight / petSkills.length);
				screen.setColor(0x2494ff);
				screen.fillRect(panelWidth + 0x00 - 0x0a, panelTop - 0x05 + cursorIndex * (panelHeight / PetGameCanvas.itemBag.indicesOf(0x03).length), 0x05, panelHeight / petSkills.length + 0x04);
				return;
			}
			break;
		}

		case UI_MENU_SWITCH:
		case UI_SELECT_ROSTER: {
			if (menuTick <= 0x00) {
				panelWidth = 0x96;
				panelHeight = 0x1b;
				panelTop = 0x104;
			} else if (menuTick < 0x02 && menuTick >= 0x00) {
				panelWidth = 0x96;
				panelHeight = 0x42;
				panelTop = 0x104;
			} else if (menuTick < 0x04 && menuTick >= 0x02) {
				panelWidth = 0x96;
				panelHeight = 0x4f;
				panelTop = 0xfc;
			} else if (menuTick < 0x06 && menuTick >= 0x04) {
				panelWidth = 0x96;
				panelHeight = 0x4b;
				panelTop = 0xf2;
			}
			uiAnims[0].drawActionFrame(screen, 0x01, menuTick, 0x00, 320, false);
			int nextTick = 0x00;
			if (menuTick >= 0x05) {
				nextTick = menuTick;
			} else {
				nextTick = menuTick + 0x01;
			}
			menuTick = nextTick;
			if (menuTick == 0x05) {
				screen.setClip(0x00, panelTop, panelWidth, 0x3c);
				screen.setColor(0xffb503);
				screen.fillRoundRect(0x08, panelTop + (petCursor % 0x03) * 0x14, panelWidth - 0x18, 0x14, 0x0a, 0x0a);
				// The party list scrolls by petCursor the same way the skill list uses
				// cursorIndex.
				paintPetList(screen, 0x0a, panelTop - (petCursor / 0x03) * 0x03 * 0x14);
			}
			screen.setClip(0x00, 0x00, 240, 320);
			screen.setColor(0xeb5050);
			screen.fillRect(panelWidth + 0x00 - 0x0a, panelTop - 0x05, 0x05, panelHeight + 0x03);
			screen.setColor(0x8d0823);
			screen.drawRect(panelWidth + 0x00 - 0x0a, panelTop - 0x05, 0x05, panelHeight + 0x03);
			// With a single pet there is nothing to switch to, so no scroll bar is drawn.
			if (PetGameCanvas.petList.getCount() - 0x01 != 0) {
				screen.setColor(0x2494fc);
				screen.fillRect(panelWidth + 0x00 - 0x0c, panelTop - 0x03 + cursorIndex * (panelHeight / (PetGameCanvas.petList.getCount() - 0x01)), 0x09, panelHeight / petSkills.length);
				screen.setColor(0x2494ff);
				screen.fillRect(panelWidth + 0x00 - 0x0a, panelTop - 0x05 + cursorIndex * (panelHeight / (PetGameCanvas.petList.getCount() - 0x01)), 0x05, panelHeight / petSkills.length + 0x04);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Advances the enemy's current action by one frame, looping to 0 after the last, and draws it.
	 * It then draws the shadow: a 75x17 clip under the unit shows one 17-pixel band of
	 * shadowImage, chosen by stats[8]. drawPet does the same for the pet.
	 */
	private void drawEnemy(Graphics screen) {
		short frameCount = enemyUnit.actionSprite.actions[enemyUnit.action].stepCount;
		enemyUnit.frame++;
		if (enemyUnit.frame > frameCount - 0x01) {
			enemyUnit.frame = 0;
		}
		enemyUnit.draw(screen);
		screen.setClip(enemyUnit.x - 0x1e, enemyUnit.y + 0x03, 0x4b, 0x11);
		screen.drawImage(shadowImage, enemyUnit.x - 0x24, enemyUnit.y + 0x14 - (4 - enemyUnit.stats[0x08]) * 0x11, 0x00);
		screen.setClip(0x00, 0x00, 0xf0, 0x140);
	}

	private void drawPet(Graphics screen) {
		short frameCount = petUnit.actionSprite.actions[petUnit.action].stepCount;
		petUnit.frame++;
		if (petUnit.frame > frameCount - 0x01) {
			petUnit.frame = 0;
		}
		petUnit.draw(screen);
		screen.setClip(petUnit.x - 0x1e, petUnit.y + 0x03, 0x4b, 0x11);
		screen.drawImage(shadowImage, petUnit.x - 0x24, petUnit.y + 0x14 - (4 - petUnit.stats[0x08]) * 0x11, 0x00);
		screen.setClip(0x00, 0x00, 0xf0, 0x140);
	}

	/**
	 * Lists the benched pets in partyOrder with name and level (stats[10]), 20 pixels per row.
	 * Rows whose index is past the end of petList are left out, and pets with no HP are drawn in
	 * white.
	 */
	private void paintPetList(Graphics screen, int col, int row) {
		screen.setColor(0x000000);
		for (int i = 0; i < partyOrder.length; i++) {
			if (PetGameCanvas.petList.getCount() > partyOrder[i]) {
				if (PetGameCanvas.petList.get(partyOrder[i]).stats[0x00] > 0x00) {
					screen.setColor(0x000000);
				} else {
					screen.setColor(-1);
				}
				screen.drawString(PetGameCanvas.petList.get(partyOrder[i]).name, 10, row + i * 0x14, 0);
				screen.drawString(PetGameCanvas.petList.get(partyOrder[i]).stats[0x0a] + "级", 90, row + i * 0x14, 0);
			}
		}
	}

	/**
	 * Plays one frame of the attacking skill's animation. When the animation wraps, it sets
	 * attackDone on the attacker, and tick() turns that into the damage state: 6 after the pet, 7
	 * after the enemy. Enemy skills are drawn over the pet, using action 1 when the skill sprite
	 * has more than two actions; pet skills are drawn over the enemy.
	 */
	private void paintAttack(Graphics screen, boolean byEnemy) {
		byte action = 0;
		short frameCount = 0;
		if (byEnemy) {
			action = enemySkills[cursorIndex].action;
			frameCount = enemySkills[cursorIndex].actionSprite.actions[action].stepCount;
			enemySkills[cursorIndex].frame++;
			if (enemySkills[cursorIndex].frame > frameCount - 0x01) {
				enemyUnit.attackDone = true;
				enemySkills[cursorIndex].frame = 0;
			}
			enemySkills[cursorIndex].drawFrame(screen, enemySkills[cursorIndex].actionSprite.actions.length - 0x02 > 0 ? 0x01: 0x00, petUnit.x, petUnit.y);
			return;
		}
		action = petSkills[cursorIndex].action;
		frameCount = petSkills[cursorIndex].actionSprite.actions[action].stepCount;
		petSkills[cursorIndex].frame++;
		// With message kind 5 (exhaustion), the pet's HP and MP shrink each frame. When this ends,
		// the battle goes to the result if no other pet can fight, and otherwise to forced pet
		// selection.
		if (pendingMsg == 0x05) {
			petUnit.stats[0x00] = petSkills[cursorIndex].frame > frameCount - 0x01 ? 0x00: petUnit.stats[0x00] - petUnit.stats[0x00] / (frameCount - 0x01);
			petUnit.stats[0x01] = petSkills[cursorIndex].frame > frameCount - 0x01 ? 0x00: petUnit.stats[0x01] - petUnit.stats[0x01] / (frameCount - 0x01);
			if (enemySkills[cursorIndex].frame > frameCount % 0x05 - 0x01) {
				petUnit.attackDone = true;
				petSkills[cursorIndex].frame = 0;
				if (allPetsDown()) {
					setState(UI_RESULT);
					return;
				}
				setState(UI_SELECT_ROSTER);
				return;
			}
		} else {
			if (petSkills[cursorIndex].frame > frameCount - 0x01) {
				petUnit.attackDone = true;
				petSkills[cursorIndex].frame = 0;
			}
			petSkills[cursorIndex].drawFrame(screen, 0x00, enemyUnit.x, enemyUnit.y);
		}
	}

	/**
	 * Animates and resolves a hit. In state 6 the numbers rise 2 pixels per frame, and the enemy
	 * jerks 4 pixels for four frames before it is recentered at x 150 on frame damage[2] / 2. Once
	 * frameCounter passes damage[2] and the message has finished, damage[0] is added to the
	 * enemy's HP, clamped at 0. The enemy then either falls or takes its turn. For example, after
	 * resetDamage it recenters on frame 5 and resolves from frame 11.
	 */
	private void paintDamage(Graphics screen) {
		frameCounter++;
		switch (state) {
		case 6: {
			int textX = enemyUnit.x - 0x41;
			int textY = enemyUnit.y - (frameCounter << 0x01);
			if (frameCounter <= 0x04) {
				if (enemyUnit.x < 0x96) {
					enemyUnit.x += 0x04;
				} else {
					enemyUnit.x -= 0x04;
				}
			} else if (frameCounter == damage[0x02] / 0x02) {
				enemyUnit.x = 0x96;
			}
			if (frameCounter > damage[0x02] && pendingMsg == -1) {
				enemyUnit.stats[0x00] = enemyUnit.stats[0x00] + damage[0x00] <= 0 ? 0 : (enemyUnit.stats[0x00] + damage[0x00]);
				if (enemyUnit.stats[0x00] <= 0) {
					// In a tutorial the enemy cannot fall unless hintIndex is 6; it is healed to
					// full and attacks instead.
					if (tutorialScript != null && hintIndex != 0x06) {
						enemyUnit.stats[0x00] = enemyUnit.maxHp;
						setState(9);
						if (tutorialScript != null) {
							cursorIndex = turnCounter++ % enemySkills.length;
						} else {
							cursorIndex = GameUtil.randomInt(enemySkills.length);
						}
						damage[0x00] = computeDamage(cursorIndex, true);
						resetDamage();
						messageLines = GameUtil.wrapText(buildMessage((byte) 0x02, true, true), 130, PetGameCanvas.smallFont);
						frameCounter = 0x00;
						return;
					}
					// Defeated: either the next trainer enemy comes in or the result screen
					// follows.
					nextEnemy();
					return;
				}
				// The enemy survived. It picks a skill (in rotation in a tutorial, at random
				// otherwise), its damage on the pet is computed, and its attack plays.
				setState(9);
				if (tutorialScript != null) {
					cursorIndex = turnCounter++ % enemySkills.length;
				} else {
					cursorIndex = GameUtil.randomInt(enemySkills.length);
				}
				damage[0x00] = computeDamage(cursorIndex, true);
				resetDamage();
				messageLines = GameUtil.wrapText(buildMessage((byte) 0x02, true, true), 130, PetGameCanvas.smallFont);
				frameCounter = 0x00;
				return;
			}
			// Bait: on each frame up to damage[2] + 1, damage[3] / damage[2] is added to stats[9],
			// or to HP once stats[9] is 0. For example, item id 25 gives damage[3] = -10 and
			// damage[2] = 5, so -2 per frame, up to six times while the message is still
			// scrolling.
			if (frameCounter <= damage[0x02] + 0x01 && menuMode == 0x05) {
				if (enemyUnit.stats[0x09] > 0x00) {
					enemyUnit.stats[0x09] = enemyUnit.stats[0x09] <= 0x00 ? 0x00: (enemyUnit.stats[0x09] + damage[0x03] / damage[0x02]);
				} else {
					enemyUnit.stats[0x00] = enemyUnit.stats[0x00] + damage[0x03] / damage[0x02];
				}
			}
			screen.setClip(0x00, 0x00, 240, 320);
			screen.setColor(-1);
			// Shows the non-zero entries 0, 1 and 3, but never the frame count in 2, with + in
			// front of positive values.
			for (int i = 0; i < 0x04; i++) {
				if (damage[i] != 0x00 && i != 0x02) {
					GameUtil.drawImageDigits(screen, hitImages[0x00], damage[i] > 0 ? ("+" + damage[i]) : ("" + damage[i]), textX, textY + (i % 0x02) * 0x1a, 0x14, 0x00);
				}
			}
			break;
		}

		// State 7, on the pet: the background shakes by 4 pixels for four frames. When it
		// resolves, enemy damage from state 9 is applied to HP, clamped at 0. A pet at 0 HP is
		// restored in a tutorial; otherwise the battle goes to the result if every other pet is
		// down, or to forced pet selection. After an enemy attack the menu reopens, and after an
		// item the enemy takes its turn.
		case 7: {
			int textX = petUnit.x;
			int textY = petUnit.y - (frameCounter << 0x01);
			if (frameCounter <= 0x04) {
				if (shakeOffset > 0) {
					shakeOffset -= 0x04;
				} else {
					shakeOffset += 0x04;
				}
			} else if (frameCounter == damage[0x02] / 0x02) {
				shakeOffset = 0;
			}
			if (frameCounter > damage[0x02] && pendingMsg == -1) {
				cursorIndex = 0x00;
				frameCounter = 0x00;
				if (prevState == 9) {
					petUnit.stats[0x00] = petUnit.stats[0x00] + damage[0x00] <= 0 ? 0x00 : (petUnit.stats[0x00] + damage[0x00]);
				}
				if (petUnit.stats[0x00] <= 0) {
					if (tutorialScript != null) {
						petUnit.stats[0x00] = petUnit.maxHp;
						setState(1);
						if (tutorialScript != null && hintIndex != 0x07) {
							showTip();
							return;
						}
						break;
					}
					if (allPetsDown()) {
						setState(UI_RESULT);
						return;
					}
					setState(UI_SELECT_ROSTER);
					return;
				}
				if (prevState == 9) {
					setState(1);
					if (tutorialScript != null && hintIndex != 0x07) {
						showTip();
						return;
					}
					break;
				}
				setState(9);
				if (tutorialScript != null) {
					cursorIndex = turnCounter++ % enemySkills.length;
				} else {
					cursorIndex = GameUtil.randomInt(enemySkills.length);
				}
				damage[0x00] = computeDamage(cursorIndex, true);
				damage[0x01] = 0x00;
				damage[0x03] = 0x00;
				resetDamage();
				messageLines = GameUtil.wrapText(buildMessage((byte) 0x02, true, true), 130, PetGameCanvas.smallFont);
				setState(9);
				return;
			}
			// Healing items apply on the first frame, each value capped at its maximum.
			if (frameCounter == 0x01 && pendingMsg == 0x03) {
				petUnit.stats[0x00] = petUnit.stats[0x00] + damage[0x00] >= petUnit.maxHp ? petUnit.maxHp : (petUnit.stats[0x00] + damage[0x00]);
				petUnit.stats[0x01] = petUnit.stats[0x01] + damage[0x01] >= petUnit.maxMp ? petUnit.maxMp : (petUnit.stats[0x01] + damage[0x01]);
			}
			screen.setClip(0x00, 0x00, 240, 320);
			screen.setColor(-1);
			// hitImages[0] draws the HP number and hitImages[1] the MP number.
			for (int i = 0; i < 0x02; i++) {
				if (damage[i] != 0x00) {
					GameUtil.drawImageDigits(screen, hitImages[i], damage[i] > 0 ? ("+" + damage[i]) : ("" + damage[i]), textX, textY + (i % 0x02) * 0x1a, 0x14, 0x00);
				}
			}
			return;
		}
		default:
			break;
		}
	}

	/**
	 * In the command menu, writes the label for menuCursor, or the enemy-change notice, on a
	 * one-line strip at y 295. While a message is pending, its lines scroll up through that
	 * 20-pixel window at y = 315 + i * 20 - msgScroll * 5 / lines / 2. msgScroll grows once per
	 * drawn line per frame. When it reaches 2 * (lines * 20 + 1) + 15, for example 97 for two
	 * lines, pendingMsg becomes -1.
	 */
	private void paintMessage(Graphics screen) {
		if (state == 1) {
			screen.setClip(0x04, 295, 0x96, 0x14);
			if (showEnemyChange) {
				GameUtil.drawOutlinedString(screen, "敌人更换" + enemyUnit.name, 0x04, 295, -1, 0);
			} else {
				switch(menuCursor) {
				case 0 :
					GameUtil.drawOutlinedString(screen, "技能选择", 0x04, 295, -1, 0);
					break;
				case 1 :
					GameUtil.drawOutlinedString(screen, "捕捉敌人", 0x04, 295, -1, 0);
					break;
				case 2 :
					GameUtil.drawOutlinedString(screen, "道具选择", 0x04, 295, -1, 0);
					break;
				case 3 :
					GameUtil.drawOutlinedString(screen, "脱离战斗", 0x04, 295, -1, 0);
					break;
				case 4:
					GameUtil.drawOutlinedString(screen, "更换宠物", 0x04, 295, -1, 0);
					break;
				case 5:
					GameUtil.drawOutlinedString(screen, "抛掷诱饵", 0x04, 295, -1, 0);
					break;
				default:
					break;
				}
			}
			screen.setClip(0x00, 0x00, 240, 320);
		}
		for (int i = 0; i < messageLines.length; i++) {
			if (messageLines[i] != null && pendingMsg != -1) {
				screen.setClip(0x04, 295, 0x96, 0x14);
				GameUtil.drawOutlinedString(screen, messageLines[i], 0x04, 315 + i * 0x14 - msgScroll * 0x05 / messageLines.length / 2, -1, 0);
				screen.setClip(0x00, 0x00, 240, 320);
				msgScroll++;
				if (msgScroll >= 0x02 * (messageLines.length * 0x14 + 0x01) + 0x0f) {
					pendingMsg = -1;
					msgScroll = 0;
				}
			}
		}
	}

	/**
	 * Draws the result step chosen by prevState and subState, then runs the fade-out. doneFlag
	 * gates advancePhase in update: once update uses it, about eleven frames pass here before it
	 * is set again, so each later step stays on screen at least that long.
	 */
	private void paintResult(Graphics screen) {
		if (!doneFlag) {
			frameCounter++;
			if (frameCounter > 10) { 
				frameCounter = 0;
				doneFlag = true;
			}
		}

		int index = 0;
		int alive = 0;
		StringBuffer summary = new StringBuffer();

		bgAnim.drawActionFrame(screen, 0, tick, 0x6e, 160, false);
		screen.setClip(0, 0, 240, 320);
		// The backdrop frame climbs to 7 and then alternates between 6 and 7.
		tick = tick > 0x06 ? (tick - 0x01) : (tick + 0x01);
		// Only a defeated enemy (6) or a capture (14) leads to the reward steps. Coming from the
		// menu (1), the escape text shows; coming from any other state, the party-down text shows.
		if (prevState != 0x06 && prevState != 0x0e) {
			tick = tick > 0x06 ? (tick - 0x01) : (tick + 0x01);
			screen.setClip(0x00, 0x00, 240, 320);
			if (prevState != 0x01) {
				GameUtil.drawOutlinedString(screen, "全员阵亡", 0x25, 0x55, -1, 0);
			} else {
				GameUtil.drawOutlinedString(screen, "逃跑成功", 0x25, 0x55, -1, 0);
			}
		} else if (subState == 0x00) {
			for (int i = 0; i < PetGameCanvas.petList.getCount(); i++) {
				Pet pet = PetGameCanvas.petList.get(i);
				if (pet.joinedBattle) {
					if (PetGameCanvas.petList.get(i).stats[0x00] > 0x00) {
						alive++;
					}
				}
			}
			// Gold line: 50 for wild battles, goldBonus for trainer battles with a prizeScript,
			// otherwise 0. Each living participant then gets 1 + computeScore(1, expBonus, enemy
			// level) / living participants, or 0 at the level cap from UnitTable.getStat(species,
			// 8). For example, a score of 30 split over two pets shows 16 each, the same amount
			// advancePhase grants.
			summary.append(new StringBuffer().append("获得").append(battleMode == BATTLE_MODE_WILD ? 50 : (prizeScript == null ? 0 : goldBonus)).append("元！").append('\n').toString());
			for (int i = 0; i < PetGameCanvas.petList.getCount(); i++) {
				Pet pet = PetGameCanvas.petList.get(i);
				if (pet.joinedBattle) {
					if (PetGameCanvas.petList.get(i).stats[0x00] > 0x00) {
						if (PetGameCanvas.petList.get(i).stats[0x0a] >= UnitTable.getStat(PetGameCanvas.petList.get(i).speciesId, (byte) 0x08)) {
							summary.append(PetGameCanvas.petList.get(i).name + "获得了0点经验。" + '\n');
						} else {
							summary.append(PetGameCanvas.petList.get(i).name + "获得了" + (1 + UnitTable.computeScore(0x01, expBonus, enemyUnit.stats[0x0a]) / alive) + "点经验。" + '\n');
						}
					}
				}
			}
			String[] lines = GameUtil.wrapText(summary.toString(), 130, PetGameCanvas.smallFont);
			screen.setClip(0x25, 0x55, 0xb4, 0xa0);
			for (int i = 0; i < lines.length; i++) {
				GameUtil.drawOutlinedString(screen, lines[i], 0x25, 0x55 + index * 0x14, -1, 0);
				index++;
			}
		} else if (subState == 0x01) {
			// Shows the first pet still flagged for a level-up, with its new level (or the cap
			// message) and stats 0 to 6.
			for (int i = 0; i < levelUpFlags.length; i++) {
				if (levelUpFlags[i]) {
					index = i;
					break;
				}
			}
			if (levelUpFlags[index]) {
				if (PetGameCanvas.petList.get(index).stats[0x0a] >= UnitTable.getStat(PetGameCanvas.petList.get(index).speciesId, (byte) 0x08)) {
					GameUtil.drawOutlinedString(screen, PetGameCanvas.petList.get(index).name + "升至满级了耶！", 0x25, 0x55, -1, 0);
				} else {
					GameUtil.drawOutlinedString(screen, PetGameCanvas.petList.get(index).name + "升至" + PetGameCanvas.petList.get(index).stats[0x0a] + "了耶！", 0x25, 0x55, -1, 0);
				}
				for (int i = 0; i < 0x07; i++) {
					GameUtil.drawOutlinedString(screen, statNames[i] + "→" + PetGameCanvas.petList.get(index).stats[i], 0x25, 0x55 + (i + 0x01) * 0x14, -1, 0);
				}
			}
		} else if (subState == 0x02) {
			for (int i = 0; i < evolvedFlags.length; i++) {
				if (evolvedFlags[i]) {
					index = i;
					break;
				}
			}
			if (evolvedFlags[index]) {
				GameUtil.drawOutlinedString(screen, PetGameCanvas.petList.get(index).name + "进化了耶！", 0x25, 0x55, -1, 0);
				for (int i = 0; i < 0x07; i++) {
					GameUtil.drawOutlinedString(screen, statNames[i] + "→" + PetGameCanvas.petList.get(index).stats[i], 0x25, 0x55 + (i + 0x01) * 0x14, -1, 0);
				}
			}
		} else if (subState == 0x03) {
			// New skill: when the pet's slots are full, its current skills are listed, and the one
			// at cursorIndex is drawn again in red as the one to replace.
			for (int i = 0; i < pendingSkill.length; i++) {
				if (pendingSkill[i] != -1) {
					index = i;
					break;
				}
			}
			if (pendingSkill[index] != -1) {
				String[] entries;
				if (skillSlotsFull[index]) {
					entries = GameUtil.wrapWords(PetGameCanvas.petList.get(index).name + "领悟新技能了耶！技能已满,请选择技能替换" + Monster.names[pendingSkill[index]], 0x8c, PetGameCanvas.smallFont);
				} else {
					entries = GameUtil.wrapWords(PetGameCanvas.petList.get(index).name + "领悟新技能了耶！", 0x8c, PetGameCanvas.smallFont);
				}
				int longest = 0x00;
				for (int i = 0; i < entries.length; i++) {
					if (longest < entries[i].length()) {
						longest = entries[i].length();
					}
					GameUtil.drawOutlinedString(screen, entries[i], 0x25, 0x55 + i * 0x14, -1, 0);
				}
				if (skillSlotsFull[index]) {
					for (int i = 0; i < PetGameCanvas.petList.get(index).slots.length; i++) {
						GameUtil.drawOutlinedString(screen, Monster.names[PetGameCanvas.petList.get(index).slots[i]], 0x25, 0x57 + (i + entries.length) * 0x14, -1, 0);
						if (i == cursorIndex) {
							GameUtil.drawOutlinedString(screen, Monster.names[PetGameCanvas.petList.get(index).slots[i]], 0x25, 0x57 + (i + entries.length) * 0x14, -65536, 0);
						}
					}
				}
			}
		}
		// Fade-out: fadeProgress grows by 15 per frame with the same bar pattern as the fade-in,
		// and at 255 the battle is released. subState -1 goes to screen 19 with its end image. Any
		// other ending adds 50 money in a wild battle, or the trainer's prize when prizeScript is
		// set, and returns to screen 10.
		if (canvas.battleTransition == 2) {
			canvas.fadeProgress += 0x0f;
			screen.setColor(0x000000);
			for (int i = 0; i < 160; i += 2) {
				screen.fillRect(0x00, i << 0x01, canvas.fadeProgress, 2);
			}
			for (int i = 1; i < 160; i += 2) {
				screen.fillRect(240 - canvas.fadeProgress, i << 0x01, canvas.fadeProgress, 2);
			}
			if (canvas.fadeProgress >= 255) {
				canvas.battleTransition = 4;
				if (subState != -1) {
					if (battleMode != BATTLE_MODE_WILD) {
						if (prizeScript != null) {
							canvas.money += goldBonus;
							PetGameCanvas.itemBag.addItem(prizeItem, 1);
							canvas.scriptRunner.loadScript(prizeScript);
						}
					} else {
						canvas.money += 50;
					}
					release();
					PetGameCanvas.screenId = 10;
					return;
				}
				release();
				PetGameCanvas.screenId = 19;
				PetGameCanvas.endImage = PetGameCanvas.loadImage("sw001", 0x03, null);
			}
		}
	}

	/**
	 * Handles keys for the current state. It does nothing while a tip is scrolling, and in a
	 * tutorial it first shows the tip due at 0, 2 or 4. Menu choices set menuMode and the cursors,
	 * spend items and MP, and pick between the player's action and the enemy's turn. The result
	 * screen is advanced through advancePhase whenever doneFlag is set.
	 */
	final void update() {
		if (PetGameCanvas.inputLocked) {
			return;
		}
		if (tutorialScript != null && (hintIndex == 0 || hintIndex == 2 || hintIndex == 4)) {
			showTip();
			return;
		}
		switch (state) {
		case 1:
			if (showEnemyChange) {
				showEnemyChange = false;
			}
			// Up and down wrap over the six commands. In a tutorial the move is undone unless
			// hintIndex is 8, so the cursor stays where showTip put it.
			if (PetGameCanvas.isUpPressed()) {
				tick = 0x00;
				menuCursor--;
				if (tutorialScript != null && hintIndex != 0x08) {
					menuCursor++;
				}
				if (menuCursor < 0x00) {
					menuCursor = 0x05;
				}
			}
			if (PetGameCanvas.isDownPressed()) {
				tick = 0x00;
				menuCursor++;
				if (tutorialScript != null && hintIndex != 0x08) {
					menuCursor--;
				}
				if (menuCursor > 0x05) {
					menuCursor = 0x00;
				}
			}
			if (PetGameCanvas.isConfirmPressed()) {
				tick = 0x00;
				switch (menuCursor) {
				case 0 :
					menuMode = 0;
					setState(UI_MENU_MOVE);
					break;
				case 1:
					menuMode = 1;
					// prepareThrow sees state 1 here, so it arms phase 2 and sets UI_TURN_START,
					// which the next line replaces. The armed phase plays once a ball is chosen
					// and state 14 draws paintThrow.
					prepareThrow();
					setState(UI_MENU_BAG);
					itemList = PetGameCanvas.itemBag.indicesOf(0x03);
					break;

				case 2:
					petCursor = 0x00;
					cursorIndex = 0x00;
					menuMode = 2;
					setState(UI_MENU_BAG);
					itemList = PetGameCanvas.itemBag.indicesOf(0x01);
					break;
				case 3:
					menuMode = 0x03;
					// In a wild battle, escape succeeds when randomInt(100) is below 15, and a
					// failed attempt gives the enemy a turn. In a trainer battle only the tutorial
					// can leave; otherwise choosing escape gives the enemy a turn.
					if (battleMode != BATTLE_MODE_TRAINER) {
						if (GameUtil.randomInt(100) < 15) {
							setState(UI_RESULT);
							break;
						}
						if (tutorialScript != null) {
							cursorIndex = turnCounter++ % enemySkills.length;
						} else {
							cursorIndex = GameUtil.randomInt(enemySkills.length);
						}
						damage[0x00] = computeDamage(cursorIndex, true);
						damage[0x01] = 0x00;
						damage[0x03] = 0x00;
						resetDamage();
						messageLines = GameUtil.wrapText(buildMessage((byte) 0x02, true, true), 130, PetGameCanvas.smallFont);
						setState(9);
						break;
					}
					if (tutorialScript != null) {
						setState(UI_RESULT);
						break;
					}
					cursorIndex = GameUtil.randomInt(enemySkills.length);
					damage[0x00] = computeDamage(cursorIndex, true);
					damage[0x01] = 0x00;
					damage[0x03] = 0x00;
					resetDamage();
					messageLines = GameUtil.wrapText(buildMessage((byte) 0x02, true, true), 130, PetGameCanvas.smallFont);
					setState(9);
					break;
				case 4:
					petCursor = 0x00;
					cursorIndex = 0x00;
					menuMode = 4;
					setState(UI_MENU_SWITCH);
					break;
				case 5:
					menuMode = 0x05;
					setState(UI_MENU_BAG);
					itemList = PetGameCanvas.itemBag.indicesOf(0x02);
					break;
				default:
					break;
				}
			}
			return;
		case 2:
			return;
		case UI_MENU_MOVE :
			// Left and right wrap over all skill slots, including empty ones, which confirm
			// ignores.
			if (PetGameCanvas.isLeftPressed()) {
				cursorIndex = --cursorIndex < 0x00 ? (petSkills.length - 0x01) : cursorIndex;
			}
			if (PetGameCanvas.isRightPressed()) {
				cursorIndex = ++cursorIndex > petSkills.length - 0x01 ? 0x00: cursorIndex;
			}
			if (PetGameCanvas.isConfirmPressed()) {
				if (petSkills[cursorIndex] == null) {
					return;
				}
				// Skill cost is paid from MP, and any shortfall comes from HP. For example, cost
				// 12 with MP 5 and HP 20 leaves HP 13 and MP 0. If HP would reach 0 or less, both
				// drop to 0 and the enemy attacks instead of the skill being used.
				if (getSkillCost(cursorIndex) > petUnit.stats[0x01]) {
					if (petUnit.stats[0x00] - (getSkillCost(cursorIndex) - petUnit.stats[0x01]) <= 0) {
						messageLines = GameUtil.wrapText(buildMessage((byte) 0x05, false, false), 130, PetGameCanvas.smallFont);
						petUnit.stats[0x00] = 0x00;
						petUnit.stats[0x01] = 0x00;

						if (tutorialScript != null) {
							cursorIndex = turnCounter++ % enemySkills.length;
						} else {
							cursorIndex = GameUtil.randomInt(enemySkills.length);
						}
						damage[0x00] = computeDamage(cursorIndex, true);
						damage[0x01] = 0x00;
						damage[0x03] = 0x00;
						resetDamage();
						messageLines = GameUtil.wrapText(buildMessage((byte) 0x02, true, true), 104, PetGameCanvas.smallFont);
						setState(9);
						return;
					} else {
						petUnit.stats[0x00] -= getSkillCost(cursorIndex) - petUnit.stats[0x01];
						petUnit.stats[0x01] = 0x00;
						damage[0x00] = computeDamage(cursorIndex, false);
						resetDamage();
						messageLines = GameUtil.wrapText(buildMessage((byte) 0x02, false, true), 130, PetGameCanvas.smallFont);
						frameCounter = 0x00;
					}
				} else {
					petUnit.stats[0x01] -= getSkillCost(cursorIndex);
					damage[0x00] = computeDamage(cursorIndex, false);
					resetDamage();
					messageLines = GameUtil.wrapText(buildMessage((byte) 0x02, false, true), 130, PetGameCanvas.smallFont);
					frameCounter = 0x00;
				}
				// State 3 plays the pet's skill, and tick() moves on to 6 when it finishes.
				setState(3);
			}
			if (PetGameCanvas.isBackPressed()) {
				cursorIndex = 0x00;
				menuTick = 0x00;
				setState(1);
			}
			return;
		case UI_RESULT:
			if (doneFlag) {
				doneFlag = false;
				advancePhase();
				return;
			}
			break;
		case UI_MENU_BAG:
			if (PetGameCanvas.isLeftPressed()) {
				cursorIndex = --cursorIndex < 0x00 ? itemList.length - 0x01: cursorIndex;
			}
			if (PetGameCanvas.isRightPressed()) {
				cursorIndex = ++cursorIndex > itemList.length - 0x01 ? 0x00: cursorIndex;
			}
			if (PetGameCanvas.isConfirmPressed()) {
				// Confirm does nothing when the category is empty or the item fails the attribute
				// check for the open menu.
				if (itemList.length <= 0x00) {
					return;
				}
				switch (menuMode) {
				case 1:
					// A capture needs attribute 1 equal to 3 and attribute 2 equal to 7. The ball
					// is used up, and state 14 plays the throw prepared when the menu opened.
					if (PetGameCanvas.itemBag.attributeAt(itemList[cursorIndex], 0x01) == 0x03 && PetGameCanvas.itemBag.attributeAt(itemList[cursorIndex], 0x02) == 0x07) {
						damage[0x00] = 0;
						damage[0x01] = 0;
						damage[0x02] = 4;
						damage[0x03] = 0;
						messageLines = GameUtil.wrapText(buildMessage((byte) 0x03, false, false), 130,PetGameCanvas.smallFont);
						frameCounter = 0x00;
						msgScroll = 0x00;
						PetGameCanvas.itemBag.useOne(itemList[cursorIndex]);
						setState(14);
					}
					break;
				case 2:
					// Healing item: attributes 4 and 5 are the HP and MP restored, applied in
					// state 7 on its first frame.
					if (PetGameCanvas.itemBag.attributeAt(itemList[cursorIndex], 0x01) == 0x02) {
						messageLines = GameUtil.wrapText(buildMessage((byte) 0x03, false, false), 130,PetGameCanvas.smallFont);
						damage[0x00] = PetGameCanvas.itemBag.attributeAt(itemList[cursorIndex], 0x04);
						damage[0x01] = PetGameCanvas.itemBag.attributeAt(itemList[cursorIndex], 0x05);
						damage[0x02] = 5;
						damage[0x03] = 0x00;
						frameCounter = 0x00;
						msgScroll = 0x00;
						PetGameCanvas.itemBag.useOne(itemList[cursorIndex]);
						setState(7);
					}
					break;
				case 5:
					// Bait needs attribute 1 equal to 3 and attribute 2 equal to 8. Its strength
					// follows the item id: -(5 + (id - 24) * 5), so id 26 gives -15, spread over
					// five frames in state 6.
					if (PetGameCanvas.itemBag.attributeAt(itemList[cursorIndex], 0x01) == 0x03 && PetGameCanvas.itemBag.attributeAt(itemList[cursorIndex], 0x02) == 0x08) {
						messageLines = GameUtil.wrapText(buildMessage((byte) 0x03, false, false), 130,PetGameCanvas.smallFont);
						damage[0x00] = 0;
						damage[0x01] = 0;
						damage[0x02] = 5;
						damage[0x03] = -(5 + (PetGameCanvas.itemBag.idAt(itemList[cursorIndex]) - 24) * 5);
						frameCounter = 0x00;
						msgScroll = 0x00;
						PetGameCanvas.itemBag.useOne(itemList[cursorIndex]);
						setState(6);
					}
					break;
				default:
					break;
				}
			}
			if (PetGameCanvas.isBackPressed()) {
				menuTick = 0x00;
				cursorIndex = 0x00;
				setState(1);
			}
			return;
		case UI_MENU_SWITCH:
		case UI_SELECT_ROSTER:
			// The switch list holds count - 1 benched pets, so the cursor wraps over 0..count - 2.
			if (PetGameCanvas.isLeftPressed()) {
				petCursor = --petCursor < 0x00 ? (PetGameCanvas.petList.getCount() - 0x02) : petCursor;
			}
			if (PetGameCanvas.isRightPressed()) {
				petCursor = ++petCursor > PetGameCanvas.petList.getCount() - 0x02 ? 0x00: petCursor;
			}
			// Only a pet with HP can be sent out, and not when the party has a single pet.
			if (PetGameCanvas.isConfirmPressed() && petCursor < PetGameCanvas.petList.getCount() && PetGameCanvas.petList.getCount() != 0x01) {
				if (PetGameCanvas.petList.get(partyOrder[petCursor]).stats[0x00] <= 0x00) {
					return;
				}
				swapLeader(petCursor);
			}
			if (PetGameCanvas.isBackPressed()) {
				// Back cannot cancel forced selection; instead the first living benched pet is
				// sent out.
				if (state == UI_SELECT_ROSTER) {
					for (int i = 0; i < PetGameCanvas.petList.getCount(); i++) {
						if (PetGameCanvas.petList.get(partyOrder[i]).stats[0x00] > 0x00) {
							petCursor = i;
							break;
						}
					}
					swapLeader(petCursor);
					menuTick = 0x00;
					petCursor = 0x00;
					return;
				}
				menuTick = 0x00;
				petCursor = 0x00;
				setState(1);
			}
			break;
		default:
			break;
		}
	}

	/** Steps through the result screens: experience, level-ups, evolutions and learned skills. */
	private void advancePhase() {
		// Escape (prevState 1) and state 7 fade straight out, and subState -1 tells paintResult to
		// skip the rewards.
		if (prevState != 6 && prevState != 14) {
			if (prevState == 7) {
				subState = -1;
				canvas.battleTransition = 2;
				return;
			}
			if (prevState == 1) {
				subState = 4;
				canvas.battleTransition = 2;
			}
		} else if (subState == 0) {
			// Experience step. The leader's battle stats are copied back first. Then every living
			// participant gets the share shown in the summary and is checked for a level-up, an
			// evolution and a new skill. After a capture, the last pet in the list, the caught
			// one, is left out.
			int alive = 0;
			for (int i = 0; i < petUnit.stats.length; i++) {
				PetGameCanvas.petList.get(petSlot).stats[i] = petUnit.stats[i];
			}
			for (int i = 0; i < (prevState == 14 ? PetGameCanvas.petList.getCount() - 1 : PetGameCanvas.petList.getCount()); i++) {
				if (PetGameCanvas.petList.get(i).joinedBattle && PetGameCanvas.petList.get(i).stats[0] > 0) {
					alive++;
				}
			}
			for (int i = 0; i < (prevState == 14 ? PetGameCanvas.petList.getCount() - 1 : PetGameCanvas.petList.getCount()); i++) {
				if (PetGameCanvas.petList.get(i).joinedBattle && PetGameCanvas.petList.get(i).stats[0] > 0) {
					PetGameCanvas.petList.get(i).stats[11] = PetGameCanvas.petList.get(i).stats[11] + 1 + UnitTable.computeScore(1, expBonus, enemyUnit.stats[10]) / alive;
					int oldLevel = PetGameCanvas.petList.get(i).stats[10];
					PetGameCanvas.petList.get(i).joinedBattle = false;
					if (UnitTable.checkLevelUp(i)) {
						outcomeCounts[0]++;
						levelUpFlags[i] = true;
					} else {
						levelUpFlags[i] = false;
					}
					// An evolution replaces the level-up screen for that pet.
					if (UnitTable.checkEvolve(i)) {
						evolvedFlags[i] = true;
						levelUpFlags[i] = false;
						outcomeCounts[0]--;
						outcomeCounts[1]++;
					} else {
						evolvedFlags[i] = false;
					}
					// A new skill is queued, and skillSlotsFull records whether four slots are
					// already in use.
					if (UnitTable.newSkill(PetGameCanvas.petList.get(i).speciesId, oldLevel, PetGameCanvas.petList.get(i).stats[10]) != -1) {
						pendingSkill[i] = UnitTable.newSkill(PetGameCanvas.petList.get(i).speciesId, oldLevel, PetGameCanvas.petList.get(i).stats[10]);
						outcomeCounts[2]++;
						int used = 0;
						for (int j = 0; j < PetGameCanvas.petList.get(i).slots.length; j++) {
							if (PetGameCanvas.petList.get(i).slots[j] != -1) {
								used++;
							}
						}
						if (used >= 4) {
							skillSlotsFull[i] = true;
							continue;
						}
						skillSlotsFull[i] = false;
						continue;
					}
					pendingSkill[i] = -1;
					skillSlotsFull[i] = false;
					continue;
				}
				evolvedFlags[i] = false;
				levelUpFlags[i] = false;
				pendingSkill[i] = -1;
				skillSlotsFull[i] = false;
				PetGameCanvas.petList.get(i).joinedBattle = false;
			}
			// Next step: level-ups first, else evolutions, else fade out.
			if (outcomeCounts[0] != 0) {
				subState = 1;
				return;
			}
			if (outcomeCounts[1] != 0) {
				subState = 2;
			} else {
				subState = 4;
				canvas.battleTransition = 2;
			}
		} else {
			// Clears one level-up per call. After the last one, new skills come before evolutions.
			if (subState == 1) {
				for (int i = 0; i < levelUpFlags.length; i++) {
					if (levelUpFlags[i]) {
						outcomeCounts[0]--;
						levelUpFlags[i] = false;
						break;
					}
				}
				if (outcomeCounts[0] <= 0) {
					if (outcomeCounts[2] <= 0) {
						if (outcomeCounts[1] != 0) {
							subState = 2;
							return;
						}
						subState = 4;
						canvas.battleTransition = 2;
						return;
					}
					subState = 3;
					return;
				}
				return;
			}
			if (subState == 2) {
				int i = 0;
				while (i < evolvedFlags.length) {
					if (!evolvedFlags[i]) {
						i++;
						continue;
					}
					Pet pet = PetGameCanvas.petList.get(i);
					// An evolved pet relearns up to four skills for its species and level.
					pet.slots = UnitTable.learnedSkills(PetGameCanvas.petList.get(i).speciesId, PetGameCanvas.petList.get(i).stats[10], (byte) 0, 4);
					outcomeCounts[1]--;
					evolvedFlags[i] = false;
					break;
				}
				if (outcomeCounts[1] <= 0) {
					subState = 4;
					canvas.battleTransition = 2;
					return;
				}
				return;
			}
			if (subState == 3) {
				int i = 0;
				while (i < pendingSkill.length) {
					if (pendingSkill[i] == -1) {
						i++;
						continue;
					}
					if (!skillSlotsFull[i]) {
						// free slot available: append the new skill
						int[] slots = new int[PetGameCanvas.petList.get(i).slots.length + 1];
						for (int j = 0; j < PetGameCanvas.petList.get(i).slots.length; j++) {
							slots[j] = PetGameCanvas.petList.get(i).slots[j];
						}
						// The copy is one slot longer and ends in -1, so the new skill takes the
						// first -1 slot, which may be an earlier empty one.
						slots[PetGameCanvas.petList.get(i).slots.length] = -1;
						for (int j = 0; j < slots.length; j++) {
							if (slots[j] == -1) {
								slots[j] = pendingSkill[i];
								outcomeCounts[2]--;
								pendingSkill[i] = -1;
								break;
							}
						}
						PetGameCanvas.petList.get(i).slots = slots;
						break;
					}
					// all slots used: the player picks one to replace or cancels
					if (PetGameCanvas.isLeftPressed()) {
						// Left and right move cursorIndex over the pet's slots. Back drops the new
						// skill, and confirm writes it over the selected slot.
						cursorIndex = --cursorIndex < 0 ? PetGameCanvas.petList.get(i).slots.length - 1 : cursorIndex;
					} else if (PetGameCanvas.isRightPressed()) {
						cursorIndex = ++cursorIndex > PetGameCanvas.petList.get(i).slots.length - 1 ? 0 : cursorIndex;
					} else if (PetGameCanvas.isBackPressed()) {
						skillSlotsFull[i] = false;
						outcomeCounts[2]--;
						pendingSkill[i] = -1;
					} else if (PetGameCanvas.isConfirmPressed()) {
						PetGameCanvas.petList.get(i).slots[cursorIndex] = pendingSkill[i];
						skillSlotsFull[i] = false;
						outcomeCounts[2]--;
						pendingSkill[i] = -1;
					}
					break;
				}
				if (outcomeCounts[2] <= 0) {
					if (outcomeCounts[1] != 0) {
						subState = 2;
						return;
					}
					subState = 4;
					canvas.battleTransition = 2;
					return;
				}
				return;
			}
		}
	}

	/**
	 * Frees the battle's sprites and images and resets the per-battle fields and counters. A
	 * beaten trainer gets mode 4, is unlocked, gets a finish time and is added to
	 * defeatedTrainers. It then clears the image cache, asks for a map redraw, sets
	 * ScriptRunner.state to 3 and switches back to music track 1. init and setTrainer must run
	 * again before the next battle.
	 */
	private void release() {
		throwAnim.images = null;
		rollAnim.images = null;
		ballAnim.images = null;
		ballAnim = null;
		effectAnim.images = null;
		effectAnim = null;
		throwAnim = null;
		rollAnim = null;
		GameUtil.collectGarbage();
		uiAnims[0].images = null;
		uiAnims[0] = null;
		uiAnims = null;
		bgAnim.images = null;
		bgAnim = null;
		shadowImage = null;
		hpBarImage = null;
		mpBarImage = null;
		feritySymbolImage = null;
		buffIcon = null;
		petUnit.release();
		for (int i = 0; i < petSkills.length; i++) {
			if (petSkills[i] != null) {
				petSkills[i].release();
			}
		}
		petSkills = null;
		numberImage = null;
		hitImages = null;
		GameUtil.collectGarbage();
		if (enemySkills != null) {
			for (int i = 0; i < enemySkills.length; i++) {
				if (enemySkills[i] != null) {
					enemySkills[i].release();
				}
			}
			enemySkills = null;
		}
		tutorialScript = null;
		bgImage = null;
		prizeScript = null;
		ready = false;
		expBonus = 0;
		enemiesLeft = 0;
		canvas.battleTransition = 4;
		levelUpFlags = null;
		evolvedFlags = null;
		partyOrder = null;
		pendingSkill = null;
		skillSlotsFull = null;
		subState = 0;
		petSlot = 0;
		frameCounter = 0;
		menuTick = 0;
		tick = 0;
		menuCursor = 0;
		damage[0] = 0;
		damage[1] = 0;
		damage[2] = 0;
		GameUtil.collectGarbage();
		enemyUnit = null;
		if (canvas.trainerBattle) {
			canvas.trainerBattle = false;
			if (trainer != null) {
				trainer.mode = 4;
				trainer.locked = false;
				trainer.finishTime = System.currentTimeMillis();
				PetGameCanvas.defeatedTrainers.addElement(trainer);
			}
		}
		PetGameCanvas.imageCache.clear();
		canvas.mapView.needsRedraw = true;
		ScriptRunner.state = 3;
		PetGameCanvas.playMusic(1, PetGameCanvas.volumeSteps[PetGameCanvas.volumeLevel]);
		try {
			Thread.sleep(1L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		GameUtil.collectGarbage();
	}

	/**
	 * A negative row or column returns -1; any other index reads skillTable directly.
	 */
	static int skillValue(int row, int col) {
		if (row >= 0 && col >= 0) {
			return skillTable[row][col];
		}
		return -1;
	}

	/**
	 * MP cost of a pet skill, its stats[3].
	 */
	private int getSkillCost(int index) {
		return petSkills[index].stats[3];
	}

	/**
	 * Default hit: a 10-frame display with no bait change.
	 */
	private static void resetDamage() {
		damage[2] = 10;
		damage[3] = 0;
	}

	/**
	 * Computes the HP change one side's skill causes. Skills with stats[1] below 6 use the
	 * attacker's stats[4] against the defender's stats[5]; others use stats[2] against stats[3].
	 * raw = power / 4 + attack / 2 - defence / 4, and base = raw + raw / 16 + randomInt(10) + 1.
	 * UnitTable.calcDamage then combines the skill's stats[1], base, the defender's stats[7] and
	 * the attacker's stats[8]. For example, power 40, attack 30 and defence 20 give raw 20 and
	 * base 22 plus the random part.
	 */
	private int computeDamage(int index, boolean byEnemy) {
		int result;
		if (byEnemy) {
			int power = enemySkills[index].stats[2];
			int base;
			if (enemySkills[index].stats[1] < 6) {
				int guard = petUnit.stats[5];
				int raw;
				base = (raw = power / 4 + enemyUnit.stats[4] / 2 - guard / 4) + raw / 16 + GameUtil.randomInt(10) + 1;
			} else {
				int guard = petUnit.stats[3];
				int raw;
				base = (raw = power / 4 + enemyUnit.stats[2] / 2 - guard / 4) + raw / 16 + GameUtil.randomInt(10) + 1;
			}
			result = UnitTable.calcDamage(enemySkills[index].stats[1], base, petUnit.stats[7], enemyUnit.stats[8]);
		} else {
			int power = petSkills[index].stats[2];
			int base;
			if (petSkills[index].stats[1] < 6) {
				int guard = enemyUnit.stats[5];
				int raw;
				base = (raw = power / 4 + (petUnit.stats[4] / 2 - guard / 4)) + raw / 16 + GameUtil.randomInt(10) + 1;
			} else {
				int guard = enemyUnit.stats[3];
				int raw;
				base = (raw = power / 4 + petUnit.stats[2] / 2 - guard / 4) + raw / 16 + GameUtil.randomInt(10) + 1;
			}
			result = UnitTable.calcDamage(petSkills[index].stats[1], base, enemyUnit.stats[7], petUnit.stats[8]);
		}
		// The result is always a negative HP change in steps of 10. Zero or positive becomes -10,
		// and -37 truncates toward zero to -30.
		if (result >= 0) {
			return -10;
		}
		return result / 10 * 10;
	}

	/**
	 * The only writer of state. It always keeps the previous value, which many later branches
	 * read.
	 */
	private static void setState(int newState) {
		prevState = state;
		state = newState;
	}

	/**
	 * Ends the battle from outside. It releases the battle, and if the NPC at canvas.npcIndex is
	 * marked inBattle, that NPC finishes its battle facing the player's direction. It then sets
	 * ScriptRunner.state to 5 and returns to screen 10.
	 */
	final void finish() {
		release();
		if (ScriptRunner.npcAt(canvas.npcIndex).inBattle) {
			ScriptRunner.npcAt(canvas.npcIndex).finishBattle(PetGameCanvas.player.direction);
		}
		ScriptRunner.state = 5;
		PetGameCanvas.screenId = 10;
	}

	/**
	 * True when no pet other than the current leader has HP. Callers use it once the leader's
	 * battle HP has reached 0.
	 */
	private boolean allPetsDown() {
		for (byte i = 0; i < PetGameCanvas.petList.getCount(); i++) {
			if (i != petSlot && PetGameCanvas.petList.get(i).stats[0] > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sends out the benched pet in partyOrder row slot. The outgoing pet's 14 battle stats and its
	 * maxima go back into its Pet, then the row and petSlot trade indices: with petSlot 0 and rows
	 * {1,2,3,4}, slot 2 makes petSlot 3 and rows {1,2,0,4}. New skills and a new petUnit are
	 * built, and prepareThrow rolls the pet in. Because the state is a switch state, the enemy
	 * then gets a free turn.
	 */
	private void swapLeader(int slot) {
		for (int i = 0; i < 14; i++) {
			PetGameCanvas.petList.get(petSlot).stats[i] = petUnit.stats[i];
		}
		PetGameCanvas.petList.get(petSlot).maxHp = petUnit.maxHp;
		PetGameCanvas.petList.get(petSlot).maxMp = petUnit.maxMp;
		byte previous = (byte) petSlot;
		petSlot = partyOrder[slot];
		partyOrder[slot] = previous;
		for (int i = 0; i < petSkills.length; i++) {
			petSkills[i].actionSprite.images = null;
			petSkills[i] = null;
		}
		petSkills = new Monster[PetGameCanvas.petList.get(petSlot).slots.length];
		for (int i = 0; i < petSkills.length; i++) {
			petSkills[i] = new Monster(PetGameCanvas.petList.get(petSlot).slots[i], 0);
		}
		if (PetGameCanvas.petList.get(petSlot) != null) {
			PetGameCanvas.petList.get(petSlot).joinedBattle = true;
			petUnit = new EnemyData(PetGameCanvas.petList.get(petSlot), PetGameCanvas.petList.get(petSlot).speciesId, false);
			petUnit.maxHp = PetGameCanvas.petList.get(petSlot).maxHp;
			petUnit.maxMp = PetGameCanvas.petList.get(petSlot).maxMp;
			messageLines = GameUtil.wrapText(buildMessage((byte) 2, true, true), 130, PetGameCanvas.smallFont);
		}
		prepareThrow();
	}

	/**
	 * Counts down the enemies. While some remain, the next petIds entry, clamped at the last,
	 * replaces the enemy at (150, 140) with its learned skills, and the menu reopens showing the
	 * change. Otherwise the result screen follows.
	 */
	private void nextEnemy() {
		enemiesLeft--;
		if (enemiesLeft > 0) {
			enemyIndex = enemyIndex + 1 >= petIds.length ? petIds.length - 1 : enemyIndex + 1;
			enemyUnit.release();
			enemyUnit = new EnemyData(null, petIds[enemyIndex], true);
			enemyUnit.x = 150;
			enemyUnit.y = 140;
			enemyUnit.name = EnemyData.names[enemyUnit.spriteId];
			int[] skillIds = UnitTable.learnedSkills(enemyUnit.spriteId, enemyUnit.stats[10], (byte) 0, 4);
			enemySkills = new Monster[skillIds.length];
			for (int i = 0; i < enemySkills.length; i++) {
				if (skillIds[i] != -1) {
					enemySkills[i] = new Monster(skillIds[i], 0);
				}
			}
			frameCounter = 0;
			setState(1);
			showEnemyChange = true;
			msgScroll = 0;
			return;
		}
		frameCounter = 0;
		setState(UI_RESULT);
	}

	/**
	 * Builds the text for a message kind and makes it the pending message, resetting the scroll so
	 * paintMessage shows it from the start. Kind 2 is an attack line with damage[0] for
	 * cursorIndex 0 to 3; 3 describes the item at cursorIndex by its attribute 2; 4 is escape, 5
	 * exhaustion, and 6 the summon line, only in the switch states. Other cases give an empty
	 * string but still set pendingMsg.
	 */
	private String buildMessage(byte kind, boolean byEnemy, boolean flag) {
		StringBuffer buffer = new StringBuffer();
		msgScroll = 0;
		this.pendingMsg = kind;
		switch (this.pendingMsg) {
		case 2:
			switch (cursorIndex) {
			case 0:
			case 1:
			case 2:
			case 3:
				buffer.append(byEnemy ? enemyUnit.name : petUnit.name);
				buffer.append("使用");
				buffer.append(byEnemy ? enemySkills[cursorIndex].name : petSkills[cursorIndex].name);
				buffer.append('\n');
				buffer.append("对");
				buffer.append(byEnemy ? petUnit.name : enemyUnit.name);
				buffer.append("造成");
				buffer.append(damage[0]);
				buffer.append("伤害");
				break;
			default:
				break;
			}
			break;
		case 3:
			switch (PetGameCanvas.itemBag.attributeAt(itemList[cursorIndex], 2)) {
			case 0:
				buffer.append("使用");
				buffer.append(PetGameCanvas.itemBag.nameAt(itemList[cursorIndex]));
				buffer.append('\n');
				buffer.append("恢复");
				buffer.append(PetGameCanvas.itemBag.attributeAt(itemList[cursorIndex], 4));
				buffer.append("生命");
				break;
			case 1:
				buffer.append("使用");
				buffer.append(PetGameCanvas.itemBag.nameAt(itemList[cursorIndex]));
				buffer.append('\n');
				buffer.append("恢复");
				buffer.append(PetGameCanvas.itemBag.attributeAt(itemList[cursorIndex], 5));
				buffer.append("气力");
				break;
			case 2:
				buffer.append("使用");
				buffer.append(PetGameCanvas.itemBag.nameAt(itemList[cursorIndex]));
				buffer.append('\n');
				buffer.append("恢复");
				buffer.append(PetGameCanvas.itemBag.attributeAt(itemList[cursorIndex], 4));
				buffer.append("生命,");
				buffer.append(PetGameCanvas.itemBag.attributeAt(itemList[cursorIndex], 5));
				buffer.append("气力");
				break;
			case 3:
				buffer.append("使用");
				buffer.append(PetGameCanvas.itemBag.nameAt(itemList[cursorIndex]));
				buffer.append('\n');
				buffer.append(",宠物复活!");
				break;
			case 4:
				buffer.append("使用");
				buffer.append(PetGameCanvas.itemBag.nameAt(itemList[cursorIndex]));
				buffer.append('\n');
				buffer.append("解除了自己的异常状态");
				break;
			case 7:
				buffer.append("抛出");
				buffer.append(PetGameCanvas.itemBag.nameAt(itemList[cursorIndex]));
				buffer.append('\n');
				buffer.append("捕捉");
				buffer.append(enemyUnit.name);
				buffer.append("!");
				break;
			case 8:
				buffer.append("使用");
				buffer.append(PetGameCanvas.itemBag.nameAt(itemList[cursorIndex]));
				buffer.append('\n');
				buffer.append("减少");
				buffer.append(enemyUnit.name);
				buffer.append("野性度!");
				break;
			default:
				break;
			}
			break;
		case 4:
			buffer.append(flag ? "逃跑成功!" : "逃跑失败!");
			break;
		case 5:
			buffer.append(byEnemy ? enemyUnit.name : petUnit.name);
			buffer.append(flag ? "体力耗尽!" : "精力耗尽!");
			break;
		case 6:
			if (state != UI_SELECT_ROSTER && state != UI_MENU_SWITCH) {
				break;
			}
			buffer.append("召唤");
			buffer.append(byEnemy ? enemyUnit.name : petUnit.name);
			buffer.append("参加战斗!");
			break;
		default:
			break;
		}
		return buffer.toString();
	}

	/**
	 * Locks input and shows the next tip: hintIndex moves on, the text is wrapped to 230 pixels,
	 * and paint scrolls it. Tips 3 to 7 also move menuCursor to the command they describe: item,
	 * switch, bait, capture and escape.
	 */
	private void showTip() {
		PetGameCanvas.inputLocked = true;
		tipLines = new String[1];
		hintIndex++;
		tipLines[0] = tips[hintIndex];
		tipLines = GameUtil.wrapText(tipLines[0], 230, PetGameCanvas.smallFont);
		tipScroll = 0;
		switch(hintIndex) {
		case 3:
			menuCursor = 2;
			return;
		case 4:
			menuCursor = 4;
			return;
		case 5:
			menuCursor = 5;
			return;
		case 6:
			menuCursor = 1;
			return;
		case 7:
			menuCursor = 3;
			break;
		default:
			break;
		}
	}

	/**
	 * Makes the state changes that need no key. The intro ends once tick reaches 5, and a finished
	 * attack animation (attackDone, set in paintAttack) leads to its damage state. idleCounter
	 * counts every call outside the result screen.
	 */
	final void tick() {
		switch (state) {
		case 0:
			if (tick >= 0x05) {
				setState(UI_TURN_START);
			}
			break;
		case 3:
			if (petUnit.attackDone) {
				petUnit.attackDone = false;
				setState(6);
			}
			break;
		case 9:
			if (enemyUnit.attackDone) {
				enemyUnit.attackDone = false;
				setState(7);
			}
			break;
		default:
			break;
		}
		if (state != UI_RESULT) {
			idleCounter++;
		}
	}
}
