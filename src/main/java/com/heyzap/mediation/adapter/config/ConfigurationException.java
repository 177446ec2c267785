package com.heyzap.mediation.adapter.config;

/** A network's configuration does not let it start. */
public class ConfigurationException extends Exception {
    /**
     * Thrown from readConfig when a required setting is absent, such as the exchange "url".
     */
    public ConfigurationException(String message) {
        super(message);
    }
}
