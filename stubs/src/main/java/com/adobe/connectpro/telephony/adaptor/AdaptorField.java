/* Stand-in for the conferencing host's adaptor API: only what the adaptor uses. */
package com.adobe.connectpro.telephony.adaptor;

public class AdaptorField {

    public enum UIType { HIDDEN, TEXT, URL }

    public enum InMeetingDisplayLevel { NONE, PARTICIPANTS }

    private final String id;
    private String name;
    private boolean required;
    private boolean userDefined;
    private UIType uiType;
    private InMeetingDisplayLevel displayLevel;

    public AdaptorField(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setUserDefined(boolean userDefined) {
        this.userDefined = userDefined;
    }

    public void setUIType(UIType uiType) {
        this.uiType = uiType;
    }

    public void setInMeetingDisplayLevel(InMeetingDisplayLevel displayLevel) {
        this.displayLevel = displayLevel;
    }

    @Override
    public String toString() {
        return id + " " + name + " required=" + required + " userDefined=" + userDefined + " " + uiType + " " + displayLevel;
    }
}
