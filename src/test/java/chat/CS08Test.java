/*
 * Exercises a chat server end to end. A one-time setup runs its main on a daemon thread and finds
 * the window's text field and label through the AWT event thread. It then types a port that is
 * already held open, records the refusal, types a free port and waits for the field to turn
 * disabled. Each test opens loopback Client connections that exchange ChatProtocol objects, and
 * the helpers named and privateChat build registered users and accepted private sessions. All
 * tests share the one server, so they use distinct nicks and read past IN and OUT notices caused
 * by other tests' clients.
 */
package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the real server once, as a user does, and plays its clients over loopback. */
public class CS08Test {

    /**
     * Client's field initializer reads this, so it must be set by setup before any Client is
     * built.
     */
    private static int port;
    /**
     * Setup only records these, and startRefusesBusyPortThenListens asserts them, so a wrong
     * message shows up as a normal test failure.
     */
    private static String busyLabel, expectedBusyLabel, listeningField;
    private static boolean fieldEnabledWhileBusy;
    private static JTextField field;
    private static JLabel label;

    @BeforeClass
    public static void startServer() throws Exception {
        // A daemon thread lets the JVM exit when the tests end, even though the server keeps
        // running.
        Thread server = new Thread(() -> CS08.main(new String[0]));
        server.setDaemon(true);
        server.start();
        // Polls every 100 ms with no time limit. The scan runs through invokeAndWait so that Swing
        // components are read on the event thread.
        while (field == null) {
            Thread.sleep(100);
            EventQueue.invokeAndWait(() -> {
                for (Frame f : Frame.getFrames()) {
                    // Frames that are not CS08 yield an empty array and are skipped.
                    for (Component c : f instanceof CS08 ? ((CS08) f).getContentPane().getComponents() : new Component[0]) {
                        if (c instanceof JTextField) {
                            field = (JTextField) c;
                        } else if (c instanceof JLabel) {
                            label = (JLabel) c;
                        }
                    }
                }
            });
        }
        // Port 0 gets a free port from the OS, and this socket keeps it bound while the server is
        // told to use it, so the server's bind must fail.
        try (ServerSocket busy = new ServerSocket(0)) {
            type(busy.getLocalPort());
            expectedBusyLabel = "El puerto " + busy.getLocalPort() + " esta usado. Servidor no activo.";
            // Waits at most 100 × 100 ms = 10 s for the exact text. If the wait runs out, whatever
            // the label shows is still recorded.
            for (int i = 0; i < 100 && !expectedBusyLabel.equals(label.getText()); i++) {
                Thread.sleep(100);
            }
            busyLabel = label.getText();
            fieldEnabledWhileBusy = field.isEnabled();
            // This second port is only reserved long enough to read its number. It is released at
            // the end of the block so the server can bind it.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            type(port);
            // A disabled field marks that the server is listening. As above, the wait is capped at
            // 10 s.
            for (int i = 0; i < 100 && field.isEnabled(); i++) {
                Thread.sleep(100);
            }
        }
        listeningField = field.getText();
    }

    /**
     * Sets the text and fires the field's ActionEvent on the event thread, as if a user had
     * pressed Enter.
     */
    private static void type(int number) throws Exception {
        EventQueue.invokeAndWait(() -> {
            field.setText("" + number);
            field.postActionEvent();
        });
    }

    /** Every client stays reachable: a collected socket closes. */
    private static final Vector<Client> clients = new Vector<Client>();

    /** A client's connection; read skips the IN and OUT broadcasts that other clients cause. */
    static class Client {

        /**
         * Field initializers run before the constructor body, so the connection is made and the
         * output stream's header is written before the timeout is set.
         */
        final Socket socket = new Socket("127.0.0.1", port);
        /**
         * The output stream is created first because ObjectInputStream's constructor blocks until
         * the peer's header arrives. Building the input first on both ends could deadlock.
         */
        final ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
        final ObjectInputStream in;

        Client() throws IOException {
            // A reply that never comes throws SocketTimeoutException after 5 s instead of hanging
            // the test.
            socket.setSoTimeout(5000);
            clients.add(this);
            in = new ObjectInputStream(socket.getInputStream());
        }

        void send(ChatProtocol p) throws IOException {
            out.writeObject(p);
            out.flush();
        }

        /**
         * Skips only IN and OUT messages. Any other mismatched type ends the loop and fails the
         * assertion. Example: asking for TEXT and receiving IN, OUT, TEXT returns the third
         * message.
         */
        ChatProtocol read(byte tipo) throws Exception {
            ChatProtocol p;
            do {
                p = (ChatProtocol) in.readObject();
            } while (p.getTipo() != tipo && (p.getTipo() == ChatProtocol.IN || p.getTipo() == ChatProtocol.OUT));
            assertEquals(tipo, p.getTipo());
            return p;
        }

        /** The nicks this client is told of, once the server has noticed closed connections. */
        Vector<String> list() throws Exception {
            // The 1.5 s pause gives the server time before the list is requested.
            Thread.sleep(1500);
            send(new ChatProtocol(ChatProtocol.LIST));
            return read(ChatProtocol.LIST).getV();
        }
    }

    /**
     * Connects, sends NICK and asserts that the server's NICK reply carries the same nick first.
     */
    private static Client named(String nick) throws Exception {
        Client c = new Client();
        c.send(new ChatProtocol(ChatProtocol.NICK, nick));
        assertEquals(nick, c.read(ChatProtocol.NICK).getV().elementAt(0));
        return c;
    }

    /** a's second connection asks b, b's second connection accepts and a's is told: {a, b, a's second, b's second}. */
    private static Client[] privateChat(String a, String b) throws Exception {
        // a2 and b2 never send NICK; they are fresh connections used only for the private
        // exchange.
        Client ca = named(a), cb = named(b), a2 = new Client(), b2 = new Client();
        a2.send(new ChatProtocol(ChatProtocol.PRIV, a, b));
        assertEquals(Arrays.asList(a), cb.read(ChatProtocol.PRIV).getV());
        b2.send(new ChatProtocol(ChatProtocol.PRIVACK, b, a));
        assertEquals(Arrays.asList(b, a), a2.read(ChatProtocol.PRIVACK).getV());
        return new Client[] {ca, cb, a2, b2};
    }

    @Test
    public void startRefusesBusyPortThenListens() throws Exception {
        assertEquals(expectedBusyLabel, busyLabel);
        assertTrue(fieldEnabledWhileBusy);
        assertEquals("Servidor a la escucha en el puerto " + port, listeningField);
        assertTrue(new Client().socket.isConnected());
    }

    @Test
    public void nick() throws Exception {
        Client other = named("nio");
        named("nia");
        // An existing client is sent IN with the newcomer's nick.
        assertEquals(Arrays.asList("nia"), other.read(ChatProtocol.IN).getV());
        Client c = new Client();
        c.send(new ChatProtocol(ChatProtocol.NICK, "  "));
        // A blank nick is answered with a NICK that holds an empty string.
        assertEquals(Arrays.asList(""), c.read(ChatProtocol.NICK).getV());
        c.send(new ChatProtocol(ChatProtocol.NICK, "NIA"));
        // A nick that differs from the taken "nia" only in case gets the same empty answer.
        assertEquals(Arrays.asList(""), c.read(ChatProtocol.NICK).getV());
    }

    @Test
    public void listHoldsTheOthersOnly() throws Exception {
        Client c = named("lia");
        named("lib");
        Vector<String> nicks = c.list();
        assertTrue(nicks.contains("lib"));
        assertFalse(nicks.contains("lia"));
    }

    @Test
    public void extComesBackToItsSender() throws Exception {
        Client c = named("exto");
        // The cast selects the Object-typed constructor overload, and the payload comes back
        // through getO.
        c.send(new ChatProtocol(ChatProtocol.EXT, (Object) "dato"));
        assertEquals("dato", c.read(ChatProtocol.EXT).getO());
    }

    @Test
    public void publicTextReachesTheOthersAndSenderGetsList() throws Exception {
        Client ana = named("tana"), bob = named("tbob"), eva = named("teva");
        bob.send(new ChatProtocol(ChatProtocol.TEXT, "hola a todos, que tal estais hoy"));
        assertEquals(Arrays.asList("hola a todos, que tal estais hoy"), ana.read(ChatProtocol.TEXT).getV());
        assertEquals(Arrays.asList("hola a todos, que tal estais hoy"), eva.read(ChatProtocol.TEXT).getV());
        // After a public TEXT, the sender gets a LIST that includes the other users.
        assertTrue(bob.read(ChatProtocol.LIST).getV().containsAll(Arrays.asList("tana", "teva")));
    }

    @Test
    public void acceptedPrivateChatCarriesTextToThePartnerOnly() throws Exception {
        Client[] c = privateChat("paa", "pab");
        c[2].send(new ChatProtocol(ChatProtocol.TEXT, "solo para ti"));
        assertEquals(Arrays.asList("solo para ti"), c[3].read(ChatProtocol.TEXT).getV());
        // The private sender is also answered with LIST.
        c[2].read(ChatProtocol.LIST);
        c[1].list();   // a public client's next message is its LIST, not the TEXT
    }

    @Test
    public void refusedPrivateChatTellsTheRequester() throws Exception {
        named("rqa");
        Client b = named("rqb"), a2 = new Client();
        a2.send(new ChatProtocol(ChatProtocol.PRIV, "rqa", "rqb"));
        assertEquals(Arrays.asList("rqa"), b.read(ChatProtocol.PRIV).getV());
        b.send(new ChatProtocol(ChatProtocol.PRIVNACK, "rqb", "rqa"));
        assertEquals(Arrays.asList("rqb", "rqa"), a2.read(ChatProtocol.PRIVNACK).getV());
        // A second refusal with no request waiting; the LIST round trip that follows shows this
        // connection is still served.
        b.send(new ChatProtocol(ChatProtocol.PRIVNACK, "rqb", "rqa"));   // no request is waiting any more
        b.send(new ChatProtocol(ChatProtocol.LIST));
        b.read(ChatProtocol.LIST);
        Client late = new Client();
        late.send(new ChatProtocol(ChatProtocol.PRIVACK, "rqb", "rqa"));   // accepts the refused request: the server closes it
        // EOFException shows the server closed this connection.
        assertThrows(EOFException.class, () -> late.in.readObject());
        a2.send(new ChatProtocol(ChatProtocol.PRIV, "rqa", "nadie"));
        // Asking for a nick nobody holds returns PRIVNACK with the target first, then the
        // requester.
        assertEquals(Arrays.asList("nadie", "rqa"), a2.read(ChatProtocol.PRIVNACK).getV());
    }

    @Test
    public void exitIsAnsweredAndToldToTheOthers() throws Exception {
        Client a = named("exa"), b = named("exb");
        a.send(new ChatProtocol(ChatProtocol.EXIT));
        a.read(ChatProtocol.EXIT);
        assertEquals(Arrays.asList("exa"), b.read(ChatProtocol.OUT).getV());
        // exa is closed only after its EXIT has been answered.
        a.socket.close();
        assertFalse(b.list().contains("exa"));
        Client[] c = privateChat("xpa", "xpb");
        c[2].send(new ChatProtocol(ChatProtocol.EXIT));
        c[2].read(ChatProtocol.EXIT);
        // The partner of the leaving private user receives PRIVNACK [requester, partner].
        assertEquals(Arrays.asList("xpa", "xpb"), c[3].read(ChatProtocol.PRIVNACK).getV());
        c[3].send(new ChatProtocol(ChatProtocol.EXIT));   // its partner is gone: no PRIVNACK to itself
        c[3].read(ChatProtocol.EXIT);
    }

    @Test
    public void droppedClientLeavesTheList() throws Exception {
        Client b = named("drb"), a = named("dra");
        // The socket is closed without sending EXIT; later list calls show whether the server
        // drops drb.
        b.socket.close();
        named("drc");
        named("drd");
        assertEquals(Arrays.asList("drc"), a.read(ChatProtocol.IN).getV());
        assertEquals(Arrays.asList("drd"), a.read(ChatProtocol.IN).getV());
        assertFalse(a.list().contains("drb"));
    }
}
