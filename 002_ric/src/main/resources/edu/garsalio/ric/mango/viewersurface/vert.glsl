#version 120
// Surface vertex shader: hands the fragment shader the eye-space normal for
// per-pixel lighting and the object-space vertex, the space the clip planes
// are given in.
varying vec3 normal;
varying vec4 objectPosition;

void main() {
    normal = gl_NormalMatrix * gl_Normal;
    objectPosition = gl_Vertex;
    gl_FrontColor = gl_Color;
    gl_Position = ftransform();
}
