package com.fenvidex.tablogo;

import java.net.NetworkInterface;

import recorder.Recorder;

/**
 * The home network of the tests and the start: a veth link in the test JVM's private network
 * namespace (build/netns/bin/java), the app on 10.77.0.1 and stand-in recorders on .2 and .3.
 */
public final class Lan {
    public static final String FIRST = "10.77.0.2";
    public static final String SECOND = "10.77.0.3";

    /**
     * Synchronized and idempotent: the first caller makes the link, and later callers find d0 and
     * return.
     */
    public static synchronized void up() throws Exception {
        if (!"1".equals(System.getenv("TEST_NETNS")))
            throw new IllegalStateException("not inside the test network namespace");
        if (NetworkInterface.getByName("d0") != null)
            return;
        Process ip = new ProcessBuilder("sh", "-c", "ip link add d0 type veth peer name d1"
                + " && ip addr add 10.77.0.1/24 brd 10.77.0.255 dev d0"
                + " && ip addr add " + FIRST + "/24 brd + dev d0 && ip addr add " + SECOND + "/24 brd + dev d0"
                + " && ip link set d0 up && ip link set d1 up").inheritIO().start();
        // inheritIO puts any errors from ip into the test output.
        if (ip.waitFor() != 0)
            throw new IllegalStateException("could not make the test network");
    }

    public static Recorder recorder(String host, String name) throws Exception {
        // The recorder uses its address on d0, so the link has to exist first.
        up();
        Recorder recorder = new Recorder(host, name);
        recorder.start();
        return recorder;
    }
}
