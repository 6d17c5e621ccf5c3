package com.ralmeza.adobeconnect.conferencestatemanager;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Static registry of pending state checks shared by every caller. Adding and removing lock on the
 * list itself, and null arguments are ignored, so null is never added.
 */
public class ConfStateChecks {

	private static List<ConfStateCheck> checks = new LinkedList<ConfStateCheck>();

	public static ConfStateCheck[] getList() {
		// toArray copies into a new array, so checks removed during a pass over the result do not
		// change that pass.
		synchronized (checks) {
			return checks.toArray(new ConfStateCheck[0]);
		}
	}

	public static void addCheck(ConfStateCheck check2Add) {
		synchronized (checks) {
			if (check2Add != null) {
				checks.add(check2Add);
			}
		}
	}


	public static void removeCheck(ConfStateCheck check2Remove) {
		synchronized (checks) {
			if (check2Remove != null) {
				checks.remove(check2Remove);
			}
		}
	}
        
        /**
         * Removes the checks of this type and conference whose additional data equals
         * additionalData; with additionalData null, all the checks of this type and conference.
         * Checks of any other type or conference stay.
         * 
         * @param actionType
         * @param room
         * @param additionalData
         */
        public static void removePendingActions(int actionType, String room, Object additionalData) {
                synchronized (checks) {
                        // Removal goes through the iterator so the list can shrink while it is
                        // being walked.
                        Iterator<ConfStateCheck> c = checks.iterator();
                        while(c.hasNext()) {
                            ConfStateCheck csc = c.next();
                            if ( (csc.getActionType() == actionType) && room.equals(csc.getRoom()) ) {
                                if (additionalData == null || additionalData.equals(csc.getAdditionalData())) {
                                    c.remove();
                                }
                            }
                        }
                }
        }

}
