/*
 * Defines the event names as string constants; fields in an interface are implicitly public static
 * final, so implementing classes and other code share them as constants.
 */
package com.ralmeza.adobeconnect.bridge;

public interface BridgeEvents {

	
	public final String OnActiveSpeaker = "OnActiveSpeaker";
	public final String OnDialOut = "OnDialOut";
	public final String OnInboundCall = "OnInboundCall";
	public final String OnMute = "OnMute";
	public final String OnUnmute = "OnUnmute";

	public final String BridgeAdaptorStartup = "BridgeAdaptorStartup";
	public final String OnStartConference = "OnStartConference";
	public final String OnStartRecording = "OnStartRecording";
	
	public final String StatusRequestResp = "StatusRequestResp";

	public final String BridgeAdaptorShutdown = "BridgeAdaptorShutdown";
	public final String OnEndConference = "OnEndConference";
	public final String OnStopRecording = "OnStopRecording";
	

	public final String OnHangUp = "OnHangUp";
	
	/**
	 * Unlike its neighbours, whose values match their field names, this constant maps to a
	 * different lowercase string, so compare against the constant and not its name.
	 */
	public final String UnRecognizedCommand = "unrecognized_user_cmd";
	public final String OnParticipantLocationChanged = "OnParticipantLocationChanged";
	
}
