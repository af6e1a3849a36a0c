// Stand-in for the app's API server (which can't be reached here): handlers for file downloads:
// documents, profile photos, web files and map images.
package apistub;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import static apistub.ApiServer.error;

final class FilesHandlers {

    private FilesHandlers() {
    }

    static void register(ApiServer server) {
        server.register(TLRPC.TL_upload_getFile.class, FilesHandlers::getFile);
        server.register(TLRPC.TL_upload_getWebFile.class, FilesHandlers::getWebFile);
    }

    private static byte[] part(byte[] bytes, long offset, int limit) throws ApiServer.RpcError {
        // This stub refuses only a negative offset or a non-positive limit. The real server also
        // rejects an offset or limit that is not aligned to its fixed download block size, so
        // unaligned reads succeed here but would fail there.
        if (offset < 0 || limit <= 0) {
            throw error(400, "LIMIT_INVALID");
        }
        int from = (int) Math.min(offset, bytes.length);
        return Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + limit));
    }

    /** Up to limit bytes from offset of a document or of a user's profile photo. */
    private static TLObject getFile(ApiServer s, int account, TLRPC.TL_upload_getFile req) throws ApiServer.RpcError {
        ApiState state = s.state;
        byte[] bytes = null;
        if (req.location instanceof TLRPC.TL_inputDocumentFileLocation) {
            TLRPC.TL_inputDocumentFileLocation location = (TLRPC.TL_inputDocumentFileLocation) req.location;
            TLRPC.Document document = state.documents.get(location.id);
            // The location's thumb_size is ignored, so the whole document is returned even when a
            // thumbnail size is named. The real server sends that thumbnail instead.
            if (document != null && document.access_hash == location.access_hash) {
                bytes = state.documentBytes.get(document.id);
            }
        } else if (req.location instanceof TLRPC.TL_inputPeerPhotoFileLocation) {
            TLRPC.TL_inputPeerPhotoFileLocation location = (TLRPC.TL_inputPeerPhotoFileLocation) req.location;
            TLRPC.User user = state.users.get(s.dialogId(location.peer));
            if (user != null && user.photo != null && user.photo.photo_id == location.photo_id) {
                bytes = state.photoBytes.get(location.photo_id);
            }
        }
        if (bytes == null) {
            throw error(400, "LOCATION_INVALID");
        }
        TLRPC.TL_upload_file res = new TLRPC.TL_upload_file();
        res.bytes = part(bytes, req.offset, req.limit);
        res.mtime = s.now();
        return res;
    }

    /** A web file from the data by URL, or a map image drawn for a point. */
    private static TLObject getWebFile(ApiServer s, int account, TLRPC.TL_upload_getWebFile req) throws ApiServer.RpcError {
        TLRPC.TL_upload_webFile res = new TLRPC.TL_upload_webFile();
        byte[] bytes;
        if (req.location instanceof TLRPC.TL_inputWebFileLocation) {
            Object[] file = s.state.webFiles.get(((TLRPC.TL_inputWebFileLocation) req.location).url);
            if (file == null) {
                throw error(400, "WEBDOCUMENT_URL_INVALID");
            }
            res.mime_type = (String) file[0];
            bytes = (byte[]) file[1];
        } else if (req.location instanceof TLRPC.TL_inputWebFileGeoPointLocation) {
            res.mime_type = "image/png";
            // A synthetic picture is drawn here, where the real server returns a rendered map of
            // the point.
            bytes = drawMap((TLRPC.TL_inputWebFileGeoPointLocation) req.location);
        } else {
            throw error(400, "LOCATION_INVALID");
        }
        res.size = bytes.length;
        res.bytes = part(bytes, req.offset, req.limit);
        res.mtime = s.now();
        return res;
    }

    /**
     * A plain map picture: streets laid out from the point's coordinates (so each place looks
     * its own), denser at higher zoom, with a pin at the centre. w and h are in dp, times scale.
     */
    private static byte[] drawMap(TLRPC.TL_inputWebFileGeoPointLocation location) throws ApiServer.RpcError {
        if (!(location.geo_point instanceof TLRPC.TL_inputGeoPoint) || location.w <= 0 || location.h <= 0
                || location.w > 1024 || location.h > 1024 || Math.abs(location.geo_point.lat) > 90) {
            throw error(400, "LOCATION_INVALID");
        }
        int scale = Math.max(1, Math.min(3, location.scale));
        int w = location.w * scale, h = location.h * scale;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2EFE9));
        g.fillRect(0, 0, w, h);
        Random random = new Random(Double.doubleToLongBits(location.geo_point.lat) * 31 + Double.doubleToLongBits(location.geo_point._long));
        int streets = 4 + Math.max(0, location.zoom - 10);
        g.setColor(new Color(0xFFFFFF));
        for (int i = 0; i < streets; i++) {
            g.setStroke(new BasicStroke((2 + random.nextInt(5)) * scale));
            if (random.nextBoolean()) {
                int y = random.nextInt(h);
                g.drawLine(0, y, w, y + random.nextInt(h / 4 + 1) - h / 8);
            } else {
                int x = random.nextInt(w);
                g.drawLine(x, 0, x + random.nextInt(w / 4 + 1) - w / 8, h);
            }
        }
        g.setColor(new Color(0xAAD3DF));
        g.fillOval(random.nextInt(w), random.nextInt(h), w / 3, h / 3);
        int pin = 10 * scale;
        g.setColor(new Color(0xE53935));
        g.fillOval(w / 2 - pin / 2, h / 2 - pin, pin, pin);
        g.fillPolygon(new int[]{w / 2 - pin / 3, w / 2 + pin / 3, w / 2}, new int[]{h / 2 - pin / 3, h / 2 - pin / 3, h / 2}, 3);
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw error(500, "INTERNAL_ERROR");
        }
    }
}
