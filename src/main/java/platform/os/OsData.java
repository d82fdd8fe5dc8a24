/*
 * Holds an operating system's release string, code name and rooted flag as an immutable value,
 * serving them through the OsInfo accessors and comparing by those three fields.
 */
package platform.os;

final class OsData extends PlatformInfo.OsInfo {

    private final String osRelease;
    private final String osCodeName;
    private final boolean rooted;

    /**
     * Null release or code name is rejected with NullPointerException, so equals, hashCode and
     * toString can use both fields without null checks.
     */
    OsData(String osRelease, String osCodeName, boolean rooted) {
        if (osRelease == null) {
            throw new NullPointerException("Null osRelease");
        }
        this.osRelease = osRelease;

        if (osCodeName == null) {
            throw new NullPointerException("Null osCodeName");
        }
        this.osCodeName = osCodeName;

        this.rooted = rooted;
    }

    @Override
    public boolean isRooted() {
        return rooted;
    }

    @Override
    public String osCodeName() {
        return osCodeName;
    }

    @Override
    public String osRelease() {
        return osRelease;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any OsInfo is compared field by field through its accessors, not only another OsData.
        if (o instanceof PlatformInfo.OsInfo) {
            PlatformInfo.OsInfo that = (PlatformInfo.OsInfo) o;
            return (this.osRelease.equals(that.osRelease()))
                    && (this.osCodeName.equals(that.osCodeName()))
                    && (this.rooted == that.isRooted());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each field is folded in by multiplying by 1000003 and then XOR-ing its hash; true adds
        // 1231 and false adds 1237, as Boolean.hashCode does.
        int h = 1;
        h = h * 1000003;
        h ^= this.osRelease.hashCode();
        h = h * 1000003;
        h ^= this.osCodeName.hashCode();
        h = h * 1000003;
        h ^= this.rooted ? 1231 : 1237;
        return h;
    }

    @Override
    public String toString() {
        return "OsData{"
                + "osRelease=" + osRelease + ", "
                + "osCodeName=" + osCodeName + ", "
                + "isRooted=" + rooted
                + "}";
    }

}
