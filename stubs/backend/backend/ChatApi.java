// Stand-in for the app's backend: the messaging side of the replacement server. Web presence
// (/presence), group chat (/gch.ashx) and group conferences (/groupchat/<id>/conference/...),
// event history (/ch.ashx getList, setRead, getMessageInfo; /history), history flags
// (/v2/history/events/flags and .../threads), attachments (/attachment, /download.ashx).
package backend;

import backend.BackendServer.Req;
import backend.BackendServer.Resp;
import backend.Store.Account;
import backend.Store.Attachment;
import backend.Store.Event;
import backend.Store.Group;
import backend.Store.GroupMessage;
import backend.Store.Member;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

final class ChatApi {
    final Store st;

    ChatApi(Store st) { this.st = st; }

    Resp route(Req r, String p) {
        if (p.equals("/presence")) return presence(r);
        if (p.equals("/gch.ashx")) return groupChat(r);
        if (p.startsWith("/groupchat/") && p.contains("/conference/")) return conference(r);
        if (p.equals("/ch.ashx") || p.equals("/history")) return history(r);
        if (p.equals("/v2/history/events/flags")) return flags(r);
        if (p.equals("/v2/history/events/flags/threads")) return threads(r);
        if (p.equals("/attachment") || p.startsWith("/attachment/")) return attachment(r);
        if (p.equals("/download.ashx")) return download(r);
        return null;
    }

    // ---- presence --------------------------------------------------------------------------

    Resp presence(Req r) {
        Account a = st.user(r);
        if (a == null) return Resp.challenge();
        Map<String, Object> pm = Json.obj(r.p("pm"));
        long now = st.now();
        switch (r.p("m")) {
            case "setLastActive":
                a.lastActive = now;
                if ("logged out".equals(a.status)) { a.status = "online"; a.statusDate = now; }
                return Resp.text("200");
            case "setStatus": {
                String s = Json.str(pm, "s");
                if (!s.matches("online|busy|away|logged out")) return Resp.text("400");
                a.status = s;
                a.statusDate = now;
                a.lastActive = now;
                a.presenceModified = now;
                return Resp.text("200");
            }
            case "setTextStatus":
                a.textStatus = Json.str(pm, "ts");
                a.textStatusDate = now;
                a.presenceModified = now;
                return Resp.text("200");
            case "getLastActive": {
                Account o = st.find(Json.str(pm, "l"));
                if (o == null) return Resp.text("404");
                String s = "logged out".equals(o.status) || o.lastActive == 0 || now - o.lastActive > 15 * 60_000L ? "offline" : o.status;
                long ls = o.lastActive > 0 ? o.lastActive : o.created;
                return Resp.json(Json.map("s", s, "ls", Store.isoSp(ls)));
            }
            case "getCompanyBuddyStatus": {
                long newest = 0;
                for (Account o : st.accounts.values()) newest = Math.max(newest, Math.max(o.presenceModified, o.created));
                long since = Store.parseDate(r.header("If-Modified-Since"));
                Resp res;
                if (since >= 0 && newest < since + 1000) res = Resp.text(304, "");
                else {
                    List<Object> out = new ArrayList<>();
                    for (Account o : st.accounts.values()) {
                        if (!o.activated) continue;
                        out.add(Json.map("id", Long.parseLong(o.login), "l", o.login, "av", o.avatar != null ? "1" : "0",
                                "avdt", o.avatarDate > 0 ? Store.isoT(o.avatarDate) : "", "pv", "0", "pvdt", "",
                                "ts", o.textStatus, "tsdt", o.textStatusDate > 0 ? Store.isoT(o.textStatusDate) : ""));
                    }
                    res = Resp.json(out);
                }
                return res.header("Date", Store.httpDate(now)).header("Expires", Store.httpDate(now + 60_000L));
            }
            default:
                return Resp.text("400");
        }
    }

    // ---- group chat ------------------------------------------------------------------------

    static String gcBody(String code, Group g, long mid, String mb, String tail) {
        return "~[GC M:'" + code + "' GID:" + g.id + " MID:" + mid + (mb == null ? "" : " MB:[" + mb + "]") + "]" + (tail == null ? "" : tail);
    }

    static String quoted(List<String> logins) {
        StringBuilder b = new StringBuilder();
        for (String l : logins) b.append(b.length() > 0 ? "," : "").append('\'').append(l).append('\'');
        return b.toString();
    }

    boolean active(Member m) { return "j".equals(m.status) || "w".equals(m.status); }

    /** Posts one group event to every member still in the group (and to extra logins). */
    void notifyGroup(Group g, long mid, String from, String dn, String body, Set<String> extra) {
        Set<String> to = new LinkedHashSet<>();
        for (Member m : g.members.values()) if (active(m)) to.add(m.login);
        if (extra != null) to.addAll(extra);
        for (String login : to) {
            if (!st.accounts.containsKey(login)) continue;
            boolean out = login.equals(from);
            st.addEvent(login, "s", "g", "gid", Long.toString(g.id), "mid", Long.toString(mid), "rs", from, "dn", dn,
                    "sb", out ? "out" : "in", "ms", "s", "mb", body, "gs", g.subject, "go", g.owner,
                    "at", g.avatarDate > 0 ? Store.isoT(g.avatarDate) : "", "ae", g.autoEnabled ? 1 : 0);
        }
    }

    Map<String, Object> groupJson(Group g) {
        List<Object> gm = new ArrayList<>(), gg = new ArrayList<>();
        for (Member m : g.members.values()) {
            (m.guest ? gg : gm).add(Json.map("l", m.login, "dn", m.dn, "ts", Store.isoT(m.ts), "s", m.status, "a", m.admin));
        }
        return Json.map("gs", g.subject, "go", g.owner, "ts", Store.isoT(g.created), "at", g.avatarDate > 0 ? Store.isoT(g.avatarDate) : "",
                "ae", g.autoEnabled ? 1 : 0, "vt", "-1", "sdt", Store.isoT(g.created), "gm", gm, "gg", gg);
    }

    Resp groupChat(Req r) {
        Account a = st.user(r);
        if (a == null) return Resp.challenge();
        Map<String, Object> pm = Json.obj(r.p("pm"));
        String method = r.p("gm");
        String dn = Json.str(pm, "dn").isEmpty() ? st.displayName(a) : Json.str(pm, "dn");
        long now = st.now();
        if ("addGroup".equals(method)) {
            Group g = new Group();
            g.id = st.nextGroupId();
            g.subject = Json.str(pm, "gs");
            g.owner = a.login;
            g.created = now;
            Member me = member(g, a.login, dn);
            me.status = "j";
            me.admin = true;
            for (String l : Json.strings(pm.get("gm"))) {
                Account o = st.find(l);
                if (o != null && o != a) member(g, o.login, st.displayName(o));
            }
            st.groups.put(g.id, g);
            long mid = st.nextMid();
            notifyGroup(g, mid, a.login, dn, gcBody("NG", g, mid, null, Json.write(Json.map("gs", g.subject))), null);
            return Resp.json(Json.map("mid", Long.toString(mid), "id", Long.toString(g.id)));
        }
        Group g = st.groups.get(Json.num(pm, "id", -1));
        if (g == null) return Resp.text("404");
        Member me = g.members.get(a.login);
        if (me == null || (!active(me) && !"getGroup".equals(method))) return Resp.text("403");
        List<String> logins = new ArrayList<>();
        for (String l : Json.strings(pm.get("gm"))) { Account o = st.find(l); logins.add(o != null ? o.login : l); }
        long mid = st.nextMid();
        switch (method) {
            case "getGroup":
                return Resp.json(groupJson(g));
            case "addMember": {
                if (!me.admin && !g.autoEnabled) return Resp.text("403");
                List<String> added = new ArrayList<>();
                for (String l : logins) {
                    Account o = st.accounts.get(l);
                    if (o == null) continue;
                    Member m = g.members.get(l);
                    if (m == null || !active(m)) { member(g, l, st.displayName(o)).status = "w"; added.add(l); }
                }
                if (added.isEmpty()) return Resp.text("400");
                notifyGroup(g, mid, a.login, dn, gcBody("NM", g, mid, quoted(added), null), null);
                break;
            }
            case "delMember": {
                if (!me.admin) return Resp.text("403");
                Set<String> gone = new LinkedHashSet<>();
                for (String l : logins) { Member m = g.members.get(l); if (m != null && active(m)) { m.status = "d"; m.ts = now; gone.add(l); } }
                if (gone.isEmpty()) return Resp.text("400");
                notifyGroup(g, mid, a.login, dn, gcBody("DM", g, mid, quoted(new ArrayList<>(gone)), null), gone);
                break;
            }
            case "addAdmin":
            case "delAdmin": {
                if (!me.admin) return Resp.text("403");
                for (String l : logins) { Member m = g.members.get(l); if (m != null) m.admin = "addAdmin".equals(method); }
                notifyGroup(g, mid, a.login, dn, gcBody("EG", g, mid, null, Json.write(Json.map("gm", logins))), null);
                break;
            }
            case "joinGroup":
                me.status = "j";
                me.ts = now;
                notifyGroup(g, mid, a.login, dn, gcBody("JG", g, mid, quoted(List.of(a.login)), null), null);
                break;
            case "leaveGroup":
                me.status = "l";
                me.ts = now;
                me.admin = false;
                notifyGroup(g, mid, a.login, dn, gcBody("LG", g, mid, quoted(List.of(a.login)), null), Set.of(a.login));
                if (g.owner.equals(a.login)) {
                    for (Member m : g.members.values()) if ("j".equals(m.status)) { g.owner = m.login; m.admin = true; break; }
                }
                break;
            case "delAvatar":
                g.avatar = null;
                g.avatarDate = now;
                notifyGroup(g, mid, a.login, dn, gcBody("EG", g, mid, null,
                        Json.write(Json.map("at", Json.map("new", Store.isoT(now)), "ae", Json.map("new", "0")))), null);
                break;
            case "setAvatar": { // multipart: the picture in datafile; answers the new avatar date
                BackendServer.Req.Part part = r.parts.get("datafile");
                if (part == null || part.data.length == 0) return Resp.text("400");
                g.avatar = part.data;
                g.avatarDate = now;
                g.autoEnabled = true;
                notifyGroup(g, mid, a.login, dn, gcBody("EG", g, mid, null,
                        Json.write(Json.map("at", Json.map("new", Store.isoT(now)), "ae", Json.map("new", "1")))), null);
                return Resp.json(Json.map("mid", Long.toString(mid), "at", Store.isoT(now)));
            }
            case "setGroupSubject": {
                String old = g.subject;
                g.subject = Json.str(pm, "gs");
                notifyGroup(g, mid, a.login, dn, gcBody("EG", g, mid, null,
                        Json.write(Json.map("gs", Json.map("old", old, "new", g.subject)))), null);
                break;
            }
            case "sendMessage": {
                if (!"j".equals(me.status)) return Resp.text("403");
                GroupMessage m = new GroupMessage();
                m.mid = mid;
                m.gid = g.id;
                m.from = a.login;
                m.text = Json.str(pm, "mb");
                m.time = now;
                st.groupMessages.put(mid, m);
                notifyGroup(g, mid, a.login, dn, gcBody("MG", g, mid, null, m.text), null);
                break;
            }
            case "confMessage":
            case "readMessage": {
                GroupMessage m = st.groupMessages.get(Json.num(pm, "mid", -1));
                if (m == null || m.gid != g.id) return Resp.text("404");
                boolean read = "readMessage".equals(method);
                m.confirmed.putIfAbsent(a.login, now);
                if (read) m.read.putIfAbsent(a.login, now);
                for (Event e : st.events.values()) {
                    if (!Long.toString(m.mid).equals(e.f.get("mid"))) continue;
                    if (e.owner.equals(a.login)) { e.f.put("ms", read ? "r" : "d"); st.touch(e); }
                    else if (e.owner.equals(m.from) && !"r".equals(e.f.get("ms"))) { e.f.put("ms", read ? "r" : "d"); st.touch(e); }
                }
                return Resp.text("200");
            }
            case "getMessageInfo": {
                GroupMessage m = st.groupMessages.get(Json.num(pm, "mid", -1));
                if (m == null || m.gid != g.id) return Resp.text("404");
                List<Object> out = new ArrayList<>();
                for (Map.Entry<String, Long> e : m.confirmed.entrySet()) {
                    Long rd = m.read.get(e.getKey());
                    out.add(Json.map("l", e.getKey(), "cf", Store.isoT(e.getValue()), "rd", rd == null ? "" : Store.isoT(rd)));
                }
                return Resp.json(out);
            }
            default:
                return Resp.text("400");
        }
        return Resp.json(Json.map("mid", Long.toString(mid)));
    }

    Member member(Group g, String login, String dn) {
        Member m = g.members.computeIfAbsent(login, k -> new Member());
        m.login = login;
        m.dn = dn;
        m.ts = st.now();
        return m;
    }

    Resp conference(Req r) {
        Account a = st.user(r);
        if (a == null) return Resp.challenge();
        String[] seg = r.path.split("/"); // "", groupchat, <id>, conference, <op>
        Group g;
        try { g = st.groups.get(Long.parseLong(seg[2])); } catch (RuntimeException e) { g = null; }
        if (g == null) return Resp.text(404, "404");
        Member me = g.members.get(a.login);
        String op = seg.length > 4 ? seg[4] : "";
        if (me == null || !("j".equals(me.status) || "status".equals(op) && active(me))) return Resp.text(403, "403");
        if ("status".equals(op)) {
            List<Object> gm = new ArrayList<>(), gg = new ArrayList<>();
            for (Map.Entry<String, String> e : g.conference.entrySet()) {
                Member m = g.members.get(e.getKey());
                String state = g.confStatus.getOrDefault(e.getKey(), "1");
                (m != null && m.guest ? gg : gm).add(Json.map("l", e.getKey(), "display_name", m == null ? e.getKey() : m.dn,
                        "v", 0, "a", 1, "status", Integer.parseInt(state), "pid", e.getValue()));
            }
            return Resp.json(Json.map("gm", gm, "gg", gg));
        }
        if (!"invite".equals(op)) return Resp.text(404, "404");
        if ("POST".equals(r.method)) {
            if (!g.conference.containsKey(a.login)) { g.conference.put(a.login, "p" + st.code(6)); g.confStatus.put(a.login, "2"); }
            List<Object> gm = new ArrayList<>();
            for (String l : Json.strings(Json.obj(r.bodyText()).get("gm"))) {
                Member m = g.members.get(l);
                if (m == null || !"j".equals(m.status)) continue;
                String pid = g.conference.computeIfAbsent(l, k -> "p" + st.code(6));
                g.confStatus.putIfAbsent(l, "1");
                gm.add(Json.map("l", l, "pid", pid));
            }
            return Resp.json(Json.map("gm", gm, "gg", new ArrayList<>()));
        }
        // PUT (sent as PATCH by the app): cancels the listed participants.
        List<Object> list = Json.arr(r.bodyText());
        if (list == null) return Resp.text(400, "400");
        for (Object o : list) {
            if (!(o instanceof Map)) continue;
            String pid = Json.str(castMap(o), "pid");
            g.conference.values().removeIf(pid::equals);
        }
        g.confStatus.keySet().retainAll(g.conference.keySet());
        return Resp.text("200");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object o) { return (Map<String, Object>) o; }

    // ---- history ---------------------------------------------------------------------------

    List<Event> eventsOf(String login) {
        List<Event> out = new ArrayList<>();
        for (Event e : st.events.values()) if (e.owner.equals(login)) out.add(e);
        out.sort(Comparator.comparingLong((Event e) -> e.time).reversed());
        return out;
    }

    Resp history(Req r) {
        Account a = st.user(r);
        if (a == null) return Resp.challenge();
        Map<String, Object> pm = Json.obj(r.p("pm"));
        long now = st.now();
        switch (r.p("cm")) {
            case "getList": {
                List<Event> all = eventsOf(a.login);
                List<Object> out = new ArrayList<>();
                if (pm.containsKey("rs") || pm.containsKey("gid")) {
                    long before = Store.parseDate(Json.str(pm, "sdt"));
                    int total = 0;
                    for (Event e : all) {
                        boolean match = pm.containsKey("gid") ? Json.str(pm, "gid").equals(e.f.get("gid"))
                                : Json.str(pm, "rs").equals(e.f.get("rs")) && !"g".equals(e.f.get("s"));
                        if (match && (before < 0 || e.time < before) && total++ < 100) out.add(e.f);
                    }
                    return Resp.json(out).header("Content-Range", "records 0-" + Math.max(0, out.size() - 1) + "/" + total);
                }
                long since = pm.containsKey("th") ? -1 : Store.parseDate(r.header("If-Modified-Since"));
                List<Event> changed = new ArrayList<>();
                for (Event e : all) if (since < 0 || e.mod >= since) changed.add(e);
                if (since >= 0 && changed.isEmpty()) return Resp.text(304, "");
                int from = 0, to = changed.size() - 1;
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("records=(\\d+)-(\\d+)").matcher(r.header("Range"));
                if (m.find()) { from = Integer.parseInt(m.group(1)); to = Math.min(to, Integer.parseInt(m.group(2))); }
                for (int i = from; i <= to; i++) out.add(changed.get(i).f);
                return Resp.json(out).header("Content-Range", "records " + from + "-" + Math.max(from, to) + "/" + changed.size())
                        .header("Last-Modified", Store.httpDate(now))
                        .header("X-Threads-Last-Modified", Store.httpDate(Math.max(a.threadsModified, a.created)));
            }
            case "setRead": {
                int n = 0;
                for (String id : Json.strings(pm.get("id"))) {
                    Event e = st.events.get(Json.num(Json.map("i", id), "i", -1));
                    if (e == null || !e.owner.equals(a.login)) continue;
                    e.f.put("ms", "r");
                    e.f.put("new", 0);
                    st.touch(e);
                    n++;
                    GroupMessage gm = st.groupMessages.get(Json.num(e.f, "mid", -1));
                    if (gm != null) { gm.confirmed.putIfAbsent(a.login, now); gm.read.putIfAbsent(a.login, now); }
                }
                return Resp.text(n > 0 ? "200" : "404");
            }
            case "getMessageInfo": {
                String mid = Json.str(pm, "mid"), rs = Json.str(pm, "rs");
                for (Event e : eventsOf(a.login)) {
                    if (!mid.equals(Json.str(e.f, "mid")) || (!rs.isEmpty() && !rs.equals(e.f.get("rs")) && !rs.equals(e.f.get("gid")))) continue;
                    GroupMessage gm = st.groupMessages.get(Json.num(e.f, "mid", -1));
                    String cf = "", rd = "";
                    if (gm != null) {
                        Long c = gm.confirmed.isEmpty() ? null : gm.confirmed.values().iterator().next();
                        Long d = gm.read.isEmpty() ? null : gm.read.values().iterator().next();
                        cf = c == null ? "" : Store.isoT(c);
                        rd = d == null ? "" : Store.isoT(d);
                    } else {
                        String ms = Json.str(e.f, "ms");
                        if (ms.equals("d") || ms.equals("r")) cf = Store.isoT(e.mod);
                        if (ms.equals("r")) rd = Store.isoT(e.mod);
                    }
                    return Resp.json(Json.map("st", Store.isoT(e.time), "cf", cf, "rd", rd));
                }
                return Resp.text("404");
            }
            default:
                return Resp.text("400");
        }
    }

    Resp flags(Req r) {
        Account a = st.user(r);
        if (a == null) return Resp.challenge();
        Map<String, Object> pm = Json.obj(r.bodyText());
        for (String key : new String[] {"d", "s", "us"}) {
            Object lists = pm.get(key);
            if (!(lists instanceof Map)) continue;
            for (String id : Json.strings(castMap(lists).get("ids"))) {
                Event e = st.events.get(Json.num(Json.map("i", id), "i", -1));
                if (e == null || !e.owner.equals(a.login)) continue;
                if ("d".equals(key)) e.f.put("fd", 1);
                else e.f.put("fs", "s".equals(key) ? 1 : 0);
                st.touch(e);
            }
        }
        for (String key : new String[] {"a", "ua"}) {
            Object o = pm.get(key);
            if (!(o instanceof Map)) continue;
            for (String n : Json.strings(castMap(o).get("thl"))) { if ("a".equals(key)) a.archived.add("l:" + n); else a.archived.remove("l:" + n); }
            for (String n : Json.strings(castMap(o).get("thg"))) { if ("a".equals(key)) a.archived.add("g:" + n); else a.archived.remove("g:" + n); }
            a.threadsModified = st.now();
        }
        return Resp.text("200");
    }

    Resp threads(Req r) {
        Account a = st.user(r);
        if (a == null) return Resp.challenge();
        long since = Store.parseDate(r.header("If-Modified-Since"));
        long modified = Math.max(a.threadsModified, a.created);
        if (since >= 0 && modified < since + 1000) return Resp.text(304, "");
        Set<String> keys = new LinkedHashSet<>();
        for (Event e : eventsOf(a.login)) {
            if ("g".equals(e.f.get("s"))) keys.add("g:" + e.f.get("gid"));
            else if (!Json.str(e.f, "rs").isEmpty()) keys.add("l:" + e.f.get("rs"));
        }
        keys.addAll(a.archived);
        List<Object> out = new ArrayList<>();
        for (String k : keys) out.add(Json.map(k.startsWith("g:") ? "thg" : "thl", k.substring(2), "fa", a.archived.contains(k) ? 1 : 0));
        return Resp.json(out).header("Last-Modified", Store.httpDate(modified));
    }

    // ---- attachments -----------------------------------------------------------------------

    boolean mayRead(Attachment at, Account a) {
        if (at.owner.equals(a.login)) return true;
        for (String rcp : at.recipients) {
            String who = rcp.replaceAll("^sips?:", "").replaceAll("@.*$", "");
            if (who.equals(a.login) || (!a.number.isEmpty() && Api.digits(who).equals(a.number))) return true;
            Group g = st.groups.get(Json.num(Json.map("i", who), "i", -1));
            if (g != null && g.members.containsKey(a.login)) return true;
        }
        return false;
    }

    static List<String> recipients(String r) {
        List<String> out = new ArrayList<>();
        List<Object> arr = Json.arr(r);
        if (arr != null) out.addAll(Json.strings(arr));
        else for (String s : r.split("[,;\\s]+")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    Resp attachment(Req r) {
        Account a = st.user(r);
        if (a == null) return Resp.challenge();
        String rest = r.path.length() > "/attachment".length() ? r.path.substring("/attachment/".length()) : "";
        if ("POST".equals(r.method) && rest.isEmpty()) {
            BackendServer.Req.Part file = r.parts.get("datafile");
            if (file == null || file.data.length == 0) return Resp.text(400, "400");
            Attachment at = new Attachment();
            at.id = st.secret(24);
            at.owner = a.login;
            at.filename = file.filename;
            at.type = file.type;
            at.data = file.data;
            BackendServer.Req.Part th = r.parts.get("thumbnail");
            if (th != null && th.data.length > 0) at.thumb = th.data;
            at.recipients.addAll(recipients(r.p("r")));
            st.attachments.put(at.id, at);
            return Resp.text(at.id);
        }
        boolean thumb = rest.startsWith("thumbnail/");
        Attachment at = st.attachments.get(thumb ? rest.substring("thumbnail/".length()) : rest);
        if (at == null) return Resp.text(404, "404");
        if ("PUT".equals(r.method) || "PATCH".equals(r.method)) {
            if (!at.owner.equals(a.login)) return Resp.text(403, "403");
            at.recipients.addAll(recipients(r.p("r")));
            return Resp.text("200");
        }
        if (!mayRead(at, a)) return Resp.text(403, "403");
        if (!thumb) return Resp.bytes(at.data, at.type);
        byte[] t = at.thumb != null ? at.thumb : scaled(at.data, 200, 200);
        return t == null ? Resp.text(404, "404") : Resp.bytes(t, at.thumb != null ? "image/jpeg" : "image/jpeg");
    }

    Resp download(Req r) {
        Attachment at = st.attachments.get(r.p("id"));
        Account a = st.accounts.get(r.p("l"));
        if (a == null) a = st.user(r);
        if (at == null) return Resp.text(404, "404");
        if (a == null || !mayRead(at, a)) return Resp.text(403, "403");
        int w = (int) Json.num(Json.map("w", r.p("w")), "w", 0), h = (int) Json.num(Json.map("h", r.p("h")), "h", 0);
        if (w > 0 && h > 0) {
            byte[] s = scaled(at.data, w, h);
            if (s != null) return Resp.bytes(s, "image/jpeg");
        }
        return Resp.bytes(at.data, at.type);
    }

    /** The image scaled to fit w x h as JPEG, or null when the data is not an image. */
    static byte[] scaled(byte[] data, int w, int h) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            if (src == null) return null;
            double k = Math.min(1.0, Math.min((double) w / src.getWidth(), (double) h / src.getHeight()));
            int tw = Math.max(1, (int) Math.round(src.getWidth() * k)), th = Math.max(1, (int) Math.round(src.getHeight() * k));
            BufferedImage dst = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, tw, th, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(dst, "jpg", out);
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
