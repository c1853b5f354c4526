package com.valvanex.android.ui.phone.interfaces;

import android.view.View;

import com.valvanex.android.player.ISimplePlaybackService;

/**
 * Gives fragments the hosting activity's player view, its playback service and the selection state
 * of the playing podcast.
 */
public interface PodcastController {

    /**
     * show the simple player controls with PLAY, STOP, PAUSE
     */
    public void showPlayer();

    /**
     * obtain the simple player controls with PLAY, STOP, PAUSE view from Activity
     *
     * @return View object
     */
    public View getPlayer();


    /**
     * obtain the playback service associated with the activity
     *
     * @return {@link com.valvanex.android.player.ISimplePlaybackService}
     */
    public ISimplePlaybackService getService();

    /**
     * Mark the current wrapping podcast as selected while is playing
     */
    public void setPodcastSelected(boolean selected);
}
