package platform.os;

/**
 * Details of the platform the app runs on.
 */
public abstract class PlatformInfo {

    /**
     * The operating system's release, code name and whether the device is rooted.
     */
    public abstract static class OsInfo {
        public abstract String osRelease();

        public abstract String osCodeName();

        /**
         * Abstract, so each platform decides how rootedness is found; nothing here checks it.
         */
        public abstract boolean isRooted();
    }
}
