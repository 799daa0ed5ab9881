/*
 * Starts the engine: loads its native library, then hands its file name and Play Games settings to
 * MTFPActivity.
 */
package com.galnetra.gb_jp;

/**
 * The launcher activity: loads the engine library and asks for Play Games with saved games.
 */
public class GameActivity extends MTFPActivity {
	static {
		System.loadLibrary("gb_jp");
	}

	public GameActivity() {
		super("libgb_jp.so");
		clientMode = CLIENT_GAMES | CLIENT_SNAPSHOT;
		connectOnStart = true;
	}
}
