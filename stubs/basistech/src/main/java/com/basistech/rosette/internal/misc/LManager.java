// Stand-in for the matching library's licence reader (not served by any registry); it accepts no licence.
package com.basistech.rosette.internal.misc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/** Reads a licence file. This stand-in refuses every licence. */
public class LManager {

    public LManager(InputStream licence) throws IOException {
        throw new IOException("licence refused: this build has no licence reader");
    }

    /** Never reached: the constructor refuses. */
    public Date getFeatureExpiration(String feature, int language, boolean strict) {
        throw new IllegalStateException("licence refused");
    }
}
