/*
 * Starts the game by keeping the single MIDlet, its canvas and its Display in static fields so
 * other classes can reach them. startApp shows the canvas on its first call only. gameExit closes
 * the canvas's audio player before destroying the MIDlet and signalling that it has ended.
 */
package com.dorvotro.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.PetGameCanvas;

public class GameMidlet extends MIDlet {

	public static PetGameCanvas gameCanvas;
	public static GameMidlet instance;
	public static Display display;
	private boolean isStart;

	public GameMidlet() {
		GameMidlet.instance = this;
		GameMidlet.gameCanvas = new PetGameCanvas(this);
	}

	public void startApp() {
		// The guard makes a resume after pauseApp leave the Display and the current screen as they
		// are.
		if (!this.isStart) {
			this.isStart = true;
			GameMidlet.display = Display.getDisplay(this);
			GameMidlet.display.setCurrent(GameMidlet.gameCanvas);
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public static void gameExit() {
		if (PetGameCanvas.audioPlayer != null) {
			PetGameCanvas.audioPlayer.close();
			PetGameCanvas.audioPlayer = null;
		}
		GameMidlet.instance.destroyApp(true);
		GameMidlet.instance.notifyDestroyed();
		GameMidlet.instance = null;
	}

	public static String getProperty(final String key) {
		return GameMidlet.instance.getAppProperty(key);
	}
}
