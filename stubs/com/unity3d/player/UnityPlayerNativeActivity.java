// Stand-in for the Unity engine's UnityPlayerNativeActivity: a plain Activity that shows no game.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
