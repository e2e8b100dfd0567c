/*
 * Lists each group folder under arc once, keying every name by its leading number, and keeps the
 * Archive per group in a static map until closeAll. read loads a file entry's bytes. For a folder
 * entry it instead builds a sorted, newline-separated list of the file paths, which is the form
 * PackFile parses. readNext walks the entries in rising index order, with last as its cursor.
 */
package ralrarex.android.resource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Numbered entries in the assets. Entry (group, index) is the asset in arc/group/ named index,
 * or index and a dot and more: arc/1/1.sprites.txt is entry (1, 1). A folder entry reads as the
 * list of its files, one asset path a line, which is what PackFile takes.
 */
public final class Archive {

    private static final String ROOT = "arc";
    /**
     * Shared by all threads; open and closeAll both lock the class to guard it.
     */
    private static final Map<Integer, Archive> opened = new HashMap<Integer, Archive>();

    private final String folder;
    /** Asset name of each entry by index. */
    private final TreeMap<Integer, String> entries = new TreeMap<Integer, String>();
    /** Index readNext read last. */
    private int last = Integer.MIN_VALUE;

    private Archive(int group) throws IOException {
        folder = ROOT + "/" + group;
        for (String found : AssetLoader.list(folder)) {
            // Some asset managers list the files below a folder too ("8/talk.txt").
            String name = found.split("/")[0];
            int dot = name.indexOf('.');
            try {
                // "1.sprites.txt" gives key 1; when two names share a number, the one listed later
                // wins.
                entries.put(Integer.parseInt(dot < 0 ? name : name.substring(0, dot)), name);
            } catch (NumberFormatException e) {
                // Not an entry: its name does not start with a number.
            }
        }
    }

    /**
     * Checks that the assets hold the archive folder.
     */
    public static void prepare() throws IOException {
        // AssetLoader.list also gives an empty array when arc is a plain file or is absent.
        if (AssetLoader.list(ROOT).length == 0) {
            throw new FileNotFoundException(ROOT + " is missing from the assets");
        }
    }

    /**
     * The entries of a group. A group with no folder has none.
     */
    public static synchronized Archive open(int group) throws IOException {
        Archive archive = opened.get(group);
        if (archive == null) {
            archive = new Archive(group);
            opened.put(group, archive);
        }
        return archive;
    }

    public static byte[] load(int group, int index) throws IOException {
        return open(group).read(index);
    }

    /**
     * Forgets the opened groups, so open looks at their folders again.
     */
    public static synchronized void closeAll() {
        opened.clear();
    }

    public byte[] read(int index) throws IOException {
        String name = entries.get(index);
        if (name == null) {
            throw new FileNotFoundException(folder + "/" + index);
        }
        String path = folder + "/" + name;
        String[] files = AssetLoader.list(path);
        // A name with no children is taken as a file; an empty folder also takes this path.
        if (files.length == 0) {
            return AssetLoader.load(path);
        }
        // Sorted so the order of the list does not depend on the order the asset manager returns.
        Arrays.sort(files);
        StringBuilder list = new StringBuilder();
        for (String file : files) {
            // Each line is the full asset path, for example arc/1/8/tenantData.txt, which PackFile
            // keys by its last part.
            list.append(path).append('/').append(file).append('\n');
        }
        return list.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads the entry after the one readNext read last, in index order. Past the last entry
     * nothing is read.
     */
    public void readNext() throws IOException {
        Integer index = entries.higherKey(last);
        if (index != null) {
            last = index;
            // The bytes are read and dropped. last moves forward before read runs, so an entry
            // that fails is skipped on the next call.
            read(index);
        }
    }
}
