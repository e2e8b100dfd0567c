package ralrarex.android.ui;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseIntArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Music and sound effects. Channel 0 is the music (one MediaPlayer), channel 1 the effects (a
 * SoundPool). Each channel has a volume 0-255 and a mute switch that take effect on apply.
 * Sounds are given as file bytes and kept in the cache directory, where the players read them.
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
        if (music != null)
            music.setVolume(level[MUSIC], level[MUSIC]);
    }

    /**
     * Plays the effect loaded under id once. Unknown ids, a silent channel and a paused game play
     * nothing.
     */
    public synchronized void play(int id) {
        int sound = sounds.get(id, 0);
        if (sound == 0 || paused || level[EFFECTS] == 0F)
            return;
        pool.play(sound, level[EFFECTS], level[EFFECTS], 1, 0, 1F);
    }

    /**
     * Loads the effect in data (a sound file's bytes) under id, replacing one loaded before.
     */
    @SuppressWarnings("deprecation")
    public synchronized void load(int id, byte[] data) throws IOException {
        if (pool == null)
            pool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        int old = sounds.get(id, 0);
        if (old != 0)
            pool.unload(old);
        File file = save("se" + id, data);
        sounds.put(id, pool.load(file.getPath(), 1));
    }

    /**
     * Plays data (a sound file's bytes) as the music, in place of any music playing.
     */
    @SuppressWarnings("deprecation")
    public synchronized void playMusic(byte[] data, boolean loop) throws IOException {
        stopMusic();
        File file = save("music", data);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(file.getPath());
            player.setLooping(loop);
            player.prepare();
        } catch (IOException e) {
            player.release();
            throw e;
        }
        player.setVolume(level[MUSIC], level[MUSIC]);
        music = player;
        if (!paused)
            player.start();
    }

    public synchronized void stopMusic() {
        if (music != null) {
            music.stop();
            music.release();
            music = null;
            musicPaused = false;
        }
    }

    /** Pauses all sound (FrameTimer.pause). */
    synchronized void pauseAll() {
        paused = true;
        if (pool != null)
            pool.autoPause();
        if (music != null && music.isPlaying()) {
            music.pause();
            musicPaused = true;
        }
    }

    /** Resumes the sound paused by pauseAll. */
    synchronized void resumeAll() {
        paused = false;
        if (pool != null)
            pool.autoResume();
        if (music != null && musicPaused)
            music.start();
        musicPaused = false;
    }

    private static File save(String name, byte[] data) throws IOException {
        File file = new File(IApplication.getContext().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        return file;
    }

    private static SoundManager instance;

    private final int[] volume = { 255, 255 };
    private final boolean[] muted = new boolean[2];
    /** 生效中的音量 0-1 */
    private final float[] level = { 1F, 1F };

    private SoundPool pool;
    /** id -> SoundPool 的声音 */
    private final SparseIntArray sounds = new SparseIntArray();
    private MediaPlayer music;
    /** 音乐被 pauseAll 暂停 */
    private boolean musicPaused;
    private boolean paused;

}
