// Stand-in for the NoNonsense file picker's picked-file listener (not served): what a picker reports to.
package com.nononsenseapps.filepicker.b_2;

import android.net.Uri;

import java.util.List;

public interface d_2 {
    /** One file was picked. */
    void a(Uri uri);

    /** Several files were picked. */
    void a(List<Uri> uris);

    /** Picking was cancelled. */
    void e();
}
