package org.melmevik.jms.common.outgoing;

import javax.jms.Session;

/**
 * Publishes each message, in order, to a topic in the caller's session.
 */
final class JmsMessageTopicSender implements JmsCallback<Class<Void>> {

    private final String topicName;
    private final String[] messages;

    JmsMessageTopicSender(final String topicName, final String... messages) {
        this.topicName = topicName;
        this.messages = messages;
    }

    @Override
    public void doInJmsSession(final Session session) throws Exception {
        // Reuses the queue sender's send, so topic messages carry the same JSON envelope and
        // fingerprint.
        JmsMessageQueueSender.send(session, session.createTopic(topicName), messages);
    }
}
