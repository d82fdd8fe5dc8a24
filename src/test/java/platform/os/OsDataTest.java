/*
 * Checks that OsData's equality and hash code follow release, code name and rooted flag, and that
 * equality accepts any OsInfo.
 */
package platform.os;

import static org.junit.Assert.*;

import org.junit.Test;

public class OsDataTest {

    @Test
    public void equalityAndHashGoByReleaseCodeNameAndRooted() {
        OsData os = new OsData("14", "U", false);

        assertEquals(new OsData("14", "U", false), os);
        assertEquals(new OsData("14", "U", false).hashCode(), os.hashCode());
        assertNotEquals(new OsData("15", "U", false), os);
        assertNotEquals(new OsData("14", "V", false), os);
        assertNotEquals(new OsData("14", "U", true), os);
        assertNotEquals(new OsData("14", "U", true).hashCode(), os.hashCode());
        // Swapping release and code name changes the hash, so it depends on which field holds
        // which value.
        assertNotEquals(new OsData("U", "14", false).hashCode(), os.hashCode());
        // Equality compares OsInfo values, not the class.
        assertEquals(os, new PlatformInfo.OsInfo() { // any OsInfo with the same values
            public String osRelease() { return "14"; }
            public String osCodeName() { return "U"; }
            public boolean isRooted() { return false; }
        });
    }
}
