// Stand-in for the SDN controller's API: the status of an admin REST answer.
package com.hp.sdn.misc;

public class ResponseData {

    private final int status;
    private final String statusPhrase;

    public ResponseData(int status, String statusPhrase) {
        this.status = status;
        this.statusPhrase = statusPhrase;
    }

    public int status() {
        return status;
    }

    public String statusPhrase() {
        return statusPhrase;
    }
}
