// Speed mode, vertex stage: the light direction and half vector are worked out per vertex and
// interpolated, which is cheaper than the quality mode's per-pixel work.
uniform mat4 uMVPMatrix;
uniform float scroll;
uniform vec3 lightPos;

attribute vec4 aPosition;
attribute vec4 textureCoord;

varying vec2 vTexCoord;
varying vec3 vLight;
varying vec3 vHalf;

void main() {
    gl_Position = uMVPMatrix * aPosition;
    vTexCoord = vec2(textureCoord.x + scroll, textureCoord.y);
    vLight = normalize(lightPos - aPosition.xyz);
    vHalf = normalize(vLight + vec3(0.0, 0.0, 1.0));
}
