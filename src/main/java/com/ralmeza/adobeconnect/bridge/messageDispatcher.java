/*
 * Consumes the queue that the event pump fills and turns each XML event into calls on
 * BridgeProxyEvents, updating participant state in ConferenceStateManagerImpl along the way. Both
 * setDispatcher and setStateManager must be called before the timer first runs, because dispatch
 * uses both without a null check. Each run loops until the queue is empty, so a single run may
 * handle many events or none.
 */
package com.ralmeza.adobeconnect.bridge;

import com.ralmeza.adobeconnect.RalmeZaAdobeConnectAdaptor;
import com.ralmeza.adobeconnect.beans.Conference;
import com.ralmeza.adobeconnect.beans.Participant;
import com.ralmeza.adobeconnect.conferencestatemanager.ConferenceStateManagerImpl;
import com.ralmeza.logging.SimpleLog;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.jdom.Element;

/**
 * Timer task that drains BridgeProxyEventPump.eventList and hands each event to the adaptor by
 * its BridgeEvents name. An event whose room has no conference in the state manager, or whose
 * participant is unknown, is logged and dropped; an exception from one event is logged and the
 * next goes on.
 */
public class messageDispatcher extends TimerTask {

	private static Logger log = SimpleLog.getLog();

	private BridgeProxyEvents dispatcher = null;

	private ConferenceStateManagerImpl stateManager = null;

	public messageDispatcher(HttpClient httpClient) {
	}

	public void setDispatcher(BridgeProxyEvents dispatcher) {
		this.dispatcher = dispatcher;
	}

	public void setStateManager(ConferenceStateManagerImpl stateManager) {
		this.stateManager = stateManager;
	}

	@Override
	public void run() {
		Element event;
		// poll returns null once the queue is empty, which ends this run. Events that the pump
		// queues before that point are handled in the same run.
		while ((event = BridgeProxyEventPump.eventList.poll()) != null) {
			// Each event gets its own try block. A failing event, such as one whose status is not
			// a number so parseInt throws, is logged at INFO and the loop carries on with the next
			// one.
			try {
				dispatch(event);
			} catch (Exception e) {
				log.log(Level.INFO, "exception dispatching event " + event.getAttributeValue("name"), e);
			}
		}
	}

	/**
	 * The event's attributes carry its data; where that is a name (the caller's, the
	 * recording's), it is a child element, the attribute name being the event's own.
	 */
	private void dispatch(Element event) {
		String name = event.getAttributeValue("name");
		String room = event.getAttributeValue("room");
		log.info("dispatching event " + name + " for room " + room);
		// Adaptor startup, adaptor shutdown and status replies carry no conference work, so they
		// return before the room lookup and need no room attribute.
		if (name.equals(BridgeEvents.BridgeAdaptorStartup) || name.equals(BridgeEvents.BridgeAdaptorShutdown)
				|| name.equals(BridgeEvents.StatusRequestResp)) {
			return;
		}
		// Every other kind of event needs a conference that the state manager knows for this room.
		Conference conf = stateManager.getConferenceByRoomNumber(room);
		if (conf == null) {
			log.info("no conference for room " + room + ", event " + name + " dropped");
			return;
		}
		String status = event.getAttributeValue("status");
		// A missing status counts as 0; for example, status="-3" gives -3.
		int statusCode = status == null ? 0 : Integer.parseInt(status);
		String bridgeId = event.getAttributeValue("participant_id");
		// Looked up once for all the cases below. It is null when the event has no participant_id
		// or the id is unknown; the inbound-call and dial-out cases use their own participant
		// instead.
		Participant p = bridgeId == null ? null : stateManager.getParticipantByBridgeId(bridgeId);
		switch (name) {
		case BridgeEvents.OnStartConference:
			dispatcher.onStartConference(statusCode, conf);
			break;
		case BridgeEvents.OnEndConference:
			dispatcher.onEndConference(statusCode, conf);
			break;
		case BridgeEvents.OnStartRecording:
			dispatcher.onStartRecording(statusCode, conf, event.getChildText("name"));
			break;
		case BridgeEvents.OnStopRecording:
			dispatcher.onStopRecording(statusCode, conf);
			break;
		case BridgeEvents.OnActiveSpeaker:
			String speakers = event.getAttributeValue("speakers", "");
			dispatcher.onActiveSpeaker(room, speakers.isEmpty() ? new String[0] : speakers.split(","));
			break;
		case BridgeEvents.OnInboundCall:
			// An inbound caller is new, so a participant is created for it (fresh UUID, the
			// conference's connect id). It is given the bridge id, marked connected and registered
			// before the callback, so that later events carrying the same participant_id will find
			// it.
			p = new Participant(conf, event.getChildText("name"), event.getAttributeValue("dial_in_number"));
			p.setBridgeId(bridgeId);
			p.setConnected(true);
			stateManager.addParticipant(p);
			// Always reports status 0, whatever status the event carried.
			dispatcher.onInboundCall(0, p);
			break;
		case BridgeEvents.OnDialOut:
			// When the adaptor is not using the events loop for dial-out, this event is ignored
			// here.
			if (!RalmeZaAdobeConnectAdaptor.isUsingEventsLoopForDialout()) {
				break;
			}
			// A dial-out event names the participant by private_id, the adaptor's own id; the
			// participant_id in the same event then becomes that participant's bridge id.
			Participant dialled = stateManager.getParticipant(event.getAttributeValue("private_id"));
			if (known(dialled, event)) {
				dialled.setBridgeId(bridgeId);
				// A missing muted attribute parses as false.
				dialled.setMuted(Boolean.parseBoolean(event.getAttributeValue("muted")));
				// Only status 0 marks the caller connected, but a failed dial-out still reaches
				// onDialOut with its status.
				if (statusCode == 0) {
					dialled.setConnected(true);
				}
				dispatcher.onDialOut(statusCode, dialled);
			}
			break;
		case BridgeEvents.OnMute:
		case BridgeEvents.OnUnmute:
			boolean muted = name.equals(BridgeEvents.OnMute);
			// Without a participant_id, mute and unmute apply to the whole room; for example,
			// OnMute with no participant_id calls OnMuteAll(room).
			if (bridgeId == null) {
				if (muted) {
					dispatcher.OnMuteAll(room);
				} else {
					dispatcher.OnUnMuteAll(room);
				}
			} else if (known(p, event)) {
				// The stored flag is updated before the callback, so the receiver already sees the
				// new state.
				p.setMuted(muted);
				dispatcher.onParticipantOption(0, p, RalmeZaAdobeConnectAdaptor.OPT_MUTE);
			}
			break;
		case BridgeEvents.OnHangUp:
			// A hang-up is only reported here; the participant is neither removed nor marked
			// disconnected in this method.
			if (known(p, event)) {
				dispatcher.onHangUp(0, p);
			}
			break;
		case BridgeEvents.OnParticipantLocationChanged:
			if (known(p, event)) {
				dispatcher.OnParticipantLocationChange(p, conf, event.getAttributeValue("location"));
			}
			break;
		// An unrecognised command from a known caller is passed on as an audio synch, with the
		// command attribute as the token.
		case BridgeEvents.UnRecognizedCommand:
			if (known(p, event)) {
				dispatcher.onAudioSynch(p, conf, event.getAttributeValue("command"));
			}
			break;
		default:
			log.info("unknown event " + name + " dropped");
		}
	}

	/**
	 * Every event about a single participant passes through here: a null p is logged as a drop and
	 * stops that event.
	 */
	private boolean known(Participant p, Element event) {
		if (p == null) {
			log.info("unknown participant, event " + event.getAttributeValue("name") + " dropped");
		}
		return p != null;
	}
}
