// Stand-in for the Cocos engine's script bridge (served by no registry; an engine is not rebuilt
// here). It keeps native code's listeners by event name and plays the game script's side:
// sendToNative delivers a script event to them as the engine does, and what native code
// dispatches to the script is kept in order, by event name, and logged.
package com.cocos.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsbBridgeWrapper {
    public interface OnScriptEventListener {
        void onScriptEvent(String arg);
    }

    private static JsbBridgeWrapper instance;
    private final Map<String, List<OnScriptEventListener>> listeners = new HashMap<>();
    private final Map<String, List<String>> toScript = new HashMap<>();

    public static synchronized JsbBridgeWrapper getInstance() {
        if (instance == null) {
            instance = new JsbBridgeWrapper();
        }
        return instance;
    }

    public void addScriptEventListener(String eventName, OnScriptEventListener listener) {
        listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
    }

    public void dispatchEventToScript(String eventName, String arg) {
        Log.d("CocosScript", "event to script " + eventName + ": " + arg);
        toScript.computeIfAbsent(eventName, k -> new ArrayList<>()).add(arg);
    }

    /** The script's side: sends arg on eventName to native code's listeners. */
    public void sendToNative(String eventName, String arg) {
        // Listeners run at once on the calling thread here, while the engine calls them on its
        // game thread.
        for (OnScriptEventListener listener : listeners.getOrDefault(eventName, new ArrayList<>())) {
            listener.onScriptEvent(arg);
        }
    }

    /** The script's side: what native code dispatched on eventName, oldest first. */
    public List<String> receivedByScript(String eventName) {
        return toScript.computeIfAbsent(eventName, k -> new ArrayList<>());
    }
}
