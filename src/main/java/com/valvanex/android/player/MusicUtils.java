package com.valvanex.android.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.os.RemoteException;

import com.valvanex.android.utils.Utils;

import java.util.HashMap;
import java.util.Locale;

/**
 * Static access to the bound {@link SimplePlaybackService} and the {@link Quicklist} queue. Calls
 * made while no client is bound do nothing and report "not playing".
 */
public class MusicUtils {

	/**
	 * Set while at least one client is bound through bindToService.
	 */
	private static volatile ISimplePlaybackService sService = null;

	/**
	 * Guarded by synchronizing on the map itself. Each key is a distinct wrapper, so each token
	 * finds only its own connection.
	 */
	private static final HashMap<ContextWrapper, ServiceBinder> sConnectionMap =
			new HashMap<ContextWrapper, ServiceBinder>();

	/**
	 * Handle of one binding, to pass back to unbindFromService.
	 */
	public static class ServiceToken {
		ContextWrapper mWrappedContext;

		ServiceToken(ContextWrapper context) {
			mWrappedContext = context;
		}
	}

	/**
	 * Starts and binds the playback service on the application context. The callback is told once
	 * the service is connected; returns null if the bind failed.
	 */
	public static ServiceToken bindToService(ServiceConnection callback) {
		// One wrapper per binding, so each token maps to its own connection.
		ContextWrapper cw = new ContextWrapper(Utils.getContext());
		// Starting the service as well as binding it keeps it running after the last client
		// unbinds.
		cw.startService(new Intent(cw, SimplePlaybackService.class));
		ServiceBinder sb = new ServiceBinder(callback);
		// If the bind fails, nothing is recorded, the callback is never called, and null is
		// returned.
		if (cw.bindService(new Intent(cw, SimplePlaybackService.class), sb, Context.BIND_AUTO_CREATE)) {
			synchronized (sConnectionMap) {
				// Recorded only after a successful bind, so unbindFromService never unbinds a
				// failed binding.
				sConnectionMap.put(cw, sb);
			}
			return new ServiceToken(cw);
		}
		return null;
	}

	/**
	 * Unbinds the token's connection; the service reference is dropped with the last binding.
	 */
	public static void unbindFromService(ServiceToken token) {
		if (token == null) {
			return;
		}
		ContextWrapper cw = token.mWrappedContext;
		ServiceBinder sb;
		synchronized (sConnectionMap) {
			// Removing under the lock means a token unbinds at most once; later calls return here.
			sb = sConnectionMap.remove(cw);
			if (sb == null) {
				// already unbound
				return;
			}
			// The reference is cleared only when no binding remains, so other clients keep using
			// the service.
			if (sConnectionMap.isEmpty()) {
				sService = null;
			}
		}
		cw.unbindService(sb);
	}

	/**
	 * Keeps the service reference up to date, then forwards to the client's connection.
	 */
	private static class ServiceBinder implements ServiceConnection {
		private final ServiceConnection mCallback;

		ServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Set before the callback runs, so the callback can already use the static calls.
			sService = ISimplePlaybackService.Stub.asInterface(service);
			if (mCallback != null) {
				mCallback.onServiceConnected(className, service);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (mCallback != null) {
				mCallback.onServiceDisconnected(className);
			}
			// Cleared after the callback, so the callback still sees the old reference.
			sService = null;
		}
	}

	/**
	 * Broadcasts a player change ("ro.zonga.music.action.queuechanged", "...metachanged",
	 * "...playstatechanged") from the application context.
	 */
	public static void notifyChange(String action) {
		Context context = Utils.getContext();
		if (context != null) {
			// Before the application context exists, the broadcast is silently skipped.
			context.sendBroadcast(new Intent(action));
		}
	}

	/**
	 * Stops the service's playback; the queue is left as it is.
	 */
	public static void stop() {
		if (sService != null) {
			try {
				// A RemoteException from a dead service is swallowed, so stop() becomes a no-op.
				sService.stop();
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * Plays one id in the service without touching the queue (Quicklist calls this for ids
	 * already in it).
	 */
	public static void open(String id) {
		if (sService != null && id != null) {
			try {
				sService.open(id);
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * Makes ids the queue and plays the id at pos.
	 */
	public static void open(String[] ids, int pos) {
		// Invalid input returns early and leaves the queue unchanged.
		if (ids == null || pos < 0 || pos >= ids.length) {
			return;
		}
		Quicklist.getInstance().open(ids, pos);
		open(ids[pos]);
	}

	/**
	 * Plays the queue entry at pos and makes it the current one.
	 */
	public static void openPosition(int pos) {
		Quicklist quicklist = Quicklist.getInstance();
		// pos is checked against the current queue size, and nothing happens while unbound.
		if (sService == null || pos < 0 || pos >= quicklist.getSize()) {
			return;
		}
		String id = quicklist.getTrack(pos);
		if (id != null) {
			// The current item moves only when the queue has an id at pos.
			quicklist.setCurrentItem(pos);
			open(id);
		}
	}

	public static boolean isPlaying() {
		if (sService != null) {
			try {
				return sService.isPlaying();
			} catch (RemoteException e) {
			}
		}
		return false;
	}

	/**
	 * True while the service prepares a track, before playback starts.
	 */
	public static boolean isPreparing() {
		if (sService != null) {
			try {
				return sService.isPreparing();
			} catch (RemoteException e) {
			}
		}
		return false;
	}

	/**
	 * Formats seconds as "m:ss", or "h:mm:ss" from one hour on.
	 */
	public static String makeTimeString(Context context, long secs) {
		if (secs < 0) {
			secs = 0;
		}
		// For example, 3725 gives "1:02:05" and 125 gives "2:05". Minutes are not zero-padded
		// below one hour, and negative input shows "0:00".
		long hours = secs / 3600;
		long minutes = secs / 60 % 60;
		long seconds = secs % 60;
		if (hours > 0) {
			// Locale.US keeps the digits ASCII whatever the device locale is.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}

	/**
	 * The content ids (column 1) of all the cursor's rows, in order; the cursor's position is
	 * kept.
	 */
	public static String[] getSongListForCursor(Cursor cursor) {
		// A null or closed cursor gives an empty array rather than null.
		if (cursor == null || cursor.isClosed()) {
			return new String[0];
		}
		int len = cursor.getCount();
		String[] list = new String[len];
		int savedPos = cursor.getPosition();
		for (int i = 0; i < len; i++) {
			cursor.moveToPosition(i);
			// Column 1 is id_content under QueryContents.PROJECTION.
			list[i] = cursor.getString(1);
		}
		// The saved position is restored even if it was -1, before the first row.
		cursor.moveToPosition(savedPos);
		return list;
	}
}
