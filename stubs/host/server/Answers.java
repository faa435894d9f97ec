/*
 * Stand-in for the monitoring server, which cannot be had here (test code, not part of the app).
 * Computes the answer packets for one session's requests from the request and the data set.
 */
package server;

import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import app.packet.XorCodec;
import app.parser.Packet;

final class Answers {
    static final Charset WIN1251 = Charset.forName("Windows-1251");

    private final DataSet data;
    private final String mediaBase;
    /** The logged-in user; null until a login succeeds. */
    private DataSet.User user;

    Answers(DataSet data, String mediaBase) {
        this.data = data;
        this.mediaBase = mediaBase;
    }

    DataSet.User getUser() {
        return user;
    }

    private boolean may(int rightsMask) {
        return user != null && (user.rights & rightsMask) != 0;
    }

    /** The answers to one request; empty when it needs none or the user may not ask it. */
    List<Packet> answer(Packet request) {
        List<Packet> replies = new ArrayList<Packet>();
        int type = request.getType();
        if (type == 0) {
            replies.add(login(request));
            return replies;
        }
        if (user == null) return replies;
        switch (type) {
            case 20:
                // keep-alive and the server-state gate: echo the tag
                replies.add(new Packet(20, 0, 0, 0, echoTag(request)));
                break;
            case 101:
                if (may(1)) replies.add(reply(101, 0, 0, 0, null, Xml.connectionsProfile(data, user)));
                break;
            case 102:
                if (may(1)) replies.add(reply(102, 0, 0, 0, null, Xml.storageProfile(data)));
                break;
            case 65736:
            case 65737:
            case 65738:
            case 65740:
            case 65741:
            case 65744:
                if (may(4)) replies.add(reply(type, 0, 0, 0, null, Xml.directory(data, user, type)));
                break;
            case 7:
                Packet storage = may(0x800) ? storageQuery(request) : null;
                if (storage != null) replies.add(storage);
                break;
            case 13:
                if (request.getParam1() == 1 && may(1)) replies.add(reply(13, 1, 0, 0, null, Xml.mediaList(data, user, mediaBase)));
                break;
            case 14:
                if (may(1)) replies.add(reply(14, 0, request.getParam2(), request.getParam3(), null,
                        Xml.videoDays(data, user, request.getParam2(), request.getParam3(), now())));
                break;
            case 15:
                if (may(1)) replies.add(reply(15, request.getParam1(), request.getParam2(), request.getParam3(), echoTag(request),
                        Xml.videoFragments(data, user, request.getParam1(), request.getParam2(), request.getParam3(), mediaBase, now())));
                break;
            default:
                // 10/11 subscribe and unsubscribe, 5/6 other device queries: no answer
                break;
        }
        return replies;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static Packet.TagPair echoTag(Packet request) {
        Packet.TagPair tag = request.getTag();
        return tag == null ? null : new Packet.TagPair(tag.nibbleCounter.current(), tag.wordCounter.current());
    }

    private static Packet reply(int type, int p1, int p2, int p3, Packet.TagPair tag, String text) {
        return new Packet(type, p1, p2, p3, tag, text.getBytes(WIN1251));
    }

    private static Packet reply(int type, int p1, int p2, int p3, Packet.TagPair tag, byte[] payload) {
        return new Packet(type, p1, p2, p3, tag, payload);
    }

    // ------------------------------------------------------------------ login

    /**
     * Unknown login: Unknown="true"; password not matching (compared after the same transcoding
     * the client applies): Rights 0, read by the client as access denied; past the last day of
     * access: Expired="true"; otherwise the user's rights and name.
     */
    private Packet login(Packet request) {
        Map<String, String> a = firstElement(request.getPayload());
        String login = a.get("Login") != null ? a.get("Login") : "";
        DataSet.User candidate = data.findUser(login);
        StringBuilder x = new StringBuilder("<Authorization");
        Xml.attr(x, "Login", login);
        Xml.attr(x, "Server", data.server);
        Xml.attr(x, "Version", data.version);
        user = null;
        if (candidate == null) {
            Xml.attr(x, "Rights", 0);
            Xml.attr(x, "Unknown", "true");
        } else if (!expectedPassword(candidate.password).equals(a.get("Password"))) {
            Xml.attr(x, "Rights", 0);
        } else if (DataSet.isExpired(candidate, now())) {
            Xml.attr(x, "Rights", 0);
            Xml.attr(x, "Expired", "true");
        } else {
            user = candidate;
            Xml.attr(x, "Rights", candidate.rights);
            Xml.attr(x, "RealLogin", candidate.login);
            Xml.attr(x, "Domain", data.domain);
            Xml.attr(x, "UserId", candidate.userId);
            Xml.attr(x, "UserName", candidate.userName);
            Xml.attr(x, "Division", candidate.division);
            if (!candidate.expires.isEmpty()) Xml.attr(x, "Expiry", DataSet.packDate(DataSet.expiryDay(candidate)));
        }
        x.append("/>");
        return reply(0, 1, 0, 0, null, x.toString());
    }

    /** The password as the client sends it: transcoded, then carried as Windows-1251 text. */
    private static String expectedPassword(String password) {
        return new String(XorCodec.transcodeText(password).getBytes(WIN1251), WIN1251);
    }

    /** The attributes of the first element of a Windows-1251 XML payload. */
    static Map<String, String> firstElement(byte[] payload) {
        final Map<String, String> result = new HashMap<String, String>();
        if (payload == null) return result;
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(
                    new InputSource(new StringReader(new String(payload, WIN1251))), new DefaultHandler() {
                        @Override
                        public void startElement(String uri, String local, String qName, Attributes attributes) {
                            if (!result.isEmpty()) return;
                            for (int i = 0; i < attributes.getLength(); i++) {
                                result.put(attributes.getQName(i), attributes.getValue(i));
                            }
                        }
                    });
        } catch (Exception e) {
            // a malformed request reads as one without attributes
        }
        return result;
    }

    private static int intAttr(Map<String, String> a, String name) {
        try {
            return Integer.parseInt(a.get(name).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ device clocks

    /** One FDV_TIME answer per device of the visible rigs: param1 = rig id << 16 | device index. */
    List<Packet> deviceClocks(long now) {
        List<Packet> result = new ArrayList<Packet>();
        if (user == null || (user.rights & 0x20000405) == 0) return result;
        for (DataSet.Rig rig : data.visibleRigs(user)) {
            if (!rig.online) continue;
            for (DataSet.Device d : rig.devices) {
                int packed = DataSet.packDateTime(now + d.clockOffset);
                byte[] payload = new byte[] {(byte) packed, (byte) (packed >> 8), (byte) (packed >> 16), (byte) (packed >> 24)};
                result.add(new Packet(5, rig.id << 16 | d.idx, 10, 0, payload));
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ storage queries

    /** FN_STORAGE_QUERY: param2 1 day lists, 2 one day's data, 11 hourly preview; param1 the storage index. */
    private Packet storageQuery(Packet request) {
        Map<String, String> q = firstElement(request.getPayload());
        int storageIdx = request.getParam1();
        int brigade = intAttr(q, "Brigade");
        int dataType = intAttr(q, "DataType");
        switch (request.getParam2()) {
            case 1: {
                int day1 = intAttr(q, "Day1");
                int day2 = intAttr(q, "Day2");
                String body = Xml.storageListBody(data, user, storageIdx, brigade, day1, day2, now());
                int crc = crc(body);
                // every attribute the app looks for sits on the first element; nothing may follow </List>
                StringBuilder x = new StringBuilder("<Storage");
                Xml.attr(x, "Brigade", brigade);
                Xml.attr(x, "DataType", dataType);
                Xml.attr(x, "pStorageProfileIndex", intAttr(q, "pStorageProfileIndex"));
                Xml.attr(x, "Day1", day1);
                Xml.attr(x, "Day2", day2);
                Xml.attr(x, "CRC", crc);
                x.append("><List");
                Xml.attr(x, "CRC", crc);
                Xml.attr(x, "IncludeDays", q.get("IncludeDays") != null ? q.get("IncludeDays") : "False");
                Xml.attr(x, "Size", Xml.countGroups(body));
                x.append(">").append(body).append("</List>");
                return reply(7, storageIdx, 1, request.getParam3(), echoTag(request), x.toString());
            }
            case 2: {
                int day = intAttr(q, "Day");
                DataSet.Rig rig = storedRig(storageIdx, brigade);
                DataSet.DataType t = data.findDataType(dataType);
                StringBuilder x = new StringBuilder("<Data");
                Xml.attr(x, "Brigade", brigade);
                Xml.attr(x, "DataType", dataType);
                Xml.attr(x, "Day", day);
                Xml.attr(x, "CRC", 0);
                x.append(">");
                byte[] head = x.toString().getBytes(WIN1251);
                byte[] file = (rig != null && t != null && rig.dataTypes.contains(t.id))
                        ? ArchiveFile.day(data, rig, t, DataSet.unpackDate(day), now()) : new byte[0];
                byte[] payload = new byte[head.length + file.length];
                System.arraycopy(head, 0, payload, 0, head.length);
                System.arraycopy(file, 0, payload, head.length, file.length);
                return reply(7, storageIdx, 2, 0, echoTag(request), payload);
            }
            case 11: {
                int hours = intAttr(q, "Hours");
                int points = intAttr(q, "Points");
                DataSet.Rig rig = storedRig(storageIdx, brigade);
                DataSet.DataType t = data.findDataType(dataType);
                StringBuilder x = new StringBuilder("<Preview");
                Xml.attr(x, "Brigade", brigade);
                Xml.attr(x, "DataType", dataType);
                Xml.attr(x, "Hours", hours);
                Xml.attr(x, "Points", points);
                x.append(">");
                byte[] head = x.toString().getBytes(WIN1251);
                int[] values = (rig != null && t != null && rig.dataTypes.contains(t.id))
                        ? ArchiveFile.preview(rig, t, hours, points, now()) : new int[0];
                byte[] payload = new byte[head.length + values.length * 4];
                System.arraycopy(head, 0, payload, 0, head.length);
                for (int i = 0; i < values.length; i++) {
                    int v = values[i];
                    int o = head.length + i * 4;
                    payload[o] = (byte) v;
                    payload[o + 1] = (byte) (v >> 8);
                    payload[o + 2] = (byte) (v >> 16);
                    payload[o + 3] = (byte) (v >> 24);
                }
                return reply(7, storageIdx, 11, request.getParam3(), echoTag(request), payload);
            }
            default:
                return null;
        }
    }

    /** The visible rig with that id kept in that storage, or null. */
    private DataSet.Rig storedRig(int storageIdx, int rigId) {
        DataSet.Rig rig = data.findRig(rigId);
        if (rig == null || rig.storage != storageIdx || !data.visibleRigs(user).contains(rig)) return null;
        return rig;
    }

    static int crc(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(WIN1251));
        return (int) (crc.getValue() & 0x7FFFFFFF);
    }
}
