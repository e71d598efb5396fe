package org.melmevik.jms.common.outgoing;

/**
 * Static factories that wrap a queue or topic name and message strings in a JmsCallback, through
 * separate sender classes.
 */
public final class JmsCallbacks {

    public static JmsCallback<Class<Void>> createJmsMessageQueueSender(final String queueName, final String... messages) {
        return new JmsMessageQueueSender(queueName, messages);
    }

    public static JmsCallback<Class<Void>> createJmsMessageTopicSender(final String topicName, final String... messages) {
        return new JmsMessageTopicSender(topicName, messages);
    }
}
