package com.ralmeza.adobeconnect.bridge;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.ConferenceOption;
import com.adobe.connectpro.telephony.adaptor.UserOption;
import com.ralmeza.adobeconnect.RalmeZaAdobeConnectAdaptor;
import com.ralmeza.adobeconnect.beans.AccessNumberType;
import com.ralmeza.adobeconnect.beans.Conference;
import com.ralmeza.adobeconnect.beans.Participant;
import com.ralmeza.adobeconnect.conferencestatemanager.ConferenceStateManagerImpl;
import com.ralmeza.api.service.Status;
import com.ralmeza.logging.SimpleLog;
import com.ralmeza.net.messaging.XMLAudioMessage;
import com.ralmeza.net.messaging.XMLControlMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This class extends and implements the Bridge proxy interface. It provides a
 * proxy layer to communicate with the RalmeZa Connect API server Relies on
 * the BridgeProxyAuthenticationManager to authenticate the client with the API
 * server and then uses that authentication token to perform various operations
 * on the API server.
 */
public class BridgeProxyImpl implements BridgeProxy {

	/**
	 * Http client for connecting to the API server
	 */
	private HttpClient httpClient = null;
	/**
	 * HTTP CONNECTION MANAGER
	 */
	MultiThreadedHttpConnectionManager connectionManager = null;
	/**
	 * This is the id given to clients by the API server. The API server treats
	 * the connect adaptor as a platform specific client with the unique id
	 * below
	 */
	private static String CONNECT_APP_ID = "M1_Connect_Telephony_Adaptor";
	/**
	 * Connect adaptor stores the address of the API server to which it should
	 * connect
	 */
	private static String API_Server = "";
	/**
	 * store the stage of authentication we are at
	 */
	private int authentication_stage = 0;
	/**
	 * the token that we got back from the authentication process
	 */
	private static String security_token;
	/**
	 * Receives the messages pushed by the API server once the connection has
	 * been opened.
	 */
	private BridgeProxyEventPump eventSink = null;
	/**
	 * This is the name of the Service to which we must subscribe to in order to
	 * be hooked into the event system on the server.
	 */
	private String Events_Service_Endpoint = "";
	/**
	 * This is the name of the Service to which we must send messages, and from
	 * which we must receive Authentication messages.
	 */
	private static String Authentication_service_endpoint = "";
	/**
	 * This is the name of the Service to which we must send messages, and from
	 * which we must receive audio messages.
	 */
	private String Audio_service_endpoint = "";
	/**
	 * Key to authenticate communication between server and client.
	 */
	private static String Key = "";
	/**
	 * authentication manager
	 */
	private static BridgeProxyAuthenticationManagerImpl authenticator = null;
	/**
	 * this stores the user name given to us by the connect adaptor to use when
	 * authenticating with the API server
	 */
	private static String API_Server_Login = "";
	/**
	 * this stores the password given to us by the connect adaptor to use when
	 * authenticating with the API server
	 */
	private static String API_Server_Password = "";
	/**
	 * Logger for this class.
	 */
	private static Logger log = SimpleLog.getLog();
	/**
	 * RalmeZa Connect adaptor
	 */
	private static RalmeZaAdobeConnectAdaptor listener = null;
	/**
	 * conference option string for talker notifications
	 */
	public static final String OPT_TALKER_NOTIFY = "talkerNotify";
	/**
	 * this string can be used to set the microphone levels to high normal or
	 * low
	 */
	public static final String OPT_MIC_LEVEL = "miclev";
	/**
	 * this string can be sent as am option to a conference or participant to
	 * mute or unmute the client
	 */
	public static final String OPT_MUTE = "mute";
	/**
	 * this string can be sent as and option to a conference or participant to
	 * put that participant or conference on hold.
	 */
	public static final String OPT_HOLD = "hold";
	/**
	 * Unlike the other endpoints, the control endpoint is fixed and not read from configuration.
	 */
	private static final String Control_service_endpoint = "control";

	public void start() throws Exception {
		log.info("bridge proxy - start");
		/*
		 * create a threaded http connection so when we create the client we do
		 * not hang around waiting for control to be given back
		 */
		connectionManager = new MultiThreadedHttpConnectionManager();
		httpClient = new HttpClient(connectionManager);
		/*
		 * create the authentication manager on this client
		 */
		authenticator = new BridgeProxyAuthenticationManagerImpl(httpClient);
		// A failed authentication is only logged. start still builds the event pump and reads
		// whatever token the authenticator holds.
		try {
			/*
			 * each time we re-connect plug in the details from the config file
			 */
			authenticate();
		} catch (BridgeProxyException e) {
			log.config("authentication failed" + e.getMessage());
		}
		// Each call to the static authenticate() takes the new token, which every later request
		// sends; this keeps the one held even when authentication failed.
		this.security_token = authenticator.getToken();
		// configure() must run first, because the pump address is built from API_Server and the
		// events endpoint; srv and events give srv/events.
		eventSink = new BridgeProxyEventPump(API_Server + "/"
				+ this.Events_Service_Endpoint, httpClient);
		/*
		 * register the listener
		 */
		eventSink.setConnectAdaptor(listener);

		/*
		 * start the pump which receives asynchronous messages from the API
		 * server
		 */
		eventSink.startPump();

		/*
		 * register for events from the server, these events will be sent via
		 * the background thread...we can only register after the pump has
		 * actually started
		 */
		eventSink.Register("recording:*");
	}

	/**
	 * several operations require us to authenticate with the backend server
	 * this makes life a little easier
	 */
	public static void authenticate() throws BridgeProxyException {
		try {
			/*
			 * authenticate with the API server configured for the connect
			 * integration
			 */
			authenticate_with_api_server(API_Server,
					Authentication_service_endpoint, API_Server_Login,
					API_Server_Password, Key);
			security_token = authenticator.getToken();

		} catch (BridgeProxyException e) {
			log.config("authentication failed" + e.getMessage());
			throw e;
		}

	}

	public void stop() throws Exception {
		log.info("Bridgeproxy - stop");
		/*
		 * stop the event pump
		 */
		eventSink.stopPump();
		authenticator.Disconnect(API_Server + "/"
				+ this.Authentication_service_endpoint, API_Server_Login);
		// The pump, which was handed httpClient, is stopped before the connection manager behind
		// that client is shut down.
		connectionManager.shutdown();

	}

	/**
	 * 
	 * create a bridge proxy - used to establish connections with other servers
	 * <br>
	 * Does not actually create any connections just creates the bridge proxy.
	 * it is up to clients to call configure(), start() and stop()
	 * 
	 */
	public BridgeProxyImpl(RalmeZaAdobeConnectAdaptor listener) {
		// listener is static, so constructing another instance replaces it for every instance.
		BridgeProxyImpl.listener = listener;
	}

	@Override
	protected void finalize() {
		/*
		 * stop the event pump
		 */
		eventSink.stopPump();
	}

	/**
	 * authenticates a client with the API server<br>
	 * The server returns an authentication token that uniquely identifYs the
	 * connection
	 * 
	 * @param Login
	 *            - unique name allocated by administrator for accessing the API
	 *            server
	 * @param Password
	 *            - password allocated by administrator for accessing the API
	 *            server
	 * @throws BridgeProxyException
	 */
	public static void authenticate_with_api_server(String api_server,
			String api_auth_endpoint, String Login, String Password, String Key)
			throws BridgeProxyException {

		log.info("authenticate_with_api_server");
		// The endpoint is joined with a single slash, so srv and auth give srv/auth. A configured
		// server ending in a slash would give a double slash.
		String URL = api_server + '/' + api_auth_endpoint;

		/*
		 * make the authentication call to the connector
		 */

		try {
			authenticator.connectv2(URL, CONNECT_APP_ID, Login, Password, Key);
		} catch (Exception e1) {
			log.log(Level.INFO, "error authenticating", e1);
			// Every failure, whatever its cause, is reported with status 1 and the original
			// message appended.
			throw new BridgeProxyException(1,
					"authentication failed\r\n" + e1.getMessage());
		}

	}

	/**
	 * this method will pass the config file information to the bridge proxy the
	 * proxy will then use this information in all of its communication with the
	 * RalmeZa API server. <br/>
	 * This is an implementation method and as such not defined in the Interface
	 * class <br/>
	 * 
	 * @param config
	 *            - contents of the RalmeZa config file
	 * @throws Exception
	 *             -
	 */
	public void configure(Properties config) throws Exception {
		API_Server = config.getProperty("m1.connect.telephony.api_server", "");
		Events_Service_Endpoint = config.getProperty(
				"m1.connect.telephony.events_service_endpoint", "");
		Authentication_service_endpoint = config.getProperty(
				"m1.connect.telephony.authentication_service_endpoint", "");
		API_Server_Login = config.getProperty(
				"m1.connect.telephony.api_server.login", "");
		{
			// the local host address is appended to the login
			String hostAddress = "";
			try {
				InetAddress addr = InetAddress.getLocalHost();
				hostAddress = addr.getHostAddress();

			} catch (Exception e) {
			}
			// The login sent is the configured name plus @ and the local host address; adaptor
			// becomes adaptor@ followed by that address. If the lookup fails, the login ends in a
			// bare @.
			API_Server_Login = API_Server_Login + "@" + hostAddress;
		}
		API_Server_Password = config.getProperty(
				"m1.connect.telephony.api_server.password", "");
		Audio_service_endpoint = config.getProperty(
				"m1.connect.telephony.audio_service_endpoint", "");
		// getProperty with a default never returns null, so only the empty case matters. An empty
		// key is replaced by a random UUID held only in memory, so each run without a configured
		// key presents a different key.
		Key = config.getProperty("m1.connect.telephony.api_server.key", "");
		if (Key == null) {
			storeAndGenerateNewKey(config);
		} else if (Key.equals("")) {
			storeAndGenerateNewKey(config);
		}
	}

	private void storeAndGenerateNewKey(Properties config)
			throws FileNotFoundException {
		Key = generateNewKey();
	}

	/**
	 * return a new key based on a UUID
	 * 
	 * @return
	 */
	private String generateNewKey() {
		return UUID.randomUUID().toString();
	}

	@Override
	public void dialOut(Participant part) throws BridgeProxyException {
		log.info("Bridge proxy - dialOut");
		/*
		 * create the message to send to the API server
		 */
		XMLAudioMessage msg = new XMLAudioMessage(BridgeProxyCommands.DIAL_OUT);
		msg.addCommandParameter("room", part
				.getRoomNumber());
		msg.addCommandParameter("phone_number",
				part.getPhoneNumber());
		msg.addCommandParameter("private_id", part.getId());
		msg.addCommandParameter("name", part.getUserName());
		msg.addCommandParameter("muted",
				Boolean.toString(part.isMuted()));
		msg.addCommandParameter("role",
				Integer.toString(part.getUserType()));
		String response = sendXML2APIServer(msg.getRoot(), API_Server + "/"
				+ this.Audio_service_endpoint, security_token);

		XMLAudioMessage xmlResponse = new XMLAudioMessage(response);

		// Only a negative status is treated as failure; zero and positive statuses return
		// normally.
		if (xmlResponse.getResponseStatus() < 0) {
			throw new BridgeProxyException(xmlResponse.getResponseStatus(),
					response);
		}
	}

	@Override
	public void endConference(Conference conference) throws BridgeProxyException {
		// The conference is removed from the state manager only after the bridge accepts the end
		// request. A failure leaves it in place.
		log.info("Bridge proxy - endConference");
		/*
		 * create the message to send to the API server
		 */
		XMLAudioMessage msg = new XMLAudioMessage(BridgeProxyCommands.END_CONFERENCE);
		msg.addCommandParameter("room", conference
				.getRoomId());
		String response = sendXML2APIServer(msg.getRoot(), API_Server + "/"
				+ this.Audio_service_endpoint, security_token);
		XMLAudioMessage xmlResponse = new XMLAudioMessage(response);
		if (xmlResponse.getResponseStatus() < 0) {
			throw new BridgeProxyException(xmlResponse.getResponseStatus(),
					response);
		}
		/*
		 * make sure it has been removed from our state manager
		 */
		listener.getStateManager().removeConference(conference);
	}

	@Override
	public void hangUp(Participant part) throws BridgeProxyException {
		log.info("Bridge proxy - hangUp");
		/*
		 * create the message to send to the API server
		 */
		XMLAudioMessage msg = new XMLAudioMessage(BridgeProxyCommands.HANG_UP);
		// The bridge identifies the call by its bridge id, not by the adaptor's own participant
		// id.
		msg.addCommandParameter("participant_id", part
				.getBridgeId());
		msg.addCommandParameter("room", part
				.getRoomNumber());
		String response = sendXML2APIServer(msg.getRoot(), API_Server + "/"
				+ this.Audio_service_endpoint, security_token);
		XMLAudioMessage xmlResponse = new XMLAudioMessage(response);
		if (xmlResponse.getResponseStatus() < 0) {
			throw new BridgeProxyException(xmlResponse.getResponseStatus(),
					response);
		}
	}

	public void setOption(Conference conf, ConferenceOption option, String value)
			throws BridgeProxyException {
		log.info("Bridge proxy - setOption conf");
		/*
		 * create the message to send to the API server
		 */
		XMLAudioMessage msg = null;
		// Options are compared by their toString() text. The value must be exactly true, case
		// included, to switch the option on; anything else, such as TRUE, switches it off.
		if (option.toString().equals(ConferenceOption.TALKER_NOTIFY.toString())) {
			if (value.equals("true")) {
				msg = new XMLAudioMessage(BridgeProxyCommands.ENABLE_TALKER_NOTIFY);
			} else {
				msg = new XMLAudioMessage(BridgeProxyCommands.DISABLE_TALKER_NOTIFY);
			}
			msg.addCommandParameter("room", conf
					.getRoomId());
		} else if (option.toString().equals(ConferenceOption.MUTE.toString())) {
			if (value.equals("true")) {
				// Conference mute and unmute use the same message types as muteAll and unMuteAll.
				msg = new XMLAudioMessage(BridgeProxyCommands.MUTE_ALL);
				msg.addCommandParameter("room", conf
						.getRoomId());
			} else {
				msg = new XMLAudioMessage(BridgeProxyCommands.UN_MUTE_ALL);
				msg.addCommandParameter("room", conf
						.getRoomId());
			}
		} else {
			log.info("setOption - conference option " + option.toString()
					+ " not handled, ignoring ");
			return;
		}

		// The response is not checked, so a refused option change returns normally.
		sendXML2APIServer(msg.getRoot(), API_Server + "/"
				+ this.Audio_service_endpoint, security_token);

	}

	public void setOption(Participant part, UserOption option, String value)
			throws BridgeProxyException {
		List<XMLAudioMessage> messages = new LinkedList<XMLAudioMessage>();
		log.info("Bridge proxy - setOption part");
		/*
		 * operation?
		 */
		if (option.name().equalsIgnoreCase(UserOption.MUTE.toString())) {
			// Unlike the conference version, values are compared ignoring case, so TRUE and true
			// both switch the option on.
			if (value.equalsIgnoreCase("true")) {
				messages.add(new XMLAudioMessage(BridgeProxyCommands.MUTE_PARTICIPANT));
			} else {
				messages.add(new XMLAudioMessage(BridgeProxyCommands.UN_MUTE_PARTICIPANT));
			}
		} else if (option.name().equalsIgnoreCase(UserOption.HOLD.toString())) {
			if (value.equalsIgnoreCase("true")) {
				messages.add(new XMLAudioMessage(BridgeProxyCommands.HOLD_PARTICIPANT));
			} else {
				messages.add(new XMLAudioMessage(BridgeProxyCommands.UN_HOLD_PARTICIPANT));
			}
		} else if (option.toString().equalsIgnoreCase(
				UserOption.MIC_LEVEL.toString())) {
			XMLAudioMessage msg = new XMLAudioMessage(BridgeProxyCommands.SET_VOLUME);
			if (value.equalsIgnoreCase("high")) {
				msg.addCommandParameter("level", "high");
			} else if (value.equalsIgnoreCase("low")) {
				msg.addCommandParameter("level", "low");
			} else if (value.equalsIgnoreCase("normal")) {
				// normal is sent to the bridge as medium. A value other than high, low or normal
				// sends the message with no level parameter.
				msg.addCommandParameter("level", "medium");
			}
			messages.add(msg);
		} else {
			log.info("Bridge proxy - setOption part - un recognized option "
					+ option.toString());
			return;
		}
		// Room and bridge id are added to each message after its type-specific parameters.
		// Responses are not checked.
		for (XMLAudioMessage msg : messages) {
			/*
			 * add the part id room number etc
			 */
			msg.addCommandParameter("room", part
					.getRoomNumber());
			msg.addCommandParameter("participant_id", part
					.getBridgeId());
			sendXML2APIServer(msg.getRoot(), API_Server + "/"
					+ this.Audio_service_endpoint, security_token);
		}
	}

	@Override
	public Conference startConference(String roomId, String hostPin,
			String connectId) throws BridgeProxyException {
		// The conference is marked active and added to the state manager only after the bridge
		// accepts the start request.
		log.info("Bridge proxy - startConference");
		/*
		 * start to receive room events before the conference is started
		 */
		startReceivingRoomEvents(roomId);
		/*
		 * create the message to send to the API server
		 */
		XMLAudioMessage msg = new XMLAudioMessage(BridgeProxyCommands.START_CONFERENCE);
		msg.addCommandParameter("room", roomId);
		msg.addCommandParameter("host_pin", hostPin);
		/*
		 * create a conference
		 */
		Conference conf = new Conference(roomId, hostPin);
		/*
		 * add the connect id so we can find the conf at a later date
		 */
		conf.setConnectId(connectId);
		String result = sendXML2APIServer(msg.getRoot(), API_Server + "/"
				+ this.Audio_service_endpoint, security_token);
		XMLAudioMessage resMes = new XMLAudioMessage(result);
		int status = resMes.getResponseStatus();
		// Only status 0 counts as success here, while most other commands fail only on a negative
		// status. On failure the conference is not added to the state manager, and the room's
		// events stop unless another conference of the state manager runs in it.
		if (status != 0) {
			log.info("start conference failed. Bridge returned " + status);
			if (listener.getStateManager().getConferenceByRoomNumber(roomId) == null) {
				stopReceivingRoomEvents(roomId);
			}
			throw new BridgeProxyException(status, "");
		}
		/*
		 * conference was OK add it to the state manager
		 */
		conf.setActive(true);
		listener.getStateManager().addConference(conf);
		return conf;
	}

	@Override
	public void startRecording(Conference conf, String recording_ref)
			throws BridgeProxyException {
		log.info("Bridge proxy - startRecording");
		/*
		 * create the message to send to the API server
		 */
		XMLAudioMessage msg = new XMLAudioMessage(BridgeProxyCommands.START_RECORDING);
		msg.addCommandParameter("room", conf.getRoomId());
		msg.addCommandParameter("name", recording_ref);
		String response = sendXML2APIServer(msg.getRoot(), API_Server + "/"
				+ this.Audio_service_endpoint, security_token);
		XMLAudioMessage xmlResponse = new XMLAudioMessage(response);
		if (xmlResponse.getResponseStatus() < 0) {
			throw new BridgeProxyException(xmlResponse.getResponseStatus(),
					response);
		}
	}

	@Override
	public void stopRecording(Conference conf) throws BridgeProxyException {
		log.info("Bridge proxy - stopRecording");
		/*
		 * create the message to send to the API server
		 */
		XMLAudioMessage msg = new XMLAudioMessage(BridgeProxyCommands.STOP_RECORDING);
		msg.addCommandParameter("room", conf.getRoomId());
		String response = sendXML2APIServer(msg.getRoot(), API_Server + "/"
				+ this.Audio_service_endpoint, security_token);
		XMLAudioMessage xmlResponse = new XMLAudioMessage(response);
		if (xmlResponse.getResponseStatus() < 0) {
			throw new BridgeProxyException(xmlResponse.getResponseStatus(),
					response);
		}
	}

	@Override
	public void validateRoomInfo(String roomNo, String did, String hostPin,
			String entryCode) throws InterruptedException,
			BridgeProxyException, BridgeInfoValidationException {
		log.info("Bridge proxy - validateRoomInfo");
		/*
		 * now send the roominfo
		 */
		XMLAudioMessage msg;

		try {
			/*
			 * check that entry code and did details are correct
			 */
			/*
			 * first fix any empty fields
			 */
			if (roomNo == null) {
				// Null fields become empty strings, so every parameter is still present in the
				// message.
				roomNo = "";
			}
			if (did == null) {
				did = "";
			}
			if (hostPin == null) {
				hostPin = "";
			}
			if (entryCode == null) {
				entryCode = "";
			}
			msg = new XMLAudioMessage(BridgeProxyCommands.VALIDATE_ROOM_INFO);
			msg.addCommandParameter("room", roomNo);
			msg.addCommandParameter("did_number", did);
			msg.addCommandParameter("host_pin", hostPin);
			msg.addCommandParameter("security_code",
					entryCode);
			String response = sendXML2APIServer(msg.getRoot(), API_Server + "/"
					+ this.Audio_service_endpoint, security_token);
			XMLAudioMessage validationResponse = new XMLAudioMessage(response);
			log.info(response);
			// A reply that is not the API's XML answers nothing, so it fails like a failed post.
			if (validationResponse.getRoot().getChild("api_response") == null) {
				throw new BridgeProxyException(-1, "unreadable validation reply: " + response);
			}
			/*
			 * was response correct ?
			 */
			if (validationResponse.getResponseStatus() != 0) {
				/*
				 * throw an exception to prevent the conference from starting
				 */
				BridgeInfoValidationException err = new BridgeInfoValidationException(
						"Invalid data for room specified.");
				// Each flag adds its own reason code: room 16, DID 17, host pin 18, entry code 19.
				// One response can carry several reasons, or none if the status is non-zero and no
				// flag is set.
				if (validationResponse.hasInvalidRoomNumber()) {
					err
							.addReason(16);
					log.info("invalid room number");
				}
				if (validationResponse.hasInvalidHostPin()) {
					err.addReason(18);
					log.info("invalid pin");
				}
				if (validationResponse.hasInvalidDIDNumber()) {
					log.info("invalid DID");
					err.addReason(17);
				}
				if (validationResponse.hasInvalidEntryPin()) {
					log.info("invalid entry code");
					err
							.addReason(19);
				}
				throw err;
			} else {
				log.info("info supplied was correct");

			}
		} catch (BridgeInfoValidationException | BridgeProxyException e) {
			/*
			 * pass it up for thr caller to deal with
			 */
			throw e;
		} catch (Exception e) {

			// Any other exception is logged and passed up as a failure, never as valid room info.
			log.log(Level.INFO, "recieved an exception", e);
			throw new BridgeProxyException(-1, "validation failed: " + e);
		}

	}

	public void startReceivingRoomEvents(String room) {
		// The topic must match the one removed in stopReceivingRoomEvents; room 3370710 gives
		// audio:3370710.
		eventSink.Register("audio:" + room);
	}

	/**
	 * call this to register for global control events
	 */
	public void registerForControlEvents(String id)
			throws BridgeProxyException {
		XMLControlMessage msg = new XMLControlMessage(BridgeProxyCommands.REGISTER_FOR_CONTROL_COMMANDS);
		msg.addCommandParameter("id", id);
		// A failed registration, including a non-zero status, is logged and passed up.
		try {
			String response = sendXML2APIServer(msg.getRoot(), API_Server
					+ "/" + Control_service_endpoint, security_token);
			/*
			 * now create a message from the response
			 */
			XMLControlMessage return_msg = new XMLControlMessage(response);
			int status = return_msg.getResponseStatus();
			if (status != 0) {
				throw new BridgeProxyException(status, "");
			}

		} catch (BridgeProxyException e) {
			log
					.warning("registerForControlEvents - tried to register for control commands but an exception occured");
			throw e;
		}

	}

	public void unRegisterForControlevents() {

	}

	public void stopReceivingRoomEvents(String room) {
		/*
		 * take the room from our list of rooms we are receiving events on
		 */
		eventSink.Unregister("audio:" + room);
	}

	/**
	 * This is a utility to send XML messages to the api server
	 * 
	 * @param root
	 * @return the response from the server
	 * @throws BridgeProxyException
	 */
	public String sendXML2APIServer(Element root, String strURL,
			String security_token) throws BridgeProxyException {

		// the token is kept out of the logged address
		String logURL = strURL;
		// The token is appended only after logURL has been copied, so the logged address never
		// carries it. With a null token the request goes out with no query string at all.
		if (security_token != null) {
			strURL += "?token=" + security_token;
		}
		PostMethod post = new PostMethod(strURL);
		String response = "";
		try {
			log.info("posting xml to " + logURL);

			XMLOutputter op = new XMLOutputter();
			// create a string output
			Format fmt = Format.getPrettyFormat();
			fmt.setEncoding("UTF-8");
			op.setFormat(fmt);
			// output as a string
			String content = op.outputString(root);
			log.config("posting content " + content);

			post.setRequestBody(content);
			// The header declares UTF-8 to match the encoding set on the output format above.
			post.setRequestHeader("Content-type",
					"application/xml; charset=UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Only HTTP 200 counts as success. Any other code is thrown as the exception status,
			// so a 500 gives status 500. A post that fails, HttpException included, is thrown with
			// status -1.
			int result = httpClient.executeMethod(post);
			if (result != 200) {
				throw new BridgeProxyException(result,
						"XML post to API server failed");
			}
		} catch (IOException e) {
			throw new BridgeProxyException(-1, "XML post to API server failed: " + e);
		} finally {
			try {
				// The body is read even when the status check has thrown, but that exception still
				// propagates after this block.
				response = post.getResponseBodyAsString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Releasing in finally returns the connection to the shared multi-threaded pool on
			// every path, including a non-200 status. Without it, later posts through the same
			// client can block waiting for a free connection.
			post.releaseConnection();
		}

		return response;
	}

	@Override
	public void end_subconferences(Conference conf) throws BridgeProxyException {
		log.info("Bridge proxy - end_subconferences");
		/*
		 * create the message to send to the API server
		 */
		XMLAudioMessage msg = new XMLAudioMessage(BridgeProxyCommands.END_SUBCONFERENCE_MODE);
		msg.addCommandParameter("room", conf.getRoomId());
		String response = sendXML2APIServer(msg.getRoot(), API_Server + "/"
				+ this.Audio_service_endpoint, security_token);
		XMLAudioMessage xmlResponse = new XMLAudioMessage(response);
		if (xmlResponse.getResponseStatus() < 0) {
			throw new BridgeProxyException(xmlResponse.getResponseStatus(),
					response);
		}
	}

	@Override
	public void move_participant_to_location(Conference conf, String location,
			Participant part) throws BridgeProxyException {
		log.info("Bridge proxy - move_participant_to_location");
		/*
		 * create the message to send to the API server
		 */
		XMLAudioMessage msg = new XMLAudioMessage(BridgeProxyCommands.MOVE_PARTICIPANT_TO_SUBCONF);
		msg.addCommandParameter("room", conf.getRoomId());
		/*
		 * the main conference is sub conference 0
		 */
		if (location.equals("main")) {
			// Only the exact lowercase main is mapped. Any other location is sent as given, so 3
			// stays 3, and a null location throws.
			location = "0";
		}
		msg.addCommandParameter("subconference", location);
		msg.addCommandParameter("participant_id", part
				.getBridgeId());
		String response = sendXML2APIServer(msg.getRoot(), API_Server + "/"
				+ this.Audio_service_endpoint, security_token);
		XMLAudioMessage xmlResponse = new XMLAudioMessage(response);
		if (xmlResponse.getResponseStatus() < 0) {
			throw new BridgeProxyException(xmlResponse.getResponseStatus(),
					response);
		}

	}

	@Override
	public void start_sub_conferences(Conference conf, String mode)
			throws BridgeProxyException {
		log.info("Bridge proxy - start_sub_conferences");
		/*
		 * create the message to send to the API server
		 */
		XMLAudioMessage msg = new XMLAudioMessage(BridgeProxyCommands.START_SUB_CONFERENCES);
		msg.addCommandParameter("room", conf.getRoomId());
		msg.addCommandParameter("mode", "admin");
		String response = sendXML2APIServer(msg.getRoot(), API_Server + "/"
				+ this.Audio_service_endpoint, security_token);
		XMLAudioMessage xmlResponse = new XMLAudioMessage(response);
		if (xmlResponse.getResponseStatus() < 0) {
			throw new BridgeProxyException(xmlResponse.getResponseStatus(),
					response);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralmeza.adobeconnect.bridge.BridgeProxy#getParticipantList(
	 * java .lang.String)
	 */
	@Override
	public List<Participant> getParticipantList(String roomNo) throws Exception {
		log.info("Bridge proxy - getParticipantList");
		ArrayList al = new ArrayList();
		XMLAudioMessage msg;
		try {
			if (roomNo == null) {
				roomNo = "";
			}
			msg = new XMLAudioMessage(BridgeProxyCommands.GET_PARTICIPANT_LIST);
			msg.addCommandParameter("room", roomNo);
			String response = sendXML2APIServer(msg.getRoot(), API_Server + "/"
					+ this.Audio_service_endpoint, security_token);
			XMLAudioMessage participantListResponse = new XMLAudioMessage(
					response);
			log.info(response);
			/*
			 * was response correct ?
			 */
			if (participantListResponse.getResponseStatus() != 0) {
				throw new BridgeProxyException(participantListResponse
						.getResponseStatus(), response);
			} else {
				/*
				 * put the participant list into an arraylist
				 */
				List l = participantListResponse.getParticipantList();
				Conference conf = listener.getStateManager()
						.getConferenceByRoomNumber(roomNo);

				for (int i = 0; i < l.size(); i++) {
					Element el = (Element) l.get(i);
					// Each entry must carry call_state, holding, muted and is_host children. If
					// any is missing, the resulting exception ends the whole call and no partial
					// list is returned.
					String call_state = el
							.getChildText("call_state");
					/*
					 * do not add participants that are not connected
					 */
					if (call_state.equals("connected")) {
						String pId = el
								.getAttributeValue("participant_id");
						String pNumber = el
								.getChildText("dial_in_number");
						String muted = el
								.getChildText("muted");
						String onHold = el
								.getChildText("holding");
						String name = el.getChildText("name");
						String isHost = el
								.getChildText("is_host");
						String telephonyId = "";
						try {
							telephonyId = el
									.getChildText("private_id");
						} catch (Exception e) {
						}
						Participant p = new Participant();
						p.setBridgeId(pId);
						if (onHold.equalsIgnoreCase("true")) {
							p.setHold(true);
						} else {
							p.setHold(false);
						}
						if (muted.equalsIgnoreCase("true")) {
							p.setMuted(true);
						} else {
							p.setMuted(false);
						}
						p.setUserName(name);
						p.setPhoneNumber(pNumber);
						p.setConfId(conf);
						p.setRoomNumber(roomNo);
						// A host is stored as user type 1 and everyone else as 0; dialOut sends
						// this number as the role.
						if (isHost.equalsIgnoreCase("true")) {
							p.setUserType(1);
						} else {
							p
									.setUserType(0);
						}
						p.setConnected(true);
						// use the telephony id as the participant id when one is set
						if (telephonyId != null && !telephonyId.isEmpty()
								&& !telephonyId.equalsIgnoreCase("")) {
							p.setId(telephonyId);
						}

						al.add(p);
					}
				}
			}
		} catch (Exception e) {

			log.log(Level.INFO, "recieved an exception", e);
			throw e;
		}

		return al;
	}

	@SuppressWarnings("unused")
	private byte[] docToByteArray(Element elem) throws IOException {
		Document doc = new Document(elem);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		XMLOutputter op = new XMLOutputter();
		op.output(doc, os);
		log.info(op.outputString(elem));
		return os.toByteArray();
	}

	/**
	 * main for testing the client send proxy
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		Properties config = new Properties();
		Conference conf = null;
		String tempRoomNo;

		String configFileName = "m1config.cfg";
		File configFile = new File(configFileName);
		String roomNumber = "\u00e2\u2022\u0178\u00e2\u2022\u2122555-555-0100\u00e2\u2022\u0178\u00e2\u2022\u2122";
		tempRoomNo = "";

		// Only the ASCII digits 0 to 9 are kept, so (555) 0100 would give 5550100.
		for (int i = 0; i < roomNumber.length(); i++) {
			char c = roomNumber.charAt(i);
			if (c >= '0' && c <= '9') {
				tempRoomNo = tempRoomNo + c;
			}
		}

		try (FileInputStream configIn = new FileInputStream(configFile)) {
			config.load(configIn);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		/*
		 * we only need create an instance of the bridgeproxy in order to
		 * test
		 */
		RalmeZaAdobeConnectAdaptor ca = new RalmeZaAdobeConnectAdaptor();
		// The state manager is initialised only when none exists yet.
		if (RalmeZaAdobeConnectAdaptor.getStateManager() == null) {
			try {
				ca.initAdaptor(null, null, "");
			} catch (AdaptorException e) {
				e.printStackTrace();
			}
			RalmeZaAdobeConnectAdaptor
					.setStateManager(new ConferenceStateManagerImpl());
		}
		BridgeProxyImpl bridge = new BridgeProxyImpl(ca);
		try {

			bridge.configure(config);
			log = SimpleLog.getLog();
			bridge.start();
			ca.setBridge(bridge);

			Participant part;
			String recording_ref;

			// The conference must exist in the state manager before a participant can be created
			// for it below.
			conf = bridge.startConference("3370710", "000000", "");
			try {
				ca
						.onStartConference(0, conf.getConnectId(), conf
								.getRoomId(), false);
			} catch (Exception e) {

			}
			part = listener.getStateManager().newParticipant(conf,
					"sample caller", "1234567890");
			part.setUserType(1);
			bridge.dialOut(part);
			/* receive confirmation of dialout status change */
			Thread.sleep(3000);
			// The pause before this gives the bridge time to report the dialout's state change.
			bridge.getDialoutStatus(conf, new String[] { part.getId() });
			/*
			 * test the update participant status
			 */
			part = bridge.updateParticipantStatus(part);

			bridge.sendDTMFCommand(conf.getRoomId(), part.getBridgeId(),
					"MUTE_ALL");
			bridge.sendDTMFCommand(conf.getRoomId(), part.getBridgeId(),
					"UNMUTE_ALL");

			bridge.start_sub_conferences(conf, null);

			bridge.move_participant_to_location(conf, "15", part);
			bridge.refreshSpeakerList(conf.getRoomId());
			bridge.getParticipantList("3370710");
			/*
			 * start the recording of the room
			 */
			recording_ref = Long.toHexString(System.currentTimeMillis())
					+ ".mp3";
			// The reference is the current time in milliseconds as hex plus .mp3, so 1000 ms would
			// give 3e8.mp3.
			bridge.startRecording(conf, recording_ref);
			Thread.sleep(3000);
			/*
			 * the recording may still be in progress when its url is
			 * requested
			 */
			try {
				// Three seconds after starting, the recording is expected to be still active, so
				// the in-progress exception is handled as a normal outcome.
				bridge.getRecordingFTPURL(conf.getRoomId(), recording_ref);

			} catch (RecordingInProgressException rip) {
				log.info("recording for room " + conf.getRoomId()
						+ " is in progress");
			}
			/*
			 * now stop the recording
			 */
			bridge.stopRecording(conf);
			/*
			 * move the participant through each of the sub conferences
			 */
			bridge.move_participant_to_location(conf, "1", part);
			Thread.sleep(3000);
			bridge.move_participant_to_location(conf, "2", part);
			Thread.sleep(3000);
			bridge.move_participant_to_location(conf, "3", part);
			Thread.sleep(3000);
			bridge.move_participant_to_location(conf, "4", part);
			Thread.sleep(3000);
			bridge.move_participant_to_location(conf, "5", part);
			Thread.sleep(3000);
			bridge.move_participant_to_location(conf, "6", part);
			Thread.sleep(3000);
			bridge.move_participant_to_location(conf, "7", part);
			Thread.sleep(3000);
			bridge.move_participant_to_location(conf, "8", part);
			Thread.sleep(3000);
			bridge.moveAllToMainConf(conf, listener.getStateManager()
					.getParticipants(conf));
			Thread.sleep(3000);
			bridge.setOption(part, "mute", "true");
			Thread.sleep(3000);
			bridge.setOption(part, "mute", "false");
			Thread.sleep(3000);
			bridge.hangUp(part);
			Thread.sleep(3000);
			bridge.endConference(conf);
			Thread.sleep(3000);
			bridge.stop();
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}

	}

	private void sendDTMFCommand(String roomId, String pId, String cmd)
			throws BridgeProxyException {
		XMLAudioMessage msg = new XMLAudioMessage(BridgeProxyCommands.SEND_DTMF_COMMAND);
		msg.addCommandParameter("room", roomId);
		msg.addCommandParameter("participant_id", pId);
		msg.addCommandParameter("command", cmd);

		try {
			String response = sendXML2APIServer(msg.getRoot(), API_Server + "/"
					+ this.Audio_service_endpoint, security_token);
			log.info(response);

		} catch (BridgeProxyException e) {
			throw e;
		}
	}

	private void closeRoomViaControlChannel(String string) {

	}

	@Override
	public void decreaseVolume(String roomNo, String participantId)
			throws BridgeProxyException {
		log.info("Bridge proxy - decreaseVolume");
		// Volume changes are sent only while the authentication manager reports authenticated; the
		// other commands here post without this check.
		if (BridgeProxyAuthenticationManagerImpl.isAuthenticated() == true) {
			XMLAudioMessage msg = new XMLAudioMessage(BridgeProxyCommands.DECREASE_VOLUME);
			msg.addCommandParameter("room", roomNo);
			msg.addCommandParameter("participant_id",
					participantId);
			sendXML2APIServer(msg.getRoot(), API_Server + "/"
					+ this.Audio_service_endpoint, security_token);
		} else {
			log
					.warning("Bridge proxy - decreaseVolume - not sending message "
							+ "because we are not authenticated with the backend server");

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralmeza.adobeconnect.bridge.BridgeProxy#increaseVolume(java
	 * .lang.String, java.lang.String)
	 */
	@Override
	public void increaseVolume(String roomNo, String participantId)
			throws BridgeProxyException {
		log.info("Bridge proxy - increaseVolume");
		if (BridgeProxyAuthenticationManagerImpl.isAuthenticated() == true) {
			XMLAudioMessage msg = new XMLAudioMessage(BridgeProxyCommands.INCREASE_VOLUME);
			msg.addCommandParameter("room", roomNo);
			msg.addCommandParameter("participant_id",
					participantId);
			sendXML2APIServer(msg.getRoot(), API_Server + "/"
					+ this.Audio_service_endpoint, security_token);
		} else {
			log
					.warning("Bridge proxy - increaseVolume - not sending message "
							+ "because we are not authenticated with the backend server");

		}

	}

	public void moveAllToMainConf(Conference conf, Participant[] participants) {
		/*
		 * move all of the participants back to the main conference
		 */
		for (int i = 0; i < participants.length; i++) {
			// A failure for one participant is logged and the loop moves on to the next.
			try {
				move_participant_to_location(conf, "main", participants[i]);
			} catch (BridgeProxyException e) {
				log.config("could not move participant "
						+ participants[i].getId()
						+ " back to the main conference. " + e.getMessage());
			}
		}

	}

	public String getRecordingFTPURL(String room, String ref)
			throws RecordingNotFoundException, RecordingInProgressException,
			Exception {
		log.info("Bridge proxy - getRecordingFTPURL, room = " + room + "ref="
				+ ref);
		String ftpURL = null;

		XMLAudioMessage msg = new XMLAudioMessage(BridgeProxyCommands.GET_RECORDING_STATUS);
		msg.addCommandParameter("room", room);
		msg.addCommandParameter("recording_id", ref);

		String response = sendXML2APIServer(msg.getRoot(), API_Server + "/"
				+ this.Audio_service_endpoint, security_token);
		msg = new XMLAudioMessage(response);
		String status = msg.getRecordingStatusFromRecordingStatusResponse();
		// completed returns the MP3 address and active means still recording. error and cancelled
		// both mean not found, and any other status, or none, is a plain Exception. All
		// comparisons ignore case.
		if (status != null) {
			if (status.equalsIgnoreCase("completed")) {
				return msg.getMp3URLFromRecordingStatusResponse();
			} else if (status.equalsIgnoreCase("active")) {
				throw new RecordingInProgressException();
			} else if (status.equalsIgnoreCase("error")) {
				throw new RecordingNotFoundException(ref);
			} else if (status
					.equalsIgnoreCase("cancelled")) {
				throw new RecordingNotFoundException(ref);
			} else {
				throw new Exception("unknown status ");
			}
		} else {
			throw new Exception(
					"no status parameter in recording_status response");
		}

	}

	/**
	 * retrieve control messages relating to the server
	 * 
	 * @return
	 * @throws Exception
	 */
	public String getControlMessages(String id) throws Exception {
		// make the control request
		XMLControlMessage msg = new XMLControlMessage(BridgeProxyCommands.GET_CONTROL_COMMANDS);
		msg.addCommandParameter("id", id);
		try {
			String response = sendXML2APIServer(msg.getRoot(), API_Server + "/"
					+ this.Control_service_endpoint, security_token);
			log.info("getControlMessages returned " + response);
			return response;
		} catch (BridgeProxyException e) {
			// Only the message survives this conversion; the status code of the original exception
			// is dropped.
			throw new Exception(e.getMessage());
		}

	}

	public void muteAll(String room) throws Exception {
		XMLAudioMessage msg = new XMLAudioMessage(BridgeProxyCommands.MUTE_ALL);
		msg.addCommandParameter("room", room);
		try {
			String response = sendXML2APIServer(msg.getRoot(), API_Server + "/"
					+ this.Audio_service_endpoint, security_token);
			log.info("mute all returned " + response);
		} catch (BridgeProxyException e) {
			throw new Exception(e.getMessage());
		}

	}

	public void sendConfigFileContents(String configContents,
			String telephonySettingsContents, String telephonyCapabilitiesContents)
			throws Exception {
		XMLControlMessage msg = new XMLControlMessage(BridgeProxyCommands.PUT_CONFIG_FILE_CONTENTS);
		// The key sent is the one configure() settled on, which may be a UUID generated for this
		// run.
		msg.addCommandParameter("server_key", Key);
		msg.addCommandParameter("telephony_settings", telephonySettingsContents);
		msg.addCommandParameter("telephony_capabilities", telephonyCapabilitiesContents);
		msg.addCommandParameter("m1_config", configContents);
		try {
			String response = sendXML2APIServer(msg.getRoot(), API_Server + "/"
					+ this.Control_service_endpoint, security_token);
			log.info("getControlMessages returned " + response);
		} catch (BridgeProxyException e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Empty until configure() runs; after it, never empty.
	 */
	public static String getKey() {
		return Key;
	}

	public List<AccessNumberType> getAccessNumbers(String roomNumber)
			throws Exception {
		List accessNumbers = new ArrayList();
		XMLAudioMessage msg = new XMLAudioMessage(BridgeProxyCommands.GET_ACCESS_NUMBERS);
		msg.addCommandParameter("room", roomNumber);
		try {
			String response = sendXML2APIServer(msg.getRoot(), API_Server + "/"
					+ this.Audio_service_endpoint, security_token);
			log.info("getControlMessages returned " + response);
			/*
			 * now we have a response from the server we want to read through
			 * hte elements list and pull out all the access numbers.
			 */
			XMLAudioMessage accessNumberListResponse = new XMLAudioMessage(
					response);
			// The response status is not checked. Each listed element becomes one access number,
			// and a missing attribute is passed on as null.
			List l = accessNumberListResponse.getAccessNumberList();
			for (int i = 0; i < l.size(); i++) {
				Element el = (Element) l.get(i);
				String accessNumber = el
						.getAttributeValue("number");
				String location = el
						.getAttributeValue("location");
				String type = el.getAttributeValue("type");
				String language = el
						.getAttributeValue("language");
				/*
				 * now create an instance of the access number type and add to
				 * the list
				 */
				AccessNumberType an = new AccessNumberType(location, type,
						accessNumber, language);
				accessNumbers.add(an);
			}
			return accessNumbers;
		} catch (BridgeProxyException e) {
			throw new Exception(e.getMessage());
		}

	}

	public boolean determineIfDialoutAllowedForRoom(String room)
			throws Exception {
		/*
		 * first get the current conference state
		 */

		XMLAudioMessage msg = new XMLAudioMessage(BridgeProxyCommands.GET_CONFERENCE_STATE);
		msg.addCommandParameter("room", room);
		
			String response = sendXML2APIServer(msg.getRoot(), API_Server + "/"
					+ this.Audio_service_endpoint, security_token);
					log.info("get conference state returned " + response);
			XMLAudioMessage confState = new XMLAudioMessage(response);
			// Any status other than success throws instead of returning false.
			if (confState.getResponseStatus() == Status.SUCCESS.intValue()) {
				return confState.isOutDialEnabledOnConferenceState();

			} else {
				throw new BridgeProxyException(confState.getResponseStatus(), "");
			}

	}

	public Map<Participant, String> getDialoutStatus(Conference conf,
			String[] privateIds) throws BridgeProxyException {

		Map dialOutsStatusForRoom = new HashMap();
		boolean participantStatusInResponse = false;
		String room = conf.getRoomId();

		XMLAudioMessage msg = new XMLAudioMessage(BridgeProxyCommands.GET_DIAL_OUT_STATUS);
		msg.addCommandParameter("room", room);

		for (String pId : privateIds) {
			// One dialout element is added per private id, each carrying that id as an attribute.
			msg.addElementAttribute("dialout", "private_id", pId);
		}
		String response = sendXML2APIServer(msg.getRoot(), API_Server + "/"
				+ this.Audio_service_endpoint, security_token);
		log.info("getDialoutStatus returned" + response);
		XMLAudioMessage dialoutStatus = new XMLAudioMessage(response);
		if (dialoutStatus.getResponseStatus() == 0) {
			Element dialoutStatusElement = dialoutStatus.getRoot().getChild("api_response")
					.getChild("dialout_status");
			// The response is used only when it names the requested room; otherwise an empty map
			// is returned.
			if (dialoutStatusElement.getAttribute("room").getValue().equals(room)) {
				List<Element> dialouts = dialoutStatusElement.getChildren();
				for (String privateId : privateIds) {
					participantStatusInResponse = false;
					// Ids that do not appear in the response get no entry in the map.
					Participant p = listener.getStateManager().getParticipant(
							privateId);
					for (Element e : dialouts) {
						if (e.getAttributeValue("private_id").equals(privateId)) {
							participantStatusInResponse = true;
							// FAILED is reported as failed and any other status but CONNECTED as
							// ringing. The key is null when the state manager does not know the
							// id, which HashMap accepts.
							if (e.getAttributeValue("status").equals(
									"CONNECTED")) {
								if (p != null) {

									// The bridge id is stored before the host check, which reads
									// it back for the conference.
									p.setBridgeId(e
											.getAttributeValue("participant_id"));
									if (e.getAttributeValue("role").equals(
											"HOST")) {
										conf.setAudioHostId(p.getBridgeId());
									}
									try {
										// parseBoolean never throws. Any value other than true,
										// ignoring case, gives false, and so does a missing
										// attribute.
										Boolean muted = Boolean
												.parseBoolean(e
														.getAttributeValue("muted"));
										p.setMuted(muted);
									} catch (Exception ex) {
									} // invalid value, leave the muted state unchanged

									p.setConnected(true);
									dialOutsStatusForRoom.put(p, "connected");
								}
							} else {
								dialOutsStatusForRoom.put(p, e.getAttributeValue("status")
										.equals("FAILED") ? "failed" : "ringing");
							}
						}
					}
				}
			}
		}
		return dialOutsStatusForRoom;
	}

	public Participant updateParticipantStatus(Participant part)
			throws Exception {
		XMLAudioMessage msg = new XMLAudioMessage(BridgeProxyCommands.GET_PARTICIPANT_STATUS);
		msg.addCommandParameter("room", part
				.getRoomNumber());
		msg.addCommandParameter("participant_id", part
				.getBridgeId());
		String response = sendXML2APIServer(msg.getRoot(), API_Server + "/"
				+ this.Audio_service_endpoint, security_token);
		log.info("get participant state returned " + response);
		XMLAudioMessage pState = new XMLAudioMessage(response);
		// The constructor result is never null, so only a zero status leads to an update. Any
		// other status returns the participant unchanged.
		if (pState != null) {
			if (pState.getResponseStatus() == 0) {
				// A zero status requires api_response, participant_state, muted and holding to be
				// present; a missing element throws.
				Boolean muted = Boolean.parseBoolean(pState.getRoot()
						.getChild("api_response").getChild("participant_state")
						.getChild("muted").getText());
				part.setMuted(muted);
				Boolean hold = Boolean.parseBoolean(pState.getRoot()
						.getChild("api_response").getChild("participant_state")
						.getChild("holding").getText());
				part.setHold(hold);
				return part;

			}
		}
		log
				.info("not updating participant state because response from server was invalid");
		return part;
	}

	public void setPrivateId(Participant part, String room) {
		XMLAudioMessage msg = new XMLAudioMessage(BridgeProxyCommands.SET_PRIVATE_ID);
		// Here audio_id carries the bridge id and participant_id carries the adaptor's own id. The
		// other commands use participant_id for the bridge id.
		msg.addCommandParameter("audio_id", part
				.getBridgeId());
		msg.addCommandParameter("participant_id", part
				.getId());
		msg.addCommandParameter("room", room);
		try {
			String response = sendXML2APIServer(msg.getRoot(), API_Server + "/"
					+ this.Audio_service_endpoint, security_token);
			log.info("get participant state returned " + response);
		} catch (BridgeProxyException e) {
			log.info("setPrivateId threw an exception");
			e.printStackTrace();
		}

	}

	public void unMuteAll(String roomId) throws Exception {

		XMLAudioMessage msg = new XMLAudioMessage(BridgeProxyCommands.UN_MUTE_ALL);

		msg.addCommandParameter("room", roomId);

		try {
			String response = sendXML2APIServer(msg.getRoot(), API_Server + "/"
					+ this.Audio_service_endpoint, security_token);
			log.info("mute all returned " + response);
		} catch (BridgeProxyException e) {
			throw new Exception(e.getMessage());
		}

	}

	@Override
	public void setOption(Conference conf, String option, String value)
			throws BridgeProxyException {

	}

	@Override
	public void setOption(Participant part, String option, String value)
			throws BridgeProxyException {
		setOption(part, UserOption.valueOf(option.toUpperCase()), value);
	}

	public Conference getConferenceState(String roomNumber) throws Exception {
		XMLAudioMessage msg = new XMLAudioMessage(BridgeProxyCommands.GET_CONFERENCE_STATE);
		msg.addCommandParameter("room", roomNumber);
		try {
			String response = sendXML2APIServer(msg.getRoot(), API_Server + "/"
					+ this.Audio_service_endpoint, security_token);
			XMLAudioMessage cState = new XMLAudioMessage(response);
			log.info("GET_CONFERENCE_STATE all returned " + response);
			return cState.toConference();
		} catch (BridgeProxyException e) {
			throw new Exception(e.getMessage());
		}
	}

	public void refreshSpeakerList(String roomId) throws Exception {
		XMLAudioMessage msg = new XMLAudioMessage(BridgeProxyCommands.REFRESH_SPEAKER_LIST);
		msg.addCommandParameter("room", roomId);
		try {
			String response = sendXML2APIServer(msg.getRoot(), API_Server + "/"
					+ this.Audio_service_endpoint, security_token);
			log.info("refresh_speaker_list returned " + response);
		} catch (BridgeProxyException e) {
			throw new Exception(e.getMessage());
		}
	}
}
