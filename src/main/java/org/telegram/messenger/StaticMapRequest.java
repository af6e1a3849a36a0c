package org.telegram.messenger;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/**
 * A file the server fetches from the web for the app: a web document (by its url), or a map
 * picture of a point (size in pixels, zoom, scale). Loaded with upload.getWebFile.
 */
public class StaticMapRequest {

    public TLRPC.WebDocument webDocument;
    public TLRPC.GeoPoint geoPoint;
    public int width;
    public int height;
    public int zoom;
    public int scale;

    public static StaticMapRequest create(TLRPC.GeoPoint point, int width, int height, int zoom, int scale) {
        StaticMapRequest request = new StaticMapRequest();
        request.geoPoint = point;
        request.width = width;
        request.height = height;
        request.zoom = zoom;
        request.scale = scale;
        return request;
    }

    public static StaticMapRequest fromWebDocument(TLRPC.WebDocument document) {
        StaticMapRequest request = new StaticMapRequest();
        request.webDocument = document;
        return request;
    }

    /** The location to name this file in upload.getWebFile. */
    TLObject getLocation() {
        if (webDocument != null) {
            TLRPC.TL_inputWebFileLocation location = new TLRPC.TL_inputWebFileLocation();
            location.url = webDocument.url;
            location.access_hash = webDocument.access_hash;
            return location;
        }
        TLRPC.TL_inputWebFileGeoPointLocation location = new TLRPC.TL_inputWebFileGeoPointLocation();
        TLRPC.TL_inputGeoPoint point = new TLRPC.TL_inputGeoPoint();
        point.lat = geoPoint.lat;
        point._long = geoPoint._long;
        location.geo_point = point;
        location.w = width;
        location.h = height;
        location.zoom = zoom;
        location.scale = scale;
        return location;
    }

    /** A file name unique to this request. */
    String getKey() {
        if (webDocument != null) {
            return "web_" + Integer.toHexString(webDocument.url != null ? webDocument.url.hashCode() : 0) + "_" + webDocument.access_hash;
        }
        return "map_" + geoPoint.lat + "_" + geoPoint._long + "_" + width + "x" + height + "_" + zoom + "_" + scale;
    }
}
