/*
 * Keeps a volume and a mute setting for each channel and plays sound effects through one SoundPool
 * of up to four streams. The settings changed by setVolume and setMuted take effect only when
 * apply turns them into the active levels. load copies an asset into the cache so the pool can
 * read it as a file, and remembers the id by path. play uses the active effects level, and the
 * shared state is guarded by the instance lock.
 */
package ralrarex.android.ui;

import android.media.SoundPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ralrarex.android.resource.AssetLoader;

/**
 * Music and sound effects. Channel 0 is the music, channel 1 the effects. Each channel has a
 * volume 0-255 and a mute switch that take effect on apply. The effects are sounds of the assets
 * (a sheet's sound rows name them), played through a SoundPool at the effects channel's level.
 */
public final class SoundManager {

    /** 声道 */
    public static final int MUSIC = 0;
    public static final int EFFECTS = 1;

    private SoundManager() {
    }

    public static synchronized SoundManager getInstance() {
        if (instance == null)
            instance = new SoundManager();
        return instance;
    }

    /**
     * Sets a channel's volume, 0 (silent) to 255 (full); clamped.
     */
    public synchronized void setVolume(int channel, int volume) {
        // Out-of-range values are clamped: -5 stores 0 and 300 stores 255.
        this.volume[channel] = Math.max(0, Math.min(255, volume));
    }

    public synchronized void setMuted(int channel, boolean muted) {
        this.muted[channel] = muted;
    }

    /**
     * Puts the volumes and mute switches set since the last apply into effect.
     */
    public synchronized void apply() {
        for (int i = 0; i < level.length; i++)
            level[i] = muted[i] ? 0F : volume[i] / 255F;
    }

    /**
     * Loads the sound at path of the assets (once for each path) and returns its id for play. The
     * SoundPool reads files, so the sound is copied to the application's cache first.
     */
    public synchronized int load(String path) throws IOException {
        Integer id = loaded.get(path);
        if (id == null) {
            // Slashes become underscores so the copy sits directly in the cache directory;
            // "snd/menu.wav" is written as "snd_menu.wav".
            File file = new File(IApplication.getContext().getCacheDir(), path.replace('/', '_'));
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(AssetLoader.load(path));
            } finally {
                out.close();
            }
            id = pool.load(file.getPath(), 1);
            loaded.put(path, id);
        }
        return id;
    }

    /**
     * Plays the effect loaded under id once, at the effects channel's level; nothing at level 0.
     */
    public synchronized void play(int id) {
        if (level[EFFECTS] > 0F)
            pool.play(id, level[EFFECTS], level[EFFECTS], 1, 0, 1F);
    }

    /** Pauses all sound (FrameTimer.pause). */
    void pauseAll() {
        // autoPause pauses every active stream of the pool, and resumeAll's autoResume restarts
        // only those streams.
        pool.autoPause();
    }

    /** Resumes the sound paused by pauseAll. */
    void resumeAll() {
        pool.autoResume();
    }

    private static SoundManager instance;

    private final SoundPool pool = new SoundPool.Builder().setMaxStreams(4).build();
    /** 已读入的声音：资源路径 -> id */
    private final Map<String, Integer> loaded = new HashMap<String, Integer>();

    private final int[] volume = { 255, 255 };
    private final boolean[] muted = new boolean[2];
    /** 生效中的音量 0-1 */
    private final float[] level = { 1F, 1F };

}
