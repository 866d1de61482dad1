/*
 * Names the song list file that the import code and the tests share.
 */
package com.selvovan.cavsrsII;

public class SongDb {
    /** The app-private file that holds the song list, one "lang|number|title[|artist]" a line. */
    public static final String LIST_DB_FILE = "songlist.txt";
}
