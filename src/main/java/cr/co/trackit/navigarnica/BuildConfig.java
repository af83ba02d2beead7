package cr.co.trackit.navigarnica;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
