/*
 * Stand-in for the game's server, which is not rebuilt: a small HTTP server on the loopback
 * address that answers each path the app calls, from what the requests carry and what it holds
 * in memory. The remote configuration comes from the file named by the gameserver.config
 * property, or from setConfig.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer {
	static final int CHECKIN_COINS = 10;
	static final int EXCHANGE_COINS = 10;

	static class User {
		String email;
		String pass;
		int coins = 0;
		LocalDate lastCheckin = null;
		int score = 0;
		int aWin = 0;
		int aLose = 0;
		int aTotal = 0;
		String msg = "";
		Map<Integer, Integer> levelTicks = new HashMap<Integer, Integer>();
	}

	private final HttpServer mServer;
	private final Map<String, User> mUsers = new LinkedHashMap<String, User>();
	private final List<JSONObject> mHorns = new ArrayList<JSONObject>();
	public final List<String> mFeedback = new ArrayList<String>();
	/** Each request's parameters, with its path under "path". */
	public final List<Map<String, String>> mRequests = new ArrayList<Map<String, String>>();
	private String mConfig = null;

	public GameServer(int port) throws java.io.IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/** The base address that CMainApp's soltarel.server property takes. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop() {
		mServer.stop(0);
	}

	public synchronized void setConfig(String json) {
		mConfig = json;
	}

	public synchronized int getCoins(String email) {
		User u = mUsers.get(email);
		return u == null ? 0 : u.coins;
	}

	private synchronized String config() throws Exception {
		String json = mConfig;
		if (json == null) {
			String file = System.getProperty("gameserver.config");
			json = file == null ? "{}" : new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : json.getBytes(StandardCharsets.UTF_8)) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return URLEncoder.encode(hex.toString(), "gbk");
	}

	private void handle(HttpExchange ex) {
		try {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			in.transferTo(buf);
			Map<String, String> p = new HashMap<String, String>();
			for (String pair : buf.toString("UTF-8").split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			String path = ex.getRequestURI().getPath();
			String answer;
			String type = "application/json";
			synchronized (this) {
				p.put("path", path);
				mRequests.add(p);
				if (path.equals("/config")) {
					answer = config();
					type = "text/plain";
				} else if (path.equals("/ads.html")) {
					answer = "<html><body><h3>More games</h3></body></html>";
					type = "text/html";
				} else {
					answer = api(path.replaceFirst("^/api/", ""), p).toString();
				}
			}
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
			ex.sendResponseHeaders(200, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (java.io.IOException ignored) {
			}
			ex.close();
		}
	}

	private static JSONObject rtn(String code) throws Exception {
		return new JSONObject().put("rtn", code);
	}

	private int rank(User u) {
		int rank = 1;
		for (User o : mUsers.values()) {
			if (o.aWin > u.aWin) {
				rank++;
			}
		}
		return rank;
	}

	private JSONObject api(String path, Map<String, String> p) throws Exception {
		String email = p.getOrDefault("email", "");
		User user = mUsers.get(email);
		if (path.equals("user/login.php")) {
			if (user == null) {
				user = new User();
				user.email = email;
				user.pass = p.get("b");
				mUsers.put(email, user);
			}
			return rtn(user.pass.equals(p.get("b")) ? "0" : "10001");
		}
		if (path.equals("feedback.php")) {
			String msg = p.getOrDefault("msg", "").trim();
			if (msg.isEmpty()) {
				return rtn("10002");
			}
			mFeedback.add(email + ": " + msg);
			return rtn("0");
		}
		if (path.equals("props/latestHorn.php")) {
			return mHorns.isEmpty() ? rtn("0").put("id", 0) : rtn("0").put("id", mHorns.size())
					.put("email", mHorns.get(mHorns.size() - 1).getString("email"))
					.put("msg", mHorns.get(mHorns.size() - 1).getString("msg"));
		}
		if (path.equals("rank/leaderboard.php")) {
			List<User> users = new ArrayList<User>(mUsers.values());
			users.sort((a, b) -> b.score - a.score);
			JSONArray list = new JSONArray();
			for (User u : users.subList(0, Math.min(10, users.size()))) {
				list.put(new JSONObject().put("email", u.email).put("score", u.score));
			}
			return rtn("0").put("users", list);
		}
		if (user == null || !user.pass.equals(p.get("b")) && !path.startsWith("competition/queryOpponentTime")) {
			return rtn("10001");
		}
		switch (path) {
		case "signOn.php":
			if (LocalDate.now().equals(user.lastCheckin)) {
				return rtn("23000");
			}
			user.lastCheckin = LocalDate.now();
			user.coins += CHECKIN_COINS;
			return rtn("0").put("coinadded", String.valueOf(CHECKIN_COINS));
		case "props/useProp.php":
			String msg = URLDecoder.decode(p.getOrDefault("msg", ""), "UTF-8").trim();
			if (msg.isEmpty()) {
				return rtn("10002");
			}
			user.msg = msg;
			mHorns.add(new JSONObject().put("email", email).put("msg", msg));
			return rtn("0");
		case "props/exchange.php":
			user.coins += EXCHANGE_COINS;
			return rtn("0").put("coins", EXCHANGE_COINS);
		case "rank/submitScore.php":
			user.score = Math.max(user.score, Integer.parseInt(p.getOrDefault("score", "0")));
			int place = 1;
			for (User o : mUsers.values()) {
				if (o.score > user.score) {
					place++;
				}
			}
			return rtn("0").put("rank", place);
		case "competition/qualifyInfo2.php":
			return rtn("0").put("levels", user.levelTicks.size());
		case "competition/reportLevel.php":
			int level = Integer.parseInt(p.get("level"));
			int time = Integer.parseInt(p.get("time"));
			user.levelTicks.merge(level, time, Math::min);
			return rtn("0");
		case "competition/queryOpponentTime.php":
			User him = mUsers.get(p.get("hisemail"));
			if (him == null) {
				return rtn("10003");
			}
			Integer tick = him.levelTicks.get(Integer.parseInt(p.get("level")));
			if (tick == null) {
				int sum = 0;
				for (int t : him.levelTicks.values()) {
					sum += t;
				}
				tick = him.levelTicks.isEmpty() ? 60000 : sum / him.levelTicks.size();
			}
			return rtn("0").put("time", tick);
		case "competition/reportResult.php":
			User other = mUsers.get(p.get("oe"));
			boolean won = Integer.parseInt(p.get("time")) < Integer.parseInt(p.get("ot"));
			user.aTotal++;
			if (won) {
				user.aWin++;
			} else {
				user.aLose++;
			}
			if (other != null) {
				other.aTotal++;
				if (won) {
					other.aLose++;
				} else {
					other.aWin++;
				}
			}
			return rtn("0");
		case "competition/userList.php":
			JSONArray users = new JSONArray();
			for (User u : mUsers.values()) {
				if (u != user) {
					users.put(new JSONObject().put("email", u.email).put("nick", u.email.split("@")[0])
							.put("a_win", u.aWin).put("a_lose", u.aLose).put("a_total", u.aTotal)
							.put("win_bonus", 10 * (mUsers.size() - rank(u))).put("rank", rank(u)).put("msg", u.msg));
				}
			}
			return rtn("0").put("myrank", rank(user)).put("users", users);
		default:
			return rtn("404");
		}
	}

	public static void main(String[] args) throws Exception {
		GameServer server = new GameServer(Integer.getInteger("gameserver.port", 8765));
		System.out.println("game server at " + server.getBaseUrl());
	}
}
