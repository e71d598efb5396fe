/*
 * Integration tests that run each job against a live broker at the configured address. A poller
 * subclass records what it receives and what fails. Messages go in through the library's queue and
 * topic senders or a raw producer. The assertions cover delivery, JSON mapping into a bean,
 * error-queue routing, and the example run in a separate JVM. Queue names are suffixed with
 * System.nanoTime() so tests do not see one another's messages.
 */
package org.melmevik.jms;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.messaging.ConnectionFactory;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.melmevik.jms.common.JmsDestination;
import org.melmevik.jms.common.JmsMessage;
import org.melmevik.jms.common.incoming.AbstractJmsQueuePoller;
import org.melmevik.jms.common.outgoing.JmsCallbacks;
import org.melmevik.jms.config.JmsConfiguration;
import org.melmevik.jms.example.EchoExample;

/**
 * Each job of the library against the broker on JmsConfiguration's address.
 */
public class JmsJobsTest {

    /**
     * Read once for all tests. Every destination and every session here depends on a broker
     * listening at this address.
     */
    private static final String URL = new JmsConfiguration().getJmsUrl();

    /**
     * Target type for receivesObjects, which expects JSON such as {"name":"a","count":1} to arrive
     * with these public fields filled.
     */
    public static class Bean implements Serializable {
        public String name;
        public int count;
    }

    /**
     * Each test instantiates an anonymous subclass, which keeps T as an actual type argument of a
     * generic superclass at runtime. A plain new Poller<String>() would leave it erased.
     */
    static class Poller<T extends Serializable> extends AbstractJmsQueuePoller<T> {
        final String in = "test.in." + System.nanoTime();
        /**
         * Not final, so keepsMessageWhenErrorQueueFails can replace it before init().
         */
        String error = "test.error." + System.nanoTime();
        /**
         * Blocking so tests can wait up to a timeout with poll(10, SECONDS); poll returns null if
         * nothing arrives in time.
         */
        final BlockingQueue<T> received = new LinkedBlockingQueue<>();
        /**
         * Copy-on-write so the test thread can read and busy-wait on it while the poller appends.
         */
        final List<String> failed = new CopyOnWriteArrayList<>();

        @Override
        protected JmsDestination getInJmsDestination() {
            return new JmsDestination(URL, in);
        }

        @Override
        protected JmsDestination getErrorQueueJmsDestination() {
            return new JmsDestination(URL, error);
        }

        @Override
        protected void afterReadingMessage(final T jmsObject) throws Exception {
            // Only a String payload equal to "fail" matches. The exception is what the error-path
            // tests expect to see reported through onExceptionMessage.
            if ("fail".equals(jmsObject)) {
                throw new Exception("fail");
            }
            received.add(jmsObject);
        }

        @Override
        protected void onExceptionMessage(final T jmsObject) {
            // String.valueOf turns a null object into "null", which movesBadMessagesToErrorQueue
            // expects for the message with a wrong fingerprint.
            failed.add(String.valueOf(jmsObject));
        }
    }

    private static Session session() throws JMSException {
        ConnectionFactory cf = new ConnectionFactory();
        cf.setProperty("imqAddressList", URL);
        Connection connection = cf.createConnection();
        // Started so that consumers created on this connection's sessions actually receive.
        connection.start();
        // Transacted, so nothing sent becomes visible to consumers until commit().
        return connection.createSession(true, Session.SESSION_TRANSACTED);
    }

    private static void send(final String queue, final String... messages) throws Exception {
        Session session = session();
        JmsCallbacks.createJmsMessageQueueSender(queue, messages).doInJmsSession(session);
        // Without this commit the poller never sees the messages, and the test waits out its poll
        // timeout.
        session.commit();
    }

    @Test
    public void receivesObjects() throws Exception {
        Poller<Bean> poller = new Poller<Bean>() {
        };
        poller.init();
        // Confirms init() has started the poller before anything is sent.
        assertTrue(poller.isAlive());
        send(poller.in, "{\"name\":\"a\",\"count\":1}", "{\"name\":\"b\",\"count\":2}");
        // Both messages go to one queue in one session, so the test expects them in send order:
        // first is the "a" bean, second the "b" bean.
        Bean first = poller.received.poll(10, SECONDS);
        Bean second = poller.received.poll(10, SECONDS);
        assertEquals("a", first.name);
        assertEquals(1, first.count);
        assertEquals("b", second.name);
        assertEquals(2, second.count);
    }

    @Test
    public void receivesStringsAsSent() throws Exception {
        Poller<String> poller = new Poller<String>() {
        };
        poller.init();
        send(poller.in, "{\"name\":\"a\"}");
        // A String poller gets the envelope's message field back unchanged, even though that text
        // is itself JSON.
        assertEquals("{\"name\":\"a\"}", poller.received.poll(10, SECONDS));
    }

    @Test
    public void movesBadMessagesToErrorQueue() throws Exception {
        Poller<String> poller = new Poller<String>() {
        };
        poller.init();
        // The fingerprint is the SHA-512 of "y" while the message is "x", so the two do not match.
        // It is sent raw because the JmsMessage constructor would always compute a matching
        // fingerprint.
        String altered = "{\"message\":\"x\",\"fingerPrint\":\"" + DigestUtils.sha512Hex("y") + "\"}";
        Session session = session();
        session.createProducer(session.createQueue(poller.in)).send(session.createTextMessage(altered));
        session.commit();
        // Sent after the altered message, so receiving "ok" signals that both earlier messages
        // have been handled.
        send(poller.in, "fail", "ok");
        assertEquals("ok", poller.received.poll(10, SECONDS));
        // The test expects the altered message to be reported as null and then "fail" by its own
        // value, in that order.
        assertEquals(Arrays.asList("null", "fail"), poller.failed);
        MessageConsumer errors = session.createConsumer(session.createQueue(poller.error));
        // The altered text must land on the error queue exactly as sent. The "fail" message
        // follows, still in its JSON envelope.
        assertEquals(altered, ((TextMessage) errors.receive(5000)).getText());
        assertTrue(((TextMessage) errors.receive(5000)).getText().contains("\"message\":\"fail\""));
    }

    @Test(timeout = 30000)
    public void keepsMessageWhenErrorQueueFails() throws Exception {
        Poller<String> poller = new Poller<String>() {
        };
        // Replaces the unique error queue with "test-error". The test expects writing to this
        // error queue to fail, so the failed message must stay on the input queue.
        poller.error = "test-error";
        poller.init();
        send(poller.in, "fail");
        // Busy-waits until the failure is reported; the 30 s test timeout bounds this loop.
        while (poller.failed.isEmpty()) {
            Thread.sleep(10);
        }
        // Shut down before reading, so the poller cannot take the message again.
        poller.shutdown();
        Session session = session();
        // Uses a fresh session to check that the failed message is still on the input queue and
        // was not lost.
        TextMessage kept = (TextMessage) session.createConsumer(session.createQueue(poller.in)).receive(5000);
        assertTrue(kept.getText().contains("\"message\":\"fail\""));
    }

    @Test
    public void publishesToTopic() throws Exception {
        Session subscriber = session();
        // The subscriber is created before publishing, because a non-durable topic consumer only
        // receives messages published after it exists.
        MessageConsumer consumer = subscriber.createConsumer(subscriber.createTopic("test.topic"));
        Session session = session();
        JmsCallbacks.createJmsMessageTopicSender("test.topic", "a", "b").doInJmsSession(session);
        session.commit();
        for (String expected : new String[] {"a", "b"}) {
            String text = ((TextMessage) consumer.receive(5000)).getText();
            // Each topic message carries the same JSON envelope the queue sender writes, so both
            // the text and its SHA-512 can be checked.
            JmsMessage envelope = new ObjectMapper().readValue(text, JmsMessage.class);
            assertEquals(expected, envelope.getMessage());
            assertEquals(DigestUtils.sha512Hex(expected), envelope.getFingerPrint());
        }
    }

    @Test
    public void exampleEchoesItsArguments() throws Exception {
        // Runs EchoExample in a separate JVM with this test's classpath so its standard output can
        // be compared exactly. Standard error goes to target/example.log and stays out of the
        // compared text.
        Process example = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), EchoExample.class.getName(), "hello", "world")
                .redirectError(new File("target/example.log")).start();
        String out = new String(example.getInputStream().readAllBytes());
        assertEquals(0, example.waitFor());
        // Expects both arguments echoed in order. println ends each line with the platform
        // separator, which must be \n for this to match.
        assertEquals("Received: hello\nReceived: world\n", out);
    }
}
