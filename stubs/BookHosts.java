// Stand-in for Project Gutenberg (www.gutenberg.org), answered inside the NamedHosts process
// (NamedHosts.main adds it): a book's plain text at each of the addresses the program tries
// (/cache/epub/N/pgN.txt, /files/N/N-0.txt, /ebooks/N.txt.utf-8), read from the folder's
// books/N.txt. It has no books of its own: a plain-text book put there under its number is served.
import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookHosts {
    static final Pattern BOOK = Pattern.compile("/(?:cache/epub/\\d+/pg|files/\\d+/|ebooks/)(\\d+)(?:-0)?\\.txt(?:\\.utf-8)?");

    static void add(Map<String, NamedHosts.Host> hosts) {
        hosts.put("www.gutenberg.org", BookHosts::book);
    }

    static void book(HttpExchange x, String path, Map<String, String> q, String body) throws Exception {
        Matcher m = BOOK.matcher(path);
        File book = m.matches() ? new File(new File(NamedHosts.folder, "books"), m.group(1) + ".txt") : null;
        if (book == null || !book.isFile()) NamedHosts.reply(x, 404, NamedHosts.error("No such book here."));
        else NamedHosts.reply(x, 200, Files.readAllBytes(book.toPath()), "text/plain; charset=utf-8");
    }
}
