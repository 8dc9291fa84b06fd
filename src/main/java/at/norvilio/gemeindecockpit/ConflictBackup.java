/*
 * Packs one track into a ZIP: the full data as indented JSON, plus the points as a GPX 1.1 track.
 * Closing the ZipOutputStream at the end also closes the caller's stream.
 */
package at.norvilio.gemeindecockpit;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConflictBackup {
    private ConflictBackup() {}
    /**
     * Every entry in "points" needs segment, t (epoch milliseconds), lat and lng; a missing key
     * throws and aborts the archive.
     */
    public static void write(OutputStream output, JSONObject data) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            zip.putNextEntry(new ZipEntry("einsatz.json")); zip.write(data.toString(2).getBytes(StandardCharsets.UTF_8)); zip.closeEntry();
            zip.putNextEntry(new ZipEntry("strecke.gpx"));
            StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\" creator=\"GemeindeCockpit\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk>");
            JSONArray points = data.getJSONArray("points"); SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT); format.setTimeZone(TimeZone.getTimeZone("UTC"));
            int segment = -1; long previous = 0; for (int i = 0; i < points.length(); i++) { JSONObject point = points.getJSONObject(i); int next = point.getInt("segment"); long timestamp = point.getLong("t");
                // A new trkseg begins at the first point, when the segment number changes, or
                // after a gap of more than 60 s. Example: points at t=0, 30 000 and 100 000 in one
                // segment give two trksegs, because 100 000 − 30 000 = 70 000.
                if (i == 0 || next != segment || timestamp - previous > 60_000) { if (i > 0) gpx.append("</trkseg>"); gpx.append("<trkseg>"); } segment = next; previous = timestamp;
                gpx.append("<trkpt lat=\"").append(point.getDouble("lat")).append("\" lon=\"").append(point.getDouble("lng")).append("\">");
                // A null or absent alt simply leaves out the ele element.
                if (!point.isNull("alt")) gpx.append("<ele>").append(point.getDouble("alt")).append("</ele>");
                gpx.append("<time>").append(format.format(new Date(timestamp))).append("</time></trkpt>"); }
            // The final trkseg is closed only if one was opened; an empty points array yields an
            // empty trk.
            if (points.length() > 0) gpx.append("</trkseg>"); gpx.append("</trk></gpx>"); zip.write(gpx.toString().getBytes(StandardCharsets.UTF_8)); zip.closeEntry();
        }
    }
}
