package lenz.htw.coast.world;

/**
 * A node of the icosphere mesh. Nodes are equal when their coordinates are, and their hash comes
 * from the coordinates alone, so the same seed gives the same node order in every JVM.
 */
public final class GraphNode {

    public float x;
    public float y;
    public float z;

    /**
     * 0 means unowned, 1 to 3 mean player + 1
     */
    public int owner;

    public boolean blocked;

    public GraphNode[] neighbors;

    /**
     * Vertex index, set by the renderers for their index buffers
     */
    int index;

    public GraphNode(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof GraphNode)) {
            return false;
        }
        GraphNode node = (GraphNode) other;
        return Float.compare(x, node.x) == 0 && Float.compare(y, node.y) == 0 && Float.compare(z, node.z) == 0;
    }

    @Override
    public int hashCode() {
        // Rotating keeps mirrored nodes, whose coordinates differ only in sign, from sharing a hash.
        int hash = Float.floatToIntBits(x);
        hash = Integer.rotateLeft(hash, 11) ^ Float.floatToIntBits(y);
        return Integer.rotateLeft(hash, 11) ^ Float.floatToIntBits(z);
    }
}
