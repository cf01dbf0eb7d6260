#version 100
// Fragment shader of GLShader: the fixed-function lighting of GLES 1.x for three spot lights,
// with their uniforms in eye space as GLShader sets them.
precision mediump float;

const int MAX_LIGHT = 3;
const vec4 MATERIAL_AMBIENT = vec4(0.2, 0.2, 0.2, 1.0);
const vec4 MATERIAL_DIFFUSE = vec4(0.8, 0.8, 0.8, 1.0);
const vec4 MATERIAL_SPECULAR = vec4(0.5, 0.5, 0.5, 1.0);

uniform vec4 uAmbient[MAX_LIGHT];
uniform vec4 uDiffuse[MAX_LIGHT];
uniform vec4 uSpecular[MAX_LIGHT];
uniform vec4 uPosLight[MAX_LIGHT];
uniform vec4 uSpotDir[MAX_LIGHT];
uniform vec4 uSpotParam[MAX_LIGHT];	// exponent, cutoff angle, cos cutoff, shininess
uniform vec4 uAttenu[MAX_LIGHT];	// constant, linear, quadratic
uniform vec4 uAmbiModel;

varying vec3 vPosition;
varying vec3 vNormal;
varying vec4 vColor;
varying vec4 vFlags;

void main() {
	if (vFlags.y < 0.5) {	// lighting off
		gl_FragColor = vColor;
		return;
	}
	// Colour material: 1 GL_DIFFUSE, 2 GL_AMBIENT, 3 GL_AMBIENT_AND_DIFFUSE, 0 off.
	float mode = floor(vFlags.x + 0.5);
	vec4 matAmbient = (mode > 1.5) ? vColor : MATERIAL_AMBIENT;
	vec4 matDiffuse = (mode == 1.0 || mode == 3.0) ? vColor : MATERIAL_DIFFUSE;

	vec3 normal = normalize(vNormal);
	if (!gl_FrontFacing) normal = -normal;
	vec3 eye = normalize(-vPosition);
	vec4 color = uAmbiModel * matAmbient;
	for (int i = 0; i < MAX_LIGHT; i++) {
		vec3 toLight;
		float factor = 1.0;
		if (uPosLight[i].w != 0.0) {
			toLight = uPosLight[i].xyz / uPosLight[i].w - vPosition;
			float dist = length(toLight);
			toLight /= dist;
			factor = 1.0 / (uAttenu[i].x + (uAttenu[i].y + uAttenu[i].z * dist) * dist);
		} else {
			toLight = normalize(uPosLight[i].xyz);
		}
		if (uSpotParam[i].y < 180.0) {	// a spot light: dark outside its cone
			float spot = dot(-toLight, normalize(uSpotDir[i].xyz));
			factor *= (spot < uSpotParam[i].z) ? 0.0 : pow(max(spot, 0.001), uSpotParam[i].x);
		}
		float diffuse = max(dot(normal, toLight), 0.0);
		float specular = 0.0;
		if (diffuse > 0.0) {
			specular = pow(max(dot(normal, normalize(toLight + eye)), 0.001), uSpotParam[i].w);
		}
		color += factor * (uAmbient[i] * matAmbient + diffuse * uDiffuse[i] * matDiffuse
				+ specular * uSpecular[i] * MATERIAL_SPECULAR);
	}
	gl_FragColor = vec4(color.rgb, matDiffuse.a);
}
