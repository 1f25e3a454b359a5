/*
 * One DEBUGGER.DEBUG call must reach three places: the debug log file, the bus as "DEBUG" followed
 * by the text, and a row in the debug table.
 */
package com.selvetix.owlUSB.CONTROLLER;

import static com.selvetix.owlUSB.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class DEBUGGERTest {

    @Test
    void debugGoesToTheLogFileTheBusAndTheDebugTable() throws Exception {
        startSql(true);
        Messages.clear();
        DEBUGGER.DEBUG("Port 'COM3' lost");
        assertTrue(Files.readAllLines(Path.of("C:\\programdata\\OWLDEBUG.txt")).contains("Port 'COM3' lost"));
        assertTrue(Messages.contains("DEBUGPort 'COM3' lost"));
        flush();
        // The row is counted only after flush, because the insert goes through the SQL queue; the
        // quotes in the text are doubled inside the SQL literal.
        assertEquals(1, count("SELECT count(*) FROM debug WHERE string = 'Port ''COM3'' lost'"));
    }
}
