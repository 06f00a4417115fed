// Quality mode, fragment stage: per-pixel light from the normal map (texture2) over the diffuse
// map (texture1): ambient, diffuse and specular.
precision mediump float;

uniform vec3 lightPos;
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
varying vec3 vPosition;

void main() {
    vec4 base = texture2D(texture1, vTexCoord);
    // The normal map is in the quad's own frame: x along the quad, z along aNormal.
    vec3 tangent = vec3(1.0, 0.0, 0.0);
    mat3 frame = mat3(tangent, cross(aNormal, tangent), aNormal);
    vec3 n = normalize(frame * (texture2D(texture2, vTexCoord).rgb * 2.0 - 1.0));
    vec3 l = normalize(lightPos - vPosition);
    vec3 h = normalize(l + vec3(0.0, 0.0, 1.0));
    float power = 2.0 * lightIntensity / maxLightIntensity;
    float diffuse = max(dot(n, l), 0.0);
    float specular = matShininess * pow(max(dot(n, h), 0.0), 16.0);
    vec3 lit = lightColor.rgb * power * (matDiffuse.rgb * base.rgb * diffuse + matSpecular.rgb * specular);
    gl_FragColor = vec4(matAmbient.rgb * base.rgb + lit, 1.0);
}
