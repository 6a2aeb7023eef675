/*
 * Pulls the resultStatus and result fields out of a raw reply; a null reply or a missing key
 * yields an empty string.
 */
package bridelio.framework.alipay;

/** 支付宝的返回："resultStatus={..};memo={..};result={..}" */
public class AlipayResult {
	private String resultStatus;
	private String result;

	public AlipayResult(String raw) {
		resultStatus = value(raw, "resultStatus");
		result = value(raw, "result");
	}

	private static String value(String raw, String key) {
		int i = raw == null ? -1 : raw.indexOf(key + "={");
		if (i < 0)
			return "";
		// Skip past the key and "={", e.g. "result" moves 8 characters, then take everything up to
		// the next "}", so "result={abc}" gives "abc".
		i += key.length() + 2;
		return raw.substring(i, raw.indexOf("}", i));
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
