// Triangles that touch a blocked node: grey, shaded by their face normal.
varying vec3 normal;

void main() {
    normal = gl_NormalMatrix * gl_Normal;
    gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;
}
----- fragment
varying vec3 normal;

void main() {
    float light = 0.3 + 0.7 * max(dot(normalize(normal), normalize(vec3(-0.4, 0.5, 1.0))), 0.0);
    gl_FragColor = vec4(vec3(0.55 * light), 1.0);
}
