/*
 * Builds a unit-radius icosphere. generate starts from the 12 vertices and 20 faces of an
 * icosahedron and splits every face into four per depth level, pushing each new midpoint out onto
 * the sphere. linkNeighbors then gives each vertex an array of the vertices it shares a face with.
 * nodeMap collects vertices only during construction, and midpoint looks each new point up in it
 * so that an equal stored node is reused. Afterwards the nodes array and the triangles list hold
 * the mesh, and nodeMap is null.
 */
package lenz.htw.coast.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.Vec3;

public class IcoSphere {

    private Map<GraphNode, GraphNode> nodeMap = new HashMap<>();
    protected GraphNode[] nodes;
    final List<Triangle> triangles = new ArrayList<>();

    /**
     * Order matters: generate fills nodeMap, nodes copies its keys, linkNeighbors iterates it, and
     * only then is the map dropped, so midpoint cannot be called after construction.
     */
    public IcoSphere(int depth) {

        generate(depth);
        nodes = nodeMap.keySet().toArray(new GraphNode[nodeMap.size()]);

        linkNeighbors();

        nodeMap = null; // free the map
    }

    private void linkNeighbors() {
        // Create temp set to avoid duplicates
        Map<GraphNode, Set<GraphNode>> neighborSets = new HashMap<>();
        for (GraphNode n : nodeMap.keySet()) {
            neighborSets.put(n, new HashSet<>());
        }

        // Go through triangles and connect the 3 vertices
        for (Triangle t : triangles) {
            neighborSets.get(t.vertexA).add(t.vertexB);
            neighborSets.get(t.vertexA).add(t.vertexC);

            neighborSets.get(t.vertexB).add(t.vertexA);
            neighborSets.get(t.vertexB).add(t.vertexC);

            neighborSets.get(t.vertexC).add(t.vertexA);
            neighborSets.get(t.vertexC).add(t.vertexB);
        }

        // Create neighbor arrays
        for (GraphNode n : neighborSets.keySet()) {
            Set<GraphNode> neighborSet = neighborSets.get(n);
            // The neighbor order follows the set's iteration order.
            n.neighbors = new GraphNode[neighborSet.size()];
            int j = 0;
            for (GraphNode neighbor : neighborSet) {
                n.neighbors[j++] = neighbor;
            }
        }
    }

    private void generate(int depth) {
        // Compute first triangles
        float t = (float) (1.0 + Math.sqrt(5.0)) / 2.0f;
        float t2 = (float) Math.sqrt(t * t + 1.0f);
        t /= t2;
        float s = 1.0f / t2;

        GraphNode a = new GraphNode(-s, t, 0);
        GraphNode b = new GraphNode(s, t, 0);
        GraphNode c = new GraphNode(-s, -t, 0);
        GraphNode d = new GraphNode(s, -t, 0);

        GraphNode e = new GraphNode(0, -s, t);
        GraphNode f = new GraphNode(0, s, t);
        GraphNode g = new GraphNode(0, -s, -t);
        GraphNode h = new GraphNode(0, s, -t);

        GraphNode i = new GraphNode(t, 0, -s);
        GraphNode j = new GraphNode(t, 0, s);
        GraphNode k = new GraphNode(-t, 0, -s);
        GraphNode l = new GraphNode(-t, 0, s);

        nodeMap.put(a, a);
        nodeMap.put(b, b);
        nodeMap.put(c, c);
        nodeMap.put(d, d);
        nodeMap.put(e, e);
        nodeMap.put(f, f);
        nodeMap.put(g, g);
        nodeMap.put(h, h);
        nodeMap.put(i, i);
        nodeMap.put(j, j);
        nodeMap.put(k, k);
        nodeMap.put(l, l);

        triangles.add(new Triangle(a, l, f));
        triangles.add(new Triangle(a, f, b));
        triangles.add(new Triangle(a, b, h));
        triangles.add(new Triangle(a, h, k));
        triangles.add(new Triangle(a, k, l));
        triangles.add(new Triangle(b, f, j));
        triangles.add(new Triangle(f, l, e));
        triangles.add(new Triangle(l, k, c));
        triangles.add(new Triangle(k, h, g));
        triangles.add(new Triangle(h, b, i));
        triangles.add(new Triangle(d, j, e));
        triangles.add(new Triangle(d, e, c));
        triangles.add(new Triangle(d, c, g));
        triangles.add(new Triangle(d, g, i));
        triangles.add(new Triangle(d, i, j));
        triangles.add(new Triangle(e, j, f));
        triangles.add(new Triangle(c, e, l));
        triangles.add(new Triangle(g, c, k));
        triangles.add(new Triangle(i, g, h));
        triangles.add(new Triangle(j, i, b));

        // Each pass multiplies the face count by 4: depth 2 gives 20 × 16 = 320 triangles and
        // depth 5 gives 20480.
        while (--depth >= 0) {
            int num = triangles.size();
            while (--num >= 0) {
                // Faces are taken from the front and new ones appended at the back, and num counts
                // down from the size at the start of the pass, so each pass splits exactly the
                // previous level's faces.
                Triangle tri = triangles.get(0);
                triangles.remove(0);

                // Subdivide
                GraphNode ab = midpoint(tri.vertexA, tri.vertexB);
                GraphNode ac = midpoint(tri.vertexA, tri.vertexC);
                GraphNode bc = midpoint(tri.vertexB, tri.vertexC);

                triangles.add(new Triangle(tri.vertexA, ab, ac));
                triangles.add(new Triangle(ab, tri.vertexB, bc));
                triangles.add(new Triangle(ab, bc, ac));
                triangles.add(new Triangle(bc, tri.vertexC, ac));
            }
        }
    }

    private GraphNode midpoint(GraphNode p1, GraphNode p2) {
        Vec3 point = new Vec3(p1.x, p1.y, p1.z);
        Vec3 point2 = new Vec3(p2.x, p2.y, p2.z);
        // Normalizing the sum pushes the midpoint out to the unit sphere instead of leaving it on
        // the flat face.
        Vec3 m = point.add(point2).normalize();

        GraphNode middle = new GraphNode(m.x, m.y, m.z);
        // Triangles on both sides of an edge ask for the same midpoint, and this lookup hands back
        // the stored node rather than adding a second one.
        GraphNode result = nodeMap.get(middle);
        if (result == null) {
            nodeMap.put(middle, middle);
            return middle;
        } else {
            return result;
        }
    }
}
