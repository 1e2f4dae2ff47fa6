package lenz.htw.coast.world;

import java.util.Random;

import unnamed.Vec3;

/**
 * The "brains" of the game - responsible for the the physics-simulation
 */
public final class World extends IcoSphere {

    /**
     * Step length per move on the unit sphere, indexed by particle type.
     */
    public static final float[] speeds = {
            0.035f, 0.025f, 0.014f
    };

    /**
     * Keeps track of the units current position
     * last index is x, y, z
     */
    public final float[][][] positions = new float[3][3][3];

    /**
     * Keeps tack of the units current velocity (direction)
     * last index is x, y, z
     */
    public final float[][][] velocities = new float[3][3][3];


    /**
     * Mesh node each unit is currently at
     */
    private GraphNode[][] anchors = new GraphNode[3][3];

    /**
     * Owner information - the icosphere nodes know this already, but this is for faster read out
     */
    public final int[] ownerCounts = new int[3];

    /**
     * Whether a particle type also claims the neighbors of the nodes it passes
     */
    private final static boolean[] claimNeighborFlags = {false, false, true};

    /**
     * Generate the icosphere and place player particles
     *
     * @param seed a seed for the world generation
     */
    public World(long seed) {
        // Depth 5 gives 20 * 1024 = 20480 triangles.
        super(5);
        System.out.println("World created with " + nodes.length + " vertices");

        // Generate random starting positions
        random = new Random(seed);

        // Make some parts of the globe inaccessible
        blockRegions();

        // Place each player's particles on free nodes
        for (int player = 0; player < 3; ++player) {
            // Owner counts start at zero. No node is owned before the first move.
            ownerCounts[player] = 0;
            for (int particle = 0; particle < 3; particle++) {
                GraphNode candidate;
                do {
                    candidate = findFreeNode(nodes);
                } while (candidate.blocked);

                anchors[player][particle] = candidate;
                positions[player][particle][0] = candidate.x;
                positions[player][particle][1] = candidate.y;
                positions[player][particle][2] = candidate.z;

                // random, non-linear movement
                while (true)  {
                    Vec3 direction = new Vec3(
                            random.nextFloat() * 2 - 1,
                            random.nextFloat() * 2 - 1,
                            random.nextFloat() * 2 - 1
                    ).normalize();

                    // The movement vector has to be perpendicular to the vector that points from this node towards the center of the icosphere
                    direction.subtract((new Vec3(candidate.x, candidate.y, candidate.z)).scale(
                            direction.dot(new Vec3(candidate.x, candidate.y, candidate.z))
                    )).normalize();

                    // There, we found a direction which is okay
                    if (direction.x * direction.x + direction.y * direction.y + direction.z * direction.z >= .9f) {
                        velocities[player][particle][0] = direction.x;
                        velocities[player][particle][1] = direction.y;
                        velocities[player][particle][2] = direction.z;
                        break;
                    }
                }
            }
        }
    }

    /**
     * @param particleType which of the three particles should be moved
     * @param playerIndex  who is controlling this particle?
     */
    public final void moveParticle(int playerIndex, int particleType) {
        // Advances the particle along its velocity and re-projects it onto the sphere. It then
        // walks the mesh from its anchor toward the new point, claiming nodes on the way.
        Vec3 destination = new Vec3(positions[playerIndex][particleType]);
        // Same lock the server's receiver uses when writing new directions.
        synchronized (velocities[playerIndex][particleType]) {
            // Update position
            Vec3 velocity = new Vec3(velocities[playerIndex][particleType]);
            // At speed 0.035 the point moves about 0.035 along the surface before normalizing.
            destination.add(velocity.scale(speeds[particleType])).normalize();

            // keep the velocity tangential to the sphere
            velocity.subtract(new Vec3(destination).scale(velocity.dot(destination))).normalize();

            // store new velocity
            velocities[playerIndex][particleType][0] = velocity.x;
            velocities[playerIndex][particleType][1] = velocity.y;
            velocities[playerIndex][particleType][2] = velocity.z;
        }

        // Move particle along the surface: Where has the particle got to go?
        {
            // Find a neighboring node that is closer to the destination
            GraphNode closest = this.anchors[playerIndex][particleType];
            // Squared distances keep the same order as true distances without a sqrt.
            float closestDistance = (destination.x - closest.x) * (destination.x - closest.x)
                    + (destination.y - closest.y) * (destination.y - closest.y)
                    + (destination.z - closest.z) * (destination.z - closest.z);
            while (true) {
                boolean foundCloser = false;
                // Each step moves only to a strictly closer neighbor, so the walk always ends.
                for (GraphNode neighbor : closest.neighbors) {
                    float neighborDistance = (destination.x - neighbor.x) * (destination.x - neighbor.x)
                            + (destination.y - neighbor.y) * (destination.y - neighbor.y)
                            + (destination.z - neighbor.z) * (destination.z - neighbor.z);
                    if (neighborDistance < closestDistance) {
                        closest = neighbor;
                        closestDistance = neighborDistance;
                        foundCloser = true;
                    }
                    // This type claims every neighbor it examines, including ones it does not move
                    // to.
                    if (claimNeighborFlags[particleType]) {
                        setOwner(neighbor, playerIndex); // Claim all walked on tiles
                    }
                }
                if (foundCloser) {
                    // Moving up to which point is allowed?
                    if (!closest.blocked || particleType == 1) {
                        setOwner(closest, playerIndex); // Claim current node
                    } else {
                        // Reached inaccessible border
                        return;
                    }
                } else {
                    // Didn't find any node that's better - converged point
                    break;
                }
            }

            // Set particle to new position
            this.anchors[playerIndex][particleType] = closest;
            // Stores the exact destination, not the node's coordinates.
            positions[playerIndex][particleType][0] = destination.x;
            positions[playerIndex][particleType][1] = destination.y;
            positions[playerIndex][particleType][2] = destination.z;
        }
    }

    /**
     * nodeIndex refers to the order of the nodes array.
     */
    public final void claimNode(int nodeIndex, int owner) {
        setOwner(nodes[nodeIndex], owner);
    }

    /**
     * owner 0 means unowned and 1 to 3 mean player + 1. Example: a node with owner 2 claimed by
     * player 0 decrements ownerCounts[1] and increments ownerCounts[0].
     */
    private void setOwner(GraphNode node, int playerId) {
        if (node.owner > 0)
            --ownerCounts[node.owner - 1];
        node.owner = playerId + 1; // +1 because 0 is unowned
        ++ownerCounts[playerId];
    }

    /**
     * Marks random walks of free nodes as blocked and moves those nodes slightly towards the center
     */
    private void blockRegions() {
        // 11 to 18 walks, each 15 to 34 nodes long.
        int maxSets = 11 + random.nextInt(8);
        while (--maxSets >= 0) {
            int maxNodes = 15 + random.nextInt(20);
            GraphNode current = findFreeNode(nodes);
            // Stops blocking once no free node can be found.
            if (current == null) return;
            GraphNode before = current;
            while (--maxNodes >= 0) {
                GraphNode next;
                // Never steps straight back to the node it just came from.
                do {
                    next = findFreeNode(current.neighbors);
                } while (next == before);
                // Blocked only after next is chosen, so findFreeNode did not yet see current as
                // blocked.
                current.blocked = true;

                // Move the node slightly inside the globe
                float factor = 0.92f + random.nextFloat() * 0.07f;
                current.x *= factor;
                current.y *= factor;
                current.z *= factor;

                if (next == null) break;
                before = current;
                current = next;
            }
        }
    }

    /**
     * Samples at random up to 10 times the candidate count and returns null if all tries fail.
     */
    private GraphNode findFreeNode(GraphNode[] candidates) {

        for (int tries = candidates.length * 10; tries > 0; --tries) {
            GraphNode node = candidates[random.nextInt(candidates.length)];
            if (!node.blocked) {
                // Reject nodes next to a blocked node or next to a node with more than one blocked neighbor
                boolean ok = true;
                for (GraphNode neighbor : node.neighbors) {
                    if (neighbor.blocked) {
                        ok = false;
                        break;
                    }
                    // Counts blocked nodes around each neighbor.
                    int blockedNeighbors = 0;
                    for (GraphNode neighbor2 : neighbor.neighbors) {
                        if (neighbor2.blocked) {
                            ++blockedNeighbors;
                        }
                    }
                    if (blockedNeighbors > 1) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    return node;
                }
            }
        }

        return null;
    }

    /**
     * Random source for the world generation
     */
    private final Random random;

    /**
     * Returns the internal array itself. Changes to its nodes affect the world.
     */
    public final GraphNode[] getNodes() {
        return nodes;
    }
}
