package standin.dvr;

/**
 * Stand-in for a DVR's recordings (part of the stand-in DVR, a device that can't be had here).
 * Every channel records continuously from {@code startSec} to the current time. Events come from the same
 * clock: each channel has a motion event every 10 minutes (at minute ch of each 10) and an alarm on the hour.
 */
public class Recording {
    public static final int MOTION = 1;
    public static final int ALARM = 2;

    public final long startSec;

    public Recording(long startSec) {
        this.startSec = startSec;
    }

    public long endSec() {
        return System.currentTimeMillis() / 1000;
    }

    /** @param ch 0-based channel */
    public boolean recorded(int ch, long sec) {
        return sec >= startSec && sec <= endSec();
    }

    /** The event that starts at this second on this 0-based channel, or 0. */
    public int eventAt(int ch, long sec) {
        if (!recorded(ch, sec))
            return 0;
        if (sec % 3600 == ch * 60L)
            return ALARM;
        return sec % 600 == ch * 60L % 600 ? MOTION : 0;
    }
}
