package com.evvelio.jsp;

import java.io.Serializable;

/**
 * This interface represents the object that is sent through the 
 * publish-subscribe bus.
 */
public interface Message extends Serializable {

    /**
     * @return the type of the message
     * */
    public String getType();

    /**
     * The object that forms the payload for the message.
     * @return the object that represents the content of the message.
     */
    public Object getContent();

    /**
     * Contextual information for the message. By default this value should be null.
     * @return an object that represents the message context.
     */
    public Object getContext();

}
