package com.hp.sdn.app.sentinel.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/* Runs a command directly, without a shell */

public final class UnixShell {

    private UnixShell() {
    }

    /**
     * Runs cmd, waits for it and returns its standard output trimmed, empty when it printed
     * nothing. Standard error is discarded.
     */
    public static String execCmd(String[] cmd) throws IOException {
        // Sending stderr to /dev/null keeps an unread pipe from filling and stalling the command;
        // needs a Unix-like host.
        Process process = new ProcessBuilder(cmd).redirectError(new File("/dev/null")).start();
        try (InputStream stdout = process.getInputStream()) {
            String out = IOUtils.toString(stdout, StandardCharsets.UTF_8);
            // Exit status is ignored: a failing command just yields its output.
            process.waitFor();
            return out.trim();
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted running " + String.join(" ", cmd));
        }
    }
}
