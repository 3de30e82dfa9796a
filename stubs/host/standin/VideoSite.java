/*
 * Stand-in for the video site that the music part searches, streams and downloads from, and for
 * its suggestion API (servers, not app). Registered on StubWebServer under its hosts, it answers
 * from the catalog in stubs/catalog/videos.tsv: mobile search and popular pages in the newer card
 * layout (or, once the site is switched to it, the older table layout; the older search page
 * always has it), thumbnails, watch pages that list each video's streams by itag, the streams'
 * files, and suggestions from the catalog titles.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class VideoSite {
    /** One catalog video. */
    static final class Video {
        String id;
        String title;
        String channel;
        String length;
        List<String> lists;
        File audio;
        File video;
    }

    static List<Video> catalog;
    /** The site's page layout: false for the newer cards, true for the older table. */
    public static volatile boolean tableLayout;
    /** While true the pages answer 503, as a site that is down. */
    public static volatile boolean down;

    private VideoSite() {
    }

    /** Starts the web server and registers the site's hosts on it, with the newer layout and up. */
    public static void start() throws Exception {
        catalog = load(new File("stubs/catalog/videos.tsv"));
        tableLayout = false;
        down = false;
        StubWebServer.start();
        StubWebServer.register("m.video.example", VideoSite::pages);
        StubWebServer.register("i.video.example", VideoSite::thumbnail);
        StubWebServer.register("suggest.video.example", VideoSite::suggestions);
    }

    static List<Video> load(File file) throws IOException {
        List<Video> videos = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) {
                continue;
            }
            String[] f = line.split("\t");
            Video video = new Video();
            video.id = f[0];
            video.title = f[1];
            video.channel = f[2];
            video.length = f[3];
            video.lists = Arrays.asList(f[4].split(","));
            video.audio = new File(file.getParentFile(), f[5]);
            video.video = new File(file.getParentFile(), f[6]);
            videos.add(video);
        }
        return videos;
    }

    static Video video(String id) {
        for (Video video : catalog) {
            if (video.id.equals(id)) {
                return video;
            }
        }
        return null;
    }

    /** The catalog videos whose title and channel hold every word of the query; all of them for an empty one. */
    static List<Video> search(String query) {
        List<Video> found = new ArrayList<>();
        for (Video video : catalog) {
            List<String> text = words(video.title + " " + video.channel);
            if (text.containsAll(words(query == null ? "" : query))) {
                found.add(video);
            }
        }
        return found;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }

    /** The search pages (/results the newer, /search the older) and the popular lists (/feed/popular?list=). */
    private static void pages(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> p = MusicSites.parameters(exchange);
        List<Video> videos = new ArrayList<>();
        if (down) {
            StubWebServer.send(exchange, 503, "text/html", "<html>unavailable</html>");
            return;
        } else if (path.equals("/results") || path.equals("/search")) {
            videos = search(p.get("q"));
        } else if (path.equals("/feed/popular")) {
            for (Video video : catalog) {
                if (video.lists.contains(p.get("list"))) {
                    videos.add(video);
                }
            }
        } else {
            StubWebServer.send(exchange, 404, "text/html", "<html>not found</html>");
            return;
        }
        StringBuilder page = new StringBuilder("<html><body>\n");
        if (tableLayout || path.equals("/search")) {
            page.append("<table class=\"results\">\n");
            for (Video v : videos) {
                page.append("<tr><td><a href=\"/watch?v=").append(v.id).append("\"><img src=\"//i.video.example/vi/").append(v.id)
                        .append("/default.png\"></a></td><td><div><a href=\"/watch?v=").append(v.id).append("\">").append(v.title)
                        .append("</a></div><div>").append(v.lists.size()).append("M views</div><div>").append(v.length).append("</div><div>")
                        .append(v.channel).append("</div></td></tr>\n");
            }
            page.append("</table>\n");
        } else {
            for (Video v : videos) {
                page.append("<div class=\"yt-lockup\"><span class=\"yt-thumb\"><img src=\"/img/pixel.gif\" data-thumb=\"http://i.video.example/vi/")
                        .append(v.id).append("/default.png\"></span><span class=\"video-time\">").append(v.length)
                        .append("</span><h3 class=\"yt-lockup-title\"><a href=\"/watch?v=").append(v.id).append("\" title=\"").append(v.title).append("\">")
                        .append(v.title).append("</a></h3><div class=\"yt-lockup-byline\"><a href=\"/channel/").append(v.channel.hashCode())
                        .append("\">").append(v.channel).append("</a></div><button class=\"addto-button\">+</button></div>\n");
            }
        }
        StubWebServer.send(exchange, 200, "text/html; charset=utf-8", page.append("</body></html>").toString());
    }

    /** A video's thumbnail: a small PNG of one colour, its own. */
    private static void thumbnail(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Video video = path.length > 2 ? video(path[2]) : null;
        if (video == null) {
            StubWebServer.send(exchange, 404, "text/plain", "not found");
            return;
        }
        int rgb = video.id.hashCode() & 0xFFFFFF;
        int width = 32;
        int height = 24;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[4096];
        int length = deflater.deflate(buffer);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", Arrays.copyOf(buffer, length));
        chunk(png, "IEND", new byte[0]);
        StubWebServer.send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void chunk(OutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(typeBytes);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** The suggestion API: [query, [the catalog titles that hold the query, lower-cased]]. */
    private static void suggestions(HttpExchange exchange) throws IOException {
        String query = MusicSites.parameters(exchange).getOrDefault("q", "");
        StringBuilder json = new StringBuilder("[\"").append(query.replace("\"", "\\\"")).append("\",[");
        String separator = "";
        for (Video video : catalog) {
            if (!query.isEmpty() && video.title.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                json.append(separator).append('"').append(video.title.replace("\"", "\\\"")).append('"');
                separator = ",";
            }
        }
        StubWebServer.send(exchange, 200, "application/json; charset=utf-8", json.append("]]").toString());
    }
}
