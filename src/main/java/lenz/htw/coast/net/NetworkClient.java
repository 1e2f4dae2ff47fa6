/*
 * Connects a bot program to the game server over UDP and keeps a local World in step with it. The
 * constructor sends a join packet with the sanitized team name and win message, then waits for the
 * reply holding this client's player number and the world seed. It builds the World from that seed
 * and starts a daemon receiver thread. For each packet, that thread updates all bot positions and
 * a slice of node owners, then answers with this player's three direction vectors. The steering
 * methods and the receiver share world.velocities[myPlayerNumber], and each access to it in this
 * class synchronizes on that array.
 */
package lenz.htw.coast.net;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import lenz.htw.coast.world.GraphNode;
import lenz.htw.coast.world.World;

import unnamed.Vec3;

public class NetworkClient {

    /**
     * The receiver thread sets this false on a communication failure, and callers read it through
     * isAlive, hence volatile.
     */
    private volatile boolean alive = true;
    private boolean gameRunning = false;
    private final int myPlayerNumber;
    private final World world;
    /**
     * Holds one reusable array per bot for getBotDirection; the next call for the same bot
     * overwrites it.
     */
    private final float[][] directionCache = new float[3][3];

    public NetworkClient(final String hostname, final String teamName, final String winMessage) {
        this(hostname, teamName, winMessage, 0);
    }

    public NetworkClient(final String hostname, final String teamName, final String winMessage, final int initialTimeoutInSeconds) {

        // get connection
        final UdpSocket connection;
        try {
            connection = new UdpSocket(hostname);
        } catch (final UnknownHostException | SocketException e) {
            throw new RuntimeException("Unable to connect to server at " + hostname, e);
        }

        // init handshake with server: send GameServer the "enter game" packet with user name
        connection.inputBuffer[0] = 1;
        // The join packet is byte 0 = 1, then a name length byte, the name bytes, a message length
        // byte and the message bytes. For example, the name "AB" puts its length at index 1, the
        // name at 2 and 3, and the message length at 4.
        final String shortenedName = (teamName.length() > 15) ? teamName.substring(0, 15) : teamName;
        // sanitize keeps only characters from ' ' to '\\', and UTF-8 encodes each of them as one
        // byte, so the byte count equals the character count.
        final byte[] userName = sanitize(shortenedName).getBytes(StandardCharsets.UTF_8);
        connection.inputBuffer[1] = (byte) userName.length;
        System.arraycopy(userName, 0, connection.inputBuffer, 2, userName.length);
        final int winMessageAt = 2 + userName.length;
        final byte[] message = sanitize(winMessage).getBytes(StandardCharsets.UTF_8);
        connection.inputBuffer[winMessageAt] = (byte) message.length;
        System.arraycopy(message, 0, connection.inputBuffer, winMessageAt + 1, message.length);

        // receive response with own player number and world seed
        try {
            connection.send();
            // The timeout is set only while waiting for the handshake reply and is set back to 0
            // once a packet arrives. Any IOException aborts construction.
            connection.setTimeoutSeconds(initialTimeoutInSeconds);
            connection.receive();
            connection.setTimeoutSeconds(0);
        } catch (final IOException e) {
            throw new RuntimeException("Server handshake failed!", e);
        }

        // read welcome info
        myPlayerNumber = connection.outputBuffer[0];
        long randomSeed = 0;
        int seedByte = 0;
        for (int shift = 56; shift >= 0; shift -= 8) {
            // Pre-increment reads bytes 1 to 8 with shifts 56 down to 0, most significant first.
            // The & 0xFFL mask stops sign extension; without it a byte 0x80 would read as -128 and
            // set every upper bit of the seed.
            randomSeed |= (connection.outputBuffer[++seedByte] & 0xFFL) << shift;
        }

        // set up the world from the received seed
        world = new World(randomSeed);
        final Thread receiver = new Thread(() -> {
            int roundOfLastStateReceived = 0;
            int roundOfLastDirectionTransmitted = 0;

            try {
                while (alive) {
                    // listen to server
                    int currentRound = connection.receive();
                    connection.applyDefaultTimeout();

                    // update bot positions
                    int readAt = 1;
                    // Only a round newer than any seen before overwrites positions, so a delayed
                    // or duplicated packet cannot move bots backwards. The owner bytes below are
                    // applied for every packet.
                    if (currentRound > roundOfLastStateReceived) {
                        roundOfLastStateReceived = currentRound;
                        for (int player = 0; player < 3; ++player) {
                            for (int bot = 0; bot < 3; ++bot) {
                                // Positions occupy bytes 2 to 28, three per bot, player by player.
                                // Dividing by 126 and normalizing puts each one on the unit
                                // sphere; for example, bytes 126, 0, 0 give (1, 0, 0).
                                final Vec3 position = new Vec3(connection.outputBuffer[++readAt] / 126f, //
                                        connection.outputBuffer[++readAt] / 126f, //
                                        connection.outputBuffer[++readAt] / 126f).normalize();
                                world.positions[player][bot][0] = position.x;
                                world.positions[player][bot][1] = position.y;
                                world.positions[player][bot][2] = position.z;
                            }
                        }

                        // keep own directions tangential to the sphere
                        synchronized (world.velocities[myPlayerNumber]) {
                            for (int particleId = 0; particleId < 3; ++particleId) {
                                Vec3 position = new Vec3(world.positions[myPlayerNumber][particleId]);
                                final Vec3 direction = new Vec3(world.velocities[myPlayerNumber][particleId]);
                                direction.subtract(position.scale(direction.dot(position))).normalize(); // tangential direction
                                world.velocities[myPlayerNumber][particleId][0] = direction.x;
                                world.velocities[myPlayerNumber][particleId][1] = direction.y;
                                world.velocities[myPlayerNumber][particleId][2] = direction.z;
                            }
                        }
                    }

                    // update node owners: 1171 bytes per packet, four 2-bit owners per byte
                    int index = (currentRound * 1171 << 2) % world.getNodes().length;
                    readAt = 28;
                    for (int i = 1171; i > 0; --i) {
                        int data = (connection.outputBuffer[++readAt] & 0xFF);
                        for (byte pos = 6; pos >= 0; pos -= 2) {
                            // The highest bit pair is read first: byte 0b01001110 gives owners 1,
                            // 0, 3, 2. A 0 leaves the node as it is, and any other value claims it
                            // for player owner − 1.
                            int owner = (data >> pos) & 3;
                            if (owner > 0) {
                                world.claimNode(index, owner - 1);
                            }
                            index = (index + 1) % world.getNodes().length;
                        }
                    }

                    // send direction vector to server
                    ++roundOfLastDirectionTransmitted;
                    connection.inputBuffer[0] = (byte) (roundOfLastDirectionTransmitted >> 8);
                    connection.inputBuffer[1] = (byte) roundOfLastDirectionTransmitted;
                    int writeAt = 1;
                    synchronized (world.velocities[myPlayerNumber]) {
                        for (int particleId = 0; particleId < 3; ++particleId) {
                            // Unit components times 126 stay within -126 to 126, which fits a
                            // signed byte. Bytes 2 to 10 carry three bytes per bot.
                            connection.inputBuffer[++writeAt] = (byte) (world.velocities[myPlayerNumber][particleId][0] * 126f);
                            connection.inputBuffer[++writeAt] = (byte) (world.velocities[myPlayerNumber][particleId][1] * 126f);
                            connection.inputBuffer[++writeAt] = (byte) (world.velocities[myPlayerNumber][particleId][2] * 126f);
                        }
                    }
                    connection.send();
                }
            } catch (final IOException e) {
                System.err.println("Server communication failed");
                // Any IOException ends the loop and the thread. isAlive then reports false, while
                // gameRunning stays true.
                alive = false;
            }
        });
        receiver.setDaemon(true);
        receiver.start();
        gameRunning = true;
    }

    // ====================================================================================================
    // INJECT USER CONTROL INTO THE SERVER LOOP & UPDATE LOCAL STATE
    // ==================================================================================================== 

    public void changeMoveDirection(final int botNr, final float x, final float y, final float z) {
        if (!gameRunning) {
            return;
        }

        if (Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z)) {
            // The input is normalized and then stripped of its component along the bot's position,
            // so only its tangential part steers and its length does not matter.
            Vec3 position = new Vec3(world.positions[myPlayerNumber][botNr]);
            final Vec3 direction = new Vec3(x, y, z).normalize();
            direction.subtract(position.scale(position.dot(direction))).normalize(); // tangential direction
            synchronized (world.velocities[myPlayerNumber]) {
                world.velocities[myPlayerNumber][botNr][0] = direction.x;
                world.velocities[myPlayerNumber][botNr][1] = direction.y;
                world.velocities[myPlayerNumber][botNr][2] = direction.z;
            }
        } else {
            throw new RuntimeException("Unable to process non-numerical direction vectors: bot=" + botNr);
        }
    }

    public void changeMoveDirection(final int botNr, final float angle) {
        if (!gameRunning) {
            return;
        }

        if (!Float.isFinite(angle)) {
            throw new RuntimeException("Unable to process non-numerical angles: bot=" + botNr + " angle=" + angle);
        }

        final Vec3 position = new Vec3(world.positions[myPlayerNumber][botNr]);
        synchronized (world.velocities[myPlayerNumber]) {
            final Vec3 direction = new Vec3(world.velocities[myPlayerNumber][botNr]);
            // p × d is tangential and perpendicular to d, so d·cos(angle) + (p × d)·sin(angle)
            // turns the direction about the position axis by angle radians. For example, p = (0,
            // 0, 1), d = (1, 0, 0) and angle π/2 give (0, 1, 0).
            final Vec3 orthogonal = position.cross(direction);
            final Vec3 result = direction.scale((float) Math.cos(angle)).add(orthogonal.scale((float) Math.sin(angle))).normalize();
            world.velocities[myPlayerNumber][botNr][0] = result.x;
            world.velocities[myPlayerNumber][botNr][1] = result.y;
            world.velocities[myPlayerNumber][botNr][2] = result.z;
        }
    }

    // ====================================================================================================
    // READ ACCESS TO THE WORLD
    // ====================================================================================================

    public boolean isGameRunning() {
        return gameRunning;
    }

    public int getMyPlayerNumber() {
        return myPlayerNumber;
    }

    public GraphNode[] getGraph() {
        return world.getNodes();
    }

    public int getScore(final int player) {
        return world.ownerCounts[player];
    }

    public float getBotSpeed(final int botNr) {
        return World.speeds[botNr];
    }

    public float[] getBotPosition(final int player, final int botNr) {
        // Returns the live array, which the receiver thread overwrites on each newer round without
        // locking.
        return world.positions[player][botNr];
    }

    public float[] getBotDirection(final int botNr) {
        // Copying under the lock means the three components never mix an old and a new steering
        // update.
        synchronized (world.velocities[myPlayerNumber]) {
            directionCache[botNr][0] = world.velocities[myPlayerNumber][botNr][0];
            directionCache[botNr][1] = world.velocities[myPlayerNumber][botNr][1];
            directionCache[botNr][2] = world.velocities[myPlayerNumber][botNr][2];
            return directionCache[botNr];
        }
    }

    public boolean isAlive() {
        return alive;
    }

    // ====================================================================================================
    // PRIVATE 
    // ====================================================================================================

    private static String sanitize(final String source) {
        // convert to uppercase, keeping only characters from ' ' to '\\'
        String result = source.toUpperCase();
        // For example, "ab~" becomes "AB " because '~' (126) lies above '\\' (92). Upper-casing
        // first keeps letters, and non-ASCII letters such as 'é' become spaces.
        for (int i = 0; i < result.length(); ++i) {
            if (result.charAt(i) < ' ' || result.charAt(i) > '\\') {
                // replace unknown character with a space
                result = result.substring(0, i) + " " + result.substring(i + 1, result.length());
            }
        }
        return result;
    }

}
