/* Stand-in (see c_2): a stream's format; -1 where the stream has no audio or no picture. */
package a.a.a;

public class Format {
    private final int itag;
    private final int audioBitrate;
    private final int height;

    Format(int itag, int audioBitrate, int height) {
        this.itag = itag;
        this.audioBitrate = audioBitrate;
        this.height = height;
    }

    /** The audio bitrate in kbit/s. */
    public int a() {
        return audioBitrate;
    }

    public int b() {
        return itag;
    }

    /** The picture's height. */
    public int d() {
        return height;
    }
}
