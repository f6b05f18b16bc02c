/*
 * Validates a case number, an email address and a list of file paths given on the command line,
 * picks an upload host, then uploads each file followed by a JSON commit record through
 * PhoneHomeHttpCallable. Proxy settings come from JVM system properties; when both proxy host and
 * port are set, the ping check is skipped and the first host name is used. Every argument is
 * checked before any upload starts, and any failure ends the process with exit status 1. The
 * static host list and working host name are shared state that main fills in.
 */
package com.wellerix.cops.ccs.applications.attachments.cli;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ClouderaAttachmentCLI {
    /**
     * Candidate hosts, filled by main before selection; the proxy branch reads index 0, so the
     * list needs at least one entry by then.
     */
    private static final List<String> CLOUDERA_ATTACHMENT_DROPBOX_HOST_NAMES = new ArrayList<String>();
    /**
     * Stays null until a ping succeeds or the proxy branch sets it; main exits if it is still null
     * after probing.
     */
    private static String WORKING_HOST_NAME = null;

    /**
     * Upload file(s).
     *
     * @param args Command line; [0] = Integer case number, [1] = Valid email address, [>1] = Files
     *             to be uploaded
     */
    public static void main(String[] args) {
        String proxyHost = System.getProperty("http.proxyHost");
        // An absent property gives null; a non-numeric value such as "80a" makes Integer.valueOf
        // throw, which nothing here catches.
        Integer proxyPort = (System.getProperty("http.proxyPort") != null ? Integer.valueOf(System.getProperty("http.proxyPort")) : null);
        String proxyUsername = System.getProperty("http.proxyUsername");
        String proxyPassword = System.getProperty("http.proxyPassword");

        Boolean usingProxy = false;
        // A host without a port leaves usingProxy false, so the ping path runs; getProxyServer
        // also returns null in that case, so no proxy is used.
        if (proxyHost != null && proxyPort != null){
            usingProxy = true;
        }

        CLOUDERA_ATTACHMENT_DROPBOX_HOST_NAMES.add("upload.attachments.example");

        if (args.length < 3) {
            System.err.println("Usage: java -jar examplecorp.attachment.cli.jar [case_number] [your_email_address] " +
                    "[file_name...]\n");
            System.err.println("\tExample: java -jar examplecorp.attachment.cli.jar 5555 testuser@mail.example logs1.log " +
                    "logs2.log \n");
            System.err.println("Proxy settings can be added with command line properties (java -Dhttp.proxyHost=example.com \n\t" +
                    "-Dhttp.proxyPort=8080 -jar ...). Basic Auth for the proxy is optional and can be \n\tenabled with " +
                    "-Dhttp.proxyUsername=username and -Dhttp.proxyPassword=password\n");
            System.exit(1);
        }
        Integer caseNumber = 0;
        try {
            // "5555" parses; "CS-5555" exits here.
            caseNumber = Integer.parseInt(args[0]);
        } catch (NumberFormatException nfe) {
            System.err.println("The first argument, case_number, must be an integer.");
            System.exit(1);
        }
        if (!EmailValidator.getInstance().isValid(args[1])) {
            System.err.println("The second argument, email_address, must be valid email address.");
            System.exit(1);
        }
        String emailAddress = args[1];

        // Verify connectivity to host and set hostname var to working host name.
        if (!usingProxy) {
            try {
                for (String hostName : CLOUDERA_ATTACHMENT_DROPBOX_HOST_NAMES) {
                    // Sends a single ping; exit value 0 means a reply. The loop does not stop at
                    // the first success, so with several reachable hosts the last one wins.
                    Process proc = Runtime.getRuntime().exec("ping -c 1 " + hostName);
                    proc.waitFor();
                    if (proc.exitValue() != 0) {
                        proc.destroy();
                    } else {
                        WORKING_HOST_NAME = hostName;
                    }
                }
                if (WORKING_HOST_NAME == null) {
                    System.err.println("Examplecorp attachment host was unreachable from this machine.");
                    System.exit(1);
                }
            } catch (Exception e) {
                System.err.println("Examplecorp attachment host was unreachable from this machine: ");
                e.printStackTrace(System.err);
                System.exit(1);
            }
        } else { // With a proxy, use the first host name without checking it.
            WORKING_HOST_NAME = CLOUDERA_ATTACHMENT_DROPBOX_HOST_NAMES.get(0);
        }

        String connectMessage = "Connecting to Examplecorp via https";
        if (usingProxy) {
            connectMessage = connectMessage + " through proxy on " + proxyHost + ":" + proxyPort;
            if (proxyUsername != null) {
                connectMessage = connectMessage + " using basic authentication";
            }
        }
        System.out.println(connectMessage + ".");

        // Make sure all files exist.
        for (int i = 2; i < args.length; i++) {
            File f = new File(args[i]);
            if (!f.exists()) {
                System.err.println("Specified file " + args[i] + " does not exist.");
                System.exit(1);
            }
        }

        // Started the actual file upload procedure
        for (int i = 2; i < args.length; i++) {
            File file = new File(args[i]);
            // Each file gets its own callable and HTTP client, which call() closes. The commit
            // JSON is built per file, so its size and timestamp match that file.
            PhoneHomeHttpCallable homer = new PhoneHomeHttpCallable(WORKING_HOST_NAME, file.getName(),
                    constructCommitFileJSON(caseNumber, emailAddress, file.length()),
                    file,
                    proxyHost,
                    proxyPort,
                    proxyUsername,
                    proxyPassword);
            try {
                homer.call();
                // The progress bar redraws with a carriage return and no newline.
                System.out.println(); // Clear the progress bar's line.
            } catch (Throwable t) {
                System.err.println("Error occurred while uploading file.");
                t.printStackTrace(System.err);
                // Stops at the first failure; earlier files stay uploaded and later ones are not
                // sent.
                System.exit(1);
            }
        }
    }

    /**
     * Formats the commit file JSON for a given case id, email address, and file size.
     * <p>Format:</p>
     *     <p>{</p>
     *     <p>"caseNumber" : "XXXX",</p>
     *     <p>"emailAddress" : "[email address]",</p>
     *     <p>"fileSizeInBytes" : [Long],</p>
     *     <p>"source" : "attachment-cli",</p>
     *     <p>"timestamp" : [Long],</p>
     *     <p>"type" : "case-attachment"</p>
     *     <p>}</p>
     * @param caseNumber CCS Case number (Integer).
     * @param emailAddress Valid email address.
     * @param fileSizeInBytes Size of file in bytes.
     * @return A formatted string ready to be used as a commit file.
     */
    private static String constructCommitFileJSON(Integer caseNumber, String emailAddress, Long fileSizeInBytes){
        try {
            JSONObject commitFile = new JSONObject();
            // Stored as a string, e.g. "5555", while timestamp and fileSizeInBytes stay numeric.
            commitFile.put("caseNumber", caseNumber.toString());
            commitFile.put("source", "attachment-cli");
            commitFile.put("type", "case-attachment");
            // Milliseconds since the epoch at the moment the JSON is built.
            commitFile.put("timestamp", new Date().getTime());
            commitFile.put("emailAddress", emailAddress);
            commitFile.put("fileSizeInBytes", fileSizeInBytes);
            return commitFile.toString();
        } catch (JSONException jse) {
            System.err.println("Unexpected error, apologies, this should never happen.");
            System.exit(1);
            // Unreachable after System.exit; the return only satisfies the compiler.
            return null;
        }
    }


}
