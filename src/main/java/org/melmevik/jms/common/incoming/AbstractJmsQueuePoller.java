/*
 * Consumes JSON-wrapped messages from a broker queue over one transacted session, checks each
 * payload's SHA-512 fingerprint, converts the payload to the subclass's type and hands it to
 * afterReadingMessage. init opens the connection, registers listeners that keep the liveness flag
 * current and attaches the consumer. Each delivery then runs through onMessageArrive. On failure
 * it calls the onExceptionMessage hook, logs a report and copies the original message to the error
 * queue. Every delivery ends with a session commit, or with a rollback if the commit fails.
 */
package org.melmevik.jms.common.incoming;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.messaging.ConnectionFactory;
import com.sun.messaging.jms.Connection;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.melmevik.jms.common.JmsDestination;
import org.melmevik.jms.common.JmsMessage;
import org.melmevik.jms.utils.Generics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple abstract class that will handle error handling and the actual
 * payload is delegated to the subclasses.
 */
public abstract class AbstractJmsQueuePoller<T extends Serializable> {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractJmsQueuePoller.class);

    /**
     * Starts false and becomes true only once init has wired up the consumer; the connection
     * listeners and shutdown change it afterwards.
     */
    private final AtomicBoolean isAlive = new AtomicBoolean(false);
    /**
     * Reset to zero after each successful message and incremented after each failure; here it is
     * only logged.
     */
    private final AtomicLong consecutiveErrors = new AtomicLong(0L);
    /**
     * Set by init, so shutdown must not be called before init has run.
     */
    private Connection connection;

    protected abstract JmsDestination getInJmsDestination();

    protected abstract JmsDestination getErrorQueueJmsDestination();

    protected abstract void afterReadingMessage(final T jmsObject) throws Exception;

    /**
     * Optional hook run before the error-queue copy; the argument is null when unmarshalling
     * failed.
     */
    protected void onExceptionMessage(final T jmsObject) {
    }

    @PostConstruct
    public void init() {
        try {
            ConnectionFactory cf = new ConnectionFactory();
            // The broker address comes from the input destination, so the error queue is reached
            // over this same connection.
            cf.setProperty("imqAddressList", getInJmsDestination().getUrl());
            connection = (Connection) cf.createConnection();
            connection.setExceptionListener(e -> {
                LOG.error("Exception occured in JMS Broker. Message Details:{}", e.toString());
                isAlive.set(false);
            });
            connection.setEventListener(connEvent -> {
                String eventCode = connEvent.getEventCode();
                String eventMessage = connEvent.getEventMessage();
                if (StringUtils.isNotBlank(eventCode)) {
                    // Codes starting with E2, or equal to E401, mark the connection down; E301
                    // marks it up; any other code only gets logged.
                    if (eventCode.startsWith("E2") || eventCode.equals("E401")) {
                        LOG.error("JMS broker is DISCONNECTED.");
                        isAlive.set(false);
                    } else if (eventCode.equals("E301")) {
                        LOG.info("CONNECTED successfully to JMS broker.");
                        isAlive.set(true);
                    }
                }
                LOG.info("Received JMS notification event. EventCode={}, EventMessage={}. JMS Connection={}",
                        eventCode, eventMessage, isAlive() ? "Connected" : "Disconnected");
            });
            connection.start();
            // Transacted session; the acknowledge mode is ignored
            Session session = connection.createSession(true, Session.SESSION_TRANSACTED);
            final String queueName = getInJmsDestination().getQueueName();
            Queue queue = session.createQueue(queueName);
            MessageConsumer consumer = session.createConsumer(queue);
            consumer.setMessageListener((msg) -> {
                LOG.info("Processing JMS message from queuename:{}", queueName);
                onMessageArrive(session, msg);
            });
            // Set only after the listener is attached, so isAlive reports true only for a fully
            // wired poller.
            isAlive.set(true);
        } catch (Exception e) {
            // Wraps checked JMS errors so that a failed setup makes initialisation fail instead of
            // leaving a half-built poller.
            throw new RuntimeException(e);
        }
    }

    public boolean isAlive() {
        return isAlive.get();
    }

    public void shutdown() {
        this.isAlive.set(false);
        try {
            connection.close();
        } catch (JMSException e) {
            LOG.warn("Exception while closing connection.", e);
        }
    }

    @SuppressWarnings("unchecked")
    private T unMarshalMessage(Message message) throws Exception {
        TextMessage textMessage = (TextMessage) message;
        ObjectMapper objectMapper = new ObjectMapper();
        JmsMessage jmsMessage = objectMapper.readValue(textMessage.getText(), JmsMessage.class);
        // A payload whose SHA-512 hex digest differs from the stored fingerprint is rejected here,
        // so it goes to the error queue.
        if (!DigestUtils.sha512Hex(jmsMessage.getMessage()).equals(jmsMessage.getFingerPrint())) {
            throw new JMSException("Invalid fingerprint of the jms message. "
                    + "Please make sure the jms message is not altered.");
        }
        final Class<?> typeParameter = Generics.getTypeParameter(getClass());
        // A String type argument gets the raw payload; any other type is parsed from it as JSON.
        if (String.class.equals(typeParameter)) {
            return (T) jmsMessage.getMessage();
        }
        return (T) objectMapper.readValue(jmsMessage.getMessage(), typeParameter);
    }

    private final void onMessageArrive(final Session session, final Message message) {
        // Kept outside the try so the exception hook can receive whatever was produced, which is
        // null if parsing failed.
        T jmsObject = null;
        try {
            jmsObject = unMarshalMessage(message);
            afterReadingMessage(jmsObject);
            //There were no errors. Reset the counter.
            consecutiveErrors.set(0L);
        } catch (Exception e) {
            try {
                // Hook failures are swallowed so that they cannot stop the message reaching the
                // error queue.
                onExceptionMessage(jmsObject);
            } catch (Exception ignore) {
                //ignore.
            }
            sendToErrorQueue(session, message, e);
            LOG.warn("Exception while processing jms message.", e);
            LOG.warn("Consecutive error count = {}.", consecutiveErrors.incrementAndGet());
        } finally {
            try {
                // Runs on both paths: it commits the receive together with any error-queue send;
                // if it fails, the rollback returns the message for redelivery.
                session.commit();
            } catch (JMSException e) {
                LOG.warn("Exception occured while commiting session.", e);
                rollbackLogException(session);
            }
        }
    }

    /**
     * Builds and logs a diagnostic report; the finally block forwards the message even if building
     * the report throws.
     */
    private void sendToErrorQueue(final Session session, final Message message, final Exception e) {
        LOG.info("Attempting to send mail before placing message on error queue.");
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("Could not process a jms message from queue:" + getInJmsDestination().toString());
            sb.append("Exception is: ");
            sb.append(e.toString());
            sb.append("\n");
            sb.append("The message will be moved to the error queue.\n");
            sb.append("\n");
            sb.append("JMSMessageID:" + message.getJMSMessageID());
            sb.append("\n");
            sb.append("JMSDestination:" + message.getJMSDestination());
            sb.append("\n\n");
            sb.append("Stack trace is:\n");
            sb.append(ExceptionUtils.getStackTrace(e));
            final String errorMessage = sb.toString();
            LOG.error("Message placed on error queue.\n{}", errorMessage);
        } catch (Exception e2) {
            LOG.error("Exception occured in notifyMaxConsecutiveErrorsReached: ", e2);
        } finally {
            sendToErrorQueue(session, message);
        }
    }

    private void sendToErrorQueue(final Session session, final Message message) {
        final String errorQueue = getErrorQueueJmsDestination().getQueueName();
        MessageProducer producer = null;
        try {
            // A new producer is made for each failed message and closed in the finally block
            // below.
            producer = session.createProducer(session.createQueue(errorQueue));
            LOG.info("Sending JMS message to error queue {}", errorQueue);
            producer.send(message);

            LOG.info("JMS message id: '{}' successfully sent to error queue {}.",
                    message.getJMSMessageID(), errorQueue);
        } catch (JMSException e) {
            LOG.warn("Exception while sending message to error queue.", e);
            // Rolling back here undoes the receive as well, so the message can be redelivered
            // instead of being lost.
            rollbackLogException(session);
        } finally {
            if (null != producer) {
                try {
                    producer.close();
                    LOG.info("JMS producer closed.");
                } catch (JMSException e) {
                    LOG.warn("Exception while closing producer.", e);
                }
            }
        }
    }

    private static void rollbackLogException(final Session session) {
        try {
            LOG.info("Rolling back session.");
            session.rollback();
        } catch (JMSException e) {
            LOG.warn("Exception while rolling back session.", e);
        }
    }
}
