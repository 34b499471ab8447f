/*
 * Collects asset paths first; commit then parses each registered string file and fills one
 * name-to-text map that getString serves. Drawable paths are only recorded, and commit doesn't
 * read them. getString returns null until commit has run, or when no file had the name.
 */
package com.ixlavik.lib.internal;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The SDK's own resources in the app's assets: string files (the elements of the given type in
 * a values.xml) and drawable folders, registered by path and read on commit().
 */
public class ResourceManager {

    private static final String TAG = "ResourceManager";

    private final Context context;
    private final List<String[]> stringPaths = new ArrayList<String[]>();
    private final List<String> drawablePaths = new ArrayList<String>();
    private final HashMap<String, String> strings = new HashMap<String, String>();

    public ResourceManager(Context context) {
        this.context = context;
    }

    public void addStringPath(String dir, String type, String file) {
        // Pairs the file path with the tag to collect, e.g. ("res/values", "string", "values.xml")
        // gives path "res/values/values.xml" and tag "string".
        stringPaths.add(new String[] { dir + "/" + file, type });
    }

    public void addDrawablePath(String dir, String type) {
        drawablePaths.add(dir + "/" + type);
    }

    /**
     * Reads the registered string files.
     */
    public void commit() {
        for (String[] path : stringPaths) {
            try {
                InputStream in = context.getAssets().open(path[0]);
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, "UTF-8");
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        // Only tags whose name equals the registered type count; nextText reads
                        // the element's text and moves to its end tag.
                        if (event == XmlPullParser.START_TAG && path[1].equals(parser.getName())) {
                            // Later files and later elements overwrite earlier ones with the same
                            // name attribute.
                            strings.put(parser.getAttributeValue(null, "name"), parser.nextText());
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                // A missing or malformed file is skipped, keeping whatever it added before
                // failing, and the other files are still read.
                Log.w(TAG, "can't read " + path[0] + ": " + e);
            }
        }
    }

    public String getString(String key) {
        return strings.get(key);
    }
}
