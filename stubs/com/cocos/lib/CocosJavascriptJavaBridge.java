// Stand-in for the Cocos engine's script evaluator (served by no registry): there is no script
// engine here, so it plays the game script's side by keeping, in order, each script string that
// native code asks it to evaluate, and logging it.
package com.cocos.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CocosJavascriptJavaBridge {
    private static final List<String> evaluated = new ArrayList<>();

    public static void evalString(String script) {
        Log.d("CocosScript", "evalString: " + script);
        evaluated.add(script);
    }

    /** The script strings evaluated so far, oldest first. */
    public static List<String> evaluated() {
        return evaluated;
    }
}
