package welretro.magnetunlocker;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
