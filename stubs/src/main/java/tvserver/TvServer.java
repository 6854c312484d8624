/*
 * Stand-in for the TV service that the TV client (002_part, MobileTVClient) talks to. It is not
 * that service: a small HTTP server on 127.0.0.1 that the client reaches through its JVM's
 * http.proxyHost/http.proxyPort, so the client's own URLs stay as they are; https URLs come through
 * https.proxyHost/https.proxyPort as a CONNECT tunnel, which it answers in TLS with a self-signed
 * certificate (made by keytool when its keystore is missing; the client trusts that keystore through
 * javax.net.ssl.trustStore and javax.net.ssl.trustStorePassword=tvserver). It answers version.do,
 * icons.do, terms.do, favourites.do and token.do in the client's message format
 * ("_KEY:|||VALUE|||", status digits in the mtv-status-code header), computed from the request
 * and a data file (tvdata.txt, format described there). It keeps the favourites that the client
 * saves. It plays and sells nothing: the stream address points nowhere, offers and the age check
 * are never granted, and a PIN channel opens only with the data file's PIN. It prints each request
 * with the status of its answer.
 *
 * Start: java -cp stubs/target/stubs-1.0.jar tvserver.TvServer [port] [data file]
 * (or -Dtvserver.port, -Dtvserver.data; -Dtvserver.favourites=FILE keeps the favourites in FILE;
 * -Dtvserver.keystore=FILE names the keystore, tvserver-keystore.p12 in the temp directory if not set).
 */
package tvserver;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public final class TvServer {
    /** Sizes of the channel icons: the big one for the grid and player, the small one for the guide. */
    private static final int BIG_WIDTH = 34, BIG_HEIGHT = 26, SMALL_WIDTH = 26, SMALL_HEIGHT = 18;
    /** Password of the keystore, which the client also reads as its trust store. */
    private static final char[] KEYSTORE_PASSWORD = "tvserver".toCharArray();

    /** Every data file line by its key, in file order. */
    private final Map<String, List<String>> data = new HashMap<>();
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    /** Favourite slot (0-8) to channel code. */
    private final Map<Integer, String> favourites = new TreeMap<>();
    private final File favouritesFile;
    private ServerSocket serverSocket;
    private SSLSocketFactory tls;
    private Thread acceptThread;

    /**
     * Reads the data file (null: the tvdata.txt shipped beside this class) and, when
     * favouritesFile names an existing file, the favourites saved in it.
     */
    public TvServer(String dataFile, String favouritesFile) throws IOException {
        try (InputStream in = dataFile != null ? new FileInputStream(dataFile) : TvServer.class.getResourceAsStream("tvdata.txt")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                int space = line.indexOf(' ');
                String key = space < 0 ? line : line.substring(0, space);
                data.computeIfAbsent(key, k -> new ArrayList<>()).add(space < 0 ? "" : line.substring(space + 1).trim());
            }
        }
        for (String line : all("channel")) {
            String[] fields = line.split(" +", 5);
            Channel channel = new Channel(fields[0], fields[1], fields[2], fields[3], fields[4]);
            channels.put(channel.code, channel);
        }
        this.favouritesFile = favouritesFile != null ? new File(favouritesFile) : null;
        if (this.favouritesFile != null && this.favouritesFile.exists()) {
            readFavourites(new String(Files.readAllBytes(this.favouritesFile.toPath()), StandardCharsets.UTF_8).trim());
        }
    }

    /**
     * Makes the keystore (-Dtvserver.keystore) with a self-signed certificate for the client's host
     * names when it is missing, listens on 127.0.0.1 at port (0: any free port) and returns the port.
     */
    public int start(int port) throws Exception {
        File keystore = new File(System.getProperty("tvserver.keystore", System.getProperty("java.io.tmpdir") + "/tvserver-keystore.p12"));
        if (!keystore.exists() && new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                keystore.getPath(), "-storetype", "PKCS12", "-storepass", new String(KEYSTORE_PASSWORD), "-alias", "tvserver", "-keyalg", "RSA",
                "-validity", "3650", "-dname", "CN=ptv.tvservice.example", "-ext", "san=dns:ptv.tvservice.example,dns:mobiletv.example")
                .inheritIO().start().waitFor() != 0) {
            throw new IOException("keytool could not make " + keystore);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptThread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread worker = new Thread(() -> serve(socket, "http"), "tvserver-request");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "tvserver");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("tvserver.port", "8765"));
        TvServer server = new TvServer(args.length > 1 ? args[1] : System.getProperty("tvserver.data"),
                System.getProperty("tvserver.favourites"));
        server.start(port);
        System.out.println("TV service stand-in on 127.0.0.1:" + port);
        server.acceptThread.join();
    }

    /**
     * Reads one request (the target may be an absolute URI, as a proxy receives it) and answers it.
     * A CONNECT opens a tunnel: its socket is wrapped in TLS and the request in it served as https.
     */
    private void serve(Socket socket, String scheme) {
        try (Socket s = socket) {
            s.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            if (requestLine[0].equals("CONNECT")) {
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                serve(tls.createSocket(s, null, true), "https");
                return;
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            for (int read = 0, n; read < body.length; read += n) {
                if ((n = in.read(body, read, body.length - read)) < 0) {
                    throw new IOException("request body cut short");
                }
            }
            String target = requestLine[1];
            int query = target.indexOf('?');
            String path = query < 0 ? target : target.substring(0, query);
            Map<String, String> params = new HashMap<>();
            if (query >= 0) {
                readForm(target.substring(query + 1), params);
            }
            readForm(new String(body, StandardCharsets.UTF_8), params);
            Reply reply;
            try {
                reply = answer(path.substring(path.lastIndexOf('/') + 1), params, headers.getOrDefault("user-agent", ""));
            } catch (IllegalArgumentException e) {
                reply = new Reply(400, null, e.toString().getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                reply = new Reply(500, null, e.toString().getBytes(StandardCharsets.UTF_8));
            }
            System.out.println(requestLine[0] + " " + (target.startsWith("/") ? scheme + "://" + headers.get("host") + target : target)
                    + " -> " + reply.code + " " + reply.status);
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(reply.code).append(reply.code == 200 ? " OK" : " Error").append("\r\n");
            if (reply.status != null) {
                head.append("mtv-status-code: ").append(reply.status).append("\r\n");
            }
            head.append("Content-Type: text/plain; charset=utf-8\r\nContent-Length: ").append(reply.body.length)
                    .append("\r\nConnection: close\r\n\r\n");
            OutputStream out = s.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // a broken request gets no answer; the client sees its connection fail
        }
    }

    private Reply answer(String name, Map<String, String> params, String userAgent) {
        switch (name) {
            case "version.do":
                return version(params, userAgent);
            case "icons.do":
                return icons(params);
            case "terms.do":
                return new Reply("0000", values("_CCN", one("terms-title"), "_CCB", String.join("\n", all("terms"))));
            case "favourites.do":
                return saveFavourites(params);
            case "token.do":
                return token(params);
            default:
                return new Reply(404, null, ("no such service: " + name).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Status digits: [0] 2 mandatory / 1 optional update / 0 none, from the client's version in
     * its User-Agent ("... PureTV-1.0.0-"); [1] 1 when the client's channel list version differs
     * and the list is sent, 0 when it may keep its stored one; [2] 1 with a notice after which
     * the client closes (_BS); [3] 1 with a notice it may close (_RS).
     */
    private Reply version(Map<String, String> params, String userAgent) {
        long clientListVersion = Long.parseLong(params.get("clVersion"));
        int agent = userAgent.indexOf("PureTV-");
        String clientVersion = agent < 0 ? "" : userAgent.substring(agent + 7).split("-")[0];
        int update = older(clientVersion, one("mandatory-version")) ? 2 : older(clientVersion, one("version")) ? 1 : 0;
        long listVersion = Long.parseLong(one("list-version"));
        int sendList = clientListVersion == listVersion ? 0 : 1;
        List<String> values = new ArrayList<>();
        if (update > 0) {
            Collections.addAll(values, "_UM", one("update-text"), "_URL", one("update-url"));
        }
        if (sendList == 1) {
            Collections.addAll(values, "_CL", channelList(), "_CLC", categoryLists(), "_CN", "|N|" + String.join("|", all("category")) + "|",
                    "_CLV", Long.toString(listVersion));
        }
        if (one("closing-notice") != null) {
            Collections.addAll(values, "_BS", one("closing-notice"));
        }
        if (one("notice") != null) {
            Collections.addAll(values, "_RS", one("notice"));
        }
        long now = System.currentTimeMillis();
        String mobileTime = params.get("mobileTime");
        Collections.addAll(values, "_FAV", favouriteList(), "_OFF", Long.toString(mobileTime == null ? 0 : now - Long.parseLong(mobileTime)),
                "_TZO", Integer.toString(TimeZone.getTimeZone(one("timezone")).getOffset(now)), "_EPG", guide());
        String status = "" + update + sendList + (one("closing-notice") != null ? 1 : 0) + (one("notice") != null ? 1 : 0);
        return new Reply(status, values(values.toArray(new String[0])));
    }

    /** Channels as "|C|code|name|icon|", joined with '#'. */
    private String channelList() {
        List<String> list = new ArrayList<>();
        for (Channel channel : channels.values()) {
            list.add("|C|" + channel.code + "|" + channel.name + "|" + channel.icon + "|");
        }
        return String.join("#", list);
    }

    /**
     * Groups as "|A|index|code|...|", joined with '#': 1 to 5 the data file's categories after
     * the favourites (0, which the client fills from _FAV), 6 every channel.
     */
    private String categoryLists() {
        List<String> groups = new ArrayList<>();
        for (int group = 1; group <= 6; group++) {
            StringBuilder list = new StringBuilder("|A|").append(group).append('|');
            for (Channel channel : channels.values()) {
                if (group == 6 || channel.categories.contains(Integer.toString(group))) {
                    list.append(channel.code).append('|');
                }
            }
            groups.add(list.toString());
        }
        return String.join("#", groups);
    }

    /**
     * Today's guide in the data file's time zone: "|C|code|P|id|start|end|title|0|" with a "|P|"
     * before each further programme; a programme ends when the next starts, the last at midnight.
     */
    private String guide() {
        ZoneId zone = TimeZone.getTimeZone(one("timezone")).toZoneId();
        LocalDate today = LocalDate.now(zone);
        Map<String, List<String[]>> byChannel = new LinkedHashMap<>();
        for (String line : all("epg")) {
            String[] fields = line.split(" +", 3);
            byChannel.computeIfAbsent(fields[0], k -> new ArrayList<>()).add(fields);
        }
        StringBuilder guide = new StringBuilder();
        for (Map.Entry<String, List<String[]>> channel : byChannel.entrySet()) {
            guide.append("|C|").append(channel.getKey());
            List<String[]> programmes = channel.getValue();
            for (int i = 0; i < programmes.size(); i++) {
                long start = today.atTime(LocalTime.parse(programmes.get(i)[1])).atZone(zone).toInstant().toEpochMilli();
                long end = i + 1 < programmes.size()
                        ? today.atTime(LocalTime.parse(programmes.get(i + 1)[1])).atZone(zone).toInstant().toEpochMilli()
                        : today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
                guide.append("|P|").append(channel.getKey()).append('-').append(i).append('|').append(start).append('|').append(end)
                        .append('|').append(programmes.get(i)[2]).append("|0|");
            }
        }
        return guide.toString();
    }

    /** icons.do?names=a,b: for each known icon "_IC_name" and "_IC_name_small" as ":|||length|" and PNG bytes. */
    private Reply icons(Map<String, String> params) {
        Map<String, Integer> colours = new HashMap<>();
        for (String line : all("icon")) {
            String[] fields = line.split(" +");
            colours.put(fields[0], (int) Long.parseLong(fields[1], 16));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String name : params.getOrDefault("names", "").split(",")) {
            Integer colour = colours.get(name);
            if (colour != null) {
                entry(body, "_IC_" + name, blankPng(BIG_WIDTH, BIG_HEIGHT, colour));
                entry(body, "_IC_" + name + "_small", blankPng(SMALL_WIDTH, SMALL_HEIGHT, colour));
            }
        }
        return new Reply("0000", body.toByteArray());
    }

    private static void entry(ByteArrayOutputStream body, String key, byte[] bytes) {
        byte[] head = (key + ":|||" + bytes.length + "|").getBytes(StandardCharsets.US_ASCII);
        body.write(head, 0, head.length);
        body.write(bytes, 0, bytes.length);
    }

    /**
     * favourites.do?_FAV=|F|pos|code|...: the client sends all its favourites; known channels on
     * slots 0-8 replace the kept ones.
     */
    private Reply saveFavourites(Map<String, String> params) {
        String list = params.get("_FAV");
        if (list == null) {
            throw new IllegalArgumentException("_FAV missing");
        }
        synchronized (favourites) {
            readFavourites(list);
            if (favouritesFile != null) {
                try {
                    Files.write(favouritesFile.toPath(), favouriteList().getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            return new Reply("0000", values("_FAV", favouriteList()));
        }
    }

    private void readFavourites(String list) {
        synchronized (favourites) {
            favourites.clear();
            for (String entry : list.split("\\|F\\|")) {
                String[] fields = entry.split("\\|");
                if (fields.length >= 2 && fields[0].matches("[0-8]") && channels.containsKey(fields[1])) {
                    favourites.put(Integer.valueOf(fields[0]), fields[1]);
                }
            }
        }
    }

    /** "|F|pos|code|" for each favourite, joined with '#'. */
    private String favouriteList() {
        synchronized (favourites) {
            List<String> list = new ArrayList<>();
            for (Map.Entry<Integer, String> favourite : favourites.entrySet()) {
                list.add("|F|" + favourite.getKey() + "|" + favourite.getValue() + "|");
            }
            return String.join("#", list);
        }
    }

    /**
     * token.do?ch=code, with id (and pin or the chosen offer pi) in the query or a POST body.
     * Status 0000 plays (_MSD stream address), 0001 lists the channel's offers, 0010 asks for
     * the PIN, 0020 asks for the age check; 0100 refuses (_RS) a wrong or empty PIN and every
     * order; 1000 (_BS) an unknown channel.
     */
    private Reply token(Map<String, String> params) {
        Channel channel = channels.get(params.get("ch"));
        if (channel == null) {
            return new Reply("1000", values("_BS", one("text-unknown-channel")));
        }
        switch (channel.access) {
            case "pin":
                String pin = params.get("pin");
                if (pin == null) {
                    return new Reply("0010", values("_AVS", one("text-pin")));
                }
                if (pin.isEmpty() || !pin.equals(one("pin"))) {
                    return new Reply("0100", values("_RS", one("text-wrong-pin")));
                }
                break;
            case "offer":
                if (params.get("pi") != null) {
                    return new Reply("0100", values("_RS", one("text-order")));
                }
                StringBuilder offers = new StringBuilder();
                for (String line : all("offer")) {
                    if (line.startsWith(channel.code + " ")) {
                        offers.append("|O|").append(line.substring(channel.code.length() + 1).trim());
                    }
                }
                return new Reply("0001", values("_ER", offers.toString(), "_CH", one("offer-header"), "_CF", one("offer-hint"),
                        "_CIN", one("offer-info-title"), "_CIB", one("offer-info"), "_ERM", one("offer-footer")));
            case "age":
                return new Reply("0020", values("_AVS", one("text-age")));
            default:
                break;
        }
        return new Reply("0000", values("_MSD", one("stream-url") + channel.code));
    }

    /** Key/value pairs as "_KEY:|||VALUE|||", one a line; pairs whose value is null are left out. */
    private static byte[] values(String... pairs) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                body.append(pairs[i]).append(":|||").append(pairs[i + 1]).append("|||\n");
            }
        }
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** True when version a is below b, compared number by number ("1.0.9" below "1.1"); a part that is no number counts 0. */
    private static boolean older(String a, String b) {
        String[] x = a.split("\\."), y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return p < q;
            }
        }
        return false;
    }

    private static long number(String part) {
        return part.matches("\\d{1,18}") ? Long.parseLong(part) : 0;
    }

    private String one(String key) {
        List<String> values = data.get(key);
        return values == null ? null : values.get(values.size() - 1);
    }

    private List<String> all(String key) {
        return data.getOrDefault(key, Collections.emptyList());
    }

    private static void readForm(String form, Map<String, String> params) throws UnsupportedEncodingException {
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) {
                throw new IOException("request cut short");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** A width x height RGBA PNG of one ARGB colour: the stand-in's channel icons. */
    static byte[] blankPng(int width, int height, int argb) {
        byte[] pixels = new byte[(width * 4 + 1) * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int at = y * (width * 4 + 1) + 1 + x * 4;
                pixels[at] = (byte) (argb >> 16);
                pixels[at + 1] = (byte) (argb >> 8);
                pixels[at + 2] = (byte) argb;
                pixels[at + 3] = (byte) (argb >>> 24);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(pixels);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream fields = new DataOutputStream(header);
            fields.writeInt(width);
            fields.writeInt(height);
            fields.write(new byte[] {8, 6, 0, 0, 0});
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", compressed.toByteArray());
            chunk(png, "IEND", new byte[0]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] content) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(content);
        out.writeInt(content.length);
        out.write(name);
        out.write(content);
        out.writeInt((int) crc.getValue());
    }

    /** One "channel" line: code, icon name, access (free, pin, offer, age), categories ("1,3" or "-"), name. */
    private static final class Channel {
        final String code, icon, access, name;
        final List<String> categories = new ArrayList<>();

        Channel(String code, String icon, String access, String categories, String name) {
            this.code = code;
            this.icon = icon;
            this.access = access;
            this.name = name;
            Collections.addAll(this.categories, categories.split(","));
        }
    }

    private static final class Reply {
        final int code;
        final String status;
        final byte[] body;

        Reply(int code, String status, byte[] body) {
            this.code = code;
            this.status = status;
            this.body = body;
        }

        Reply(String status, byte[] body) {
            this(200, status, body);
        }
    }
}
