package org.melmevik.jms.common.outgoing;

import java.io.Serializable;

/**
 * Contract for handling one deserialized message, which may throw on failure.
 */
public interface JmsProcessor<T extends Serializable> {

    void afterReadingMessage(final T jmsObject) throws Exception;
}
