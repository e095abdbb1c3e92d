import com.evvelio.xjsp.XJSPConnectionBuilder;
import com.evvelio.xjsp.features.Session;
import com.evvelio.xjsp.features.SessionListener;
import com.evvelio.xjsp.features.ping.PingFeature;

import java.util.concurrent.CountDownLatch;

/**
 * Connects to an XJSP server (by default localhost:2222), sends a ping with a payload under the
 * prefix "p", prints the pong's payload and closes.
 * Usage: XJSPPingExample [host] [port] [payload]
 */
public class XJSPPingExample {

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 2222;
        String payload = args.length > 2 ? args[2] : "hello";
        CountDownLatch negotiated = new CountDownLatch(1);
        CountDownLatch ponged = new CountDownLatch(1);
        Session session = new XJSPConnectionBuilder()
                .addFeatureHandler("p", new PingFeature() {
                    @Override
                    public void onPong(Object pong) {
                        System.out.println("pong payload: " + pong);
                        ponged.countDown();
                    }
                })
                .addSessionListener(new SessionListener() {
                    @Override
                    public void sessionCreated(Session se) {
                        negotiated.countDown();
                    }

                    @Override
                    public void sessionDestroyed(Session se) {
                    }
                })
                .connect(host, port);
        // Messages go out once the server has answered the header.
        negotiated.await();
        session.sendMessage("ping", "ping", payload);
        ponged.await();
        session.close();
    }
}
