// Stand-in for the game's online score service (a game's server, not served anywhere): a small HTTP
// server on 127.0.0.1 that answers ScoreController's POSTs to <base>services/hybrid/<action> in the
// format it reads, keeping accounts and reported scores in memory.
// Start it with: java -cp target/classes ScoreService [port]   (the config's URL uses port 8765)
// A new account's password is the digits of the phone number given for it (printed, as the service
// would text it to that phone).
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreService implements HttpHandler {

    static final class Account {
        String name;
        String password;
        int best;
        int games;
        int time;
    }

    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Account> sessions = new HashMap<String, Account>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        new ScoreService().start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/services/hybrid/", this);
        server.start();
        System.out.println("score service on http://127.0.0.1:" + port + "/");
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String action = path.substring(path.lastIndexOf('/') + 1);
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        in.readUTF(); // game id
        in.readUTF(); // carrier
        in.readUTF(); // version
        synchronized (this) {
            answer(action, in, out);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.size());
        exchange.getResponseBody().write(bytes.toByteArray());
        exchange.close();
    }

    private void answer(String action, DataInputStream in, DataOutputStream out) throws IOException {
        if (action.equals("createAccount") || action.equals("createValidatedAccount")) {
            String name = in.readUTF();
            String phone = in.readUTF();
            if (name.length() == 0 || accounts.containsKey(name)) {
                error(out, "The name " + name + " cannot be used.");
                return;
            }
            Account account = new Account();
            account.name = name;
            account.password = phone.replaceAll("[^0-9]", "");
            accounts.put(name, account);
            System.out.println("account " + name + " created, password " + account.password + " sent to " + phone);
            out.writeInt(0);
        } else if (action.equals("login")) {
            Account account = accounts.get(in.readUTF());
            String password = in.readUTF();
            if (account == null || !account.password.equals(password)) {
                error(out, "Wrong name or password.");
                return;
            }
            String key = "K" + (sessions.size() + 1);
            sessions.put(key, account);
            out.writeInt(0);
            out.writeUTF(key);
        } else if (action.equals("reportStats")) {
            Account account = sessions.get(in.readUTF());
            if (account == null) {
                error(out, "Please log in again.");
                return;
            }
            in.readInt();
            account.games += in.readInt();
            account.time += in.readInt();
            Matcher scores = Pattern.compile("\\[(-?\\d+)\\]").matcher(in.readUTF());
            while (scores.find()) {
                account.best = Math.max(account.best, Integer.parseInt(scores.group(1)));
            }
            out.writeInt(0);
        } else if (action.equals("getLeaderBoard")) {
            Account account = sessions.get(in.readUTF());
            if (account == null) {
                error(out, "Please log in again.");
                return;
            }
            List<Account> ranked = new ArrayList<Account>(accounts.values());
            for (int i = 1; i < ranked.size(); i++) {
                for (int j = i; j > 0 && ranked.get(j).best > ranked.get(j - 1).best; j--) {
                    ranked.add(j - 1, ranked.remove(j));
                }
            }
            out.writeInt(0);
            out.writeUTF("Hello " + account.name + "!");
            out.writeInt(ranked.size());
            out.writeInt(ranked.indexOf(account) + 1);
            out.writeInt(1);
            out.writeInt(1);
            table(out, ranked, false);
            table(out, ranked, true);
            out.writeBoolean(false);
        } else {
            error(out, "Unknown request " + action);
        }
    }

    /** The five best players by best score, or by games played. */
    private static void table(DataOutputStream out, List<Account> ranked, boolean games) throws IOException {
        int rows = Math.min(5, ranked.size());
        out.writeBoolean(true);
        out.writeInt(rows);
        out.writeInt(3);
        out.writeInt(1);
        out.writeInt(1);
        for (int row = 0; row < rows; row++) {
            Account a = ranked.get(row);
            out.writeUTF(String.valueOf(row + 1));
            out.writeUTF(a.name);
            out.writeUTF(String.valueOf(games ? a.games : a.best));
        }
    }

    private static void error(DataOutputStream out, String text) throws IOException {
        out.writeInt(1);
        out.writeUTF(text);
    }
}
