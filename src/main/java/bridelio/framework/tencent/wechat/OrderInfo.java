/*
 * Plain holder for one WeChat Pay order that WechatPayButton reads through package-level fields;
 * amount is an integer count of fen, e.g. 1999 for 19.99 yuan.
 */
package bridelio.framework.tencent.wechat;

/** 微信支付订单：金额单位为分 */
public class OrderInfo {
	String orderNo;
	String body;
	String summary;
	int amount;

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}
}
