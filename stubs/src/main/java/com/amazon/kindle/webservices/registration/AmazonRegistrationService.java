// Stand-in for the e-reader framework's registration service: registered or not by system property kindle.registered.
package com.amazon.kindle.webservices.registration;

public class AmazonRegistrationService {

    private final boolean registered = Boolean.parseBoolean(System.getProperty("kindle.registered", "true"));

    public boolean isRegistered() {
        return registered;
    }
}
