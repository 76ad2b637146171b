// Stand-in for the app's native FFmpeg library (the JNI runner the APK loaded), which cannot be had
// or loaded on the JVM. It hands the same argument array to Debian's ffmpeg executable (found on
// PATH) and reports through IHandlerListener as the native library did.
package com.welvobex.watermark.ffmpeg;

import com.welvobex.watermark.listener.IHandlerListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegCmd {

    private static final Pattern TIME = Pattern.compile("(Duration: |time=)(\\d+):(\\d\\d):(\\d\\d)\\.(\\d\\d)");

    /**
     * Runs commands (commands[0] is the program name, "ffmpeg") and blocks until it exits. Progress
     * and duration are in milliseconds: the output time reached against the first input's
     * duration. onEnd gets the exit code and ffmpeg's last output line.
     */
    public static void execute(String[] commands, IHandlerListener listener) {
        List<String> cmd = new ArrayList<>(Arrays.asList(commands));
        cmd.add(1, "-nostdin");
        listener.onBegin();
        int code;
        String last = null;
        try {
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder line = new StringBuilder();
            int duration = 0;
            for (int c = in.read(); c != -1; c = in.read()) {
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                } else if (line.length() > 0) {
                    last = line.toString().trim();
                    line.setLength(0);
                    Matcher m = TIME.matcher(last);
                    if (m.find()) {
                        int ms = ((Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3))) * 60
                                + Integer.parseInt(m.group(4))) * 1000 + Integer.parseInt(m.group(5)) * 10;
                        if (m.group(1).startsWith("time")) {
                            listener.onProgress(ms, duration);
                        } else if (duration == 0) {
                            duration = ms;
                        }
                    }
                }
            }
            code = process.waitFor();
        } catch (Exception e) {
            code = -1;
            last = e.toString();
        }
        listener.onEnd(code, last);
    }
}
