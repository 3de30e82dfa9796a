/*
 * Stand-in for the music sites that Tiny Music searches and downloads from, and for its chart
 * feeds (servers, not app). Each is registered on StubWebServer under its host and answers from
 * the catalog in stubs/catalog/songs.tsv: a search lists the catalog songs that carry the query's
 * words and that the site carries, in the page format its provider reads; the songs' audio files
 * are sent in paced pieces, as a network sends them.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MusicSites {
    private static final Pattern ID = Pattern.compile("/(\\d+)(\\.\\w+)?$");
    private static final int BEEMP3S_PAGE_SIZE = 2;

    /** One catalog song. */
    static final class Song {
        int id;
        String title;
        String artist;
        String album;
        String bitrate;
        String length;
        List<String> sources;
        File audio;

        String size() {
            return String.format(Locale.US, "%.2f MB", audio.length() / (1024.0 * 1024.0));
        }
    }

    private static List<Song> catalog;

    private MusicSites() {
    }

    /** Starts the web server and registers every music site and the feeds on it. */
    public static void start() throws Exception {
        catalog = load(new File("stubs/catalog/songs.tsv"));
        StubWebServer.start();
        StubWebServer.register("feeds.example", MusicSites::feeds);
        StubWebServer.register("freemusicarchive.org", exchange -> site(exchange, "fma"));
        StubWebServer.register("vkmp3.org", exchange -> site(exchange, "vk"));
        StubWebServer.register("mp3clan.com", exchange -> site(exchange, "mp3clan"));
        StubWebServer.register("mp3skulls.to", exchange -> site(exchange, "mp3skull"));
        StubWebServer.register("db.mp3.direct", exchange -> site(exchange, "mp3direct"));
        StubWebServer.register("beemp3s.org", exchange -> site(exchange, "beemp3s"));
        StubWebServer.register("mp3monkey.net", exchange -> site(exchange, "mp3monkey"));
        StubWebServer.register("mp3free.example", exchange -> site(exchange, "mp3free"));
    }

    /** A catalog file's rows, split at tabs; comment and blank lines are skipped. */
    static List<String[]> rows(File file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    static List<Song> load(File file) throws IOException {
        List<Song> songs = new ArrayList<>();
        for (String[] f : rows(file)) {
            Song song = new Song();
            song.id = Integer.parseInt(f[0]);
            song.title = f[1];
            song.artist = f[2];
            song.album = f[3];
            song.bitrate = f[4];
            song.length = f[5];
            song.sources = Arrays.asList(f[6].split(","));
            song.audio = new File(file.getParentFile(), f[7]);
            songs.add(song);
        }
        return songs;
    }

    /** The catalog songs that a source carries and whose title, artist and album hold every word of the query. */
    static List<Song> search(String source, String query) {
        List<Song> found = new ArrayList<>();
        for (Song song : catalog) {
            List<String> text = words(song.title + " " + song.artist + " " + song.album);
            boolean all = song.sources.contains("*") || song.sources.contains(source);
            int counted = 0;
            for (String word : words(query == null ? "" : query)) {
                counted++;
                all &= text.contains(word);
            }
            if (all && counted > 0) {
                found.add(song);
            }
        }
        return found;
    }

    static List<String> words(String text) {
        List<String> words = new ArrayList<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }

    static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String form = "POST".equals(exchange.getRequestMethod()) ? StubWebServer.requestBody(exchange) : null;
        for (String part : ((query == null ? "" : query) + "&" + (form == null ? "" : form)).split("&")) {
            int equals = part.indexOf('=');
            if (equals > 0) {
                parameters.put(URLDecoder.decode(part.substring(0, equals), "UTF-8"), URLDecoder.decode(part.substring(equals + 1), "UTF-8"));
            }
        }
        return parameters;
    }

    private static Song song(String path) {
        Matcher m = ID.matcher(path);
        if (m.find()) {
            for (Song song : catalog) {
                if (song.id == Integer.parseInt(m.group(1))) {
                    return song;
                }
            }
        }
        return null;
    }

    private static void site(HttpExchange exchange, String source) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> p = parameters(exchange);
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String secure = "https://" + exchange.getRequestHeaders().getFirst("Host");
        StringBuilder page = new StringBuilder("<html><body>");
        if (path.startsWith("/files/") || path.startsWith("/download/start/")) {
            audio(exchange, song(path));
            return;
        }
        switch (source + " " + path) {
            case "fma /search/":
                for (Song s : search(source, p.get("quicksearch"))) {
                    page.append("<div class=\"play-item\"><span class=\"ptxt-artist\"><a href=\"/artist\">").append(s.artist)
                            .append("</a></span><span class=\"ptxt-track\"><a href=\"/track\">").append(s.title)
                            .append("</a></span><span class=\"ptxt-album\"><a href=\"/album\">").append(s.album)
                            .append("</a></span><div class=\"playicn\"><a href=\"").append(host).append("/files/").append(s.id).append(".wav\">play</a></div></div>\n");
                }
                break;
            case "mp3clan /mp3_source.php":
                for (Song s : search(source, p.get("ser"))) {
                    page.append("<ul class=\"mp3list-table\"><li><a href=\"").append(host).append("/files/").append(s.id)
                            .append(".wav\" id=\"playbtn\">play</a><div class=\"unselectable\">").append(s.artist).append("-").append(s.title)
                            .append("</div><div class=\"mp3list-bitrate\">").append(s.bitrate).append("<br>").append(s.length).append("</div></li></ul>\n");
                }
                break;
            case "mp3skull /search/4shared":
                page = new StringBuilder("[");
                for (Song s : search(source, p.get("q"))) {
                    page.append(page.length() > 1 ? "," : "").append("{\"title\":\"").append(s.artist).append(" - ").append(s.title)
                            .append("\",\"size\":\"").append(s.size()).append("\",\"duration\":\"").append(s.length).append("\",\"bpm\":\"").append(s.bitrate)
                            .append("\",\"b64\":\"").append(Base64.getEncoder().encodeToString(String.valueOf(s.id).getBytes(StandardCharsets.UTF_8))).append("\"}");
                }
                StubWebServer.send(exchange, 200, "application/json", page.append("]").toString());
                return;
            case "mp3skull /download/4shared":
                audio(exchange, song("/" + new String(Base64.getDecoder().decode(p.get("d")), StandardCharsets.UTF_8)));
                return;
            case "mp3direct /api/search_api.cgi":
                page = new StringBuilder(p.get("jsoncallback") + "({\"results\":[");
                String separator = "";
                for (Song s : search(source, p.get("qry"))) {
                    page.append(separator).append("{\"title\":\"").append(s.title).append("\",\"artist\":\"").append(s.artist)
                            .append("\",\"size\":\"").append(s.audio.length()).append("\",\"url\":\"").append(secure).append("/track/").append(s.id).append("\"}");
                    separator = ",";
                }
                StubWebServer.send(exchange, 200, "application/javascript", page.append("]})").toString());
                return;
            case "mp3direct /api/data_api_new.cgi":
                Song track = song(unXorHex(p.get("id"), "new"));
                StubWebServer.send(exchange, track == null ? 404 : 200, "application/javascript", p.get("jsoncallback") + "({\"song\":{\"url\":\""
                        + (track == null ? "" : secure + "/files/" + track.id + ".wav") + "\"}})");
                return;
            case "beemp3s /search":
                List<Song> found = search(source, p.get("query"));
                int pageNumber = Integer.parseInt(p.getOrDefault("page", "1"));
                for (int i = (pageNumber - 1) * BEEMP3S_PAGE_SIZE; i < Math.min(found.size(), pageNumber * BEEMP3S_PAGE_SIZE); i++) {
                    Song s = found.get(i);
                    page.append("<div class=\"item\"><a class=\"title\" href=\"").append(host).append("/song/").append(s.id)
                            .append("\"><span class=\"font-blur\">").append(s.title).append("</span></a><div class=\"font-bold-blue\">by <span>").append(s.artist)
                            .append("</span></div><div>Duration: <span>").append(s.length).append("</span></div><div>Bitrate: <span>").append(s.bitrate)
                            .append("</span></div><div>Domain: beemp3s.org</div></div>\n");
                }
                for (int n = 1; n <= (found.size() + BEEMP3S_PAGE_SIZE - 1) / BEEMP3S_PAGE_SIZE; n++) {
                    page.append("<a href=\"/search?query=").append(p.get("query")).append("&amp;field=all&amp;page=").append(n).append("\">").append(n).append("</a>\n");
                }
                break;
            case "mp3free /search":
                for (Song s : search(source, p.get("q"))) {
                    page.append("<li class=\"track\"><span class=\"title\">").append(s.title).append("</span><span class=\"artist\">").append(s.artist)
                            .append("</span><span class=\"duration\">").append(s.length).append("</span><a href=\"").append(host).append("/files/").append(s.id).append(".mp3\">mp3</a></li>\n");
                }
                break;
            default:
                if (source.equals("beemp3s") && path.startsWith("/song/") && song(path) != null) {
                    page.append("<meta property=\"og:audio\" content=\"").append(host).append("/files/").append(song(path).id).append(".wav\">");
                } else if (source.equals("vk") && path.startsWith("/mp3/")) {
                    for (Song s : search(source, p.get("search"))) {
                        page.append("<div class=\"mp3\"><span class=\"artist\">").append(s.artist).append("</span> - <span class=\"song\">").append(s.title)
                                .append("</span><span class=\"bitrate\">").append(s.bitrate).append("</span><span class=\"size\">").append(s.size())
                                .append("</span><a class=\"download_btn\" href=\"/download/").append(s.id).append(".html\">Download</a><span class=\"drn\">")
                                .append(s.length).append("</span></div>\n");
                    }
                } else if (source.equals("mp3monkey") && path.startsWith("/mp3/") && path.endsWith(".html")) {
                    for (Song s : search(source, path.substring(5, path.length() - 5))) {
                        page.append("<div class=\"toggle\"><span id=\"xftitle\">").append(s.artist).append(" - ").append(s.title)
                                .append("</span><span class=\"floatRight\">").append(s.length).append("</span><span id=\"norber").append(s.id).append("\">")
                                .append(host).append("/files/").append(s.id).append(".wav</span><h4>").append(s.title).append("</h4></div>\n");
                    }
                } else {
                    StubWebServer.send(exchange, 404, "text/html", "<html>not found</html>");
                    return;
                }
        }
        StubWebServer.send(exchange, 200, "text/html", page.append("</body></html>").toString());
    }

    /** Undoes the hex of each character XORed with the repeating key, as the mp3.direct API reads its ids. */
    static String unXorHex(String hex, String key) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            text.append((char) (Integer.parseInt(hex.substring(i, i + 2), 16) ^ key.charAt((i / 2) % key.length())));
        }
        return text.toString();
    }

    /** Sends a song's audio file in 1 KB pieces, 30 ms apart. */
    static void audio(HttpExchange exchange, Song song) throws IOException {
        if (song == null) {
            StubWebServer.send(exchange, 404, "text/html", "<html>not found</html>");
            return;
        }
        // Pieces of 1024 bytes with a 30 ms pause after each give a fixed rate of at most about 34
        // KB/s, whatever a real server and link would give.
        StubWebServer.sendPaced(exchange, "audio/wav", Files.readAllBytes(song.audio.toPath()), 30);
    }

    /** The chart feeds: a list of feeds, the top songs as RSS, the albums as Atom and an RSS feed per artist. */
    private static void feeds(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, List<Song>> artists = new LinkedHashMap<>();
        for (Song s : catalog) {
            artists.computeIfAbsent(s.artist, a -> new ArrayList<>()).add(s);
        }
        List<String> names = new ArrayList<>(artists.keySet());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        if (path.equals("/apps/tinytunes/feeds.xml")) {
            xml.append("<feeds>\n").append(feed(1, "Top Songs", "/charts/top-songs.rss")).append(feed(2, "New Albums", "/charts/new-albums.atom"));
            for (int i = 0; i < names.size(); i++) {
                xml.append(feed(3 + i, names.get(i), "/charts/artist/" + (i + 1) + ".rss"));
            }
            xml.append("</feeds>\n");
        } else if (path.equals("/charts/top-songs.rss") || path.matches("/charts/artist/\\d+\\.rss")) {
            List<Song> songs = path.startsWith("/charts/artist/") ? artists.get(names.get(Integer.parseInt(path.replaceAll("\\D", "")) - 1)) : catalog;
            xml.append("<rss version=\"2.0\"><channel><title>Charts</title>\n");
            for (int i = 0; i < songs.size(); i++) {
                Song s = songs.get(i);
                xml.append("<item><title>").append(i + 1).append(":").append(s.title).append(" - ").append(s.artist).append("</title><album>")
                        .append(s.album).append("</album></item>\n");
            }
            xml.append("</channel></rss>\n");
        } else if (path.equals("/charts/new-albums.atom")) {
            xml.append("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>New Albums</title>\n");
            List<String> albums = new ArrayList<>();
            for (Song s : catalog) {
                if (!albums.contains(s.album)) {
                    albums.add(s.album);
                    xml.append("<entry><title>").append(s.album).append(" - ").append(s.artist).append("</title><author><name>").append(s.album)
                            .append("</name></author></entry>\n");
                }
            }
            xml.append("</feed>\n");
        } else {
            StubWebServer.send(exchange, 404, "text/plain", "not found");
            return;
        }
        StubWebServer.send(exchange, 200, "application/xml", xml.toString());
    }

    private static String feed(int id, String title, String path) {
        return "<feed><id>" + id + "</id><title>" + title + "</title><url>http://feeds.example" + path + "</url></feed>\n";
    }
}
