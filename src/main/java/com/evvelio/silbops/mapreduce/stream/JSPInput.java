/*
 * Feeds messages that arrive at a JSP server into an operator. Each handler the server requests is
 * bound to the slice found under the "Slice" feature and to the shared operator, and it forwards
 * content of the mapreduce Message type. The factory is registered in the constructor, so init,
 * which starts the server, and destroy, which stops it, only control when messages flow.
 */
package com.evvelio.silbops.mapreduce.stream;

import com.evvelio.jsp.Handler;
import com.evvelio.jsp.Message;
import com.evvelio.jsp.server.HandlerFactory;
import com.evvelio.jsp.server.JSPServer;
import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.operators.Operator;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.Map;
import java.util.Objects;

public class JSPInput implements Input {

    private JSPServer server;

    public JSPInput(JSPServer server, Operator operator) {
        Objects.requireNonNull(operator);
        this.server = server;

        this.server.addFactory(new HandlerFactory() {

            @Override
            public Handler getHandler(Map<String, ?> features) {
                Slice slice = (Slice) features.get("Slice");
                return new LocalHandler(slice, operator);
            }
        });
    }

    @Override
    public void init() {
        server.start();
    }

    @Override
    public void destroy() {
        server.stop();
    }

    private static class LocalHandler implements Handler {

        private Slice slice;
        private Operator operator;

        public LocalHandler(Slice slice, Operator operator) {
            this.slice = slice;
            this.operator = operator;
        }

        @Override
        public void handleMessage(Message msg) {
            Object obj = msg.getContent();
            // Content of any other type is dropped without notice.
            if (obj instanceof com.evvelio.silbops.mapreduce.message.Message) {
                operator.process(slice, (com.evvelio.silbops.mapreduce.message.Message) obj);
            }
        }

        @Override
        public void openSession(ObjectOutput output) throws IOException {}

        @Override
        public void closeSession() {
            // Drops the references when the session ends, so the handler no longer holds the slice
            // or the operator.
            slice = null;
            operator = null;
        }
    }
}
