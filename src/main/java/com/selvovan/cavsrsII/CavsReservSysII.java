/*
 * Holds a process-wide flag that tests reset and then poll after an import.
 */
package com.selvovan.cavsrsII;

public class CavsReservSysII {
    /** Set once the song list has been imported again. */
    public static boolean mbSongListUpdated = false;
}
