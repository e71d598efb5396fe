/*
 * Callback that receives a JMS session in which to do its work.
 */
package org.melmevik.jms.common.outgoing;

import java.io.Serializable;

import javax.jms.Session;

public interface JmsCallback<T extends Serializable> {

    void doInJmsSession(Session session) throws Exception;
}
