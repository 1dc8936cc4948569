// Stand-in for the factory's ERP server (PHP over SQL Server), which can't be had here. It speaks the
// app's protocol on 127.0.0.1: form posts to api/applogin.php, rdb.php, rdbcmd.php and app_route.php,
// each field RSA-wrapped with its own key pair's public key, replies wrapped with the private key.
// H2 in MSSQLServer mode (database erp_sys, schema dbo) runs the app's SQL as written; the tables and
// sample data are in erp_schema.sql. GET api/<file> serves the update file from the folder it is given.
package erpstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

public class ErpServer {
    public final Connection db;
    private final KeyPair keys;
    private final HttpServer http;
    private final File fileDir;
    private final Map<String, String> sessions = new HashMap<>();

    /** Starts on a free port of 127.0.0.1 with the sample data; fileDir holds the files GET api/ serves. */
    public ErpServer(File fileDir) throws Exception {
        this.fileDir = fileDir;
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        keys = gen.generateKeyPair();
        db = DriverManager.getConnection("jdbc:h2:mem:erp_sys;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        try (Statement st = db.createStatement()) {
            st.execute("drop all objects");
            st.execute("create schema dbo");
            st.execute("set schema dbo");
            st.execute("runscript from 'classpath:/erp_schema.sql' charset 'UTF-8'");
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public PublicKey publicKey() {
        return keys.getPublic();
    }

    public void stop() throws SQLException {
        http.stop(0);
        db.close();
    }

    private synchronized void handle(HttpExchange ex) {
        try {
            String name = ex.getRequestURI().getPath().substring("/api/".length());
            if ("GET".equals(ex.getRequestMethod())) {
                File f = new File(fileDir, name);
                if (!f.isFile()) send(ex, 404, new byte[0]);
                else send(ex, 200, Files.readAllBytes(f.toPath()));
                return;
            }
            Map<String, String> form = readForm(ex);
            String reply;
            if (name.equals("applogin.php")) reply = login(form);
            else if (!sessions.containsKey(form.get("session"))) reply = reply(1, "登录已过期,请重新登录!", "", "", null);
            else if (name.equals("rdb.php")) reply = query(form.get("data"));
            else if (name.equals("rdbcmd.php")) reply = command(form.get("data"));
            else if (name.equals("app_route.php")) reply = route(form.get("app"), new JSONObject(form.get("data")));
            else {
                send(ex, 404, new byte[0]);
                return;
            }
            send(ex, 200, wrap(reply).getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, new byte[0]);
            } catch (Exception ignored) {
            }
        }
    }

    private void send(HttpExchange ex, int code, byte[] body) throws Exception {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private Map<String, String> readForm(HttpExchange ex) throws Exception {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) continue;
            form.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), unwrap(URLDecoder.decode(pair.substring(i + 1), "UTF-8")));
        }
        return form;
    }

    /** A request field: Base64 pieces of 172 characters, each one RSA block made with the public key. */
    private String unwrap(String field) throws Exception {
        String s = field.replaceAll("\\s", "");
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i += 172) {
            out.write(cipher.doFinal(Base64.getDecoder().decode(s.substring(i, Math.min(s.length(), i + 172)))));
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** A reply: the text in 117-byte pieces, each RSA-encrypted with the private key, Base64 of them all. */
    private String wrap(String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i += 117) {
            out.write(cipher.doFinal(data, i, Math.min(117, data.length - i)));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private String appValue(String column) throws SQLException {
        try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery("select " + column + " from stub_app")) {
            return rs.next() ? rs.getString(1) : "";
        }
    }

    private String login(Map<String, String> form) throws Exception {
        String uid = form.get("dataa"), pwd = form.get("datab");
        PreparedStatement ps;
        if ("CARD".equals(uid)) {
            ps = db.prepareStatement("select u.uid, p.name from stub_user u join h_psn p on p.id = u.uid where u.card = ?");
            ps.setString(1, pwd);
        } else {
            ps = db.prepareStatement("select u.uid, p.name from stub_user u join h_psn p on p.id = u.uid where cast(u.uid as varchar) = ? and u.pwd = ?");
            ps.setString(1, uid);
            ps.setString(2, pwd);
        }
        try (ResultSet rs = ps.executeQuery()) {
            JSONObject r = new JSONObject();
            if (!rs.next()) {
                r.put("rcode", 1).put("message", "CARD".equals(uid) ? "无效的卡!" : "工号或密码错误!");
                return r.toString();
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, rs.getString(1));
            r.put("rcode", 0).put("message", rs.getString(2)).put("data", session).put("version", appValue("version"))
                    .put("cols", appValue("notes")).put("cnt", rs.getString(1));
            return r.toString();
        } finally {
            ps.close();
        }
    }

    private String reply(int rcode, String message, String tcode, String other, ResultSet rs) throws Exception {
        return reply(rcode, message, tcode, other, rs, null);
    }

    /** What RSQLData parses; sql, when given, spells the column names. */
    private String reply(int rcode, String message, String tcode, String other, ResultSet rs, String sql) throws Exception {
        JSONObject r = new JSONObject();
        r.put("rcode", rcode).put("version", appValue("version")).put("message", message).put("other", other).put("tcode", tcode);
        JSONArray cols = new JSONArray(), rows = new JSONArray();
        if (rs != null) {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = selectNames(sql, md);
            for (int i = 1; i <= md.getColumnCount(); i++) {
                int type = md.getColumnType(i);
                // SQL Server's nvarchar columns report -9
                if (type == Types.VARCHAR || type == Types.CHAR) type = Types.NVARCHAR;
                cols.put(new JSONObject().put("Name", names[i - 1]).put("Type", type));
            }
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            while (rs.next()) {
                JSONObject row = new JSONObject();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    int type = md.getColumnType(i);
                    Object v = type == Types.DATE || type == Types.TIMESTAMP ? rs.getTimestamp(i) : rs.getObject(i);
                    if (v instanceof java.util.Date) {
                        // The date is formatted to whole seconds and always given ".000000" and
                        // timezone "PRC". PHP's json_encode of a DateTime prints the value's own
                        // microseconds and zone, so any fractional seconds stored in H2 are lost
                        // in this stub.
                        v = new JSONObject().put("date", f.format(v) + ".000000").put("timezone_type", 3).put("timezone", "PRC");
                    } else if (v != null && !(v instanceof Number)) {
                        v = v.toString();
                    }
                    row.put(names[i - 1], v == null ? JSONObject.NULL : v);
                }
                rows.put(row);
            }
        }
        r.put("colcnt", cols.length()).put("cols", cols).put("cnt", rows.length()).put("data", rows);
        return r.toString();
    }

    /** SQL Server names an unaliased column as the select list spells it; H2 as the table does. */
    private static String[] selectNames(String sql, ResultSetMetaData md) throws SQLException {
        String[] names = new String[md.getColumnCount()];
        List<String> items = new ArrayList<>();
        if (sql != null) {
            String s = sql.trim();
            int depth = 0, start = 6;
            for (int i = 6; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '(') depth++;
                else if (c == ')') depth--;
                else if (depth == 0 && c == ',') {
                    items.add(s.substring(start, i));
                    start = i + 1;
                } else if (depth == 0 && s.regionMatches(true, i, " from ", 0, 6)) {
                    items.add(s.substring(start, i));
                    break;
                }
            }
        }
        // The select list's spelling is used only when the top-level split gives exactly as many
        // items as the result has columns, and an item's last word matches H2's label ignoring
        // case. Otherwise H2's table spelling stays, where SQL Server would spell the column as
        // the select list does. This happens when a quoted literal holds a comma, when no
        // top-level " from " ends the list, or when a column is written in brackets (for example
        // "[Qty]" stays "qty").
        for (int i = 0; i < names.length; i++) {
            String label = md.getColumnLabel(i + 1);
            names[i] = label;
            if (items.size() != names.length) continue;
            String item = items.get(i).trim();
            String[] words = item.split("\\s+");
            String spelt = words[words.length - 1];
            spelt = spelt.substring(spelt.lastIndexOf('.') + 1);
            if (spelt.equalsIgnoreCase(label)) names[i] = spelt;
        }
        return names;
    }

    private String query(String sql) throws Exception {
        try (Statement st = db.createStatement()) {
            try (ResultSet rs = st.executeQuery(sql)) {
                return reply(0, "", "", "", rs, sql);
            }
        } catch (SQLException e) {
            return reply(1, e.getMessage(), "", "", null);
        }
    }

    private String command(String sql) throws Exception {
        try (Statement st = db.createStatement()) {
            st.execute(sql);
            return reply(0, "", "", "", null);
        } catch (SQLException e) {
            return reply(1, e.getMessage(), "", "", null);
        }
    }

    private PreparedStatement prepare(String sql, Object... args) throws SQLException {
        PreparedStatement ps = db.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
        return ps;
    }

    private int update(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args)) {
            return ps.executeUpdate();
        }
    }

    /** The first column of the first row, or null when there is none. */
    private Object first(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    private String route(String app, JSONObject d) throws Exception {
        if (app.equals("wkfl/wkfl_fp")) return d.getInt("op_type") == 1 ? assign(d) : cancelAssign(d);
        if (app.equals("wkfl/wkfl_ck")) return d.getInt("op_type") == 1 ? check(d) : deleteCheck(d);
        if (first("select id from an_scan where url = ?", app) != null) return scan(app, d);
        return reply(1, "未知功能: " + app, "", "", null);
    }

    /** Keeps a process's sums in step with its assignments. */
    private void sumProcess(int id, int sn) throws SQLException {
        update("update mp_wkfl set qty = (select coalesce(sum(qty), 0) from mp_wkfl_fp f where f.id = mp_wkfl.id and f.sn = mp_wkfl.sn),"
                + " ok_qty = (select coalesce(sum(ok_qty), 0) from mp_wkfl_fp f where f.id = mp_wkfl.id and f.sn = mp_wkfl.sn),"
                + " wf_qty = (select coalesce(sum(wf_qty), 0) from mp_wkfl_fp f where f.id = mp_wkfl.id and f.sn = mp_wkfl.sn),"
                + " zf_qty = (select coalesce(sum(zf_qty), 0) from mp_wkfl_fp f where f.id = mp_wkfl.id and f.sn = mp_wkfl.sn)"
                + " where id = ? and sn = ?", id, sn);
    }

    private String assign(JSONObject d) throws Exception {
        int id = d.getInt("sgd_id"), sn = d.getInt("sgd_sn"), qty = d.getInt("qty"), uid = d.getInt("uid");
        if (first("select sn from mp_wkfl where id = ? and sn = ?", id, sn) == null) return reply(1, "无此施工单工序!", "", "", null);
        if (first("select id from h_psn where id = ?", uid) == null) return reply(1, "无此工号: " + uid, "", "", null);
        int snn = ((Number) first("select coalesce(max(snn), 0) + 1 from mp_wkfl_fp where id = ? and sn = ?", id, sn)).intValue();
        int lastSn = ((Number) first("select max(sn) from mp_wkfl where id = ?", id)).intValue();
        update("insert into mp_wkfl_fp (id, sn, snn, qty, WK_OP, wk_date, is_last, y) values (?, ?, ?, ?, ?, current_timestamp, ?, 0)",
                id, sn, snn, qty, uid, sn == lastSn ? 1 : 0);
        sumProcess(id, sn);
        return reply(0, "分配成功", "", "", null);
    }

    private String cancelAssign(JSONObject d) throws Exception {
        int id = d.getInt("sgd_id"), sn = d.getInt("sgd_sn"), snn = d.getInt("sgd_snn");
        if (first("select snn from mp_wkfl_fp where id = ? and sn = ? and snn = ?", id, sn, snn) == null) return reply(1, "无此分配记录!", "", "", null);
        if (first("select ck_op from mp_wkfl_fp where id = ? and sn = ? and snn = ?", id, sn, snn) != null) {
            return reply(1, "已检验,无法取消分配!", "", "", null);
        }
        update("delete from mp_wkfl_fp where id = ? and sn = ? and snn = ?", id, sn, snn);
        sumProcess(id, sn);
        return reply(0, "已取消分配", "", "", null);
    }

    private String check(JSONObject d) throws Exception {
        int id = d.getInt("sgd_id"), sn = d.getInt("sgd_sn"), snn = d.getInt("sgd_snn");
        Object qty = first("select qty from mp_wkfl_fp where id = ? and sn = ? and snn = ?", id, sn, snn);
        if (qty == null) return reply(1, "无此分配记录!", "", "", null);
        if (((Number) first("select coalesce(y, 0) from mp_wkfl_fp where id = ? and sn = ? and snn = ?", id, sn, snn)).intValue() > 0) {
            return reply(1, "已结算,无法修改检验记录!", "", "", null);
        }
        update("delete from mp_wkflr where id = ? and sn = ? and snn = ?", id, sn, snn);
        JSONArray bf = d.optJSONArray("bf");
        int wf = 0, zf = 0;
        for (int i = 0; bf != null && i < bf.length(); i++) {
            JSONObject r = bf.getJSONObject(i);
            update("insert into mp_wkflr (id, sn, snn, n, sno, qty, r_id, r_sn, r_snn, r_dept, r_usr) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    id, sn, snn, i + 1, r.optInt("sno"), r.optInt("qty"), r.optInt("r_id"), r.optInt("r_sn"), r.optInt("r_snn"),
                    r.optInt("r_dept"), r.optInt("r_usr"));
            if (r.optInt("ind") == 1) wf += r.optInt("qty");
            else zf += r.optInt("qty");
        }
        update("update mp_wkfl_fp set ok_qty = ?, wf_qty = ?, zf_qty = ?, ck_op = ?, ck_date = current_timestamp where id = ? and sn = ? and snn = ?",
                ((Number) qty).intValue() - wf - zf, wf, zf, d.getInt("op"), id, sn, snn);
        sumProcess(id, sn);
        return reply(0, "检验已保存", "", "", null);
    }

    private String deleteCheck(JSONObject d) throws Exception {
        int id = d.getInt("sgd_id"), sn = d.getInt("sgd_sn"), snn = d.getInt("sgd_snn");
        if (update("update mp_wkfl_fp set ok_qty = null, wf_qty = null, zf_qty = null, ck_op = null, ck_date = null"
                + " where id = ? and sn = ? and snn = ?", id, sn, snn) == 0) {
            return reply(1, "无此分配记录!", "", "", null);
        }
        update("delete from mp_wkflr where id = ? and sn = ? and snn = ?", id, sn, snn);
        sumProcess(id, sn);
        return reply(0, "检验记录已删除", "", "", null);
    }

    /** The an_scan routes: st 0 and 1 answer what stub_scan_code holds for the code, other steps are recorded. */
    private String scan(String url, JSONObject d) throws Exception {
        String code = d.optString("barcode");
        int st = d.optInt("st");
        if (st == 0 || st == 1) {
            try (PreparedStatement ps = prepare("select rcode, message, tcode, other from stub_scan_code where url = ? and code = ?", url, code);
                 ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return reply(-1, "无法识别的条码: " + code, "", "", null);
                try (PreparedStatement items = prepare("select id, nm from stub_scan_item where url = ? and code = ? order by id", url, code);
                     ResultSet rows = items.executeQuery()) {
                    return reply(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4), rows);
                }
            }
        }
        update("insert into stub_scan_log (url, code, funct, st, other, op, log_date) values (?, ?, ?, ?, ?, ?, current_timestamp)",
                url, code, d.optInt("funct"), st, d.optString("other"), d.optInt("op"));
        return reply(0, "已记录: " + code + " 步骤" + st + " " + d.optString("other"), code, d.optString("other"), null);
    }
}
