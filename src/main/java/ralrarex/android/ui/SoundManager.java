package ralrarex.android.ui;

/**
 * Music and sound effects. Channel 0 is the music, channel 1 the effects. Each channel has a
 * volume 0-255 and a mute switch that take effect on apply. No sound is ever loaded, so nothing
 * plays.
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
    }

    /**
     * Plays the effect loaded under id once; no effect is ever loaded, so it plays nothing.
     */
    public void play(int id) {
    }

    /** Pauses all sound (FrameTimer.pause); nothing is playing. */
    void pauseAll() {
    }

    /** Resumes the sound paused by pauseAll; nothing was playing. */
    void resumeAll() {
    }

    private static SoundManager instance;

    private final int[] volume = { 255, 255 };
    private final boolean[] muted = new boolean[2];
    /** 生效中的音量 0-1 */
    private final float[] level = { 1F, 1F };

}
