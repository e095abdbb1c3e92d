/*
 * Checks the model objects and the messages that carry them: JSON text round trips, Externalizable
 * round trips, subscription matching, building a constraint value in its declared type, and
 * rejecting a malformed message. sub requires price <= 10 as LONG and a STRING name; not satisfies
 * both at the boundary price 10 and carries an extra DOUBLE ratio.
 */
package com.evvelio.silbops.model;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.evvelio.silbops.model.basic.Type;
import com.evvelio.silbops.model.basic.Value;
import com.evvelio.silbops.msg.*;

import java.io.*;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class ModelTest {

    private final Subscription sub = new Subscription().constrain("price", Type.LONG).le(Value.valueOf(10L))
            .subscription().constrain("name", Type.STRING).exists().subscription();
    private final Advertise adv = new Advertise().attribute("price", Type.LONG).attribute("name", Type.STRING);
    private final Notification not = new Notification().attribute("price", Type.LONG, 10L)
            .attribute("name", Type.STRING, "n").attribute("ratio", Type.DOUBLE, 0.5);

    @Test
    public void shouldRoundTripEveryMessageThroughJSONText() throws Exception {
        Context context = Context.fromJSON(not.toJSON());
        UnsubscribeMsg unsub = new UnsubscribeMsg(sub);
        // A non-empty uncovered set makes the round trip cover that field as well.
        unsub.setUncovered(new HashSet<>(Collections.singleton(new Subscription())));
        for (Message m : Arrays.asList(new AdvertiseMsg(adv, new Advertise()), new UnadvertiseMsg(adv, adv),
                new PublishMsg(not, context), new SubscribeMsg(sub), unsub, new NotifyMsg(not),
                new ContextMsg("id", context))) {
            // Each message goes through its JSON text and the parser, so the text form itself is
            // tested, and must come back equal to the original.
            JSONObject parsed = (JSONObject) new JSONParser().parse(m.toJSONString());
            assertThat(Message.fromJSON(parsed)).isEqualTo(m);
        }
    }

    @Test
    public void shouldRoundTripExternalizedMessagesWithUncoveredEntries() throws Exception {
        UnsubscribeMsg unsub = new UnsubscribeMsg(sub);
        UnadvertiseMsg unadv = new UnadvertiseMsg(adv, new Advertise());
        // 130 entries of each kind; bounds 1.5, 2.5, ... and names x0 to x129 keep every entry
        // distinct.
        for (int i = 0; i < 130; i++) {
            unsub.getUncovered().add(new Subscription().constrain("x", Type.DOUBLE).le(Value.valueOf(i + 1.5)).subscription());
            unadv.getUncovered().add(new Advertise().attribute("x" + i, Type.DOUBLE));
        }
        for (Externalizable m : Arrays.<Externalizable>asList(unsub, unadv)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                m.writeExternal(out);
            }
            // Externalizable objects are rebuilt through their public no-argument constructor,
            // then filled by readExternal from the written bytes.
            Externalizable copy = m.getClass().getConstructor().newInstance();
            copy.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            assertThat(copy).isEqualTo(m);
        }
    }

    @Test
    public void shouldMatchByTheConstraintsOfEveryAttribute() {
        // price 10 passes LE 10, so the bound is inclusive, and the extra ratio attribute does not
        // prevent a match; adv matches because it declares both attributes with the right types.
        assertThat(sub.match(not)).isTrue();
        assertThat(sub.match(adv)).isTrue();
        assertThat(sub.match(new Notification().attribute("price", Type.LONG, 3L))).as("missing").isFalse();
        assertThat(sub.match(new Notification().attribute("price", Type.STRING, "3")
                .attribute("name", Type.STRING, "n"))).as("wrong type").isFalse();
        assertThat(sub.match(new Notification().attribute("price", Type.LONG, 11L)
                .attribute("name", Type.STRING, "n"))).as("LE fails").isFalse();
        // An advertisement without name fails just as a notification without it does.
        assertThat(sub.match(new Advertise().attribute("price", Type.LONG))).isFalse();
    }

    @Test
    public void shouldBuildAValueInTheGivenType() throws Exception {
        // The JSON bound 3 is written as an integer under type DOUBLE; the test expects it to be
        // built as a double, so a ratio of 3 matches and 1.0E9 does not.
        Subscription ratio = Subscription.fromJSON((JSONObject) new JSONParser().parse(
                "{\"constraints\":[[\"ratio\",\"DOUBLE\",\"LE\",3]]}"));
        assertThat(ratio.match(new Notification().attribute("ratio", Type.DOUBLE, 3L))).isTrue();
        assertThat(ratio.match(new Notification().attribute("ratio", Type.DOUBLE, 1.0E9))).isFalse();
    }

    @Test
    public void shouldRejectMalformedMessage() {
        // An empty JSON object has none of the expected fields and must raise
        // IllegalArgumentException.
        assertThatThrownBy(() -> Message.fromJSON(new JSONObject()))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
