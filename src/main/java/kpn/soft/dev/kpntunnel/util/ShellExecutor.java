/*
 * Each run call starts a new shell process and overwrites exitCode, output and error, so results
 * must be read before the next call. run and runScripts use sh, runAsRoot and runCommands use su,
 * and isSuccess and isSuccessful both test for exit code 0. abort and finish act on the process of
 * the latest run.
 */
package kpn.soft.dev.kpntunnel.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * Runs commands through a shell, {@code sh} as the app's user or {@code su} as root, by writing
 * them to its standard input, one a line, and waits for the shell to end.
 */
public class ShellExecutor {
    private Process process;
    private int exitCode = -1;
    private String output = "";
    private String error = "";

    public void run(String command) {
        run(Collections.singletonList(command));
    }

    public void run(List<String> commands) {
        execute("sh", commands);
    }

    public void runScripts(List<String> commands) {
        run(commands);
    }

    public void runAsRoot(List<String> commands) {
        execute("su", commands);
    }

    public void runCommands(List<String> commands) {
        runAsRoot(commands);
    }

    private void execute(String shell, List<String> commands) {
        exitCode = -1;
        // Reset first, so a shell that fails to start leaves -1 and isSuccess reports false.
        output = error = "";
        try {
            // The shell gets no arguments and reads its commands from standard input.
            process = new ProcessBuilder(shell).start();
            final InputStream stdout = process.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // stdout is drained on its own thread while stderr is read here, so neither pipe fills.
            Thread drain = new Thread() {
                @Override
                public void run() {
                    copy(stdout, out);
                }
            };
            drain.start();
            OutputStream stdin = process.getOutputStream();
            // The shell stops at the first failing command, so success means that all succeeded.
            stdin.write("set -e\n".getBytes());
            for (String command : commands) stdin.write((command + "\n").getBytes());
            // Closing stdin gives the shell end of input, so it exits after the last command
            // instead of waiting for more.
            stdin.close();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            // stderr is read to its end here, then the stdout reader is joined before waitFor, so
            // both buffers are complete.
            copy(process.getErrorStream(), err);
            drain.join();
            exitCode = process.waitFor();
            output = out.toString();
            error = err.toString().trim();
        } catch (IOException | InterruptedException e) {
            // On an I/O error or an interrupt, error holds the exception text and exitCode stays
            // -1.
            error = e.toString();
        }
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        byte[] buffer = new byte[1024];
        try {
            // A read error ends the copy quietly, keeping what was read so far.
            for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        } catch (IOException ignored) {
        }
    }

    public boolean isSuccess() {
        return exitCode == 0;
    }

    public boolean isSuccessful() {
        return isSuccess();
    }

    public String getError() {
        return error;
    }

    /**
     * With check, su must run {@code id} as uid 0; without, an executable su on the PATH is enough.
     */
    public boolean hasRoot(boolean check) {
        if (check) {
            runAsRoot(Collections.singletonList("id"));
            // Success alone is not enough; the output must show uid 0, as id prints under root.
            return isSuccess() && output.contains("uid=0");
        }
        // Each PATH directory is tested for an executable su, e.g. PATH /sbin:/system/bin checks
        // /sbin/su and /system/bin/su.
        for (String dir : System.getenv("PATH").split(":"))
            if (new File(dir, "su").canExecute()) return true;
        return false;
    }

    public void abort() {
        // Does nothing before the first run.
        if (process != null) process.destroy();
    }

    public void finish() {
        // Waits for the latest process and closes its output pipes; returns at once if none has
        // run.
        if (process == null) return;
        try {
            process.waitFor();
            process.getInputStream().close();
            process.getErrorStream().close();
        } catch (IOException | InterruptedException ignored) {
        }
    }
}
