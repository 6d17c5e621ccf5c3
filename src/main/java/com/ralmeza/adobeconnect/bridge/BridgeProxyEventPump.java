/*
 * Polls an XML-over-HTTP API server for bridge events and queues each returned event element for
 * dispatch. The constructor builds two timers, a messageLoop task that is given this pump, and a
 * messageDispatcher task that is given the HTTP client. setConnectAdaptor then wires the
 * dispatcher to the adaptor and its state manager, and startPump runs the loop task every second
 * and the dispatcher every 100 ms. GetEvents fetches the raw event XML, and parseEvents appends
 * each event element to the static eventList queue.
 */
package com.ralmeza.adobeconnect.bridge;

import com.ralmeza.adobeconnect.RalmeZaAdobeConnectAdaptor;
import com.ralmeza.adobeconnect.beans.Conference;
import com.ralmeza.api.service.Status;
import com.ralmeza.logging.SimpleLog;
import com.ralmeza.net.messaging.XMLEventMessages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class BridgeProxyEventPump {

	    
		/**
		 * Static and replaced by each constructor, so every reader sees the queue of the most
		 * recently built pump. ConcurrentLinkedQueue lets several threads add and remove items
		 * without extra locking.
		 */
		public  static ConcurrentLinkedQueue<Element> eventList=null; 
		boolean messageLoopRunFlag=false;
		private String URL="";
		
		
	    Timer pumpTimer = null;  	    	    
	    Timer dispatchTimer = null;  	    	    
	    messageLoop messagePump = null;
	    messageDispatcher dispatcher = null;

	    RalmeZaAdobeConnectAdaptor connectAdaptor = null; 
	    
	    
		private Logger log = SimpleLog.getLog();
		private HttpClient httpClient = null;
	    
		
		public void setConnectAdaptor(RalmeZaAdobeConnectAdaptor connectAdaptor) {
			this.connectAdaptor = connectAdaptor;
			
			// Depends on the constructor having already created the dispatcher.
			dispatcher.setDispatcher(connectAdaptor);
			dispatcher.setStateManager(RalmeZaAdobeConnectAdaptor.getStateManager());
		}
		
		public BridgeProxyEventPump(String URL, HttpClient mclient){
			httpClient=mclient;
			eventList = new 
				ConcurrentLinkedQueue<Element>(); 
			this.URL=URL;
		    pumpTimer = new Timer();  	    	    
		    dispatchTimer = new Timer();  	    	    
		    messagePump = new messageLoop();
		    messagePump.setPump(this);
				    
		    dispatcher = new messageDispatcher(mclient);

		}

		/**
		 * Asks the server for events from the given source, such as the audio:<roomId> form that
		 * GetEvents uses. Failures are logged at CONFIG level and swallowed, so the caller gets no
		 * sign that registration failed.
		 */
		public void Register(String source){
			log.info("resigtering for events "+ source);
			
			XMLEventMessages msg=null;
			try {
				msg = new XMLEventMessages(
											1,
											source);
				
				sendXML2APIServer(msg.getRoot());
				
			}catch(Exception e){
				log.log(Level.CONFIG,"register, exception parsing server response",e);
			}
			
		}

		public void Unregister(String source){
			log.info("Unregister "+source);
			
			XMLEventMessages msg=null;
			try {
				msg = new XMLEventMessages(
											4,
											source);
				sendXML2APIServer(msg.getRoot());
			}catch(Exception e){
				log.log(Level.CONFIG,"unregister exception",e);
			}
		}
		
		/**
		 * Returns the raw XML when the server reports success. It returns an empty string for any
		 * other status or for a body that won't parse, and after a token expiry it returns once
		 * the reconnect loop ends. Other failures are logged, and whatever response text was read
		 * so far is returned.
		 */
		public String GetEvents(){
			
			log.info("Get events");
			
			XMLEventMessages msg=null;
			String response="";
			SAXBuilder saxBuilder = newSAXBuilder();
			Document doc = null;
			Element root = null;
			Element  api_response = null;
			
			try {
					msg = new XMLEventMessages(2, "");
			}catch(Exception e){
				log.log(Level.INFO,"get events exception when parsing event message",e);
			}

			try {

				try {
					response = sendXML2APIServer(msg.getRoot());
				} catch (BridgeProxyException e) {
					// A 403 reason here leads to the same reconnect path as a 403 status inside
					// the response body.
					if(e.getReason() == 403){
						throw new TokenExpiredConnection();
					}
					else
						throw e;
				}
				
				log.config(response);
				try{
					doc = 
					saxBuilder.build(
								new StringReader(response));
				}catch(Exception e){
					log.log(Level.CONFIG,"get events exception when parsing get events response",e);
					return "";
				}
				
				root = doc.getRootElement();
	
				api_response = root.getChild("api_response");
				int status=api_response.getAttribute("status").getIntValue();
				
				if(status==Status.SUCCESS.intValue())
					return response;
				
				if (status == 403)
					throw new TokenExpiredConnection();
				
				log.config("client event service returning status code "+status);
				
				return "";
			}
			catch(TokenExpiredConnection e){
				log.log(Level.INFO,"ape server returned non zero status therefore re-connecting and asking for new token",e);
				
				int reconnectionTries=0;
				// Has no attempt limit and blocks the calling thread until the shared flag reports
				// authenticated. The sleep also runs after a successful attempt, so success on the
				// first try still waits 5 s. The counter starts at 0, which makes the 11th attempt
				// the first to wait 10 s.
				do{
				
					try  {
						BridgeProxyImpl.authenticate();
						// the new session registers again for the running conferences' rooms
						Iterator it = RalmeZaAdobeConnectAdaptor.getStateManager().getConferences().values().iterator();
						while(it.hasNext()){
							Conference c = (Conference) it.next();
							Register("audio:" + c.getRoomId());
						}
						
						
						response = sendXML2APIServer(msg.getRoot());
					}catch(Exception ae){
						log.log(Level.INFO,"reconnection failed...retrying connection" ,ae);
					}
					try{
						
						if(reconnectionTries<10)
							Thread.sleep(5000);//retry every 5 seconds for the first 10 attempts
						else if(reconnectionTries<100)
							Thread.sleep(10000);//retry every 10 seconds up to the 100th attempt
						else
							Thread.sleep(15000);//retry every 15 seconds after that
						
							
					}catch(InterruptedException interrupted){
						log.log(Level.CONFIG,"thread interupted",interrupted);
					}
					
					reconnectionTries++;
				}while(!BridgeProxyAuthenticationManagerImpl.isAuthenticated());
				
				return  response;
			}catch(Exception e){
				log.warning("exception occured in get events loop, connection may be down " + e);

			}
			
			return response;
		}
		
		/**
		 * Ignores null or empty input and any body that fails to parse. It walks root,
		 * api_response, events and their event children in turn, so if any level is missing
		 * nothing is queued.
		 */
		public void parseEvents(String EventsXML){
			if (EventsXML==null) return;
			if (EventsXML.isEmpty()) return;
			
				log.info(EventsXML);
			SAXBuilder     saxBuilder = newSAXBuilder();
			Document          doc = null;
			Element          root = null;
			Element  api_response = null;
			Element        events = null;
			List        <Element> events_list = null;
			
			try{
				doc = 
				  saxBuilder.build(
						    new StringReader(EventsXML));
			}catch(Exception e){
				log.info("execption parsing returned xml from get_events  " + e);
				return;
			}
			
			if(doc!=null){
				root = doc.getRootElement();
			
			if(root!=null){
				api_response = root.getChild("api_response");
				
				if(api_response!=null){
					
					events = api_response.getChild("events");
					
					if(events!=null){
						events_list = events.getChildren("event");
						
						if(events_list!=null){
							try{
								eventList.addAll(events_list);// eventList needs to be threadsafe
							}catch(Exception e){
								return;
							}
						}						
						
					}
					
				
				}
				
			}
			
			}	
			
		}

		/**
		 * Each parse gets a fresh builder with external general entities, external parameter
		 * entities and external DTD loading turned off, so the server's XML is read without
		 * fetching outside resources.
		 */
		private SAXBuilder newSAXBuilder(){
			SAXBuilder saxBuilder = new SAXBuilder();
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return saxBuilder;
		}

		public void startPump(){
			log.info("startPump");
	     	// java.util.Timer throws IllegalStateException when a task is scheduled twice or its
	     	// timer has been cancelled, so startPump works once per pump and never after stopPump.
	     	pumpTimer.schedule(messagePump, 0, 
	    		     1000);
	     	
	     	
	     	dispatchTimer.schedule(dispatcher, 0,
					 100); //dispatch every 100ms


		}

		public void stopPump(){
			log.info("stopPump");
			// Cancelling stops future runs but lets a task that is already running finish.
			pumpTimer.cancel();
			dispatchTimer.cancel();
		}


		/**
		 * The token is read from the shared static state; without one the request goes to the
		 * address alone. A non-200 status throws BridgeProxyException carrying the status, which
		 * GetEvents checks for 403.
		 */
		public String sendXML2APIServer(Element root) 
		throws Exception{
			
			
			String strURL = URL;
			if(BridgeProxyAuthenticationManagerImpl.getToken() != null){
				strURL += "?token=" + BridgeProxyAuthenticationManagerImpl.getToken();
			}
			
			PostMethod post = new PostMethod(strURL);

			String response="";
			try {
				XMLOutputter op = new XMLOutputter();
				post.setRequestBody(op.outputString(root));
				post.setRequestHeader("Content-type",
						"application/xml; charset=ISO-8859-1");
			} catch (Exception e) {
				throw e;
			}

			
			int result;
			try {
				// Set on the shared client before each post: up to 60000 ms to connect and 60000
				// ms waiting for data.
				httpClient.setConnectionTimeout(60000);
				httpClient.setTimeout(60000);
				
				result = httpClient.executeMethod(post);
				
				if (result != 200)
					throw new BridgeProxyException(result, "XML post to API server failed");

				
			} catch (Exception e) {
				throw e;
			}
			finally {
				try {
					// Runs whether or not the post succeeded, so the connection is always
					// released; the body is returned only for status 200.
					response = post.getResponseBodyAsString();
				} catch (Exception e) {
					log.log(Level.INFO,"error sending command to server",e);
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
        log.info(op.outputString(elem));
        return os.toByteArray();
    }


}
