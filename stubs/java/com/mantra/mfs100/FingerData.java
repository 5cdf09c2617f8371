// Stand-in for the MFS100 SDK's capture result: the placed finger file's bytes serve as both the
// ISO template and the image; the quality is computed from those bytes.
package com.mantra.mfs100;

public class FingerData {
    byte[] isoTemplate;
    byte[] fingerImage;
    int quality;

    public byte[] ISOTemplate() {
        return isoTemplate;
    }

    public byte[] FingerImage() {
        return fingerImage;
    }

    public int Quality() {
        return quality;
    }
}
