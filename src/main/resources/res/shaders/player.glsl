// A bot in its team colour; the bot type sets its size and the side facing moveDir is brighter.
uniform float bot;
uniform vec3 moveDir;
varying vec3 color;

void main() {
    float front = dot(normalize(gl_Vertex.xyz), moveDir);
    color = gl_Color.rgb * (0.6 + 0.4 * front);
    gl_Position = gl_ModelViewProjectionMatrix * vec4(gl_Vertex.xyz * (0.8 + 0.25 * bot), 1.0);
}
----- fragment
varying vec3 color;

void main() {
    gl_FragColor = vec4(color, 1.0);
}
