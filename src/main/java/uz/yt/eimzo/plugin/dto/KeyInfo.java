package uz.yt.eimzo.plugin.dto;

import java.io.Serializable;

/**
 * One key found on the device: the PFX file it is in and its alias there.
 */
public class KeyInfo implements Serializable {
    private String path;
    private String alias;

    public KeyInfo(String path, String alias) {
        this.path = path;
        this.alias = alias;
    }

    public String getPath() {
        return path;
    }

    public String getAlias() {
        return alias;
    }
}
