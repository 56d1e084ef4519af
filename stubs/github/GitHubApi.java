/*
 * Stand-in for the part of GitHub's REST API that the egit GitHub client calls for Minergy
 * (GitHub itself cannot be reached from here). It serves the git repositories found under a folder,
 * as <folder>/<owner>/<name>, on loopback:
 *   GET /api/v3/repositories?since=N                 repositories with an id above N, a page at a time
 *   GET /api/v3/repos/<owner>/<name>/languages       bytes per language of the repository's files
 * Ids follow the sorted order of owner/name; html_url is the repository's path, so git clone works.
 * Start: java stubs/github/GitHubApi.java <folder> <port>, then -Dminergy.github.url=http://127.0.0.1:<port>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GitHubApi {
    static final Map<String, String> LANGUAGES = Map.of("java", "Java", "py", "Python", "js", "JavaScript",
            "c", "C", "cpp", "C++", "go", "Go", "rb", "Ruby", "php", "PHP");
    static final Pattern LANGUAGES_PATH = Pattern.compile("/api/v3/repos/([^/]+)/([^/]+)/languages");
    static final int PAGE_SIZE = 100;

    static File folder;

    public static void main(String[] args) throws IOException {
        folder = new File(args[0]).getAbsoluteFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", GitHubApi::handle);
        server.start();
        System.out.println("GitHub API stand-in on port " + args[1] + " for " + folder);
    }

    /** The repositories under the folder, owner/name in sorted order: the id of each is its place, from 1. */
    static List<File> repositories() {
        List<File> res = new ArrayList<>();
        for (File owner : sorted(folder.listFiles(File::isDirectory))) {
            for (File repo : sorted(owner.listFiles(File::isDirectory))) {
                if (new File(repo, ".git").exists()) {
                    res.add(repo);
                }
            }
        }
        return res;
    }

    static File[] sorted(File[] files) {
        java.util.Arrays.sort(files);
        return files;
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new TreeMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String param : raw == null ? new String[0] : raw.split("&")) {
            String[] pair = param.split("=", 2);
            query.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        Matcher languages = LANGUAGES_PATH.matcher(path);
        if (path.equals("/api/v3/repositories")) {
            listRepositories(exchange, Long.parseLong(query.getOrDefault("since", "0")),
                    Integer.parseInt(query.getOrDefault("per_page", "" + PAGE_SIZE)),
                    Integer.parseInt(query.getOrDefault("page", "1")));
        } else if (languages.matches() && new File(new File(folder, languages.group(1)), languages.group(2) + "/.git").exists()) {
            Map<String, Long> bytes = new TreeMap<>();
            countLanguages(new File(new File(folder, languages.group(1)), languages.group(2)), bytes);
            StringBuilder json = new StringBuilder("{");
            for (Map.Entry<String, Long> entry : bytes.entrySet()) {
                json.append(json.length() > 1 ? "," : "").append(string(entry.getKey())).append(':').append(entry.getValue());
            }
            send(exchange, 200, json.append('}').toString());
        } else {
            send(exchange, 404, "{\"message\":\"Not Found\"}");
        }
    }

    /** The client pages on with the Link rel="next" URL, and reads its page number from it. */
    static void listRepositories(HttpExchange exchange, long since, int pageSize, int page) throws IOException {
        List<File> repositories = repositories();
        StringBuilder json = new StringBuilder("[");
        int count = 0;
        long id = since;
        while (id < repositories.size() && count < pageSize) {
            File repo = repositories.get((int) id++);
            // Each item carries only id, name, owner login and html_url, whereas GitHub's
            // repository list gives full repository objects with many more fields.
            json.append(count++ > 0 ? "," : "").append("{\"id\":").append(id)
                .append(",\"name\":").append(string(repo.getName()))
                .append(",\"owner\":{\"login\":").append(string(repo.getParentFile().getName())).append('}')
                .append(",\"html_url\":").append(string(repo.getPath())).append('}');
        }
        if (id < repositories.size()) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            exchange.getResponseHeaders().add("Link", "<http://" + host + "/api/v3/repositories?since=" + id
                    + "&page=" + (page + 1) + ">; rel=\"next\"");
        }
        send(exchange, 200, json.append(']').toString());
    }

    static void countLanguages(File dir, Map<String, Long> bytes) {
        for (File file : dir.listFiles()) {
            String name = file.getName();
            if (file.isDirectory() && !name.equals(".git")) {
                countLanguages(file, bytes);
            } else if (file.isFile() && LANGUAGES.containsKey(name.substring(name.lastIndexOf('.') + 1))) {
                bytes.merge(LANGUAGES.get(name.substring(name.lastIndexOf('.') + 1)), file.length(), Long::sum);
            }
        }
    }

    static String string(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
