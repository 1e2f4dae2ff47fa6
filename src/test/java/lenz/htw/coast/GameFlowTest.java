/*
 * Runs a whole networked game on the loopback interface and checks it from both sides. The World
 * object is shared with the runner, so the test reads server state directly. It checks names, the
 * copied graph and input validation, starts the game thread, then compares the final node counts
 * with the winner and each client's score.
 */
package lenz.htw.coast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

import lenz.htw.coast.net.NetworkClient;
import lenz.htw.coast.world.GraphNode;
import lenz.htw.coast.world.World;
import unnamed.Vec3;

public class GameFlowTest {

    @Test
    public void threeClientsPlayAGameOnTheServer() throws Exception {
        World world = new World(99);
        // The runner is built off the main thread so the outdated join and the three client joins
        // can be sent while it is being constructed.
        CompletableFuture<GameRunner> runnerFuture = CompletableFuture.supplyAsync(() -> new GameRunner(2, 99, world));
        sendOutdatedJoin();
        List<CompletableFuture<NetworkClient>> joins = Stream.of("team_1 and more than 15", "two", "three")
                .map(name -> CompletableFuture.supplyAsync(() -> new NetworkClient("localhost", name, "won", 10)))
                .collect(Collectors.toList());
        GameRunner runner = runnerFuture.get(20, TimeUnit.SECONDS);
        NetworkClient[] clients = new NetworkClient[3];
        for (CompletableFuture<NetworkClient> join : joins) {
            NetworkClient client = join.get(20, TimeUnit.SECONDS);
            // Each client goes into the slot of its player number, so three filled slots prove the
            // numbers are distinct.
            clients[client.getMyPlayerNumber()] = client;
        }
        assertTrue(Arrays.stream(clients).allMatch(client -> client != null));
        NetworkClient first = joins.get(0).get();
        // The server is expected to uppercase the name, turn the underscore into a space and cut
        // it to 15 characters.
        assertEquals("TEAM 1 AND MORE", runner.getPlayerName(first.getMyPlayerNumber()));
        GraphNode[] graph = first.getGraph();
        for (int i = 0; i < graph.length; i++) {
            // GraphNode.equals compares coordinates only, so the blocked flag needs its own check.
            assertEquals(world.getNodes()[i], graph[i]);
            assertEquals(world.getNodes()[i].blocked, graph[i].blocked);
        }
        // A NaN or infinite component must be rejected on the client before the game starts.
        assertThrows(RuntimeException.class, () -> first.changeMoveDirection(0, Float.NaN, 0, 0));
        assertThrows(RuntimeException.class, () -> first.changeMoveDirection(0, Float.POSITIVE_INFINITY));

        Thread game = new Thread(runner);
        game.start();
        int player = first.getMyPlayerNumber();
        // Cloning keeps the values to negate even if the client reuses the array it returns.
        float[] direction = first.getBotDirection(1).clone();
        first.changeMoveDirection(1, -direction[0], -direction[1], -direction[2]);
        float turned = Float.NaN;
        // Polls every 20 ms for up to a second until the client's direction and the server's
        // velocity for bot 1 have a dot product above 0.9.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            turned = new Vec3(first.getBotDirection(1)).dot(new Vec3(world.velocities[player][1]));
            if (turned > 0.9f) break;
        }
        assertTrue("server direction agrees with the client: " + turned, turned > 0.9f);
        game.join(10000);

        int best = Arrays.stream(world.ownerCounts).max().getAsInt();
        long leaders = Arrays.stream(world.ownerCounts).filter(count -> count == best).count();
        // A tie for the most nodes expects -1, otherwise the index plus one: counts {40, 55, 30}
        // give 2, {50, 50, 10} give -1.
        int expectedWinner = leaders > 1 ? -1 : Arrays.stream(world.ownerCounts).boxed().collect(Collectors.toList()).indexOf(best) + 1;
        assertEquals(expectedWinner, runner.winner);
        for (int p = 0; p < 3; p++) {
            assertTrue(world.ownerCounts[p] > 0);
            // The client's score may miss by a tenth of the server count, so 200 accepts 180 to
            // 220.
            assertEquals(world.ownerCounts[p], clients[0].getScore(p), world.ownerCounts[p] / 10);
        }
        for (long end = System.currentTimeMillis() + 6000; first.isAlive() && System.currentTimeMillis() < end; Thread.sleep(100)) {
        }
        assertTrue(Arrays.stream(clients).noneMatch(NetworkClient::isAlive));
    }

    /** Sends a join with version 2 once the server listens; the server must not answer it. */
    private static void sendOutdatedJoin() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            // On a connected socket an ICMP port-unreachable reply surfaces as
            // PortUnreachableException, meaning nothing listens yet, so the join is resent.
            socket.connect(InetAddress.getLoopbackAddress(), 22135);
            socket.setSoTimeout(200);
            byte[] join = {2, 3, 'O', 'L', 'D', 0};
            while (true) {
                socket.send(new DatagramPacket(join, join.length));
                try {
                    socket.receive(new DatagramPacket(new byte[1200], 1200));
                } catch (PortUnreachableException notYetListening) {
                    continue;
                } catch (SocketTimeoutException delivered) {
                    // No reply within 200 ms counts as the server having received and ignored the
                    // join.
                    return;
                }
            }
        }
    }
}
