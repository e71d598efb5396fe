package org.melmevik.jms.config;

import javax.validation.constraints.NotNull;

/**
 * Holds the broker URL, which must not be null and defaults to localhost:7676.
 */
public final class JmsConfiguration {

    @NotNull
    private String jmsUrl = "localhost:7676";

    public String getJmsUrl() {
        return jmsUrl;
    }

    public void setJmsUrl(String jmsUrl) {
        this.jmsUrl = jmsUrl;
    }

}
