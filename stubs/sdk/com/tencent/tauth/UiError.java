// Stand-in for QQ's share SDK (com.tencent.tauth.UiError; no registry serves it): an error the share reports.
package com.tencent.tauth;

public class UiError {
}
