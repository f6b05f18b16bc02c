/*
 * Collects the HTTP response of an upload and draws a text progress bar on standard output as
 * request body bytes are written. Status, headers and body parts build up in a ResponseBuilder
 * that onCompleted turns into the Response. onContentWriteProgress passes the running byte count
 * to reportProgress, which measures it against the file length given at construction.
 */
package com.wellerix.cops.ccs.applications.attachments.cli;

import io.netty.handler.codec.http.HttpHeaders;

import org.asynchttpclient.HttpResponseBodyPart;
import org.asynchttpclient.HttpResponseStatus;
import org.asynchttpclient.Response;
import org.asynchttpclient.handler.ProgressAsyncHandler;

public class ReportingAsyncTransferListener implements ProgressAsyncHandler<Response> {

    private String filename;
    private Long totalSize;
    private final Response.ResponseBuilder builder = new Response.ResponseBuilder();

    public ReportingAsyncTransferListener(String filename, Long totalSize) {
        this.filename = filename;
        this.totalSize = totalSize;
    }

    public void reportProgress(Long current){
        // For example, 5,000 of 20,000 bytes gives 25.0.
        double percentFinished = 100 * current.doubleValue() / totalSize.doubleValue();
        System.out.print("\r" + "|");
        // Draws 25 cells of 4% each. At 25%, i < 6.25 holds for i 0 to 6, giving seven '='; '>'
        // appears only when the percentage divided by 4 is an exact whole number, e.g. at 24%, six
        // '=' and then '>'.
        for (int i = 0; i < 25; i++) {
            if (i < percentFinished / 4){
                System.out.print("=");
            } else if (i == percentFinished / 4){
                System.out.print(">");
            } else{
                System.out.print(" ");
            }
        }
        // Rounds to two decimals, so 33.3333 shows as 33.33; names over 50 characters show their
        // first 25 followed by "...".
        System.out.print("|" + Math.round(percentFinished * 100) / 100d + "% Transferring " + ((filename.length() > 50)?filename.substring(0,25) + "...":filename));
    }

    @Override
    public State onBodyPartReceived(HttpResponseBodyPart bodyPart)
            throws Exception {
        builder.accumulate(bodyPart);
        return State.CONTINUE;
    }

    @Override
    public Response onCompleted() throws Exception {
        return builder.build();
    }

    @Override
    public State onHeadersReceived(HttpHeaders headers)
            throws Exception {
        builder.accumulate(headers);
        return State.CONTINUE;
    }

    @Override
    public State onStatusReceived(HttpResponseStatus status)
            throws Exception {
        builder.accumulate(status);
        return State.CONTINUE;
    }

    @Override
    public void onThrowable(Throwable throwable) {
    }

    @Override
    public State onContentWriteProgress(long amount, long current,
                                        long total) {
        reportProgress(current);
        return State.CONTINUE;
    }

    @Override
    public State onContentWritten() {
        return State.CONTINUE;
    }

    @Override
    public State onHeadersWritten() {
        return State.CONTINUE;
    }

}
