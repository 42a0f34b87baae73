/*
 * Lets a player say whether its current item can be paused or sought, and seek within it.
 */
package com.mivorio.dev842139.app1074899;

/**
 * What a player offers for the item it holds. A live stream can be neither paused nor sought.
 */
interface Controls {
    enum PlayerAction {
        PAUSE,
        SEEK_TO
    }

    boolean supportsAction(PlayerAction action);

    void seekTo(int positionMillis);
}
