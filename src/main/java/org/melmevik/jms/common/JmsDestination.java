package org.melmevik.jms.common;

/**
 * A queue on a JMS broker: the broker address (host:port) and the queue name.
 */
public final class JmsDestination {

    private final String url;
    private final String queueName;

    public JmsDestination(final String url, final String queueName) {
        this.url = url;
        this.queueName = queueName;
    }

    public String getUrl() {
        return url;
    }

    public String getQueueName() {
        return queueName;
    }

    @Override
    public String toString() {
        // Prints the queue name, then "@", then the broker address, as "name@host:port".
        return queueName + "@" + url;
    }
}
