/*
 * Stand-in for one online Japanese dictionary mirror (the five that wwwJDIC.java names), which
 * can't be reached from here. It answers what wwwJDIC.Search sends,
 * GET <path>?<dictionary code>ZU<search type><URL-encoded text>, from the EDICT-format file
 * edict-<dictionary code>.txt in its data folder: one entry a line, "WORD [READING] /sense/.../",
 * "(P)" marking a common word; a code without a file has no entries. Search types: J matches the
 * start of the word or the reading; E and P match those or a whole word of a sense; Q and R match
 * only a whole word, reading or sense; P and R keep only common entries. The matching lines come
 * back one a line in the <pre> block of an HTML page; with none there is no <pre> block.
 *
 * Run from the project's root: java stubs/DictionaryMirror.java PORT [DATA_FOLDER]
 * (PORT 0 takes a free one; DATA_FOLDER is stubs by default). It prints "listening on PORT".
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DictionaryMirror {

    private static final Pattern QUERY = Pattern.compile("[^?]*\\?(.)ZU(.)(.*)");

    public static void main(String[] args) throws IOException {
        Path dataFolder = Paths.get(args.length > 1 ? args[1] : "stubs");
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("listening on " + server.getLocalPort());
        while (true) {
            try (Socket socket = server.accept()) {
                answer(socket, dataFolder);
            } catch (IOException e) {
                System.err.println("DictionaryMirror: " + e);
            }
        }
    }

    private static void answer(Socket socket, Path dataFolder) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        // The target is everything between the method and the protocol version; the searched text
        // in it is percent-encoded.
        String requestLine = readLine(in);
        while (!readLine(in).isEmpty()) { }   // the headers are not needed
        int targetStart = requestLine.indexOf(' ') + 1;
        int targetEnd = requestLine.lastIndexOf(' ');
        Matcher query = QUERY.matcher(targetStart < targetEnd ? requestLine.substring(targetStart, targetEnd) : "");
        if (!query.matches()) {
            reply(socket, "400 Bad Request", "<html><body>Bad request</body></html>\n");
            return;
        }
        List<String> found = search(dataFolder.resolve("edict-" + query.group(1) + ".txt"), query.group(2).charAt(0), URLDecoder.decode(query.group(3), StandardCharsets.UTF_8).trim());
        String entries = found.isEmpty() ? "<p>No matches were found.</p>" : "<pre>\n" + String.join("\n", found) + "\n</pre>";
        reply(socket, "200 OK", "<html><body>\n" + entries + "\n</body></html>\n");
    }

    private static List<String> search(Path file, char type, String text) throws IOException {
        List<String> found = new ArrayList<>();
        if (text.isEmpty() || !Files.exists(file)) return found;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int firstSlash = line.indexOf('/');
            if (firstSlash == -1) continue;
            String head = line.substring(0, firstSlash);
            int readingStart = head.indexOf('[');
            String word = (readingStart == -1 ? head : head.substring(0, readingStart)).trim();
            String reading = readingStart == -1 ? "" : head.substring(readingStart + 1, head.indexOf(']'));
            List<String> senses = Arrays.asList(line.substring(firstSlash + 1).split("/"));
            boolean common = senses.contains("(P)");

            boolean exact = type == 'Q' || type == 'R';
            boolean matches = exact ? word.equals(text) || reading.equals(text) : word.startsWith(text) || reading.startsWith(text);
            if (type != 'J') {
                for (String sense : senses) {
                    // Tags such as "(n)" or "(2)" are not words of the sense.
                    String senseWords = sense.replaceAll("\\([^)]*\\)", " ").toLowerCase();
                    matches |= exact ? senseWords.trim().equals(text.toLowerCase())
                            : Arrays.asList(senseWords.split("[^\\p{L}\\p{N}]+")).contains(text.toLowerCase());
                }
                if ((type == 'P' || type == 'R') && !common) matches = false;
            }
            if (matches) found.add(line);
        }
        return found;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static void reply(Socket socket, String status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }
}
