/*
 * Launches DocsServer.java with the running JVM's java launcher and registers each account with
 * its derived token. It then blocks on the server's first stdout line until it reports READY.
 * start is idempotent and records the process only after that check, so a failed start can be
 * tried again. request then talks to the server over HTTPS as the account holder would, sending
 * the OAuth token and a GData-Version 3 header, and it asserts a 2xx reply.
 */
package com.garneren.insync_android;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertTrue;

/**
 * Runs the documents-list server stand-in (stubs/docs-server) as its own process on 127.0.0.1:443,
 * once for the test JVM, knowing every account below. Each test signs in with its own account, so no
 * test sees another's changes. The process ends with the JVM (shutdown hook, and its stdin closing).
 */
final class DocsStandIn {
    /**
     * Kept mutable so that the static block can append twelve accounts for each of five areas, 60
     * in all, giving 62 entries that start registers.
     */
    static final List<String> ACCOUNTS = new ArrayList<String>(Arrays.asList(Host.ACCOUNT, "signin@example.com"));
    static {
        for (String area : new String[] {"main", "actions", "offline", "upload", "settings"})
            for (int i = 1; i <= 12; i++)
                ACCOUNTS.add(area + i + "@example.com");
    }

    private static Process process;

    private DocsStandIn() {
    }

    /**
     * Derives the same string that start registers for each account and that request sends, so
     * both sides agree without any sign-in exchange.
     */
    static String token(String email) {
        return "token-" + email;
    }

    /** Sends the stand-in a request as another client of the account would; returns the reply's body. */
    static String request(String email, String method, String url, String type, String body) throws IOException {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "OAuth " + token(email));
        c.setRequestProperty("GData-Version", "3");
        // A wildcard If-Match lets PUT and DELETE apply whatever the entry's current etag is.
        c.setRequestProperty("If-Match", "*");
        if (body != null) {
            c.setRequestProperty("Content-Type", type);
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status outside 200–299 fails the calling test, with the method, URL and code in the
        // message.
        assertTrue(method + " " + url + ": " + c.getResponseCode(), c.getResponseCode() / 100 == 2);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static synchronized void start() throws IOException {
        // Because the method is synchronized, concurrent first callers still start at most one
        // process.
        if (process != null)
            return;
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        List<String> command = new ArrayList<String>(Arrays.asList(java, "stubs/docs-server/DocsServer.java",
                "--port", "443", "--keystore", "target/docs-server/keystore.p12",
                "--truststore", "target/docs-server/truststore.p12", "--seed", "stubs/docs-server/seed"));
        for (String account : ACCOUNTS) {
            command.add("--account");
            command.add(account + "=" + token(account));
        }
        // stderr goes straight to the test output, while stdout stays piped so that the ready line
        // can be read.
        final Process started = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The hook destroys the process when the JVM exits, even if no test stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(started.getInputStream()));
        // A null line means the process closed stdout before speaking. Any other line that does
        // not start with READY also aborts, and the process is destroyed before the exception is
        // thrown.
        String ready = out.readLine();
        if (ready == null || !ready.startsWith("READY")) {
            started.destroy();
            throw new IOException("the docs-server stand-in did not start: " + ready);
        }
        process = started;
    }
}
