/*
 * Stand-in for the outside library's HTTP service interface (com.samsoft.core.idl.IHttpService).
 * CHttpService implements it.
 */
package com.samsoft.core.idl;

public interface IHttpService {
	IHttpRequest createHttpRequest();

	interface IHttpRequest {
		/** A parameter sent with the request. */
		void addFixedParam(String key, String value);

		/** Makes the request off the main thread; the event, which may be null, hears on the main thread. */
		void requestUrl(String url, String body, int flags, IHttpRequestEvent event);
	}

	interface IHttpRequestEvent {
		void onHttpRequestSucc(String content);

		void onHttpRequestFail(int errorCode);
	}
}
