/*
 * Uploads a World's nodes and triangles to OpenGL buffers once, at construction, and redraws them
 * on each render call. initBuffers gives every node its position in the node array as index and
 * writes all positions to a static vertex buffer. It then splits the triangles: those with no
 * blocked vertex become index triples into that buffer, and those with any blocked vertex are
 * copied out, with a face normal, into a separate interleaved buffer. render recolors the shared
 * nodes by owner, draws the indexed surface with the surface shader, then draws the copied
 * triangles with the ridge shader.
 */
package lenz.htw.coast.world;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;

import unnamed.ShaderProgram;
import unnamed.Vec3;

public final class MeshRenderer {

	/**
	 * Four RGB triples read at owner * 3; the first triple is also the color every node starts
	 * with.
	 */
	public static final float[] ownerColors = { 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0 };

	private final World graph;
	private final ShaderProgram surfaceShader;
	private final ShaderProgram ridgeShader;
	private int nodeVbo;
	private int colorVbo;
	private int triangleIbo;
	private int ridgeVbo;
	/**
	 * Counts of triangles, not vertices; both draw calls multiply by 3.
	 */
	private int triangleCount;
	private int ridgeCount;
	/**
	 * Sized from the node count at construction and refilled every frame, so render writes exactly
	 * three floats per node and the node array must keep its length.
	 */
	private FloatBuffer colorBuffer;

	public MeshRenderer(World graph) {
		this.graph = graph;
		surfaceShader = new ShaderProgram("surface");
		ridgeShader = new ShaderProgram("ridge");
		initBuffers();
	}

	public final void render() {
		// Draw the triangles.
		glUseProgram(surfaceShader.getProgramId());
		// The previous frame's ridge pass leaves the normal array enabled with a pointer into the
		// ridge buffer, which the indexed draw must not read.
		glDisableClientState(GL_NORMAL_ARRAY);
		glBindBuffer(GL_ARRAY_BUFFER, nodeVbo);
		// The vertex array itself is enabled once, at the end of initBuffers, and stays on for
		// both passes.
		glVertexPointer(3, GL_FLOAT, 0, 0);
		for (final GraphNode node : graph.nodes) {
			// owner must be 0 to 3, since ownerColors has 12 floats read with stride 3; owner 2
			// reads entries 6, 7 and 8.
			colorBuffer.put(ownerColors[node.owner * 3]);
			colorBuffer.put(ownerColors[node.owner * 3 + 1]);
			colorBuffer.put(ownerColors[node.owner * 3 + 2]);
		}
		colorBuffer.flip();
		glBindBuffer(GL_ARRAY_BUFFER, colorVbo);
		glBufferSubData(GL_ARRAY_BUFFER, 0, colorBuffer);
		glEnableClientState(GL_COLOR_ARRAY);
		glColorPointer(3, GL_FLOAT, 0, 0);
		glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, triangleIbo);
		// Three unsigned int indices per surface triangle, taken from the element buffer bound
		// above.
		glDrawElements(GL_TRIANGLES, triangleCount * 3, GL_UNSIGNED_INT, 0);
		// Draw the ridges.
		glUseProgram(ridgeShader.getProgramId());
		// The color array is switched off so ridge vertices take no per-node colors.
		glDisableClientState(GL_COLOR_ARRAY);
		glBindBuffer(GL_ARRAY_BUFFER, ridgeVbo);
		glEnableClientState(GL_NORMAL_ARRAY);
		// Each ridge vertex is a normal followed by a position, 6 floats or 24 bytes, so the
		// position starts at byte offset 12.
		glNormalPointer(GL_FLOAT, 24, 0);
		glVertexPointer(3, GL_FLOAT, 24, 12);
		glDrawArrays(GL_TRIANGLES, 0, ridgeCount * 3);
		glUseProgram(0);
	}

	private void initBuffers() {
		final FloatBuffer nodeBuffer = BufferUtils.createFloatBuffer(graph.nodes.length * 3);
		int index = 0;
		for (final GraphNode node : graph.nodes) {
			// The index triples built below refer to nodes by this value, so it has to be set
			// before that loop runs.
			node.index = index++;
			nodeBuffer.put(node.x);
			nodeBuffer.put(node.y);
			nodeBuffer.put(node.z);
		}
		nodeBuffer.flip();
		nodeVbo = glGenBuffers();
		glBindBuffer(GL_ARRAY_BUFFER, nodeVbo);
		glBufferData(GL_ARRAY_BUFFER, nodeBuffer, GL_STATIC_DRAW);
		colorBuffer = BufferUtils.createFloatBuffer(graph.nodes.length * 3);
		colorVbo = glGenBuffers();
		// Every node starts with the first color triple until render writes the owner colors.
		for (int i = 0; i < graph.nodes.length; i++) {
			colorBuffer.put(ownerColors[0]);
			colorBuffer.put(ownerColors[1]);
			colorBuffer.put(ownerColors[2]);
		}
		colorBuffer.flip();
		glBindBuffer(GL_ARRAY_BUFFER, colorVbo);
		// Dynamic usage, since render rewrites this buffer on every call.
		glBufferData(GL_ARRAY_BUFFER, colorBuffer, GL_DYNAMIC_DRAW);
		ridgeCount = 0;
		triangleCount = 0;
		// This first pass only counts, so both buffers can be sized exactly: 10 triangles with 3
		// touching a blocked node give 3 ridges of 18 floats (54 floats) and 7 index triples (21
		// ints).
		for (final Triangle tri : graph.triangles) {
			if (tri.vertexA.blocked || tri.vertexB.blocked || tri.vertexC.blocked) {
				ridgeCount++;
			}
			else {
				triangleCount++;
			}
		}
		// Per ridge triangle: 3 vertices, each with 3 normal floats and 3 position floats.
		final FloatBuffer ridgeBuffer = BufferUtils.createFloatBuffer(ridgeCount * 3 * 3 * 2);
		final IntBuffer indexBuffer = BufferUtils.createIntBuffer(triangleCount * 3);
		for (final Triangle tri : graph.triangles) {
			if (tri.vertexA.blocked || tri.vertexB.blocked || tri.vertexC.blocked) {
				final Vec3 v1 = new Vec3(tri.vertexA.x, tri.vertexA.y, tri.vertexA.z);
				final Vec3 v2 = new Vec3(tri.vertexB.x, tri.vertexB.y, tri.vertexB.z);
				final Vec3 v3 = new Vec3(tri.vertexC.x, tri.vertexC.y, tri.vertexC.z);
				// Face normal from edges AB and AC, not normalized, so its length is twice the
				// triangle's area; subtract changes v2 and v3 in place, but they are not used
				// afterwards.
				final Vec3 normal = v2.subtract(v1).cross(v3.subtract(v1));
				ridgeBuffer.put(normal.x).put(normal.y).put(normal.z);
				ridgeBuffer.put(tri.vertexA.x).put(tri.vertexA.y).put(tri.vertexA.z);
				ridgeBuffer.put(normal.x).put(normal.y).put(normal.z);
				ridgeBuffer.put(tri.vertexB.x).put(tri.vertexB.y).put(tri.vertexB.z);
				ridgeBuffer.put(normal.x).put(normal.y).put(normal.z);
				ridgeBuffer.put(tri.vertexC.x).put(tri.vertexC.y).put(tri.vertexC.z);
			}
			else {
				indexBuffer.put(tri.vertexA.index);
				indexBuffer.put(tri.vertexB.index);
				indexBuffer.put(tri.vertexC.index);
			}
		}
		indexBuffer.flip();
		triangleIbo = glGenBuffers();
		glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, triangleIbo);
		glBufferData(GL_ELEMENT_ARRAY_BUFFER, indexBuffer, GL_STATIC_DRAW);
		ridgeBuffer.flip();
		ridgeVbo = glGenBuffers();
		glBindBuffer(GL_ARRAY_BUFFER, ridgeVbo);
		glBufferData(GL_ARRAY_BUFFER, ridgeBuffer, GL_STATIC_DRAW);
		// Enabled only here and relied on by every later render call.
		glEnableClientState(GL_VERTEX_ARRAY);
	}
}
