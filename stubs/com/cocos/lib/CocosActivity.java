// Stand-in for the Cocos engine's activity (com.cocos.lib is the engine's own and served by no
// registry; an engine is not rebuilt here): a plain Activity with no game surface.
package com.cocos.lib;

import android.app.Activity;

public class CocosActivity extends Activity {
}
