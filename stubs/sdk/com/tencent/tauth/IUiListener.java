// Stand-in for QQ's share SDK (com.tencent.tauth.IUiListener; no registry serves it): the share's callbacks.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
