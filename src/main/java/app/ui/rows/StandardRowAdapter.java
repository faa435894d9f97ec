/*
 * Tablet row adapter under another name; its constructor only forwards its arguments.
 */
package app.ui.rows;

import android.content.Context;

import app.archive.model.ArchiveList;

public final class StandardRowAdapter extends TabletRowAdapter {

    public StandardRowAdapter(final Context context, final ArchiveList archiveList) {
          super(context, archiveList);
    }
}
