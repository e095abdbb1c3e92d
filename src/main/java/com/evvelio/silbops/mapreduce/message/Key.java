package com.evvelio.silbops.mapreduce.message;

/**
 * Enum with the contents that can be included in a {@link Message message}.
 */
public enum Key {
   /**
    * ADMIN_EVENT and LAYER are read by StreamManager to drive scaling.
    */
   ADMIN_EVENT, NEW_MATCHER_SELECTOR, MATCHER_SELECTOR, 
   MATCHER_STATE, MATCHER_NEW, EXIT_POINT_SELECTOR, LAYER,
   COMMAND, MATCHES, CONTEXT, NOTIFICATION, SUBSCRIPTION, 
   CONNECTION
}
