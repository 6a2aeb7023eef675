/*
 * Wraps each server call the app makes in its own method. Each method builds a query string that
 * starts with an m= action name, sends it through a new DataRequest, parses the JSON reply and
 * turns the outcome into a status code, a domain object, a list or a result map. Requests take
 * three shapes: query only through executeAction(query), query plus form fields through
 * executeAction(query, params), and query plus fields plus bitmaps through the three-argument
 * overload, which returns the reply text instead of a code. The only shared state is the lazily
 * created singleton and the session token, which is read from MyApplication on every call, so
 * token-bearing calls depend on login having handed a token to the application. Each server call
 * except reportError catches Exception, logs it and yields -1, null or a Result entry in a map;
 * status methods using the int form pass a non-zero transport code back unchanged.
 */
package com.meltetec;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.meltetec.domain.AuthInfo;
import com.meltetec.domain.Brand;
import com.meltetec.domain.BuyCondition;
import com.meltetec.domain.BuyInfo;
import com.meltetec.domain.BuyOffer;
import com.meltetec.domain.City;
import com.meltetec.domain.Content;
import com.meltetec.domain.Info;
import com.meltetec.domain.Lottery;
import com.meltetec.domain.Message;
import com.meltetec.domain.Models;
import com.meltetec.domain.PayOrder;
import com.meltetec.domain.SellCondition;
import com.meltetec.domain.SellInfo;
import com.meltetec.domain.User;
import com.meltetec.domain.Vehicle;
import com.meltetec.domain.VersionInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import bridelio.framework.utils.JSONUtil;
import bridelio.framework.utils.MD5Util;
import bridelio.framework.utils.StringUtil;

public class DataClient {
	/**
	 * The single shared instance, created on the first getInstance call. The class holds no other
	 * fields, so each method builds its own DataRequest and reads the token fresh each time.
	 */
	private static DataClient _instance = null;
	
	/**
	 * Private, so instances come only from getInstance.
	 */
	private DataClient() { }
	
	/**
	 * Creates the instance on the first call and returns the same object on every later call.
	 */
	public static DataClient getInstance() {
		if(_instance == null) {
			_instance = new DataClient();
		}
		return _instance;
	}
	
	/**
	 * Sends a stack trace report as the error form field of the reporterror action. Unlike the
	 * other calls it has no try/catch and ignores the code executeAction returns. An exception
	 * thrown inside DataRequest therefore reaches the caller, and a null ex throws
	 * NullPointerException at printStackTrace.
	 */
	public void reportError(Throwable ex) {
		String query = "m=reporterror";
		
		Writer w = new StringWriter();
		PrintWriter pw = new PrintWriter(w);
		ex.printStackTrace(pw);
		
		// printStackTrace has already written the top-level trace; this loop then writes the trace
		// of each cause in the chain, in order, until getCause returns null.
		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(pw);
			cause = cause.getCause();
		}
		// Closing flushes the PrintWriter into the StringWriter before toString is read. Closing a
		// StringWriter has no effect, so w stays readable.
		pw.close();
		String error = w.toString();
		Map<String, String> params = new HashMap<String, String>();
		params.put("error", error);
		DataRequest request = new DataRequest();
		request.executeAction(query, params);
	}
	
	/**
	 * Registers push identifiers with the server. The four strings go into the query through %s
	 * exactly as given. Returns the server Result on transport success, the transport code when it
	 * is non-zero, and -1 on any exception, including a reply without an integer Result.
	 */
	public int registerBPushUser(String appId, String userId, String channelId, String requestId) {
		int result = -1;
		try {
			String query = String.format("m=registerbpushuser&baiduappid=%s&userid=%s&channelid=%s&requestid=%s", 
					appId, userId, channelId, requestId);
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				result = json.getInt("Result");
			}
			else {
				result = nRet;
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
			result = -1;
		}
		return result;
	}
	
	/**
	 * Returns null unless both the transport code and the server Result are 0. Only then is the
	 * Version object mapped onto VersionInfo by JSONUtil.
	 */
	public VersionInfo checkVersion() {
		VersionInfo version = null;
		try {
			String query = "m=checkversion";
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				int result = json.getInt("Result");
				if(result == 0) {
					// getJSONObject throws when Version is missing or is not an object. The catch
					// then logs the error and version stays null.
					version = JSONUtil.toObject(VersionInfo.class, json.getJSONObject("Version"));
				}
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
		}
		return version;
	}
	
	/**
	 * Reads the session token from the application object at call time. There is no cache here, so
	 * a later sign-in is seen by the very next call.
	 */
	private String getUserToken() {
		MyApplication app = MyApplication.getCurrent();
		return app.getToken();
	}
	
	/**
	 * Returns null on any failure. This differs from getVehiclesByModels, getCities, getContents
	 * and the no-argument getSellInfos, whose failure result is an empty list.
	 */
	public List<Brand> getBrands() {
		List<Brand> list = null;
		try {
			String query = "m=getbrands";
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				int result = json.getInt("Result");
				if(result == 0) {
					// JSONUtil.toList maps each element of the List array onto Brand. A missing
					// List field throws, and list stays null.
					list = JSONUtil.toList(Brand.class, json.getJSONArray("List"));
				}
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
		}
		return list;
	}
	
	/**
	 * brandId is appended as a decimal; for example, 12 gives m=getmodels&brandid=12. Returns null
	 * on failure.
	 */
	public List<Models> getModelsByBrand(int brandId) {
		List<Models> list = null;
		try {
			String query = "m=getmodels&brandid=" + brandId;
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				int result = json.getInt("Result");
				if(result == 0) {
					list = JSONUtil.toList(Models.class, json.getJSONArray("List"));
				}
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
		}
		return list;
	}
	
	public List<Vehicle> getVehiclesByModels(int modelsId) {
		// Starts as an empty list, so callers get a non-null empty list when the request, the
		// Result check or the parsing fails. On success it is replaced by the list JSONUtil
		// builds.
		List<Vehicle> list = new ArrayList<Vehicle>();
		try {
			String query = "m=getvehicles&modelsid=" + modelsId;
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				int result = json.getInt("Result");
				if(result == 0) {
					list = JSONUtil.toList(Vehicle.class, json.getJSONArray("List"));
				}
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
		}
		return list;
	}
	
	/**
	 * Same empty-list default as getVehiclesByModels. No token or filter is sent.
	 */
	public List<City> getCities(){
		List<City> list = new ArrayList<City>();
		try {
			String query = "m=getcities";
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				int result = json.getInt("Result");
				if(result == 0) {
					list = JSONUtil.toList(City.class, json.getJSONArray("List"));
				}
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
		}
		return list;
	}
	
	public List<SellInfo> getSellInfos(){
		List<SellInfo> list = new ArrayList<SellInfo>();
		try {
			// Always asks for the first page with 15 items per page. The condition-based overload
			// and the other paged queries use pages of 20.
			String query = "m=getsellinfos&pn=1&ps=15";
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				int result = json.getInt("Result");
				if(result == 0) {
					list = JSONUtil.toList(SellInfo.class, json.getJSONArray("List"));
				}
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
		}
		return list;
	}
	
	/**
	 * Builds the filter from the condition: brand id, user id and page go in through %d, models
	 * and cities as text, and the page size is fixed at 20. For brand 3, user 0, models "5,7",
	 * cities "1" and page 2 the query is
	 * m=getsellinfos&brand=3&userid=0&models=5,7&cities=1&pn=2&ps=20. Returns null on failure,
	 * including a null cond, whose NullPointerException is caught and logged.
	 */
	public List<SellInfo> getSellInfos(SellCondition cond){
		List<SellInfo> list = null;
		try {
			String query = String.format("m=getsellinfos&brand=%d&userid=%d&models=%s&cities=%s&pn=%d&ps=20", 
					cond.getBrandId(), cond.getUserId(), cond.getModels(), cond.getCities(), cond.getPage());
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				int result = json.getInt("Result");
				if(result == 0) {
					list = JSONUtil.toList(SellInfo.class, json.getJSONArray("List"));
				}
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
		}
		return list;
	}
		
	/**
	 * Publishes several sell entries in one request. Each SellInfo becomes one JSON object with
	 * the same fourteen keys, and the objects are collected into an array that is posted as the
	 * data form field, with the token in the query. A JSONException while building returns -1
	 * before any request is sent. A null list or element throws NullPointerException, which the
	 * inner catch does not handle, so the outer catch turns it into -1.
	 */
	public int publishSellInfo(List<SellInfo> sellList) {
		int rslt = -1;
		try {
			String jsonData = "";
			try {
				JSONArray json = new JSONArray();
				for(SellInfo si : sellList) {
					JSONObject o = new JSONObject();
					// JSONObject.put with a null value removes the key instead of storing it, so
					// any getter that returns null leaves its key out of the object.
					o.put("BrandId", si.getBrandId());
					o.put("ModelsId", si.getModelsId());
					o.put("VehicleId", si.getVehicleId());
					o.put("VehicleName", si.getVehicleName());
					o.put("Price", si.getPrice());
					o.put("Colors", si.getColors());
					o.put("Colors2", si.getColors2());
					o.put("OfferType", si.getOfferType());
					o.put("OfferNum", si.getOfferNum());
					o.put("DianBaoType", si.getDianBaoType());
					o.put("Cities", si.getCities());
					o.put("CityNames", si.getCityNames());
					o.put("ValidDays", si.getValidDays());
					o.put("ValidDate", si.getValidDate());
					json.put(o);
				}
				
				jsonData = json.toString();
			}
			catch(JSONException ex) {
				ex.printStackTrace();
				return -1;
			}
			
			// Reads the token through MyApplication directly rather than through getUserToken;
			// both read the same getToken value.
			String query = String.format("m=publishsellinfo&token=%s", MyApplication.getCurrent().getToken());
			Map<String, String> params = new HashMap<String, String>();
			params.put("data", jsonData);
			DataRequest request = new DataRequest();
			// A zero transport code means the reply is read and its Result becomes the return
			// value. Any other code is returned as is.
			int nRet = request.executeAction(query, params);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				rslt = json.getInt("Result");
			}
			else {
				rslt = nRet;
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
			rslt = -1;
		}
		return rslt;
	}
	
	/**
	 * Sends the same keys as one element of publishSellInfo, plus Id to select the entry to
	 * change. The payload is a single object rather than an array, posted under the updatesellinfo
	 * action. Status rules are the same as publishSellInfo.
	 */
	public int updateSellInfo(SellInfo si) {
		int rslt = -1;
		try {
			String jsonData = "";
			try {
				JSONObject json = new JSONObject();
				json.put("Id", si.getId());
				json.put("BrandId", si.getBrandId());
				json.put("ModelsId", si.getModelsId());
				json.put("VehicleId", si.getVehicleId());
				json.put("VehicleName", si.getVehicleName());
				json.put("Price", si.getPrice());
				json.put("Colors", si.getColors());
				json.put("Colors2", si.getColors2());
				json.put("OfferType", si.getOfferType());
				json.put("OfferNum", si.getOfferNum());
				json.put("DianBaoType", si.getDianBaoType());
				json.put("Cities", si.getCities());
				json.put("CityNames", si.getCityNames());
				json.put("ValidDays", si.getValidDays());
				json.put("ValidDate", si.getValidDate());
					
				jsonData = json.toString();
			}
			catch(JSONException ex) {
				ex.printStackTrace();
				return -1;
			}
			
			String query = String.format("m=updatesellinfo&token=%s", MyApplication.getCurrent().getToken());
			Map<String, String> params = new HashMap<String, String>();
			params.put("data", jsonData);
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query, params);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				rslt = json.getInt("Result");
			}
			else {
				rslt = nRet;
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
			rslt = -1;
		}
		return rslt;
	}
	
	/**
	 * Signs the user in. The password is hashed by MD5Util before it goes into the form, while the
	 * mobile is sent as given. On Result 0 the reply's Token, UserId, Realname and AuthType are
	 * passed, together with the mobile, to the application's signIn. Token-bearing calls later
	 * read their token through getToken.
	 */
	public int login(String mobile, String passwd) {
		int result = -1;
		try {
			String query = "m=userlogin";
			Map<String, String> params = new HashMap<String, String>();
			params.put("mobile", mobile);
			params.put("passwd", MD5Util.getMD5String(passwd));
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query, params);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				result = json.getInt("Result");
				// All four fields are read before signIn is called. If the reply lacks any of
				// them, JSONException skips signIn and the method returns -1 even though the
				// server reported 0.
				if(result == 0) {
					String token = json.getString("Token");
					int userId = json.getInt("UserId");
					String realname = json.getString("Realname");
					int authType = json.getInt("AuthType");
					MyApplication app = MyApplication.getCurrent();
					app.signIn(token, userId, realname, authType, mobile);
				}
			}
			else {
				result = nRet;
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
			result = -1;
		}
		return result;
	}
	
	/**
	 * Sends both the token and the userid in the query. The User field of the reply is mapped onto
	 * User; the result is null on any failure.
	 */
	public User getUserInfo(int userId) {
		User user = null;
		try {
			String query = "m=getuserinfo&token=" + getUserToken() + "&userid=" + userId;
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				int result = json.getInt("Result");
				if(result == 0) {
					user = JSONUtil.toObject(User.class, json.getJSONObject("User"));
				}
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
		}
		return user;
	}
	
	/**
	 * Same flow as getUserInfo, but reads the UserAuth field into AuthInfo.
	 */
	public AuthInfo getUserAuthInfo(int userId) {
		AuthInfo authInfo = null;
		try {
			String query = "m=getuserauthinfo&token=" + getUserToken() + "&userid=" + userId;
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				int result = json.getInt("Result");
				if(result == 0) {
					authInfo = JSONUtil.toObject(AuthInfo.class, json.getJSONObject("UserAuth"));
				}
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
		}
		return authInfo;
	}
	
	/**
	 * Returns a map whose only key is Result, holding the server code, the non-zero transport code
	 * or -1 after an exception. The mobile and kind strings enter the query through %s unchanged.
	 */
	public Map<String, Object> getValidCode(String mobile, String kind) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			String query = String.format("m=getvalidcode&mobile=%s&kind=%s", mobile, kind);
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				int result = json.getInt("Result");
				map.put("Result", result);
			}
			else {
				map.put("Result", nRet);
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
			map.put("Result", -1);
		}
		return map;
	}
	
	/**
	 * Puts mobile into the caller's params map before sending. The caller's map is therefore
	 * changed, and any earlier mobile entry is overwritten. A null params throws
	 * NullPointerException, which is caught and returned as -1.
	 */
	public int register(String mobile, Map<String, String> params) {
		int nRet = -1;
		try {
			String query = "m=userregister";
			DataRequest request = new DataRequest();
			params.put("mobile", mobile);
			// nRet first holds the transport code and is replaced by the server Result only when
			// that code is 0, so a non-zero transport code is returned as is.
			nRet = request.executeAction(query, params);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				nRet = json.getInt("Result");
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
			nRet = -1;
		}
		return nRet;
	}
	
	/**
	 * Returns an empty string for empty input without decoding. Otherwise it decodes with
	 * Base64.DEFAULT and builds a String in the platform default charset. A null input throws
	 * NullPointerException at equals, and malformed input makes Base64.decode throw
	 * IllegalArgumentException.
	 */
	private String base64Decode(String encodeStr) {
		return encodeStr.equals("") ? "" : new String(Base64.decode(encodeStr, Base64.DEFAULT));
	}
	
	/**
	 * Uploads profile fields and an optional image through the three-argument executeAction. A
	 * null bmp sends an empty image list rather than a list holding null.
	 */
	public Integer updateUser(Map<String, String> params, Bitmap bmp) {
		int nRet = -1;
		try {
			String query = "m=userupdate&token=" + getUserToken();
			List<Bitmap> bmpList = new ArrayList<Bitmap>();
			if(bmp != null) {
				bmpList.add(bmp);
			}
			DataRequest request = new DataRequest();
			String result = request.executeAction(query, params, bmpList);
			// This path has no separate transport code, so an empty or null reply is the only
			// failure signal before parsing. It leaves the result at -1.
			if(!StringUtil.isEmptyOrNull(result)) {
				JSONObject json = new JSONObject(result);
				nRet = json.getInt("Result");
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
			nRet = -1;
		}
		return nRet;
	}
	
	/**
	 * Sends the token and the models id. Returns the server Result, the transport code when it is
	 * non-zero, or -1 on an exception.
	 */
	public Integer checkSellInfoPay(Integer modelsId) {
		int rslt = -1;
		try {
			String query = "m=checksellinfopay&token=" + getUserToken() + "&modelsid=" + modelsId;
			DataRequest request = new DataRequest();
			int result = request.executeAction(query);
			if(result == 0) {
				JSONObject json = new JSONObject(request.getResponse());
				rslt = json.getInt("Result");
			}
			else {
				rslt = result;
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
			rslt = -1;
		}
		return rslt;
	}
	
	/**
	 * cate and page go in through %d with a fixed page size of 20; cate 2 and page 1 give
	 * m=getinfos&cate=2&pn=1&ps=20. No token is sent. Returns null on failure.
	 */
	public List<Info> getInfos(int cate, int page) {
		List<Info> list = null;
		try {
			String query = String.format("m=getinfos&cate=%d&pn=%d&ps=20", cate, page);
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				int result = json.getInt("Result");
				if(result == 0) {
					list = JSONUtil.toList(Info.class, json.getJSONArray("List"));
				}
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
		}
		return list;
	}
	
	/**
	 * Maps the Info field of the reply onto an Info object. Returns null on failure.
	 */
	public Info getInfo(int id) {
		Info info = null;
		try {
			String query = "m=getinfo&id=" + id;
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				int result = json.getInt("Result");
				if(result == 0) {
					info = JSONUtil.toObject(Info.class, json.getJSONObject("Info"));
				}
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
		}
		return info;
	}
	
	/**
	 * Result is put after the try, so every path adds it to the map. Score is added only when the
	 * server Result is 0. If reading Score throws, Result becomes -1 and the map has no Score.
	 */
	public Map<String, Object> userCheckin() {
		Map<String, Object> map = new HashMap<String, Object>();
		int nRet = -1;
		try {
			String query = "m=usercheckin&token=" + getUserToken();
			DataRequest request = new DataRequest();
			nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				nRet = json.getInt("Result");
				if(nRet == 0) {
					map.put("Score", json.getInt("Score"));
				}
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
			nRet = -1;
		}
		map.put("Result", nRet);
		return map;
	}
	
	/**
	 * Posts form fields and the caller's image list, with the token in the query. The status comes
	 * from the reply text: -1 when that text is empty or null, or when parsing it fails.
	 */
	public int submitUserAuth(Map<String, String> params, List<Bitmap> bmpList) {
		int nRet = -1;
		try {
			String query = "m=submituserauth&token=" + getUserToken();
			DataRequest request = new DataRequest();
			String result = request.executeAction(query, params, bmpList);
			if(!StringUtil.isEmptyOrNull(result)) {
				JSONObject json = new JSONObject(result);
				nRet = json.getInt("Result");
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
			nRet = -1;
		}
		return nRet;
	}
	
	/**
	 * Sends the mobile, password and validation code as form fields, without a token. Returns the
	 * server Result, the non-zero transport code, or -1 on an exception.
	 */
	public int resetPasswd(String mobile, String passwd, String validCode) {
		int nRet = -1;
		try {
			String query = "m=resetpasswd";
			Map<String, String> params = new HashMap<String, String>();
			params.put("mobile", mobile);
			params.put("passwd", passwd);
			params.put("validcode", validCode);
			DataRequest request = new DataRequest();
			int result = request.executeAction(query, params);
			if(result == 0) {
				JSONObject json = new JSONObject(request.getResponse());
				nRet = json.getInt("Result");
			}
			else {
				nRet = result;
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
			nRet = -1;
		}
		return nRet;
	}
	
	/**
	 * The query combines user id, subscription, brand id and page through %d with models and
	 * cities as text, using a page size of 20. Returns null on failure.
	 */
	public List<BuyInfo> getBuyInfos(BuyCondition cond) {
		List<BuyInfo> list = null;
		try {
			String query = String.format("m=getbuyinfos&userid=%d&subscription=%d&brandid=%d&models=%s&cities=%s&pn=%d&ps=20", 
					cond.getUserId(), cond.getSubscription(), cond.getBrandId(), cond.getModels(), cond.getCities(), cond.getPage());
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				int result = json.getInt("Result");
				if(result == 0) {
					list = JSONUtil.toList(BuyInfo.class, json.getJSONArray("List"));
				}
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
		}
		return list;
	}
	
	/**
	 * Builds the buy payload and posts it as data with the token. Result is always set: -1 if
	 * building the JSON fails, the transport code when it is non-zero, the server Result
	 * otherwise, or -1 on an exception. BuyId is added only when the server Result is 0; if
	 * reading BuyId throws, Result becomes -1 and BuyId is absent.
	 */
	public Map<String, Integer> publishBuyInfo(BuyInfo bi) {
		int nRet = -1;
		Map<String, Integer> rsltMap = new HashMap<String, Integer>();
		try {
			String jsonData = "";
			try {
				JSONObject json = new JSONObject();
				json.put("BrandId", bi.getBrandId());
				json.put("ModelsId", bi.getModelsId());
				json.put("VehicleId", bi.getVehicleId());
				json.put("VehicleName", bi.getVehicleName());
				json.put("Colors", bi.getColors());
				json.put("Colors2", bi.getColors2());
				json.put("DianBaoType", bi.getDianBaoType());
				json.put("Cities", bi.getCities());
				json.put("CityNames", bi.getCityNames());
				json.put("TiCheDays", bi.getTiCheDays());
				json.put("TiCheDate", bi.getTiCheDate());
				json.put("Subscription", bi.getSubscription());
				json.put("ShangPaiCityId", bi.getShangPaiCityId());
				json.put("ShangPaiDistrict", bi.getShangPaiDistrict());
				jsonData = json.toString();
			}
			catch(JSONException ex) {
				ex.printStackTrace();
				rsltMap.put("Result", -1);
				// Returns early with only Result set; the put after the try is skipped on this
				// path.
				return rsltMap;
			}
			
			String query = String.format("m=publishbuyinfo&token=%s", MyApplication.getCurrent().getToken());
			Map<String, String> params = new HashMap<String, String>();
			params.put("data", jsonData);
			DataRequest request = new DataRequest();
			int result = request.executeAction(query, params);
			if(result == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				nRet = json.getInt("Result");
				if(nRet == 0) {
					rsltMap.put("BuyId", json.getInt("BuyId"));
				}
			}
			else {
				nRet = result;
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
			nRet = -1;
		}
		
		rsltMap.put("Result", nRet);
		return rsltMap;
	}
	
	/**
	 * Sends the same fields as publishBuyInfo plus Id, posted to updatebuyinfo. Returns a plain
	 * status code rather than a map.
	 */
	public int updateBuyInfo(BuyInfo bi) {
		int rslt = -1;
		try {
			String jsonData = "";
			try {
				JSONObject json = new JSONObject();
				json.put("Id", bi.getId());
				json.put("BrandId", bi.getBrandId());
				json.put("ModelsId", bi.getModelsId());
				json.put("VehicleId", bi.getVehicleId());
				json.put("VehicleName", bi.getVehicleName());
				json.put("Colors", bi.getColors());
				json.put("Colors2", bi.getColors2());
				json.put("DianBaoType", bi.getDianBaoType());
				json.put("Cities", bi.getCities());
				json.put("CityNames", bi.getCityNames());
				json.put("TiCheDays", bi.getTiCheDays());
				json.put("TiCheDate", bi.getTiCheDate());
				json.put("Subscription", bi.getSubscription());
				json.put("ShangPaiCityId", bi.getShangPaiCityId());
				json.put("ShangPaiDistrict", bi.getShangPaiDistrict());
				jsonData = json.toString();
			}
			catch(JSONException ex) {
				ex.printStackTrace();
				return -1;
			}
			
			String query = String.format("m=updatebuyinfo&token=%s", MyApplication.getCurrent().getToken());
			Map<String, String> params = new HashMap<String, String>();
			params.put("data", jsonData);
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query, params);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				rslt = json.getInt("Result");
			}
			else {
				rslt = nRet;
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
			rslt = -1;
		}
		return rslt;
	}
	
	/**
	 * Reads one Content object by id from the Content field of the reply. Returns null on failure.
	 */
	public Content getContent(Integer id) {
		Content content = null;
		try {
			String query = "m=getcontent&id=" + id;
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				int result = json.getInt("Result");
				if(result == 0) {
					content = JSONUtil.toObject(Content.class, json.getJSONObject("Content"));
				}
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
		}
		return content;
	}
	
	/**
	 * Returns an empty list rather than null on failure, like getCities.
	 */
	public List<Content> getContents() {
		List<Content> list = new ArrayList<Content>();
		try {
			String query = "m=getcontents";
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				int result = json.getInt("Result");
				if(result == 0) {
					list = JSONUtil.toList(Content.class, json.getJSONArray("List"));
				}
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
		}
		return list;
	}
	
	/**
	 * Looks up the User linked to a sell entry, with the session token in the query. Returns null
	 * on failure.
	 */
	public User getUserBySell(int sellid) {
		User user = null;
		try {
			String query = String.format("m=getuserbysell&token=%s&sellid=%d", getUserToken(), sellid);
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				int result = json.getInt("Result");
				if(result == 0) {
					user = JSONUtil.toObject(User.class, json.getJSONObject("User"));
				}
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
		}
		return user;
	}
	
	/**
	 * Same as getUserBySell, keyed by an offer id instead.
	 */
	public User getUserByOffer(int offerid) {
		User user = null;
		try {
			String query = String.format("m=getuserbyoffer&token=%s&offerid=%d", getUserToken(), offerid);
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				int result = json.getInt("Result");
				if(result == 0) {
					user = JSONUtil.toObject(User.class, json.getJSONObject("User"));
				}
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
		}
		return user;
	}

	/**
	 * Posts a six-field pay order payload as data, with the token in the query. Result is always
	 * set, and OrderNo is added only when the server Result is 0. If reading OrderNo throws, the
	 * catch sets Result to -1 and no OrderNo is present.
	 */
	public Map<String, Object> submitPayOrder(PayOrder po) {
		Map<String, Object> result = new HashMap<String, Object>();
		int rslt = -1;
		try {
			String jsonData = "";
			try {
				JSONObject json = new JSONObject();
				json.put("Business", po.getBusiness());
				json.put("BizData", po.getBizData());
				json.put("Summary", po.getSummary());
				json.put("Subscription", po.getSubscription());
				json.put("PayMode", po.getPayMode());
				json.put("Amount", po.getAmount());
				jsonData = json.toString();
			}
			catch(JSONException ex) {
				ex.printStackTrace();
				result.put("Result", rslt);
				return result;
			}
			
			String query = String.format("m=submitpayorder&token=%s", MyApplication.getCurrent().getToken());
			Map<String, String> params = new HashMap<String, String>();
			params.put("data", jsonData);
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query, params);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				rslt = json.getInt("Result");
				if(rslt == 0) {
					result.put("OrderNo", json.getString("OrderNo"));
				}
				result.put("Result", rslt);
			}
			else {
				result.put("Result", nRet);
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
			result.put("Result", -1);
		}
		return result;
	}
	
	/**
	 * Works exactly like the one-argument overload, except that the payment password is also sent,
	 * unchanged, as the passwd form field.
	 */
	public Map<String, Object> submitPayOrder(PayOrder po, String payPasswd) {
		Map<String, Object> result = new HashMap<String, Object>();
		int rslt = -1;
		try {
			String jsonData = "";
			try {
				JSONObject json = new JSONObject();
				json.put("Business", po.getBusiness());
				json.put("BizData", po.getBizData());
				json.put("Summary", po.getSummary());
				json.put("Subscription", po.getSubscription());
				json.put("PayMode", po.getPayMode());
				json.put("Amount", po.getAmount());
				jsonData = json.toString();
			}
			catch(JSONException ex) {
				ex.printStackTrace();
				result.put("Result", rslt);
				return result;
			}
			
			String query = String.format("m=submitpayorder&token=%s", MyApplication.getCurrent().getToken());
			Map<String, String> params = new HashMap<String, String>();
			params.put("data", jsonData);
			params.put("passwd", payPasswd);
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query, params);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				rslt = json.getInt("Result");
				if(rslt == 0) {
					result.put("OrderNo", json.getString("OrderNo"));
				}
				result.put("Result", rslt);
			}
			else {
				result.put("Result", nRet);
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
			result.put("Result", -1);
		}
		return result;
	}
	
	/**
	 * Pages through pay orders 20 at a time, with the session token in the query. Returns null on
	 * failure.
	 */
	public List<PayOrder> getPayOrders(int page) {
		List<PayOrder> list = null;
		try {
			String query = String.format("m=getpayorders&token=%s&pn=%d&ps=20", getUserToken(), page);
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				int result = json.getInt("Result");
				if(result == 0) {
					list = JSONUtil.toList(PayOrder.class, json.getJSONArray("List"));
				}
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
		}
		return list;
	}
	
	/**
	 * Pages through messages 20 at a time, with the session token in the query. Returns null on
	 * failure.
	 */
	public List<Message> getMessages(int page) {
		List<Message> list = null;
		try {
			String query = String.format("m=getmessages&token=%s&pn=%d&ps=20", getUserToken(), page);
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				int result = json.getInt("Result");
				if(result == 0) {
					list = JSONUtil.toList(Message.class, json.getJSONArray("List"));
				}
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
		}
		return list;
	}
	
	/**
	 * Sends the account password and the new payment password as form fields. Returns the server
	 * Result, the non-zero transport code, or -1 on an exception.
	 */
	public Integer setPayPasswd(String passwd, String payPasswd) {
		int nRet = -1;
		try {
			String query = String.format("m=setpaypasswd&token=%s", MyApplication.getCurrent().getToken());
			Map<String, String> params = new HashMap<String, String>();
			params.put("passwd", passwd);
			params.put("paypasswd", payPasswd);
			DataRequest request = new DataRequest();
			int result = request.executeAction(query, params);
			if(result == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				nRet = json.getInt("Result");
			}
			else {
				nRet = result;
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
			nRet = -1;
		}
		return nRet;
	}
	
	/**
	 * Posts a six-field payload built from the BuyOffer as data. Returns the server Result, the
	 * non-zero transport code, or -1 when building the JSON or the request fails.
	 */
	public Integer submitBuyOffer(BuyOffer bo) {
		int rslt = -1;
		try {
			String jsonData = "";
			try {
				JSONObject json = new JSONObject();
				json.put("UserId", bo.getUserId());
				json.put("OfferType", bo.getOfferType());
				json.put("OfferNum", bo.getOfferNum());
				json.put("BuyId", bo.getBuyId());
				json.put("ValidDate", bo.getValidDate());
				json.put("DianBaoType", bo.getDianBaoType());
				jsonData = json.toString();
			}
			catch(JSONException ex) {
				ex.printStackTrace();
				return -1;
			}
			
			String query = String.format("m=submitbuyoffer&token=%s", MyApplication.getCurrent().getToken());
			Map<String, String> params = new HashMap<String, String>();
			params.put("data", jsonData);
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query, params);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				rslt = json.getInt("Result");
			}
			else {
				rslt = nRet;
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
			rslt = -1;
		}
		return rslt;
	}
	
	/**
	 * Reads the response only when the transport code is 0, then discards it. Neither outcome is
	 * reported to the caller, and exceptions are only logged.
	 */
	public void markMessageAsRead(Integer msgId) {
		try {
			String query = String.format("m=markmessageasread&token=%s&msgid=%d", MyApplication.getCurrent().getToken(), msgId);
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				request.getResponse();
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
		}
	}
	
	/**
	 * Sends no token and maps the BuyInfo field of the reply. Exceptions are both printed and
	 * logged. Returns null on failure.
	 */
	public BuyInfo getBuyInfo(Integer buyid) {
		BuyInfo bi = null;
		try {
			String query = String.format("m=getbuyinfo&buyid=%d", buyid);
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				int result = json.getInt("Result");
				if(result == 0) {
					bi = JSONUtil.toObject(BuyInfo.class, json.getJSONObject("BuyInfo"));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("error", ex.toString());
		}
		return bi;
	}
	
	/**
	 * Lists the offers for one buy entry, with the session token in the query. Returns null on
	 * failure.
	 */
	public List<BuyOffer> getBuyOffers(Integer buyId) {
		List<BuyOffer> list = null;
		try {
			String query = String.format("m=getbuyoffers&token=%s&buyid=%d", getUserToken(), buyId);
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				int result = json.getInt("Result");
				if(result == 0) {
					list = JSONUtil.toList(BuyOffer.class, json.getJSONArray("List"));
				}
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
		}
		return list;
	}
	
	/**
	 * result starts at 0 but every path overwrites it: with the server Result, the non-zero
	 * transport code, or -1 on an exception. Exceptions here are printed rather than logged
	 * through Log.
	 */
	public int updatePayOrderStatus(String orderNo, String tradeNo, String tradeStatus) {
		int result = 0;
		try {
			String query = String.format("m=updatepayorderstatus&token=%s&orderno=%s&tradeno=%s&tradestatus=%s", 
					getUserToken(), orderNo, tradeNo, tradeStatus);
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				result = json.getInt("Result");
			}
			else {
				result = nRet;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			result = -1;
		}
		return result;
	}
	
	/**
	 * Takes the order and trade numbers from the PayOrder and puts them in the query. A null order
	 * throws NullPointerException and yields -1. Status rules are the same as
	 * updatePayOrderStatus.
	 */
	public int updatePayOrder(PayOrder order) {
		int result = 0;
		try {
			String query = String.format("m=updatepayorder&token=%s&orderno=%s&tradeno=%s", 
					getUserToken(), order.getOrderNo(), order.getTradeNo());
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				result = json.getInt("Result");
			}
			else {
				result = nRet;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			result = -1;
		}
		return result;
	}
	
	/**
	 * The returned map always holds Result. PayStatus and TradeStatus are both read before either
	 * is put, so on Result 0 the map holds both. If one of them is missing, the map holds neither
	 * and Result is reset to -1.
	 */
	public Map<String, Object> getPayOrderStatus(String orderNo) {
		Map<String, Object> map = new HashMap<String, Object>();
		int result = 0;
		try {
			String query = String.format("m=getpayorderstatus&token=%s&orderno=%s", 
					getUserToken(), orderNo);
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				result = json.getInt("Result");
				if(result == 0) {
					int payStatus = json.getInt("PayStatus");
					String tradeStatus = json.getString("TradeStatus");
					map.put("PayStatus", payStatus);
					map.put("TradeStatus", tradeStatus);
				}
			}
			else {
				result = nRet;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			result = -1;
		}
		map.put("Result", result);
		return map;
	}
	
	/**
	 * Sends the current and new passwords as form fields, with the token in the query. Returns the
	 * server Result, the transport code when it is non-zero, or -1.
	 */
	public Integer changePasswd(String passwd, String newPasswd) {
		int nRet = -1;
		try {
			String query = String.format("m=changepasswd&token=%s", MyApplication.getCurrent().getToken());
			Map<String, String> params = new HashMap<String, String>();
			params.put("passwd", passwd);
			params.put("newpasswd", newPasswd);
			DataRequest request = new DataRequest();
			int result = request.executeAction(query, params);
			if(result == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				nRet = json.getInt("Result");
			}
			else {
				nRet = result;
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
			nRet = -1;
		}
		return nRet;
	}
	
	/**
	 * Sends the password, the new mobile and the validation code as form fields. Status rules are
	 * the same as changePasswd.
	 */
	public Integer changeMobile(String passwd, String mobile, String validCode) {
		int nRet = -1;
		try {
			String query = String.format("m=changemobile&token=%s", MyApplication.getCurrent().getToken());
			Map<String, String> params = new HashMap<String, String>();
			params.put("passwd", passwd);
			params.put("mobile", mobile);
			params.put("validcode", validCode);
			DataRequest request = new DataRequest();
			int result = request.executeAction(query, params);
			if(result == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				nRet = json.getInt("Result");
			}
			else {
				nRet = result;
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
			nRet = -1;
		}
		return nRet;
	}
	
	/**
	 * Uploads one bitmap with an empty field map through the three-argument executeAction. As in
	 * updateUser, the reply text decides the status, with -1 for an empty reply or an exception.
	 */
	public Integer changeAvatar(Bitmap bitmap) {
		int nRet = -1;
		try {
			String query = "m=changeavatar&token=" + getUserToken();
			DataRequest request = new DataRequest();
			Map<String, String> params = new HashMap<String, String>();
			List<Bitmap> bmpList = new ArrayList<Bitmap>();
			bmpList.add(bitmap);
			String result = request.executeAction(query, params, bmpList);
			if(!StringUtil.isEmptyOrNull(result)) {
				JSONObject json = new JSONObject(result);
				nRet = json.getInt("Result");
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
			nRet = -1;
		}
		return nRet;
	}
	
	/**
	 * Fetches a single Vehicle by id, whereas getVehiclesByModels returns a list. Returns null on
	 * failure.
	 */
	public Vehicle getVehicle(Integer vehicleId) {
		Vehicle vehicle = null;
		try {
			String query = String.format("m=getvehicle&id=%d", vehicleId);
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				int result = json.getInt("Result");
				if(result == 0) {
					vehicle = JSONUtil.toObject(Vehicle.class, json.getJSONObject("Vehicle"));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("error", ex.toString());
		}
		return vehicle;
	}
	
	/**
	 * kind and data are appended to the query as given, along with the token. When both codes are
	 * 0 the mapped Lottery is returned from inside the try; every other path falls through and
	 * returns null.
	 */
	public Lottery getLottery(String kind, String data) {
		try {
			String query = "m=getlottery&token=" + getUserToken() + "&kind=" + kind + "&data=" + data;
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				int result = json.getInt("Result");
				if(result == 0) {
					return JSONUtil.toObject(Lottery.class, json.getJSONObject("Lottery"));
				}
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
		}
		return null;
	}
	
	public Integer updateLottery(Lottery lottery) {
		int rslt = -1;
		try {
			String jsonData = "";
			try {
				JSONObject json = new JSONObject();
				json.put("Id", lottery.getId());
				// This Result key is a field of the lottery payload. It is separate from the
				// Result code read from the reply below.
				json.put("Result", lottery.getResult());
				jsonData = json.toString();
			}
			catch(JSONException ex) {
				ex.printStackTrace();
				return -1;
			}
			
			String query = String.format("m=updatelottery&token=%s", getUserToken());
			Map<String, String> params = new HashMap<String, String>();
			params.put("data", jsonData);
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query, params);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				rslt = json.getInt("Result");
			}
			else {
				rslt = nRet;
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
			rslt = -1;
		}
		return rslt;
	}
	
	/**
	 * Returns the Settings field as a raw string and leaves any parsing of it to the caller.
	 * Returns null when either code is non-zero or the reply lacks Settings.
	 */
	public String getSettings() {
		try {
			String query = "m=getsettings";
			DataRequest request = new DataRequest();
			int nRet = request.executeAction(query);
			if(nRet == 0) {
				String httpResult = request.getResponse();
				JSONObject json = new JSONObject(httpResult);
				int result = json.getInt("Result");
				if(result == 0) {
					return json.getString("Settings");
				}
			}
		} catch (Exception ex) {
			Log.e("error", ex.toString());
		}
		return null;
	}
}
