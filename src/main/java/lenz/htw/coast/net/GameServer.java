/*
 * Runs a three-client session over one UDP socket. startGame blocks until three valid join
 * requests arrive, shuffles the clients, and sends each its index plus the eight-byte seed.
 * startThreads must come after it, because both of its threads use the socket and client table
 * that startGame fills. One daemon thread writes each client's particle directions into the
 * world's velocity arrays, and the other sends positions and a rolling window of node owners to
 * every active client roughly every 20 ms. The receiver reads only the input buffer and the sender
 * writes only the output buffer; stop ends both loops through the shared volatile flag.
 */
package lenz.htw.coast.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Random;

import lenz.htw.coast.world.World;
import unnamed.Vec3;

public final class GameServer {

    /**
     * UDP socket shared by all server threads
     */
    private UdpSocket socket;

    /**
     * Info about the clients
     */
    public final PeerInfo[] clients = new PeerInfo[3];

    /**
     * Server thread(s) should be in this loop as long as true
     */
    private volatile boolean running;

    /**
     * Wait for the clients to connect, then send each its ID and the seed
     */
    public final void startGame(long seed) {
        try {
            System.out.println("Server listening on " + getLocalAddress());

            // The port is fixed at 22135, so a second server on the same machine fails to bind
            // here.
            socket = new UdpSocket();

            // collecting connections
            for (int i = 0; i < clients.length; ++i) {
                System.out.println("Server waiting for " + (clients.length - i) + " connections...");
                // The returned sequence number is ignored here. A join request is byte 0 =
                // version, byte 1 = name length n, bytes 2..n+1 = UTF-8 name, byte n+2 = message
                // length m, and then m bytes of win message.
                socket.receive();
                clients[i] = new PeerInfo(socket.getSenderAddress(), socket.getSenderPort());

                System.out.println("Incoming connection from " + clients[i].address.getHostAddress());

                byte version = socket.inputBuffer[0],
                        nameLength = socket.inputBuffer[1];
                // Bytes are signed, so lengths above 127 arrive negative and are rejected. The
                // bound keeps the message-length byte inside the 128-byte buffer: n = 125 puts it
                // at index 127, while n = 126 is refused.
                if (nameLength < 0 || nameLength + 3 > socket.inputBuffer.length) {
                    System.err.println("Malformed connection request from " + clients[i].address.getHostAddress());
                    // Decrementing i makes the next iteration refill this same slot, so a bad
                    // request costs a retry rather than a player; the PeerInfo already stored
                    // there is then overwritten.
                    --i;
                    continue;
                }
                clients[i].name = new String(socket.inputBuffer, 2, nameLength, StandardCharsets.UTF_8);
                // The version is checked after the name is decoded so that the error can name the
                // client.
                if (version != 1) {
                    System.err.println(clients[i].name + " uses outdated software version!");
                    --i;
                    continue;
                }

                int messageLength = socket.inputBuffer[nameLength + 2];
                // For n = 5 the message starts at byte 8, and m may be at most 120 to stay within
                // the 128-byte buffer.
                if (messageLength < 0 || nameLength + 3 + messageLength > socket.inputBuffer.length) {
                    System.err.println(clients[i].name + " sent a malformed connection request");
                    --i;
                    continue;
                }

                clients[i].winMessage = new String(socket.inputBuffer, nameLength + 3, messageLength, StandardCharsets.UTF_8);

                System.out.println(clients[i].name + " successfully connected");
            }

            // Shuffle players
            Random random = new Random();
            // Each slot swaps with a randomly chosen slot, so the order in which clients joined no
            // longer fixes their player index.
            for (int i = 0; i < clients.length; ++i) {
                int swapIndex = random.nextInt(clients.length);
                PeerInfo swap = clients[i];
                clients[i] = clients[swapIndex];
                clients[swapIndex] = swap;
            }


            // prepare seed
            int offset = 0;
            for (int shift = 56; shift >= 0; shift -= 8) {
                // Pre-increment writes the seed big-endian into bytes 1..8, leaving byte 0 for the
                // client index; the top byte (shift 56) lands in byte 1.
                socket.outputBuffer[++offset] = (byte) ((seed >> shift) & 0xFF);
            }

            // Broadcast ID and hand out seed
            for (byte i = 0; i < clients.length; ++i) {
                socket.outputBuffer[0] = i;
                // The whole 1200-byte output buffer is sent, so each client gets its own index in
                // byte 0 and the same seed in bytes 1..8.
                socket.sendTo(clients[i]);
            }
        } catch (IOException e) {
            throw new RuntimeException("A client failed to connect", e);
        }
    }

    /**
     * Returns the first non-loopback site-local address if there is one, else the first other
     * non-loopback address, else the loopback address. Used only for the startup message.
     */
    private static String getLocalAddress() throws SocketException {
        InetAddress out = null;

        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();

            while (addresses.hasMoreElements()) {
                InetAddress next = addresses.nextElement();
                if (next.isLoopbackAddress()) continue;
                // A site-local address returns at once; any other non-loopback address is kept
                // only if none was stored before, so the first one found wins.
                if (next.isSiteLocalAddress()) return next.getHostAddress();
                else if (out == null) out = next;
            }
        }

        return (out != null ? out : InetAddress.getLoopbackAddress()).getHostAddress();
    }

    public final void disableClient(int whichDied) {
        // A disabled client no longer matches in the receiver and is skipped by the broadcast
        // loop; nothing in this class sets it active again.
        clients[whichDied].active = false;
    }

    public final void startThreads(World world) {
        // Must run after startGame, because both threads use the socket and the client entries
        // created there.
        running = true;

        // spawn a thread to continuously process incoming movements
        Thread receiver = new Thread(() -> {
            try {
                while (running) {
                    // round is the sequence number built from bytes 0 and 1 of the incoming
                    // packet.
                    int round = socket.receive();
                    for (int i = 0; i < clients.length; ++i) {
                        // A packet counts only if both address and port match an active client,
                        // and that client's index i selects whose velocities are written.
                        if (clients[i].active && socket.getSenderPort() == clients[i].port && socket.getSenderAddress().equals(clients[i].address)) {
                            // valid incoming data
                            if (round > clients[i].lastRound) {
                                clients[i].lastRound = round;

                                // pos starts at 1 and is pre-incremented, so the first particle
                                // reads bytes 2..4, the second 5..7 and the third 8..10.
                                int pos = 1;
                                for (int j = 0; j < world.positions.length; ++j) {
                                    // update particle directions
                                    synchronized (world.velocities[i][j]) {
                                        // Dividing by 126 maps each byte back to about [-1, 1],
                                        // and normalize restores unit length; bytes (126, 0, 0)
                                        // give (1, 0, 0).
                                        Vec3 direction = new Vec3(
                                                // each coordinate is sent as a byte, scaled to [-126, 126]
                                                socket.inputBuffer[++pos] / 126.0F,
                                                socket.inputBuffer[++pos] / 126.0F,
                                                socket.inputBuffer[++pos] / 126.0F
                                        ).normalize();

                                        world.velocities[i][j][0] = direction.x;
                                        world.velocities[i][j][1] = direction.y;
                                        world.velocities[i][j][2] = direction.z;
                                    }
                                }
                            } // else old packet - ignore
                            // The scan ends once the sender is matched, whether or not its packet
                            // was newer.
                            break;
                        }
                    }
                    // unknown sender or outdated packet - ignore
                }
            } catch (IOException e) {
                // Throwing ends only the receiver thread while the sender keeps running, and the
                // IOException is not attached as the cause.
                throw new RuntimeException("Server failed to receive UDP packages!");
            }
        });
        // As daemon threads, both loops let the JVM exit even if stop is never called.
        receiver.setDaemon(true);
        receiver.start();

        Thread sender = new Thread(() -> {
            int tick = 0;
            while (running) {
                ++tick;

                // Sequence number of this packet
                socket.outputBuffer[0] = (byte) (tick >> 8);
                // Only the low 16 bits of tick go out, high byte first, which is the order
                // UdpSocket.receive reads on the other end.
                socket.outputBuffer[1] = (byte) tick;

                // fill buffer
                int pos = 1;
                // Positions fill bytes 2..28, since 3 players × 3 particles × 3 coordinates = 27
                // bytes, each coordinate times 126 cast to a byte.
                for (int i = 0; i < world.positions.length; ++i) {
                    for (int j = 0; j < world.positions[i].length; ++j) {
                        // each coordinate is sent as a byte, scaled to [-126, 126]
                        socket.outputBuffer[++pos] = (byte) (world.positions[i][j][0] * 126.0F);
                        socket.outputBuffer[++pos] = (byte) (world.positions[i][j][1] * 126.0F);
                        socket.outputBuffer[++pos] = (byte) (world.positions[i][j][2] * 126.0F);
                    }
                }

                // Send a window of node owners per tick, continuing where the last tick's window ended
                final int claimsPerUpload = 1171;
                // The window starts at tick × 1171 × 4 = tick × 4684 modulo the node count, so
                // consecutive ticks send consecutive runs of 4684 owners and wrap around the node
                // list.
                int claimIndex = (tick * claimsPerUpload << 2) % world.getNodes().length;
                for (int i = claimsPerUpload; i > 0; --i) {
                    // pack 4 two-bit owners into one byte
                    int pack = 0;
                    // The first owner of each group takes the top two bits (shift 6) and the
                    // fourth takes the lowest two; owners are 0 for unowned or player index + 1,
                    // which fits in two bits.
                    for (int j = 6; j >= 0; j -= 2) {
                        pack |= world.getNodes()[claimIndex].owner << j;
                        ++claimIndex;
                        claimIndex %= world.getNodes().length;
                    }

                    // After 1171 bytes pos reaches 1199, so positions plus claims exactly fill the
                    // 1200-byte output buffer.
                    socket.outputBuffer[++pos] = (byte) pack;
                }

                // Broadcast
                for (int i = 0; i < clients.length; ++i) {
                    if (clients[i].active) {
                        try {
                            socket.sendTo(clients[i]);
                        } catch (IOException e) {
                            // data package is lost, but we should keep running for the others
                            disableClient(i);
                            System.err.println(clients[i].name + " failed to send movement data");
                        }
                    }
                }

                try {
                    // The 20 ms pause gives at most about 50 packets per second, since filling and
                    // sending add to each pass.
                    Thread.sleep(20L);
                } catch (InterruptedException e) {
                    // ignored
                }
            }
        });
        sender.setDaemon(true);
        sender.start();
    }

    public final void stop() {
        // Both loops check the flag only at the top of each pass, so the receiver stops only after
        // its blocking receive returns.
        running = false;
    }
}
