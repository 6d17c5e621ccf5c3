/*
 * Keeps an in-memory registry of conferences and their participants. Conferences are keyed by
 * Connect id, and participants are indexed by id, phone number, bridge id and owning conference.
 * Every read or write of these maps happens under tableMutex, so one call updates all the indexes
 * together. A conference must be added before its participants, because addConference creates the
 * per-conference participant map. removeConference cascades and removes each of its participants
 * from every index.
 */
package com.ralmeza.adobeconnect.conferencestatemanager;

import com.ralmeza.adobeconnect.beans.Conference;
import com.ralmeza.adobeconnect.beans.Participant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConferenceStateManagerImpl {

    /**
     * One lock guards all five maps; nested calls such as addParticipant into
     * addParticipantToConference take it again, which Java monitors allow.
     */
    private Object tableMutex = new Object();

    private HashMap<String,Conference> conferences = new HashMap<String, Conference>();

    private HashMap<String,Participant> participants = new HashMap<String, Participant>();

    /**
     * Phone number to participant; when two participants share a number, the one added last wins
     * in this index.
     */
    private HashMap partsByPhone = new HashMap();

    /**
     * Connect id to a map of participant id to participant, created empty by addConference.
     */
    private HashMap partsByConference = new HashMap();

    //participant by destination id (bridge id)
    private HashMap partsByBridgeId = new HashMap();

    public static Object hostIdDialoutSynchronizer = new Object();
    public static Object dialOutEnabledSynchronizer = new Object();

    public ConferenceStateManagerImpl() {
        super();
    }

    /**
     * Expects addConference to have already run for confId so that its participant map exists; a
     * participant with an id already in that map replaces the old entry.
     */
    public void addParticipantToConference(Participant part, String confId) {
        synchronized(tableMutex) {
            HashMap confParts = (HashMap)partsByConference.get(confId);
            confParts.put(part.getId(), part);
        }
    }

    /**
     * The bridge-id index is filled only when the bridge id is non-null and non-empty, so such
     * participants cannot be found by getParticipantByBridgeId.
     */
    public void addParticipant(Participant part) {
        synchronized(tableMutex) {
            this.participants.put(part.getId(), part);
            this.partsByPhone.put(part.getPhoneNumber(), part);
            if(part.getBridgeId()!=null && part.getBridgeId().length()>0){
                this.partsByBridgeId.put(part.getBridgeId(), part);
            }
            addParticipantToConference(part, part.getConfId());
        }
    }

    public void removeParticipantFromConferenceByConnectId(Participant part, String confId) {
        synchronized(tableMutex) {
            HashMap confParts = (HashMap)partsByConference.get(confId);
            if( confParts != null && part !=null) {
                confParts.remove(part.getId());
            }
        }
    }

    /**
     * Returns null for an unknown id.
     */
    public Conference getConferenceByConnectId(String confId) {
        Conference conf = null;
        synchronized(tableMutex) {
            conf = this.conferences.get(confId);
        }
        return conf;
    }

    /**
     * Linear scan over a HashMap, so if more than one conference has this room id, which one is
     * returned is not defined; returns null when none matches.
     */
    public Conference getConferenceByRoomNumber(String roomNumber) {
        Conference conf = null;
        synchronized(tableMutex) {
            Map.Entry pairs = null;
            for (Iterator i = this.conferences.entrySet().iterator(); i.hasNext();) {
                pairs = (Map.Entry) i.next();
                Conference c = (Conference)pairs.getValue();
                if (c.getRoomId().equals(roomNumber)) {
                    conf = c;
                    break;
                }
            }
        }
        return conf;
    }

    /**
     * A second conference with the same Connect id replaces the first and gives it a new, empty
     * participant map.
     */
    public void addConference(Conference c) {
        synchronized(tableMutex) {
            this.conferences.put(c.getConnectId(), c);
            this.partsByConference.put(c.getConnectId(), new HashMap());
        }
    }

    /**
     * Returns a new array, so callers can iterate it outside the lock; it is empty when the
     * conference has no participant map.
     */
    public Participant[] getParticipants(Conference conf) {
        Participant[] result = new Participant[] {};
        synchronized(tableMutex) {
            HashMap confParts = (HashMap)partsByConference.get(conf.getConnectId());
            if(confParts != null) {
                result = (Participant[])confParts.values().toArray(new Participant[0]);
            }
        }
        return result;
    }

    public Participant getParticipant(String telephonyId) {
        Participant result = null;
        synchronized(tableMutex) {
            result = participants.get(telephonyId);
        }
        return result;
    }

    public Participant getParticipantByPhoneNumber(String number) {
        Participant result = null;
        synchronized(tableMutex) {
            result = (Participant)partsByPhone.get(number);
        }
        return result;
    }

    public Participant getParticipantByBridgeId(String id) {
        Participant result = null;
        synchronized(tableMutex) {
            result = (Participant)partsByBridgeId.get(id);
        }
        return result;
    }

    public void removeConference(Conference conference) {
        // The snapshot is taken first because, once partsByConference loses this conference,
        // getParticipants would return an empty array and the participants would stay in the other
        // indexes.
        Participant[] confParts = getParticipants(conference);
        synchronized(tableMutex) {
            this.conferences.remove(conference.getConnectId());
            this.partsByConference.remove(conference.getConnectId());
        }
        if(confParts != null)
            for(int i=0; i<confParts.length; i++) {
                removeParticipant(confParts[i]);
            }
    }

    public void removeParticipant(Participant part) {
        synchronized(tableMutex) {
            this.participants.remove(part.getId());
            // only this participant's entry goes; another with the same number keeps its own
            this.partsByPhone.remove(part.getPhoneNumber(), part);
            this.partsByBridgeId.remove(part.getBridgeId());
            // When called from removeConference, the conference map is already gone, so this step
            // finds nothing and does nothing.
            removeParticipantFromConferenceByConnectId(part, part.getConfId());
        }
    }

    /**
     * Checks a snapshot of the participants; a host who is not connected does not count.
     */
    public boolean isHostInConf(Conference Conf) {
        Participant[] confParts = getParticipants(Conf);
        for (int i = 0; i < confParts.length; i++) {
            Participant p = confParts[i];
            // user type 1 is the host
            if (p.getUserType() == 1 && p.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the registry's own map rather than a copy, so changes made through it change the
     * registry.
     */
    public HashMap getConferences() {
        return this.conferences;
    }

    /**
     * Null arguments give null; otherwise the first participant in the snapshot with a matching
     * principal id is returned.
     */
    public Participant getParticipantByPrincipalId(Conference conf, String principalId) {
        if (conf == null || principalId == null)
            return null;
        Participant[] parts = getParticipants(conf);
        for(Participant p : parts) {
            if (p.getPrincipalId().equals(principalId)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Registers the new participant through addParticipant, so the conference it belongs to must
     * already be added.
     */
    public Participant newParticipant(Conference conf, String userName, String phoneNumber) {

        Participant p = new Participant(conf, userName, phoneNumber);
        addParticipant(p);

        return p;
    }

    public Participant newParticipant(Conference conf, String id, String firstName,
                    String lastName, String phoneNumber, String principalId,
                    String invokerId) {
        return null;
    }


    /**
     * Returns the ids of the participants who are speaking; an unknown confId gives an empty list.
     */
    public List<String> getSpeakersInConf(String confId) {
        List speakers = new ArrayList();
        Conference conf = null;
        synchronized(tableMutex) {
            conf = this.conferences.get(confId);
        }
        if(conf != null) {
            Participant[] participants = getParticipants(conf);
            synchronized(tableMutex) {
                for (Participant p : participants) {
                    if (p.isSpeaking()) {
                        speakers.add(p.getId());
                    }
                }
            }
        }
        return speakers;
    }

}
