/*
 * String key names for a device-registration use case and HTTP basic-auth credentials.
 */
package de.dallalio.constants;

public class DkbMapConstants {

    public static final String registerDeviceUseCaseKey = "useCase";
    public static final String useCase3DS = "3DS";
    public static final String HTTP_BASIC_AUTH_PASSWORD = "basicAuthPassword";
    public static final String HTTP_BASIC_AUTH_USERNAME = "basicAuthUser";
}
