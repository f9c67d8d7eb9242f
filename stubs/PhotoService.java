/*
 * PhotoService: a stand-in for the app's photo service (the hosts api.photoapp.example and
 * api.photos.example), written for running and testing the app on this machine. JDK only.
 * It listens on 127.0.0.1 port 80, starts with no accounts and no photos, keeps them in memory
 * while it runs and its images as PNG files in a temporary folder. Every answer is computed from
 * the request, as the XML that the app's xml/ classes read; an error is data "error" whose value
 * is the name of the app's string that says what went wrong. The social networks are not rebuilt:
 * PhotoPublishAction only records the networks asked for.
 *   javac -d target/stubs stubs/PhotoService.java && java -cp target/stubs PhotoService
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class PhotoService {
    static final String IMAGES_URL = "http://api.photos.example/images/";
    static final int THUMB = 150;
    static final String[] FILTERS = {"None", "Black and white", "Sepia", "Negative"};

    static class Account {
        String uid, login, password, email;
        int options;
        List<Photo> photos = new ArrayList<>();
    }

    static class Photo {
        String id, image150, image600, image2400, comment = "";
        String lat, lng;
    }

    static final Map<String, Account> accounts = new HashMap<>();
    static File dir;
    static int counter;

    public static void main(String[] args) throws IOException {
        dir = Files.createTempDirectory("photoservice").toFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("PhotoService listening on 127.0.0.1:80, images in " + dir);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/images/")) {
            File file = new File(dir, path.substring(8));
            if (file.getParentFile().equals(dir) && file.isFile()) {
                send(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
            return;
        }
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String answer = path.equals("/AccountLoginAction.ashx") ? login(q)
                : path.equals("/AccountRegisterAction.ashx") ? register(q)
                : answerFor(path, q, ex);
        if (answer == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            send(ex, 200, "text/xml; charset=utf-8", ("<response>" + answer + "</response>").getBytes(StandardCharsets.UTF_8));
        }
    }

    static synchronized String answerFor(String path, Map<String, String> q, HttpExchange ex) throws IOException {
        Account account = accounts.get(q.get("uid"));
        if (account == null) {
            return error("login_error_incorrect");
        }
        Photo photo = null;
        for (Photo p : account.photos) {
            if (p.id.equals(q.get("pid"))) {
                photo = p;
            }
        }
        if (q.containsKey("pid") && photo == null) {
            return error("Photo not found");
        }
        switch (path) {
            case "/PhotoGalleryAction.ashx":
                StringBuilder gallery = new StringBuilder();
                for (Photo p : account.photos) {
                    gallery.append(String.format("<photo id=\"%s\" image150Path=\"%s\" image600Path=\"%s\" image2400Path=\"%s\" comment=\"%s\"/>",
                            p.id, IMAGES_URL + p.image150, IMAGES_URL + p.image600, IMAGES_URL + p.image2400,
                            URLEncoder.encode(p.comment, StandardCharsets.UTF_8)));
                }
                return gallery.toString();
            case "/PhotoUploadAction.ashx":
                if (photo != null) {
                    return uploaded(photo.image2400, photo.image600);
                }
                BufferedImage upload = null;
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (ex.getRequestMethod().equals("POST") && type != null && type.contains("boundary=")) {
                    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
                    int part = body.indexOf("name=\"photo\"");
                    int start = body.indexOf("\r\n\r\n", part) + 4;
                    int end = body.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start);
                    if (part >= 0 && end > start) {
                        upload = ImageIO.read(new ByteArrayInputStream(body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1)));
                    }
                }
                if (upload == null || upload.getWidth() < THUMB || upload.getHeight() < THUMB) {
                    return error("upload_error_imagesize");
                }
                return uploaded(store(upload), store(fit(upload, 600)));
            case "/PhotoPreviewAction.ashx":
            case "/PhotoFilterAction.ashx":
                String original = photo != null ? photo.image2400 : imageName(q.get("iurl"));
                BufferedImage thumb = square(edit(original, q));
                if (thumb == null) {
                    return error("upload_error_imagesize");
                }
                BufferedImage strip = new BufferedImage(THUMB * FILTERS.length, THUMB, BufferedImage.TYPE_INT_RGB);
                for (int i = 0; i < FILTERS.length; i++) {
                    strip.createGraphics().drawImage(filter(thumb, i), THUMB * i, 0, null);
                }
                return data("original", IMAGES_URL + original) + data("filter", IMAGES_URL + store(strip))
                        + String.format("<group id=\"1\" name=\"Original\"><filter id=\"0\" name=\"%s\"/></group>", FILTERS[0])
                        + String.format("<group id=\"2\" name=\"Colour\"><filter id=\"1\" name=\"%s\"/><filter id=\"2\" name=\"%s\"/><filter id=\"3\" name=\"%s\"/></group>",
                        FILTERS[1], FILTERS[2], FILTERS[3]);
            case "/PhotoTransformAction.ashx":
                int fid = number(q.get("fid"), -1);
                BufferedImage result = edit(photo != null ? photo.image2400 : imageName(q.get("iurl")), q);
                if (result == null || fid < 0 || fid >= FILTERS.length) {
                    return error(result == null ? "upload_error_imagesize" : "Unknown filter");
                }
                result = filter(result, fid);
                if (photo == null) {
                    photo = new Photo();
                    photo.id = String.valueOf(++counter);
                    photo.lat = q.get("lat");
                    photo.lng = q.get("lng");
                    account.photos.add(0, photo);
                }
                photo.image2400 = store(fit(result, 2400));
                photo.image600 = store(fit(result, 600));
                photo.image150 = store(square(result));
                return data("pid", photo.id);
            case "/PhotoCommentAction.ashx":
                if (photo == null) {
                    return error("Photo not found");
                }
                photo.comment = q.getOrDefault("cmt", "");
                return "";
            case "/PhotoDeleteAction.ashx":
                if (photo == null) {
                    return error("Photo not found");
                }
                account.photos.remove(photo);
                for (String name : new String[]{photo.image150, photo.image600, photo.image2400}) {
                    new File(dir, name).delete();
                }
                return "";
            case "/PhotoPublishAction.ashx":
                if (photo == null) {
                    return error("Photo not found");
                }
                account.options = number(q.get("opt"), 0);
                return data("opt", String.valueOf(account.options));
            default:
                return null;
        }
    }

    static synchronized String login(Map<String, String> q) {
        for (Account a : accounts.values()) {
            if (a.login.equals(q.get("lgn")) && a.password.equals(q.get("psw"))) {
                return data("uid", a.uid) + data("options", String.valueOf(a.options));
            }
        }
        return error("login_error_incorrect");
    }

    static synchronized String register(Map<String, String> q) {
        String login = q.getOrDefault("lgn", ""), password = q.getOrDefault("psw", ""), email = q.getOrDefault("eml", "");
        if (login.length() < 3 || login.length() > 20) {
            return error("register_error_loginlength");
        }
        if (password.length() < 4 || password.length() > 20) {
            return error("register_error_passwordlength");
        }
        if (!(login + password).matches("[A-Za-z0-9]+")) {
            return error("register_error_latinletters");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return error("register_error_emailincorrect");
        }
        for (Account a : accounts.values()) {
            if (a.login.equalsIgnoreCase(login)) {
                return error("register_error_loginalreadyused");
            }
            if (a.email.equalsIgnoreCase(email)) {
                return error("register_error_emailalreadyused");
            }
        }
        Account a = new Account();
        a.uid = String.valueOf(++counter);
        a.login = login;
        a.password = password;
        a.email = email;
        accounts.put(a.uid, a);
        return data("uid", a.uid);
    }

    static String uploaded(String original, String preview) throws IOException {
        BufferedImage o = ImageIO.read(new File(dir, original)), p = ImageIO.read(new File(dir, preview));
        return String.format("<photo id=\"original\" imagePath=\"%s\" width=\"%d\" height=\"%d\"/>", IMAGES_URL + original, o.getWidth(), o.getHeight())
                + String.format("<photo id=\"preview\" imagePath=\"%s\" width=\"%d\" height=\"%d\"/>", IMAGES_URL + preview, p.getWidth(), p.getHeight());
    }

    /** The stored image, turned clockwise by ra degrees, then cut to cx, cy, cw, ch in the turned image's pixels. */
    static BufferedImage edit(String name, Map<String, String> q) throws IOException {
        File file = new File(dir, name == null ? "" : name);
        BufferedImage img = file.isFile() ? ImageIO.read(file) : null;
        if (img == null) {
            return null;
        }
        for (int turns = ((number(q.get("ra"), 0) / 90) % 4 + 4) % 4; turns > 0; turns--) {
            BufferedImage turned = new BufferedImage(img.getHeight(), img.getWidth(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    turned.setRGB(img.getHeight() - 1 - y, x, img.getRGB(x, y));
                }
            }
            img = turned;
        }
        int x = Math.max(0, number(q.get("cx"), 0)), y = Math.max(0, number(q.get("cy"), 0));
        int w = Math.min(img.getWidth() - x, number(q.get("cw"), img.getWidth()));
        int h = Math.min(img.getHeight() - y, number(q.get("ch"), img.getHeight()));
        return w > 0 && h > 0 ? img.getSubimage(x, y, w, h) : img;
    }

    static BufferedImage filter(BufferedImage img, int id) {
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int c = img.getRGB(x, y), r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                int grey = (r * 299 + g * 587 + b * 114) / 1000;
                int[] rgb = id == 1 ? new int[]{grey, grey, grey}
                        : id == 2 ? new int[]{(r * 393 + g * 769 + b * 189) / 1000, (r * 349 + g * 686 + b * 168) / 1000, (r * 272 + g * 534 + b * 131) / 1000}
                        : id == 3 ? new int[]{255 - r, 255 - g, 255 - b}
                        : new int[]{r, g, b};
                out.setRGB(x, y, Math.min(255, rgb[0]) << 16 | Math.min(255, rgb[1]) << 8 | Math.min(255, rgb[2]));
            }
        }
        return out;
    }

    /** The image made smaller, if it must be, so that its longer side is at most max. */
    static BufferedImage fit(BufferedImage img, int max) {
        double scale = Math.min(1.0, (double) max / Math.max(img.getWidth(), img.getHeight()));
        return scaled(img, (int) Math.round(img.getWidth() * scale), (int) Math.round(img.getHeight() * scale));
    }

    /** The middle square of the image, as a THUMB x THUMB thumbnail. */
    static BufferedImage square(BufferedImage img) {
        if (img == null) {
            return null;
        }
        int side = Math.min(img.getWidth(), img.getHeight());
        return scaled(img.getSubimage((img.getWidth() - side) / 2, (img.getHeight() - side) / 2, side, side), THUMB, THUMB);
    }

    static BufferedImage scaled(BufferedImage img, int w, int h) {
        BufferedImage out = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, out.getWidth(), out.getHeight(), null);
        g.dispose();
        return out;
    }

    /** Stores the image under a new name, so that every change gets a new URL. */
    static String store(BufferedImage img) throws IOException {
        String name = "img" + (++counter) + ".png";
        ImageIO.write(img, "png", new File(dir, name));
        return name;
    }

    static String imageName(String url) {
        return url != null && url.startsWith(IMAGES_URL) ? url.substring(IMAGES_URL.length()) : null;
    }

    static int number(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    static String error(String name) {
        return data("error", name);
    }

    static String data(String code, String value) {
        return "<data code=\"" + code + "\" value=\"" + value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"/>";
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
