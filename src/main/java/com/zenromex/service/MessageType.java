/*
 * DataService sends WEBSERVICE messages as SOAP calls and every other type over HTTP.
 */
package com.zenromex.service;

public enum MessageType {

	WEBSERVICE,HTTP

}
