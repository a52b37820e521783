/*
 * Stand-in for the game's server, http://game-server.example/: a plain
 * replacement on 127.0.0.1 for the tests, not the real server. Made, it points
 * the JVM's http.proxyHost/http.proxyPort at itself, so the code's URLs reach it
 * unchanged, and it routes by path: z_reg_k.php, z_login.php, z_edit.php, and
 * any other path a file of its folder. Accounts live in memory; they are also
 * the ranking. Bodies are GB2312, "Range: bytes=N-" is answered 206 from N.
 * Query values are percent-decoded as UTF-8. A test may set delay: each body
 * then follows its headers that many milliseconds later.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Requests are answered one at a time, since handle is synchronized, so a delay holds up every
 * other client as well. Registration reuses the account already made for an imsi, or else draws an
 * unused uid of "k" plus six digits and a six-digit password. Login matches the uid, or the mobile
 * when type is 1, and z_edit.php sets a new password. Each success returns every account, sorted
 * by descending score, and every notice, each in its own numbered tag.
 */
public class GameServer {
	public static class Account {
		public String uid, pwd, mobile, region;
		public int score;
	}

	public final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Account> byImsi = new HashMap<>();
	private final List<String> notices = new ArrayList<>();
	private final Random random = new Random();
	public int delay;
	private final File folder;
	private final HttpServer server;

	public GameServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	public Account addAccount(String uid, String pwd, String mobile, int score, String region) {
		Account a = new Account();
		a.uid = uid;
		a.pwd = pwd;
		a.mobile = mobile;
		a.score = score;
		a.region = region;
		accounts.put(uid, a);
		return a;
	}

	public void addNotice(String title, String content) {
		notices.add("0|" + title + "|" + content + "||");
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		int code = 200;
		String answer = null;
		if (path.equals("/z_reg_k.php")) {
			Account a = byImsi.get(q.get("imsi"));
			if (a == null) {
				String uid;
				do {
					uid = "k" + (100000 + random.nextInt(900000));
				} while (accounts.containsKey(uid));
				a = addAccount(uid, "" + (100000 + random.nextInt(900000)), "", 0, "");
				byImsi.put(q.get("imsi"), a);
			}
			answer = ok(a);
		} else if (path.equals("/z_login.php")) {
			Account a = find(q.get("uid"), "1".equals(q.get("type")));
			answer = a != null && a.pwd.equals(q.get("pwd")) ? ok(a) : "<error>用户名或密码错误</error>";
		} else if (path.equals("/z_edit.php")) {
			Account a = accounts.get(q.get("uid"));
			if (a != null)
				a.pwd = q.get("pwd");
			answer = a != null ? ok(a) : "<error>用户不存在</error>";
		}
		byte[] body;
		File file = new File(folder, path);
		if (answer != null)
			body = answer.getBytes("GB2312");
		else if (file.isFile())
			body = Files.readAllBytes(file.toPath());
		else {
			code = 404;
			body = "<error>文件不存在</error>".getBytes("GB2312");
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = 0;
		if (code == 200 && range != null && range.matches("bytes=\\d+-")) {
			from = Math.min(Integer.parseInt(range.substring(6, range.length() - 1)), body.length);
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
		}
		ex.sendResponseHeaders(code, from == body.length ? -1 : body.length - from);
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		ex.getResponseBody().write(body, from, body.length - from);
		ex.close();
	}

	private Account find(String name, boolean byMobile) {
		for (Account a : accounts.values())
			if (name.equals(byMobile ? a.mobile : a.uid))
				return a;
		return null;
	}

	private String ok(Account a) {
		List<Account> ranking = new ArrayList<>(accounts.values());
		ranking.sort((x, y) -> y.score - x.score);
		StringBuilder s = new StringBuilder("<error>OK</error><rank>" + ranking.size() + "</rank><msgnum>"
				+ notices.size() + "</msgnum><uid>" + a.uid + "</uid><pwd>" + a.pwd + "</pwd><mobile>" + a.mobile
				+ "</mobile><flag>0</flag><ver>1</ver><updateurl></updateurl>");
		for (int i = 0; i < ranking.size(); i++) {
			Account r = ranking.get(i);
			s.append("<r_" + (i + 1) + ">" + (i + 1) + "|" + r.uid + "|" + r.score + "|" + r.region + "|0</r_" + (i + 1) + ">");
		}
		for (int i = 0; i < notices.size(); i++)
			s.append("<msg_" + (i + 1) + ">" + notices.get(i) + "</msg_" + (i + 1) + ">");
		return s.toString();
	}
}
