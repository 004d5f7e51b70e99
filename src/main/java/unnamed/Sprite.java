/*
 * Base for animated figures: loadSprite fetches an ActionSprite through the canvas, setAction
 * picks the animation and restarts it, and the draw methods render the current frame of that
 * action, catching and logging any failure so painting goes on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite.
 */
public abstract class Sprite
{
	
	ActionSprite actionSprite;
	
	String name;
	
	int spriteId;
	
	byte frame;
	
	byte action;
	
	int offsetX;
	
	int offsetY;

	int width;
	
	int height;
	
	int x;
	
	int y;
	
	int w;
	
	int h;
	
	int tick;
	
	
	
	boolean attackDone;
	
	public Sprite(int ID)
	{
		spriteId = ID;
	}
	
	final void loadSprite(String model, String actions)
	{
	    String[] parts = GameUtil.splitByChar(actions, ';');
	    // A null split result is treated as a single action named by the whole string.
	    if(parts == null)
	    {
	        parts = new String[1];
	        parts[0] = actions;
	    }
	    
	    actionSprite = PetGameCanvas.loadActionSprite(model, parts, null);
	    width = actionSprite.width;
	    height = actionSprite.height;
	}
	
	final void setAction(int action)
	{
	    this.action = (byte)action;
	    frame = 0;
	    tick = 0;
	    // Reset so a new action begins at its first frame with a fresh tick count.
	    attackDone = false;
	}
	
	final void release()
	{
	    if(actionSprite != null)
	    {
	        actionSprite.images = null;
	        actionSprite = null;
	    }
	    action = 0;
	    frame = 0;
	    tick = 0;
	}
	
	final void drawFrame(Graphics g, int action, int x, int y)
	{
		try
		{
			// Uses the passed action but the sprite's own frame index, then outlines the box at x,
			// y, w, h.
			short frameIndex = actionSprite.actions[action].frameIds[frame];
			actionSprite.drawFrameAt(g,frameIndex,x,y,false);
			g.drawRect(this.x, this.y, w, h);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println("sprID="+spriteId);
			System.out.println("currentAction="+this.action);
			System.out.println("currentFrame="+frame);
		}
	}
	
	final void drawAt(Graphics g, int x, int y)
	{
		try
		{
			short frameIndex = actionSprite.actions[action].frameIds[frame];
			actionSprite.drawFrameAt(g,frameIndex,x,y,false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println("sprID="+spriteId);
			System.out.println("currentAction="+action);
			System.out.println("currentFrame="+frame);
		}
	}
	
	final void draw(Graphics g)
	{
		try
		{
			// Anchors bottom-centre: x=100, y=200 with a 40×60 sprite draws at (80, 140).
			drawAt(g, this.x - (actionSprite.width >> 1), this.y - actionSprite.height);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println(spriteId);
			System.out.println(action);
			System.out.println(frame);
		}
	}
	
}
