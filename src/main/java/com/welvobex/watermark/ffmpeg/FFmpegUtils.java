package com.welvobex.watermark.ffmpeg;

/**
 * Builds the FFmpeg argument arrays that FFmpegHandler runs. Each array starts with "ffmpeg", as
 * the native library expects, overwrites targetPath (-y), and video results are re-encoded to
 * H.264 with AAC audio, which every container offered here (mp4, mkv, mov) can hold.
 */
public class FFmpegUtils {

    private static final String[] ENCODE = {"-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac"};

    /** "ffmpeg -y" + args + the video encoding options + targetPath. */
    private static String[] video(String targetPath, String... args) {
        String[] cmd = new String[args.length + ENCODE.length + 3];
        cmd[0] = "ffmpeg";
        cmd[1] = "-y";
        System.arraycopy(args, 0, cmd, 2, args.length);
        System.arraycopy(ENCODE, 0, cmd, 2 + args.length, ENCODE.length);
        cmd[cmd.length - 1] = targetPath;
        return cmd;
    }

    /**
     * delogo needs one pixel of frame left around its rectangle, so the frame is first padded by
     * 2 px of smeared edge pixels and cropped back afterwards. That way a rectangle may touch the
     * frame's edge, as the callers' 0 -> 1 offsets and full-width frames do.
     */
    private static String delogo(int x, int y, int width, int height) {
        return "pad=iw+4:ih+4:2:2,fillborders=2:2:2:2:smear,delogo=x=" + (x + 2) + ":y=" + (y + 2)
                + ":w=" + width + ":h=" + height + ",crop=iw-4:ih-4:2:2";
    }

    /** Blurs the logo inside the rectangle (x, y, width, height) of the video. */
    public static String[] removeWaterMark(String srcFile, int x, int y, int width, int height, String targetPath) {
        return video(targetPath, "-i", srcFile, "-vf", delogo(x, y, width, height));
    }

    /** Same as removeWaterMark for a still image; the output format follows targetPath's suffix. */
    public static String[] removeImgWaterMark(String srcFile, int x, int y, int width, int height, String targetPath) {
        return new String[]{"ffmpeg", "-y", "-i", srcFile, "-vf", delogo(x, y, width, height), targetPath};
    }

    /** Crops the video to width x height at (x, y). Note the order: size first, then position. */
    public static String[] clipVideo(String srcFile, int width, int height, int x, int y, String targetPath) {
        return video(targetPath, "-i", srcFile, "-vf", "crop=" + width + ":" + height + ":" + x + ":" + y);
    }

    /** Keeps duration seconds starting at startTime seconds. */
    public static String[] cutVideo(String srcFile, int startTime, int duration, String targetPath) {
        return video(targetPath, "-ss", String.valueOf(startTime), "-t", String.valueOf(duration), "-i", srcFile);
    }

    /** Mirrors the video upside down (isVertical) or left to right. */
    public static String[] filpVideo(String srcFile, String targetPath, boolean isVertical) {
        return video(targetPath, "-i", srcFile, "-vf", isVertical ? "vflip" : "hflip");
    }

    /** Plays the video at speed (0.5 to 2 from the tuner) with its audio kept in step; the one caller passes flag false. */
    public static String[] changeSpeed(String srcFile, String targetPath, float speed, boolean flag) {
        return video(targetPath, "-i", srcFile, "-filter:v", "setpts=PTS/" + speed, "-filter:a", "atempo=" + speed);
    }

    /** Re-encodes the video into the container named by targetPath's extension. */
    public static String[] transformVideo(String srcFile, String targetPath) {
        return video(targetPath, "-i", srcFile);
    }
}
