/*
 * Immutable row data for the config browser, sorted by name alone.
 */
package kpn.soft.dev.kpntunnel.adapter;

/**
 * One row of the import listing: a folder, the parent entry or a config file.
 */
public class FileEntry implements Comparable<FileEntry>
{
    private final String name;
    private final String data;
    private final String path;
    private final boolean folder;
    private final boolean parent;

    public FileEntry(String name, String data, String path, boolean folder, boolean parent) {
        this.name = name;
        this.data = data;
        this.path = path;
        this.folder = folder;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getPath() {
        return path;
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isParent() {
        return parent;
    }

    /**
     * Case is ignored and the folder and parent flags play no part, so "b.rvc" sorts after "A.rvc"
     * and a folder sorts among files by its name.
     */
    @Override
    public int compareTo(FileEntry other) {
        return name.compareToIgnoreCase(other.name);
    }
}
