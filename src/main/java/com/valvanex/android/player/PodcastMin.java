package com.valvanex.android.player;

/**
 * The little the player keeps of a podcast: its content id and title.
 */
public class PodcastMin {

    /**
     * Both fields stay null until set.
     */
    private String mId;
    private String mTitle;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
