package com.fensatia.sdk.internal;

/**
 * Represents a defined SDK return code.
 */
public final class StatusCode {

    private static int stateH;
    private static int stateG;

    /**
     * The OK status code.
     */
    public static final StatusCode OK;

    /**
     * The service disabled status code.
     */
    public static final StatusCode SERVICE_DISABLED;

    /**
     * The permissions required status code.
     */
    public static final StatusCode PERMISSIONS_REQUIRED;

    /**
     * The timeout status code.
     */
    public static final StatusCode TIMEOUT;

    /**
     * The code.
     */
    public final int code;

    /**
     * The human-readable message.
     */
    public final String message;

    /**
     * Private, so the only instances are the constants built in the static block.
     */
    private StatusCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Builds a response for the specified query error and parameter.
     *
     * @param queryError The query error.
     * @param param The parameter.
     * @return The response.
     */
    public static DeviceSink buildError(QueryError queryError, String param) {
        // param fills the template's single %s, and a null param is printed as "null". For
        // example, PARAMETER_MISSING with "id" gives code 103 and "Query parameter missing: id".
        DeviceSink deviceSink = new DeviceSink();
        deviceSink.code = queryError.code;
        deviceSink.message = String.format(queryError.template, param);
        int i = stateG + 83;
        stateH = i % 128;
        if (i % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return deviceSink;
    }

    /**
     * Converts a status code into a device response.
     *
     * @param statusCode The status code.
     * @return The device response.
     */
    public static DeviceSink toResponse(StatusCode statusCode) {
        // Copies code and message unchanged. For OK the message is null, so readers of the
        // response must allow a null message.
        int i = stateG + 97;
        stateH = i % 128;
        int i2 = i % 2;
        DeviceSink deviceSink = new DeviceSink();
        deviceSink.code = statusCode.code;
        deviceSink.message = statusCode.message;
        return deviceSink;
    }

    /**
     * Represents a SDK query error.
     */
    public static final class QueryError {
        /**
         * Codes 101-104 are query errors. Each template has exactly one %s, which buildError
         * fills, so adding a second placeholder would make String.format throw.
         */
        public static final QueryError ITEM_NOT_SUPPORTED = new QueryError(101, "Query item not supported: %s");
        public static final QueryError PARAMETER_NOT_SUPPORTED = new QueryError(102, "Query parameter not supported: %s");
        public static final QueryError PARAMETER_MISSING = new QueryError(103, "Query parameter missing: %s");
        public static final QueryError PARAMETER_CORRUPT = new QueryError(104, "Query parameter corrupt: %s");
        private static int stateH;
        private static int stateJ = 1;
        public final int code;
        public final String template;

        private QueryError(int code, String template) {
            this.code = code;
            this.template = template;
        }

        static {
            int i = stateH + 11;
            stateJ = i % 128;
            int i1 = i % 2;
        }
    }

    static {
        stateG = 1;
        // OK is the only constant with a null message. Warnings use the 200 range and TIMEOUT uses
        // 302.
        OK = new StatusCode(0, null);
        SERVICE_DISABLED = new StatusCode(201, "Warning: service is disabled");
        PERMISSIONS_REQUIRED = new StatusCode(202, "Warning: permissions required");
        TIMEOUT = new StatusCode(302, "Error: timeout");
        int i = stateH + 113;
        stateG = i % 128;
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }
}
