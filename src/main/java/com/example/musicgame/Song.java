/*
 * One song in the library: its title, artist, audio and cover sources and the charts that share
 * the audio. Sources carry a prefix (asset:, uri:, file:, drawable:) that tells the loaders where
 * to read. favorite and addedAt are saved with the library; hidden is set again on every load.
 * Songs are compared by identity, so two songs with the same title and audio stay distinct.
 */
package com.example.musicgame;

import java.util.ArrayList;
import java.util.List;

/** 一首歌：音频、封面与共用该音频的谱面。 */
public class Song {
    public String title;
    public String artist;
    public String audioSource;
    /** null 表示没有封面，界面显示默认封面 */
    public String coverSource;
    public final List<Chart> charts = new ArrayList<>();
    public boolean favorite = false;
    /** 不参与随机菜单音乐；不保存，每次加载由 SongLibrary 重新标记 */
    public boolean hidden = false;
    /**
     * Creation time; a saved non-zero value replaces it on load, and the "added" sort reads it.
     */
    public long addedAt = System.currentTimeMillis();

    public Song(String title, String artist, String audioSource) {
        this.title = title;
        this.artist = artist;
        this.audioSource = audioSource;
    }
}
