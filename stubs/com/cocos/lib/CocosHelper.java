// Stand-in for the Cocos engine's helper (served by no registry): there is no game thread here,
// so a task for it runs at once on the calling thread.
package com.cocos.lib;

public class CocosHelper {
    public static void runOnGameThread(Runnable runnable) {
        runnable.run();
    }
}
