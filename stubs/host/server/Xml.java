/*
 * Stand-in for the monitoring server, which cannot be had here (test code, not part of the app).
 * Builds the XML answers from the data set, in the element and attribute names the app's parsers
 * read.
 */
package server;

import java.util.ArrayList;
import java.util.List;

final class Xml {
    private Xml() {
    }

    static void attr(StringBuilder x, String name, Object value) {
        x.append(' ').append(name).append("=\"").append(text(String.valueOf(value)).replace("\"", "&quot;")).append('"');
    }

    static String text(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ------------------------------------------------------------------ directories

    /** The directory answering request type 65736..65744. */
    static String directory(DataSet data, DataSet.User user, int type) {
        StringBuilder x = new StringBuilder();
        List<DataSet.Rig> rigs = data.visibleRigs(user);
        switch (type) {
            case 65737: // rigs
                x.append("<Rigs>");
                for (DataSet.Rig r : rigs) {
                    x.append("<Zone");
                    attr(x, "Idx", r.division);
                    attr(x, "Name", r.name);
                    attr(x, "Code", r.id);
                    attr(x, "Number", r.number);
                    x.append("/>");
                }
                x.append("</Rigs>");
                break;
            case 65736: // divisions
                x.append("<Divisions>");
                for (DataSet.Division d : data.divisions) division(x, d);
                x.append("</Divisions>");
                break;
            case 65738: { // objects: fields holding the wells of the visible rigs
                x.append("<Objects>");
                List<String> fields = new ArrayList<String>();
                for (DataSet.Rig r : rigs) {
                    if (!fields.contains(r.field)) fields.add(r.field);
                }
                for (int i = 0; i < fields.size(); i++) {
                    x.append("<Section");
                    attr(x, "Code", i + 1);
                    attr(x, "New", "false");
                    attr(x, "Open", "true");
                    x.append(">").append(text(fields.get(i)));
                    for (DataSet.Rig r : rigs) {
                        if (!r.field.equals(fields.get(i))) continue;
                        x.append("<Paragraph");
                        attr(x, "Code", r.id);
                        attr(x, "New", "false");
                        attr(x, "Open", "false");
                        x.append(">").append(text(r.well + ", " + r.cluster)).append("</Paragraph>");
                    }
                    x.append("</Section>");
                }
                x.append("</Objects>");
                break;
            }
            case 65740: // works (operations), valid in every division
                x.append("<Works>");
                for (DataSet.Work w : data.works) {
                    x.append("<Event");
                    attr(x, "Idx", 0);
                    attr(x, "Name", w.name);
                    attr(x, "Code", w.code);
                    attr(x, "Time", 0);
                    x.append("/>");
                }
                x.append("</Works>");
                break;
            case 65741: // devices: the data types with their channels
                x.append("<Devices>");
                for (DataSet.DataType t : data.dataTypes) {
                    x.append("<Record");
                    attr(x, "Idx", t.id);
                    attr(x, "Name", t.name);
                    attr(x, "DataType", t.id);
                    x.append(">");
                    for (DataSet.Channel c : t.channels) {
                        x.append("<Field");
                        attr(x, "Idx", c.number);
                        channelAttrs(x, c);
                        x.append("/>");
                    }
                    x.append("</Record>");
                }
                x.append("</Devices>");
                break;
            case 65744: // meters: the catalog of recorders by serial number
                x.append("<Meters>");
                for (DataSet.Meter m : data.meters) {
                    x.append("<Incident");
                    attr(x, "Idx", m.idx);
                    attr(x, "Name", m.name);
                    attr(x, "Number", m.number);
                    attr(x, "Description", m.description);
                    attr(x, "Suspended", m.suspended);
                    x.append("/>");
                }
                x.append("</Meters>");
                break;
            default:
                break;
        }
        return x.toString();
    }

    private static void division(StringBuilder x, DataSet.Division d) {
        x.append("<Group");
        attr(x, "Idx", d.idx);
        attr(x, "Name", d.name);
        x.append(">");
        for (DataSet.Division c : d.children) division(x, c);
        x.append("</Group>");
    }

    /** Number Name Description Measure Point Max Min Color Visible Order of a channel. */
    static void channelAttrs(StringBuilder x, DataSet.Channel c) {
        attr(x, "Number", c.number);
        attr(x, "Name", c.name);
        attr(x, "Description", c.description);
        attr(x, "Measure", c.measure);
        attr(x, "Point", c.point);
        attr(x, "Max", c.max);
        attr(x, "Min", c.min);
        attr(x, "Color", c.color);
        attr(x, "Visible", "true");
        attr(x, "Order", c.number + 1);
    }

    // ------------------------------------------------------------------ profiles

    static String storageProfile(DataSet data) {
        StringBuilder x = new StringBuilder("<Storages>");
        for (DataSet.Storage s : data.storages) {
            x.append("<Storage");
            attr(x, "Idx", s.idx);
            attr(x, "Name", s.name);
            x.append("><Kernel");
            attr(x, "Name", s.kernelName);
            attr(x, "Version", s.kernelVersion);
            x.append("/><DataBase");
            attr(x, "Name", s.dataBase);
            attr(x, "Version", s.dataBaseVersion);
            x.append("/></Storage>");
        }
        return x.append("</Storages>").toString();
    }

    /**
     * The rig list: one Target per storage (its archive kernel), holding the recorder of each
     * visible rig kept there with its state, archive queue (days of the window, days kept) and
     * report of field, cluster, well and current work.
     */
    static String connectionsProfile(DataSet data, DataSet.User user) {
        // without storages there is no connections profile: the answer holds no Targets
        if (data.storages.isEmpty()) return "<Profile/>";
        long now = System.currentTimeMillis() / 1000L;
        StringBuilder x = new StringBuilder("<Targets>");
        List<DataSet.Rig> rigs = data.visibleRigs(user);
        for (DataSet.Storage s : data.storages) {
            x.append("<Target");
            attr(x, "Idx", s.idx);
            attr(x, "Name", s.name);
            attr(x, "Target", s.idx);
            attr(x, "Static", "true");
            attr(x, "Token", s.dataBase);
            x.append("><Kernel");
            attr(x, "Idx", s.idx);
            attr(x, "Name", s.kernelName);
            attr(x, "Version", s.kernelVersion);
            attr(x, "State", 1);
            attr(x, "Group", 0);
            x.append(">");
            for (DataSet.Rig r : rigs) {
                if (r.storage != s.idx) continue;
                int kept = 0;
                long day = DataSet.dayStart(now);
                for (int i = 0; i <= r.archiveDays; i++) {
                    if (DataSet.hasDay(r, day, now)) kept++;
                    day = DataSet.dayStart(day - 1);
                }
                for (DataSet.Device d : r.devices) {
                    x.append("<Device");
                    attr(x, "RigId", r.id);
                    attr(x, "Idx", d.idx);
                    attr(x, "Name", d.name);
                    attr(x, "DeviceName", d.deviceName);
                    attr(x, "Version", d.version);
                    attr(x, "NetAddress", d.netAddress);
                    attr(x, "State", r.online ? 1 : 3);
                    attr(x, "Type", d.type);
                    attr(x, "Number", d.serial);
                    attr(x, "Firmware", d.firmware);
                    attr(x, "Modem", d.modem);
                    attr(x, "NetCode", d.netCode);
                    x.append("><Type");
                    attr(x, "Type", d.type);
                    attr(x, "Group", d.group);
                    x.append("/><Queue");
                    attr(x, "Errors", 0);
                    attr(x, "Auto", "true");
                    attr(x, "Size", r.archiveDays + 1);
                    attr(x, "Used", kept);
                    attr(x, "Unread", r.online ? 0 : 1);
                    attr(x, "Pause", !r.online);
                    x.append(">").append(r.online).append("</Queue><Report");
                    attr(x, "Brigade", r.number);
                    attr(x, "Cluster", r.cluster);
                    attr(x, "Well", r.well);
                    attr(x, "Work", data.workAt(r, now));
                    attr(x, "Field", r.field);
                    attr(x, "Text", "false");
                    x.append("/></Device>");
                }
            }
            x.append("</Kernel><Module");
            attr(x, "Name", s.kernelName);
            attr(x, "Version", s.kernelVersion);
            attr(x, "Type", 1);
            attr(x, "State", 1);
            x.append(">").append(text(s.name)).append("</Module></Target>");
        }
        return x.append("</Targets>").toString();
    }

    // ------------------------------------------------------------------ archive lists

    /**
     * The day lists of one storage from Day1 to Day2 (packed dates): for each rig kept there (all
     * visible ones with brigade 0, else that rig) and each of its data types, the archived days.
     * Tags are the bare rig and data type numbers, as the app reads them.
     */
    static String storageListBody(DataSet data, DataSet.User user, int storageIdx, int brigade, int day1, int day2, long now) {
        StringBuilder x = new StringBuilder();
        if (day1 <= 0 || day2 < day1) return "";
        long from = DataSet.unpackDate(day1);
        long to = DataSet.unpackDate(day2);
        for (DataSet.Rig r : data.visibleRigs(user)) {
            if (r.storage != storageIdx || (brigade != 0 && brigade != r.id)) continue;
            StringBuilder days = new StringBuilder();
            for (long d = from; d <= to; d = DataSet.nextDay(d)) {
                if (DataSet.hasDay(r, d, now)) days.append(DataSet.packDate(d)).append(';');
            }
            if (days.length() == 0) continue;
            x.append('<').append(r.id).append('>');
            for (int t : r.dataTypes) {
                x.append('<').append(t).append('>').append(days).append("</").append(t).append('>');
            }
            x.append("</").append(r.id).append('>');
        }
        return x.toString();
    }

    static int countGroups(String body) {
        int n = 0, depth = 0;
        for (int i = 0; i < body.length(); i++) {
            if (body.charAt(i) != '<') continue;
            if (body.charAt(i + 1) == '/') {
                depth--;
            } else {
                if (depth == 0) n++;
                depth++;
            }
        }
        return n;
    }

    // ------------------------------------------------------------------ media

    /**
     * The cameras of the visible rigs as streams on the media endpoint: JPEG snapshots, or a live
     * MJPEG stream; a camera with a login carries it in its URL.
     */
    static String mediaList(DataSet data, DataSet.User user, String mediaBase) {
        StringBuilder x = new StringBuilder("<Media>");
        for (DataSet.Rig r : data.visibleRigs(user)) {
            if (r.cameras.isEmpty()) continue;
            x.append("<Rig");
            attr(x, "Id", r.id);
            x.append("><Streams>");
            for (DataSet.Camera c : r.cameras) {
                String base = c.login.isEmpty() ? mediaBase : mediaBase.replaceFirst("://", "://" + c.login + "@");
                String url = c.type == 1 ? base + "/live/" + r.id + "/" + c.id + ".mjpg" : base + "/snapshot/" + r.id + "/" + c.id + ".jpg";
                x.append("<Stream");
                attr(x, "Id", c.id);
                attr(x, "Type", c.type);
                attr(x, "Status", (r.online && c.online) ? 4 : 3);
                attr(x, "Channel", c.id);
                x.append(">").append(text(c.name)).append("<Source");
                attr(x, "Interval", c.interval);
                x.append(">").append(text(url)).append("</Source><Description>")
                        .append(text(r.name + ", " + c.name)).append("</Description></Stream>");
            }
            x.append("</Streams></Rig>");
        }
        return x.append("</Media>").toString();
    }

    /** For each visible rig with cameras, the days (local midnight, epoch seconds) from start to end holding video fragments. */
    static String videoDays(DataSet data, DataSet.User user, int start, int end, long now) {
        StringBuilder x = new StringBuilder("<Days");
        attr(x, "Version", 1);
        attr(x, "Day1", start);
        attr(x, "Day2", end);
        attr(x, "RigId", 0);
        x.append(">");
        for (DataSet.Rig r : data.visibleRigs(user)) {
            if (r.cameras.isEmpty()) continue;
            StringBuilder days = new StringBuilder();
            for (long d = DataSet.dayStart(start); d < end; d = DataSet.nextDay(d)) {
                if (hasFragments(r, d, now)) days.append(days.length() > 0 ? "," : "").append(d);
            }
            x.append("<Rig");
            attr(x, "Id", r.id);
            x.append(">").append(days).append("</Rig>");
        }
        return x.append("</Days>").toString();
    }

    private static boolean hasFragments(DataSet.Rig r, long day, long now) {
        for (DataSet.Camera c : r.cameras) {
            for (long s = day + c.recordFrom; s < day + c.recordTo && s <= now; s += c.fragment) {
                if (DataSet.fragmentDuration(r, c, s, now) > 0) return true;
            }
        }
        return false;
    }

    /**
     * The fragments of a rig's cameras overlapping t1..t2, in two qualities (Stream 1 the full
     * picture, Stream 2 half its width and height), with their URLs on the media endpoint.
     */
    static String videoFragments(DataSet data, DataSet.User user, int rigId, int t1, int t2, String mediaBase, long now) {
        StringBuilder x = new StringBuilder("<Fragments");
        attr(x, "Version", 1);
        attr(x, "Day1", t1);
        attr(x, "Day2", t2);
        x.append(">");
        DataSet.Rig r = data.findRig(rigId);
        if (r != null && data.visibleRigs(user).contains(r)) {
            x.append("<Rig");
            attr(x, "Id", r.id);
            x.append(">");
            for (DataSet.Camera c : r.cameras) {
                x.append("<Channel");
                attr(x, "Id", c.id);
                x.append(">").append(text(c.name));
                for (int q = 1; q <= 2; q++) {
                    x.append("<Stream");
                    attr(x, "Id", q);
                    attr(x, "Width", c.width / q);
                    attr(x, "Height", c.height / q);
                    attr(x, "FrameRate", c.frameRate);
                    x.append(">").append(c.width / q).append('x').append(c.height / q);
                    for (long d = DataSet.dayStart(t1); d < t2; d = DataSet.nextDay(d)) {
                        for (long s = d + c.recordFrom; s < d + c.recordTo && s < t2; s += c.fragment) {
                            int duration = DataSet.fragmentDuration(r, c, s, now);
                            if (duration == 0 || s + duration <= t1) continue;
                            x.append("<Fragment");
                            attr(x, "Time", s);
                            attr(x, "Duration", duration);
                            attr(x, "Size", DataSet.fragmentSize(c, duration, q));
                            x.append(">").append(text(mediaBase + "/archive/" + r.id + "/" + c.id + "/" + s + ".mp4" + (q == 1 ? "" : "?q=" + q)))
                                    .append("</Fragment>");
                        }
                    }
                    x.append("</Stream>");
                }
                x.append("</Channel>");
            }
            x.append("</Rig>");
        }
        return x.append("</Fragments>").toString();
    }
}
