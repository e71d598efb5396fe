/*
 * Wraps each string in a JmsMessage envelope, serializes it to JSON with Jackson, and sends it as
 * a text message through one producer in the session the caller supplies. The topic sender reuses
 * the static send with a topic destination. Nothing is committed here, so with a transacted
 * session the caller must commit afterwards.
 */
package org.melmevik.jms.common.outgoing;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.jms.Destination;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.melmevik.jms.common.JmsMessage;

/**
 * Sends each message, in order, to a queue in the caller's session.
 */
final class JmsMessageQueueSender implements JmsCallback<Class<Void>> {

    private final String queueName;
    private final String[] messages;

    JmsMessageQueueSender(final String queueName, final String... messages) {
        this.queueName = queueName;
        this.messages = messages;
    }

    @Override
    public void doInJmsSession(final Session session) throws Exception {
        send(session, session.createQueue(queueName), messages);
    }

    static void send(final Session session, final Destination destination, final String... messages)
            throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        MessageProducer producer = session.createProducer(destination);
        try {
            for (String message : messages) {
                // "a" is sent as {"message":"a","fingerPrint":<SHA-512 hex of "a">}.
                producer.send(session.createTextMessage(objectMapper.writeValueAsString(new JmsMessage(message))));
            }
        } finally {
            // Closing in finally releases the producer even when serializing or sending throws
            // partway. Earlier sends are not undone here.
            producer.close();
        }
    }
}
