package com.gartalin.eiq.account;

/**
 * Result of an account call: type 100 is an account result, result 0 is success.
 */
public class AccountResultEvent {
    private int type;
    private int result;

    /**
     * No setters, so an event keeps the type and result it was built with.
     */
    public AccountResultEvent(int type, int result) {
        this.type = type;
        this.result = result;
    }

    public int getType() {
        return type;
    }

    public int getResult() {
        return result;
    }
}
