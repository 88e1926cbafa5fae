// Stand-in for the NoNonsense file picker's picked-file listener (not served): what a picker reports to.
package com.nononsenseapps.filepicker;

import android.net.Uri;

import java.util.List;

public abstract class AbstractFilePickerFragment {
    public interface OnFilePickedListener {
        /** One file was picked. */
        void onFilePicked(Uri uri);

        /** Several files were picked. */
        void onFilesPicked(List<Uri> uris);

        /** Picking was cancelled. */
        void onCancelled();
    }
}
