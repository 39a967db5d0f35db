// Stand-in for the cocos2d-x engine's activity: a plain Activity, with no engine, renderer or native library.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
