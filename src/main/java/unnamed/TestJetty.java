/*
 * Command-line driver that parses a fixed bundle of message records into protocol items. It opens
 * an HTTP connection manager to a local server URL, with a context built from an application name
 * and user ID. It then sends the whole bundle five times synchronously and five times
 * asynchronously. Replies are printed by HttpResponseHandler, and the main thread sleeps forever
 * afterwards, so the process has to be stopped by hand.
 */
package unnamed;

import com.aldemex.communications.context.CommunicationsContext;
import com.aldemex.communications.http.HttpConnectionManager;
import com.aldemex.communications.message.ProtocolMessageItem;
import com.aldemex.communications.message.SimpleMessageParser;

import java.util.Vector;

public class TestJetty {
    public static void main(String[] args) throws Exception {

        String uniqueUserId = "D810523C2D2C3335577F76A8CC3A1CFD";
        String applicationName = "PZOMBIE";
        String url = "http://localhost/server";

        // The string holds 36 records separated by ">", each with fields separated by "|".
        // SimpleMessageParser.parseBundle turns it into items.
        String messages = "FP|1|stages/guetto_22.bin|5d74e6ba8781136b957b3222c97cf67a|0>FP|2|stages/parque_14.bin|d51a6294320629d2220f9efe91cdcf42|0>FP|3|stages/cementerio_21.bin|e8402cc73d2e7426abc80c6c468d9af9|0>FP|4|stages/cementerio_33.bin|a51a1ab75f47411b84371778a4be4759|0>FP|5|stages/parque_21.bin|10a1852c68b843ff089a9b45446eaa68|0>FP|6|stages/guetto_21.bin|abee40b5b1bc5a75bbe9a289a273e169|0>FP|7|stages/cementerio_13.bin|2fad6244c9e642fecff51131d726da4c|0>FP|8|stages/guetto_14.bin|cd06e911bc96c69b38c5dcb40e165b23|0>FP|9|stages/parque_13.bin|4e88129794816386828ab80be7e3c312|0>FP|10|stages/cementerio_32.bin|aea618144f88314fa8ef3b2877f5bd54|0>FP|11|stages/guetto_13.bin|3ac2e293fb447bc682a871b619b898cd|0>FP|12|stages/parque_12.bin|381a550e9ca3bcc80f48a1f14ecb9980|0>FP|13|stages/guetto_12.bin|6b9ae6c28a369e31ceca5c660abc3697|0>FP|14|stages/cementerio_12.bin|b705adcaaffe84a9bb75615453ec746b|0>FP|15|stages/cementerio_24.bin|259d1414baa306d6dd7197e957a4cc9c|0>FP|16|stages/guetto_34.bin|36a06d05a7bf7f06665a72e5585e9c9b|0>FP|17|stages/parque_11.bin|3cb13fc5e5202a5eacd93ba5e789e1e4|0>FP|18|stages/parque_34.bin|9df236c413f6bbc297e7aae789a70ae4|0>FP|19|stages/parque_33.bin|35fb036c4e123be0ae1aba0403c296e6|0>FP|20|stages/guetto_33.bin|884133382e8e07ae473717f274f586f1|0>FP|21|stages/cementerio_31.bin|44070c2fb37c6823fecb6e6802eff587|0>FP|22|stages/parque_32.bin|6d2a07e5fd724fb484263415725d9f18|0>FP|23|stages/guetto_11.bin|9afd56f77d0ad16221a4fe3d4d93bc3e|0>FP|24|stages/cementerio_11.bin|0fda8cc255d746b8b36385f7bc714e30|0>FP|25|stages/cementerio_23.bin|727d0eb362002195aca75aa36bf7c860|0>FP|26|stages/parque_31.bin|29751b136ee0154a4176e1674d91b7bc|0>FP|27|stages/guetto_32.bin|c4f526eb88d44100cbd8d8014e60406e|0>FP|28|stages/parque_24.bin|af046813928b4151b660114266145352|0>FP|29|stages/guetto_24.bin|a49661d8db7eda398744d5ebb3a1b9a8|0>FP|30|stages/guetto_31.bin|19fbbe53129b892afe05dcd2d6e011b2|0>FP|31|stages/parque_23.bin|4bea1e058254fbee61f4acf35be52faa|0>FP|32|stages/cementerio_22.bin|89159f4a5203fc6df1243de6e02e4afa|0>FP|33|stages/cementerio_34.bin|752abb6892872c5999bf8ecdc9d650da|0>FP|34|stages/cementerio_14.bin|f1e6b619d0e347da0cb3b471e0582381|0>FP|35|stages/guetto_23.bin|41aa9ba5a7c3787436b1b74c735a71e6|0>FP|36|stages/parque_22.bin|aa142ff1697f8046ac132d6aadc79f14|0";
        SimpleMessageParser parser = new SimpleMessageParser();
        // parse to framework message items
        Vector<ProtocolMessageItem> items = parser.parseBundle(messages);
        // convert to array
        ProtocolMessageItem[] bundle = items.toArray(new ProtocolMessageItem[items.size()]);
        // create context
        CommunicationsContext context = new CommunicationsContext(applicationName, uniqueUserId);
        // create connection manager
        HttpConnectionManager manager = new HttpConnectionManager(url, context, 5);
        // start manager
        manager.start();
        // set response listener
        manager.setListener(new HttpResponseHandler());
        manager.setSignalingLayer();
        // send messages
        int tries = 5;

        // test synchronous messages
        for (int i = 0; i < tries; i++) {
            // BEGIN and END lines bracket each synchronous send in the output, numbered by
            // attempt.
            System.out.println("----- Synchronous message BEGIN:" + i);
            manager.sendSynchronousMessage(bundle);
            System.out.println("----- Synchronous message END:" + i);
        }

        // test asynchronous messages
        for (int i = 0; i < tries; i++) {
            // These five sends are reported through the listener set above rather than inline.
            manager.sendMessage(bundle);
        }

        // wait for responses
        while (true) {
            // The loop never exits, which keeps the JVM alive while replies arrive.
            Thread.sleep(2500);
        }

    }
}
