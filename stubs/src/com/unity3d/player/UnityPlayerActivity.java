/*
 * Stand-in for Unity's UnityPlayerActivity: the Unity engine is not part of this project. It only
 * does what the game activity relies on: the launch intent's "unity" extra goes through
 * updateUnityCommandLineArguments and the result is kept back in that extra, and
 * UnityPlayer.currentActivity is set. No engine or player view is started.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        getIntent().putExtra("unity", updateUnityCommandLineArguments(getIntent().getStringExtra("unity")));
    }

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }
}
