/*
 * Registers and unregisters a remote control client with AudioManager by calling methods found
 * through reflection. The static block runs once when the class loads and sets available only if
 * the client class and both methods resolve. If they do not, register and unregister silently do
 * nothing. Exceptions thrown during the reflective calls are logged, not rethrown.
 */
package com.velsavia.freemusidownapp.TinyMusic.remote.helper;

import android.media.AudioManager;
import android.util.Log;

import java.lang.reflect.Method;

public class RemoteControlHelper {
	private static Method registerMethod;
	private static Method unregisterMethod;
	
	private static boolean available = false;

	// The remote control methods are looked up by reflection so that older platforms without them still work
	static {
		try {
		    @SuppressWarnings("unchecked")
			Class[] paramTypes = new Class[1];
		    // The parameter type comes from RemoteControlClientCompat. If that class cannot be
		    // loaded, ClassNotFoundException leaves available false.
		    paramTypes[0] = RemoteControlClientCompat.getClientClass(RemoteControlHelper.class.getClassLoader());
		    registerMethod = AudioManager.class.getMethod("registerRemoteControlClient", paramTypes);
		    unregisterMethod= AudioManager.class.getMethod("unregisterRemoteControlClient", paramTypes);
		    available = true;
		} catch (ClassNotFoundException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (SecurityException e) {
		}
	}

	public static void register(AudioManager audioManager, RemoteControlClientCompat remoteControlClientCompat) {
		if (available) {
			try {
				// The wrapped platform client is passed rather than the compat wrapper, because
				// the reflected method takes the platform type.
				registerMethod.invoke(audioManager, remoteControlClientCompat.getClient());	
			} catch (Exception ex) {
				Log.e("RemoteMusiControlHelper", ex.getMessage(), ex);
			}
		}		
	}
	
	public static void unregister(AudioManager audioManager, RemoteControlClientCompat remoteControlClientCompat) {
		if (available) {
			try {
				unregisterMethod.invoke(audioManager, remoteControlClientCompat.getClient());	
			} catch (Exception ex) {
				Log.e("RemoteMusiControlHelper", ex.getMessage(), ex);
			}
		}		
	}
}
