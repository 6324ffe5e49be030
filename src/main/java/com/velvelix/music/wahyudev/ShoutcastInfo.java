/*
 * Holds the listener counts, bitrate and song title read from a status page. parse takes the text
 * between the body tags, splits it into seven comma fields and fills a new instance in a fixed
 * field order, or gives null at the first mismatch. EMPTY is a separate instance whose numbers are
 * all zero and whose title is empty.
 */
package com.velvelix.music.wahyudev;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream's state as a Shoutcast v1 server reports it on its "/7.html" status page.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /**
     * The lazy group with DOTALL takes the first body even across line breaks; CASE_INSENSITIVE
     * also accepts <BODY>.
     */
    private static final Pattern BODY =
        Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public int streamStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private String songTitle = "";

    /**
     * The shared marker meaning "no info"; callers compare against it by identity.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the server sends no title.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page whose body is
     * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
     * The song title may hold commas, so the body is split into at most 7 fields. Gives null
     * for a page that does not have that form.
     */
    public static ShoutcastInfo parse(String page) {
        Matcher matcher = BODY.matcher(page);
        if (!matcher.find()) {
            return null;
        }
        // Example: "5,1,9,100,4,128,Artist - Song, Live" splits into 7 fields, and the last one
        // keeps its comma as "Artist - Song, Live".
        String[] fields = matcher.group(1).split(",", 7);
        // Fewer than six commas means a field is missing.
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
