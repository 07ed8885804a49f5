// Stand-in for the app's backend: the money and places side of the replacement server. Rates
// (/rates.ashx, from data/rates.csv), plans (/pl.ashx, data/plans.csv), balance (/balance.ashx),
// DID numbers (/did.ashx, data/dids.csv), number recommendation (/reco.ashx), QR web login
// (/send), the top-up and bonus pages (/topup, /bonus), nearby places and map images
// (/maps/api/place/nearbysearch/json, /maps/api/staticmap, data/places.csv). No payment can be
// taken here: every balance starts at zero, so an order that costs money gets 442.
package backend;

import backend.BackendServer.Req;
import backend.BackendServer.Resp;
import backend.Store.Account;
import backend.Store.Did;
import backend.Store.DidOffer;
import backend.Store.OwnedPlan;
import backend.Store.Place;
import backend.Store.Plan;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

final class ShopApi {
    final Store st;

    ShopApi(Store st) { this.st = st; }

    Resp route(Req r, String p) {
        switch (p) {
            case "/rates.ashx": return rates(r);
            case "/pl.ashx": return plans(r);
            case "/balance.ashx": return balance(r);
            case "/did.ashx": return did(r);
            case "/reco.ashx": return recommend(r);
            case "/send": return qr(r);
            case "/topup": return topUp(r);
            case "/bonus": return bonus(r);
            case "/maps/api/place/nearbysearch/json": return nearby(r);
            case "/maps/api/staticmap": return staticMap(r);
            case "/maps/icon.png": return png(marker(24, 24));
            default: return null;
        }
    }

    static String money(BigDecimal b) { return b.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString(); }

    // ---- rates -------------------------------------------------------------------------------

    Resp rates(Req r) {
        Account a = st.user(r);
        if (a == null) return Resp.text("401");
        List<Object> cr = new ArrayList<>(), sr = new ArrayList<>();
        String cc = Api.digits(r.p("cc"));
        String number = Api.digits(r.p("n"));
        if (number.isEmpty() && r.p("cc").startsWith("int")) number = Api.digits(r.p("cc"));
        if (!number.isEmpty()) {
            String[] best = null;
            for (String[] row : st.rates) if (number.startsWith(row[0]) && (best == null || row[0].length() > best[0].length())) best = row;
            if (best != null) {
                cr.add(Json.map("d", best[2], "r", best[3]));
                sr.add(Json.map("d", best[2], "r", best[4]));
            }
        } else {
            for (String[] row : st.rates) {
                if (!cc.isEmpty() && !row[0].startsWith(cc) && !row[1].equalsIgnoreCase(r.p("cc"))) continue;
                cr.add(Json.map("d", row[2], "r", row[3]));
                sr.add(Json.map("d", row[2], "r", row[4]));
            }
        }
        return Resp.json(Json.map("cr", cr, "sr", sr));
    }

    // ---- plans -------------------------------------------------------------------------------

    Resp plans(Req r) {
        Account a = st.user(r);
        if (a == null) return Resp.challenge();
        Map<String, Object> pm = Json.obj(r.p("pm"));
        long now = st.now();
        for (OwnedPlan op : a.plans.values()) if (op.active && op.expires < now) op.active = false;
        switch (r.p("m")) {
            case "getPlans": {
                List<Object> out = new ArrayList<>();
                for (Plan p : st.plans.values()) {
                    OwnedPlan op = a.plans.get(p.id);
                    boolean active = op != null && op.active;
                    out.add(Json.map("n", p.name, "ds", p.description, "id", p.id, "pr", op != null, "pn", p.periodNumber,
                            "pc", p.periodCost.doubleValue(), "sc", p.price.doubleValue(), "a", active, "av", active && p.extendable,
                            "ex", op == null ? "" : Store.isoSp(op.expires), "dl", active ? (int) ((op.expires - now) / 86_400_000L) : 0));
                }
                return Resp.json(out);
            }
            case "getPlan": {
                Plan p = st.plans.get((int) Json.num(pm, "id", -1));
                if (p == null) return Resp.text("");
                OwnedPlan op = a.plans.get(p.id);
                int left = op != null && op.active ? op.secondsLeft : p.minutes * 60;
                List<Object> tp = new ArrayList<>();
                tp.add(Json.map("as", left, "ut", "ss", "ft", "mm", "n", p.minutes + " minutes to " + p.description));
                tp.add(Json.map("as", p.periodNumber, "ut", "mm", "ft", "mm", "n", p.periodNumber + " days"));
                return Resp.json(Json.map("tp", tp));
            }
            case "buyPlan": {
                Plan p = st.plans.get((int) Json.num(pm, "id", -1));
                if (p == null) return Resp.text("447");
                OwnedPlan op = a.plans.get(p.id);
                if (op != null && op.active && !p.extendable) return Resp.text("447");
                BigDecimal cost = op != null && op.active ? p.periodCost : p.price;
                if (a.balance.compareTo(cost) < 0) return Resp.text("442");
                a.balance = a.balance.subtract(cost);
                if (op == null) { op = new OwnedPlan(); op.id = p.id; a.plans.put(p.id, op); }
                op.expires = Math.max(op.active ? op.expires : now, now) + p.periodNumber * 86_400_000L;
                op.secondsLeft += p.minutes * 60;
                op.active = true;
                return Resp.json(Json.map("id", p.id, "av", p.extendable, "ex", Store.isoSp(op.expires)));
            }
            case "cancelPlan": {
                OwnedPlan op = a.plans.get((int) Json.num(pm, "id", -1));
                if (op == null || !op.active) return Resp.text("447");
                op.active = false;
                op.expires = now;
                return Resp.json(Json.map("id", op.id, "av", false, "ex", Store.isoSp(op.expires)));
            }
            default:
                return Resp.text("");
        }
    }

    Resp balance(Req r) {
        Account a = st.user(r);
        if (a == null) return Resp.challenge();
        return Resp.json(Json.map("b", money(a.balance), "c", "USD"));
    }

    // ---- DID numbers -------------------------------------------------------------------------
    // m=getNumbers -> [{co,pn,ts,ds}]; m=getOffers -> [{id,cc,co,pd,pn,pc,sc}];
    // m=getAreas pm {id} -> [{an,ac,la,vg}]; m=order pm {id,ac} -> {co,pn,ts,ds} or 442;
    // m=remove pm {pn} -> "200".

    Resp did(Req r) {
        Account a = st.user(r);
        if (a == null) return Resp.challenge();
        Map<String, Object> pm = Json.obj(r.p("pm"));
        switch (r.p("m")) {
            case "getNumbers": {
                List<Object> out = new ArrayList<>();
                for (Did d : a.dids) out.add(Json.map("co", d.country, "pn", d.number, "ts", Store.isoSp(d.bought), "ds", d.description));
                return Resp.json(out);
            }
            case "getOffers": {
                List<Object> out = new ArrayList<>();
                for (DidOffer o : st.didOffers.values()) {
                    out.add(Json.map("id", o.id, "cc", o.cc, "co", o.country, "pd", o.prefixDigits, "pn", o.months,
                            "pc", o.monthly.doubleValue(), "sc", o.setup.doubleValue()));
                }
                return Resp.json(out);
            }
            case "getAreas": {
                DidOffer o = st.didOffers.get((int) Json.num(pm, "id", -1));
                if (o == null) return Resp.text("404");
                List<Object> out = new ArrayList<>();
                for (String[] ar : o.areas) {
                    int taken = 0;
                    for (Account x : st.accounts.values()) for (Did d : x.dids) if (d.number.startsWith(o.cc + ar[1])) taken++;
                    out.add(Json.map("an", ar[0], "ac", Integer.parseInt(ar[1]), "la", Integer.parseInt(ar[2]) - taken, "vg", 1));
                }
                return Resp.json(out);
            }
            case "order": {
                DidOffer o = st.didOffers.get((int) Json.num(pm, "id", -1));
                String ac = Json.str(pm, "ac");
                String[] area = null;
                if (o != null) for (String[] ar : o.areas) if (ar[1].equals(ac)) area = ar;
                if (area == null) return Resp.text("404");
                BigDecimal cost = o.setup.add(o.monthly.multiply(BigDecimal.valueOf(o.months)));
                if (a.balance.compareTo(cost) < 0) return Resp.text("442");
                a.balance = a.balance.subtract(cost);
                Did d = new Did();
                d.number = o.cc + ac + st.code(Math.max(4, o.prefixDigits));
                d.country = o.country;
                d.description = area[0];
                d.bought = st.now();
                a.dids.add(d);
                return Resp.json(Json.map("co", d.country, "pn", d.number, "ts", Store.isoSp(d.bought), "ds", d.description));
            }
            case "remove": {
                String pn = Api.digits(Json.str(pm, "pn"));
                return Resp.text(a.dids.removeIf(d -> d.number.equals(pn)) ? "200" : "404");
            }
            default:
                return Resp.text("400");
        }
    }

    Resp recommend(Req r) {
        Account a = st.user(r);
        if (a == null) return Resp.challenge();
        String v = Api.digits(r.p("v"));
        if (!"pn".equals(r.p("t")) || v.length() < 7 || v.length() > 15) return Resp.text("421");
        if (!a.recommended.add(v)) return Resp.text("426");
        int count = st.recommendations.merge(v, 1, Integer::sum);
        Account user = st.byNumber(v);
        return Resp.json(Json.map("pn", v, "c", count, "l", user == null ? "" : user.login));
    }

    Resp qr(Req r) {
        Account a = st.user(r);
        if (a == null) return Resp.challenge();
        String data = Json.str(Json.obj(r.bodyText()), "data").trim();
        if (data.isEmpty()) return Resp.json(Json.map("result", false, "error", Json.map("message", "Empty code")));
        String prev = st.webSessions.get(data);
        if (prev != null && !prev.equals(a.login)) return Resp.json(Json.map("result", false, "error", Json.map("message", "Code already used")));
        st.webSessions.put(data, a.login);
        System.out.println("[backend] web session " + data + " signed in as " + a.login);
        return Resp.json(Json.map("result", true));
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    Resp topUp(Req r) {
        Account a = st.find(r.p("l"));
        if (a == null) a = st.user(r);
        String who = a == null ? "unknown account" : esc(a.login);
        String bal = a == null ? "-" : money(a.balance) + " USD";
        return Resp.html("<!DOCTYPE html><html><head><meta charset='utf-8'><title>Top up</title></head><body>"
                + "<h1>Top up</h1><p>Account: " + who + "</p><p>Balance: " + bal + "</p>"
                + "<p>Payments cannot be taken on this server, so the balance stays as it is.</p>"
                + "<p><a href='#exit'>Close</a></p></body></html>");
    }

    Resp bonus(Req r) {
        Account a = st.user(r);
        return Resp.html("<!DOCTYPE html><html><head><meta charset='utf-8'><title>Bonus</title></head><body>"
                + "<h1>Get more credit</h1><p>" + (a == null ? "" : "Account " + esc(a.login) + ": ")
                + "no bonus offers are available on this server.</p><p><a href='#exit'>Close</a></p></body></html>");
    }

    // ---- places and maps -----------------------------------------------------------------------

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /**
     * The key parameter is never read in this stub, while the public Places Nearby Search service
     * answers REQUEST_DENIED when the key is missing or invalid.
     */
    Resp nearby(Req r) {
        String[] loc = r.p("location").split(",");
        if (loc.length != 2) return Resp.json(Json.map("results", new ArrayList<>(), "status", "INVALID_REQUEST"));
        double lat, lng, radius;
        try {
            lat = Double.parseDouble(loc[0]);
            lng = Double.parseDouble(loc[1]);
            radius = r.p("radius").isEmpty() ? 2000 : Double.parseDouble(r.p("radius"));
        } catch (NumberFormatException e) {
            return Resp.json(Json.map("results", new ArrayList<>(), "status", "INVALID_REQUEST"));
        }
        String kw = r.p("keyword").toLowerCase();
        List<Place> hits = new ArrayList<>();
        for (Place p : st.places) {
            if (distance(lat, lng, p.lat, p.lng) > radius) continue;
            if (!kw.isEmpty() && !(p.name + " " + p.vicinity).toLowerCase().contains(kw)) continue;
            hits.add(p);
        }
        // Hits are always ordered by distance from the location here, while the public Nearby
        // Search ranks by prominence unless rankby=distance is requested.
        hits.sort((x, y) -> Double.compare(distance(lat, lng, x.lat, x.lng), distance(lat, lng, y.lat, y.lng)));
        List<Object> out = new ArrayList<>();
        for (Place p : hits) {
            out.add(Json.map("place_id", p.id, "name", p.name, "url", st.baseUrl + "/maps/place/" + p.id, "vicinity", p.vicinity,
                    "icon", st.baseUrl + "/maps/icon.png", "geometry", Json.map("location", Json.map("lat", p.lat, "lng", p.lng))));
        }
        // Every hit is returned in one response with no next_page_token, while the public Nearby
        // Search gives at most 20 results per page.
        return Resp.json(Json.map("results", out, "status", out.isEmpty() ? "ZERO_RESULTS" : "OK"));
    }

    /** A plain map picture: a grid, the places of the list around the centre, and a marker. */
    Resp staticMap(Req r) {
        int w = 400, h = 300, zoom = 15;
        try {
            String[] size = r.p("size").split("x");
            if (size.length == 2) { w = Math.min(1280, Integer.parseInt(size[0])); h = Math.min(1280, Integer.parseInt(size[1])); }
            if (!r.p("zoom").isEmpty()) zoom = Integer.parseInt(r.p("zoom"));
        } catch (NumberFormatException e) { /* defaults */ }
        String[] c = r.p("center").split(",");
        double lat = 0, lng = 0;
        try { lat = Double.parseDouble(c[0]); lng = Double.parseDouble(c[1]); } catch (RuntimeException e) { /* 0,0 */ }
        BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xEE, 0xEA, 0xE0));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0xFF, 0xFF, 0xFF));
        g.setStroke(new BasicStroke(3));
        for (int x = 0; x < w; x += 64) g.drawLine(x, 0, x, h);
        for (int y = 0; y < h; y += 64) g.drawLine(0, y, w, y);
        double mPerPx = 156543.03392 * Math.cos(Math.toRadians(lat)) / Math.pow(2, zoom);
        g.setColor(new Color(0x42, 0x85, 0xF4));
        // Every place within the image is drawn here whatever the request asks, and the markers
        // and key parameters are ignored, whereas the public Static Maps service draws only the
        // markers the request lists, over real map tiles.
        for (Place p : st.places) {
            double dx = distance(lat, lng, lat, p.lng) * Math.signum(p.lng - lng) / mPerPx;
            double dy = distance(lat, lng, p.lat, lng) * Math.signum(p.lat - lat) / mPerPx;
            int px = (int) (w / 2 + dx), py = (int) (h / 2 - dy);
            if (px >= 0 && py >= 0 && px < w && py < h) g.fillOval(px - 4, py - 4, 8, 8);
        }
        g.drawImage(marker(20, 28), w / 2 - 10, h / 2 - 28, null);
        g.dispose();
        return png(img);
    }

    static BufferedImage marker(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xE5, 0x39, 0x35));
        g.fillOval(0, 0, w, w);
        g.fillPolygon(new int[] {w / 5, w - w / 5, w / 2}, new int[] {w * 3 / 4, w * 3 / 4, h}, 3);
        g.setColor(Color.WHITE);
        g.fillOval(w / 3, w / 3, w / 3, w / 3);
        g.dispose();
        return img;
    }

    static Resp png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return Resp.bytes(out.toByteArray(), "image/png");
        } catch (IOException e) {
            return Resp.text(500, "500");
        }
    }
}
