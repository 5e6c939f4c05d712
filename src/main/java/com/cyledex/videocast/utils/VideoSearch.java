package com.cyledex.videocast.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Function used to search video based on entered keyword from search bar and
 * returns the video list matched by keyword
 */
public class VideoSearch {

    /**
     * Search into HashMap<String, List<String>> of video lists by folder
     *
     * @param searchString Search keyword
     */
    public static HashMap<String, List<String>> SearchResult(String searchString, HashMap<String, List<String>> videoDirHashMap) {

        // Create an empty HashMap which will have List of objects
        HashMap<String, List<String>> outputVideoDirHashMap = new HashMap<String, List<String>>();

        // Case-insensitive match against the text after the last separator, which keeps the
        // leading separator. Results hold the full paths in their input order, and folders with no
        // match are left out.
        for (String folderName : videoDirHashMap.keySet()) {
            searchString = searchString.toLowerCase();
            List<String> videoList = videoDirHashMap.get(folderName);
            List<String> sortedVideoList = new LinkedList<>();
            for (String item : videoList) {

                String videoFileNameItem;

                if (item.contains(File.separator))
                    videoFileNameItem = item.substring(item.lastIndexOf(File.separator), item.length());
                else
                    videoFileNameItem = item;

                if (videoFileNameItem.toLowerCase().contains(searchString)) {
                    sortedVideoList.add(item);
                }
                if (!sortedVideoList.isEmpty())
                    outputVideoDirHashMap.put(folderName, sortedVideoList);
            }
        }
        return outputVideoDirHashMap;
    }

    /**
     * Search into a list of video paths
     *
     * @param searchString Search keyword
     * @param list         Video path list
     */
    public static ArrayList<String> SearchResult(String searchString, List<String> list) {

        // Lower-casing both sides makes the match case-insensitive. A null searchString throws
        // here.
        searchString = searchString.toLowerCase();
        // Create an empty list which will have the matching video paths
        ArrayList<String> videoList = new ArrayList<>();
        for (String item : list) {
            String videoFileNameItem;

            // Only the part from the last separator is searched, so a folder name alone never
            // matches.
            if (item.contains(File.separator))
                videoFileNameItem = item.substring(item.lastIndexOf(File.separator), item.length());
            else
                videoFileNameItem = item;

            if ((videoFileNameItem.toLowerCase()).contains(searchString)) {
                videoList.add(item);
            }
        }
        return videoList;
    }
}
