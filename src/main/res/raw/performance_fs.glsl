// Speed mode, fragment stage: the same ambient, diffuse and specular light as quality mode, with
// the normal map's z laid along aNormal and the light's vectors from the vertices.
precision mediump float;

uniform vec4 lightColor;
uniform float lightIntensity;
uniform float maxLightIntensity;
uniform vec4 matAmbient;
uniform vec4 matDiffuse;
uniform vec4 matSpecular;
uniform float matShininess;
uniform vec3 aNormal;
uniform sampler2D texture1;
uniform sampler2D texture2;

varying vec2 vTexCoord;
varying vec3 vLight;
varying vec3 vHalf;

void main() {
    vec4 base = texture2D(texture1, vTexCoord);
    vec3 m = texture2D(texture2, vTexCoord).rgb * 2.0 - 1.0;
    vec3 n = vec3(m.xy, 0.0) + m.z * aNormal;
    float power = 2.0 * lightIntensity / maxLightIntensity;
    float diffuse = max(dot(n, vLight), 0.0);
    float specular = matShininess * pow(max(dot(n, vHalf), 0.0), 16.0);
    vec3 lit = lightColor.rgb * power * (matDiffuse.rgb * base.rgb * diffuse + matSpecular.rgb * specular);
    gl_FragColor = vec4(matAmbient.rgb * base.rgb + lit, 1.0);
}
