/*
 * Abstract base for HTTP calls to the backend. Each subclass supplies a type and, for POSTs, a
 * built HttpUriRequest, and the static execute runs it synchronously and fills a Response. POSTs
 * go through a fresh Apache HttpClient whose HTTPS scheme uses a socket factory backed by the
 * platform trust store. GETs open an HttpURLConnection on server plus endpoint and keep the
 * connection and stream on the instance, so cancel can close them from another thread. Callers
 * then pass the Response to processRawResponse, which reads the body stream and parses it into a
 * JSONObject.
 */
package com.oblelio.net;

import android.os.AsyncTask;

import com.oblelio.OblelioApplication;
import com.oblelio.activity.MainBrowseActivity;
import com.oblelio.activity.auth.AuthManager;
import com.oblelio.util.Const;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class Request
{
	/**
	 * Buffer size for the GET response stream: 16 * 1024 = 16384 bytes.
	 */
	private static final int SSL_MAX_BYTES = 16 * 1024;
	
	/**
	 * Static and process-wide: once the first HTTPS GET has installed the default socket factory,
	 * later GETs skip rebuilding the SSL context.
	 */
	private static boolean httpsInitialized = false;
	
	/**
	 * Set by execute only on the GET path and read by cancel, which closes the stream and
	 * disconnects this connection.
	 */
	private HttpURLConnection urlConnection;
	private InputStream inputStream;

	/**
	 * Defaults to true and is only stored and returned here.
	 */
	private boolean isOblelioServerRequest = true;
	
	/**
	 * Changing this affects only Requests constructed afterwards, because each instance copies it
	 * into server when it is created. The system property oblelio.server, when set, replaces the
	 * default.
	 */
	private static String baseServer = System.getProperty("oblelio.server", Const.Http.SERVER);
	
	/**
	 * Snapshot of baseServer taken at construction; setServer overrides it for this one request.
	 */
	private String server = baseServer;
	private String endpoint;
	/**
	 * These two flags are only stored and returned here; defaults are false.
	 */
	private boolean shouldCacheResults = false;
	private boolean shouldHitCache = false;
	
	private static final String TAG = Request.class.getSimpleName();
	
	private static final boolean DEBUG_RESPONSES = false;
	
	/**
	 * Forwards both client and server checks to the first X509TrustManager of the default factory;
	 * if none was found, every check throws CertificateException and getAcceptedIssuers returns an
	 * empty array.
	 */
	protected static class OblelioX509TrustManager implements X509TrustManager
	{
		// certificate checks are delegated to the platform's default trust store
		private final X509TrustManager platformTrustManager = findPlatformTrustManager();

		/**
		 * Initialising the factory with a null KeyStore makes it use the platform's default
		 * certificates. Returns null when the algorithm or store fails or when no X509 manager is
		 * listed, and the methods below turn that null into a rejection.
		 */
		private static X509TrustManager findPlatformTrustManager()
		{
			try
			{
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				for (TrustManager manager : factory.getTrustManagers())
				{
					if (manager instanceof X509TrustManager)
					{
						return (X509TrustManager) manager;
					}
				}
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
			catch (KeyStoreException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException
		{
			if (platformTrustManager == null)
			{
				throw new CertificateException("No trust manager available");
			}
			platformTrustManager.checkClientTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException
		{
			if (platformTrustManager == null)
			{
				throw new CertificateException("No trust manager available");
			}
			platformTrustManager.checkServerTrusted(chain, authType);
		}

		public X509Certificate[] getAcceptedIssuers()
		{
			if (platformTrustManager == null)
			{
				return new X509Certificate[0];
			}
			return platformTrustManager.getAcceptedIssuers();
		}
	}
	
	/**
	 * Both overridden createSocket methods draw sockets from a private TLS context initialised
	 * with OblelioX509TrustManager; passing null key managers means no client certificate is
	 * offered.
	 */
	public static class OblelioSSLSocketFactory extends SSLSocketFactory
	{
		/**
		 * getInstance can throw NoSuchAlgorithmException, which is why the constructor declares
		 * it.
		 */
		private final SSLContext sslContext = SSLContext.getInstance("TLS");

		public OblelioSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
				KeyManagementException, KeyStoreException, UnrecoverableKeyException
		{
			super(truststore);

			TrustManager tm = new OblelioX509TrustManager();
			sslContext.init(null, new TrustManager[] { tm }, null);
		}

		/**
		 * Wraps an already connected socket in TLS for the given host and port; autoClose decides
		 * whether closing the TLS socket also closes the underlying one.
		 */
		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
				throws IOException
		{
			OblelioApplication.log(TAG, "SSLSocketFactory => createSocket");
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException
		{
			OblelioApplication.log(TAG, "SSLSocketFactory => createSocket");
			return sslContext.getSocketFactory().createSocket();
		}
	}
	
	
	/**
	 * Called by execute only when getType is POST; a null return makes execute set
	 * ERROR_IMAGE_DECODE_FAILURE and skip the network call.
	 */
	public abstract HttpUriRequest getRequest();

	public enum Type { GET, POST };
	public abstract Type getType();
	
	public Request()
	{
	}
	
	/**
	 * These switches change only the static base; Requests already constructed keep the server
	 * they copied.
	 */
	public static void useTestServer()
	{
		baseServer = Const.Http.STAGING_SERVER;
	}
	
	public static void useAndersonServer()
	{
		baseServer = Const.Http.ANDERSON_SERVER;
	}
	
	public static void useProdServer()
	{
		baseServer = Const.Http.SERVER;
	}
	
	public static String getServer()
	{
		return baseServer;
	}
	
	public static boolean usingProdServer()
	{
		// Exact string comparison, so only the production URL counts as production.
		return Const.Http.SERVER.equals(baseServer);
	}
	
	/**
	 * Failures on both paths are mapped to Response.Error values instead of being thrown. Example:
	 * a POST answered with Const.Http.ERROR_UNAUTHORIZED logs the user out and sets
	 * ERROR_INVALID_AUTHENTICATION_TOKEN without attaching a body, while responseCode still
	 * records the status.
	 */
	public static Response execute(Request r)
	{
		long startTime = System.currentTimeMillis();
		
		Response response = new Response();

		if(r.getType() == Request.Type.POST)
		{
			// A new client and connection manager are built for each POST; nothing is reused
			// between calls, and a RuntimeException from getSocketFactory escapes execute because
			// this call sits outside the try.
			HttpClient c = getHttpClient();
			
			HttpResponse rawResponse;
			try
			{
				HttpUriRequest request = r.getRequest();
				// Subclasses return null when they cannot build the body, such as
				// UploadDiscoveryRequest failing to read its image; this early return also skips
				// the timing record below.
				if (request == null)
				{
					response.setErr(Response.Error.ERROR_IMAGE_DECODE_FAILURE);
					return response;
				}
				
				rawResponse = c.execute(request);
				response.responseCode = rawResponse.getStatusLine().getStatusCode();
				if(rawResponse.getStatusLine().getStatusCode() == Const.Http.ERROR_UNAUTHORIZED)
				{
					AuthManager.get().logout();
					response.setErr(Response.Error.ERROR_INVALID_AUTHENTICATION_TOKEN);
					OblelioApplication.logError(TAG, "HTTP 401 => Invalid authentication token");
				}
				else
				{
					// The entity stream is handed over unread; processRawResponse consumes it
					// later.
					response.setHttpResponse(rawResponse.getEntity().getContent());
				}
			}
			catch(ClientProtocolException cpexc)
			{
				response.setErr(Response.Error.ERROR_HTTP_PROTOCOL_ERROR);
			}
			catch (IOException ioexc)
			{
				response.setErr(Response.Error.ERROR_CONNECTION_FAILURE);
			}
		}
		else if(r.getType() == Type.GET)
		{
			try
			{
				URL url = new URL(r.getFullURL());
				
				// install the SSL trust manager once for all HTTPS connections
				if("https".equalsIgnoreCase(url.getProtocol()))
				{
					try
					{
						// Replaces the default socket factory for every HttpsURLConnection in the
						// process, not only this request's.
						if (!httpsInitialized)
						{
							SSLContext context = SSLContext.getInstance("TLS");
							context.init(null, new TrustManager[] { new OblelioX509TrustManager() }, null);
							HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
							httpsInitialized = true;
						}
					}
					catch (NoSuchAlgorithmException e)
					{
						e.printStackTrace();
					}
					catch (KeyManagementException e)
					{
						e.printStackTrace();
					}
				}
				
				// Stored on the instance so cancel, which runs on a background thread, can
				// disconnect it.
				r.urlConnection = ((HttpURLConnection)url.openConnection());

				r.urlConnection.setRequestProperty("User-Agent", getUserAgent());
				r.urlConnection.setRequestProperty("Connection", "Keep-Alive");
				// setReadTimeout takes milliseconds, so Const.Time.FIVE_MINUTES has to be in that
				// unit.
				r.urlConnection.setReadTimeout(Const.Time.FIVE_MINUTES);
				r.urlConnection.setUseCaches(false);
				
				// HttpURLConnection throws IOException here for error status codes, which is why
				// the unauthorized check lives in the IOException handler below.
				r.inputStream = r.urlConnection.getInputStream();

				response.setHttpResponse(new BufferedInputStream(r.inputStream, SSL_MAX_BYTES));
			}
			catch(MalformedURLException exc)
			{
				response.setErr(Response.Error.ERROR_BAD_URL);
			}
			catch (UnknownHostException e)
			{
				response.setErr(Response.Error.ERROR_CONNECTION_FAILURE);
			}
			catch (ConnectException e)
			{
				response.setErr(Response.Error.ERROR_CONNECTION_FAILURE);
			}
			catch (IOException e)
			{
				// Stays 0 when no connection was opened or reading the status code fails, which
				// falls through to ERROR_CONNECTION_FAILURE.
				int responseCode = 0;
				if(r != null && r.urlConnection != null)
				{
					try {
						responseCode = r != null && r.urlConnection != null ? r.urlConnection.getResponseCode() : 500;
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				
				if(responseCode == Const.Http.ERROR_UNAUTHORIZED)
				{
					AuthManager.get().logout();
					response.setErr(Response.Error.ERROR_INVALID_AUTHENTICATION_TOKEN);
					OblelioApplication.log(TAG, "HTTP 401 => Invalid authentication token");
				}
				else
				{
					response.setErr(Response.Error.ERROR_CONNECTION_FAILURE);
				}
			}
			catch(NullPointerException e)
			{
				OblelioApplication.logError(TAG, "NullPointerException trying to execute request");
				response.setErr(Response.Error.ERROR_GENERIC);
			}
			catch(Exception e)
			{
				OblelioApplication.logError(TAG, "Unspecified exception in Request.java");
				e.printStackTrace();
				response.setErr(Response.Error.ERROR_GENERIC);
			}
		}
		
		// Covers building and sending the request up to opening the body stream; reading the body
		// in processRawResponse is not included.
		long elapsedTime = System.currentTimeMillis() - startTime;
		
		String error = null;
		if (response.hasError())
		{
			error = response.getErr().logMessage();
		}
		
		// error is null on success, so successes and failures go to the same recorder keyed by
		// endpoint.
		MainBrowseActivity.recordTiming(OblelioApplication.getAppContext(), r.getEndpoint(), elapsedTime, error);
		
		return response;
	}
	
	/**
	 * HTTP/1.1 client with a UTF-8 content charset and the app user agent; the thread-safe manager
	 * routes http and https to the socket factories registered under the ports from Const.Http.
	 */
	public static HttpClient getHttpClient()
	{
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		HttpProtocolParams.setUserAgent(params, getUserAgent());
		
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), Const.Http.HTTP_SOCKET));
		registry.register(new Scheme("https", getSocketFactory(), Const.Http.HTTPS_SOCKET));
	
		ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
		
		return new DefaultHttpClient(manager, params);
	}
	
	/**
	 * Loading with a null stream and password gives an empty KeyStore for the superclass. Every
	 * checked setup failure is rethrown as RuntimeException, so callers get an exception, never a
	 * null factory.
	 */
	public static SSLSocketFactory getSocketFactory()
	{
        try
        {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = new OblelioSSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            return sf;
        }
        catch (KeyStoreException e)
        {
            throw new RuntimeException(e);
        }
        catch(KeyManagementException e)
        {
            throw new RuntimeException(e);
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
        catch(IOException e)
        {
            throw new RuntimeException(e);
        }
        catch(CertificateException e)
        {
            throw new RuntimeException(e);
        }
        catch(UnrecoverableKeyException e)
        {
            throw new RuntimeException(e);
        }
    }
	
	public static String getUserAgent()
	{
		// Keep this version in step with the cv parameter in getOblelioExtraURLParams.
		return "android Oblelio/2.4.9";
	}
	
	/**
	 * RequestManager uses this as its in-progress map key, so two GETs with the same server and
	 * endpoint share one task.
	 */
	public String getIdentifier()
	{
		return getFullURL();
	}
	
	protected String getFullURL()
	{
		return server + endpoint;
	}
	
	/**
	 * Takes effect only if called before execute, because getFullURL reads server when the GET
	 * runs.
	 */
	public void setServer(String newServer)
	{
		server = newServer;
	}
	
	public boolean isOblelioServerRequest()
	{
		return isOblelioServerRequest;
	}
	
	public void setIsOblelioServerRequest(boolean oblelioServerRequest)
	{
		isOblelioServerRequest = oblelioServerRequest;
	}
	
	protected void setEndpoint(String newEndpoint)
	{
		endpoint = newEndpoint;
	}
	
	public String getEndpoint()
	{
		return endpoint;
	}
	
	/**
	 * Starts with an ampersand, so it must be appended to a URL that already has a query string;
	 * it carries the current auth token and device id.
	 */
	protected String getOblelioExtraURLParams()
	{
		return "&auth_token=" + AuthManager.get().getToken() + "&cv=2.4.9&android_udid=" + OblelioApplication.getUdid();
	}
	
	
	public void setShouldCacheResults(boolean q)
	{
		shouldCacheResults = q;
	}
	
	public boolean shouldCacheResults()
	{
		return shouldCacheResults;
	}
	
	public void setShouldHitCache(boolean q)
	{
		shouldHitCache = q;
	}
	
	public boolean shouldHitCache()
	{
		return shouldHitCache;
	}
	
	/**
	 * Does the closing on an AsyncTask so the calling thread does not wait on network teardown.
	 * Fields still null because execute has not reached them are skipped, and failures are only
	 * logged.
	 */
	public void cancel()
	{
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... nothing)
			{
				if(inputStream != null)
				{
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
				
				if(urlConnection != null)
				{
					try
					{
						urlConnection.disconnect();
					}
					catch(NullPointerException npexc)
					{
						OblelioApplication.logError(TAG, "Exception trying to close connection");
					}
					
					// Cleared so a later cancel skips the disconnect; inputStream is left set.
					urlConnection = null;
				}
				
				return null;
			};
			
		}.execute();
	}
	
	/**
	 * Acts only when execute left no error; on success res receives the top-level JSONObject,
	 * otherwise res gets an error. Example: a body of [1,2] parses to a JSONArray, fails the cast
	 * and becomes ERROR_GENERIC, while an empty body makes nextValue throw and becomes
	 * ERROR_JSON_PARSE_FAILURE.
	 */
	public void processRawResponse(Response res)
	{
		if(res.hasError() == false)
		{
			// Announces 2 * 1024 * 1024 = 2097152 bytes before the whole body is read into one
			// String.
			OblelioApplication.willAllocateBytes(2 * 1024 * 1024);
			
			// convert the response stream to a string and pass it to the JSON tokenizer for parsing
			String jsonString;
			try
			{
				// Reads the stream to its end with the platform default charset.
				jsonString = IOUtils.toString(res.getHttpResponse());
			}
			catch (IllegalStateException e1)
			{
				e1.printStackTrace();
				res.setErr(Response.Error.ERROR_GENERIC);
				return;
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
				res.setErr(Response.Error.ERROR_GENERIC);
				return;
			}

			JSONTokener tokener = new JSONTokener(jsonString);
			
			OblelioApplication.log(TAG, "RESPONSE => " + getIdentifier() + " => " + jsonString.length() + " characters");

			try
			{
				// the top level of the JSON must be an object
				JSONObject processedResponse = (JSONObject) tokener.nextValue();
				res.setProcessedResponse(processedResponse);
			}
			catch(ClassCastException ccexc)
			{
				ccexc.printStackTrace();
				res.setErr(Response.Error.ERROR_GENERIC);
			}
			catch(JSONException jexc)
			{
				jexc.printStackTrace();
				res.setErr(Response.Error.ERROR_JSON_PARSE_FAILURE);
			}
		}
	}

	/**
	 * -1 marks no tag; RequestManager copies it onto image tasks, and cancelRequestsWithTag
	 * matches tasks against such tags.
	 */
	private int requestTag = -1;
	public void setRequestTag(int newRequestTag)
	{
		requestTag = newRequestTag;
	}

	public int getRequestTag()
	{
		return requestTag;
	}
}
