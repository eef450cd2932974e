/*
 * The checks run in order with instanceof, so subclasses must come before their superclasses.
 * ConnectException is tested before SocketException, which is tested before IOException. Moving a
 * branch changes which code is returned. Null or unmatched throwables give -11100.
 */
package com.tencent.qqlive.mediaplayer.util;

/**
 * Maps a thrown exception to a fixed error code.
 */

public class NetworkErrorCodes {

	public static int toErrorCode(Throwable e) {

		if (e != null) {
			if (e instanceof org.apache.http.conn.ConnectTimeoutException)
				return -10003;
			else if (e instanceof java.net.SocketTimeoutException)
				return -10004;
			else if (e instanceof java.net.UnknownHostException)
				return -10001;
			else if (e instanceof java.io.FileNotFoundException)
				return -10009;
			else if (e instanceof java.net.ConnectException) {
				// A ConnectException whose text reports an unreachable network gets the same code
				// as an unknown host.
				if (e.toString().contains("Network is unreachable")) {

					return -10001;
				}

				return -10002;

			} else if (e instanceof org.apache.http.client.HttpResponseException) {
				int code = -11100;
				try {

					// A positive status is folded into the negative range, e.g. 404 becomes
					// -10404. A non-positive status such as 0 becomes -11000.
					code = ((org.apache.http.client.HttpResponseException) e)
							.getStatusCode();
					if (code > 0)
						code = -10000 - code;
					else {
						code = code - 11000;
					}

				} catch (Throwable tt) {
					return code;
				}
				return code;
			} else if (e instanceof org.apache.http.client.CircularRedirectException)
				return -10013;
			else if (e instanceof org.apache.http.client.ClientProtocolException)
				return -10012;
			else if (e instanceof org.json.JSONException) {
				return -11102;
			} else if (e instanceof javax.net.ssl.SSLException) {

				return -10017;

			} else if (e instanceof java.net.SocketException) {

				return -10018;

			} else if (e instanceof org.apache.http.NoHttpResponseException) {

				return -10014;

			} else if (e instanceof java.io.IOException)

			{

				// Some IOExceptions carry an unknown-host cause only in their text, so that text
				// is mapped to the unknown-host code.
				if (e.toString().contains("UnknownHostException"))
					return -10001;

				return -10005;

			}

		}

		return -11100;
	}

}
