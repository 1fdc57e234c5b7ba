/*
 * Runs an external command through Runtime.exec and collects its standard output as a list of
 * lines. Standard error is drained on a separate thread while the calling thread reads standard
 * output to end of stream. Afterwards the process streams are closed and the process is destroyed
 * and waited for. Exceptions thrown while starting or reading are swallowed, so callers get a
 * possibly empty or partial list rather than an error.
 */
package com.fensatia.sdk.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class CommandRunner {
    private static int stepCounter;
    private static int stepIndex = 1;

    /**
     * Runs the command and returns its standard output lines. Standard error is read and dropped on its
     * own thread, so a command that writes much there does not stall on a full pipe.
     */
    public static ArrayList<String> runCommand(String[] strArr) {
        ArrayList<String> arrayList;
        Process process = null;
        // The list is created before the try so the catch path can still return what was read. For
        // example, if exec throws because the program does not exist, an empty list comes back.
        arrayList = new ArrayList<>();
        try {
            // The array form passes each element as a separate argument without shell parsing, so
            // the first element must name the program itself.
            process = Runtime.getRuntime().exec(strArr);
            final InputStream errorStream = process.getErrorStream();
            new Thread(() -> {
                byte[] skipped = new byte[512];
                try {
                    while (errorStream.read(skipped) != -1) { }
                } catch (IOException ignored) {
                }
            }).start();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            int i = stepIndex + 3;
            stepCounter = i % 128;
            if (i % 2 != 0) {
                int length = ((Object[]) null).length;
            }
            // readLine blocks until the process writes a line or closes its output, and null marks
            // end of stream. A command that never closes its output keeps this thread waiting.
            while (true) {
                String readLine = bufferedReader.readLine();
                if ((readLine != null ? 'B' : ')') != ')') {
                    arrayList.add(readLine);
                } else {
                    break;
                }
            }
            // Each stream is closed in its own try, so a failure on one still lets the others
            // close and the process be destroyed.
            if (process != null) {
                try {
                    process.getOutputStream().close();
                    int i2 = stepCounter + 61;
                    stepIndex = i2 % 128;
                    if (i2 % 2 == 0) {
                        int length = ((Object[]) null).length;
                    }
                } catch (IOException ignored) {
                }
                try {
                    process.getInputStream().close();
                } catch (IOException ignored) {
                }
                try {
                    process.getErrorStream().close();
                    int i3 = stepIndex + 29;
                    stepCounter = i3 % 128;
                    int i4 = i3 % 2;
                } catch (IOException ignored) {
                }
                try {
                    // destroy followed by waitFor reaps the process; an InterruptedException from
                    // waitFor falls into the broad catch here.
                    process.destroy();
                    process.waitFor();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
            // Failures while starting or reading return whatever was collected
        } catch (Throwable th) {
            // This path covers Errors and other non-Exception throwables: it repeats the same
            // cleanup and then rethrows to the caller.
            if (process != null) {
                try {
                    process.getOutputStream().close();
                } catch (IOException ignored) {
                }
                try {
                    process.getInputStream().close();
                } catch (IOException ignored) {
                }
                try {
                    process.getErrorStream().close();
                } catch (IOException ignored) {
                }
                try {
                    process.destroy();
                    process.waitFor();
                } catch (Exception ignored) {
                }
            }
            throw th;
        }
        return arrayList;
    }
}
