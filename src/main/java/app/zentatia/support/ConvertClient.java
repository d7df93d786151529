/*
 * Sends a conversion request as a form-encoded POST and turns the XML reply into a list of page
 * rows. The constructor parses the query of the given URL into params, sanitizing the fileName or
 * url value. buildQuery then joins params into the body that fetchRows writes. fetchRows appends
 * to the shared rows list and fills result, and getStatus, getMsg and getTotal read the first row
 * of rows. setResourceList fills the same structures from a local list instead of a reply, and it
 * is the only method that clears rows, so repeated fetchRows calls on one instance append.
 */
package app.zentatia.support;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressLint("DefaultLocale")
public class ConvertClient {
	public String url = null;
	public String appPrefix = "toiphoneapp";
	/**
	 * Request parameters taken from the constructor's URL; buildQuery turns them into the POST
	 * body.
	 */
	public HashMap<String, String> params = new HashMap<String, String>();
	/**
	 * Holds status and msg when the reply's status element carries a msg attribute, or fixed
	 * values written by setResourceList.
	 */
	public HashMap<String, String> result = new HashMap<String, String>();
	/**
	 * One map per non-empty resource, with status, msg, total, page and resource keys.
	 */
	public ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
	/**
	 * Text of the first connectLocation element of the latest reply that had one, otherwise empty.
	 */
	public String connectLocation = "";
	/**
	 * Static, so every instance shares the timeout retry count; fetchRows sets it back to 0 when
	 * it finishes.
	 */
	public static int retryCount = 0;
	/**
	 * Raw fileName or url query value before sanitizeFileName, set by parseQuery; the last such
	 * pair wins.
	 */
	public String originalUrl = "";
	/**
	 * Extracts a host when given a URI-like string and hands the check to the platform default
	 * verifier. A bare name such as "example.org" parses with no host component and is checked as
	 * given; a string that fails to parse is passed on as null.
	 */
	public static final HostnameVerifier hostVerifier = new HostnameVerifier(){

		@Override
		public boolean verify(String hostname, SSLSession session) {
			HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();

			String host = hostname;
	        try {
				URI uri = new URI(hostname);
				host = uri.getHost();
				if (host == null) host = hostname;
			} catch (URISyntaxException e) {
				e.printStackTrace();
				host = null;
			}
			return verifier.verify(host, session);	
		}		
	};	

	@SuppressLint("TrulyRandom")
	public static void initSslContext() {
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			// null trust managers: the platform's default certificate validation applies
			sc.init(null, null, new SecureRandom());
			// Replaces the process-wide default factory for later HttpsURLConnection objects;
			// fetchRows calls this before each https request.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Copies the URL's query pairs into params so a later fetchRows posts them; each parse also
	 * sets originalUrl.
	 */
	public ConvertClient(String url) {
		this.url = url;
		this.params.putAll(parseQuery(url));
		Log.d("b",parseQuery(url).toString());
	}

	/**
	 * Percent-decodes the name, turns the characters listed in the table into underscores and
	 * encodes the result again. Example: "a%2Fb*.pdf" decodes to "a/b*.pdf", becomes "a_b_.pdf",
	 * and encodes back unchanged.
	 */
	public final String sanitizeFileName(String fname) {
		String dest = java.net.URLDecoder.decode(fname);
		// The first entry of each pair only gates the step; the second entry is used as a regex,
		// so "\\*" matches a literal star and "\\\\" a single backslash.
		for (String[] tok : new String[][] {{"\\", "\\\\"}, {"/", "/"}, {"/", "\\/"}, {":", ":"}, {"*", "\\*"}, {"?", "\\?"}, {"\"", "\""}, {":", "\\:"}, {"\u300E", "\\\u300E"}, {"\u300F", "\\\u300F"}, {"`", "\\`"},	{"'", "\\'"}, {",", "\\,"}, {"<", "<"}, {">", ">"}, {"<", "\\<"}, {">", "\\>"}, {"|", "\\|"} }) {
			if (dest.contains(tok[0])) {
				dest = dest.replaceAll(tok[1], "_");
			}
		}
		
		return java.net.URLEncoder.encode(dest);
	}
	/**
	 * Posts buildQuery() to ConvertUrl over HTTP or HTTPS, parses the XML reply and adds a row for
	 * each non-empty resource element. Returns null when the root isn't response, or when status
	 * has a msg attribute (result then holds status and msg). Otherwise it returns rows, also
	 * after a failure, when rows keeps what it held before.
	 */
	public ArrayList<HashMap<String, String>> fetchRows(String ConvertUrl) {

		// Making HTTP request
		DocumentBuilderFactory dbf;
		DocumentBuilder db;
		Element root;
		InputStream is = null;
		HttpsURLConnection conn = null;
		HttpURLConnection conn2 = null;
		OutputStreamWriter os = null;

		try {
			URL convertURL = new URL(ConvertUrl);
			String protocol = convertURL.getProtocol();	
			// The scheme only picks the connection class; both branches below send the same POST.
			if(protocol.toLowerCase().equals("https")){
				initSslContext();
				conn = (HttpsURLConnection) convertURL.openConnection();
				conn.setHostnameVerifier(hostVerifier);
			}else{
				conn2 = (HttpURLConnection) convertURL.openConnection();
			}			

			if(protocol.toLowerCase().equals("https")){
				conn.setRequestMethod("POST");
				// A connect or read that takes longer than 60 seconds ends in the
				// SocketTimeoutException retry below.
				conn.setConnectTimeout(60000);
				conn.setReadTimeout(60000);
				conn.setDoOutput(true);
				conn.connect();
			
				// The body is the params string from buildQuery, written after connect;
				// getInputStream then waits for the reply.
				os = new OutputStreamWriter(conn.getOutputStream());
				String ConvertUrlParm = buildQuery();
				Log.d("b","Url() : "+ConvertUrl+"?"+ConvertUrlParm);
				os.write(ConvertUrlParm);
				os.flush();
				is = conn.getInputStream();	
			}else{
				conn2.setRequestMethod("POST");
				conn2.setConnectTimeout(60000);
				conn2.setReadTimeout(60000);
				conn2.setDoOutput(true);
				conn2.connect();
				os = new OutputStreamWriter(conn2.getOutputStream());
				String ConvertUrlParm = buildQuery();
				Log.d("b","Url() : "+ConvertUrl+"?"+ConvertUrlParm);
				os.write(ConvertUrlParm);				
				os.flush();
				is = conn2.getInputStream();				
			}			
			dbf = DocumentBuilderFactory.newInstance();
			// no DOCTYPE, so no external entities
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException pce) {
				// A parser that rejects the feature falls back to leaving entity references
				// unexpanded.
				dbf.setExpandEntityReferences(false);
			}
			db = dbf.newDocumentBuilder();

			Document doc = db.parse(is);
			root = doc.getDocumentElement();

			if (root.getNodeName().equals("response")) {

				String status = "", msg = "", total = "", resource = "";
				NodeList nodeList1 = root.getElementsByTagName("status");
				Element node1 = null;
				int length;
				if (nodeList1 != null && (length = nodeList1.getLength()) != 0) {

					// Only the first status element is read.
					node1 = (Element) nodeList1.item(0);
					status = node1.getFirstChild().getNodeValue();

					NamedNodeMap attrs = node1.getAttributes();
					if (attrs != null && attrs.getLength() != 0) {

						for (int i = 0; i < attrs.getLength(); i++) {

							Node attr = attrs.item(i);

							if (attr.getNodeName().equals("msg")) {
								msg = attr.getNodeValue();
								// a status message ends the request without rows
								result.put("status", status);
								result.put("msg", msg);
								return null;
							}

						}
					}


				}
				NodeList connectLocationList = root.getElementsByTagName("connectLocation");
				if (connectLocationList != null	&& (length = connectLocationList.getLength()) != 0) {
					// Only the first connectLocation element is kept, and it overwrites any
					// earlier value on this instance.
					connectLocation = connectLocationList.item(0).getFirstChild().getNodeValue();
					Log.d("b","connectLocation : "+connectLocation);
				}
				NodeList nodeList2 = root.getElementsByTagName("total");
				if (nodeList2 != null && nodeList2.getLength() != 0) {
					total = nodeList2.item(0).getFirstChild().getNodeValue();
				}
				NodeList resourceList = root.getElementsByTagName("resource");
				if (resourceList != null && (length = resourceList.getLength()) != 0) {

					for (int i = 0; i < length; i++) {

						HashMap<String, String> metadata = new HashMap<String, String>();
						// getTextContent joins all text under the element, so nested markup is
						// flattened into one string.
						resource = resourceList.item(i).getTextContent();

						metadata.put("status", status);
						Log.d("status", status);
						metadata.put("msg", msg);
						Log.d("msg", msg);
						metadata.put("total", total);		
						Log.d(total, total);
						// page is the 1-based position among all resource elements and is counted
						// before the empty check. Resources "a", "", "b" give rows with pages 1
						// and 3.
						metadata.put("page", Integer.toString(i + 1));
						Log.d("page", Integer.toString(i + 1));
						metadata.put("resource", resource);
						Log.d("resource", resource);

						if (!"".equals(resource))
							rows.add(metadata);

					}
				}
				os.close();
				is.close();
			} else {
				return null;
			}

		}catch (SocketTimeoutException e) {
			Log.d("b", "변환요청 커넥션 타임아웃 발생");
			// Allows up to three retries: nested calls raise the counter to 1, 2 and 3, and the
			// fourth timeout sets it back to 0. The nested call's return value is dropped, but its
			// rows go into the same rows field that this call returns.
			if (retryCount < 3) {
				retryCount++;
				Log.d("b", "변환요청 Recursive call ["+retryCount +"]");
				fetchRows(ConvertUrl);
			}else{
				retryCount = 0;
				Log.d("b", "변환요청 Recursive call 종료");
			}
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
				if (conn2 != null) {
					conn2.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached after success, after non-timeout errors and after retries, so the next request
		// starts counting from 0.
		retryCount = 0;
		return rows;

	}

	/**
	 * Parses the status of the first row with Integer.parseInt, or returns 0 with no rows. The msg
	 * path of fetchRows adds no row, so it also leads to 0.
	 */
	public int getStatus() {
		if (rows != null && rows.size() > 0)
			return Integer.parseInt(rows.get(0).get("status"));
		return 0;
	}

	/**
	 * Reads msg from the first row, or "" with no rows; a message sent by the server is stored in
	 * result instead.
	 */
	public String getMsg() {
		if (rows != null && rows.size() > 0)
			return rows.get(0).get("msg");
		return "";
	}

	/**
	 * Returns the msg attribute of the first status element, "" when that element has none, or
	 * null when the root isn't response or parsing fails. The stream is closed in every case.
	 */
	public String parseMessage(InputStream inputStream) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// no DOCTYPE, so no external entities
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException pce) {
				dbf.setExpandEntityReferences(false);
			}
			DocumentBuilder db;

			db = dbf.newDocumentBuilder();

			Document doc = db.parse(inputStream);
			Element root = doc.getDocumentElement();

			if (root.getNodeName().equals("response")) {
				NodeList nodeList1 = root.getElementsByTagName("status");
				Element node1 = (Element) nodeList1.item(0);
				NamedNodeMap attrs = node1.getAttributes();

				for (int i = 0; i < attrs.getLength(); i++) {

					Node attr = attrs.item(i);

					if (attr.getNodeName().equals("msg")) {
						return attr.getNodeValue();
					}

				}

				return "";
			}
		} catch (Exception ex) {
			Log.e("b", ex.getMessage());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ex1) {

				}
			}
		}

		return null;
	}

	/**
	 * total comes from the first total element in fetchRows, or from the list size in
	 * setResourceList; 0 with no rows.
	 */
	public int getTotal() {
		if (rows != null && rows.size() > 0)
			return Integer.parseInt(rows.get(0).get("total"));
		return 0;
	}

	/**
	 * Splits on "&" after the first "?". A "?" at index 0 counts as no query. A pair without "="
	 * is skipped. Of duplicate names, the last one wins. Only fileName (under
	 * appPrefix) or url (otherwise) is sanitized.
	 */
	public final HashMap<String, String> parseQuery(String url) {
		Log.d("DzLog", url);
		HashMap<String, String> queryValues = new HashMap<String, String>();

		int queryIndex = url.indexOf("?");
		if (queryIndex > 0) {
			String query = url
					.substring(queryIndex + 1, url.length());
			String params[] = query.split("&");

			for (int i = 0; i < params.length; i++) {
				String param = params[i];
				// Only the first "=" splits the pair, so "k=a=b" gives the value "a=b".
				int eqIndex = param.indexOf("=");
				if (eqIndex < 0) continue;
				String pName = param.substring(0, eqIndex);
				String pValue = param.substring(eqIndex + 1);
				
				
				if(url.toLowerCase().trim().startsWith(appPrefix) && pName.equals("fileName")) {
					this.originalUrl = pValue;
					
					// 특수문자들을 빼준다.
					pValue = sanitizeFileName(pValue);
				} else if(!url.toLowerCase().trim().startsWith(appPrefix) && pName.equals("url")) {
					this.originalUrl = pValue;
					//몆몆 RFC 문자들을 언더바로 변환해준다.
					pValue = sanitizeFileName(pValue);	
				}
				
				queryValues.put(pName, pValue);
			}
		}
		return queryValues;
	}
	/**
	 * Rebuilds rows and result from a local list without any request. Each row gets status "0", an
	 * empty msg and token, and a total equal to the list size, empty entries included. A null list
	 * counts as empty, and any exception clears rows.
	 */
	public void setResourceList (List<String> resList) {
		try {
			if(resList == null){
				resList = new ArrayList<>();
			}
			
			if (rows != null){
				rows.clear();
			}
			int length = resList.size();
			
			String total = String.valueOf(length);
			
			result.put("status", "0");
			result.put("msg", "");
			result.put("total", total);
			result.put("dzAuthToken", "");
	
			for (int i = 0; i < length; i++) {
				HashMap<String, String> metadata = new HashMap<String, String>();
	
				String resource = resList.get(i);
				metadata.put("status", "0");
				metadata.put("msg", "");
				metadata.put("total", total);
				metadata.put("dzAuthToken", "");
				metadata.put("st", "");
				// Page numbers follow list positions, so empty entries leave gaps just as in
				// fetchRows.
				metadata.put("page", Integer.toString(i + 1));
				metadata.put("resource", resource);

	
				if (!"".equals(resource))
					rows.add(metadata);
	
			}
		} catch (Exception e) {
			Log.e("ZentaTia", e.getMessage());
			rows.clear();
		}
	}

	/**
	 * Joins params as key=value pairs in HashMap order and leaves values unencoded; fileName or
	 * url were already encoded by sanitizeFileName. Every pair is prefixed with "&" and the first
	 * character is then deleted, so {a=1, b=2} may give "a=1&b=2". With no params the delete
	 * removes nothing and "" is returned.
	 */
	public String buildQuery() {

		StringBuilder sb = new StringBuilder("");

		for (String key : params.keySet()) {
			sb.append("&" + key + "=");
			sb.append(params.get(key));
		}
		sb.delete(0, 1);
		Log.d("b", "makeConvertUrl() : " + sb);
		return sb.toString();

	}


}
