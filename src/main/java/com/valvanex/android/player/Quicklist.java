/*
 * Keeps a play queue of track ids, the current index and the shuffle and repeat modes in one
 * lazily created shared instance, and stores them in private SharedPreferences so a new instance
 * starts from the last saved queue. Each time ids are loaded, opened or added, a map from id to
 * PodcastMin is filled from DatabaseHelper. Inserts and removals shift entries inside one array,
 * then save and broadcast a queue-changed action through MusicUtils. getNextPosition and
 * getPrevPosition only compute an index from the modes; the caller moves to it with
 * setCurrentItem.
 */
package com.valvanex.android.player;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvanex.android.io.DatabaseHelper;
import com.valvanex.android.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class Quicklist {

	private SharedPreferences mPreferences;
	private Shuffler mRand;
	/**
	 * Backing array for the queue: only the first mPlaylistLen slots are queue entries, and after
	 * growth the slots past that are null spare capacity.
	 */
	private String[] mPlaylist;
	/**
	 * Lookup from track id to its PodcastMin; ids that DatabaseHelper returns no row for have no
	 * entry, so lookups for them give null.
	 */
	private HashMap<String, PodcastMin> mSongsHash = new HashMap<String, PodcastMin>();
	private int mShuffleMode = SHUFFLE_NONE;
	private int mRepeatMode = REPEAT_NONE;
	private int mPlaylistLen = 0;
	/**
	 * Index into mPlaylist; it becomes -1 when removals empty the queue.
	 */
	private int mCurrentPos = 0;
	private static Quicklist mQuicklist;
	
	private static final String QUICKLIST_PREF = "quicklist.pref";
	private static final String PREF_LIST = "pref.list";
	private static final String PREF_POS = "pref.pos";
	private static final String PREF_REPEAT = "pref.repeat";
	private static final String PREF_SHUFFLE = "pref.shuffle";
	
	/**
	 * Loading here means the first getInstance call restores the queue, position and modes saved
	 * by an earlier run.
	 */
	private Quicklist(){
		mPreferences = Utils.getContext().getSharedPreferences(QUICKLIST_PREF, Context.MODE_PRIVATE);
		mRand = new Shuffler();
		load();
	}
	
	public static Quicklist getInstance(){
		if(mQuicklist == null){
			mQuicklist = new Quicklist();
		}
		return mQuicklist;
	}
	
	/**
	 * Besides emptying the live instance, this removes every stored key, so the next getInstance
	 * builds a fresh instance that loads an empty queue.
	 */
	public static void clearInstance(){
		if(mQuicklist!=null){
			if(mQuicklist.mSongsHash!=null)
				mQuicklist.mSongsHash.clear();
			mQuicklist.mPlaylist = null;
			mQuicklist.mSongsHash = null;
			mQuicklist.mRand = null;
			mQuicklist.deletePreferences();
		}
		mQuicklist = null;
	}

	/**
	 * Ids are joined with a trailing ';', for example "a;b;" for ids a and b; null and empty
	 * entries are left out, and the stored position counts only the entries kept.
	 */
	public void save(){
		SharedPreferences.Editor ed = mPreferences.edit();

		StringBuilder playlist = new StringBuilder();
		int position = mCurrentPos;
		if (mPlaylist != null) {
			for (int i = 0; i < mPlaylistLen; i++) {
				if (mPlaylist[i] != null && !"".equals(mPlaylist[i])) {
					playlist.append(mPlaylist[i]).append(";");
				} else if (i < mCurrentPos) {
					position--;
				}
			}
		}
		ed.putString(PREF_LIST, playlist.toString());
		ed.putInt(PREF_POS, position);
		ed.putInt(PREF_REPEAT, mRepeatMode);
		ed.putInt(PREF_SHUFFLE, mShuffleMode);
		ed.apply();
	}

	/**
	 * Writes only the index and modes and leaves the stored id list as it was, for changes that
	 * don't touch the queue contents.
	 */
	public void savePropertiesOnly(){
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putInt(PREF_POS, mCurrentPos);
		ed.putInt(PREF_REPEAT, mRepeatMode);
		ed.putInt(PREF_SHUFFLE, mShuffleMode);
		ed.apply();
	}
	
	private void deletePreferences(){
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.remove(PREF_LIST);
		ed.remove(PREF_POS);
		ed.remove(PREF_REPEAT);
		ed.remove(PREF_SHUFFLE);
		ed.apply();
	}
	
	public int getSize(){
		return mPlaylistLen;
	}
	
	public void load() {
		String list = mPreferences.getString(PREF_LIST, null);
		mPlaylist = null;
		if (list != null && list.length() > 0) {
			// String.split drops trailing empty strings, so the trailing ';' written by save does
			// not add an empty last id: "a;b;" gives [a, b].
			mPlaylist = list.split(";");
			buildSongsHashMap();
		}
		mPlaylistLen = mPlaylist == null ? 0 : mPlaylist.length;
		
		mCurrentPos = mPreferences.getInt(PREF_POS, 0);
		mRepeatMode = mPreferences.getInt(PREF_REPEAT, REPEAT_NONE);
		mShuffleMode = mPreferences.getInt(PREF_SHUFFLE, SHUFFLE_NONE);
		
		if (mPlaylist != null) {
			MusicUtils.notifyChange("ro.zonga.music.action.queuechanged");
		}
	}

	private void buildSongsHashMap(){
		mSongsHash = new HashMap<String, PodcastMin>();
		if(mPlaylist.length > 0){
			ArrayList<PodcastMin> tempList = DatabaseHelper.getPodcastMinsByIds(mPlaylist);
			for(PodcastMin current : tempList){
				mSongsHash.put(current.getId(), current);
			}
		}
	}
	
	public PodcastMin getSongMinById(String id){
		return mSongsHash.get(id);
	}
	
	public void open(String id) {
		open(new String[] {id}, 0);
	}

	/**
	 * An empty or null list is ignored and the current queue stays; pos is stored without a range
	 * check.
	 */
	public void open(String [] list, int pos){
        if (list == null || list.length == 0) {
            return;
        }

        // Cloning keeps later changes to the caller's array from altering the queue.
        mPlaylist = list.clone();
        mPlaylistLen = mPlaylist.length;
        mCurrentPos = pos;
        
        buildSongsHashMap();
        save();
        
        MusicUtils.notifyChange("ro.zonga.music.action.queuechanged");
        MusicUtils.notifyChange("ro.zonga.music.action.metachanged");
	}
	
	/**
	 * Gives null when there is no queue or when removals have set the index to -1.
	 */
	public synchronized String getCurrentTrack() {
		return mPlaylist != null && mCurrentPos != -1? mPlaylist[mCurrentPos] : null;
	}
	
	public void setCurrentItem(int pos){
		mCurrentPos = pos;
		savePropertiesOnly();
	}
	
	public int getCurrentPosition(){
		return mCurrentPos;
	}

	public synchronized String getTrack(int pos) {
		return this.mPlaylist == null ? null : this.mPlaylist[pos];
	}
	
	public void setShuffleMode(int shufflemode) {
		mShuffleMode = shufflemode;
		savePropertiesOnly();
	}

	public void setRepeatMode(int repeatmode) {
		mRepeatMode = repeatmode;
		savePropertiesOnly();
	}

	public synchronized int getShuffleMode() {
		return mShuffleMode;
	}
	
	public synchronized int getRepeatMode() {
		return mRepeatMode;
	}

	/**
	 * With shuffle on, a random index is picked, or -1 for an empty queue; Shuffler avoids picking
	 * the same index twice in a row.
	 */
	public int getPrevPosition(boolean force){
		// Repeat-current wins over shuffle: the same index is returned, or 0 if the index is -1.
		if (mRepeatMode == REPEAT_CURRENT) {
			if (mCurrentPos < 0) return 0;
			return mCurrentPos;
		} else if (mShuffleMode == SHUFFLE_ALL) {
			return mPlaylistLen > 0 ? mRand.nextInt(mPlaylistLen) : -1;
		} else if(mCurrentPos <= 0){
			// Wraps to the last track when forced or with repeat-all, as getNextPosition does.
			if (mRepeatMode != REPEAT_ALL && !force) {
				return -1;
			}
			return mPlaylistLen - 1;
		}else{
			return mCurrentPos - 1;
		}
	}
	
	/**
	 * Returns the index to play next, or -1 to stop; the current index itself is not changed here.
	 */
	public int getNextPosition(boolean force){
		if (mRepeatMode == REPEAT_CURRENT) {
			if (mCurrentPos < 0) return 0;
			return mCurrentPos;
		} else if (mShuffleMode == SHUFFLE_ALL) {
			return mPlaylistLen > 0 ? mRand.nextInt(mPlaylistLen) : -1;
		} else if(mCurrentPos >= (mPlaylistLen - 1)){
			// Both halves reduce to "not repeat-all and not forced": at the last track with
			// REPEAT_NONE or REPEAT_CURRENT and force false the result is -1, while REPEAT_ALL or
			// force wraps to 0.
			if ((mRepeatMode == REPEAT_NONE && !force) ||
				(mRepeatMode != REPEAT_ALL && !force)) {
				return -1;
			}
			return 0;
		}else{
			return mCurrentPos + 1;
		}
	}
	
	/**
	 * Copies only the live part of the array, so spare capacity beyond mPlaylistLen is never
	 * returned.
	 */
	public String [] getQueue() {
		String [] list;
		synchronized (this) {
			list = new String [mPlaylistLen];
			for (int i = 0; i < mPlaylistLen; i++) {
				list[i] = mPlaylist[i];
			}
		}
		return list;
	}
	
	/**
	 * Entries are null where an id has no PodcastMin in the map.
	 */
	public PodcastMin [] getSongMinQueue(){
		PodcastMin [] songMinQueue;
		
		if(mPlaylist == null){
			songMinQueue = new PodcastMin[0];
		}else{
			songMinQueue = new PodcastMin[mPlaylistLen];
			for(int i = 0; i < mPlaylistLen; i++){
				songMinQueue[i] = mSongsHash.get(mPlaylist[i]);
			}
		}
		
		return songMinQueue;
	}
	
	public PodcastMin getSongMin(int position){
		return mSongsHash.get(mPlaylist[position]);
	}
	
	/**
	 * A negative position replaces the whole queue; a position past the end appends, which is how
	 * enqueue uses Integer.MAX_VALUE.
	 */
	private void addToPlayList(String [] list, int position){
		int addlen = list.length;
		if (position < 0) { // overwrite
			mPlaylistLen = 0;
			position = 0;
		}
		// Capacity is made before the tail shift, because the shift writes up to index
		// mPlaylistLen + addlen - 1.
		ensurePlayListCapacity(mPlaylistLen + addlen);
		if (position > mPlaylistLen) {
			position = mPlaylistLen;
		}

		// move part of list after insertion point
		int tailsize = mPlaylistLen - position;
		// Copying from the end backward keeps the source from being overwritten: for [a, b, c]
		// with [x, y] added at 1, c moves to 4 and b to 3, then x and y fill 1 and 2, giving [a,
		// x, y, b, c].
		for (int i = tailsize ; i > 0 ; i--) {
			mPlaylist[position + addlen + i - 1] = mPlaylist[position + i - 1]; 
		}
		
		// copy list into playlist
		for (int i = 0; i < addlen; i++) {
			mPlaylist[position + i] = list[i];
		}
		
		addSongsToHashMap(list);
		
		mPlaylistLen += addlen;
        
		MusicUtils.notifyChange("ro.zonga.music.action.queuechanged");
        
		save();
	}
	
	/**
	 * Grows to twice the requested size, so asking for 5 slots gives an array of 10 and the next
	 * few inserts need no new array.
	 */
	private void ensurePlayListCapacity(int size) {
		if (mPlaylist == null || size > mPlaylist.length) {
			// reallocate at 2x requested size so we don't
			// need to grow and copy the array for every
			// insert
			String [] newlist = new String[size * 2];
			int len = mPlaylist != null ? mPlaylist.length : mPlaylistLen;
			for (int i = 0; i < len; i++) {
				newlist[i] = mPlaylist[i];
			}
			mPlaylist = newlist;
		}
		// FIXME: shrink the array when the needed size is much smaller
		// than the allocated size
	}
	
	/**
	 * Removes the inclusive range first..last after clamping it to the queue and returns how many
	 * entries went; an empty range (last < first) removes nothing and does not save.
	 */
	private synchronized int removeTracksInternal(int first, int last) {
		int numremoved = 0;
		
		if (last >= first) {
			if (first < 0) first = 0;
			if (last >= mPlaylistLen) last = mPlaylistLen - 1;

			numremoved = last - first + 1;
	        
			boolean gotonext = false;
			// If the current track is removed, the index moves to the first entry after the
			// removed range and playback is reopened there; if the current track lies after the
			// range, its index moves back by the count removed, so with current 3, removing 1..2
			// leaves current 1.
			if (first <= mCurrentPos && mCurrentPos <= last) {
				mCurrentPos = first;
				gotonext = true;
			} else if (mCurrentPos > last) {
				mCurrentPos -= numremoved;
			}
			
			// Number of entries after the removed range that must slide down to close the gap.
			final int num = mPlaylistLen - (last + 1);
			
			for (int i = 0; i < num; i++) {
				mPlaylist[first + i] = mPlaylist[last + 1 + i];
			}
			
			mPlaylistLen -= numremoved;
			
			if (gotonext) {
				if (mPlaylistLen == 0) {
					mPlaylist = null;
					MusicUtils.stop();
					mCurrentPos = -1;
				} else {
					// When the removed range ran to the end of the queue there is no following
					// entry, so playback wraps to index 0.
					if (mCurrentPos >= mPlaylistLen) {
						mCurrentPos = 0;
					}
					MusicUtils.stop();
					MusicUtils.open(getQueue(), mCurrentPos);
				}
			}
			save();
		}
		return numremoved;
	}
	
	/**
	 * NEXT inserts right after the current track only when one follows it; any other action, or
	 * NEXT at the last track, appends.
	 */
	public void enqueue(String [] list, int action) {
		synchronized (this) {
			if (action == NEXT && mCurrentPos + 1 < mPlaylistLen) {
				addToPlayList(list, mCurrentPos + 1);
				
			} else {
				// action == LAST || action == NOW || mCurrentPos + 1 >= mPlaylistLen
				addToPlayList(list, Integer.MAX_VALUE);
				if (action == NOW) {
					// Points at the first appended id: a queue of 4 with 2 ids appended has length
					// 6, so the index becomes 4.
					mCurrentPos = mPlaylistLen - list.length;
					MusicUtils.open(mPlaylist[mCurrentPos]);
					return;
				}
			}
			// With no current track (index -1 after the queue was emptied), adding starts playback
			// from the first entry.
			if (mCurrentPos < 0) {
				mCurrentPos = 0;
				MusicUtils.open(mPlaylist[mCurrentPos]);
			}
		}
	}
	
	public int removeTracks(int first, int last) {
		int numremoved = removeTracksInternal(first, last);
		if (numremoved > 0) {
			MusicUtils.notifyChange("ro.zonga.music.action.queuechanged");
		}
		return numremoved;
	}
	
	public int removeTrack(String id) {
		int numremoved = 0;
		synchronized (this) {
			for (int i = 0; i < mPlaylistLen; i++) {
				if (mPlaylist[i].equals(id)) {
					numremoved += removeTracksInternal(i, i);
					// The removal shifted the next entry into slot i, so i is stepped back to
					// check that slot again.
					i--;
				}
			}
		}
		if (numremoved > 0) {
			MusicUtils.notifyChange("ro.zonga.music.action.queuechanged");
		}
		return numremoved;
	}
	
	/**
	 * On an empty queue the range is 0..-1, nothing is removed and no change is broadcast.
	 */
	public void clearPlaylist(){
		int removed = removeTracksInternal(0, mPlaylistLen - 1);
		if (removed > 0) {
			MusicUtils.notifyChange("ro.zonga.music.action.queuechanged");
		}
		
		if(mSongsHash != null){
			mSongsHash.clear();
		}
	}
	
	private void addSongsToHashMap(String[] ids){
		if(mSongsHash == null){
			mSongsHash = new HashMap<String, PodcastMin>();
		}
		
		ArrayList<PodcastMin> toAdd = DatabaseHelper.getPodcastMinsByIds(ids);
		
		for(PodcastMin song : toAdd){
			mSongsHash.put(song.getId(), song);
		}
	}
	
	/**
	 * Picks a random index in [0, interval) and draws again while it equals the last one, unless
	 * only one index exists; mPrevious starts at 0, so the first draw from two or more slots also
	 * avoids 0.
	 */
	private static class Shuffler {
		private int mPrevious;
		private Random mRandom = new Random();
		
		public int nextInt(int interval) {
			int ret;
			do {
				ret = mRandom.nextInt(interval);
			} while (ret == mPrevious && interval > 1);
			mPrevious = ret;
			return ret;
		};
	}
	
	/**
	 * Action codes for enqueue: NOW appends and plays, NEXT inserts after the current track, LAST
	 * appends.
	 */
	public static final int NOW = 1;
	public static final int NEXT = 2;
	public static final int LAST = 3;
	
    /**
     * Mode values compared by the position methods and stored as ints in preferences.
     */
    public static final int SHUFFLE_NONE = 0;
    public static final int SHUFFLE_ALL = 1;
    
    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_CURRENT = 1;
    public static final int REPEAT_ALL = 2;
    
    public static final boolean RADIO_OFF = false;
    public static final boolean RADIO_ON = true;
    
}
