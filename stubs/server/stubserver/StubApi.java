// Stand-in for the app's backend, which can't be had here: every m= method of DataClient over in-memory data seeded from stubs/seed.json.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Answers the app's requests from in-memory JSON records: the constructor indexes the seed's
 * brands, models, vehicles, cities and users by Id, fills derived fields such as vehicle brand
 * names and times computed from AgeHours, and queues welcome messages. call runs dispatch under
 * this object's lock; for the methods in JSON_METHODS it parses the data parameter, wrapping a
 * bare array as {"List": ...}, and methods past the first switch need a token that userlogin
 * mapped to a user, otherwise answering Result 1 (2 for checksellinfopay). Replies carry a Result
 * code: 0 on success, and 9 for an unknown method or a thrown exception. Orders become paid
 * through the balance and pay password, alipayNotify, or wxUnifiedOrder followed by wxPay. paid
 * applies each order's effect once, by its Business.
 */
class StubApi {
	private static final String[] SELL_KEYS = {"VehicleName", "Colors", "Colors2", "OfferType", "OfferNum", "DianBaoType", "Cities", "CityNames", "ValidDays"};
	private static final List<String> JSON_METHODS = Arrays.asList("publishsellinfo", "updatesellinfo", "publishbuyinfo", "updatebuyinfo",
			"submitbuyoffer", "submitpayorder", "updatelottery");
	private static final String[] BUY_KEYS = {"VehicleName", "Colors", "Colors2", "DianBaoType", "Cities", "CityNames", "TiCheDays", "ShangPaiCityId", "ShangPaiDistrict"};

	private final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final Random rnd = new Random();
	private final JSONObject seed;
	private final Map<Integer, JSONObject> brands = new LinkedHashMap<>(), models = new LinkedHashMap<>(), vehicles = new LinkedHashMap<>(),
			cities = new LinkedHashMap<>(), contents = new LinkedHashMap<>(), users = new LinkedHashMap<>(), auths = new HashMap<>();
	private final List<JSONObject> infos = new ArrayList<>(), sells = new ArrayList<>(), buys = new ArrayList<>(), offers = new ArrayList<>(),
			orders = new ArrayList<>(), messages = new ArrayList<>(), lotteries = new ArrayList<>(), errors = new ArrayList<>(), pushUsers = new ArrayList<>();
	private final Map<String, Integer> tokens = new HashMap<>(), ids = new HashMap<>(), provinceIds = new HashMap<>();
	private final Map<Integer, Set<Integer>> sellPaid = new HashMap<>();
	private final Map<String, StubServer.Part> images = new HashMap<>();
	private final Map<Integer, StubServer.Part> avatars = new HashMap<>();
	private final Map<String, String[]> prepays = new HashMap<>();
	/** The codes texted to phones, by kind and mobile; the server checks them and never sends them back. */
	private final Map<String, String> codes = new HashMap<>();
	private final Set<String> seedImages = new HashSet<>();
	private final JSONObject settings;

	StubApi(String text) throws Exception {
		seed = new JSONObject(text);
		settings = seed.getJSONObject("settings");
		for (JSONObject o : list(seed, "brands"))
			brands.put(o.getInt("Id"), o);
		for (JSONObject o : list(seed, "models"))
			models.put(o.getInt("Id"), o);
		for (JSONObject o : list(seed, "vehicles")) {
			JSONObject m = models.get(o.getInt("ModelsId"));
			o.put("ModelsName", m.getString("Name")).put("BrandId", m.getInt("BrandId")).put("BrandName", brands.get(m.getInt("BrandId")).getString("Name"));
			vehicles.put(o.getInt("Id"), o);
		}
		for (JSONObject o : list(seed, "cities")) {
			cities.put(o.getInt("Id"), o);
			if (o.getInt("Level") == 1)
				provinceIds.put(o.getString("Province"), o.getInt("Id"));
		}
		for (JSONObject o : list(seed, "contents")) {
			contents.put(o.getInt("Id"), o);
			seedImages.add("" + o.optInt("ImageId"));
		}
		for (JSONObject o : list(seed, "infos")) {
			infos.add(o.put("PubTime", ago(o.remove("AgeHours"))));
			seedImages.add("" + o.optInt("ImageId"));
		}
		for (JSONObject u : list(seed, "users")) {
			users.put(u.getInt("Id"), u.put("RegTime", ago(720)));
			welcome(u);
		}
		for (JSONObject o : list(seed, "sells")) {
			JSONObject s = sellFrom(o, new JSONObject());
			long pub = System.currentTimeMillis() - o.getLong("AgeHours") * 3600000L;
			sells.add(s.put("Id", nextId("sell")).put("UserId", o.getInt("UserId")).put("PubTime", fmt.format(new Date(pub)))
					.put("ValidDate", fmt.format(new Date(pub + o.getInt("ValidDays") * 86400000L))));
		}
		for (JSONObject o : list(seed, "buys")) {
			JSONObject b = buyFrom(o, new JSONObject());
			long pub = System.currentTimeMillis() - o.getLong("AgeHours") * 3600000L;
			buys.add(b.put("Id", nextId("buy")).put("UserId", o.getInt("UserId")).put("PubTime", fmt.format(new Date(pub)))
					.put("TiCheDate", fmt.format(new Date(pub + o.getInt("TiCheDays") * 86400000L)))
					.put("Subscription", o.optInt("Subscription")).put("Paid", o.optInt("Paid")));
		}
		for (JSONObject o : list(seed, "offers"))
			offers.add(o.put("Id", nextId("offer")).put("OfferTime", ago(o.remove("AgeHours"))).put("ValidDate", later(3)).put("Unread", 1));
		for (JSONObject o : list(seed, "orders")) {
			JSONObject order = newOrder(users.get(o.getInt("UserId")), o.getString("Business"), "", o.optString("Summary"), 0, o.getInt("PayMode"), o.getDouble("Amount"));
			orders.add(order.put("PayStatus", o.getInt("PayStatus")).put("PayTime", ago(o.getInt("AgeHours"))));
		}
	}

	/** Answers one m= call; the reply is written out under the lock, as it may hold live records. */
	synchronized String call(String m, Map<String, String> p, List<StubServer.Part> files) {
		try {
			return dispatch(m == null ? "" : m, p, files).toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			return res(9).toString();
		}
	}

	private JSONObject dispatch(String m, Map<String, String> p, List<StubServer.Part> files) throws Exception {
		JSONObject u = tokens.containsKey(p.get("token")) ? users.get(tokens.get(p.get("token"))) : null;
		JSONObject data = new JSONObject();
		if (JSON_METHODS.contains(m)) {
			try {
				String d = str(p.get("data")).trim();
				data = new JSONObject(d.startsWith("[") ? "{\"List\":" + d + "}" : d);
			} catch (Exception ex) {
				return res(2);
			}
		}
		switch (m) {
		case "reporterror":
			errors.add(new JSONObject().put("Error", p.get("error")).put("Time", now()));
			return res(0);
		case "registerbpushuser":
			if (empty(p.get("userid")) || empty(p.get("channelid")))
				return res(2);
			pushUsers.add(new JSONObject().put("AppId", p.get("baiduappid")).put("UserId", p.get("userid"))
					.put("ChannelId", p.get("channelid")).put("RequestId", p.get("requestid")).put("Time", now()));
			return res(0);
		case "checkversion": {
			// The version the phone runs: the seed's appVersion, or the property stub.appVersion where a test sets one.
			JSONObject newest = null;
			for (JSONObject v : list(seed, "versions"))
				if (newest == null || cmpVersion(v.getString("Version"), newest.getString("Version")) > 0)
					newest = v;
			String current = p.containsKey("version") ? p.get("version") : System.getProperty("stub.appVersion", seed.getString("appVersion"));
			return newest == null || cmpVersion(newest.getString("Version"), current) <= 0 ? res(1) : res(0).put("Version", newest);
		}
		case "getbrands":
			return res(0).put("List", new JSONArray(brands.values()));
		case "getmodels":
			return res(0).put("List", new JSONArray(where(models.values(), "BrandId", num(p.get("brandid")))));
		case "getvehicles":
			return res(0).put("List", new JSONArray(where(vehicles.values(), "ModelsId", num(p.get("modelsid")))));
		case "getvehicle":
			return vehicles.containsKey(num(p.get("id"))) ? res(0).put("Vehicle", vehicles.get(num(p.get("id")))) : res(2);
		case "getcities":
			return res(0).put("List", new JSONArray(cities.values()));
		case "getcontents": {
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject c : contents.values())
				if (c.optInt("ImageId") > 0)
					list.add(c);
			return res(0).put("List", new JSONArray(list));
		}
		case "getcontent":
			return contents.containsKey(num(p.get("id"))) ? res(0).put("Content", contents.get(num(p.get("id")))) : res(2);
		case "getinfos":
			return page(newest(where(infos, "Cate", num(p.get("cate"))), "PubTime"), p);
		case "getinfo":
			return find(infos, num(p.get("id"))) == null ? res(2) : res(0).put("Info", find(infos, num(p.get("id"))));
		case "getsettings":
			return res(0).put("Settings", settings.toString());
		case "getvalidcode": {
			String kind = p.get("kind"), mobile = p.get("mobile");
			if (mobile == null || !mobile.matches("1\\d{10}") || !"register".equals(kind) && !"changemobile".equals(kind) && !"resetpwd".equals(kind))
				return res(2);
			if (byMobile(mobile) != null ^ "resetpwd".equals(kind))
				return res(1);
			codes.put(kind + ":" + mobile, String.format("%06d", rnd.nextInt(1000000)));
			// the SMS to the phone: its owner (a test) reads it with StubServer.sentCode
			System.setProperty("stub.sms." + mobile, codes.get(kind + ":" + mobile));
			return res(0);
		}
		case "userregister": {
			String mobile = p.get("mobile");
			if (mobile == null || !mobile.matches("1\\d{10}") || !md5(p.get("passwd")) || empty(p.get("realname")))
				return res(2);
			if (byMobile(mobile) != null)
				return res(1);
			if (!validCode("register", mobile, p))
				return res(3);
			u = new JSONObject().put("Id", nextId("user")).put("Mobile", mobile).put("Passwd", p.get("passwd").toLowerCase())
					.put("Realname", p.get("realname")).put("Company", str(p.get("company"))).put("CityId", num(p.get("cityid")))
					.put("Address", str(p.get("address"))).put("Brands", str(p.get("brands"))).put("AuthType", 0).put("Balance", 0.0)
					.put("Score", 0).put("Credit", 0.0).put("RegTime", now());
			users.put(u.getInt("Id"), u);
			welcome(u);
			return res(0);
		}
		case "userlogin":
			u = byMobile(p.get("mobile"));
			if (u == null)
				return res(1);
			if (!u.getString("Passwd").equalsIgnoreCase(str(p.get("passwd"))))
				return res(2);
			if (u.optInt("Disabled") == 1)
				return res(3);
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, u.getInt("Id"));
			return res(0).put("Token", token).put("UserId", u.getInt("Id")).put("Realname", u.getString("Realname")).put("AuthType", u.getInt("AuthType"));
		case "resetpasswd":
			u = byMobile(p.get("mobile"));
			if (u == null)
				return res(1);
			if (!md5(p.get("passwd")))
				return res(2);
			if (!validCode("resetpwd", u.getString("Mobile"), p))
				return res(3);
			u.put("Passwd", p.get("passwd").toLowerCase());
			return res(0);
		case "getbuyinfo":
			return find(buys, num(p.get("buyid"))) == null ? res(2) : res(0).put("BuyInfo", buyOut(find(buys, num(p.get("buyid")))));
		case "getsellinfos":
			return sellList(p);
		case "getbuyinfos":
			return buyList(p);
		}
		// everything below acts for the token's user
		if (u == null)
			return res(m.equals("checksellinfopay") ? 2 : 1);
		int uid = u.getInt("Id");
		switch (m) {
		case "getuserinfo": {
			int id = num(p.get("userid"));
			if (id == 0 || id == uid)
				return res(0).put("User", userOut(u, true));
			return users.containsKey(id) ? res(0).put("User", userOut(users.get(id), false)) : res(2);
		}
		case "getuserauthinfo":
			if (num(p.get("userid")) != 0 && num(p.get("userid")) != uid || !auths.containsKey(uid))
				return res(2);
			return res(0).put("UserAuth", auths.get(uid));
		case "userupdate":
			for (String k : new String[]{"Realname", "Company", "Address", "Brands"})
				if (p.containsKey(k.toLowerCase()))
					u.put(k, p.get(k.toLowerCase()));
			if (p.containsKey("cityid"))
				u.put("CityId", num(p.get("cityid")));
			if (!files.isEmpty())
				avatars.put(uid, files.get(0));
			return res(0);
		case "changeavatar":
			if (files.isEmpty())
				return res(2);
			avatars.put(uid, files.get(0));
			return res(0);
		case "changepasswd":
		case "changemobile":
		case "setpaypasswd": {
			if (!u.getString("Passwd").equalsIgnoreCase(str(p.get("passwd"))))
				return res(3);
			String v = m.equals("changepasswd") ? p.get("newpasswd") : m.equals("setpaypasswd") ? p.get("paypasswd") : p.get("mobile");
			if (m.equals("changemobile") ? v == null || !v.matches("1\\d{10}") || byMobile(v) != null && byMobile(v) != u : !md5(v))
				return res(4);
			if (m.equals("changemobile") && !validCode("changemobile", v, p))
				return res(5);
			u.put(m.equals("changepasswd") ? "Passwd" : m.equals("setpaypasswd") ? "PayPasswd" : "Mobile", m.equals("changemobile") ? v : v.toLowerCase());
			return res(0);
		}
		case "usercheckin": {
			String today = now().substring(0, 10);
			if (today.equals(u.optString("CheckinDate")))
				return res(2);
			u.put("CheckinDate", today).put("Score", u.optInt("Score") + 2);
			return res(0).put("Score", u.getInt("Score"));
		}
		case "submituserauth": {
			int type = num(p.get("type"));
			if (empty(p.get("realname")) || empty(p.get("idcard")) || type != 1 && type != 2 || files.isEmpty())
				return res(2);
			List<String> names = new ArrayList<>();
			for (StubServer.Part f : files) {
				String id = "" + nextId("image");
				images.put(id, f);
				names.add(id);
			}
			auths.put(uid, new JSONObject().put("UserId", uid).put("Realname", p.get("realname")).put("Idcard", p.get("idcard"))
					.put("AuthType", type).put("Images", String.join(",", names)).put("SubmitTime", now()));
			// approved at once, as an admin would after checking the photos
			u.put("AuthType", type);
			return res(0);
		}
		case "checksellinfopay":
			return res(fee("sell_contact_view_amount") <= 0 || paidModel(uid, num(p.get("modelsid"))) ? 1 : 0);
		case "getuserbysell": {
			JSONObject s = find(sells, num(p.get("sellid")));
			if (s == null)
				return res(2);
			if (s.getInt("UserId") != uid && fee("sell_contact_view_amount") > 0 && !paidModel(uid, s.getInt("ModelsId")))
				return res(3);
			return res(0).put("User", contactOut(users.get(s.getInt("UserId"))));
		}
		case "getuserbyoffer": {
			JSONObject o = find(offers, num(p.get("offerid")));
			if (o == null)
				return res(2);
			JSONObject b = find(buys, o.getInt("BuyId"));
			if (b.getInt("UserId") != uid || b.getInt("Paid") != 1 && fee("buy_offer_view_amount") > 0)
				return res(3);
			return res(0).put("User", contactOut(users.get(o.getInt("UserId"))));
		}
		case "publishsellinfo": {
			if (u.getInt("AuthType") == 0)
				return res(3);
			List<JSONObject> add = new ArrayList<>();
			for (JSONObject o : list(data, "List")) {
				JSONObject s = sellFrom(o, new JSONObject());
				if (s == null)
					return res(2);
				add.add(s.put("UserId", uid).put("PubTime", now()));
			}
			for (JSONObject s : add)
				sells.add(s.put("Id", nextId("sell")));
			return res(add.isEmpty() ? 2 : 0);
		}
		case "updatesellinfo": {
			JSONObject s = find(sells, data.optInt("Id")), t = sellFrom(data, new JSONObject());
			if (s == null || s.getInt("UserId") != uid || t == null)
				return res(2);
			merge(s, t);
			return res(0);
		}
		case "publishbuyinfo": {
			JSONObject b = buyFrom(data, new JSONObject());
			if (b == null)
				return res(2);
			// a deposit is only set by a paid order, never by the request itself
			buys.add(b.put("Id", nextId("buy")).put("UserId", uid).put("PubTime", now()).put("Subscription", 0).put("Paid", 0));
			for (JSONObject seller : users.values())
				if (seller != u && ids(seller.optString("Brands")).contains(b.getInt("BrandId")))
					message(seller, "buy1", "" + b.getInt("Id"), "新的寻车：" + brands.get(b.getInt("BrandId")).getString("Name") + " " + b.getString("VehicleName"));
			return res(0).put("BuyId", b.getInt("Id"));
		}
		case "updatebuyinfo": {
			JSONObject b = find(buys, data.optInt("Id")), t = buyFrom(data, new JSONObject());
			if (b == null || b.getInt("UserId") != uid || t == null)
				return res(2);
			merge(b, t);
			return res(0);
		}
		case "submitbuyoffer": {
			JSONObject b = find(buys, data.optInt("BuyId"));
			if (u.getInt("AuthType") == 0)
				return res(3);
			if (b == null || b.getInt("UserId") == uid || data.optInt("OfferType", -1) < 0 || data.optInt("OfferType") > 3)
				return res(2);
			offers.add(new JSONObject().put("Id", nextId("offer")).put("BuyId", b.getInt("Id")).put("UserId", uid).put("OfferTime", now())
					.put("OfferType", data.getInt("OfferType")).put("OfferNum", data.optDouble("OfferNum", 0)).put("Unread", 1)
					.put("ValidDate", data.optString("ValidDate").length() >= 16 ? data.getString("ValidDate") : later(3))
					.put("DianBaoType", data.optInt("DianBaoType")));
			message(users.get(b.getInt("UserId")), "buy2", "" + b.getInt("Id"), "您的寻车有了新报价：" + b.getString("VehicleName"));
			return res(0);
		}
		case "getbuyoffers": {
			JSONObject b = find(buys, num(p.get("buyid")));
			if (b == null)
				return res(2);
			boolean owner = b.getInt("UserId") == uid, show = owner && (b.getInt("Paid") == 1 || fee("buy_offer_view_amount") <= 0);
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject o : newest(where(offers, "BuyId", b.getInt("Id")), "OfferTime")) {
				if (!owner && o.getInt("UserId") != uid)
					continue;
				JSONObject x = copy(o), by = users.get(o.getInt("UserId"));
				x.put("UserType", by.getInt("AuthType")).put("UserDistrict", district(by)).put("UserCredit", by.optDouble("Credit", 0));
				if (show)
					x.put("UserRealname", by.getString("Realname")).put("UserMobile", by.getString("Mobile")).put("UserCompany", by.optString("Company"));
				list.add(x);
				if (owner)
					o.put("Unread", 0);
			}
			return res(0).put("List", new JSONArray(list));
		}
		case "submitpayorder": {
			String biz = data.optString("Business"), bizData = data.optString("BizData");
			int sub = data.optInt("Subscription");
			double amount = Math.round(data.optDouble("Amount", 0) * 100) / 100.0;
			if (!orderValid(uid, biz, bizData, sub, amount))
				return res(4);
			JSONObject order = newOrder(u, biz, bizData, data.optString("Summary"), sub, data.optInt("PayMode"), amount);
			if (p.containsKey("passwd")) {
				if (biz.equals("charge"))
					return res(4);
				if (empty(u.optString("PayPasswd")) || !u.getString("PayPasswd").equalsIgnoreCase(p.get("passwd")))
					return res(2);
				if (u.getDouble("Balance") < amount)
					return res(3);
				u.put("Balance", Math.round((u.getDouble("Balance") - amount) * 100) / 100.0);
				orders.add(order.put("PayMode", 1));
				paid(order, "BALANCE");
			} else {
				orders.add(order);
			}
			return res(0).put("OrderNo", order.getString("OrderNo"));
		}
		case "getpayorders": {
			List<JSONObject> list = where(orders, "UserId", uid);
			Collections.reverse(list);
			return page(list, p);
		}
		case "getpayorderstatus":
		case "updatepayorder":
		case "updatepayorderstatus": {
			JSONObject order = order(p.get("orderno"));
			if (order == null || order.getInt("UserId") != uid)
				return res(2);
			if (!empty(p.get("tradeno")))
				order.put("TradeNo", p.get("tradeno"));
			if (m.equals("updatepayorderstatus"))
				order.put("TradeStatus", str(p.get("tradestatus")));
			return m.equals("getpayorderstatus") ? res(0).put("PayStatus", order.getInt("PayStatus")).put("TradeStatus", order.getString("TradeStatus")) : res(0);
		}
		case "getmessages": {
			List<JSONObject> list = where(messages, "UserId", uid);
			Collections.reverse(list);
			return page(list, p);
		}
		case "markmessageasread": {
			JSONObject msg = find(messages, num(p.get("msgid")));
			if (msg == null || msg.getInt("UserId") != uid)
				return res(2);
			msg.put("IsRead", 1);
			return res(0);
		}
		case "getlottery": {
			String kind = str(p.get("kind")), key = kind + ":" + str(p.get("data"));
			int given = 0;
			for (JSONObject l : lotteries)
				if (l.getInt("UserId") == uid && l.getString("Key").equals(key) && (kind.equals("offer") || l.getString("Time").startsWith(now().substring(0, 10))))
					given++;
			int events = 0;
			if (kind.equals("offer"))
				for (JSONObject o : offers)
					if (o.getInt("UserId") == uid && o.getInt("BuyId") == num(p.get("data")))
						events++;
			if (kind.equals("share"))
				events = 1; // one chance a day for sharing
			if (given >= events)
				return res(2);
			JSONObject l = new JSONObject().put("Id", nextId("lottery")).put("UserId", uid).put("Key", key).put("Degree", 1 + rnd.nextInt(359)).put("Time", now());
			lotteries.add(l);
			return res(0).put("Lottery", new JSONObject().put("Id", l.getInt("Id")).put("Degree", l.getInt("Degree")));
		}
		case "updatelottery": {
			JSONObject l = find(lotteries, data.optInt("Id"));
			if (l == null || l.getInt("UserId") != uid || l.has("Result"))
				return res(2);
			l.put("Result", data.optInt("Result"));
			return res(0);
		}
		}
		return res(9);
	}

	// ---- pay providers' notices ----

	synchronized String alipayNotify(Map<String, String> p) throws Exception {
		JSONObject order = order(p.get("out_trade_no"));
		if (order == null)
			return "fail";
		String status = str(p.get("trade_status"));
		if (p.containsKey("total_amount") && Math.abs(Double.parseDouble(p.get("total_amount")) - order.getDouble("Amount")) > 0.001)
			return "fail";
		if (!empty(p.get("trade_no")))
			order.put("TradeNo", p.get("trade_no"));
		if (status.equals("TRADE_SUCCESS") || status.equals("TRADE_FINISHED"))
			paid(order, status);
		else
			order.put("TradeStatus", status);
		return "success";
	}

	synchronized JSONObject wxUnifiedOrder(Map<String, String> p) throws Exception {
		JSONObject order = order(p.get("out_trade_no"));
		if (order == null || order.getInt("PayStatus") == 1 || num(p.get("total_fee")) <= 0)
			return new JSONObject().put("return_code", "FAIL").put("return_msg", "订单无效");
		String prepay = "wx" + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
		prepays.put(prepay, new String[]{order.getString("OrderNo"), p.get("total_fee")});
		return new JSONObject().put("return_code", "SUCCESS").put("prepay_id", prepay);
	}

	/** The user paying in WeChat: WeChat notifies the order paid, for the fee it was given. */
	synchronized JSONObject wxPay(String prepayId) throws Exception {
		String[] pp = prepays.get(prepayId);
		if (pp == null)
			return new JSONObject().put("return_code", "FAIL").put("return_msg", "prepay_id无效");
		JSONObject order = order(pp[0]);
		if (num(pp[1]) != Math.round(order.getDouble("Amount") * 100)) {
			order.put("TradeStatus", "-1");
			return new JSONObject().put("return_code", "FAIL").put("return_msg", "金额不符");
		}
		paid(order, "SUCCESS");
		return new JSONObject().put("return_code", "SUCCESS");
	}

	// ---- images and pages ----

	synchronized StubServer.Part image(String id) {
		return images.get(id);
	}

	synchronized StubServer.Part avatar(String userId) {
		return avatars.get(num(userId));
	}

	boolean knownImage(String path, String id) {
		return path.equals("/image") ? seedImages.contains(id) : (path.equals("/brandimage") ? brands : models).containsKey(num(id));
	}

	String page(String name) {
		return seed.optJSONObject("pages").optString(name, null);
	}

	// ---- the rules ----

	private boolean orderValid(int uid, String biz, String bizData, int sub, double amount) throws Exception {
		if (amount <= 0)
			return false;
		switch (biz) {
		case "charge":
			return true;
		case "sell":
			return models.containsKey(num(bizData)) && amount >= fee("sell_contact_view_amount");
		case "buy":
			JSONObject b = find(buys, num(bizData));
			return b != null && b.getInt("UserId") == uid && (sub == 1 || amount >= fee("buy_offer_view_amount"));
		case "buy_assure":
			return find(offers, num(bizData)) != null;
		case "sell_assure":
			return find(sells, num(bizData)) != null;
		}
		return false;
	}

	/** A paid order takes effect by its Business. */
	private void paid(JSONObject order, String tradeStatus) throws Exception {
		if (order.getInt("PayStatus") == 1)
			return;
		order.put("PayStatus", 1).put("PayTime", now()).put("TradeStatus", tradeStatus);
		JSONObject u = users.get(order.getInt("UserId"));
		int target = num(order.getString("BizData"));
		double amount = order.getDouble("Amount");
		switch (order.getString("Business")) {
		case "charge":
			u.put("Balance", Math.round((u.getDouble("Balance") + amount) * 100) / 100.0);
			break;
		case "sell":
			sellPaid.computeIfAbsent(u.getInt("Id"), k -> new HashSet<>()).add(target);
			break;
		case "buy":
			if (order.getInt("Subscription") == 1)
				find(buys, target).put("Subscription", (int) Math.round(amount));
			else
				find(buys, target).put("Paid", 1);
			break;
		default: // the guarantee of a trade, held on the offer or the listing
			JSONObject o = find(order.getString("Business").equals("buy_assure") ? offers : sells, target);
			o.put("AssureAmount", o.optDouble("AssureAmount", 0) + amount);
		}
	}

	private JSONObject newOrder(JSONObject u, String biz, String bizData, String summary, int sub, int payMode, double amount) throws Exception {
		String no = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%05d", nextId("order"));
		String name = biz.equals("charge") ? "余额转入" : biz.equals("sell") ? "查看车源联系方式" : biz.equals("buy") ? (sub == 1 ? "订金寻车" : "查看报价联系方式")
				: biz.equals("buy_assure") ? "寻车担保交易" : "车源担保交易";
		return new JSONObject().put("OrderNo", no).put("UserId", u.getInt("Id")).put("Business", biz).put("BizName", name).put("BizData", bizData)
				.put("Summary", summary).put("Subscription", sub).put("PayMode", payMode).put("Amount", amount).put("PayStatus", 0)
				.put("PayTime", now()).put("TradeNo", "").put("TradeStatus", "");
	}

	private JSONObject sellList(Map<String, String> p) throws Exception {
		int brand = num(p.containsKey("brand") ? p.get("brand") : p.get("brandid")), uid = num(p.get("userid"));
		Set<Integer> ms = ids(p.get("models"));
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject s : newest(sells, "PubTime"))
			if ((brand == 0 || s.getInt("BrandId") == brand) && (uid > 0 ? s.getInt("UserId") == uid : s.getString("ValidDate").compareTo(now()) > 0)
					&& (ms.isEmpty() || ms.contains(s.getInt("ModelsId"))) && citiesMatch(s.getString("Cities"), p.get("cities")))
				list.add(sellOut(s));
		return page(list, p);
	}

	private JSONObject buyList(Map<String, String> p) throws Exception {
		int brand = num(p.get("brandid")), uid = num(p.get("userid")), sub = num(p.get("subscription"));
		Set<Integer> ms = ids(p.get("models"));
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject b : newest(buys, "PubTime"))
			if ((brand == 0 || b.getInt("BrandId") == brand) && (uid > 0 ? b.getInt("UserId") == uid : b.getString("TiCheDate").compareTo(now()) > 0)
					&& (sub != 1 || b.getInt("Subscription") > 0) && (ms.isEmpty() || ms.contains(b.getInt("ModelsId")))
					&& citiesMatch(b.getString("Cities"), p.get("cities")))
				list.add(buyOut(b));
		return page(list, p);
	}

	/** 1000 is 全国; a province covers its cities and a city its province. */
	private boolean citiesMatch(String own, String filter) {
		Set<Integer> f = ids(filter), o = ids(own);
		if (f.isEmpty() || f.contains(1000) || o.contains(1000))
			return true;
		for (int c : o)
			if (f.contains(c) || f.contains(province(c)))
				return true;
		for (int c : f)
			if (o.contains(province(c)))
				return true;
		return false;
	}

	private int province(int cityId) {
		JSONObject c = cities.get(cityId);
		return c == null || c.optInt("Level") != 2 ? -1 : provinceIds.getOrDefault(c.optString("Province"), -1);
	}

	private JSONObject sellFrom(JSONObject o, JSONObject s) throws Exception {
		JSONObject v = vehicles.get(o.optInt("VehicleId"));
		if (v == null || empty(o.optString("Cities")) || o.optInt("OfferType", -1) < 0 || o.optInt("OfferType") > 3)
			return null;
		for (String k : SELL_KEYS)
			s.put(k, o.opt(k));
		s.put("BrandId", v.getInt("BrandId")).put("ModelsId", v.getInt("ModelsId")).put("VehicleId", v.getInt("Id"))
				.put("Price", o.optDouble("Price", 0) > 0 ? o.getDouble("Price") : v.getDouble("Price"));
		if (empty(o.optString("VehicleName")))
			s.put("VehicleName", v.getString("Name"));
		if (o.optString("ValidDate").length() >= 16)
			s.put("ValidDate", o.getString("ValidDate"));
		else
			s.put("ValidDate", later(o.optInt("ValidDays") > 0 ? o.optInt("ValidDays") : 3));
		return s;
	}

	private JSONObject buyFrom(JSONObject o, JSONObject b) throws Exception {
		JSONObject v = vehicles.get(o.optInt("VehicleId"));
		if (v == null || empty(o.optString("Cities")))
			return null;
		for (String k : BUY_KEYS)
			b.put(k, o.opt(k));
		b.put("BrandId", v.getInt("BrandId")).put("ModelsId", v.getInt("ModelsId")).put("VehicleId", v.getInt("Id"));
		if (empty(o.optString("VehicleName")))
			b.put("VehicleName", v.getString("Name"));
		JSONObject c = cities.get(o.optInt("ShangPaiCityId"));
		if (empty(o.optString("ShangPaiDistrict")) && c != null)
			b.put("ShangPaiDistrict", c.getString("Province") + "," + c.getString("City"));
		b.put("TiCheDate", o.optString("TiCheDate").length() >= 16 ? o.getString("TiCheDate") : later(o.optInt("TiCheDays") > 0 ? o.optInt("TiCheDays") : 7));
		return b;
	}

	private JSONObject sellOut(JSONObject s) throws Exception {
		JSONObject x = copy(s), by = users.get(s.getInt("UserId"));
		return x.put("BrandName", brands.get(s.getInt("BrandId")).getString("Name")).put("ModelsName", models.get(s.getInt("ModelsId")).getString("Name"))
				.put("UserType", by.getInt("AuthType")).put("UserDistrict", district(by)).put("UserCredit", by.optDouble("Credit", 0));
	}

	private JSONObject buyOut(JSONObject b) throws Exception {
		JSONObject x = copy(b), by = users.get(b.getInt("UserId"));
		return x.put("BrandName", brands.get(b.getInt("BrandId")).getString("Name")).put("ModelsName", models.get(b.getInt("ModelsId")).getString("Name"))
				.put("Price", vehicles.get(b.getInt("VehicleId")).getDouble("Price")).put("UserType", by.getInt("AuthType"))
				.put("UserCredit", by.optDouble("Credit", 0)).put("Verified", by.getInt("AuthType") > 0 ? 1 : 0);
	}

	private JSONObject userOut(JSONObject u, boolean self) throws Exception {
		JSONObject x = contactOut(u);
		if (!self)
			x.remove("Mobile");
		else
			x.put("Balance", u.getDouble("Balance")).put("Score", u.optInt("Score")).put("Address", u.optString("Address"))
					.put("CityId", u.optInt("CityId")).put("Brands", u.optString("Brands"));
		return x;
	}

	private JSONObject contactOut(JSONObject u) throws Exception {
		return new JSONObject().put("Id", u.getInt("Id")).put("Realname", u.getString("Realname")).put("Company", u.optString("Company"))
				.put("Mobile", u.getString("Mobile")).put("AuthType", u.getInt("AuthType")).put("Credit", u.optDouble("Credit", 0))
				.put("District", district(u));
	}

	private String district(JSONObject u) {
		JSONObject c = cities.get(u.optInt("CityId"));
		return c == null ? "" : c.optString("Province") + " " + c.optString("City");
	}

	private boolean paidModel(int uid, int modelsId) {
		return sellPaid.containsKey(uid) && sellPaid.get(uid).contains(modelsId);
	}

	private double fee(String key) {
		return Double.parseDouble(settings.optString(key, "0"));
	}

	private void welcome(JSONObject u) throws Exception {
		message(u, "content", "100", "欢迎注册，请先看看新手指南");
		message(u, "url", "app_user_reg_license.html", "用户服务使用协议");
	}

	private void message(JSONObject u, String kind, String bizData, String title) throws Exception {
		messages.add(new JSONObject().put("Id", nextId("message")).put("UserId", u.getInt("Id")).put("Title", title).put("MsgKind", kind)
				.put("BizData", bizData).put("IsRead", 0).put("SendTime", now()));
	}

	// ---- helpers ----

	private JSONObject byMobile(String mobile) {
		for (JSONObject u : users.values())
			if (u.optString("Mobile").equals(mobile))
				return u;
		return null;
	}

	private JSONObject order(String no) {
		for (JSONObject o : orders)
			if (o.optString("OrderNo").equals(no))
				return o;
		return null;
	}

	private static JSONObject find(List<JSONObject> list, int id) {
		for (JSONObject o : list)
			if (o.optInt("Id") == id)
				return o;
		return null;
	}

	private static List<JSONObject> where(Iterable<JSONObject> list, String key, int value) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject o : list)
			if (o.optInt(key) == value)
				out.add(o);
		return out;
	}

	private static List<JSONObject> newest(List<JSONObject> list, String timeKey) {
		List<JSONObject> out = new ArrayList<>(list);
		out.sort((a, b) -> a.optString(timeKey).equals(b.optString(timeKey)) ? b.optInt("Id") - a.optInt("Id") : b.optString(timeKey).compareTo(a.optString(timeKey)));
		return out;
	}

	private static JSONObject page(List<JSONObject> list, Map<String, String> p) throws Exception {
		int pn = Math.max(1, num(p.get("pn"))), ps = num(p.get("ps")) <= 0 ? 20 : Math.min(num(p.get("ps")), 100);
		int from = Math.min((pn - 1) * ps, list.size());
		return res(0).put("List", new JSONArray(list.subList(from, Math.min(from + ps, list.size()))));
	}

	private static List<JSONObject> list(JSONObject o, String key) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		JSONArray a = o.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++)
			out.add(a.getJSONObject(i));
		return out;
	}

	private static void merge(JSONObject to, JSONObject from) throws Exception {
		for (Iterator<String> it = from.keys(); it.hasNext();) {
			String k = it.next();
			to.put(k, from.get(k));
		}
	}

	private static JSONObject copy(JSONObject o) throws Exception {
		return new JSONObject(o.toString());
	}

	private static Set<Integer> ids(String s) {
		Set<Integer> set = new HashSet<>();
		for (String part : str(s).split(","))
			if (num(part) != 0)
				set.add(num(part));
		return set;
	}

	private static int cmpVersion(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? num(x[i]) : 0) - (i < y.length ? num(y[i]) : 0);
			if (d != 0)
				return d;
		}
		return 0;
	}

	private synchronized int nextId(String table) {
		int id = ids.getOrDefault(table, table.equals("image") ? 10000 : table.equals("user") ? 100 : 0) + 1;
		ids.put(table, id);
		return id;
	}

	private String now() {
		return fmt.format(new Date());
	}

	private String ago(Object hours) {
		return fmt.format(new Date(System.currentTimeMillis() - ((Number) hours).longValue() * 3600000L));
	}

	private String later(int days) {
		return fmt.format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	/** Whether the request carries the code texted to that mobile for that kind; a code is used once. */
	private boolean validCode(String kind, String mobile, Map<String, String> p) {
		return p.get("validcode") != null && codes.remove(kind + ":" + mobile, p.get("validcode"));
	}

	private static boolean md5(String s) {
		return s != null && s.matches("[0-9a-fA-F]{32}");
	}

	static int num(String s) {
		try {
			return (int) Double.parseDouble(s.trim());
		} catch (Exception ex) {
			return 0;
		}
	}

	private static String str(String s) {
		return s == null ? "" : s;
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty() || s.equals("null");
	}

	private static JSONObject res(int code) {
		try {
			return new JSONObject().put("Result", code);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
