package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A character on the map: the player, a party member following him, or an NPC.
 * Its type is a row of /sprite.tbd; (x, y) is the top left of its foot box (width x height,
 * the .act file's foot size), in map pixels. Actions 0-3 of its .act stand facing up, down,
 * left, right; actions 4-7 walk that way.
 */
public final class Actor extends Sprite {
	/** Pixels per step when walking freely. */
	private static final int STEP = 4;
	/** How far a wandering NPC (mode 1 or 6) may stray from its home point, in pixels. */
	private static final int WANDER_RANGE = 48;
	/** How far ahead an NPC sees the player, in pixels. */
	private static final int SIGHT_RANGE = 96;

	/** Per actor type (/sprite.tbd): the .act file name. */
	static String[] spriteNames;
	/** Per actor type: its images, separated by ';'. */
	static String[] imageTable;
	/** Per actor type: the script run when the player talks to it ("" = none). */
	static String[] scriptTable;
	/** Per actor type: its kind. */
	static byte[] kindTable;
	/** A scripted walk and a camera pan started together: the first to end clears this, the second resumes the script. */
	static boolean pendingSkip;

	/** Facing: 0 up, 1 down, 2 left, 3 right; -1 while it plays a fixed action. */
	byte direction;
	/** The direction the player's keys ask for. */
	int requestedDirection;
	/**
	 * 0 party member, 1 talks when touched, 2/3/6 blocks the way with its label,
	 * 4 hidden, 4/5/7 not solid, 7 drawn under every other actor.
	 */
	byte kind;
	/** Behaviour: 0 the player's, 1 wanders and walks up to the player, 4 idle, 6 wanders. */
	int mode;
	/** When it last lost a battle; 50 s later it is armed again (mode 1). */
	long finishTime;
	/** Engaged with the player: it stands still. */
	boolean locked;
	/** It fights in the battle that is running. */
	boolean inBattle;

	/** A scripted walk is running (x4, x14, x15, x72). */
	boolean active;
	/** Direction of the scripted walk. */
	byte heading;
	/** Frames walked and frames to walk. */
	int elapsed;
	int duration;
	/** Walk backwards: face away from the heading. */
	boolean reverse;
	/** Pixels per step during a scripted walk. */
	int speed;

	/**
	 * The point a wanderer is kept near: applyMove refuses a free step that would take it more
	 * than WANDER_RANGE from here on either axis.
	 */
	int homeX;
	int homeY;
	/** Frames since it last aimed at the player, and how often it does. */
	int waitCount;
	int waitMax = 10;
	/** Steps a mode 6 wanderer takes before it may turn. */
	int stepLimit = 16;
	int stepCount;

	/** Script run when the player talks to it. */
	String script;
	/** Its one line: the bubble over its head, or the banner when it blocks the way. */
	String label;
	/** Set each frame it should show its bubble. */
	boolean showsBubble;
	/** Quest marker over its head: 0 none, 1 or 2 the actions of task.act. */
	int taskMarker;
	/** Its picture's box in map pixels, worked out by the canvas to skip actors off screen. */
	int boundX;
	int boundY;
	int boundWidth;
	int boundHeight;

	/** Text shown over its head, or null. */
	private String bubble;
	/** It took a step since it was last drawn. */
	private boolean stepped;

	public Actor(int type) {
		super(type);
		loadSprite(spriteNames[type], imageTable[type]);
		name = spriteNames[type];
		kind = kindTable[type];
		// The behaviour starts equal to the kind byte, so a type's kind in /sprite.tbd also picks
		// its first mode.
		mode = kind;
		// An empty table entry leaves script null, so callers test for null, not for an empty
		// string.
		if (scriptTable[type].length() > 0) {
			script = scriptTable[type];
		}
		// Starts facing down, which also prepares offsetX and offsetY for a first step.
		turnTo(1);
	}

	/** Faces a direction (0-3; 4-7, the walk actions, mean the same) and gets ready to step that way: the step is (offsetX, offsetY). */
	final void turnTo(int newDirection) {
		// Out of range values such as -1 are ignored: facing and step stay as they were.
		if (newDirection < 0 || newDirection > 7) {
			return;
		}
		// Folds the walk actions onto their facing: 5 becomes 1, down.
		newDirection &= 3;
		// A scripted walk with a speed set moves by that speed; otherwise by STEP.
		int step = active && speed > 0 ? speed : STEP;
		offsetX = newDirection == 2 ? -step : newDirection == 3 ? step : 0;
		offsetY = newDirection == 0 ? -step : newDirection == 1 ? step : 0;
		// ^1 swaps up with down and left with right, so a reversed walker faces away while the
		// offsets still carry it along the heading.
		direction = (byte) (active && reverse ? newDirection ^ 1 : newDirection);
	}

	/** Takes the step turnTo prepared; a wanderer does not leave its home area unless a script walks it. */
	final void applyMove() {
		// Tested on the position after the step: a wanderer 48 px from home may not step to 52,
		// but it may step back. Each axis is checked alone, so the area is a square.
		if (!active && (mode == 1 || mode == 6) && (Math.abs(x + offsetX - homeX) > WANDER_RANGE || Math.abs(y + offsetY - homeY) > WANDER_RANGE)) {
			return;
		}
		x += offsetX;
		y += offsetY;
		stepped = true;
	}

	/** Whether other stands ahead of it, within sight. */
	final boolean canSee(Actor other) {
		int dx = other.x - x;
		int dy = other.y - y;
		// Sight is a lane 33 px wide (offset up to 16 either side) straight ahead, of any length.
		// During a fixed action (-1) it sees nothing.
		switch (direction) {
		case 0:
			return dy < 0 && Math.abs(dx) <= 16;
		case 1:
			return dy > 0 && Math.abs(dx) <= 16;
		case 2:
			return dx < 0 && Math.abs(dy) <= 16;
		case 3:
			return dx > 0 && Math.abs(dy) <= 16;
		default:
			return false;
		}
	}

	/** Whether other is close enough to walk up to. */
	final boolean isNear(Actor other) {
		// Manhattan distance of the top left corners: (60, 36) away sums to 96 and is still near.
		return Math.abs(other.x - x) + Math.abs(other.y - y) <= SIGHT_RANGE;
	}

	/** Turns towards a point given in screen pixels. */
	final void faceToward(int screenX, int screenY) {
		// Measured from the centre of the foot box on screen: map position shifted by the camera.
		int dx = screenX - (x + PetGameCanvas.cameraX + width / 2);
		int dy = screenY - (y + PetGameCanvas.cameraY + height / 2);
		// Ties go vertical: a point at (10, 10) from the centre makes it face down.
		if (Math.abs(dx) > Math.abs(dy)) {
			turnTo(dx < 0 ? 2 : 3);
		} else {
			turnTo(dy < 0 ? 0 : 1);
		}
	}

	/** Whether the foot boxes of the two actors overlap. */
	final boolean collidesWith(Actor other) {
		return overlapsRect(other.x, other.y, other.width, other.height);
	}

	/** Whether its foot box overlaps the given box (map pixels). */
	final boolean overlapsRect(int left, int top, int boxWidth, int boxHeight) {
		return GameUtil.rectsOverlap(x, y, width, height, left, top, boxWidth, boxHeight);
	}

	/** Shows text over its head; null hides it. */
	final void showBubble(String text) {
		bubble = text;
	}

	/** After a battle: it leaves the battle and, if it had its back to the hero, turns round to face him. */
	final void finishBattle(int heroDirection) {
		inBattle = false;
		if (direction == heroDirection) {
			turnTo(heroDirection ^ 1);
		}
	}

	/** Draws it with its foot box at screen (screenX, screenY): walking if it stepped, else standing. */
	final void draw(Graphics g, int screenX, int screenY) {
		if (direction >= 0) {
			int wanted = stepped ? direction + 4 : direction;
			// A .act with fewer than eight actions falls back to the standing action, then to
			// action 0.
			if (wanted >= actionSprite.actionCount) {
				wanted = direction < actionSprite.actionCount ? direction : 0;
			}
			if (action != wanted) {
				setAction(wanted);
			}
		}
		// Cleared at every draw, so an actor that stops shows standing on the next frame.
		stepped = false;
		// The animation frame advances every second draw and wraps at the action's length.
		if (++tick > 1) {
			tick = 0;
			if (++frame >= actionSprite.getActionLength(action)) {
				frame = 0;
			}
		}
		drawAt(g, screenX, screenY);
		if (bubble != null) {
			// The bubble is centred over the foot box, one small-font line above the top of frame
			// 0's box.
			GameUtil.drawOutlinedString(g, bubble, screenX + (width - PetGameCanvas.smallFont.stringWidth(bubble)) / 2,
					screenY + actionSprite.frames[0].bounds.y - PetGameCanvas.smallFont.getHeight(), -1, 0);
		}
	}
}
