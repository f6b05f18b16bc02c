/*
 * Redirects System.out to a buffer and checks the exact progress text printed by
 * ReportingAsyncTransferListener and by ReportingTransferListener's per-file listeners, including
 * how long names are cut and that commit files print nothing.
 */
package com.wellerix.cops.ccs.applications.attachments.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.schmizz.sshj.common.StreamCopier;

import org.junit.jupiter.api.Test;

class ReportingListenersTest {

    /**
     * Swaps System.out for a buffer and restores it in finally even if the action throws; this
     * changes global state, so it assumes no other test prints at the same time.
     */
    private static String printed(Runnable action) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(bytes, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    void asyncBarMarksTheHeadOnExactMultiplesOfFourAndCutsLongNames() {
        ReportingAsyncTransferListener listener =
                new ReportingAsyncTransferListener("x".repeat(51), 1000L);

        // 480 of 1000 bytes is 48.0%, a multiple of four, so the 25-cell bar shows 12 "=" then a
        // ">" head then 12 spaces; the 51-character name is cut to 25 characters plus "...".
        assertEquals("\r|============>            |48.0% Transferring " + "x".repeat(25) + "...",
                printed(() -> listener.reportProgress(480L)));
        // 3 of 1000 bytes is 0.3%, which still draws one "=" followed by 24 spaces.
        assertEquals("\r|=                        |0.3% Transferring " + "x".repeat(25) + "...",
                printed(() -> listener.reportProgress(3L)));
    }

    @Test
    void sftpBarCountsBytesAndKeepsCommitFilesSilent() throws Exception {
        ReportingTransferListener listener = new ReportingTransferListener();
        // Each call to file() returns a listener for one named file and total size; 100 of its 200
        // bytes prints 50.0% with 13 "=" cells.
        StreamCopier.Listener data = listener.file("bundle.zip", 200);

        assertEquals("\r|=============            |50.0% Transferring bundle.zip",
                printed(() -> report(data, 100)));
        assertEquals(100, listener.getBytesTransferred());

        // Starting a new file resets the counters to that file, 10 of 10 bytes, while its name
        // ending in .commit keeps it from printing anything.
        StreamCopier.Listener commit = listener.file("bundle.zip.commit", 10);
        assertEquals("", printed(() -> report(commit, 10)));
        assertEquals(10, listener.getBytesTransferred());
        assertEquals(10, listener.getTotalBytes());
    }

    /**
     * Runnable cannot throw checked exceptions, so any exception from reportProgress is rethrown
     * unchecked.
     */
    private static void report(StreamCopier.Listener listener, long transferred) {
        try {
            listener.reportProgress(transferred);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
