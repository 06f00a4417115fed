// Quality mode, vertex stage: places the quad and hands its own coordinates to the fragment
// stage, where the light is computed per pixel.
uniform mat4 uMVPMatrix;
uniform float scroll;

attribute vec4 aPosition;
attribute vec4 textureCoord;

varying vec2 vTexCoord;
varying vec3 vPosition;

void main() {
    gl_Position = uMVPMatrix * aPosition;
    vTexCoord = vec2(textureCoord.x + scroll, textureCoord.y);
    vPosition = aPosition.xyz;
}
