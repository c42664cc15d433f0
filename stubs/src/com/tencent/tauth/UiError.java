// Stand-in for Tencent Open SDK UiError: the type IUiListener.onError names.
package com.tencent.tauth;

public class UiError {
}
