/*
 * Parses a text index into five numbered tables and turns them into loaded resources: images
 * decoded from asset PNGs, sprites as frame arrays over those images, labels, Layer objects and
 * SoundPool ids. load works in two passes. The first fills one TreeMap per kind from the rows. The
 * second sizes each array with count and fills it, sharing one decoded image or built FrameSet
 * among all the indices that came from the same row or path. The public arrays are replaced only
 * at the end, and dispose frees each distinct image once.
 */
package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ralrarex.android.resource.AssetLoader;

/**
 * A sheet: images, sprites cut from them, labels, menu layers and sound ids, read from a text
 * index with one row a line ('#' starts a comment; a later row replaces an earlier one):
 * <pre>
 * image  0-9 img/panel.png         images 0 to 9 are one PNG of the assets
 * sprite 4   7 | 7:0,0,6,21@-6,0   sprite 4: frames split by '|', parts of a frame by '+';
 *                                  a part is an image, whole or x,y,w,h of it, @ an offset;
 *                                  a frame ending in *n stands for n frames
 * label  65  text to the line end
 * layer  0-31 2                    layers showing sprite 2
 * sound  12  snd/menu.wav          sound 12 is a WAV of the assets
 * </pre>
 * Every kind used must have every index from 0 up to its highest.
 */
public final class ResourceSet {

    public Image[] images;
    public FrameSet[] sprites;
    public String[] labels;
    public Layer[] layers;
    public int[] soundIds;

    /**
     * Reads a sheet from the bytes of its index (UTF-8) and loads the PNGs it names. A bad row
     * throws an IOException naming its line.
     */
    public void load(byte[] index) throws IOException {
        // One sorted map per kind, from index to parsed value; a later row for the same index
        // overwrites the earlier one through put.
        Map<String, TreeMap<Integer, Object>> rows = new HashMap<String, TreeMap<Integer, Object>>();
        for (String kind : new String[] { "image", "sprite", "label", "layer", "sound" }) {
            rows.put(kind, new TreeMap<Integer, Object>());
        }
        String[] lines = new String(index, StandardCharsets.UTF_8).split("\n");
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n].trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            // The split stops at three fields, so a label keeps its inner spaces: "label 65 Start
            // game" gives "label", "65" and "Start game".
            String[] f = line.split("\\s+", 3);
            try {
                TreeMap<Integer, Object> kind = rows.get(f[0]);
                if (kind == null) {
                    throw new IllegalArgumentException("unknown kind " + f[0]);
                }
                if (f.length < 2) {
                    throw new IllegalArgumentException("no index");
                }
                String text = f.length > 2 ? f[2] : "";
                Object value = text;
                if (f[0].equals("sprite")) {
                    value = parseFrames(text);
                } else if (f[0].equals("layer")) {
                    value = Integer.valueOf(text.trim());
                } else if ((f[0].equals("image") || f[0].equals("sound")) && text.length() == 0) {
                    throw new IllegalArgumentException("no file");
                }
                // The search starts at position 1 so that a leading minus is not taken for the
                // range dash. "0-9" gives 0 to 9, while "-3" parses as -3 and then fails the range
                // check.
                int dash = f[1].indexOf('-', 1);
                int first = Integer.parseInt(dash < 0 ? f[1] : f[1].substring(0, dash));
                int last = dash < 0 ? first : Integer.parseInt(f[1].substring(dash + 1));
                if (first < 0 || last < first) {
                    throw new IllegalArgumentException("bad range " + f[1]);
                }
                // Every index of a range gets the same value object, and the second pass relies on
                // that identity to share work.
                for (int i = first; i <= last; i++) {
                    kind.put(i, value);
                }
            } catch (RuntimeException e) {
                // Number-format and argument errors alike become one IOException carrying the
                // 1-based line number and the line's text.
                throw new IOException("sheet line " + (n + 1) + " \"" + line + "\": " + e.getMessage(), e);
            }
        }

        // Keyed by path, so rows naming the same PNG decode it once and share one Image.
        Map<String, Image> files = new HashMap<String, Image>();
        Image[] pictures = new Image[count(rows, "image")];
        for (Map.Entry<Integer, Object> row : rows.get("image").entrySet()) {
            String path = (String) row.getValue();
            Image image = files.get(path);
            if (image == null) {
                image = loadImage(path);
                files.put(path, image);
            }
            pictures[row.getKey()] = image;
        }

        FrameSet[] cut = new FrameSet[count(rows, "sprite")];
        // Keyed by array identity. Indices from one sprite row hold the same spec array, so they
        // get one FrameSet, and the size fill below runs once per array.
        Map<int[][][], FrameSet> made = new IdentityHashMap<int[][][], FrameSet>();
        for (Map.Entry<Integer, Object> row : rows.get("sprite").entrySet()) {
            int[][][] spec = (int[][][]) row.getValue();
            FrameSet sprite = made.get(spec);
            if (sprite == null) {
                for (int[][] frame : spec) {
                    for (int[] p : frame) {
                        // The image number is checked here, after all images are known, because a
                        // sprite row may come before the image rows it uses.
                        if (p[1] >= pictures.length) {
                            throw new IOException("sprite " + row.getKey() + ": no image " + p[1]);
                        }
                        // -1 marks a whole-image part, whose width and height are filled in from
                        // the decoded image; a 64 x 32 picture gives w 64 and h 32.
                        if (p[4] < 0) {
                            p[4] = pictures[p[1]].getWidth();
                            p[5] = pictures[p[1]].getHeight();
                        }
                    }
                }
                sprite = new FrameSet(spec);
                made.put(spec, sprite);
            }
            cut[row.getKey()] = sprite;
        }

        String[] texts = new String[count(rows, "label")];
        for (Map.Entry<Integer, Object> row : rows.get("label").entrySet()) {
            texts[row.getKey()] = (String) row.getValue();
        }
        Layer[] pieces = new Layer[count(rows, "layer")];
        for (Map.Entry<Integer, Object> row : rows.get("layer").entrySet()) {
            pieces[row.getKey()] = new Layer();
        }
        int[] sounds = new int[count(rows, "sound")];
        for (Map.Entry<Integer, Object> row : rows.get("sound").entrySet()) {
            // SoundManager caches by path, so repeated sound paths share one id; an IOException it
            // throws passes straight out of load.
            sounds[row.getKey()] = SoundManager.getInstance().load((String) row.getValue());
        }

        // The fields are assigned only after everything has loaded, so a load that throws leaves
        // them as they were before the call.
        images = pictures;
        sprites = cut;
        labels = texts;
        layers = pieces;
        soundIds = sounds;
    }

    /**
     * Frees the images. The sheet must not be used afterwards.
     */
    public void dispose() {
        if (images != null) {
            // A range row puts one Image at many indices, and the identity map lets each Image be
            // disposed only once.
            Map<Image, Boolean> freed = new IdentityHashMap<Image, Boolean>();
            for (Image image : images) {
                if (freed.put(image, Boolean.TRUE) == null) {
                    image.dispose();
                }
            }
        }
        images = null;
        sprites = null;
        labels = null;
        layers = null;
        soundIds = null;
    }

    /**
     * The PNG at path of the assets; throws an IOException when the file is not an image.
     */
    static Image loadImage(String path) throws IOException {
        byte[] png = AssetLoader.load(path);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        if (bitmap == null) {
            throw new IOException("not an image: " + path);
        }
        return new Image(bitmap);
    }

    /**
     * Number of entries of a kind: its highest index plus one. Throws when one below is missing.
     */
    private static int count(Map<String, TreeMap<Integer, Object>> rows, String kind) throws IOException {
        TreeMap<Integer, Object> r = rows.get(kind);
        if (r.isEmpty()) {
            return 0;
        }
        // The indices are distinct and non-negative, so size equals lastKey + 1 exactly when none
        // is missing. Keys 0, 1, 3 give size 3 against 4, and the loop below stops at 2, the first
        // gap.
        if (r.size() != r.lastKey() + 1) {
            for (int i = 0; ; i++) {
                if (!r.containsKey(i)) {
                    throw new IOException("sheet has no " + kind + " " + i);
                }
            }
        }
        return r.size();
    }

    /**
     * Frames of a sprite row: {0, image, x, y, w, h, dx, dy} per part, w and h -1 for a whole
     * image until its size is known. Repeated frames share one array.
     */
    private static int[][][] parseFrames(String text) {
        List<int[][]> frames = new ArrayList<int[][]>();
        // Whitespace is removed first, and the -1 limit keeps empty pieces. So "7 |
        // 7:0,0,6,21@-6,0" gives two frames, while a trailing '|' yields an empty frame that
        // throws.
        for (String frame : text.replaceAll("\\s+", "").split("\\|", -1)) {
            int times = 1;
            int star = frame.indexOf('*');
            if (star >= 0) {
                // "3*4" stands for four frames of image 3; a count below 1 is rejected below.
                times = Integer.parseInt(frame.substring(star + 1));
                frame = frame.substring(0, star);
            }
            if (frame.length() == 0 || times < 1) {
                throw new IllegalArgumentException("empty frame");
            }
            String[] parts = frame.split("\\+", -1);
            int[][] made = new int[parts.length][];
            for (int i = 0; i < parts.length; i++) {
                made[i] = parsePart(parts[i]);
            }
            // The same array is added once per repeat, so a repeated frame costs one array and
            // shares its parts.
            for (int i = 0; i < times; i++) {
                frames.add(made);
            }
        }
        return frames.toArray(new int[frames.size()][][]);
    }

    private static int[] parsePart(String part) {
        // Defaults: slot 0 stays 0, image 0, origin 0,0, size -1,-1 (the whole image) and no
        // offset.
        int[] p = { 0, 0, 0, 0, -1, -1, 0, 0 };
        // The offset is cut off first, then the rectangle, leaving the image number;
        // "7:0,0,6,21@-6,0" gives {0, 7, 0, 0, 6, 21, -6, 0}.
        int at = part.indexOf('@');
        if (at >= 0) {
            String[] offset = part.substring(at + 1).split(",");
            if (offset.length != 2) {
                throw new IllegalArgumentException("offset needs dx,dy: " + part);
            }
            p[6] = Integer.parseInt(offset[0]);
            p[7] = Integer.parseInt(offset[1]);
            part = part.substring(0, at);
        }
        int colon = part.indexOf(':');
        if (colon >= 0) {
            String[] rect = part.substring(colon + 1).split(",");
            if (rect.length != 4) {
                throw new IllegalArgumentException("piece needs x,y,w,h: " + part);
            }
            for (int i = 0; i < 4; i++) {
                p[2 + i] = Integer.parseInt(rect[i]);
            }
            // An explicit size must be at least 0, which keeps -1 reserved for a whole image.
            if (p[4] < 0 || p[5] < 0) {
                throw new IllegalArgumentException("negative size: " + part);
            }
            part = part.substring(0, colon);
        }
        p[1] = Integer.parseInt(part);
        if (p[1] < 0) {
            throw new IllegalArgumentException("negative image: " + part);
        }
        return p;
    }
}
