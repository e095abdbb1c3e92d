package com.evvelio.xjsp.features;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Low-level message exchanger. This class converts messages (Message objects) 
 * to text fragments, and sends those messages to the remote endpoint through a
 * writable byte channel.
 */
public class MessageChannel {

    /** The logger */
    private static final Logger logger = LoggerFactory.getLogger(MessageChannel.class);

    /** The underlying channel */
    private final WritableByteChannel channel;

    /** Last message identifier */
    private long lastId;
    
    /**
     * Constructs a new message channel that writes data into the given
     * byte channel.
     * 
     * @param channel WritableByteChannel to write to
     */
    public MessageChannel(WritableByteChannel channel) {
        this.channel = channel;
        lastId = 0;
    }

    /**
     * Sends a fragment to the remote endpoint.
     * 
     * @param fragment Fragment to send
     * @throws IOException if something goes wrong during the delivery.
     */
    public synchronized void sendFragment(String fragment) throws IOException {
        // Text is always sent as UTF-8.
        ByteBuffer buff = ByteBuffer.wrap(fragment.getBytes(StandardCharsets.UTF_8));

        try {
            // Send the data
            while (buff.hasRemaining()) {
                channel.write(buff);
            }
        } catch (IOException ex) {
            logger.error("Closing connection on exception", ex);
            // The exception is logged and rethrown. The channel is not closed here.
            throw ex;
        }
    }

    /**
     * Sends a message to the remote endpoint.
     * 
     * @param feature Feature name
     * @param type Message type 
     * @param payload Message payload or null if none
     * @param fm FeatureMap of the endpoint
     * @throws IOException if something goes wrong
     */
    public synchronized void sendMessage(String feature, String type,
            Object payload, FeatureMap fm) throws IOException {
        // The id is taken under the same lock as the send, so ids go out in increasing order: 1,
        // 2, 3.
        Message message = new ImmutableMessage(feature, type, payload, nextId());
        sendFragment(message.toJSONObject(fm).toJSONString());
    }

    /**
     * Sends an error message to the remote endpoint.
     * 
     * @param payload Error payload
     * @throws IOException If something goes wrong
     */
    @SuppressWarnings("unchecked")
    public synchronized void sendErrorMessage(Object payload) throws IOException {
        JSONObject message = new JSONObject();
        // Error messages draw from the same counter as ordinary messages.
        message.put("id", nextId());
        message.put("type", "xjsp:error");
        message.put("message", payload);
        
        sendFragment(message.toJSONString());
    }

    /**
     * Sends an error message to the remote endpoint.
     * 
     * @param errorCode Error code
     * @param errorMessage Error message
     * @param sourceId Source id or null if none
     * @throws IOException If something goes wrong
     */
    @SuppressWarnings("unchecked")
    public synchronized void sendErrorMessage(int errorCode, String errorMessage, 
            String sourceId) throws IOException {        
        JSONObject payload = new JSONObject();
        payload.put("code", errorCode);
        payload.put("message", errorMessage);
        // A null sourceId is stored as a JSON null, so the "id" key is always present.
        payload.put("id", sourceId);

        sendErrorMessage(payload);
    }
    
    /**
     * Closes the connection.
     */
    public synchronized void close() {
        // Failures on close are only logged and never thrown.
        try {
            channel.close();
        } catch(IOException ex) {
            logger.error("Unexpected exception", ex);
        }
    }
    
    /**
     * Returns the next message ID and increments the last id counter.
     * 
     * @return The next id.
     */
    private String nextId() {
        // Pre-increment makes the first id "1".
        return Long.toString(++lastId);
    }
}
