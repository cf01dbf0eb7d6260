#version 100
// Vertex shader of GLShader: passes the eye-space position, normal, colour and flags on to the
// fragment shader, which does the lighting.
uniform mat4 uMVPMatrix;
uniform mat4 uMVMatrix;
uniform mat4 uNormalMatrix;
uniform float uPointSize;

attribute vec4 aVertex;
attribute vec3 aNormal;
attribute vec4 aColor;
attribute vec4 aFlags;	// colour-material mode, lighting on/off, texture flag, alpha reference

varying vec3 vPosition;
varying vec3 vNormal;
varying vec4 vColor;
varying vec4 vFlags;

void main() {
	vec4 pos = uMVMatrix * aVertex;
	vPosition = pos.xyz / pos.w;
	vNormal = (uNormalMatrix * vec4(aNormal, 0.0)).xyz;
	vColor = aColor;
	vFlags = aFlags;
	gl_PointSize = uPointSize;
	gl_Position = uMVPMatrix * aVertex;
}
