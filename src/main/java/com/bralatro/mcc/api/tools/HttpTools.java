package com.bralatro.mcc.api.tools;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Functions for HTTP POST and GET with support for gzip
 *
 */
public final class HttpTools {

	/**
	 * Default connect timeout in milliseconds. The two-argument getDataArray and every POST use
	 * it.
	 */
	private static int connectionTimeout = 30000;
	/**
	 * Default read timeout in milliseconds. Both defaults are static and shared, so a setter
	 * changes them for every later request that uses them.
	 */
	private static int socketTimeout = 15000;

	public final static String MIME_TYPE_URL_ENCODED_FORM_DATA = "application/x-www-form-urlencoded";
	public final static String MIME_TYPE_MULTIPART_FORM_DATA = "multipart/form-data";
	public final static String MIME_TYPE_APPLICATION_OCTET_STREAM = "application/octet-stream";

	/**
	 * Negative values are ignored and the previous value is kept. Zero is accepted and means
	 * HttpURLConnection never times out on connect.
	 */
	public static final void setConnectionTimeout(int timeout) {
		if (timeout >= 0) {
			connectionTimeout = timeout;
		}
	}

	/**
	 * Negative values are ignored. Zero is accepted and means reads never time out.
	 */
	public static final void setSocketTimeout(int timeout) {
		if (timeout >= 0) {
			socketTimeout = timeout;
		}
	}

	/**
	 * @hide This will POST the string provided with the name provided
	 *
	 * @param context The context
	 * @param url The URL to post to
	 * @param name The name to use for the string
	 * @param content The content to post
	 * @return The returned data as a string
	 * @throws IOException
	 * @throws NullPointerException
	 * @throws SocketTimeoutException
	 * @throws HttpResponseException
	 * @throws Exception
	 */
	public static final String postString(Context context, String url, String name, String content) throws IOException, NullPointerException, SocketTimeoutException, HttpResponseException, Exception {
		// Only the content is URL-encoded, and the name is used as given, so the name must already
		// be form-safe. For name "q" and content "a b&c" the body is "q=a+b%26c".
		content = name + "=" + URLEncoder.encode(content,"UTF-8");
		// The encoded form is plain ASCII, so the default charset used by getBytes does not change
		// it.
		return postData(context, url, content.getBytes(), MIME_TYPE_URL_ENCODED_FORM_DATA, false);
	}

	/**
	 * @hide This will GET from the provided URL and returns the result as a String
	 * @param context The context
	 * @param url The URL to get
	 * @return The returned data as a String
	 * @throws IOException
	 * @throws SocketTimeoutException
	 * @throws HttpResponseException
	 * @throws Exception
	 */
	public static final String getData(Context context, String url) throws IOException, SocketTimeoutException, HttpResponseException, Exception {
		byte[] resultData = getDataArray(context, url);
		// The body is always decoded as UTF-8, whatever charset the response declares.
		return new String(resultData,"UTF-8");
	}

	/**
	 * @hide This will GET from the provided URL with the provided connect and read timeouts and returns the result as a String
	 * @param context The context
	 * @param url The URL to get
	 * @return The returned data as a String
	 * @throws IOException
	 * @throws SocketTimeoutException
	 * @throws HttpResponseException
	 * @throws Exception
	 */
	public static final String getData(Context context, String url, int connectTimeout, int readTimeout) throws IOException, SocketTimeoutException, HttpResponseException, Exception {
		byte resultData[] = getDataArray(context, url, connectTimeout, readTimeout);
		return new String(resultData,"UTF-8");
	}

	/**
	 * @hide This will GET from the provided URL and returns the result as a byte[] array. Uses the default connection and socket timeouts
	 * @param context The context
	 * @param url The URL to get
	 * @return The returned data as a byte[] array
	 * @throws IOException
	 * @throws SocketTimeoutException
	 * @throws HttpResponseException
	 * @throws Exception
	 */
	public static final byte[] getDataArray(Context context, String url) throws IOException, SocketTimeoutException, HttpResponseException, Exception {
		return getDataArray(context, url, connectionTimeout, socketTimeout);
	}

	/**
	 * @hide This will GET from the provided URL with the provided connect and read timeouts. Result returned as a byte[] array.
	 * @param context The context
	 * @param url The URL to get
	 * @return The returned data as a byte[] array
	 * @throws IOException
	 * @throws SocketTimeoutException
	 * @throws HttpResponseException
	 * @throws Exception
	 */
	public static final byte[] getDataArray(Context context, String urlString, int connectTimeout, int readTimeout) throws IOException, SocketTimeoutException, HttpResponseException, Exception {
		HttpURLConnection connection = null;

		HttpInterruptThread interruptThread = null;
		try {
			BralatroTools.log("com.bralatro.tools.HttpTools", "GET " + urlString + " (connectTimeout=" + connectTimeout + " readTimeout=" + readTimeout + ")");

			URL url = new URL(urlString);

			connection = (HttpURLConnection)url.openConnection();
			// The watchdog budget is the connect and read timeouts plus 5000 ms, for example 30000
			// + 15000 + 5000 = 50000 ms with the defaults. It is started before connecting so a
			// stalled connect falls within it as well.
			interruptThread = new HttpInterruptThread(connection, connectTimeout + readTimeout + 5000);
			interruptThread.start();

			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			connection.setDoOutput(false);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			// Because gzip is requested explicitly, the body may arrive compressed. That is why it
			// is unzipped by hand below when the response says so.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Cache-Control", "no-cache");
			connection.setRequestProperty("Pragma","no-cache");
			connection.setRequestMethod("GET");

			// Send the request
			connection.connect();

			int responseCode = connection.getResponseCode();
			String responseMessage = connection.getResponseMessage();
			// Only 200 counts as success. Any other code, including other 2xx codes, raises
			// HttpResponseException.
			if (responseCode != HttpURLConnection.HTTP_OK) throw new HttpResponseException(responseCode, responseMessage);

			try {
				// Header logging is best effort. Any failure in it is swallowed so it never stops
				// the body from being read.
				List<String> headerLines = new ArrayList<String>();
				// Load the headers
				Set<Entry<String,List<String>>> headers = connection.getHeaderFields().entrySet();
				Iterator<Entry<String,List<String>>> ih = headers.iterator();
				while (ih.hasNext()) {
					Entry<String,List<String>> headerEntry = ih.next();
					Iterator<String> iterator = headerEntry.getValue().iterator();

					while (iterator.hasNext()) {
						String header = iterator.next();

						// HttpURLConnection reports the status line under a null key, so that line
						// is logged without a "name:" prefix.
						if (headerEntry.getKey() == null) {
							headerLines.add(header);
						} else {
							headerLines.add(headerEntry.getKey() + ":" + header);
						}
					}
				}
				BralatroTools.log("com.bralatro.tools.HttpTools", headerLines);
			} catch (Exception e) { }

			byte[] resultData;

			// The encoding check ignores case. Any other encoding, or none, is returned as the raw
			// bytes.
			String contentEncoding = connection.getHeaderField("Content-Encoding");
			if ((contentEncoding != null) && contentEncoding.equalsIgnoreCase("gzip")){
				BralatroTools.log("com.bralatro.tools.HttpTools", "Content-Encoding: gzip");
				GZIPInputStream gzipInputStream = new GZIPInputStream(connection.getInputStream());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[8096];
				int read = 0;
				while ((read = gzipInputStream.read(buffer)) != -1){
					baos.write(buffer, 0, read);
				}
				gzipInputStream.close();
				resultData = baos.toByteArray();
			} else {
				InputStream stream = connection.getInputStream();

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				// An empty body gives an empty array, never null.
				if (stream != null) {
					byte[] buffer = new byte[8096];
					int read = 0;
					while ((read = stream.read(buffer)) != -1){
						baos.write(buffer, 0, read);
					}

					if(stream != null) {
						stream.close();
					}
				}

				resultData = baos.toByteArray();
			}

			return resultData;
		} finally {
			// This cleanup runs on every exit path. Failures in it are swallowed so they cannot
			// replace the returned data or the original exception.
			try {
				if (interruptThread != null) {
					interruptThread.cancel();
					interruptThread.interrupt();
				}

				if (connection != null) {
					connection.disconnect();
				}
			} catch (Exception e) { }
		}
	}

	/**
	 * @hide This will POST the data to the provided URL with the MIME type provided. The data can be compressed using the provided gzip flag
	 * @param context The context
	 * @param url The URL to post to
	 * @param data The bytes to post
	 * @param mimeType The MIME type of the data
	 * @param gzip Should this data be compressed using gzip (server must support this)
	 * @return The returned data as a String
	 * @throws IOException
	 * @throws SocketTimeoutException
	 * @throws HttpResponseException
	 * @throws Exception
	 *
	 */
	public static final String postData(Context context, String url, byte[] data, String mimeType, boolean gzip) throws IOException, SocketTimeoutException, HttpResponseException, Exception {
		// Null data is rejected before any compression. With gzip true the bytes are compressed
		// here, and _postData is told they are already gzip.
		if (data == null) throw new NullPointerException("Data is null.");

		// Send normally if no gzip flag specified
		if (!gzip) return _postData(context, url, data, mimeType, false);

		// gzip data then send
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gzipOS = null;
		try {
			gzipOS = new GZIPOutputStream(bos);
			gzipOS.write(data);
		} finally {
			// The gzip stream must be closed before toByteArray below because closing writes the
			// final block and trailer. Without the close, the posted body would be incomplete.
			if (gzipOS != null) try {gzipOS.close();} catch (IOException e) {}
		}

		return _postData(context, url, bos.toByteArray(), mimeType, true);
	}

	/**
	 * @hide This will POST the file provided with the MIME type provided. The data can be compressed using the provided gzip flag
	 * @param context The context
	 * @param url The URL to post to
	 * @param filename The file with the data to post
	 * @param mimeType The MIME type of the data
	 * @param gzip Should this data be compressed using gzip (server must support this)
	 * @return The returned data as a String
	 * @throws IOException
	 * @throws NullPointerException
	 * @throws SocketTimeoutException
	 * @throws HttpResponseException
	 * @throws FileNotFoundException
	 * @throws Exception
	 */
	public static final String postFile(Context context, String url, String filename, String mimeType, boolean gzip) throws IOException, NullPointerException, SocketTimeoutException, HttpResponseException, FileNotFoundException, Exception {
		// This check comes before the path is examined. Any file therefore fails while external
		// storage is not mounted, even one stored elsewhere.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new IOException("External media not mounted");
		}

		if (filename == null) throw new NullPointerException("Filename is null.");

		File file = new File(filename);
		if (!file.exists()) throw new FileNotFoundException();
		// An empty file is reported as FileNotFoundException instead of being posted with a
		// zero-length body.
		if (file.length() <= 0)
			throw new FileNotFoundException("File contains no data");

		FileInputStream fis = new FileInputStream(file);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
		byte[] buffer = new byte[8096];
		int bytesRead = 0;

		// The whole file is read into memory, so its size is limited by the available heap.
		if (!gzip) {
			while ((bytesRead = fis.read(buffer)) != -1){
				baos.write(buffer, 0, bytesRead);
			}
		} else {
			GZIPOutputStream gzip_baos = null;
			try {
				gzip_baos = new GZIPOutputStream(baos);
				while ((bytesRead = fis.read(buffer)) != -1){
					gzip_baos.write(buffer, 0, bytesRead);
				}
			} finally {
				if (gzip_baos != null) try {gzip_baos.close();} catch (Exception e) {}
			}
		}

		} finally {
			try {fis.close();} catch (IOException e) {}
		}

		return _postData(context, url, baos.toByteArray(), mimeType, gzip);
	}

	/**
	 * @hide This will POST the data provided with the MIME type provided
	 * @param context The context
	 * @param url The URL to post to
	 * @param data The bytes to post
	 * @param mimeType The MIME type of the data
	 * @param gzip Whether the data is already gzip compressed
	 * @return The returned data as a String
	 * @throws IOException
	 * @throws SocketTimeoutException
	 * @throws HttpResponseException
	 * @throws Exception
	 */
	private static final String _postData(Context context, String urlString, byte[] data, String mimeType, boolean gzip) throws IOException, SocketTimeoutException, HttpResponseException, Exception {
		// data.length is needed below for the fixed-length body, so null is rejected before any
		// connection is opened.
		if (data == null) throw new NullPointerException("Data is null.");

		HttpURLConnection connection = null;
		HttpInterruptThread interruptThread = null;

		try {
			BralatroTools.log("com.bralatro.tools.HttpTools", "POST " + urlString);
			BralatroTools.log("com.bralatro.tools.HttpTools", "Content-Length:" + data.length + " Content-Type:" + mimeType + " gzipped=" + gzip);

			URL url = new URL(urlString);

			connection = (HttpURLConnection)url.openConnection();

			// POST always uses the shared default timeouts, with the same watchdog budget as GET:
			// 50000 ms with the defaults.
			interruptThread = new HttpInterruptThread(connection, socketTimeout + connectionTimeout + 5000);
			interruptThread.start();

			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", mimeType);

			connection.setReadTimeout(socketTimeout);
			connection.setConnectTimeout(connectionTimeout);

			if (gzip) {
				connection.setRequestProperty("Content-Encoding", "gzip");
			}

			// Now connect and get response
			connection.setRequestProperty("Content-Length", "" + data.length);
			// Fixed-length streaming sends the body without buffering it, and exactly data.length
			// bytes must then be written. Writing a different amount makes the request fail.
			connection.setFixedLengthStreamingMode(data.length);

			// getOutputStream starts the request, so every request property must be set above this
			// line.
			OutputStream os = connection.getOutputStream();
			os.write(data);
			os.flush();
			os.close();

			// Reading the response code completes the exchange. As with GET, only 200 is accepted.
			int responseCode = connection.getResponseCode();
			String responseMessage = connection.getResponseMessage();
			if (responseCode != HttpURLConnection.HTTP_OK) throw new HttpResponseException(responseCode, responseMessage);

			try {
				List<String> headerLines = new ArrayList<String>();
				// Load the headers
				Set<Entry<String,List<String>>> headers = connection.getHeaderFields().entrySet();
				Iterator<Entry<String,List<String>>> ih = headers.iterator();
				while (ih.hasNext()) {
					Entry<String,List<String>> headerEntry = ih.next();
					Iterator<String> iterator = headerEntry.getValue().iterator();

					while (iterator.hasNext()) {
						String header = iterator.next();

						if (headerEntry.getKey() == null) {
							headerLines.add(header);
						} else {
							headerLines.add(headerEntry.getKey() + ":" + header);
						}
					}
				}
				BralatroTools.log("com.bralatro.tools.HttpTools", headerLines);
			} catch (Exception e) { }

			String contentEncoding = connection.getHeaderField("Content-Encoding");
			if ((contentEncoding != null) && contentEncoding.equalsIgnoreCase("gzip")){
				BralatroTools.log("com.bralatro.tools.HttpTools", "Content-Encoding: gzip");
				GZIPInputStream gzipInputStream = new GZIPInputStream(connection.getInputStream());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[8096];
				int read = 0;
				while ((read = gzipInputStream.read(buffer)) != -1){
					baos.write(buffer, 0, read);
				}
				gzipInputStream.close();
				return new String(baos.toByteArray(),"UTF-8");
			} else {
				InputStream stream = connection.getInputStream();

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				if (stream != null) {
					byte[] buffer = new byte[8096];
					int read = 0;
					while ((read = stream.read(buffer)) != -1){
						baos.write(buffer, 0, read);
					}

					if(stream != null) {
						stream.close();
					}
				}

				// The body is decoded as UTF-8, the same as in the gzip branch.
				return baos.toString("UTF-8");
			}
		} finally {
			try {
				if (interruptThread != null) {
					interruptThread.cancel();
					interruptThread.interrupt();
				}

				if (connection != null) {
					connection.disconnect();
				}
			} catch (Exception e) { }
		}
	}
}
