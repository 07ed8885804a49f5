// Stand-in for the app's backend: request routing, and the account side of the API (registration
// by number and by id, activation, login, profile, password, push token, hello, deactivation,
// SIP server list, user search, contacts and blocks, PBX directory, avatars, voicemail greeting,
// provisioning). Replies are the bodies and codes the app's request classes read.
package backend;

import backend.BackendServer.Req;
import backend.BackendServer.Resp;
import backend.Store.Account;
import backend.Store.Pending;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Api {
    final Store st;
    final ChatApi chat;
    final ShopApi shop;

    Api(Store st) {
        this.st = st;
        this.chat = new ChatApi(st);
        this.shop = new ShopApi(st);
    }

    Resp route(Req r) {
        String p = r.path.toLowerCase();
        switch (p) {
            case "/register.ashx": return register(r, false);
            case "/spn.ashx": return register(r, true);
            case "/ds.ashx": return smsState(r);
            case "/nc.ashx": return feedback(r);
            case "/aa.ashx": return activate(r);
            case "/authorize.ashx": return authorize(r);
            case "/profile.ashx": return profile(r);
            case "/pd.ashx": return profileUpdate(r);
            case "/scp.ashx": return password(r);
            case "/pn.ashx": return pushToken(r);
            case "/hello.ashx": return hello(r);
            case "/remove.ashx": return remove(r);
            case "/balancing.ashx": return balancing(r);
            case "/search.ashx": return search(r);
            case "/contacts.ashx": return contacts(r);
            case "/cs.ashx": return directory(r);
            case "/avatar.ashx": return avatar(r);
            case "/voicemail/greeting": return greeting(r);
            default: break;
        }
        if (p.startsWith("/ps/get/")) return provisioning(r);
        Resp c = chat.route(r, p);
        if (c == null) c = shop.route(r, p);
        return c != null ? c : Resp.text(404, "404");
    }

    static String digits(String s) { return s == null ? "" : s.replaceAll("[^0-9]", ""); }

    static Map<String, Object> creds(Account a) { return Json.map("p", a.sipPass, "l", a.login, "ext", a.ext); }

    // ---- registration by phone number (/register.ashx, /spn.ashx) and by id ---------------

    Resp register(Req r, boolean spn) {
        if ("-3".equals(r.p("code")) && r.has("un")) return registerById(r);
        String number = digits(r.p("pn"));
        String cc = digits(r.p("cc"));
        if (!number.isEmpty() && !cc.isEmpty() && !number.startsWith(cc)) number = cc + number;
        Account caller = spn ? st.user(r) : null;
        if (spn && caller == null) return Resp.text("403");
        if (number.length() < 5 || number.length() > 15) return Resp.text("421");
        return r.has("p") ? stepTwo(r, number, caller) : stepOne(r, number, cc, caller);
    }

    Resp stepOne(Req r, String number, String cc, Account caller) {
        String udid = r.p("udid");
        String token = r.p("code");
        Account owner = st.byNumber(number);
        if (caller != null) {
            if (owner == caller) return Resp.text("441");
            if (owner != null) return Resp.text("436");
        } else if (!token.startsWith("-")) {
            // Login with number and password: credentials for the right password, else rejected.
            if (owner != null && owner.activated && (token.equals(owner.sipPass) || token.equals(owner.idPass))) {
                owner.devices.add(udid);
                return Resp.json(creds(owner));
            }
            return Resp.text("403");
        } else if (owner != null && owner.devices.contains(udid) && !"-2".equals(token)) {
            // Known number on a device it already signed in from: the account's credentials.
            return Resp.json(creds(owner));
        }
        long now = st.now();
        List<Long> sent = st.smsLog.computeIfAbsent(udid + "|" + number, k -> new ArrayList<>());
        sent.removeIf(t -> now - t > 3600_000L);
        if (sent.size() >= 5) return Resp.text("427");
        sent.add(now);
        Pending pd = new Pending();
        pd.number = number;
        pd.cc = cc;
        pd.iso = r.p("cn");
        pd.udid = udid;
        pd.code = st.code(4);
        pd.created = now;
        pd.callback = "-2".equals(token);
        pd.spnLogin = caller == null ? null : caller.login;
        st.pending.put(number, pd);
        System.out.println("[backend] " + (pd.callback ? "CALLBACK" : "SMS") + " to +" + number + ": activation code " + pd.code);
        return Resp.text(pd.callback ? "202" : "201");
    }

    Resp stepTwo(Req r, String number, Account caller) {
        Pending pd = st.pending.get(number);
        if (pd == null) return Resp.text("405");
        if (pd.attempts >= 5) return Resp.text("412");
        if (!pd.code.equals(r.p("code").trim())) {
            pd.attempts++;
            return Resp.text(pd.attempts >= 5 ? "412" : "405");
        }
        st.pending.remove(number);
        if (caller != null) {
            Account other = st.byNumber(number);
            if (other != null && other != caller) return Resp.text("436");
            caller.number = number;
            caller.cc = pd.cc;
            caller.iso = pd.iso;
            caller.profile.put("pn", number);
            return Resp.text("200");
        }
        Account a = st.byNumber(number);
        if (a == null) {
            a = st.newAccount();
            a.number = number;
            a.cc = pd.cc;
            a.iso = pd.iso;
            a.profile.put("pn", number);
            a.profile.put("co", pd.iso);
            a.profile.put("cc", pd.cc);
            System.out.println("[backend] account " + a.login + " for +" + number + ", provisioning code " + a.provisioningCode);
        }
        String pass = r.p("p");
        if (pass.length() >= 6) a.sipPass = pass;
        a.activated = true;
        a.devices.add(r.p("udid"));
        return Resp.text(a.login);
    }

    Resp smsState(Req r) {
        String udid = r.p("udid");
        Pending last = null;
        for (Pending pd : st.pending.values()) if (pd.udid.equals(udid) && !pd.callback) last = pd;
        if (last == null) return Resp.text("404");
        // The code is printed on the console instead of sent; that counts as delivered.
        return Resp.json(Json.map("s", "delivered", "c", "0"));
    }

    Resp feedback(Req r) {
        st.feedback.add(new String[] {r.p("pn"), r.p("em"), r.p("udid"), r.p("d"), r.p("vvn")});
        System.out.println("[backend] feedback from +" + r.p("pn") + " <" + r.p("em") + ">");
        return Resp.text("200");
    }

    Resp registerById(Req r) {
        String un = r.p("un").trim(), up = r.p("up"), em = r.p("em").trim();
        if (!em.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Resp.text("410");
        if (un.isEmpty() || st.byUsername(un) != null || st.accounts.containsKey(un)) return Resp.text("408");
        if (st.byEmail(em) != null) return Resp.text("409");
        if (up.isEmpty()) return Resp.text("400");
        Account a = st.newAccount();
        a.username = un;
        a.idPass = up;
        a.email = em;
        a.profile.put("em", em);
        a.profile.put("un", un);
        a.activationCode = st.code(6);
        System.out.println("[backend] e-mail to " + em + ": activation code " + a.activationCode + " for " + un
                + " (login " + a.login + ", provisioning code " + a.provisioningCode + ")");
        return Resp.text("201");
    }

    Resp activate(Req r) {
        String ac = r.p("ac").trim();
        for (Account a : st.accounts.values()) {
            if (!a.activated && ac.equals(a.activationCode)) {
                a.activated = true;
                a.activationCode = null;
                return Resp.text("200");
            }
        }
        return Resp.text("404");
    }

    Resp authorize(Req r) {
        Account a = st.byUsername(r.p("un").trim());
        if (a == null) a = st.find(r.p("un").trim());
        if (a == null) a = st.byEmail(r.p("un").trim()); // the app logs in by e-mail
        if (a == null) return Resp.text("400");
        String up = r.p("up");
        if (!(up.equals(a.idPass) || up.equals(a.sipPass))) return Resp.text("406");
        if (!a.activated) return Resp.text("445");
        String dev = r.device();
        if (!dev.isEmpty() && !a.devices.contains(dev) && a.devices.size() >= 5) return Resp.text("451");
        if (!dev.isEmpty()) a.devices.add(dev);
        return Resp.json(creds(a));
    }

    // ---- profile and password -------------------------------------------------------------

    Map<String, Object> profileJson(Account a, boolean own) {
        Map<String, String> p = a.profile;
        boolean share = !"0".equals(p.getOrDefault("sp", "1"));
        return Json.map("fn", p.getOrDefault("fn", ""), "ln", p.getOrDefault("ln", ""), "em", own ? p.getOrDefault("em", "") : "",
                "co", p.getOrDefault("co", a.iso), "cc", p.getOrDefault("cc", a.cc), "ci", p.getOrDefault("ci", ""),
                "sx", p.getOrDefault("sx", ""), "tz", Json.num(new LinkedHashMap<>(p), "tz", 0), "bd", p.getOrDefault("bd", ""),
                "sp", share ? 1 : 0, "pn", own || share ? a.number : "", "un", a.username == null ? "" : a.username);
    }

    Resp profile(Req r) {
        Account a = st.user(r);
        if (a == null) return Resp.text("401");
        if (!r.p("cl").isEmpty()) {
            Account other = st.find(r.p("cl"));
            return other == null ? Resp.text("404") : Resp.json(profileJson(other, other == a));
        }
        return Resp.json(profileJson(a, true));
    }

    Resp profileUpdate(Req r) {
        Account a = st.user(r);
        if (a == null) return Resp.text("401");
        for (String k : new String[] {"fn", "ln", "em", "co", "ci", "sx", "tz", "bd", "sp"}) {
            if (!r.has(k)) continue;
            String v = r.p(k);
            if ("NULL".equals(v)) v = "";
            if ("sx".equals(k) && !v.isEmpty() && !v.matches("[mf]")) return Resp.text("400");
            if ("bd".equals(k) && !v.isEmpty() && !v.matches("\\d{4}-\\d\\d-\\d\\d")) return Resp.text("400");
            a.profile.put(k, v);
            if ("em".equals(k)) a.email = v;
        }
        a.presenceModified = st.now();
        return Resp.text("200");
    }

    Resp password(Req r) {
        Account a = st.user(r);
        if (a == null) return Resp.challenge();
        String op = r.p("op"), np = r.p("np");
        if (!r.has("np")) return Resp.text(a.idPass == null ? "438" : "437");
        if (np.isEmpty()) return Resp.text("400");
        if (r.has("op")) {
            if (!op.equals(a.idPass)) return Resp.text("440");
            if (np.equals(op)) return Resp.text("439");
        } else if (a.idPass != null) {
            return Resp.text("437");
        }
        a.idPass = np;
        return Resp.text("200");
    }

    Resp pushToken(Req r) {
        Account a = st.user(r);
        if (a == null) return Resp.text("401");
        // An empty token is the app's logout: the device gets no more pushes.
        if (r.p("dt").isEmpty()) {
            a.pushToken = null;
            return Resp.text("200");
        }
        a.pushToken = r.p("pp") + ":" + r.p("dt");
        return Resp.text("200");
    }

    Resp hello(Req r) {
        String dv = r.p("dv").isEmpty() ? "0" : r.p("dv");
        String mv = System.getProperty("backend.minVersion", "0");
        String cv = System.getProperty("backend.currentVersion", dv);
        return Resp.json(Json.map("mv", mv, "cv", cv, "rn", "Version " + cv + " is the current one."));
    }

    Resp remove(Req r) {
        Account a = st.user(r);
        if (a == null) return Resp.text("401");
        st.accounts.remove(a.login);
        for (Iterator<Store.Event> it = st.events.values().iterator(); it.hasNext(); ) if (a.login.equals(it.next().owner)) it.remove();
        System.out.println("[backend] account " + a.login + " removed");
        return Resp.text("200");
    }

    Resp balancing(Req r) {
        String host = r.header("Host").replaceAll(":\\d+$", "");
        if (host.isEmpty()) host = "127.0.0.1";
        String servers = Json.write(List.of(Json.map("prefix", "", "dns", host)));
        return Resp.json(Json.map("servers", servers, "turn", host));
    }

    // ---- search, contacts, blocks, directory ----------------------------------------------

    Map<String, Object> foundUser(Account a, boolean byEmail) {
        return Json.map("l", Long.parseLong(a.login), "fn", a.profile.getOrDefault("fn", ""), "ln", a.profile.getOrDefault("ln", ""),
                "em", byEmail ? a.profile.getOrDefault("em", "") : "", "un", a.username == null ? "" : a.username, "os", "and",
                "pn", "0".equals(a.profile.get("sp")) ? "" : a.number, "co", a.profile.getOrDefault("co", a.iso),
                "ci", a.profile.getOrDefault("ci", ""), "ts", Store.isoT(a.avatarDate > 0 ? a.avatarDate : a.created),
                "fe", a.avatar != null ? "1" : "0");
    }

    Resp search(Req r) {
        List<Object> out = new ArrayList<>();
        String key = r.form.isEmpty() ? "q" : r.form.keySet().iterator().next();
        String q = r.p(key).trim().toLowerCase();
        if (q.length() < 3) return Resp.json(out);
        for (Account a : st.accounts.values()) {
            if (!a.activated) continue;
            String em = a.profile.getOrDefault("em", "").toLowerCase();
            String un = a.username == null ? "" : a.username.toLowerCase();
            boolean hit;
            switch (key) {
                case "em": hit = em.equals(q); break;
                case "pn": hit = !a.number.isEmpty() && a.number.endsWith(digits(q)) && digits(q).length() >= 5; break;
                case "un": hit = un.equals(q); break;
                default: hit = un.contains(q) || a.login.equals(q) || em.equals(q) || st.displayName(a).toLowerCase().contains(q)
                        || (digits(q).length() >= 5 && a.number.endsWith(digits(q)));
            }
            if (hit) out.add(foundUser(a, "em".equals(key)));
        }
        return Resp.json(out);
    }

    Resp contacts(Req r) {
        Account a = st.user(r);
        if (a == null) return Resp.text("401");
        String method = r.p("method");
        List<String> params = Json.strings(r.p("params"));
        switch (method) {
            case "getBlock":
                return Resp.text(a.blocked.isEmpty() ? "[ ]" : Json.write(new ArrayList<>(a.blocked)));
            case "setBlock":
                if (params.isEmpty()) return Resp.text("400");
                a.blocked.addAll(params);
                return Resp.text("200");
            case "delBlock":
                if (params.isEmpty()) return Resp.text("400");
                params.forEach(a.blocked::remove);
                return Resp.text("200");
            case "getLocal":
                // Web contacts are the user's company colleagues as seen on the web directory.
                List<Object> web = new ArrayList<>();
                for (Account o : st.accounts.values()) {
                    if (o == a || !o.activated) continue;
                    List<Object> items = new ArrayList<>();
                    if (!o.number.isEmpty() && !"0".equals(o.profile.get("sp"))) items.add(Json.map("type", 1, "value", o.number));
                    items.add(Json.map("type", 3, "value", "Company"));
                    web.add(Json.map("id", Long.parseLong(o.login), "firstName", o.profile.getOrDefault("fn", st.displayName(o)),
                            "lastName", o.profile.getOrDefault("ln", ""), "favorite", 0, "items", items));
                }
                return Resp.json(web);
            default:
                break;
        }
        if ("check".equals(r.p("sm"))) return contactDelta(a, r.p("cl"));
        if (r.has("cl")) return contactUpload(a, r.p("cl"));
        return Resp.text("400");
    }

    @SuppressWarnings("unchecked")
    Resp contactUpload(Account a, String cl) {
        List<Object> list = Json.arr(cl);
        if (list == null) return Resp.text("400");
        Map<String, Long> numbers = new LinkedHashMap<>();
        for (Object o : list) {
            if (!(o instanceof Map)) continue;
            Map<String, Object> c = (Map<String, Object>) o;
            Object nums = c.get("numbers");
            if (nums instanceof List) for (Object n : (List<Object>) nums) {
                if (n instanceof Map) numbers.put(Json.str((Map<String, Object>) n, "number"), Json.num(c, "id", 0));
            }
        }
        String requestId = "req" + st.code(9);
        a.uploads.put(requestId, numbers);
        return Resp.text(requestId);
    }

    Resp contactDelta(Account a, String requestId) {
        Map<String, Long> numbers = a.uploads.get(requestId);
        if (numbers == null) return Resp.text("404");
        List<Object> add = new ArrayList<>(), del = new ArrayList<>();
        Map<String, String> now = new LinkedHashMap<>();
        for (Map.Entry<String, Long> e : numbers.entrySet()) {
            Account o = st.byNumber(e.getKey());
            if (o != null && o != a && o.activated) {
                now.put(e.getKey(), o.login);
                if (!o.login.equals(a.reported.get(e.getKey()))) add.add(Json.map("id", e.getValue(), "n", e.getKey(), "l", o.login));
            }
        }
        for (Map.Entry<String, String> e : a.reported.entrySet()) {
            // the contact the app uploaded with the number, in this upload or an earlier one
            long id = numbers.getOrDefault(e.getKey(), 0L);
            for (Map<String, Long> u : a.uploads.values()) if (id == 0) id = u.getOrDefault(e.getKey(), 0L);
            if (!now.containsKey(e.getKey())) del.add(Json.map("id", id, "n", e.getKey(), "l", e.getValue()));
        }
        a.reported.clear();
        a.reported.putAll(now);
        if (add.isEmpty() && del.isEmpty()) return Resp.text("{}");
        Map<String, Object> out = new LinkedHashMap<>();
        if (!add.isEmpty()) out.put("add", Json.map("phones", add));
        if (!del.isEmpty()) out.put("del", Json.map("phones", del));
        return Resp.json(out);
    }

    Resp directory(Req r) {
        Account me = st.user(r);
        if (me == null) return Resp.challenge();
        List<Object> pro = new ArrayList<>();
        for (Account a : st.accounts.values()) {
            if (!a.activated) continue;
            Map<String, String> p = a.profile;
            pro.add(Json.map("lg", a.login, "fn", p.getOrDefault("fn", ""), "ln", p.getOrDefault("ln", ""), "em", p.getOrDefault("em", ""),
                    "co", p.getOrDefault("co", a.iso), "ci", p.getOrDefault("ci", ""), "cc", a.cc, "fe", a.avatar != null ? "1" : "0",
                    "ts", a.avatarDate > 0 ? Store.isoT(a.avatarDate) : "",
                    "pn", a.number.isEmpty() || "0".equals(p.get("sp")) ? "" : Json.write(List.of(a.number)), "ext", a.ext));
        }
        return Resp.json(List.of(Json.map("bid", 1, "pid", 0, "brn", "Company", "pro", pro)));
    }

    // ---- avatars, greeting, provisioning ----------------------------------------------------

    Resp avatar(Req r) {
        Account a = st.user(r);
        if (a == null) return Resp.text(401, "401");
        String action = r.p("a").toLowerCase();
        Account target = r.p("av").isEmpty() ? a : st.find(r.p("av"));
        switch (action) {
            case "add":
                BackendServer.Req.Part part = r.parts.get("datafile");
                if (part == null || part.data.length == 0) return Resp.text("400");
                a.avatar = part.data;
                a.avatarDate = st.now();
                a.presenceModified = a.avatarDate;
                return Resp.text(Store.isoT(a.avatarDate));
            case "del":
            case "delete":
                a.avatar = null;
                a.avatarDate = st.now();
                a.presenceModified = a.avatarDate;
                return Resp.text(Store.isoT(a.avatarDate));
            case "check":
                if (target == null || target.avatar == null) return Resp.text("404");
                return Resp.text(Store.isoT(target.avatarDate));
            default: // get
                if (target == null || target.avatar == null) return Resp.text(404, "");
                return Resp.bytes(target.avatar, "image/jpeg");
        }
    }

    Resp greeting(Req r) {
        Account a = st.user(r);
        if (a == null) return Resp.challenge();
        switch (r.method) {
            case "GET":
                return a.greeting == null ? Resp.text(404, "404") : Resp.bytes(a.greeting, "audio/wav");
            case "DELETE":
                if (a.greeting == null) return Resp.text(404, "404");
                a.greeting = null;
                return Resp.text("200");
            default:
                BackendServer.Req.Part part = r.parts.get("datafile");
                byte[] data = part != null ? part.data : r.parts.isEmpty() ? r.body : r.parts.values().iterator().next().data;
                if (data == null || data.length == 0) return Resp.text("400");
                a.greeting = data;
                return Resp.text("200");
        }
    }

    Resp provisioning(Req r) {
        String code = r.path.substring(r.path.lastIndexOf('/') + 1).replaceAll("\\.xml$", "");
        for (Account a : st.accounts.values()) {
            if (a.activated && code.equals(a.provisioningCode)) {
                return Resp.json(Json.map("account", Json.map("username", a.login, "password", a.sipPass, "emcd", st.baseUrl)));
            }
        }
        return Resp.text(404, "404");
    }
}
