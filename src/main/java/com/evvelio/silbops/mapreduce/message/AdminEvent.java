package com.evvelio.silbops.mapreduce.message;

/**
 * Describes the type of administrative event a message represents
 */
public enum AdminEvent {
   /**
    * SCALE_IN and SCALE_OUT begin a scaling round and SCALE_END closes it.
    */
   SCALE_IN, SCALE_OUT, SCALE_END, 
   ADD_MATCHER_STATE, CHANGE_ACCESS_POINT, CHANGE_MATCHER,
   CHANGE_MATCHER_READY, CHANGE_MATCHER_ON_EXIT_POINT, EXIT_POINT_MATCHER_UPDATED
}
