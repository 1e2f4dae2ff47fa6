/*
 * Checks World without a display or network: the same seed must give identical nodes, blocked
 * flags, positions and velocities. The other tests drive single bots with moveParticle(player,
 * bot) and check which nodes they claim. They also check how ownerCounts follows the nodes' owner
 * values and how each bot type treats blocked neighbors.
 */
package lenz.htw.coast.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import unnamed.Vec3;

public class WorldTest {

    @Test
    public void sameSeedGivesSameWorld() {
        World first = new World(2024), second = new World(2024);
        GraphNode[] a = first.getNodes(), b = second.getNodes();
        assertEquals(a.length, b.length);
        int blocked = 0;
        for (int i = 0; i < a.length; i++) {
            assertEquals(a[i], b[i]);
            assertEquals(a[i].blocked, b[i].blocked);
            blocked += a[i].blocked ? 1 : 0;
        }
        // At least one blocked node is required, or the blocked comparison above would prove
        // nothing.
        assertTrue(blocked > 0);
        assertTrue(Arrays.deepEquals(first.positions, second.positions));
        assertTrue(Arrays.deepEquals(first.velocities, second.velocities));
    }

    @Test
    public void botsClaimTheNodesTheyWalkOntoAndCountsFollow() {
        World world = new World(5);
        GraphNode[] nodes = world.getNodes();
        for (int i = 0; i < nodes.length; i++) {
            // Every node goes to player 1 first, so player 0's bot can only gain nodes by taking
            // them from player 1.
            world.claimNode(i, 1);
        }
        assertEquals(nodes.length, world.ownerCounts[1]);
        for (int step = 0; step < 20; step++) {
            world.moveParticle(0, 0);
        }
        int owned = 0;
        for (GraphNode node : nodes) {
            owned += node.owner == 1 ? 1 : 0;
        }
        assertTrue(owned > 0);
        assertEquals(owned, world.ownerCounts[0]);
        // Each node player 0 takes moves one count from player 1 to player 0, so the two counts
        // still sum to the node count.
        assertEquals(nodes.length - owned, world.ownerCounts[1]);
    }

    @Test
    public void onlyTypeTwoClaimsTheNeighborsItLooksAt() {
        World world = new World(6);
        // Both start nodes are taken before any move, since startNode reads the bots' current
        // positions.
        GraphNode start0 = startNode(world, 0, 0), start2 = startNode(world, 0, 2);
        world.moveParticle(0, 0);
        world.moveParticle(0, 2);
        assertFalse(Arrays.stream(start0.neighbors).allMatch(n -> n.owner == 1));
        assertTrue(Arrays.stream(start2.neighbors).allMatch(n -> n.owner == 1));
    }

    @Test
    public void typesZeroAndTwoStopAtBlockedNodesAndTypeOneCrosses() {
        World world = new World(7);
        GraphNode[] starts = new GraphNode[3];
        for (int type = 0; type < 3; type++) {
            // player == type, so each bot's claims have a count of their own
            starts[type] = startNode(world, type, type);
            for (GraphNode neighbor : starts[type].neighbors) {
                neighbor.blocked = true;
            }
            for (int step = 0; step < 10; step++) {
                world.moveParticle(type, type);
            }
        }
        // Player 0 is moved only by the type 0 bot, which is fenced in, so its count must stay
        // zero.
        assertEquals(0, world.ownerCounts[0]);
        assertTrue(closestIsStart(starts[0], world.positions[0][0]));
        assertTrue(closestIsStart(starts[2], world.positions[2][2]));
        assertFalse(closestIsStart(starts[1], world.positions[1][1]));
        assertTrue(Arrays.stream(starts[1].neighbors).anyMatch(n -> n.owner == 2));
    }

    private static boolean closestIsStart(GraphNode start, float[] position) {
        // True when each neighbor is strictly farther from the position than the start, e.g. a
        // position exactly on the start gives 0 against positive distances.
        return Arrays.stream(start.neighbors).allMatch(n -> distance(n, position) > distance(start, position));
    }

    private static float distance(GraphNode node, float[] position) {
        Vec3 offset = new Vec3(node.x, node.y, node.z).subtract(new Vec3(position));
        // Squared distance suffices, since it is only compared.
        return offset.dot(offset);
    }

    private static GraphNode startNode(World world, int player, int bot) {
        float[] position = world.positions[player][bot];
        return Arrays.stream(world.getNodes())
                .filter(new GraphNode(position[0], position[1], position[2])::equals)
                .findFirst().orElseThrow();
    }
}
