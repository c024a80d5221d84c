/*
 * Accepts a file only when its name ends with .pfx, compared case-sensitively, so key.PFX is
 * rejected.
 */
package uz.yt.eimzo.plugin.pfx.filter;

import java.io.File;
import java.io.FileFilter;

public class PfxFileFilter implements FileFilter {
    public static final String KEYSTORE_FILE_NAME_EXT = ".pfx";

    @Override
    public boolean accept(File file) {
        return file.getName().endsWith(KEYSTORE_FILE_NAME_EXT);
    }
}
