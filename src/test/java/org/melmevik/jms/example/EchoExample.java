/*
 * Runs a String poller on example.in, sends the program arguments to that queue in one transacted
 * session, and prints each one as the poller receives it. A latch sized to the argument count lets
 * main wait, at most 30 seconds, before shutting the poller down.
 */
package org.melmevik.jms.example;

import com.sun.messaging.ConnectionFactory;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Session;

import org.melmevik.jms.common.JmsDestination;
import org.melmevik.jms.common.incoming.AbstractJmsQueuePoller;
import org.melmevik.jms.common.outgoing.JmsCallbacks;
import org.melmevik.jms.config.JmsConfiguration;

/**
 * The library's example: a poller on a queue, the command-line arguments sent
 * to that queue, and each message printed as the poller receives it.
 */
public final class EchoExample {

    public static void main(final String[] args) throws Exception {
        final JmsConfiguration configuration = new JmsConfiguration();
        final JmsDestination in = new JmsDestination(configuration.getJmsUrl(), "example.in");
        final JmsDestination error = new JmsDestination(configuration.getJmsUrl(), "example.error");
        // Counts down once per printed message. With no arguments it starts at zero, so await
        // returns at once.
        final CountDownLatch received = new CountDownLatch(args.length);
        AbstractJmsQueuePoller<String> poller = new AbstractJmsQueuePoller<String>() {
            @Override
            protected JmsDestination getInJmsDestination() {
                return in;
            }

            @Override
            protected JmsDestination getErrorQueueJmsDestination() {
                return error;
            }

            @Override
            protected void afterReadingMessage(final String message) {
                System.out.println("Received: " + message);
                received.countDown();
            }
        };
        poller.init();

        ConnectionFactory cf = new ConnectionFactory();
        cf.setProperty("imqAddressList", configuration.getJmsUrl());
        // try-with-resources closes the connection after the wait. The connection is never
        // started, which JMS only requires for receiving, and this session only sends.
        try (Connection connection = cf.createConnection()) {
            Session session = connection.createSession(true, Session.SESSION_TRANSACTED);
            JmsCallbacks.createJmsMessageQueueSender(in.getQueueName(), args).doInJmsSession(session);
            // Nothing reaches example.in until this commit.
            session.commit();
            // The return value is ignored: after 30 s main shuts the poller down even if some
            // arguments were never printed.
            received.await(30, TimeUnit.SECONDS);
        }
        poller.shutdown();
    }
}
