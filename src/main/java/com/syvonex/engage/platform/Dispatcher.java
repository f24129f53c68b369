package com.syvonex.engage.platform;

import java.util.Map;

/**
 * Runs actions off the calling thread and signals their outcome on named channels.
 */
public interface Dispatcher {

    /** Outcome codes sent as the "error_code" extra of a channel notification. */
    enum Result {
        OK(0),
        Failed(1),
        HasErrors(2),
        RequiresInternetConnection(3),
        RequiresWifiConnection(4),
        NetworkOpenConnectionFailed(5),
        NetworkReadResponseFailed(6),
        ServiceResponseEmpty(7),
        ServiceResponseInvalid(8),
        /**
         * Uses the HTTP status itself, 401, not the next number in sequence.
         */
        HttpUnauthorized(401);

        private final int value;

        Result(int value) {
            this.value = value;
        }

        public int toValue() {
            return value;
        }

        /** Codes with no constant of their own, such as a raw HTTP 500, read as Failed. */
        public static Result fromValue(int value) {
            // For example, fromValue(401) gives HttpUnauthorized and fromValue(2) gives HasErrors.
            // Any other code loses its value once mapped.
            for (Result r : values()) {
                if (r.value == value)
                    return r;
            }
            return Failed;
        }
    }

    void post(Action action);

    void post(Action action, Listener listener);

    void notify(String channel);

    void notify(String channel, int errorCode, String errorMessage);

    void notify(String channel, Map<String, String> details);
}
