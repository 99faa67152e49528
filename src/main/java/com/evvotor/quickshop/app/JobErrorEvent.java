package com.evvotor.quickshop.app;

/** Posted when a job fails. Code -1 marks the service as unavailable. */
public class JobErrorEvent {

    private static final int CODE_UNAVAILABLE = -1;

    private final int code;
    private final String messages;

    public JobErrorEvent() {
        this(0, null);
    }

    public JobErrorEvent(int code) {
        this(code, null);
    }

    public JobErrorEvent(String messages) {
        this(0, messages);
    }

    private JobErrorEvent(int code, String messages) {
        this.code = code;
        this.messages = messages;
    }

    /** Never null; empty when the job gave no message. */
    public String getMessages() {
        return messages != null ? messages : "";
    }

    public boolean isUnavailable() {
        return code == CODE_UNAVAILABLE;
    }
}
