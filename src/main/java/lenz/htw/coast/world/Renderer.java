/*
 * Draws the player particle as a small sphere through LWJGL. The constructor looks up two uniforms
 * of the shader program named "player", builds a depth-2 icosphere and uploads it once as a static
 * vertex buffer and index buffer. Each draw sets the bot and move-direction uniforms, binds both
 * buffers, draws every triangle and then unbinds the program. The constructor and draw make OpenGL
 * calls, so they need a current GL context.
 */
package lenz.htw.coast.world;

import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_TRIANGLES;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_INT;
import static org.lwjgl.opengl.GL11.GL_VERTEX_ARRAY;
import static org.lwjgl.opengl.GL11.glDrawElements;
import static org.lwjgl.opengl.GL11.glEnableClientState;
import static org.lwjgl.opengl.GL11.glVertexPointer;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_STATIC_DRAW;
import static org.lwjgl.opengl.GL15.glBindBuffer;
import static org.lwjgl.opengl.GL15.glBufferData;
import static org.lwjgl.opengl.GL15.glGenBuffers;
import static org.lwjgl.opengl.GL20.glGetUniformLocation;
import static org.lwjgl.opengl.GL20.glUniform1f;
import static org.lwjgl.opengl.GL20.glUniform3f;
import static org.lwjgl.opengl.GL20.glUseProgram;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.List;

import org.lwjgl.BufferUtils;

import unnamed.ShaderProgram;
import unnamed.Vec3;

public final class Renderer {
    private int vertexBuffer, indexBuffer, indexCount;

    private ShaderProgram program = new ShaderProgram("player");
    private int moveDirLocation, botLocation;

    public Renderer() {
        glUseProgram(program.getProgramId());

        moveDirLocation = glGetUniformLocation(program.getProgramId(), "moveDir");
        botLocation = glGetUniformLocation(program.getProgramId(), "bot");

        // Generate vertex buffer data and upload
        IcoSphere icoSphere = new IcoSphere(2);
        uploadMesh(icoSphere.nodes, icoSphere.triangles);
    }

    public final void draw(int bot, float[] moveDir) {
        glUseProgram(program.getProgramId());

        // The bot index is passed to the shader as a float uniform.
        glUniform1f(botLocation, bot);
        // glUniform calls apply to the program in use, which is why glUseProgram comes first.
        glUniform3f(moveDirLocation, moveDir[0], moveDir[1], moveDir[2]);

        glBindBuffer(GL_ARRAY_BUFFER, vertexBuffer);
        // Offset 0 into the bound array buffer, with three tightly packed floats per vertex.
        glVertexPointer(3, GL_FLOAT, 0, 0L);

        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        // indexCount is 3 per triangle, which gives 960 for the 320 faces of the depth-2 sphere.
        glDrawElements(GL_TRIANGLES, indexCount, GL_UNSIGNED_INT, 0L);

        glUseProgram(0);
    }

    private void uploadMesh(GraphNode[] vertices, List<Triangle> triangles) {
        FloatBuffer uploadBufferVert = BufferUtils.createFloatBuffer(vertices.length * 3);
        int nextIndex = 0;
        for (GraphNode n : vertices) {
            // The index follows the array order, matching the vertex's slot in the float buffer:
            // the fifth node's xyz sits at floats 12..14 and gets index 4.
            n.index = nextIndex++; // associate unique vertex id for index buffer creation
            Vec3 scaled = new Vec3(n.x, n.y, n.z).scale(0.035f); // radius
            uploadBufferVert.put(scaled.x);
            uploadBufferVert.put(scaled.y);
            uploadBufferVert.put(scaled.z);
        }
        // flip sets the limit to the floats written, so glBufferData uploads exactly
        // vertices.length × 3 values.
        uploadBufferVert.flip();

        // Upload vertex data
        vertexBuffer = glGenBuffers();
        glBindBuffer(GL_ARRAY_BUFFER, vertexBuffer);
        glBufferData(GL_ARRAY_BUFFER, uploadBufferVert, GL_STATIC_DRAW);

        // Create index buffer
        indexCount = triangles.size() * 3;
        IntBuffer uploadBufferIndex = BufferUtils.createIntBuffer(indexCount);
        for (Triangle t : triangles) {
            uploadBufferIndex.put(t.vertexA.index);
            uploadBufferIndex.put(t.vertexB.index);
            uploadBufferIndex.put(t.vertexC.index);
        }
        uploadBufferIndex.flip();

        // Upload index data
        indexBuffer = glGenBuffers();
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        glBufferData(GL_ELEMENT_ARRAY_BUFFER, uploadBufferIndex, GL_STATIC_DRAW);

        // Enable vertex arrays
        glEnableClientState(GL_VERTEX_ARRAY);
    }
}
