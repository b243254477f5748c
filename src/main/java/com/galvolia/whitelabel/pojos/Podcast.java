/*
 * A playlist item made of a display name and a stream URL. It is Serializable so a list of items
 * can travel as an Intent extra, as in the URL_LIST intent.
 */
package com.galvolia.whitelabel.pojos;

import java.io.Serializable;

public class Podcast implements Serializable {
    private String audioName;
    private final String audioUrl;

    public Podcast(String audioName, String audioUrl) {
        this.audioName = audioName;
        this.audioUrl = audioUrl;
    }

    public String getAudioName() {
        return audioName;
    }

    /**
     * The tests expect a live item's name to be replaced by its fetched stream title, so the name
     * is mutable while the URL is not.
     */
    public void setAudioName(String audioName) {
        this.audioName = audioName;
    }

    public String getAudioUrl() {
        return audioUrl;
    }
}
