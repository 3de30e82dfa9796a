/* Stand-in (see c_2): one stream of a video page, its URL and its format. */
package a.a.a;

public class d_2 {
    private final String url;
    private final Format format;

    d_2(String url, Format format) {
        this.url = url;
        this.format = format;
    }

    /** The stream's URL. */
    public String a() {
        return url;
    }

    public Format b() {
        return format;
    }
}
