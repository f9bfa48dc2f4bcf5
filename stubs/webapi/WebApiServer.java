// Stand-in, on a loopback port, for two web APIs: the thesaurus (words.bighugelabs.com/api/2/
// <key>/<word>/json) and the translation API (translate.yandex.net/api/v1.5/tr.json/translate
// and getLangs). Every answer is computed from the request and the word lists the run gives,
// one entry a line:
//   thes <word, URL-encoded> <part of speech> <syn|ant|sim> <term>
//   tr <from>-<to> <word> <translation>
//   lang <ui> <code> <name>
//   key <key> <inactive|exceeded|invalid|blocked>   (unlisted keys are valid)
package webapi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WebApiServer extends Thread {
    private final ServerSocket socket;
    private final String[] entries;

    public WebApiServer(String... entries) throws IOException {
        this.entries = entries;
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        setDaemon(true);
        start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + socket.getLocalPort() + path;
    }

    public void close() throws IOException {
        socket.close();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                String target = in.readLine().split(" ")[1];
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                }
                Object[] reply = answer(target);
                byte[] body = reply[2].toString().getBytes("UTF-8");
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.1 " + reply[0] + " " + reply[1] + "\r\nContent-Type: "
                        + (reply[0].equals(200) ? "application/json" : "text/plain") + "; charset=utf-8\r\nContent-Length: "
                        + body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                out.write(body);
            } catch (Exception ignored) {
            }
        }
    }

    private List<String[]> rows(String kind, int fields) {
        List<String[]> rows = new ArrayList<>();
        for (String entry : entries) {
            if (entry.startsWith(kind + " ")) {
                rows.add(entry.split(" ", fields));
            }
        }
        return rows;
    }

    private String state(String key) {
        for (String[] row : rows("key", 3)) {
            if (row[1].equals(key)) {
                return row[2];
            }
        }
        return "valid";
    }

    private Object[] answer(String target) throws Exception {
        String[] path = target.split("\\?")[0].split("/");
        String call = path[path.length - 1];
        Map<String, String> query = new HashMap<>();
        if (target.contains("?")) {
            for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
        }
        if (call.equals("json")) {
            return thesaurus(state(URLDecoder.decode(path[path.length - 3], "UTF-8")), URLDecoder.decode(path[path.length - 2], "UTF-8"));
        }
        switch (state(query.get("key"))) {
            case "invalid":
                return new Object[]{401, "Unauthorized", "{\"code\":401,\"message\":\"API key is invalid\"}"};
            case "blocked":
                return new Object[]{402, "Payment Required", "{\"code\":402,\"message\":\"API key is blocked\"}"};
            case "exceeded":
                return new Object[]{404, "Not Found", "{\"code\":404,\"message\":\"Exceeded the daily limit on the amount of translated text\"}"};
        }
        return call.equals("getLangs") ? languages(query.get("ui")) : translate(query.get("text"), query.get("lang"));
    }

    private Object[] thesaurus(String state, String word) throws Exception {
        if (state.equals("inactive")) {
            return new Object[]{500, "Inactive key", "Inactive key"};
        } else if (state.equals("exceeded")) {
            return new Object[]{500, "Usage Exceeded", "Usage Exceeded"};
        }
        JSONObject reply = new JSONObject();
        for (String[] row : rows("thes", 5)) {
            if (URLDecoder.decode(row[1], "UTF-8").equalsIgnoreCase(word)) {
                JSONObject part = reply.optJSONObject(row[2]);
                if (part == null) {
                    reply.put(row[2], part = new JSONObject());
                }
                JSONArray terms = part.optJSONArray(row[3]);
                if (terms == null) {
                    part.put(row[3], terms = new JSONArray());
                }
                terms.put(row[4]);
            }
        }
        return reply.length() == 0 ? new Object[]{404, "Not Found", "Not Found"} : new Object[]{200, "OK", reply};
    }

    private Object[] translate(String text, String lang) throws Exception {
        // When lang names only a target, the real service detects the source language from the
        // text. Here the source is taken from the first listed entry whose word matches, and it
        // then restricts the entries used for later words. With no match, the reply's lang reads
        // as target-target, e.g. "en-en".
        String from = lang.contains("-") ? lang.split("-")[0] : null;
        String to = lang.substring(lang.indexOf('-') + 1);
        StringBuilder translation = new StringBuilder();
        // Unlike the real service, the text is translated one space-separated word at a time from
        // the listed entries. A word with no entry passes through unchanged, and when several
        // entries match, the last one wins.
        for (String word : text.split(" ")) {
            String result = word;
            for (String[] row : rows("tr", 4)) {
                String[] pair = row[1].split("-");
                if (pair[1].equals(to) && (from == null || pair[0].equals(from)) && row[2].equalsIgnoreCase(word)) {
                    from = pair[0];
                    result = row[3];
                }
            }
            translation.append(translation.length() > 0 ? " " : "").append(result);
        }
        return new Object[]{200, "OK", new JSONObject().put("code", 200).put("lang", (from == null ? to : from) + "-" + to)
                .put("text", new JSONArray().put(translation.toString()))};
    }

    private Object[] languages(String ui) throws Exception {
        Set<String> dirs = new LinkedHashSet<>();
        for (String[] row : rows("tr", 4)) {
            dirs.add(row[1]);
        }
        JSONObject langs = new JSONObject();
        for (String[] row : rows("lang", 4)) {
            if (row[1].equals(ui)) {
                langs.put(row[2], row[3]);
            }
        }
        return new Object[]{200, "OK", new JSONObject().put("dirs", new JSONArray(dirs)).put("langs", langs)};
    }
}
