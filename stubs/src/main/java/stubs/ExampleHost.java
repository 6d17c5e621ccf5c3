/*
 * Stand-in for the conferencing host that loads the adaptor, which can't be had here. It loads
 * the adaptor by name, starts it with the entries of a settings file (default m1config.cfg) and a
 * callback that prints each call it gets on one line, then makes one adaptor call for each typed
 * line and prints its result or its failure.
 */
package stubs;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.ConferenceOption;
import com.adobe.connectpro.telephony.adaptor.TelephonyAdaptor;
import com.adobe.connectpro.telephony.adaptor.TelephonyCallback;
import com.adobe.connectpro.telephony.adaptor.TelephonyUserInfo;
import com.adobe.connectpro.telephony.adaptor.UserOption;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ExampleHost {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(args.length > 0 ? args[0] : "m1config.cfg")) {
            settings.load(in);
        }
        Map<String, String> config = new HashMap<>();
        for (String key : settings.stringPropertyNames()) {
            config.put(key, settings.getProperty(key));
        }
        Set<String> tokens = new HashSet<>();
        TelephonyCallback callback = (TelephonyCallback) Proxy.newProxyInstance(ExampleHost.class.getClassLoader(),
                new Class<?>[] { TelephonyCallback.class }, (proxy, method, a) -> {
                    System.out.println("callback " + method.getName() + " " + Arrays.deepToString(a));
                    return method.getName().equals("isValidTelephonyToken") ? tokens.contains(a[1]) : null;
                });
        TelephonyAdaptor adaptor = (TelephonyAdaptor) Class
                .forName("com.ralmeza.adobeconnect.RalmeZaAdobeConnectAdaptor").getDeclaredConstructor().newInstance();
        adaptor.initAdaptor(callback, config, "example-host");
        System.out.println("adaptor started; type a command, quit to stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            String[] w = line.trim().split("\\s+");
            try {
                Object result = call(adaptor, tokens, w);
                System.out.println(result == null ? "ok" : "result " + result);
            } catch (AdaptorException e) {
                System.out.println("failed " + e.getMessage());
            } catch (Exception e) {
                System.out.println("error " + e);
            }
            if (w[0].equals("quit")) {
                break;
            }
        }
    }

    private static Object call(TelephonyAdaptor adaptor, Set<String> tokens, String[] w) throws Exception {
        switch (w[0]) {
        case "fields":
            return adaptor.getTelephonyFieldInfo();
        case "validate":
            return adaptor.validateTelephonyProfile(profile(w[1], w[2], w.length > 3 ? w[3] : ""));
        case "start":
            String confId = adaptor.initConferenceSession(profile(w[1], w[2], ""));
            adaptor.startConference(confId);
            return confId;
        case "reconnect":
            return adaptor.reconnectConference(profile(w[1], w[2], ""), new ArrayList<>());
        case "info":
            return adaptor.getConferenceInfo(w[1]);
        case "users":
            return adaptor.getUserList(w[1]);
        case "dialout":
            return adaptor.dialOut(w[1], w[2], w.length > 4 && w[4].equals("moderator")
                    ? TelephonyUserInfo.UserType.MODERATOR : TelephonyUserInfo.UserType.PARTICIPANT, w[3], false);
        case "hangup":
            adaptor.hangUp(w[1], w[2]);
            return null;
        case "muteall":
            adaptor.muteAll(w[1]);
            return null;
        case "unmuteall":
            adaptor.unmuteAll(w[1]);
            return null;
        case "confoption":
            adaptor.setConferenceOption(w[1], ConferenceOption.valueOf(w[2]), w[3]);
            return null;
        case "useroption":
            adaptor.setUserOption(w[1], w[2], UserOption.valueOf(w[3]), w[4]);
            return null;
        case "record":
            adaptor.startRecording(w[1], w[2]);
            return null;
        case "stoprecord":
            adaptor.stopRecording(w[1], TelephonyAdaptor.StopRecordingCause.USER_REQUEST);
            return null;
        case "download":
            String[] refs = new String[(w.length - 2) / 2];
            String[] rooms = new String[refs.length];
            for (int i = 0; i < refs.length; i++) {
                refs[i] = w[2 + 2 * i];
                rooms[i] = w[3 + 2 * i];
            }
            return adaptor.addPendingAudioDownload(refs, rooms, w[1]);
        case "breakouts":
            return adaptor.getSubConferenceIds(w[1], Integer.parseInt(w[2]));
        case "move":
            adaptor.moveUserToSubConference(w[1], w[2], w[3]);
            return null;
        case "mainall":
            adaptor.moveAllToMainConference(w[1]);
            return null;
        case "end":
            adaptor.endConference(w[1]);
            return null;
        case "destroy":
            adaptor.destroyConferenceSession(w[1]);
            return null;
        case "token":
            tokens.add(w[1]);
            return null;
        case "quit":
            adaptor.destroyAdaptor();
            return null;
        default:
            return "unknown command " + w[0];
        }
    }

    /** A telephony profile as the host keeps it: room number, host pin, participant code. */
    private static Map<String, String> profile(String room, String hostPin, String participantCode) {
        Map<String, String> profile = new HashMap<>();
        profile.put("x-tel-ralmeza-conference-id", room);
        profile.put("x-tel-ralmeza-host-pin", hostPin);
        profile.put("x-tel-ralmeza-participant-code", participantCode);
        return profile;
    }
}
