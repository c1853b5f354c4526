/*
 * Plays a queue of content ids as a background Android service. Commands arrive from start intents
 * (the command extra) and from the binder stub. Both paths turn them into messages posted to
 * ServiceHandler on one worker thread, so commands run one at a time in order, while the state
 * flags are also guarded by the service's monitor. Opening an id finds its URL in the database and
 * prepares it asynchronously; onPrepared then plays it or opens an id that was requested during
 * preparation. Completion and errors post TRACK_ENDED, which moves through Quicklist, and a
 * delayed-stop handler shuts the service down after a minute when nothing keeps it busy.
 */
package com.valvanex.android.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.valvanex.android.R;
import com.valvanex.android.io.DatabaseHelper;
import com.valvanex.android.ui.AppLauncherActivity;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.UnknownHostException;

/**
 * The service is its own prepared, completion and error listener for mPlayer, so player events
 * feed straight into the flags and messages below.
 */
@SuppressLint("HandlerLeak")
public class SimplePlaybackService extends Service implements MediaPlayer
		.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer
		.OnErrorListener {

	private final static String TAG = LogUtils.makeLogTag
			(SimplePlaybackService.class);

	/**
	 * Message codes handled by ServiceHandler and posted through createAndDeliverIntent; each code
	 * must stay distinct, because handleMessage switches on it.
	 */
	private static final int OPEN_SINGLE = 0x1;
	private static final int PLAY = 0x2;
	private static final int PAUSE = 0x3;
	private static final int STOP = 0x4;
	private static final int NEXT = 0x5;
	private static final int PREV = 0x6;
	private static final int SEEK = 0x7;
	private static final int TRACK_ENDED = 0x8;
	private static final int TRACK_ERROR = 0x9;
	private static final int FADEDOWN = 0xa;
	private static final int FADEUP = 0xb;
	private static final int RELEASE_WAKELOCK = 0xc;
	private static final int FOCUSCHANGE = 0xd;
	private static final int NOTIFY_30 = 0xe;

	/**
	 * Key of the intent extra read in onStartCommand; the command strings below are the only
	 * values it acts on, and any other value is ignored.
	 */
	public static final String CMDNAME = "command";
	public static final String CMDPLAY = "play";
	public static final String CMDNEXT = "next";
	public static final String CMDPREVIOUS = "previous";
	public static final String CMDTOGGLEPAUSE = "togglepause";
	public static final String CMDPAUSE = "pause";
	public static final String CMDSTOP = "stop";

	public static final String SERVICECMD = "ro.zonga.music.musicservicecommand";

	/**
	 * The latest startId, passed to stopSelf so that an older stop request does not end a service
	 * that has since been started again.
	 */
	private int mServiceStartId = -1;

	private String mCurrentPlayable; // id of the current playable

	/**
	 * isPreparing is true from prepareAsync until onPrepared or onError; isPrepared is true once
	 * the player may be started, sought or queried.
	 */
	private boolean isPreparing = false;
	private boolean isPrepared;
	/**
	 * Only the latest id requested during a prepare is kept, because a later OPEN_SINGLE
	 * overwrites an earlier one.
	 */
	private String mNextPlayable; // id to open once the current preparation ends

	/**
	 * The system Audio Manager
	 */
	private AudioManager mAudioManager;

	/**
	 * The media player
	 */
	private BetterPlayer mPlayer;

	/**
	 * Set when a transient focus loss paused playback; AUDIOFOCUS_GAIN resumes only when it is
	 * set, and while it is set the delayed stop and onUnbind keep the service alive.
	 */
	private boolean mPausedByTransientLossOfFocus = false;
	/**
	 * True between bind and unbind; while set, the delayed stop does nothing.
	 */
	private boolean mServiceInUse = false;

	private PowerManager.WakeLock mWakeLock;// used to keep the device awake while playing
	private WifiManager.WifiLock mWifiLock; // used to keep the wifi radio on while prefetching/playing

	/** Timing of the prepare step, for logging */
	private long startPreparing;

	/**
	 * Holds elapsed milliseconds since startPreparing, not a timestamp.
	 */
	private long endPreparing;

	private static final int NOTIFICATION_ID = 0x539;
	/**
	 * One minute of idleness, in milliseconds, before the delayed stop fires.
	 */
	private static final int IDLE_DELAY = 60000;

	private static final int ERROR_RETRY_COUNT = 2; // how many times to retry loading a track that errored
	private static final int RETRY_SLEEP_TIME = 1000 * 10; // milliseconds

	/**
	 * Failures counted for the current track; playCurrent resets it from its argument, and
	 * reaching ERROR_RETRY_COUNT makes playCurrent skip to the next track.
	 */
	private int mErrorCount;
	/**
	 * Sleep in milliseconds before the next connection retry; it grows fivefold on each connection
	 * error.
	 */
	private int mConnectionErrorWaitTime;

	/**
	 * Wired headset state saved on a transient focus loss; on regaining focus, playback resumes
	 * only if the state has not changed.
	 */
	private boolean mHeadsetOn;

	/**
	 * Handler on the thread that constructed the service; a message here after IDLE_DELAY saves
	 * Quicklist and stops the service, unless something still needs it.
	 */
	private Handler mDelayedStopHandler = new Handler()
	{
		@Override
		public void handleMessage(final Message msg)
		{
			// Check again to make sure nothing is playing right now
			if (isPlaying()
					|| mPausedByTransientLossOfFocus
					|| mServiceInUse
					|| serviceHandler.hasMessages(TRACK_ENDED))
			{
				return;
			}
			// persist info
			Quicklist.getInstance().save();
			// stop service
			stopSelf(mServiceStartId);
		}
	};


	/**
	 * Wiring order matters: the listeners are set before any prepare, and the worker thread and
	 * serviceHandler exist before any command can be posted to them.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void onCreate()
	{
		super.onCreate();
		mPlayer = new BetterPlayer();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);

		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		ComponentName eventReceiver = new ComponentName(getPackageName(),
				MediaIntentReceiver.class.getName());
		mAudioManager.registerMediaButtonEventReceiver(eventReceiver);

		final PowerManager powerManager = (PowerManager)getSystemService
				(Context.POWER_SERVICE);
		mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				this.getClass().getName());
		// Neither lock is reference counted, so one release undoes any number of acquires;
		// gotoIdleState at the end of onCreate releases them again until play() takes them.
		mWakeLock.setReferenceCounted(false);
		mWakeLock.acquire();

		final WifiManager wifiManager = (WifiManager)getSystemService
				(Context.WIFI_SERVICE);
		mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
				this.getClass()
						.getSimpleName());
		mWifiLock.setReferenceCounted(false);
		mWifiLock.acquire();

		// All commands run on this thread, so database lookups and the retry sleeps in
		// handleConnectionError block it rather than the main thread.
		HandlerThread thread = new HandlerThread("PlaybackService:WorkerThread");
		thread.start();
		Utils.setUncaughtExHandler(thread);
		Utils.setUncaughtExHandler(Thread.currentThread());

		serviceLooper = thread.getLooper();
		serviceHandler = new ServiceHandler(serviceLooper);

		// Idle until a command plays: delay shutdown for 1 minute and let the locks go
		gotoIdleState();
	}

	private Looper serviceLooper;

	private ServiceHandler serviceHandler;

	/**
	 * Maps the command extra to a message code. TOGGLEPAUSE picks PAUSE or PLAY from isPlaying at
	 * the moment the intent arrives, and PREVIOUS is sent unforced, so a track more than two
	 * seconds in restarts instead of going back.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int
			startId)
	{

		super.onStartCommand(intent, flags, startId);
		mServiceStartId = startId;

		/* Stop the delayed stop (service will not be stopped as long as we are receiving intent) */
		mDelayedStopHandler.removeCallbacksAndMessages(null);

		if (intent != null)
		{
			final String action = intent.getStringExtra(CMDNAME);

			if (action != null)
			{
				if (CMDNEXT.equals(action))
				{
					createAndDeliverIntent(NEXT);
				}
				else if (CMDPREVIOUS.equals(action))
				{
					createAndDeliverIntent(PREV, "false");
				}
				else if (CMDTOGGLEPAUSE.equals(action))
				{
					if (isPlaying())
					{
						createAndDeliverIntent(PAUSE);
					}
					else
					{
						createAndDeliverIntent(PLAY);
					}

				}
				else if (CMDPAUSE.equals(action))
				{
					createAndDeliverIntent(PAUSE);
				}
				else if (CMDPLAY.equals(action))
				{
					createAndDeliverIntent(PLAY);
				}
				else if (CMDSTOP.equals(action))
				{
					createAndDeliverIntent(STOP);
				}
			}
		}

		// Always start the stop delay, even if it was initialized in
		// onBind(). Will reinitialize if prematurely shutting down
		Message msg = mDelayedStopHandler.obtainMessage();
		// Restarts the idle countdown after every intent; the message stops the service only if,
		// when it fires, nothing plays and no client is bound.
		mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);

		return START_STICKY;
	}

	/**
	 * The audio effect session is closed with the player's session id before release, because the
	 * id is read from mPlayer, which is released and nulled just after.
	 */
	@Override
	public void onDestroy()
	{
		if (isPlaying())
		{
			LogUtils.LOGE(TAG, "Service being destroyed while still playing.");
		}

		final Intent audioEffectsIntent = new Intent(AudioEffect
				.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
		audioEffectsIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION,
				mPlayer.getAudioSessionId());
		audioEffectsIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME,
				getPackageName());
		sendBroadcast(audioEffectsIntent);

		mPlayer.release();
		mPlayer = null;

		mAudioManager.abandonAudioFocus(mAudioFocusListener);

		mWakeLock.release();
		mWifiLock.release();

		mDelayedStopHandler.removeCallbacksAndMessages(null);
		// Drops queued commands, so none of them runs against the null mPlayer after destruction.
		serviceHandler.removeCallbacksAndMessages(null);

		// remove the notification
		stopForeground(true);

		super.onDestroy();
	}


	/**
	 * Only records the id and broadcasts a meta change; playback starts in playCurrent.
	 */
	private void open(String id)
	{
		mCurrentPlayable = id;
		MusicUtils.notifyChange("ro.zonga.music.action.metachanged");
	}

	/**
	 * Plays the current playable, retrying on errors
	 *
	 * @return True if preparation was started, false otherwise
	 */
	private boolean playCurrent(int errorCount, int connectionErrorWaitTime)
	{
		// Returns true once prepareAsync has been started, not once playing. Trace for repeated
		// connection errors starting from (0, 1): sleeps of 5, 25, 125, 625 and 3125 ms, then
		// 15625 exceeds 10000, so the count becomes 1 with a 10000 ms sleep; the next error counts
		// 2 with another 10000 ms sleep, and the loop then calls goToNext(false).
		boolean success = false;
		mErrorCount = errorCount;
		mConnectionErrorWaitTime = connectionErrorWaitTime;

		// Loops until an attempt ends without a connection or IO error; every IO, state or source
		// error raises mErrorCount, so after ERROR_RETRY_COUNT (2) failures the loop moves on to the
		// next track and stops.
		while (true)
		{
			try
			{
				// too many errors: move to next track
				if (mErrorCount < ERROR_RETRY_COUNT)
				{
					// nothing to play
					if (mCurrentPlayable == null ||
							"".equals(mCurrentPlayable))
					{
						// A null or empty id leaves nothing to prepare, so the service goes idle
						// and will stop after IDLE_DELAY.
						gotoIdleState();
						success = false;
					}
					else
					{
						prepareThenPlay(mCurrentPlayable);
						success = true;
					}

				}
				else
				{
					goToNext(false);
				}
				break;
			}
			catch (UnknownHostException
					| ConnectException uhe)
			{
				handleConnectionError();
			}
			catch (IOException | IllegalStateException | IllegalArgumentException e)
			{
				success = false;
				incrementErrorCount();
			}
		}
		return success;
	}

	/**
	 * Resets any prepared track first. It then reads column 10 of the content row and falls back
	 * to column 7 when that is empty. If neither column yields a URL, it returns without preparing
	 * and isPreparing stays false. It may throw from setDataSource, and playCurrent handles those
	 * exceptions.
	 */
	private void prepareThenPlay(String id) throws IllegalArgumentException,
			IllegalStateException,
			IOException
	{
		LogUtils.LOGD(TAG, "playNew " + id);
		stop(); // be sure to reset

		// get playable uri: local url, falling back to stream url
		String playable = null;
		final Cursor cursor = DatabaseHelper.getInstance().getContentById(id);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				playable = cursor.getString(10);

				if (playable == null || "".equals(playable))
				{
					playable = cursor.getString(7);
				}
			}
			cursor.close();
		}

		// only play when a url was found
		if (playable != null)
		{
			synchronized (this)
			{
				LogUtils.LOGI(TAG, "reset: " + playable);
				mPlayer.reset();
				mPlayer.setDataSource(playable);
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				LogUtils.LOGD(TAG, "Preparing: " + playable);
				// isPreparing must be set before prepareAsync, because onPrepared ignores a result
				// when it is false; clearing mNextPlayable drops any older pending request.
				isPreparing = true;
				startPreparing = System.currentTimeMillis();
				LogUtils.LOGE(TAG, "Start preparing: " + startPreparing);
				mNextPlayable = null;

				mPlayer.prepareAsync();

				LogUtils.LOGD(TAG, "Waiting for prepare");
			}

		}
	}

	/**
	 * The player is asked only once prepared, so querying in an unprepared or error state never
	 * reaches it.
	 */
	private synchronized boolean isPlaying()
	{
		return isPrepared && mPlayer.isPlaying();
	}

	/**
	 * Needs a prepared track and a current id. Each call requests focus and retakes both locks,
	 * then fades the volume up from its current level. The notification is built through mHandler
	 * on the main thread, where startForeground is called.
	 */
	private synchronized void play()
	{
		if ((isPrepared) && mCurrentPlayable != null)
		{
			LogUtils.LOGD(TAG, "play " + mCurrentPlayable);

			// request audio focus
			mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager
					.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			mAudioManager.registerMediaButtonEventReceiver(new ComponentName
					(getPackageName(), MediaIntentReceiver.class.getName()));

			// start playing, keeping the device and the wifi radio awake while it plays
			mWakeLock.acquire();
			mWifiLock.acquire();
			mPlayer.start();

			serviceHandler.removeMessages(FADEDOWN);
			serviceHandler.sendEmptyMessage(FADEUP);

			serviceHandler.sendEmptyMessage(NOTIFY_30);

			// re-inform a change
			MusicUtils.notifyChange("ro.zonga.music.action.playstatechanged");

			// post a Runnable to update the notification
			mHandler.post(new Runnable()
			{

				@Override
				public void run()
				{
					updateNotification();
				}
			});
		}
		else
		{
			LogUtils.LOGE(TAG, "play - not prepared");
		}
	}

	/**
	 * Cancels any pending fade-up, pauses only a prepared player, then goes idle: the foreground
	 * state is removed, the locks are released and the delayed stop is scheduled.
	 */
	private synchronized void pause()
	{
		LogUtils.LOGD(TAG, "pause");

		serviceHandler.removeMessages(FADEUP);
		serviceHandler.removeMessages(NOTIFY_30);

		if (isPrepared)
		{
			mPlayer.pause();
			MusicUtils.notifyChange("ro.zonga.music.action.playstatechanged");
		}

		gotoIdleState();
	}

	/**
	 * With no current id, it opens the queue item at Quicklist's current position. Otherwise it
	 * makes sure the queue holds the id, plays it if already prepared, or starts preparing it.
	 * While a preparation is under way it does nothing, since onPrepared plays the result.
	 */
	private void resumePlaying()
	{
		if (mCurrentPlayable == null)
		{
			String[] queue = Quicklist.getInstance().getQueue();
			if (queue != null && queue.length != 0)
			{
				createAndDeliverIntent(OPEN_SINGLE, queue[Quicklist.getInstance
						().getCurrentPosition()]);
			}
		}
		else
		{
			if (mCurrentPlayable != null)
			{
				String[] queue = Quicklist.getInstance().getQueue();
				if (queue == null || queue.length == 0)
				{
					Quicklist.getInstance().enqueue(new String[]{mCurrentPlayable},
							Quicklist.LAST);
				}

				if (isPrepared && !isPreparing)
				{
					play();
				}
				else if (!isPreparing)
				{
					playCurrent(0, 1);
				}
			}
		}
	}

	/**
	 * Acts only on a prepared player; a track that is still preparing is cancelled by the STOP
	 * message instead.
	 */
	private synchronized void stop()
	{
		LogUtils.LOGD(TAG, "stop");
		if (isPrepared)
		{
			isPreparing = false;
			isPrepared = false;
			mPlayer.stop();
			MusicUtils.notifyChange("ro.zonga.music.action.playstatechanged");

			gotoIdleState();
		}
	}

	/**
	 * Replaces any pending delayed stop with a fresh one-minute countdown before dropping
	 * foreground state and both locks.
	 */
	private void gotoIdleState()
	{
		// schedule the delayed stop
		mDelayedStopHandler.removeCallbacksAndMessages(null);
		Message msg = mDelayedStopHandler.obtainMessage();
		mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
		stopForeground(true);
		// nothing plays now: play() takes the locks again
		mWakeLock.release();
		mWifiLock.release();
	}

	/**
	 * Position is in milliseconds; the long is narrowed to int for MediaPlayer.
	 */
	private synchronized void seek(final long whereto)
	{
		if (isPrepared)
		{
			mPlayer.seekTo((int)whereto);
		}
	}

	private synchronized int position()
	{
		return isPrepared ? mPlayer.getCurrentPosition() : 0;
	}

	private synchronized int duration()
	{
		return isPrepared ? mPlayer.getDuration() : 0;
	}

	/**
	 * Percentage last reported by BetterPlayer's buffering listener, or 0 before preparation.
	 */
	private synchronized int buffer()
	{
		return isPrepared ? mPlayer.getBuffer() : 0;
	}

	private boolean isPreparing()
	{
		return !isPrepared && isPreparing;
	}

	/**
	 * Below 2000 ms into the track, or when forced, it moves to the previous queue item; otherwise
	 * it restarts the track. For example, at 1500 ms unforced it goes back, and at 5000 ms it
	 * seeks to 0. A result of -1 from getPrevPosition leaves playback unchanged.
	 */
	private synchronized void prev(boolean force)
	{
		// If we are 2 seconds in to the track, go to the start of the track
		if (position() < 2000 || force)
		{
			int currentPosition = Quicklist.getInstance().getCurrentPosition();

			int pos = Quicklist.getInstance().getPrevPosition(true);

			if (pos != -1)
			{//are we at begging of queue?
				if (mCurrentPlayable != null && currentPosition == pos)
				{
					// just jump to begin. we playing single song
					seek(0);
					play();
				}
				else
				{
					// The OPEN_SINGLE message runs only after this handler call returns on the
					// same worker thread, so setCurrentItem has already taken effect when the id
					// opens.
					createAndDeliverIntent(OPEN_SINGLE, Quicklist.getInstance().getTrack(pos));
					Quicklist.getInstance().setCurrentItem(pos);
				}
			}
		}
		else
		{
			seek(0);
			play();
		}
	}

	private synchronized void next()
	{
		goToNext(true);
	}

	/**
	 * force is true for a user skip and false for track end or repeated errors, letting Quicklist
	 * decide whether the queue continues. If the next position equals the current one, the loaded
	 * track restarts; -1 stops playback.
	 */
	private void goToNext(boolean force)
	{
		int currentPosition = Quicklist.getInstance().getCurrentPosition();

		int pos = Quicklist.getInstance().getNextPosition(force);

		if (pos != -1)
		{
			// are we at end of queue?
			if (mCurrentPlayable != null && currentPosition == pos)
			{
				// just jump to begin. we playing single song
				seek(0);
				play();
			}
			else
			{
				String idToPlay = Quicklist.getInstance().getTrack(pos);
				if (idToPlay != null)
				{
					createAndDeliverIntent(OPEN_SINGLE, idToPlay);
					Quicklist.getInstance().setCurrentItem(pos);
				}
			}
		}
		else
		{
			// are we at end of queue
			stop();
		}
	}

	/**
	 * If isPreparing was cleared meanwhile, for example by STOP, the prepared track is not played.
	 * When another id was requested during preparation, that id is opened instead of playing this
	 * one.
	 */
	@Override
	public void onPrepared(final MediaPlayer mp)
	{
		LogUtils.LOGD(TAG, "Prepared");
		synchronized (this)
		{
			if (mPlayer == null || !isPreparing)
			{
				// stopped while preparing
				return;
			}
			else
			{
				isPrepared = true;
				isPreparing = false;
				endPreparing = System.currentTimeMillis() - startPreparing;
				LogUtils.LOGE(TAG, "End preparing: " + endPreparing);
			}
		}

		if (mNextPlayable != null)
		{
			createAndDeliverIntent(OPEN_SINGLE, mNextPlayable);
			mNextPlayable = null;
		}
		else
		{
			play();
		}
	}

	/**
	 * The 30-second timed wake lock keeps the device awake until TRACK_ENDED is handled;
	 * RELEASE_WAKELOCK is queued right behind it, so the lock drops as soon as the advance has
	 * run.
	 */
	@Override
	public void onCompletion(final MediaPlayer mp)
	{

		mWakeLock.acquire(30000);
		createAndDeliverIntent(TRACK_ENDED);
		createAndDeliverIntent(RELEASE_WAKELOCK);
	}

	/**
	 * Resets the player and counts the failure. Returning false makes MediaPlayer also call
	 * onCompletion, which posts TRACK_ENDED and so advances the queue.
	 */
	@Override
	public boolean onError(final MediaPlayer mp, int what, int extra)
	{
		LogUtils.LOGW(TAG, "onError(" + what + ", " + extra + ")");

		synchronized (this)
		{
			if (!isPrepared)
			{
				LogUtils.LOGW(TAG, "MediaPlayer refused to play current item. " +
						"Bailing on prepare.");
			}
		}

		isPrepared = false;
		isPreparing = false;
		endPreparing = System.currentTimeMillis() - startPreparing;
		LogUtils.LOGE(TAG, "End preparing: " + endPreparing);
		mPlayer.reset();
		incrementErrorCount();

		return false;
	}

	/**
	 * Runs when a client reports a failure through the stub; it resets the player and then follows
	 * the same advance path as onCompletion.
	 */
	private void error()
	{
		isPrepared = false;
		isPreparing = false;
		endPreparing = System.currentTimeMillis() - startPreparing;
		LogUtils.LOGE(TAG, "End preparing: " + endPreparing);
		mPlayer.reset();
		mWakeLock.acquire(30000);
		createAndDeliverIntent(TRACK_ENDED);
		createAndDeliverIntent(RELEASE_WAKELOCK);
	}

	private void incrementErrorCount()
	{
		mErrorCount++;
		if (mErrorCount >= ERROR_RETRY_COUNT)
		{
			LogUtils.LOGE(TAG, "Max error count reached!");
		}
	}

	/**
	 * Multiplies the wait by 5 and sleeps for it on the worker thread, which delays every other
	 * queued command. Once the wait passes RETRY_SLEEP_TIME, it is capped at 10000 ms, the error
	 * count rises and the player is reset.
	 */
	private void handleConnectionError()
	{
		mConnectionErrorWaitTime = mConnectionErrorWaitTime * 5;
		if (mConnectionErrorWaitTime > RETRY_SLEEP_TIME)
		{
			LogUtils.LOGE(TAG, "Connection failed.  Resetting mediaPlayer and trying again in 30 seconds.");
			mErrorCount++;
			mConnectionErrorWaitTime = RETRY_SLEEP_TIME;

			isPrepared = false;
			mPlayer.reset();
		}
		else
		{
			LogUtils.LOGW(TAG, "Connection error. Waiting for " + mConnectionErrorWaitTime + " milliseconds.");
		}
		SystemClock.sleep(mConnectionErrorWaitTime);
	}

	/**
	 * Runs on the worker looper; every command posted through createAndDeliverIntent or the focus
	 * listener is handled here, one at a time.
	 */
	private final class ServiceHandler extends Handler
	{

		public ServiceHandler(Looper looper)
		{
			super(looper);
		}

		/**
		 * Fade level shared by the FADEUP, FADEDOWN and focus cases, kept between 0 and 1 and
		 * applied to both channels.
		 */
		float mCurrentVolume = 1.0f;

		@Override
		public void handleMessage(final Message msg)
		{
			switch (msg.what)
			{
				case OPEN_SINGLE:
					String id = ((Bundle)msg.obj).getString("p0");
					MusicUtils.notifyChange("ro.zonga.music.action.metachanged");
					// While a preparation runs, the id is parked in mNextPlayable, and onPrepared
					// opens it once the current prepare finishes.
					if (!isPreparing)
					{
						open(id);
						playCurrent(0, 1);
					}
					else
					{
						mNextPlayable = id;
					}
					break;
				case PLAY:
					resumePlaying();
					break;
				case PAUSE:
					if (isPlaying())
					{
						mPausedByTransientLossOfFocus = false;
						pause();
					}
					break;
				case STOP:
					// a prepare under way is not played once it ends
					isPreparing = false;
					if (isPlaying())
					{
						mPausedByTransientLossOfFocus = false;
						pause();
					}
					if (isPrepared)
					{
						seek(0);
					}
					break;
				case NEXT:
					next();
					break;
				case PREV:
					Bundle b = (Bundle)msg.obj;
					LogUtils.LOGW(TAG, "Going prev (" + Boolean.parseBoolean(b.getString("p0")) + ")");
					prev(Boolean.parseBoolean(b.getString(("p0"))));
					break;
				case SEEK:
					int pos = Integer.parseInt(((Bundle)msg.obj).getString("p0"));
					seek(pos);
					break;
				case TRACK_ENDED:
					goToNext(false);
					break;
				case TRACK_ERROR:
					error();
					break;
				case FADEDOWN:
					// Ducks by 0.05 every 10 ms down to a floor of 0.2; from full volume that
					// takes about 16 steps, or 160 ms.
					mCurrentVolume -= .05f;
					if (mCurrentVolume > .2f)
					{
						serviceHandler.sendEmptyMessageDelayed(
								FADEDOWN, 10);
					}
					else
					{
						mCurrentVolume = .2f;
					}
					mPlayer.setVolume(mCurrentVolume);
					break;
				case FADEUP:
					// Raises the volume by 0.01 every 10 ms up to 1.0; from silence that takes
					// about 100 steps, or one second.
					mCurrentVolume += .01f;
					if (mCurrentVolume < 1.0f)
					{
						serviceHandler.sendEmptyMessageDelayed(
								FADEUP, 10);
					}
					else
					{
						mCurrentVolume = 1.0f;
					}
					mPlayer.setVolume(mCurrentVolume);
					break;
				case RELEASE_WAKELOCK:
					mWakeLock.release();
					break;
				// arg1 carries the focus change code passed in by mAudioFocusListener.
				case FOCUSCHANGE:
					switch (msg.arg1)
					{
						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
							serviceHandler.removeMessages(FADEUP);
							serviceHandler.sendEmptyMessage(FADEDOWN);
							break;
						// The flag is set only if something was playing, so a later gain does not
						// start a track the user had paused.
						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
							if (isPlaying())
							{
								mPausedByTransientLossOfFocus = true;
							}
							pause();
							mHeadsetOn = mAudioManager.isWiredHeadsetOn();
							break;
						case AudioManager.AUDIOFOCUS_LOSS:
							if (isPlaying())
							{
								mPausedByTransientLossOfFocus = false;
							}
							pause();
							break;
						case AudioManager.AUDIOFOCUS_GAIN:
							// Resumes only after a transient pause. The volume is zeroed so the
							// FADEUP queued by play() ramps it from silence. If the headset was
							// plugged in or out during the loss, playback stays paused.
							if (!isPlaying() && mPausedByTransientLossOfFocus)
							{
								mPausedByTransientLossOfFocus = false;
								mCurrentVolume = 0f;
								mPlayer.setVolume(mCurrentVolume);

								boolean wiredHeadset = mAudioManager.isWiredHeadsetOn();
								if (wiredHeadset == mHeadsetOn)
								{

									play(); // also queues a fade-in
								}
							}
							else
							{
								serviceHandler.removeMessages(FADEDOWN);
								serviceHandler.sendEmptyMessage(FADEUP);
							}
							break;
						default:
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Bound to the main looper, so the notification is built there rather than on the worker
	 * thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Forwards focus changes to the worker thread so they are ordered with the other commands.
	 */
	private OnAudioFocusChangeListener mAudioFocusListener = new
			OnAudioFocusChangeListener()
			{
				@Override
				public void onAudioFocusChange(final int focusChange)
				{
					serviceHandler.obtainMessage(FOCUSCHANGE, focusChange, 0)
							.sendToTarget();
				}
			};

	/**
	 * A bound client cancels the pending idle stop and keeps the service alive.
	 */
	@Override
	public IBinder onBind(final Intent intent)
	{
		mDelayedStopHandler.removeCallbacksAndMessages(null);
		mServiceInUse = true;
		return mBinder;
	}

	@Override
	public void onRebind(final Intent intent)
	{
		mDelayedStopHandler.removeCallbacksAndMessages(null);
		mServiceInUse = true;
	}

	/**
	 * Returning true makes the system call onRebind on the next bind. With a queue or a pending
	 * track end, the service gets one more idle minute; otherwise it stops at once.
	 */
	@Override
	public boolean onUnbind(final Intent intent)
	{
		mServiceInUse = false;

		// save the current quicklist
		Quicklist.getInstance().save();

		if (!isPlaying() && !mPausedByTransientLossOfFocus)
		{
			// keep the service alive for a while if there is a queue
			// or a pending track end, otherwise stop it now
			if (Quicklist.getInstance().getQueue().length > 0 || serviceHandler
					.hasMessages(TRACK_ENDED))
			{
				Message msg = mDelayedStopHandler.obtainMessage();
				mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
			}
			else
			{
				// stop service
				stopSelf(mServiceStartId);
			}
		}
		return true;
	}

	/**
	 * Adds the last buffering percentage reported by the player and a one-argument setVolume
	 * applied to both channels.
	 */
	private class BetterPlayer extends MediaPlayer
	{

		public BetterPlayer()
		{
			this.setOnBufferingUpdateListener(bufferListener);
		}

		@Override
		public void setVolume(final float vol)
		{
			setVolume(vol, vol);
		}

		private int mBuffer = 0;

		private int getBuffer()
		{
			return mBuffer;
		}

		private MediaPlayer.OnBufferingUpdateListener bufferListener = new MediaPlayer
				.OnBufferingUpdateListener()
		{

			@Override
			public void onBufferingUpdate(final MediaPlayer mp, final int percent)
			{
				mBuffer = percent;
			}
		};
	}

	/**
	 * Uses column 3 of the content row as the title, with a fixed fallback. startForeground shows
	 * the notification and keeps the service in the foreground until gotoIdleState or onDestroy
	 * removes it.
	 */
	private void updateNotification()
	{
		String title = null;
		Cursor cursor = DatabaseHelper.getInstance().getContentById
				(mCurrentPlayable);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				title = cursor.getString(3);
			}
			cursor.close();
		}
		if (title == null)
		{
			title = "Example Podcast";
		}

		NotificationCompat.Builder builder = new NotificationCompat
				.Builder(this)
				.setContentTitle(title)
				.setSmallIcon(R.drawable.ic_launcher);

		Notification status = builder.build();

		Context context = Utils.getContext();
		Intent launcherIntent = new Intent(context, AppLauncherActivity.class)
				.addFlags
						(Intent
								.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(this, 0,
				launcherIntent, 0);
		status.contentIntent = pi;
		startForeground(NOTIFICATION_ID, status);

	}

	/**
	 * Binder interface for clients of the service
	 */
	static class ServiceStub extends ISimplePlaybackService.Stub
	{
		/**
		 * Held weakly, so the binder does not keep the service object reachable. Commands go
		 * through the message queue and return at once, while queries read state directly on the
		 * binder thread.
		 */
		WeakReference<SimplePlaybackService> mService;

		ServiceStub(SimplePlaybackService service)
		{
			mService = new WeakReference<SimplePlaybackService>(service);
		}

		public void open(String id) throws RemoteException
		{
			LogUtils.LOGW(TAG, "Openning id: " + id);
			mService.get().createAndDeliverIntent(OPEN_SINGLE, id);
		}

		public boolean isPlaying() throws RemoteException
		{
			return mService.get().isPlaying();
		}

		public void stop() throws RemoteException
		{
			mService.get().createAndDeliverIntent(STOP);
		}

		public long duration() throws RemoteException
		{
			return mService.get().duration();
		}

		public long position() throws RemoteException
		{
			return mService.get().position();
		}

		public int buffer() throws RemoteException
		{
			return mService.get().buffer();
		}

		public void play() throws RemoteException
		{
			mService.get().createAndDeliverIntent(PLAY);
		}

		public void pause() throws RemoteException
		{
			mService.get().createAndDeliverIntent(PAUSE);
		}

		public void seek(final long pos) throws RemoteException
		{
			mService.get().createAndDeliverIntent(SEEK, pos + "");
		}

		public void prev(final boolean force) throws RemoteException
		{
			mService.get().createAndDeliverIntent(PREV, force + "");
		}

		public void next() throws RemoteException
		{
			mService.get().createAndDeliverIntent(NEXT);
		}

		public void error() throws RemoteException
		{
			mService.get().createAndDeliverIntent(TRACK_ERROR);
		}

		@Override
		public boolean isPreparing() throws RemoteException
		{
			return mService.get().isPreparing();
		}

		@Override
		public String getCurrentPlayable() throws RemoteException
		{
			return mService.get().mCurrentPlayable;
		}
	}

	/**
	 * Returned from onBind to every client.
	 */
	private final IBinder mBinder = new ServiceStub(this);

	/**
	 * Arguments are stored in a Bundle under "p0", "p1" and so on; with no arguments msg.obj stays
	 * null. OPEN_SINGLE, PREV and SEEK read "p0", so they must always be sent with an argument.
	 */
	private void createAndDeliverIntent(int id, String... args)
	{
		Message msg = serviceHandler.obtainMessage(id);

		if (args != null && args.length != 0)
		{
			Bundle data = new Bundle();
			for (int i = 0; i < args.length; i++)
			{
				data.putString("p" + i, args[i]);
			}
			msg.obj = data;
		}

		msg.sendToTarget();
	}

}
