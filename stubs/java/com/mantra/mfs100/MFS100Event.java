// Stand-in for the MFS100 fingerprint scanner SDK's event interface (a device: not to be had here).
package com.mantra.mfs100;

public interface MFS100Event {
    void OnDeviceAttached(int vid, int pid, boolean hasPermission);

    void OnDeviceDetached();

    void OnHostCheckFailed(String err);
}
