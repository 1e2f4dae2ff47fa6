/*
 * Holds the three vertex nodes of one icosphere face, read directly by IcoSphere and Renderer.
 */
package lenz.htw.coast.world;

public final class Triangle {
    GraphNode vertexA;
    GraphNode vertexB;
    GraphNode vertexC;

    Triangle(GraphNode a, GraphNode b, GraphNode c) {
        vertexA = a;
        vertexB = b;
        vertexC = c;
    }
}
