/*
 * Logs a client into an XML-over-HTTP API server, keeps the session token it gets back, and later
 * logs out and returns that token. The token, the authenticated flag and a count of successful
 * logins are static, so every instance and the static getters share one session. Connect runs a
 * three-request handshake and connectv2 sends a single request. Both clear the flag first and set
 * it only after the server accepts, so a failure at any stage leaves it false. Requests are JDOM
 * elements posted as XML by the sendXML2APIServer overloads.
 */
package com.ralmeza.adobeconnect.bridge;

import com.ralmeza.logging.SimpleLog;
import com.ralmeza.net.messaging.XMLAuthenticationMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class BridgeProxyAuthenticationManagerImpl implements
		BridgeProxyAuthenticationManager {

	private static Logger log = SimpleLog.getLog();
	
	/**
	 * Shared by all instances. Connect or connectv2 sets it, later requests append it, Disconnect
	 * sets it to null, and BridgeProxyEventPump reads it through getToken to sign its own
	 * requests.
	 */
	private static String token_string;
	private       static boolean  authenticated;
	
	private       HttpClient httpClient = null;
	
	//	 usage metric
	private static Long  reconnections;
	
	
	public BridgeProxyAuthenticationManagerImpl(HttpClient httpClient){
		this.httpClient=httpClient;
		// The counter is static, so building a second instance wipes the count the first one kept.
		reconnections=0L;
	}
	public static String getToken(){return token_string;}
	public static boolean isAuthenticated(){return authenticated;}
	
	public void Connect(String URL, 
						String AppName, 
						String Login, 
						String Password) 
		throws 
		Exception{
		
		authenticated=false;
		
		// The first request carries only the application name and goes without a token, since none
		// exists yet.
		XMLAuthenticationMessage get_token_cmd = new XMLAuthenticationMessage(1);
		get_token_cmd.addCommandValue(AppName);
	
		
		String response = sendXML2APIServer(get_token_cmd.getRoot(),
										URL);
		
		log.info(response);
		
		XMLAuthenticationMessage get_challenge_response = new XMLAuthenticationMessage(response); 
		
		XMLAuthenticationMessage challenge_reply = new XMLAuthenticationMessage(2);
		// The token from the first response is stored before the second request, which needs it.
		// The challenge text from that same response is sent back as the reply's value.
		token_string = get_challenge_response.getChallengeResponseToken();
		challenge_reply.addCommandValue(get_challenge_response.getChallengeResponseText());
		
		response = sendXML2APIServer(challenge_reply.getRoot(),
									 URL,
									 token_string);
		
		log.info(response);
		
		XMLAuthenticationMessage login = new XMLAuthenticationMessage(4);
		login.addCommandParameter("user_id", Login);
		login.addCommandParameter("pwd", Password);
		
		response = sendXML2APIServer(login.getRoot(),
									 URL,
									 token_string);

		log.info(response);
		
		XMLAuthenticationMessage loginResponse = new XMLAuthenticationMessage(response);
		
		
		// Only the login response's status decides success; the earlier responses are only logged.
		if(!XMLAuthenticationMessage.succeeded(loginResponse.getResponseStatus()))
			throw new Exception("Authentication failed with API Server at the login stage");

		
		// Uses the same class lock as the static getter and reset, so concurrent connects do not
		// lose increments.
		synchronized(BridgeProxyAuthenticationManagerImpl.class){
			reconnections++;
		}
		
		authenticated=true;
		
		
	}

	/**
	 * Single-request login. The application id, key, user and password go in one message without a
	 * token, and the reply must carry status 0 and a non-null token.
	 */
	public void connectv2(String URL,String AppName,String Login,String Password,String Key) throws Exception{
		authenticated=false;
		XMLAuthenticationMessage auth_cmd = new XMLAuthenticationMessage(32);
		auth_cmd.AddElementWithText("appid", AppName);
		auth_cmd.AddElementWithText("key", Key);
		auth_cmd.AddElementWithText("user", Login);
		auth_cmd.AddElementWithText("password", Password);
		
		String response = sendXML2APIServer(auth_cmd.getRoot(),URL);

		log.info(response);
		try {
			XMLAuthenticationMessage auth_response = new XMLAuthenticationMessage(response);
			if (auth_response.getResponseStatus() != 0)
				throw new Exception();
			
			token_string=auth_response.getV2Token();
			
			if (token_string==null)
				throw new Exception();
			
			authenticated=true;
			
			synchronized(BridgeProxyAuthenticationManagerImpl.class){
				reconnections++;
			}
		}catch(Exception e){
			// The same warning is logged for any failure in this block, including a non-zero
			// status, and the original exception is rethrown.
			log.log(Level.WARNING,"no authenticated element in server response");
			authenticated=false;
			throw e;
		}
		
	}
	 
	/**
	 * Both requests are always attempted. A BridgeProxyException from logout is only printed and
	 * does not stop the token release, but other exceptions propagate. The released token is then
	 * dropped, and the login state is cleared.
	 */
	public void Disconnect(String URL, 
				  String Login) throws Exception {
		
		
		
		XMLAuthenticationMessage logout = new XMLAuthenticationMessage(8);
		logout.addCommandValue(Login);
		
		String response = "";
		try {
			response = sendXML2APIServer(logout.getRoot(),
										 URL,
										 token_string);
		} catch (BridgeProxyException e) {
			e.printStackTrace();
		}		
		
		XMLAuthenticationMessage release_token = new XMLAuthenticationMessage(16);
		
		release_token.addCommandValue(token_string);
		
		try {
			response = sendXML2APIServer(release_token.getRoot(),
										 URL,
										 token_string);
		} catch (BridgeProxyException e) {
			e.printStackTrace();
		}
		token_string = null;
		authenticated = false;
		
	}

	/**
	 * Posts without a token, as the first handshake step and connectv2 need. A non-200 status
	 * throws BridgeProxyException, while HttpException and other IOException reach the caller
	 * unchanged.
	 */
	public String sendXML2APIServer(Element root, String strURL)
			throws BridgeProxyException, IOException {

			PostMethod post = new PostMethod(strURL);

			String response="";
			try {
				XMLOutputter op = new XMLOutputter();
				post.setRequestBody(op.outputString(root));
				post.setRequestHeader("Content-type",
						"application/xml; charset=ISO-8859-1");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A new HttpClient is created on each call, so settings on the client passed to the
			// constructor do not apply to these requests.
			HttpClient httpclient = 
				new HttpClient();
			try {
				int result;
				result = httpclient.executeMethod(post);

				if (result != 200)
					throw new BridgeProxyException(result, "XML post to API server failed");

			} catch (HttpException e) {
				throw e;
			} finally {
				// Runs even when the status check threw, so the connection is released in every
				// case; the body it reads is returned only on success.
				try {
					response = post.getResponseBodyAsString();
				} catch (Exception e) {
					log.log(Level.SEVERE, "BridgeProxyAuthentication - sendXML2API",e);	
				}
				post.releaseConnection();
			}
		
		return response;
	}

	/**
	 * The token is added as a query parameter only when it is non-null. A non-200 status throws
	 * with that status, and a post that fails, HttpException included, throws with status -1.
	 */
	public String sendXML2APIServer(Element root, String strURL, String security_token)
		throws BridgeProxyException {

		if(security_token != null){
			strURL += "?token=" + security_token;
		}
		
		PostMethod post = new PostMethod(strURL);

		String response="";
		try {
			XMLOutputter op = new XMLOutputter();
			post.setRequestBody(op.outputString(root));
			post.setRequestHeader("Content-type",
					"application/xml; charset=ISO-8859-1");
		} catch (Exception e) {
			e.printStackTrace();
		}

		int result;
		try {
			result = httpClient.executeMethod(post);

			if (result != 200)
				throw new BridgeProxyException(result,
						"XML post to API server failed");

		} catch (IOException e) {
			throw new BridgeProxyException(-1, "XML post to API server failed: " + e);
		} finally {
			try {
				response = post.getResponseBodyAsString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			post.releaseConnection();
		}

		return response;

	}
	
	private byte[] docToByteArray(Element elem) throws IOException {
        Document doc = new Document(elem);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        XMLOutputter op = new XMLOutputter();
        op.output(doc, os);
        log.info("\t" + op.outputString(elem));
        return os.toByteArray();
    }	
	
	/**
	 * Counts successful logins since construction or the last reset, unboxed from the shared Long.
	 */
	public static long getReconnections(){
		synchronized(BridgeProxyAuthenticationManagerImpl.class){
			return reconnections;
		}
	}

	public static void resetConnectionStats() {
		synchronized(BridgeProxyAuthenticationManagerImpl.class){
			reconnections=0L;
		}
	}

	
}
