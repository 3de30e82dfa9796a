/*
 * Stand-in for the video site that the music part searches, streams and downloads from, for its
 * suggestion API, the "Giga" stream server and the host of the app's update (servers, not app).
 * Registered on StubWebServer under their hosts, they answer from the catalog in
 * stubs/catalog/videos.tsv: mobile search and popular pages in the newer card layout (or, once the
 * site is switched to it, the older table layout; the older search page always has it),
 * thumbnails, watch pages that list each video's streams by itag, the streams' files (sent in
 * paced pieces), suggestions from the catalog titles, the stream URL that Giga gives for a video
 * id whose key is right, and the update's APK. A test can take any of these hosts down.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.velsavia.freemusidownapp.music.Crypto;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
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
    /** The hosts that answer 503, as servers that are down. */
    public static final Set<String> down = ConcurrentHashMap.newKeySet();
    /** How many requests each path got. */
    public static final Map<String, Integer> requests = new ConcurrentHashMap<>();

    private VideoSite() {
    }

    /** Starts the web server and registers the site's hosts on it, with the newer layout and up. */
    public static void start() throws Exception {
        catalog = load(new File("stubs/catalog/videos.tsv"));
        tableLayout = false;
        down.clear();
        requests.clear();
        StubWebServer.start();
        serve("m.video.example", VideoSite::pages);
        serve("i.video.example", VideoSite::thumbnail);
        serve("suggest.video.example", VideoSite::suggestions);
        serve("www.video.example", VideoSite::watch);
        serve("media.video.example", VideoSite::media);
        serve("giga.example", VideoSite::giga);
        serve("apk.example", VideoSite::apk);
    }

    private static void serve(String host, StubWebServer.Site site) {
        StubWebServer.register(host, exchange -> {
            requests.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
            if (down.contains(host)) {
                StubWebServer.send(exchange, 503, "text/html", "<html>unavailable</html>");
            } else {
                site.answer(exchange);
            }
        });
    }

    static List<Video> load(File file) throws IOException {
        List<Video> videos = new ArrayList<>();
        for (String[] f : MusicSites.rows(file)) {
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
            List<String> text = MusicSites.words(video.title + " " + video.channel);
            if (text.containsAll(MusicSites.words(query == null ? "" : query))) {
                found.add(video);
            }
        }
        return found;
    }

    /** The search pages (/results the newer, /search the older) and the popular lists (/feed/popular?list=). */
    private static void pages(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> p = MusicSites.parameters(exchange);
        List<Video> videos = new ArrayList<>();
        if (path.equals("/results") || path.equals("/search")) {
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

    /** A watch page: the video's streams by itag, as links with their audio bitrate and picture height (-1 for none). */
    private static void watch(HttpExchange exchange) throws IOException {
        Video video = video(MusicSites.parameters(exchange).get("v"));
        if (video == null) {
            StubWebServer.send(exchange, 404, "text/html", "<html>not found</html>");
            return;
        }
        StringBuilder page = new StringBuilder("<html><body><h1>").append(video.title).append("</h1>\n");
        for (int[] stream : new int[][] {{140, 128, -1}, {18, 96, 360}, {22, 192, 720}}) {
            page.append("<a class=\"stream\" data-itag=\"").append(stream[0]).append("\" data-audio-bitrate=\"").append(stream[1])
                    .append("\" data-height=\"").append(stream[2]).append("\" href=\"http://media.video.example/").append(video.id).append('/')
                    .append(stream[0]).append("\">").append(stream[0]).append("</a>\n");
        }
        StubWebServer.send(exchange, 200, "text/html; charset=utf-8", page.append("</body></html>").toString());
    }

    /** A stream's file, /ID/ITAG: the audio file for itag 140, else the video; 1 KB each 40 ms. */
    private static void media(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Video video = path.length == 3 ? video(path[1]) : null;
        if (video == null) {
            StubWebServer.send(exchange, 404, "text/html", "<html>not found</html>");
            return;
        }
        boolean audio = path[2].equals("140");
        StubWebServer.sendPaced(exchange, audio ? "audio/mp4" : "video/x-msvideo", Files.readAllBytes((audio ? video.audio : video.video).toPath()), 40);
    }

    /** Giga: the audio stream's URL for a catalog video whose key is the hex of its id encrypted as the app does. */
    private static void giga(HttpExchange exchange) throws IOException {
        Map<String, String> p = MusicSites.parameters(exchange);
        Video video = video(p.get("id"));
        String key;
        try {
            key = video == null ? null : Crypto.toHex(new Crypto().encrypt(video.id));
        } catch (Exception e) {
            throw new IOException(e);
        }
        if (key == null || !key.equals(p.get("key"))) {
            StubWebServer.send(exchange, 403, "text/plain", "");
            return;
        }
        StubWebServer.send(exchange, 200, "text/plain", "http://media.video.example/" + video.id + "/140");
    }

    /** The update: an APK with nothing in it (an empty archive). */
    private static void apk(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().endsWith(".apk")) {
            StubWebServer.send(exchange, 404, "text/plain", "not found");
            return;
        }
        byte[] emptyArchive = new byte[22];
        emptyArchive[0] = 'P';
        emptyArchive[1] = 'K';
        emptyArchive[2] = 5;
        emptyArchive[3] = 6;
        StubWebServer.send(exchange, 200, "application/vnd.android.package-archive", emptyArchive);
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
