/*
 * Process-wide list of pending commands, guarded by synchronizing on the list itself. Entries
 * leave it in three ways: matched by type and owner, dropped with their conference, or expired by
 * the sweeper, and only the expired ones reach the timeout handler.
 */
package com.ralmeza.net.messaging;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Static registry of the sent messages still awaiting their outcome, and of the handler told of
 * those that wait too long.
 */
public class SentMessages {

	private static final List<SentMessage> messages = new LinkedList<SentMessage>();

	private static SentMessageTimeout timeOutHandler = null;

	public static void setTimeOutHandler(SentMessageTimeout handler) {
		timeOutHandler = handler;
	}

	/**
	 * Removes every matching entry, not just the first, so repeated sends of one type for the same
	 * owner are all cleared. Logging goes to the logger the caller passes in.
	 */
	public static void removeSentMessage(int type, String ownerId, Logger log) {
		synchronized (messages) {
			for (Iterator<SentMessage> it = messages.iterator(); it.hasNext();) {
				SentMessage m = it.next();
				if (m.getType() == type && m.getOwnerId().equals(ownerId)) {
					log.fine("removing sent message " + type + " of " + ownerId);
					it.remove();
				}
			}
		}
	}

	public static void removePendingMessagesForRoom(String confId) {
		synchronized (messages) {
			// Drops every pending message of one conference without calling the timeout handler.
			messages.removeIf(m -> m.getConfId().equals(confId));
		}
	}

	/**
	 * Takes the messages sent longer ago than the delay out of the registry and hands each to the
	 * time-out handler.
	 */
	static void timeOut(int delaySeconds) {
		List<SentMessage> expired = new ArrayList<SentMessage>();
		// A message expires when it was sent at or before now minus the delay; for example, with a
		// 60-second delay at 120000 ms, a message sent at 60000 ms expires and one sent at 60001
		// ms waits for a later pass.
		long limit = System.currentTimeMillis() - delaySeconds * 1000L;
		synchronized (messages) {
			for (Iterator<SentMessage> it = messages.iterator(); it.hasNext();) {
				SentMessage m = it.next();
				if (m.sentTime <= limit) {
					expired.add(m);
					it.remove();
				}
			}
		}
		// The handler is called after the lock has been released, so it can call back into this
		// class. When no handler is set, expired messages are simply discarded.
		for (SentMessage m : expired) {
			if (timeOutHandler != null) {
				timeOutHandler.OnTimedOut(m);
			}
		}
	}
}
