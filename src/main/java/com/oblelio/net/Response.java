/*
 * Holds the outcome of Request.execute: an error or the raw body stream, the HTTP status code,
 * which only the POST path sets, and, after processRawResponse, the parsed JSON.
 */
package com.oblelio.net;

import java.io.InputStream;

public class Response
{
	private InputStream res;
	private Object processedResponse;
	private Error err;
	public int responseCode;
	
	public static enum Error
	{
		ERROR_GENERIC ("General network failure"),
		ERROR_BAD_URL ("Attempted to access an invalid URL"),
		ERROR_INVALID_AUTHENTICATION_TOKEN ("Invalid authentication token"),
		ERROR_HTTP_PROTOCOL_ERROR ("HTTP communication error"),
		ERROR_CONNECTION_FAILURE ("Failed to connect to the remote host"),
		ERROR_JSON_PARSE_FAILURE ("Unable to parse the returned data as JSON, or no data returned"),
		ERROR_IMAGE_DECODE_FAILURE ("Unable to decode the returned data as an image, or no data returned");

		private final String description;

		private Error(String desc)
		{
			description = desc;
		}

		/**
		 * Example: ERROR_BAD_URL gives "ERROR_BAD_URL: Attempted to access an invalid URL", the
		 * form Request.execute passes to the timing recorder.
		 */
		public String logMessage()
		{
			return this.name() + ": " + description;
		}
	}
	
	public InputStream getHttpResponse()
	{
		return res;
	}
	
	public void setHttpResponse(InputStream newRes)
	{
		res = newRes;
	}
	
	/**
	 * Any non-null error counts, even when a body stream is also set.
	 */
	public boolean hasError()
	{
		return err != null;
	}
	
	public Error getErr()
	{
		return err;
	}
	
	public void setErr(Error newErr)
	{
		err = newErr;
	}
	
	public Object getProcessedResponse()
	{
		return processedResponse;
	}
	
	public void setProcessedResponse(Object newProcessedResponse)
	{
		processedResponse = newProcessedResponse;
	}
}
