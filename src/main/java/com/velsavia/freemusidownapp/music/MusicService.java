/*
 * Abstract Service base that requires subclasses to implement stopping and handling of integer
 * commands.
 */
package com.velsavia.freemusidownapp.music;

import android.app.Service;

public abstract class MusicService extends Service {
    abstract void stop();

    abstract void handleCommand(int command);
}
