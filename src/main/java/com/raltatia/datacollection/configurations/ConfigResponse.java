/*
 * Wraps a numeric status code and maps a config id to a success or error state.
 */
package com.raltatia.datacollection.configurations;

public class ConfigResponse {

    public int statusCode;

    public enum State {
        SUCCESS,
        ERROR
    };

    public ConfigResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Looks only at the id and ignores statusCode: 1 maps to SUCCESS, while 0 or -999 maps to
     * ERROR.
     */
    public State toState(long configId) {
        return configId > 0 ? State.SUCCESS : State.ERROR;
    }

    public boolean isSuccess() {
        return statusCode == 1;
    }

}
