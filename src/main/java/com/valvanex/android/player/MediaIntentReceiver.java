package com.valvanex.android.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Media-button receiver registered by {@link SimplePlaybackService}: turns headset and media keys
 * into service commands.
 */
public class MediaIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any action other than ACTION_MEDIA_BUTTON leaves command null and is ignored.
		String action = intent.getAction();
		String command = null;

		if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// Only the first key down counts, so holding a key does not toggle over and over.
			if (event == null || event.getAction() != KeyEvent.ACTION_DOWN
					|| event.getRepeatCount() > 0) {
				return;
			}
			// Unlisted keys leave command null, so no service is started and the broadcast is not
			// aborted.
			switch (event.getKeyCode()) {
				// The single headset button toggles, just like play/pause.
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					command = SimplePlaybackService.CMDTOGGLEPAUSE;
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					command = SimplePlaybackService.CMDNEXT;
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					command = SimplePlaybackService.CMDPREVIOUS;
					break;
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					command = SimplePlaybackService.CMDPAUSE;
					break;
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					command = SimplePlaybackService.CMDPLAY;
					break;
				case KeyEvent.KEYCODE_MEDIA_STOP:
					command = SimplePlaybackService.CMDSTOP;
					break;
				default:
					break;
			}
		}

		if (command != null) {
			Intent i = new Intent(context, SimplePlaybackService.class);
			i.putExtra(SimplePlaybackService.CMDNAME, command);
			// Starts the service if it is not running and delivers the command as an extra.
			context.startService(i);
			// the key was handled here: other players need not see it
			if (isOrderedBroadcast()) {
				// abortBroadcast applies only to ordered broadcasts, hence the check.
				abortBroadcast();
			}
		}
	}
}
