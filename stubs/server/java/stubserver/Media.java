// Stand-in for the app's backend server, used by tests and the start command: stores uploaded
// files and serves them back by URL, and draws the plain placeholder pictures it serves
// (snapshots, banners, coupons, VIP pages).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Media {
    /** Path prefixes answered with a generated placeholder picture. */
    static final String[] PICTURES = {"/banners/", "/snapshots/", "/coupons/", "/vippage/", "/messages/"};

    private final StubServer srv;
    private final Map<String, StubServer.Upload> files = new LinkedHashMap<>();
    private int next = 1;

    Media(StubServer srv) { this.srv = srv; }

    /** Keeps an upload and returns its absolute URL on the server. */
    String store(String kind, StubServer.Upload u) {
        String name = u.filename == null ? "file" : u.filename.replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.isEmpty()) name = "file";
        String path = "/uploads/" + kind + "/" + (next++) + "_" + name;
        files.put(path, u);
        return srv.baseUrl() + path;
    }

    StubServer.Out serve(String path) {
        StubServer.Upload u = files.get(path);
        if (u != null) return new StubServer.Out(200, type(path, u.contentType), u.data);
        for (String p : PICTURES)
            if (path.startsWith(p) && path.matches(".*\\.(png|jpe?g|gif)$")) return new StubServer.Out(200, "image/png", png(path));
        return null;
    }

    private static String type(String path, String sent) {
        String p = path.toLowerCase();
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".mp3")) return "audio/mpeg";
        if (p.endsWith(".mp4") || p.endsWith(".m4a")) return "audio/mp4";
        return sent == null || sent.contains("*") ? "application/octet-stream" : sent;
    }

    /** A solid-colour PNG; size and colour follow from the path, so each picture is stable. */
    static byte[] png(String path) {
        int h = path.hashCode();
        int w = path.startsWith("/banners/main") ? 640 : 320, ht = path.startsWith("/banners/main") ? 100 : 240;
        if (path.startsWith("/banners/welcome") || path.startsWith("/banners/traffic") || path.startsWith("/banners/speed") || path.startsWith("/vippage/")) {
            w = 360;
            ht = 640;
        }
        byte r = (byte) (80 + (h & 0x7f)), g = (byte) (80 + ((h >> 8) & 0x7f)), b = (byte) (80 + ((h >> 16) & 0x7f));
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + w * 3];
                for (int x = 0; x < w; x++) {
                    row[1 + 3 * x] = r;
                    row[2 + 3 * x] = g;
                    row[3 + 3 * x] = b;
                }
                for (int y = 0; y < ht; y++) z.write(row);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w);
            d.writeInt(ht);
            d.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
