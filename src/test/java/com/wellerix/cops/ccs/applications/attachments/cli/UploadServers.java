package com.wellerix.cops.ccs.applications.attachments.cli;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the dropbox stand-in of stubs/ and a tinyproxy with basic auth for the upload programs'
 * tests, and runs the programs as processes the way their users do.
 */
public final class UploadServers {

    public static final String COPS_PASS = "dropbox-secret";
    public static final String PROXY_USER = "proxyuser";
    public static final String PROXY_PASS = "proxypass";

    static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    static final String JAR = Paths.get("target/attachment-cli.jar").toAbsolutePath().toString();

    private final Path folder;
    private final List<Process> processes = new ArrayList<>();
    private int proxyPort;

    public UploadServers(Path folder) {
        this.folder = folder;
    }

    /** Starts the dropbox stand-in on port 443, refusing the given host name (may be null). */
    public void startDropbox(String refusedHost) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "stubs/dropbox/DropboxStub.java", "443",
                COPS_PASS, folder.toString()));
        if (refusedHost != null) {
            command.add(refusedHost);
        }
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        processes.add(process);
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (!"ready".equals(line)) {
            throw new IllegalStateException("dropbox stand-in did not start: " + line);
        }
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // keeps the pipe from filling
                }
            } catch (IOException ignored) {
                // process ended
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    /** Starts tinyproxy on a free loopback port with basic auth, logging to proxy.log. */
    public int startProxy() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            proxyPort = socket.getLocalPort();
        }
        Path conf = folder.resolve("tinyproxy.conf");
        Files.writeString(conf, "Port " + proxyPort + "\nListen 127.0.0.1\nTimeout 60\nAllow 127.0.0.1\n"
                + "BasicAuth " + PROXY_USER + " " + PROXY_PASS + "\nConnectPort 443\nLogLevel Connect\n");
        processes.add(new ProcessBuilder("tinyproxy", "-d", "-c", conf.toString())
                .redirectErrorStream(true).redirectOutput(folder.resolve("proxy.log").toFile()).start());
        for (int i = 0; i < 50; i++) {
            try (Socket ignored = new Socket("127.0.0.1", proxyPort)) {
                return proxyPort;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("tinyproxy did not start");
    }

    public Path drop() {
        return folder.resolve("drop");
    }

    public String proxyLog() throws IOException {
        return Files.readString(folder.resolve("proxy.log"));
    }

    /** The JVM options that trust the stand-in and give the upload password. */
    public List<String> jvmOptions(String copsPass) {
        return Arrays.asList("-Djavax.net.ssl.trustStore=" + folder.resolve("truststore.p12"),
                "-Djavax.net.ssl.trustStorePassword=changeit",
                "-Dcom.wellerix.cmf.command.datacollection.COPS_PASS=" + copsPass);
    }

    /** The proxy options of Descriptions.PROXY_BODY, with basic auth. */
    public List<String> proxyOptions() {
        return Arrays.asList("-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + proxyPort,
                "-Dhttp.proxyUsername=" + PROXY_USER, "-Dhttp.proxyPassword=" + PROXY_PASS);
    }

    /**
     * Runs java in the given directory with {@link #jvmOptions(String)} and the given JVM options,
     * then the program (what names the jar or class) and its arguments.
     */
    public Result run(File dir, String copsPass, List<String> jvmOptions, List<String> program, String... args)
            throws Exception {
        List<String> command = new ArrayList<>(List.of(JAVA));
        command.addAll(jvmOptions(copsPass));
        command.addAll(jvmOptions);
        command.addAll(program);
        command.addAll(Arrays.asList(args));
        return run(dir, command);
    }

    /** Runs a command in the given directory; returns its exit code and its output. */
    private static Result run(File dir, List<String> command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("timed out: " + command);
        }
        return new Result(process.exitValue(), output);
    }

    public void stop() throws InterruptedException {
        for (Process process : processes) {
            process.destroy();
            process.waitFor(10, TimeUnit.SECONDS);
        }
        processes.clear();
    }

    /** Exit code and output of a finished process. */
    public static final class Result {
        public final int exitCode;
        public final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }
}
