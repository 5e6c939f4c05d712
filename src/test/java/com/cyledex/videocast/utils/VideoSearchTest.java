/*
 * Checks both VideoSearch.SearchResult overloads: matching is case-insensitive, against the file
 * name only, and the map form drops folders left with no match.
 */
package com.cyledex.videocast.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class VideoSearchTest {

    @Test
    public void matchesFileNamesIgnoringCaseAndDropsEmptyFolders() {
        HashMap<String, List<String>> videos = new HashMap<>();
        videos.put("Movies", Arrays.asList("/sdcard/Movies/Cat Video.mp4", "/sdcard/Movies/dog.mkv"));
        videos.put("cats", Collections.singletonList("/sdcard/cats/dog.flv"));

        // The folder named cats matches CAT, but its only file, dog.flv, does not, so the folder
        // is dropped. Movies keeps only Cat Video.mp4.
        HashMap<String, List<String>> found = VideoSearch.SearchResult("CAT", videos);
        assertEquals(Collections.singletonMap("Movies", Collections.singletonList("/sdcard/Movies/Cat Video.mp4")), found);
        // An empty query matches every file, so the result equals the input map.
        assertEquals(videos, VideoSearch.SearchResult("", videos));

        // The second path holds flv only in a folder name, so it is left out.
        assertEquals(Collections.singletonList("/sdcard/cats/dog.flv"),
                VideoSearch.SearchResult("FLV", Arrays.asList("/sdcard/cats/dog.flv", "/sdcard/flv/a.mp4")));
    }
}
