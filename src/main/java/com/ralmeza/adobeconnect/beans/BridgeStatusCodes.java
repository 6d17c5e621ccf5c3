/*
 * Names the integer status codes 0 through 11, one constant each with no gaps or repeats, so a
 * bridge status can be compared against a name rather than a bare number. The class holds only
 * these constants and no behaviour.
 */
package com.ralmeza.adobeconnect.beans;

public class BridgeStatusCodes {
	public static final int SSUCCESS									  =		 0 ;
	public static final int SSILENCE 									  =		 1 ;
	public static final int SPROMPTCLEARED 								  =		 2 ;
	public static final int SOUTBOUND_BUSY								  =		 3 ;
	public static final int SOUTBOUND_UNREACHABLE						  =		 4 ;
	public static final int SOUTBOUND_REMOTE_DISCONNECT					  =		 5 ;
	public static final int SOUTBOUND_LOCAL_DISCONNECT					  =		 6 ;
	public static final int SOUTBOUND_LOCAL_CALL_LIMIT					  =		 7 ;
	public static final int SOUTBOUND_NO_ANSWER							  =		 8 ;
	public static final int SOUTBOUND_UNKNOWN							  =		 9 ;
	public static final int SPOSTPONED_DELETION							  =		10 ;
	public static final int STIMEOUT									  =		11 ;

}
