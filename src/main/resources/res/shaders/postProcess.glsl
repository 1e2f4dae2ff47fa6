// Full-screen quad: the background wherever no globe or bot wrote depth.
void main() {
    gl_Position = gl_Vertex;
}
----- fragment
uniform sampler2D bgSampler;
uniform sampler2D depthSampler;
uniform vec2 screenDimensions;

void main() {
    vec2 position = gl_FragCoord.xy / screenDimensions;
    if (texture2D(depthSampler, position).r < 1.0) {
        discard;
    }
    gl_FragColor = texture2D(bgSampler, position);
}
