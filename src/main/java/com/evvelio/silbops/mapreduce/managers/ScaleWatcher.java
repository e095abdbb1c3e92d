package com.evvelio.silbops.mapreduce.managers;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.coord.Coordinator;
import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.message.AdminMessage;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.Operator;
import com.evvelio.silbops.mapreduce.operators.OperatorType;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

/**
 * This class instances a watcher thats looks for changes on the znode watched
 */
public class ScaleWatcher implements Watcher {
    private Coordinator client;
    private Slice slice;
    private Operator operator;
    
    /**
     * Create a ScaleWatcher
     * @param client Coordinator used to communicate with the server
     * @param slice Slice that executes the operator
     * @param operator Operator that the watcher controls
     * @throws NullPointerException if client or operator is null
     */
    public ScaleWatcher(Coordinator client, Slice slice, Operator operator) {
        // Slice is not checked and may be null; it is passed through as given.
        this.slice = slice;
        this.client = Objects.requireNonNull(client);
        this.operator = Objects.requireNonNull(operator);
    }

    @Override
    public void process(WatchedEvent event) {
        // ZooKeeper watches fire once, so the watch is set again on every event, including ignored
        // types.
        client.watchPath(Paths.SCALING, this);
        switch(event.getType()) {
            case NodeCreated:
            case NodeDataChanged: 
                sendAdminMessage();
                break;
            default:
                break;
        }
    }

    private void sendAdminMessage() {
        String scaling = new String(client.getData(Paths.SCALING), StandardCharsets.UTF_8);
        // The first child of /scaling other than the scaling barrier, with "/" prepended. A list
        // with no such child throws NoSuchElementException.
        String child = client.getChildren(Paths.SCALING).stream().map(name -> "/" + name)
                .filter(name -> !name.equals(Paths.BARRIER)).findFirst().get();
        // The node data must be an exact AdminEvent name in UTF-8, or valueOf throws
        // IllegalArgumentException.
        AdminEvent event = AdminEvent.valueOf(scaling);
        OperatorType layer = OperatorType.getOperatorType(child);
        Message scaleMsg = new AdminMessage();
        scaleMsg = scaleMsg.put(Key.ADMIN_EVENT, event);
        scaleMsg = scaleMsg.put(Key.LAYER, layer);
        this.operator.process(this.slice, scaleMsg);
    }
}
