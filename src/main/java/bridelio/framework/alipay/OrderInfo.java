/*
 * Plain holder for the order number, subject, body and amount, whose fields AliPayButton reads
 * directly within the package when it builds the order string.
 */
package bridelio.framework.alipay;

/** 支付宝订单：金额单位为元 */
public class OrderInfo {
	String orderNo;
	String body;
	String summary;
	float amount;

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}
}
