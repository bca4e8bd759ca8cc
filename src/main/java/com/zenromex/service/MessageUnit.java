/*
 * Request description read through getters. The shown constructor fills only the HTTP fields
 * (type, url, httpParams) and leaves the web service fields null.
 */
package com.zenromex.service;

import org.ksoap2.serialization.PropertyInfo;

import java.util.List;
import java.util.Map;

/**
 * DataService发送的一个请求：HTTP请求为地址加参数；WebService请求为地址、命名空间、方法名和参数
 */
public class MessageUnit {

	/**
	 * Tells the sender which fields to read: url and httpParams for HTTP, and the namespace,
	 * method and params for web service calls.
	 */
	private MessageType type;
	private String url;
	private Map<String, String> httpParams;
	private String nameSpace;
	private String methodName;
	private List<PropertyInfo> params;

	/** HTTP请求 */
	public MessageUnit(String url, Map<String, String> httpParams) {
		this.type = MessageType.HTTP;
		this.url = url;
		this.httpParams = httpParams;
	}

	public MessageType getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public Map<String, String> getHttpParams() {
		return httpParams;
	}

	public String getNameSpace() {
		return nameSpace;
	}

	public String getMethodName() {
		return methodName;
	}

	public List<PropertyInfo> getParams() {
		return params;
	}
}
