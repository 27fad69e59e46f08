/*
 * Runs an external command through Runtime.exec and captures its standard output and standard
 * error line by line on two reader threads. Each line can be printed to System.out, posted to a
 * TextView and appended to a StringBuffer that is trimmed from the front to stay bounded. One
 * shared counter tallies the lines from both streams. Exec resets this state and the buffers, then
 * blocks until the process has exited and both readers have drained their streams. Only then does
 * it record the exit value and set the finished flag that other threads can poll.
 */
package com.zaltavex.cwget;

import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicInteger;

public class MicroShell {

    public static final int OUTPUT_PROCESS_BUFFER_LENGTH = 8192;
    public static final int OUTPUT_PROCESS_BUFFER_CUT = 1023;
    /**
     * When a buffer holds more than 7168 characters, its oldest 1023 are deleted before the next
     * line is appended, so a length of 7200 becomes 6177 plus the new line; the buffers start with
     * a capacity of 8192.
     */
    public static final int OUTPUT_PROCESS_BUFFER_THRESHOLD = 7168;

    private boolean bUseStdOutputString;
    private boolean bUseStdErrorString;
    private boolean bDoStdOutputSystemPrint;
    private boolean bDoStdErrorSystemPrint;
    private TextView tvStdOutput;
    private TextView tvStdError;
    /**
     * These fields are volatile so that a thread polling IsFinished and GetExitVal sees what the
     * thread running Exec wrote. The value -9999999 means no exit value has been recorded yet.
     */
    private volatile boolean isFinished = false;
    private volatile int iRetVal = -9999999;

    /**
     * Both readers increment this once per line, so it holds the combined count of output and
     * error lines for the current run.
     */
    AtomicInteger aiStringCounter = new AtomicInteger();
    public StringBuffer sbStdOutput;
    public StringBuffer sbStdError;

    public MicroShell(TextView tvStdOutput, TextView tvStdError,
                      boolean bUseStdOutputString, boolean bUseStdErrorString, boolean bDoStdOutputSystemPrint, boolean bDoStdErrorSystemPrint,
                      boolean bCreateStdOutputString, boolean bCreateStdErrorString, boolean bCreateSharedStdBuffer
    ) {
        // With a shared buffer both fields point to one StringBuffer, and the two create flags are
        // ignored. Output and error lines then interleave in arrival order, and clearing either
        // field clears both.
        if (bCreateSharedStdBuffer) {
            sbStdError = sbStdOutput = new StringBuffer(OUTPUT_PROCESS_BUFFER_LENGTH);
        } else {
            if (bCreateStdOutputString) {
                sbStdOutput = new StringBuffer(OUTPUT_PROCESS_BUFFER_LENGTH);
            } else {
                sbStdOutput = null;
            }
            if (bCreateStdErrorString) {
                sbStdError = new StringBuffer(OUTPUT_PROCESS_BUFFER_LENGTH);
            } else {
                sbStdError = null;
            }
        }
        this.tvStdOutput = tvStdOutput;
        this.tvStdError = tvStdError;
        this.bUseStdOutputString = bUseStdOutputString;
        this.bUseStdErrorString = bUseStdErrorString;
        this.bDoStdOutputSystemPrint = bDoStdOutputSystemPrint;
        this.bDoStdErrorSystemPrint = bDoStdErrorSystemPrint;
    }

    private void Sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public boolean IsFinished() {
        return isFinished;
    }

    public int GetExitVal() {
        return iRetVal;
    }

    public int GetStringCounter() {
        return aiStringCounter.get();
    }

    /**
     * Resets the finished flag, the exit-value sentinel and the line counter, but leaves the
     * buffers as they are.
     */
    public void ClearFinished() {
        isFinished = false;
        iRetVal = -9999999;
        aiStringCounter.set(0);
    }

    /**
     * Returns the process exit value, or -9999 if starting the process, waiting or joining throws.
     * In that case isFinished becomes true, but GetExitVal keeps reporting -9999999.
     */
    public int Exec(String cmd) {
        isFinished = false;
        iRetVal = -9999999;
        aiStringCounter.set(0);
        if (sbStdOutput != null) {
            if (sbStdOutput.length() > 0) {
                sbStdOutput.setLength(0);
            }
        }
        if (sbStdError != null) {
            if (sbStdError.length() > 0) {
                sbStdError.setLength(0);
            }
        }

        // The exit value is copied to the field only after both readers have been joined, so a
        // non-sentinel GetExitVal means the readers have stopped.
        int iRetVal = 0;
        try {
            Process proc = Runtime.getRuntime().exec(cmd);
            StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "ERROR", bDoStdErrorSystemPrint, tvStdError, sbStdError, aiStringCounter);
            StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "OUTPUT", bDoStdOutputSystemPrint, tvStdOutput, sbStdOutput, aiStringCounter);
            // Both pipes are drained at the same time, so the child cannot stall writing to a full
            // error pipe while only its output is being read, or the reverse.
            errorGobbler.start();
            outputGobbler.start();
            // waitFor returns when the process exits, but its pipes may still hold unread lines.
            // The joins wait for both readers to reach end of stream before the run is marked
            // finished.
            iRetVal = proc.waitFor();
            errorGobbler.join();
            outputGobbler.join();
            isFinished = true;
            this.iRetVal = iRetVal;
            return iRetVal;
        } catch (Throwable t) {
            t.printStackTrace();
            isFinished = true;
            return -9999;
        }
    }

    /**
     * Follows the same sequence as Exec(String), but passes the command as an argument array, so
     * Runtime does not split a single command string on whitespace.
     */
    public int Exec(String[] cmd) {
        isFinished = false;
        iRetVal = -9999999;
        aiStringCounter.set(0);
        if (sbStdOutput != null) {
            if (sbStdOutput.length() > 0) {
                sbStdOutput.setLength(0);
            }
        }
        if (sbStdError != null) {
            if (sbStdError.length() > 0) {
                sbStdError.setLength(0);
            }
        }

        int iRetVal = 0;
        try {
            Process proc = Runtime.getRuntime().exec(cmd);
            StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "ERROR", bDoStdErrorSystemPrint, tvStdError, sbStdError, aiStringCounter);
            StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "OUTPUT", bDoStdOutputSystemPrint, tvStdOutput, sbStdOutput, aiStringCounter);
            errorGobbler.start();
            outputGobbler.start();
            iRetVal = proc.waitFor();
            errorGobbler.join();
            outputGobbler.join();
            isFinished = true;
            this.iRetVal = iRetVal;
            return iRetVal;
        } catch (Throwable t) {
            t.printStackTrace();
            isFinished = true;
            return -9999;
        }
    }

    /**
     * Reader thread for one process stream. Its TextView and StringBuffer may each be null, and a
     * null destination is skipped.
     */
    class StreamGobbler extends Thread {
        InputStream inputStream;
        String type;
        private boolean doSystemPrint;
        private TextView tvOutput;
        private StringBuffer sbOutput;
        private AtomicInteger StringCounter;

        StreamGobbler(InputStream is, String type, boolean doSystemPrint, TextView tvOutput, StringBuffer sbOutput, AtomicInteger counter) {
            this.inputStream = is;
            this.type = type;
            this.doSystemPrint = doSystemPrint;
            this.tvOutput = tvOutput;
            this.sbOutput = sbOutput;
            StringCounter = counter;
        }

        public void run() {
            try {
                InputStreamReader isr = new InputStreamReader(inputStream);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                while ((line = br.readLine()) != null) {
                    StringCounter.incrementAndGet();
                    if (doSystemPrint) {
                        System.out.println(type + "> " + line);
                    }
                    if (tvOutput != null) {
                        final String str_for_output = line + "\n";
                        // A TextView may only be changed on its UI thread, so each line is posted.
                        // The line plus its newline is captured in a final local for the later
                        // Runnable.
                        tvOutput.post(new Runnable() {
                            public void run() {
                                tvOutput.append(str_for_output);
                            }
                        });
                    }
                    if (sbOutput != null) {
                        if (sbOutput.length() > OUTPUT_PROCESS_BUFFER_THRESHOLD) {
                            sbOutput.delete(0, OUTPUT_PROCESS_BUFFER_CUT);
                        }
                        sbOutput.append(line + "\n");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed whether reading ended at end of stream or through an
                // IOException.
                try { inputStream.close(); } catch (IOException e) { }
            }
        }
    }

}
