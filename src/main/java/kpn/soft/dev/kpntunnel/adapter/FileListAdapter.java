/*
 * Adapts a list of FileEntry rows to a list view, filling two text fields per row.
 */
package kpn.soft.dev.kpntunnel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import kpn.soft.dev.kpntunnel.R;

/**
 * Shows each FileEntry's name and data line in the given row layout.
 */
public class FileListAdapter extends ArrayAdapter<FileEntry>
{
    private final int layout;

    public FileListAdapter(Context context, int layout, List<FileEntry> entries) {
        super(context, layout, entries);
        this.layout = layout;
    }

    /**
     * Returns the same entry as getItem at that position.
     */
    public FileEntry getEntry(int position) {
        return getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is and only its texts are replaced, so the layout must hold
        // both the file_name and file_data views.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        FileEntry entry = getItem(position);
        ((TextView) row.findViewById(R.id.file_name)).setText(entry.getName());
        ((TextView) row.findViewById(R.id.file_data)).setText(entry.getData());
        return row;
    }
}
