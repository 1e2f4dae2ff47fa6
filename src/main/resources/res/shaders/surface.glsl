// The globe's free triangles, coloured per node by its owner and lit from the front left.
varying vec3 color;

void main() {
    vec3 normal = normalize(gl_NormalMatrix * gl_Vertex.xyz);
    float light = 0.4 + 0.6 * max(dot(normal, normalize(vec3(-0.4, 0.5, 1.0))), 0.0);
    color = gl_Color.rgb * light;
    gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;
}
----- fragment
varying vec3 color;

void main() {
    gl_FragColor = vec4(color, 1.0);
}
