/*
 * Stand-in for the monitoring server, which cannot be had here (test code, not part of the app).
 * The data set the stand-in answers from, read from standin-data.xml, with the rules that turn it
 * into archive days, channel samples, video fragments and device clocks.
 */
package server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class DataSet {

    public static final class User {
        public String login, password, userName;
        public int rights, userId, division;
        /** Last day of access, as yyyy-MM-dd. */
        public String expires;
    }

    public static final class Division {
        public int idx;
        public String name;
        public Division parent;
        public final List<Division> children = new ArrayList<Division>();
    }

    public static final class Work {
        public int code;
        public String name;
    }

    public static final class Storage {
        public int idx;
        public String name, kernelName, kernelVersion, dataBase, dataBaseVersion;
    }

    public static final class Channel {
        public int number, point, min, max, base, amp, period, high, low;
        public String name, description, measure, color;
    }

    public static final class DataType {
        public int id;
        public String name;
        public final List<Channel> channels = new ArrayList<Channel>();
    }

    public static final class Meter {
        public int idx;
        public String number, name, description;
        public boolean suspended;
    }

    public static final class Device {
        public int idx, type, group, clockOffset;
        public String name, deviceName, serial, version, firmware, netAddress, modem, netCode;
    }

    public static final class Camera {
        /** type: the media list's stream type, 1 MJPEG (a live stream on the media endpoint), 3 JPEG snapshots. */
        public int id, type, width, height, frameRate, recordFrom, recordTo, fragment;
        /** interval: milliseconds between snapshots. */
        public float interval;
        /** login: "user:password" the camera's media asks for (Basic authorization), or empty for none. */
        public String name, login;
        public boolean online;
    }

    public static final class Rig {
        public int id, number, division, storage, work, archiveDays, step, pauseFrom, pauseTo, idleEvery;
        public String name, field, cluster, well;
        public boolean online;
        public final List<Integer> dataTypes = new ArrayList<Integer>();
        public final List<Device> devices = new ArrayList<Device>();
        public final List<Camera> cameras = new ArrayList<Camera>();
    }

    public String server, domain, version;
    public final List<User> users = new ArrayList<User>();
    /** Top-level divisions; sub-divisions hang below them. */
    public final List<Division> divisions = new ArrayList<Division>();
    public final List<Work> works = new ArrayList<Work>();
    public final List<Storage> storages = new ArrayList<Storage>();
    public final List<DataType> dataTypes = new ArrayList<DataType>();
    public final List<Meter> meters = new ArrayList<Meter>();
    public final List<Rig> rigs = new ArrayList<Rig>();

    /**
     * Reads the given file, or, with null, standin-data.xml beside this class on the class path,
     * else stubs/host/server/standin-data.xml under the working directory.
     */
    public static DataSet load(String path) throws IOException {
        InputStream in;
        if (path != null) {
            in = new FileInputStream(path);
        } else {
            in = DataSet.class.getResourceAsStream("standin-data.xml");
            if (in == null) in = new FileInputStream(new File("stubs/host/server/standin-data.xml"));
        }
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            return new DataSet(root);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Bad data set: " + e.getMessage(), e);
        } finally {
            in.close();
        }
    }

    private DataSet(Element root) {
        server = root.getAttribute("Server");
        domain = root.getAttribute("Domain");
        version = root.getAttribute("Version");
        for (Element e : children(root, "User")) {
            User u = new User();
            u.login = e.getAttribute("Login");
            u.password = e.getAttribute("Password");
            u.userName = e.getAttribute("UserName");
            u.rights = num(e, "Rights");
            u.userId = num(e, "UserId");
            u.division = num(e, "Division");
            u.expires = e.getAttribute("Expires");
            users.add(u);
        }
        for (Element e : children(root, "Division")) {
            divisions.add(readDivision(e, null));
        }
        for (Element e : children(root, "Work")) {
            Work w = new Work();
            w.code = num(e, "Code");
            w.name = e.getAttribute("Name");
            works.add(w);
        }
        for (Element e : children(root, "Storage")) {
            Storage s = new Storage();
            s.idx = num(e, "Idx");
            s.name = e.getAttribute("Name");
            s.kernelName = e.getAttribute("KernelName");
            s.kernelVersion = e.getAttribute("KernelVersion");
            s.dataBase = e.getAttribute("DataBase");
            s.dataBaseVersion = e.getAttribute("DataBaseVersion");
            storages.add(s);
        }
        for (Element e : children(root, "DataType")) {
            DataType t = new DataType();
            t.id = num(e, "Id");
            t.name = e.getAttribute("Name");
            for (Element c : children(e, "Channel")) {
                Channel ch = new Channel();
                ch.number = num(c, "Number");
                ch.point = num(c, "Point");
                ch.min = num(c, "Min");
                ch.max = num(c, "Max");
                ch.base = num(c, "Base");
                ch.amp = num(c, "Amp");
                ch.period = num(c, "Period");
                ch.high = num(c, "High");
                ch.low = num(c, "Low");
                ch.name = c.getAttribute("Name");
                ch.description = c.getAttribute("Description");
                ch.measure = c.getAttribute("Measure");
                ch.color = c.getAttribute("Color");
                t.channels.add(ch);
            }
            dataTypes.add(t);
        }
        for (Element e : children(root, "Meter")) {
            Meter m = new Meter();
            m.idx = num(e, "Idx");
            m.number = e.getAttribute("Number");
            m.name = e.getAttribute("Name");
            m.description = e.getAttribute("Description");
            m.suspended = Boolean.parseBoolean(e.getAttribute("Suspended"));
            meters.add(m);
        }
        for (Element e : children(root, "Rig")) {
            Rig r = new Rig();
            r.id = num(e, "Id");
            r.number = num(e, "Number");
            r.name = e.getAttribute("Name");
            r.division = num(e, "Division");
            r.storage = num(e, "Storage");
            r.field = e.getAttribute("Field");
            r.cluster = e.getAttribute("Cluster");
            r.well = e.getAttribute("Well");
            r.work = num(e, "Work");
            r.archiveDays = num(e, "ArchiveDays");
            r.step = Math.max(1, num(e, "Step"));
            r.pauseFrom = num(e, "PauseFrom");
            r.pauseTo = num(e, "PauseTo");
            r.idleEvery = num(e, "IdleEvery");
            r.online = Boolean.parseBoolean(e.getAttribute("Online"));
            for (String id : e.getAttribute("DataTypes").split(",")) {
                if (!id.trim().isEmpty()) r.dataTypes.add(Integer.parseInt(id.trim()));
            }
            for (Element d : children(e, "Device")) {
                Device dev = new Device();
                dev.idx = num(d, "Idx");
                dev.type = num(d, "Type");
                dev.group = num(d, "Group");
                dev.clockOffset = num(d, "ClockOffset");
                dev.name = d.getAttribute("Name");
                dev.deviceName = d.getAttribute("DeviceName");
                dev.serial = d.getAttribute("Serial");
                dev.version = d.getAttribute("Version");
                dev.firmware = d.getAttribute("Firmware");
                dev.netAddress = d.getAttribute("NetAddress");
                dev.modem = d.getAttribute("Modem");
                dev.netCode = d.getAttribute("NetCode");
                r.devices.add(dev);
            }
            for (Element c : children(e, "Camera")) {
                Camera cam = new Camera();
                cam.id = num(c, "Id");
                cam.name = c.getAttribute("Name");
                cam.type = c.hasAttribute("Type") ? num(c, "Type") : 3;
                cam.login = c.getAttribute("Login");
                cam.width = num(c, "Width");
                cam.height = num(c, "Height");
                cam.frameRate = num(c, "FrameRate");
                cam.interval = Float.parseFloat(c.getAttribute("Interval"));
                cam.online = Boolean.parseBoolean(c.getAttribute("Online"));
                cam.recordFrom = num(c, "RecordFrom");
                cam.recordTo = num(c, "RecordTo");
                cam.fragment = Math.max(1, num(c, "Fragment"));
                r.cameras.add(cam);
            }
            rigs.add(r);
        }
    }

    private Division readDivision(Element e, Division parent) {
        Division d = new Division();
        d.idx = num(e, "Idx");
        d.name = e.getAttribute("Name");
        d.parent = parent;
        for (Element c : children(e, "Division")) {
            d.children.add(readDivision(c, d));
        }
        return d;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) result.add((Element) n);
        }
        return result;
    }

    private static int num(Element e, String name) {
        String v = e.getAttribute(name);
        return v.isEmpty() ? 0 : Integer.parseInt(v.trim());
    }

    // ------------------------------------------------------------------ look-ups

    public User findUser(String login) {
        for (User u : users) {
            if (u.login.equalsIgnoreCase(login)) return u;
        }
        return null;
    }

    public Rig findRig(int id) {
        for (Rig r : rigs) {
            if (r.id == id) return r;
        }
        return null;
    }

    public DataType findDataType(int id) {
        for (DataType t : dataTypes) {
            if (t.id == id) return t;
        }
        return null;
    }

    public Camera findCamera(Rig rig, int id) {
        for (Camera c : rig.cameras) {
            if (c.id == id) return c;
        }
        return null;
    }

    /** True when the division is the given one or lies below it. */
    private boolean isWithin(int division, int top) {
        for (Division d = findDivision(division, divisions); d != null; d = d.parent) {
            if (d.idx == top) return true;
        }
        return false;
    }

    private static Division findDivision(int idx, List<Division> list) {
        for (Division d : list) {
            if (d.idx == idx) return d;
            Division sub = findDivision(idx, d.children);
            if (sub != null) return sub;
        }
        return null;
    }

    /** The rigs a user may see: all with division 0, else those of the user's division subtree. */
    public List<Rig> visibleRigs(User user) {
        List<Rig> result = new ArrayList<Rig>();
        for (Rig r : rigs) {
            if (user.division == 0 || isWithin(r.division, user.division)) result.add(r);
        }
        return result;
    }

    /** Midnight of the account's last day of access, in epoch seconds. */
    public static long expiryDay(User user) {
        String[] p = user.expires.split("-");
        Calendar last = Calendar.getInstance();
        last.clear();
        last.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
        return last.getTimeInMillis() / 1000L;
    }

    /** Whether the account's last day of access lies before today. */
    public static boolean isExpired(User user, long now) {
        if (user.expires == null || user.expires.isEmpty()) return false;
        return dayStart(now) > expiryDay(user);
    }

    // ------------------------------------------------------------------ time rules

    /** Midnight (local time) of the day holding epoch second t, in epoch seconds. */
    public static long dayStart(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t * 1000L);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000L;
    }

    /** Epoch second of midnight of the day after the one starting at dayStart. */
    public static long nextDay(long dayStart) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dayStart * 1000L);
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis() / 1000L;
    }

    /** Date packed as day | month << 5 | (year - 2000) << 9, for the day holding epoch second t. */
    public static int packDate(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t * 1000L);
        return c.get(Calendar.DAY_OF_MONTH) | (c.get(Calendar.MONTH) + 1) << 5 | (c.get(Calendar.YEAR) - 2000) << 9;
    }

    /** Midnight of a packed date, in epoch seconds. */
    public static long unpackDate(int packed) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000 + (packed >> 9), ((packed >> 5) & 15) - 1, packed & 31);
        return c.getTimeInMillis() / 1000L;
    }

    /** Date and time packed as the device clock: sec, min << 6, hour << 12, day << 17, month << 22, (year - 2000) << 26. */
    public static int packDateTime(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t * 1000L);
        return c.get(Calendar.SECOND) | c.get(Calendar.MINUTE) << 6 | c.get(Calendar.HOUR_OF_DAY) << 12
                | c.get(Calendar.DAY_OF_MONTH) << 17 | (c.get(Calendar.MONTH) + 1) << 22 | (c.get(Calendar.YEAR) - 2000) << 26;
    }

    /** Whether the rig keeps an archive for the day starting at dayStart, given the current time. */
    public static boolean hasDay(Rig rig, long dayStart, long now) {
        long today = dayStart(now);
        if (dayStart > today) return false;
        // whole days back from today
        long back = Math.round((today - dayStart) / 86400.0);
        if (back > rig.archiveDays) return false;
        if (rig.idleEvery > 0 && Math.floorMod(Math.round(dayStart / 86400.0), rig.idleEvery) == 0) return false;
        return true;
    }

    /** Whether the rig recorded at epoch second t (its day is archived, t is past and outside the daily pause). */
    public static boolean isRecorded(Rig rig, long t, long now) {
        if (t > now) return false;
        long day = dayStart(t);
        if (!hasDay(rig, day, now)) return false;
        long second = t - day;
        return !(second >= rig.pauseFrom && second < rig.pauseTo);
    }

    /** Raw sample of a channel of a rig at epoch second t: a wave of the channel's period on a slow daily swing. */
    public static int sample(Rig rig, Channel ch, long t) {
        double phase = (double) t / Math.max(1, ch.period) + ch.number / 8.0 + rig.id / 100.0;
        double daily = (double) t / 86400 + rig.id / 10.0;
        return (int) Math.round(ch.base + ch.amp * Math.sin(2 * Math.PI * phase) + ch.amp / 3.0 * Math.sin(2 * Math.PI * daily));
    }

    /** The operation code at epoch second t: the works taken in turn, two hours each, starting at the rig's own. */
    public int workAt(Rig rig, long t) {
        if (works.isEmpty()) return 0;
        int start = 0;
        for (int i = 0; i < works.size(); i++) {
            if (works.get(i).code == rig.work) start = i;
        }
        long slot = (t - dayStart(t)) / 7200;
        return works.get((int) ((start + slot) % works.size())).code;
    }

    /**
     * Duration in seconds of the camera's archive fragment starting at epoch second start, or 0
     * when there is none: fragments follow each other from RecordFrom to RecordTo (second of
     * day), exist on recorded times only and once they are complete.
     */
    public static int fragmentDuration(Rig rig, Camera cam, long start, long now) {
        long day = dayStart(start);
        long offset = start - day;
        if (offset < cam.recordFrom || offset >= cam.recordTo || (offset - cam.recordFrom) % cam.fragment != 0) return 0;
        int duration = (int) Math.min(cam.fragment, cam.recordTo - offset);
        if (start + duration > now || !isRecorded(rig, start, now)) return 0;
        return duration;
    }

    /**
     * Size in bytes of a fragment of the camera in a quality (1 full picture, 2 half width and
     * height): its bit rate grows with the picture size.
     */
    public static int fragmentSize(Camera cam, int duration, int quality) {
        return duration * ((cam.width / quality) * (cam.height / quality) / 150);
    }
}
