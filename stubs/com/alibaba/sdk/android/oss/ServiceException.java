// Stand-in for Alibaba OSS's server-side error (com.alibaba.sdk.android.oss.ServiceException).
package com.alibaba.sdk.android.oss;

public class ServiceException extends Exception {
}
