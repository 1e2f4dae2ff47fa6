/*
 * Builds and links a GL program from one resource file that holds several shader stages. The text
 * before the first line starting with "----- " is the vertex shader; each later section is named
 * by the letters after that marker, f for fragment and g for geometry. Each stage is compiled and
 * attached in file order, and a link failure is thrown with its info log.
 */
package unnamed;

import static org.lwjgl.opengl.GL11.GL_FALSE;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL32.GL_GEOMETRY_SHADER;

import java.io.InputStream;
import java.util.Scanner;

public final class ShaderProgram {

	private int programId;

	public ShaderProgram(final String name) {
		programId = glCreateProgram();
		final InputStream shaderSource = getClass().getResourceAsStream("/res/shaders/" + name + ".glsl");
		if (shaderSource == null) {
			throw new RuntimeException("Shader source file " + name + " not found!");
		}
		try (Scanner scn = new Scanner(shaderSource)) {
			// \Z makes the whole stream one token; after the split, each later section begins with
			// the rest of its marker line.
			final String[] code = scn.useDelimiter("\\Z").next().split("(?m)^----- ");
			final StringBuilder sb = new StringBuilder();
			compileShader(name, code[0], GL_VERTEX_SHADER);
			for (int i = 1; i < code.length; i++) {
				// Only the first two characters after the marker choose the type, so "-----
				// fragment" and "----- f" both give a fragment shader.
				final String id = code[i].substring(0, 2).toLowerCase();
				int shaderType = 0;
				if (id.startsWith("f")) {
					shaderType = GL_FRAGMENT_SHADER;
				}
				else if (id.startsWith("g")) {
					shaderType = GL_GEOMETRY_SHADER;
				}
				else if (id.equals("tc")) {
					throw new RuntimeException("Tesselation shader not supported right now!");
				}
				else if (id.equals("te")) {
					throw new RuntimeException("Tesselation shader not supported right now!");
				}
				if (shaderType == 0) {
					throw new RuntimeException("No shader type id (----- f/g) in shader file " + name);
				}
				copyLineBreaks(sb, code[i - 1]);
				compileShader(name, sb.toString() + code[i].substring(code[i].indexOf('\n')), shaderType);
			}
		}
		glLinkProgram(programId);
		if (glGetProgrami(programId, GL_LINK_STATUS) == GL_FALSE) {
			throw new RuntimeException(glGetProgramInfoLog(programId,
					glGetProgrami(programId, GL_INFO_LOG_LENGTH)));
		}
	}

	private static void copyLineBreaks(final StringBuilder sb, final String str) {
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == '\n') {
				sb.append('\n');
			}
		}
	}

	public final int getProgramId() {
		return programId;
	}

	private void compileShader(final String name, final String source, final int type) {
		final int shader = glCreateShader(type);
		glShaderSource(shader, source);
		glCompileShader(shader);
		// The log is fetched before the status check so that warnings from successful compiles are
		// printed too.
		final String infoLog = glGetShaderInfoLog(shader, glGetShaderi(shader, GL_INFO_LOG_LENGTH));
		if (glGetShaderi(shader, GL_COMPILE_STATUS) == GL_FALSE) {
			throw new RuntimeException("Shader " + name + " not compiled: " + infoLog);
		}
		if (!infoLog.isEmpty()) {
			System.err.println(name + ": " + infoLog);
		}
		glAttachShader(programId, shader);
	}
}
