/*
 * File browser for picking a configuration file to import. listDirectory shows the non-hidden
 * entries of a directory, folders first and then files ending in .rvc, each group sorted, with a
 * parent entry on top when there is a parent. It builds a new FileListAdapter each time. Tapping a
 * folder or the parent entry moves currentDir there, and tapping a file hands it to an ImportTask.
 * Back climbs one level until there is no parent and then closes the screen; on API 23 and later
 * the screen asks for read permission and lists the default folder again once it is granted.
 */
package kpn.soft.dev.kpntunnel.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kpn.soft.dev.kpntunnel.R;
import kpn.soft.dev.kpntunnel.adapter.FileEntry;
import kpn.soft.dev.kpntunnel.adapter.FileListAdapter;

public class ImportConfig extends Activity implements AdapterView.OnItemClickListener
{
    /**
     * The directory on screen; it is set by openDefaultDirectory, item clicks and the back key,
     * and onKeyDown reads it to find the parent.
     */
    private File currentDir;

    private FileListAdapter fileAdapter;
    private FileFilter fileFilter;
    private ListView fileListView;

    private void listDirectory(File directory) {
        File[] listing;
        List<FileEntry> dirs = new ArrayList<>();
        List<FileEntry> files = new ArrayList<>();

        if (fileFilter != null)
            listing = directory.listFiles(fileFilter);
        else
            listing = directory.listFiles();

        // The title is a slash plus only the last path segment, so the default folder shows as
        // /text.
        setTitle("/" + directory.getName());

        // If listFiles returns null, for example for an unreadable directory, the loop throws and
        // the exception is caught, so the list shows at most the parent entry. Hidden entries and
        // non-folders without the case-sensitive .rvc suffix are left out.
        try {
            for (File f : listing)
                if (f.isDirectory() && !f.isHidden())
                    dirs.add(new FileEntry(f.getName(), "Folder",f.getAbsolutePath(), true, false));
                else if (!f.isHidden() && f.getName().endsWith(".rvc"))
                    files.add(new FileEntry(f.getName(), "RocketVPN Config" ,f.getAbsolutePath(), false, false));
        } catch (Exception ignored) {}

        // Each group is sorted separately by FileEntry's natural order, so folders stay ahead of
        // files after addAll.
        Collections.sort(dirs);
        Collections.sort(files);

        dirs.addAll(files);
        // The parent entry points at directory.getParent() and is inserted at index 0, ahead of
        // every folder and file.
        if (!directory.getName().equalsIgnoreCase("/") &&  directory.getParentFile() != null)
            dirs.add(0, new FileEntry("...", "Parent Directory",directory.getParent(), false, true));

        // A new adapter is built for each listing, and onItemClick reads entries from whichever
        // adapter is current.
        fileAdapter = new FileListAdapter(fileListView.getContext(), R.layout.file_view, dirs);
        fileListView.setAdapter(fileAdapter);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermission() {
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 23621);
        }
    }

    /**
     * Sets currentDir to the fixed default folder and lists it; it runs at creation and again once
     * read permission is granted.
     */
    @SuppressLint("SdCardPath")
    private void openDefaultDirectory() {
        if (new File("/sdcard/vpn/text").exists())
            currentDir = new File("/sdcard/vpn/text/");
        else
            currentDir = new File("/sdcard/vpn/text/");

        listDirectory(currentDir);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_config);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        fileListView = findViewById(R.id.file_list_view);
        fileListView.setOnItemClickListener(this);

        // The listing runs at once even while the permission request is pending; without access it
        // can come up empty until onRequestPermissionsResult lists the folder again.
        if (Build.VERSION.SDK_INT >= 23) requestStoragePermission();
        openDefaultDirectory();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Positions index the list built by listDirectory, where the parent entry, when present,
        // is position 0.
        final FileEntry item = fileAdapter.getEntry(position);
        if (item.isFolder() || item.isParent()) {
            currentDir = new File(item.getPath());
            listDirectory(currentDir);
        } else
            runOnUiThread(new ImportTask(this, item));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key super is not called and false is returned; moving up a level or
        // finishing happens here instead.
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!currentDir.getName().equals("/")  && currentDir.getParentFile() != null) {
                currentDir = currentDir.getParentFile();
                listDirectory(currentDir);
            } else
                finish();
        } else
            handled = super.onKeyDown(keyCode, event);

        return handled;
    }

    /**
     * Any menu item, not only home, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Unlike ExportConfig, a grant lists the default folder again, so files that could not be
        // read before now appear.
        if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else openDefaultDirectory();
    }
}
