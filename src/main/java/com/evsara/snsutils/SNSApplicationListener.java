package com.evsara.snsutils;

/** What SNSServerHelper asks of the application once the start checks are done. */
public interface SNSApplicationListener {
	void loadConfigFiles();

	void loadSaveData();

	void startGameScene();
}
