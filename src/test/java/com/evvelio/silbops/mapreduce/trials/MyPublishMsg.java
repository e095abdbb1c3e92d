/*
 * A PublishMsg that also holds a random string of numOfChars letters, drawn by RandomStringUtils
 * when the message is built.
 */
package com.evvelio.silbops.mapreduce.trials;

import com.evvelio.silbops.model.Context;
import com.evvelio.silbops.model.Notification;
import com.evvelio.silbops.msg.PublishMsg;

import org.apache.commons.lang3.RandomStringUtils;

public class MyPublishMsg extends PublishMsg {

    private String payload;

    public MyPublishMsg(Notification n, Context c, int numOfChars) {
        super(n, c);
        payload = RandomStringUtils.randomAlphabetic(numOfChars);
    }
}
