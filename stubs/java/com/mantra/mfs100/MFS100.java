// Stand-in for the MFS100 fingerprint scanner and its SDK (a device: not to be had here).
// The scanner counts as attached while the folder named by the system property mfs100.fingers
// (default: mfs100-fingers in the working directory) exists. A finger is placed by putting a file
// into that folder: AutoCapture takes the oldest file, deletes it and returns its bytes as the
// template; an empty file is a capture that failed. MatchISO scores equal templates at 1400 or more and different ones below.
package com.mantra.mfs100;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class MFS100 {
    static final int ERR_NO_DEVICE = -100;
    static final int ERR_TIMEOUT = -101;
    static final int ERR_STOPPED = -102;
    static final int ERR_BAD_TEMPLATE = -103;
    static final int ERR_READ = -104;
    static final int ERR_NOT_INITIALISED = -105;
    /** The vendor and product id this stand-in reports on attach. */
    static final int VID = 1204, PID = 4101;

    private final MFS100Event event;
    private final File folder = new File(System.getProperty("mfs100.fingers", "mfs100-fingers"));
    private volatile boolean initialised;
    private volatile boolean stopCapture;
    private volatile boolean disposed;

    public MFS100(MFS100Event event) {
        this.event = event;
    }

    /** Starts watching the folder: it appearing or vanishing is reported as attach or detach. */
    public void SetApplicationContext(Context context) {
        final Handler main = new Handler(Looper.getMainLooper());
        Thread watcher = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean attached = folder.isDirectory();
                while (!disposed) {
                    final boolean now = folder.isDirectory();
                    if (now != attached) {
                        attached = now;
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                if (disposed) return;
                                if (now) event.OnDeviceAttached(VID, PID, true);
                                else event.OnDeviceDetached();
                            }
                        });
                    }
                    pause(200);
                }
            }
        }, "mfs100-watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    public int Init() {
        if (!folder.isDirectory()) return ERR_NO_DEVICE;
        initialised = true;
        return 0;
    }

    public int LoadFirmware() {
        return Init();
    }

    public int UnInit() {
        stopCapture = true;
        boolean was = initialised;
        initialised = false;
        return was ? 0 : ERR_NOT_INITIALISED;
    }

    public boolean IsConnected() {
        return !disposed && folder.isDirectory();
    }

    public void Dispose() {
        disposed = true;
        UnInit();
    }

    public void StopAutoCapture() {
        stopCapture = true;
    }

    /** Waits for a finger file; timeout 0 waits until StopAutoCapture, UnInit or Dispose. */
    public int AutoCapture(FingerData data, int timeout, boolean detectFinger) {
        if (!initialised) return ERR_NOT_INITIALISED;
        stopCapture = false;
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            if (stopCapture || disposed) return ERR_STOPPED;
            if (!folder.isDirectory()) return ERR_NO_DEVICE;
            File finger = oldestFile();
            if (finger != null) {
                try {
                    pause(50); // let the writer finish
                    byte[] bytes = Files.readAllBytes(finger.toPath());
                    Files.delete(finger.toPath());
                    if (bytes.length == 0) return ERR_READ;
                    data.isoTemplate = bytes;
                    data.fingerImage = bytes;
                    data.quality = quality(bytes);
                    return 0;
                } catch (Exception e) {
                    return ERR_READ;
                }
            }
            if (timeout > 0 && System.currentTimeMillis() >= end) return ERR_TIMEOUT;
            pause(50);
        }
    }

    public String GetErrorMsg(int code) {
        switch (code) {
            case 0: return "Success";
            case ERR_NO_DEVICE: return "Scanner not found: no folder " + folder.getAbsolutePath();
            case ERR_TIMEOUT: return "Capture timed out";
            case ERR_STOPPED: return "Capture stopped";
            case ERR_BAD_TEMPLATE: return "Invalid template";
            case ERR_READ: return "Could not read the finger";
            case ERR_NOT_INITIALISED: return "Scanner not initialised";
            default: return "Unknown error " + code;
        }
    }

    /** Equal templates score 2000; others score their share of equal bytes, below 1400. */
    public int MatchISO(byte[] probe, byte[] gallery) {
        if (probe == null || gallery == null || probe.length == 0 || gallery.length == 0) {
            return ERR_BAD_TEMPLATE;
        }
        if (Arrays.equals(probe, gallery)) return 2000;
        int same = 0;
        for (int i = 0; i < Math.min(probe.length, gallery.length); i++) {
            if (probe[i] == gallery[i]) same++;
        }
        return (int) (1399L * same / Math.max(probe.length, gallery.length));
    }

    private File oldestFile() {
        File[] files = folder.listFiles();
        File oldest = null;
        if (files == null) return null;
        for (File f : files) {
            if (!f.isFile() || f.getName().startsWith(".")) continue;
            if (oldest == null || f.lastModified() < oldest.lastModified()
                    || (f.lastModified() == oldest.lastModified() && f.getName().compareTo(oldest.getName()) < 0)) {
                oldest = f;
            }
        }
        return oldest;
    }

    /** 1 to 100 from the number of distinct byte values. */
    private static int quality(byte[] bytes) {
        boolean[] seen = new boolean[256];
        int distinct = 0;
        for (byte b : bytes) {
            if (!seen[b & 0xff]) {
                seen[b & 0xff] = true;
                distinct++;
            }
        }
        return Math.max(1, Math.min(100, distinct * 100 / 64));
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }
}
